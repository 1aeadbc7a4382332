/*
 * Stand-in for the libstreaming fork's video track. No camera is opened and no RTP is sent.
 * While streaming it holds a started H.264 encoder (MediaCodec) set up from the video quality,
 * so callers can adjust it; nothing is fed to it.
 */
package net.majorkernelpanic.streaming.video;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import net.majorkernelpanic.streaming.rtp.AbstractPacketizer;

import java.io.IOException;

public class VideoStream {

    private VideoQuality quality;
    private int cameraId = CameraInfo.CAMERA_FACING_BACK;
    private final AbstractPacketizer packetizer = new AbstractPacketizer();
    private MediaCodec codec;
    private Boolean planarSupported;

    public VideoStream(VideoQuality quality) {
        this.quality = quality;
    }

    public void setStreamingMethod(byte mode) {
    }

    public void setCamera(int camera) {
        cameraId = camera;
    }

    public int getCamera() {
        return cameraId;
    }

    public void setFaceDetection(boolean enabled) {
    }

    /** Switches between the back and the front camera, also while streaming. */
    public void swapCamera() {
        cameraId = cameraId == CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setPreviewOrientation(int degrees) {
    }

    public void setStreamingOrientation(int degrees) {
    }

    /** No camera is opened by the stand-in. */
    public Camera getCameraInstance() {
        return null;
    }

    public void stopPreview() {
    }

    public void setIs360(boolean is360) {
    }

    public MediaCodec getmMediaCodec() {
        return codec;
    }

    /** Whether an H.264 encoder on this device takes planar YUV 4:2:0 input. */
    public synchronized boolean isPlanarSupported() {
        if (planarSupported == null) {
            planarSupported = false;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                for (String type : info.getSupportedTypes()) {
                    if (info.isEncoder() && type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        for (int format : info.getCapabilitiesForType(type).colorFormats) {
                            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                                planarSupported = true;
                        }
                    }
                }
            }
        }
        return planarSupported;
    }

    /** A frame for the 360 stream: there is no RTP, so it goes nowhere. */
    public void postFrame(byte[] yuv, long timestamp) {
    }

    public VideoQuality getVideoQuality() {
        return quality;
    }

    public void setVideoQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public AbstractPacketizer getPacketizer() {
        return packetizer;
    }

    public void start() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, quality.resX, quality.resY);
        format.setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, quality.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, isPlanarSupported()
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }
        codec = encoder;
    }

    public void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
