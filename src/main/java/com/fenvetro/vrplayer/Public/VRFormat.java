/*
 * Integer codes 0 to 3 for a VR format, as held in VRPlayerMode.vrFormat.
 */
package com.fenvetro.vrplayer.Public;

public class VRFormat {
    public static final int None = 0;
    public static final int Fisheye = 1;
    public static final int Equirectangular = 2;
    public static final int Stereoscopic = 3;
};
