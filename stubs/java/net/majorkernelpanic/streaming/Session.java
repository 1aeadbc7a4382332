/*
 * Stand-in for libstreaming's session: no camera capture, no RTP. It reports preview started,
 * configured, started and stopped, and once a second while streaming the bitrate it is set to
 * (video plus audio), to its callback on the main looper.
 */
package net.majorkernelpanic.streaming;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {

    public static final int ERROR_CONFIGURATION_NOT_SUPPORTED = 1;
    public static final int ERROR_CAMERA_HAS_NO_FLASH = 2;
    private static final int STREAM_VIDEO = 1;

    public interface Callback {
        void onBitrateUpdate(long bitrate);

        void onSessionError(int reason, int streamType, Exception e);

        void onPreviewStarted();

        void onSessionConfigured();

        void onSessionStarted();

        void onSessionStopped();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoStream videoTrack;
    private final AudioQuality audioQuality;
    private final Callback callback;
    private boolean previewing;
    private boolean streaming;
    private boolean flash;

    private final Runnable bitrateUpdate = new Runnable() {
        @Override
        public void run() {
            if (streaming) {
                callback.onBitrateUpdate(videoTrack.getVideoQuality().bitrate + (long) audioQuality.bitRate);
                handler.postDelayed(this, 1000);
            }
        }
    };

    Session(VideoStream videoTrack, AudioQuality audioQuality, Callback callback) {
        this.videoTrack = videoTrack;
        this.audioQuality = audioQuality;
        this.callback = callback;
    }

    public VideoStream getVideoTrack() {
        return videoTrack;
    }

    public int getCamera() {
        return videoTrack.getCamera();
    }

    public void switchCamera() {
        videoTrack.swapCamera();
        if (previewing)
            startPreview();
    }

    public void toggleFlash() {
        // Only flips and logs a flag; libstreaming toggles the camera's light and reports
        // ERROR_CAMERA_HAS_NO_FLASH when there is none.
        flash = !flash;
        Log.i("Session", "flash " + (flash ? "on" : "off"));
    }

    public void startPreview() {
        previewing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPreviewStarted();
            }
        });
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setVideoQuality(VideoQuality quality) {
        videoTrack.setVideoQuality(quality);
    }

    /** Starts the stream; on failure reports the error to the callback and returns false. */
    public boolean start() {
        // libstreaming's start returns nothing and runs on its own thread; here the stream starts
        // at once, and a failure also returns false.
        try {
            videoTrack.start();
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Every failure is reported as an unsupported configuration, whatever
                    // exception the video track threw.
                    callback.onSessionError(ERROR_CONFIGURATION_NOT_SUPPORTED, STREAM_VIDEO, e);
                }
            });
            return false;
        }
        streaming = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSessionConfigured();
                callback.onSessionStarted();
            }
        });
        handler.postDelayed(bitrateUpdate, 1000);
        return true;
    }

    public void stop() {
        if (!streaming)
            return;
        streaming = false;
        handler.removeCallbacks(bitrateUpdate);
        videoTrack.stop();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSessionStopped();
            }
        });
    }

    public void release() {
        stop();
        previewing = false;
    }
}
