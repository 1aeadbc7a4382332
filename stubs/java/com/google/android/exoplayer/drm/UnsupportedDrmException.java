// Stand-in for ExoPlayer r1: the DRM error type the player fragments test for. The stand-in player
// plays no protected content, so it never raises it.
package com.google.android.exoplayer.drm;

public class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
