/*
 * Turns an image into a circular bitmap for Picasso. The source is cropped to its centred square
 * and drawn into a circle through a shader, and a white ring can be added around it. Both
 * intermediate bitmaps are recycled, so only the returned one stays in memory.
 */
package com.fenvetro.livit.Adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a centred circle; with a border it draws a white ring around it.
 */
public class CircleTransform implements Transformation {

    private final boolean border;

    public CircleTransform(boolean border) {
        this.border = border;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centred crop: a 300x200 source gives a side of 200, cut from x 50, y 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // Picasso requires the input to be recycled when another bitmap is returned; createBitmap
        // may return the source itself, which is then recycled further down instead.
        if (squared != source) source.recycle();

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        if (border) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Color.WHITE);
            // The stroke is at least 2 px, otherwise a 25th of the side, so 8 px for a 200 px
            // image. Half the stroke is taken off the radius so the ring stays inside the bitmap.
            ring.setStrokeWidth(Math.max(2f, size / 25f));
            canvas.drawCircle(r, r, r - ring.getStrokeWidth() / 2, ring);
        }
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle(border=" + border + ")";
    }
}
