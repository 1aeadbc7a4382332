/*
 * Stand-in for libstreaming's session builder. Only H.264 and AAC exist here, no camera or
 * preview is drawn, so the encoders, context and surface view are not kept.
 */
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

public class SessionBuilder {

    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_AAC = 5;

    private static SessionBuilder instance;

    private AudioQuality audioQuality;
    private VideoQuality videoQuality;
    private Session.Callback callback;

    public static synchronized SessionBuilder getInstance() {
        if (instance == null)
            instance = new SessionBuilder();
        return instance;
    }

    public SessionBuilder setContext(Context context) {
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        return this;
    }

    public SessionBuilder setAudioQuality(AudioQuality quality) {
        audioQuality = quality;
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        return this;
    }

    public SessionBuilder setVideoQuality(VideoQuality quality) {
        videoQuality = quality;
        return this;
    }

    public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
        return this;
    }

    public SessionBuilder setCallback(Session.Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Always builds an H.264 track plus the set audio quality, ignoring the encoder, context and
     * surface settings; libstreaming's build() creates the streams that the chosen encoders name.
     */
    public Session build() {
        return new Session(new VideoStream(videoQuality), audioQuality, callback);
    }
}
