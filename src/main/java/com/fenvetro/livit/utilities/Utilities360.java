/*
 * Unwraps a circular 360° image into a rectangular panorama. Each output column is an angle around
 * the source centre, and each row is a distance out from that centre. A pixel is sampled
 * bicubically where a 4x4 neighbourhood fits inside the source, and taken from the nearest pixel
 * otherwise. The result is saved as a PNG on external storage and also returned. A packed-integer
 * bilinear blend helper sits alongside.
 */
package com.fenvetro.livit.utilities;

import android.animation.ArgbEvaluator;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Utilities360 {

    public static Bitmap unwarp360Bitmap(Bitmap source)
    {
        // The source is treated as square: its width serves for both axes, and the centre is at
        // half the width.
        int srcSize = source.getWidth();
        int srcRadius = srcSize/2;
        int centerX = srcRadius;
        int centerY = srcRadius;
        // Example: a width of 1000 gives floor(785.4)*2 = 1570 rows, 3140 columns and a destRadius
        // of 1046. Only rows 0 to 1045 are written.
        int destHeight = (int) Math.floor(Math.PI * srcSize / 4.0) *2;
        int destWidth = destHeight*2;

        int destRadius = destHeight *2 /3;

        // RGB_565 drops alpha and lowers the colour precision of every written pixel.
        final Bitmap dewarpedimage = Bitmap.createBitmap(destWidth , destHeight, Bitmap.Config.RGB_565);

        ArgbEvaluator eval = new ArgbEvaluator();

        for (int u = 0; u < destWidth; u++) {
            // x uses sin and y uses cos, so column 0 samples straight down from the centre.
            double theta = 2 * Math.PI * u / destWidth;
            double sin_theta = Math.sin(theta);
            double cos_theta = Math.cos(theta);
            Log.d("Dewarp", "Dewarping Column " + u + ", angle : " + 180.0 * theta / Math.PI);
            //For each dewarped image pixel, sample the source along the radius at this angle
            for (int i = 0; i < destRadius; i++) {
                // Row i maps linearly from the centre out toward srcRadius. With srcRadius 500 and
                // destRadius 1046, row 523 samples at radius 250.
                double posOnRadius = (double) srcRadius * i / destRadius;
                double srcX = centerX + posOnRadius * sin_theta;
                double srcY = centerY + posOnRadius * cos_theta;
                int dewarpedPixel;
                // Bicubic needs a 4x4 neighbourhood inside the source
                if((srcX < srcSize - 2 && srcX >= 1.0) && (srcY < srcSize - 2 && srcY >= 1.0)) {
                    dewarpedPixel = interpolateBicubic(source,srcX,srcY);
                }
                else {
                    dewarpedPixel = source.getPixel((int) Math.floor(srcX), (int) Math.floor(srcY));
                }
                //Write pixel to dewarped image
                dewarpedimage.setPixel(u,i,dewarpedPixel);
            }
        }

        // Every unwarp writes a file to storage as a side effect.
        saveBitmap(dewarpedimage);
        return dewarpedimage;
    }

    /**
     * Collects the 4x4 block starting one pixel up and left of floor(x), floor(y), indexed
     * [column][row]. It passes the fractional parts, which x%1.0 gives for the non-negative
     * coordinates the caller supplies.
     */
    public static int interpolateBicubic(Bitmap image, double x, double y)
    {
        int h = 4;
        int[][] subPictureColors = new int[h][h];

        for (int wu = 0; wu < h; wu++)
        {
            for (int wv = 0; wv < h; wv++)
                subPictureColors[wu][wv] = image.getPixel((int)Math.floor(x) + wu-1 , (int)Math.floor(y) + wv - 1);
        }

        return new BicubicInterpolator().getValue(subPictureColors, (x%1.0), (y%1.0));
    }

    public static void saveBitmap(Bitmap bitmap) {
        FileOutputStream fOut = null;

        Date date = new Date();
        // Spaces, colons and plus signs from Date.toString become underscores to form the file
        // name.
        String fileName = date.toString().replace(" ", "_").replace(":", "_").replace("+", "_");
        String path = Environment.getExternalStorageDirectory().getPath() + "/rec" + fileName + ".png"; // the File to save to
        try {
            fOut = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e ) {
            // Failures are only printed, so the caller still receives the bitmap.
            e.printStackTrace();

        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
    public int interpolate (final int c00, final int c10, final int c01, final int c11, final int xWeightOneof256, final int yWeightOneof256){
        // Bilinear blend of four packed colours; weights are in 1/256 units.
        // Red and blue are blended together in one pass, green in another.

        final int xyM = (xWeightOneof256 * yWeightOneof256) >> 8;
        // The four corner weights come from the two 0..256 weights. With x and y both 128, each
        // corner gets 64, which gives an equal average.
        final int xM = xWeightOneof256 - xyM;
        final int yM = yWeightOneof256 - xyM;
        final int xyK = ((1 << 8) - xWeightOneof256) * ((1 << 8) - yWeightOneof256) >> 8;

        // Masking with 0x00FF00FF puts red and blue in separate 16-bit lanes, so a channel times a
        // weight of up to 256 stays within its lane. 0xFF00FF00 keeps the high byte of each lane.
        int Upper = ((((c00 & 0x00FF00FF) * xyK) + ((c10 & 0x00FF00FF) * xM) + ((c01 & 0x00FF00FF) * yM) + ((c11 & 0x00FF00FF) * xyM)) & 0xFF00FF00);
        int Mid = ((((c00 & 0x0000FF00) * xyK) + ((c10 & 0x0000FF00) * xM) + ((c01 & 0x0000FF00) * yM) + ((c11 & 0x0000FF00) * xyM)) & 0x00FF0000);

        // Shifting down by 8 moves each blended channel back into place, and the top byte of the
        // result is zero.
        return (Upper | Mid) >>> 8;
    }


}
