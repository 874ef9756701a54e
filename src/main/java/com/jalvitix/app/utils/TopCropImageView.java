/*
 * Shows an image scaled to cover the view's padded area while keeping its top edge in place, so
 * only the bottom is cropped, or both sides equally for wide images. It forces MATRIX scaling and
 * rebuilds the image matrix whenever the frame is set, and again after layout.
 */
package com.jalvitix.app.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.android.material.imageview.ShapeableImageView;

public class TopCropImageView extends ShapeableImageView {

    public TopCropImageView(Context context) {
        super(context);

        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        this.recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        this.recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Returns early when there is no drawable. Otherwise it scales by the larger of the two
     * view-to-drawable ratios so that both dimensions are covered. For example, a 100x100 area and
     * a 200x100 drawable give 200*100 > 100*100, so the scale is 1.0, and the scaled width of 200
     * is shifted left by 50. A 100x200 drawable also scales by 1.0 and shows its top half.
     */
    private void recomputeImgMatrix() {
        final Drawable drawable = this.getDrawable();

        if (drawable == null) {
            return;
        }

        final Matrix matrix = this.getImageMatrix();
        final float scaleFactor, width = this.getWidth() - this.getPaddingLeft() - this.
                getPaddingRight(), height = this.getHeight() - this.getPaddingTop() - this.
                getPaddingBottom(), dwidth = drawable.getIntrinsicWidth(), dheight = drawable.
                getIntrinsicHeight();

        if (dwidth * height > width * dheight) {
            scaleFactor = height / dheight;
        } else {
            scaleFactor = width / dwidth;
        }

        // setScale replaces the whole matrix, so translations from earlier recomputations do not
        // pile up.
        matrix.setScale(scaleFactor, scaleFactor);

        // Center horizontally only when the scaled image is wider than the view; the top stays anchored
        if (dwidth * scaleFactor > width) {
            float distY = 0f;
            final float distX = -((dwidth*scaleFactor - width)/2f);

            matrix.postTranslate(distX, distY);
        }
        this.setImageMatrix(matrix);
    }

}
