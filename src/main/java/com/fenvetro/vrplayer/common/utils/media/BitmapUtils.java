package com.fenvetro.vrplayer.common.utils.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Bitmap decoding for the players (GL textures and image views).
 */
public class BitmapUtils {

    /**
     * Decodes the resource at full size; null if it is not a bitmap.
     */
    public static Bitmap decodeBitmapFromResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Decodes the resource halved as often as it still covers the screen in both directions, e.g.
     * 4000x3000 on a 1000x1000 screen is decoded at 2000x1500.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        DisplayMetrics metrics = res.getDisplayMetrics();
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (options.inSampleSize * 2) >= metrics.heightPixels)
            options.inSampleSize *= 2;

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
