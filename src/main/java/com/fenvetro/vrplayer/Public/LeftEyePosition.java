/*
 * Integer codes 0 to 3 for a left-eye position, as held in VRPlayerMode's leftEyePosition.
 */
package com.fenvetro.vrplayer.Public;

public class LeftEyePosition {
    public static final int Up = 0;
    public static final int Down = 1;
    public static final int Left = 2;
    public static final int Right = 3;
};
