/* Stand-in for libstreaming's packetizer: it only holds the track's (inactive) RTP socket. */
package net.majorkernelpanic.streaming.rtp;

public class AbstractPacketizer {

    private final RtpSocket socket = new RtpSocket();

    public RtpSocket getRtpSocket() {
        return socket;
    }
}
