/*
 * Stand-in for the libstreaming fork's bitrate controller, which steers the encoder from RTP
 * feedback. The stand-in sends no RTP and gets no feedback, so it leaves the encoder alone.
 * The last argument's type is not known from the callers (they pass null).
 */
package net.majorkernelpanic.streaming.rtp;

import android.media.MediaCodec;

public class BitrateController {

    public BitrateController(MediaCodec codec, int initialBitrate, RtpSocket socket, Object unused) {
    }

    public void release() {
    }
}
