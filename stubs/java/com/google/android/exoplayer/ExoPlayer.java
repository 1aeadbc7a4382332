// Stand-in for ExoPlayer r1: the player interface, its states and listener. The player reads the
// HLS playlist it is given over HTTP and keeps time; it decodes nothing.
package com.google.android.exoplayer;

import android.view.Surface;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        /** Must be called on a thread with a Looper; listeners are called on that thread. */
        public static ExoPlayer newInstance() {
            return new ExoPlayerImpl();
        }
    }

    void addListener(Listener listener);

    /** Opens the playlist at url (a master playlist leads to its first variant). */
    void prepare(String url, String userAgent);

    /** The surface the video is drawn to. */
    void setSurface(Surface surface);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    void release();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
