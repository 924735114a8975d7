/*
 * Measures an ImageView so its height keeps the drawable's aspect ratio at the width the parent's
 * measure spec gives.
 */
package com.velrinia.tv.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view as wide as its parent allows, whose height follows the image's aspect ratio.
 */
public class DynamicImageView extends ImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // With no drawable, or with a non-positive intrinsic size as a plain color has, normal
        // ImageView measuring is used, which also avoids dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math rounds down: a 1280x720 image at width 1000 gives 1000*720/1280 = 562. The
        // width is the spec's size whatever its mode.
        setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    }
}
