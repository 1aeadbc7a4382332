/*
 * Implements all three DemoPlayer listener interfaces, so one instance can be registered as a
 * Listener, the InfoListener and the InternalErrorListener. Each timed line records the seconds
 * since startSession, formatted with two decimals. Call startSession first; until then
 * sessionStartTimeMs is 0, and the logged times count from boot.
 */
package com.obnebex.fly.streaming.player;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Logs a player's events to logcat, each with the seconds since startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";
    /**
     * Indexed directly by the player's playbackState, so only states 0 to 5 can be logged.
     */
    private static final String[] STATES = {"", "I", "P", "B", "R", "E"};

    private long sessionStartTimeMs;

    public void startSession() {
        // elapsedRealtime keeps counting while the device sleeps, so session times include sleep.
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTime() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", " + STATES[playbackState] + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onMediaReady(long durationMs) {
        Log.d(TAG, "mediaReady [" + getSessionTime() + ", "
                + (durationMs == ExoPlayer.UNKNOWN_TIME ? "live" : durationMs + " ms") + "]");
    }

    @Override
    public void onLoadError(Throwable cause) {
        Log.e(TAG, "loadError [" + getSessionTime() + "]", cause);
    }

    private String getSessionTime() {
        // Locale.US keeps '.' as the decimal mark. For example, 1500 ms after startSession gives
        // "1.50".
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }
}
