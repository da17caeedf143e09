/*
 * Scales the drawable uniformly so that it covers the whole padded view area. The matrix has no
 * translation, so the image is pinned to the top-left and any overflow on the right or bottom is
 * clipped.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMLog;

/**
 *
 * @brief Scales its drawable to fill the view, anchored at the top-left corner.
 *
 */
public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the matrix set in recomputeImgMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The matrix is recomputed after layout because setFrame runs its computation before the
        // new size is applied.
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void recomputeImgMatrix() {
        try {
            if (getDrawable() == null) {
                return;
            }
            final Matrix matrix = getImageMatrix();
            final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            final int drawableWidth = getDrawable().getIntrinsicWidth();
            final int drawableHeight = getDrawable().getIntrinsicHeight();
            final float scaleFactor;

            // Scale on the side that makes the image cover the whole view
            if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                scaleFactor = (float) viewHeight / (float) drawableHeight;
            } else {
                scaleFactor = (float) viewWidth / (float) drawableWidth;
            }

            matrix.setScale(scaleFactor, scaleFactor);

            setImageMatrix(matrix);
        } catch (Exception e) {
            TMLog.e(getClass(), "recomputeImgMatrix", e);
        }

    }

}
