/*
 * Integer orientation codes 1 to 8. DefaultVRPlayer.setOrientation acts only on ROTATE_180 and
 * ignores the rest.
 */
package com.fenvetro.vrplayer.Public;

public class Orientation {
    public static final int NORMAL = 1;
    public static final int FLIP_HORIZONTAL = 2;
    public static final int ROTATE_180 = 3;
    public static final int FLIP_VERTICAL = 4;
    public static final int TRANSPOSE = 5;
    public static final int ROTATE_90 = 6;
    public static final int TRANSVERSE = 7;
    public static final int ROTATE_270 = 8;
};
