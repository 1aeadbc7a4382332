package com.fenvetro.vrplayer.streaming.listeners;

/**
 * Playback events of the player. Positions are in milliseconds.
 */
public interface MediaStateListener {

    void onError(int what);

    void onPrepareStarted();

    void onPrepareFinished();

    void onPlaybackStarted();

    void onPlaybackPositionChanged(long position);
}
