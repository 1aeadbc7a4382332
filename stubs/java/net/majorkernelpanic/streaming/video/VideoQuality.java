/* Stand-in for libstreaming's video quality: resolution, frame rate and bitrate. */
package net.majorkernelpanic.streaming.video;

public class VideoQuality {

    /**
     * These fields are final here, unlike libstreaming, where they are mutable.
     */
    public final int resX;
    public final int resY;
    public final int framerate;
    public final int bitrate;

    public VideoQuality(int resX, int resY, int framerate, int bitrate) {
        this.resX = resX;
        this.resY = resY;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return resX + "x" + resY + " px, " + framerate + " fps, " + bitrate / 1000 + " kbps";
    }
}
