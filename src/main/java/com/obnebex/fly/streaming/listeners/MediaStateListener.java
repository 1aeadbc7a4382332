package com.obnebex.fly.streaming.listeners;

/**
 * Playback events of the player. Errors are the MediaAdapter.ERROR_* types.
 */
public interface MediaStateListener {

    void onError(int type);

    void onPrepareStarted();

    void onPrepareFinished();

    void onPlaybackStarted();

    void onPlaybackPositionChanged(int seconds);
}
