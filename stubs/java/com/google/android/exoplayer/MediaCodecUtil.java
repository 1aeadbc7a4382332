// Stand-in for ExoPlayer r1: only the enclosing type of the decoder query error that the player
// fragments test for. The stand-in player queries no decoders, so it never raises it.
package com.google.android.exoplayer;

import java.io.IOException;

public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    public static class DecoderQueryException extends IOException {
    }
}
