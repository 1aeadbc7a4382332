// Stand-in for ExoPlayer r1: the error the player reports to its listeners; the cause says what
// went wrong (here: a playlist that could not be fetched or read).
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
