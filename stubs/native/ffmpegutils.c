/*
 * Stand-in for the native library "ffmpegutils" of StreamingActivity: the 360fly camera's stream
 * reader and the pixel conversions, without ffmpeg or GL. It plays the camera itself and opens no
 * connection: openFile of the camera's address starts a generated H.264 stream, 1504x1504 at
 * 30 fps on a 90 kHz clock, and returns its SPS and PPS (annex B). outputFrame waits for each
 * frame's time and hands out a P slice that skips every macroblock (the picture stands still;
 * there is no key frame, nothing decodes here). closeFile ends the stream. convertToYUV converts
 * RGBA frames of the open stream's size to YUV 4:2:0 for real. The GL readback is not available.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_com_fenvetro_livit_activities_StreamingActivity_##name

#define CAMERA "rtsp://192.168.2.1/"
#define CAMERA_SIZE 1504
#define CAMERA_FPS 30
#define CLOCK 90000

/* The open stream: frame size (0x0 while none is open), frame rate, frames handed out, the last
 * one's timestamp and when the stream started. */
static int width, height, framerate;
static long frames, last_ts;
static struct timespec start;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)data);
    return result;
}

/* The RBSP of the NAL unit being written, bit by bit. */
static unsigned char rbsp[32];
static int bit;

static void put(unsigned v, int n)
{
    while (n--) {
        if (v >> n & 1)
            rbsp[bit >> 3] |= 0x80 >> (bit & 7);
        bit++;
    }
}

/* Exp-Golomb ue(v); se(0) is written as ue(0). */
static void ue(unsigned v)
{
    int n = 0;
    while ((v + 1) >> (n + 1))
        n++;
    put(0, n);
    put(v + 1, n + 1);
}

/* Ends the RBSP and appends it to out after a start code and the NAL header byte, with emulation
 * prevention bytes. Returns the new length of out. */
static int nal(unsigned char *out, int len, int header)
{
    int i, zeros = 0;

    put(1, 1);
    memcpy(out + len, "\0\0\0\1", 4);
    len += 4;
    out[len++] = header;
    for (i = 0; i < (bit + 7) / 8; i++) {
        if (zeros == 2 && rbsp[i] <= 3) {
            out[len++] = 3;
            zeros = 0;
        }
        zeros = rbsp[i] ? 0 : zeros + 1;
        out[len++] = rbsp[i];
    }
    memset(rbsp, 0, sizeof rbsp);
    bit = 0;
    return len;
}

JNIEXPORT jbyteArray FN(openFile)(JNIEnv *env, jclass cls, jstring input)
{
    char msg[512];
    unsigned char out[64];
    int len;
    const char *name = (*env)->GetStringUTFChars(env, input, NULL);

    if (strncmp(name, CAMERA, strlen(CAMERA)) != 0) {
        snprintf(msg, sizeof msg, "Cannot open %s: only the 360fly camera plays here", name);
        (*env)->ReleaseStringUTFChars(env, input, name);
        throw_new(env, "java/io/IOException", msg);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, input, name);
    width = height = CAMERA_SIZE;
    framerate = CAMERA_FPS;
    frames = last_ts = 0;
    clock_gettime(CLOCK_MONOTONIC, &start);

    /* SPS: Baseline (constraint sets 0 and 1), level 5.0 for 8836 macroblocks at 30 fps; id 0,
     * 4-bit frame_num, picture order type 2, one reference frame, no gaps; the size in
     * macroblocks; frames only, direct 8x8 inference, no cropping, no VUI. */
    put(66, 8); put(0xc0, 8); put(50, 8); ue(0); ue(0); ue(2); ue(1); put(0, 1);
    ue(width / 16 - 1); ue(height / 16 - 1); put(3, 2); put(0, 2);
    len = nal(out, 0, 0x67);
    /* PPS: id 0 of SPS 0, CAVLC, one slice group, one reference each list, no weighting, QP 26,
     * no chroma offset, deblocking control present. */
    ue(0); ue(0); put(0, 2); ue(0); ue(0); ue(0); put(0, 3); ue(0); ue(0); ue(0); put(4, 3);
    len = nal(out, len, 0x68);
    return bytes(env, out, len);
}

JNIEXPORT void FN(closeFile)(JNIEnv *env, jclass cls)
{
    width = height = framerate = 0;
    frames = last_ts = 0;
}

JNIEXPORT jint FN(getNativeFramerate)(JNIEnv *env, jclass cls) { return framerate; }
JNIEXPORT jint FN(getNativeVideoWidth)(JNIEnv *env, jclass cls) { return width; }
JNIEXPORT jint FN(getNativeVideoHeight)(JNIEnv *env, jclass cls) { return height; }
JNIEXPORT jlong FN(getLastTimeStamp)(JNIEnv *env, jclass cls) { return last_ts; }
JNIEXPORT jint FN(getDenominator)(JNIEnv *env, jclass cls) { return width ? CLOCK : 0; }

/* The next frame, once the camera sends it: frame n comes n / framerate seconds after the start. */
JNIEXPORT jbyteArray FN(outputFrame)(JNIEnv *env, jclass cls)
{
    unsigned char out[64];
    struct timespec due = start;

    if (width == 0)
        return NULL;
    due.tv_sec += frames / framerate;
    due.tv_nsec += frames % framerate * (1000000000L / framerate);
    if (due.tv_nsec >= 1000000000L) {
        due.tv_sec++;
        due.tv_nsec -= 1000000000L;
    }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);

    /* P slice of the whole picture: PPS 0, frame_num, no reference list changes or marking,
     * QP delta 0, no deblocking; then every macroblock skipped. */
    ue(0); ue(5); ue(0); put(frames % 16, 4); put(0, 3); ue(0); ue(1);
    ue(width / 16 * (height / 16));
    last_ts = frames * (CLOCK / framerate);
    frames++;
    return bytes(env, out, nal(out, 0, 0x41));
}

JNIEXPORT void FN(glReadPixelsPBO)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h,
                                   jint format, jint type, jint bufSize)
{
    throw_new(env, "java/lang/UnsupportedOperationException", "No GL in this build");
}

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
