/*
 * Interpolates a packed ARGB colour between four samples using a Catmull-Rom cubic, applied
 * separately to each 8-bit channel.
 */
package com.fenvetro.livit.utilities;

public class CubicInterpolator
{
    /**
     * 計算関数
     */
    public static int getValue(int[] points, double position)
    {

        // points needs at least four entries. The mask after the arithmetic shift removes the sign
        // bits that the alpha byte can spread.
        int alphaP0 = (points[0] >> 24) & 0xFF;
        int alphaP1 = (points[1] >> 24) & 0xFF;
        int alphaP2 = (points[2] >> 24) & 0xFF;
        int alphaP3 = (points[3] >> 24) & 0xFF;
        int redP0 = (points[0] >> 16) & 0xFF;
        int redP1 = (points[1] >> 16) & 0xFF;
        int redP2 = (points[2] >> 16) & 0xFF;
        int redP3 = (points[3] >> 16) & 0xFF;
        int greenP0 = (points[0] >> 8) & 0xFF;
        int greenP1 = (points[1] >> 8) & 0xFF;
        int greenP2 = (points[2] >> 8) & 0xFF;
        int greenP3 = (points[3] >> 8) & 0xFF;
        int blueP0 = points[0] & 0xFF;
        int blueP1 = points[1] & 0xFF;
        int blueP2 = points[2] & 0xFF;
        int blueP3 = points[3] & 0xFF;


        // A position of 0 yields P1 and a position of 1 yields P2. Example: with values 0, 100,
        // 200, 255 and position 0.5, the sum is 100 + 0.25*(200 + 11.25) = 152.81, which floors to
        // 152. Overshoot beyond 0..255 is clamped.
        int a = Math.max(0, Math.min(255, (int) Math.floor(alphaP1 + 0.5 * position
                * (alphaP2 - alphaP0 + (2.0 * alphaP0 - 5.0 * alphaP1 + 4.0 * alphaP2 - alphaP3 +
                (3.0*(alphaP1 - alphaP2) + alphaP3 - alphaP0) * position) * position))));

        int r = Math.max(0, Math.min(255, (int) Math.floor(redP1 + 0.5 * position
                * (redP2 - redP0 + (2.0 * redP0 - 5.0 * redP1 + 4.0 * redP2 - redP3 +
                (3.0*(redP1 - redP2) + redP3 - redP0) * position) * position))));

        int g = Math.max(0, Math.min(255, (int) Math.floor(greenP1 + 0.5 * position
                * (greenP2 - greenP0 + (2.0 * greenP0 - 5.0 * greenP1 + 4.0 * greenP2 - greenP3 +
                (3.0*(greenP1 - greenP2) + greenP3 - greenP0) * position) * position))));

        int b = Math.max(0, Math.min(255, (int) Math.floor(blueP1 + 0.5 * position
                * (blueP2 - blueP0 + (2.0 * blueP0 - 5.0 * blueP1 + 4.0 * blueP2 - blueP3 +
                (3.0*(blueP1 - blueP2) + blueP3 - blueP0) * position) * position))));

        // Repacking with a<<24 makes the int negative when alpha is 128 or more, which is the
        // normal ARGB int form.
        return (a<<24)|(r<<16)|(g<<8)|b;
    }
}
