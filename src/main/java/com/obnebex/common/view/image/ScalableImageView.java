/*
 * Sizes an ImageView to its drawable's aspect ratio. onMeasure either fills the full width of the
 * measure spec and scales the height, or fills the full height and scales the width, and then
 * notifies an optional listener. setImageResource loads a downsampled bitmap and requests a new
 * layout, so measurement runs again with the new image.
 */
package com.obnebex.common.view.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvetro.vrplayer.common.utils.media.BitmapUtils;

public class ScalableImageView extends ImageView {
    private OnViewMeasuredListener mListener;
    private int mWidth;

    public interface OnViewMeasuredListener {
        public void onViewMeasured();
    }

    public ScalableImageView(Context context) {
        super(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableImageView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {

        try {
            Drawable d = getDrawable();

            // With no drawable the view measures 0 by 0, yet the listener below is still notified.
            if (d == null) {
                setMeasuredDimension(0, 0);
            }
            else {
                // Auto resize.
                float iw = d.getIntrinsicWidth();
                float ih = d.getIntrinsicHeight();
                float ir = iw / ih;

                float vw = MeasureSpec.getSize(widthMeasureSpec);
                float vh = MeasureSpec.getSize(heightMeasureSpec);
                float vr = vw / vh;

                // The ratios pick the side to fill. A 100x200 image (ratio 0.5) in a 400x300 spec
                // (ratio 1.33) gives 400x800. A 200x100 image (ratio 2) gives 600x300, so the
                // result can exceed the spec.
                if (ir < vr) {
                    mWidth = MeasureSpec.getSize(widthMeasureSpec);
                    int height = (int) (mWidth / ir);
                    setMeasuredDimension(mWidth, height);
                }
                else {
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    mWidth = (int) (height * ir);
                    setMeasuredDimension(mWidth, height);
                }
            }
        } catch (Exception e) {
            // If anything in the custom sizing throws, ImageView's own measurement is used
            // instead.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // The listener runs after every measure pass, whichever branch produced the size.
        if(mListener != null) {
            mListener.onViewMeasured();
        }
    }

    @Override
    public void setImageResource(int resId) {
        setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), resId));
        // A new layout is requested so onMeasure runs again with the new bitmap's intrinsic size.
        requestLayout();
    }

    public void setOnViewMeasuredListener(OnViewMeasuredListener listener) {
        mListener = listener;
    }
}
