/* Stand-in for libstreaming's RTP socket: the stand-in sends no RTP, so it is a bare type. */
package net.majorkernelpanic.streaming.rtp;

public class RtpSocket {
}
