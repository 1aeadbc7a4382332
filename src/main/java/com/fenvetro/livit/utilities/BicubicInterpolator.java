package com.fenvetro.livit.utilities;

/**
 * 2-D bicubic interpolation of a 4x4 block of ARGB pixels, p[x][y], built on CubicInterpolator.
 */
public class BicubicInterpolator extends CubicInterpolator {

    private int[] columns = new int[4];

    public int getValue(int[][] p, double x, double y) {
        for (int i = 0; i < 4; i++) {
            columns[i] = getValue(p[i], y);
        }
        return getValue(columns, x);
    }
}
