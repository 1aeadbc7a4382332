/*
 * Integer video-mode codes 0 to 2, as held in VRPlayerMode.videoMode.
 */
package com.fenvetro.vrplayer.Public;

public class VideoMode {
    public static final int Plain = 0;
    public static final int VR360 = 1;
    public static final int Cardboard = 2;
};
