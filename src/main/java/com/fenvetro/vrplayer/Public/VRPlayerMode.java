/*
 * Immutable bundle of the three mode codes given to setupWithMode. The shorter constructors chain
 * down and fill omitted values with -1, which lies outside the defined code ranges.
 */
package com.fenvetro.vrplayer.Public;

public class VRPlayerMode {
    public final int videoMode;
    public final int vrFormat;
    public final int leftEyePosition;

    /**
     * For example, new VRPlayerMode(VideoMode.VR360) holds 1, -1, -1.
     */
    public VRPlayerMode(int videoMode) {
        this(videoMode, -1);
    }

    public VRPlayerMode(int videoMode, int vrFormat) {
        this(videoMode, vrFormat, -1);
    }

    public VRPlayerMode(int videoMode, int vrFormat, int leftEyePosition) {
        this.videoMode = videoMode;
        this.vrFormat = vrFormat;
        this.leftEyePosition = leftEyePosition;
    }
}
