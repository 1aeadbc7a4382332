/*
 * Stand-in for the native library "ffmpegutils" of StreamingActivity: the 360fly camera's stream
 * reader and the pixel conversions, without ffmpeg or GL. The reader opens no stream: openFile
 * fails with an IOException and there are no frames. convertToYUV converts RGBA frames of the
 * open stream's size to YUV 4:2:0 for real. The GL readbacks are not available here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_fenvetro_livit_activities_StreamingActivity_##name

/* Frame size of the open stream; no stream is ever opened here, so it stays 0x0. */
static int width, height;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

JNIEXPORT jbyteArray FN(openFile)(JNIEnv *env, jclass cls, jstring input)
{
    char msg[512];
    const char *name = (*env)->GetStringUTFChars(env, input, NULL);
    snprintf(msg, sizeof msg, "Cannot open %s: this build has no stream reader", name);
    (*env)->ReleaseStringUTFChars(env, input, name);
    throw_new(env, "java/io/IOException", msg);
    return NULL;
}

JNIEXPORT void FN(closeFile)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint FN(getNativeFramerate)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint FN(getNativeVideoWidth)(JNIEnv *env, jclass cls) { return width; }
JNIEXPORT jint FN(getNativeVideoHeight)(JNIEnv *env, jclass cls) { return height; }
JNIEXPORT jbyteArray FN(outputFrame)(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jlong FN(getLastTimeStamp)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint FN(getDenominator)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT void FN(glReadPixelsPBO)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h,
                                   jint format, jint type, jint bufSize)
{
    throw_new(env, "java/lang/UnsupportedOperationException", "No GL in this build");
}

JNIEXPORT jbyteArray FN(readAndConvert)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h,
                                        jint format1, jint type1, jint format2, jint type2)
{
    throw_new(env, "java/lang/UnsupportedOperationException", "No GL in this build");
    return NULL;
}

/* There is never a decoded frame to draw, so the bitmap is left as it is. */
JNIEXPORT void FN(drawFrame)(JNIEnv *env, jclass cls, jobject bitmap) { }
JNIEXPORT void FN(drawFrameAt)(JNIEnv *env, jclass cls, jobject bitmap, jint frame) { }

/* RGBA (w*h*4 bytes) to YUV 4:2:0, BT.601 studio range: planar is I420 (Y, U, V planes),
 * otherwise NV12 (Y plane, then U/V pairs). Chroma is the mean of each 2x2 block. */
static void rgba_to_yuv420(const unsigned char *in, unsigned char *out, int w, int h, int planar)
{
    int cw = w / 2, ch = h / 2, x, y;
    unsigned char *u = out + w * h, *v = planar ? u + cw * ch : u + 1;
    int step = planar ? 1 : 2;

    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            const unsigned char *p = in + (y * w + x) * 4;
            out[y * w + x] = (unsigned char)(((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16);
        }
    for (y = 0; y < ch; y++)
        for (x = 0; x < cw; x++) {
            const unsigned char *p = in + (2 * y * w + 2 * x) * 4, *q = p + w * 4;
            int r = (p[0] + p[4] + q[0] + q[4] + 2) / 4;
            int g = (p[1] + p[5] + q[1] + q[5] + 2) / 4;
            int b = (p[2] + p[6] + q[2] + q[6] + 2) / 4;
            int i = (y * cw + x) * step;
            u[i] = (unsigned char)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            v[i] = (unsigned char)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
}

JNIEXPORT jbyteArray FN(convertToYUV)(JNIEnv *env, jclass cls, jbyteArray rgba, jint planar)
{
    int outSize = width * height + 2 * (width / 2) * (height / 2);
    jbyteArray result;
    jbyte *in, *out;

    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, rgba) < width * height * 4) {
        throw_new(env, "java/lang/IllegalStateException", "No stream is open: frame size unknown");
        return NULL;
    }
    result = (*env)->NewByteArray(env, outSize);
    if (result == NULL)
        return NULL;
    in = (*env)->GetByteArrayElements(env, rgba, NULL);
    out = (*env)->GetByteArrayElements(env, result, NULL);
    rgba_to_yuv420((const unsigned char *)in, (unsigned char *)out, width, height, planar);
    (*env)->ReleaseByteArrayElements(env, rgba, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    return result;
}
