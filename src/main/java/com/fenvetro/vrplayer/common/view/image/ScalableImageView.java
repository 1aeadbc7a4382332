/*
 * Measures an image view so that its size follows the drawable's aspect ratio instead of the raw
 * measure spec, and reports each finished measure pass to an optional listener. Setting an image
 * by resource id goes through a sampled bitmap decode and then forces a new layout, so the ratio
 * is recomputed for the new picture.
 */
package com.fenvetro.vrplayer.common.view.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvetro.vrplayer.common.utils.media.BitmapUtils;

/**
 *  Same as ImageView but scales the content up or down to fit the dimensions of the view.
 */
public class ScalableImageView extends ImageView {

    private OnViewMeasuredListener mListener;
    /**
     * Width from the last ratio-based measure; it is written only in onMeasure.
     */
    private int mWidth;

    public ScalableImageView(Context context) {
        super(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable drawable = getDrawable();

            if (drawable == null) {
                setMeasuredDimension(0, 0);
            } else {
                // Compares width/height ratios: a 200x100 image (2.0) in a 1000x1000 spec (1.0)
                // takes the else branch, keeping height 1000 and giving width 2000; a 100x200
                // image (0.5) keeps width 1000 and gets height 2000.
                float imageRatio = (float) drawable.getIntrinsicWidth() /
                        (float) drawable.getIntrinsicHeight();
                float viewRatio = (float) MeasureSpec.getSize(widthMeasureSpec) /
                        (float) MeasureSpec.getSize(heightMeasureSpec);
                if (imageRatio < viewRatio) {
                    mWidth = MeasureSpec.getSize(widthMeasureSpec);
                    int h = (int) (mWidth / imageRatio);
                    setMeasuredDimension(mWidth, h);
                } else {
                    int h = MeasureSpec.getSize(heightMeasureSpec);
                    mWidth = (int) (h * imageRatio);
                    setMeasuredDimension(mWidth, h);
                }
            }
        } catch (Exception e) {
            // Any exception in the ratio path falls back to normal ImageView measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // Fires after every pass, including ones with no drawable and fallback ones.
        if (mListener != null) {
            mListener.onViewMeasured();
        }
    }

    @Override
    public void setImageResource(int resId) {
        setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), resId));
        // Makes onMeasure run again with the new drawable's ratio.
        requestLayout();
    }

    public void setOnViewMeasuredListener(OnViewMeasuredListener listener) {
        mListener = listener;
    }

    public static interface OnViewMeasuredListener {
        void onViewMeasured();
    }
}
