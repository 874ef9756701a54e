/*
 * A grid layout manager whose smoothScrollToPosition uses a LinearSmoothScroller with a fixed
 * speed of 70 milliseconds per inch of scroll.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager whose smoothScrollToPosition uses a custom scrolling speed.
 */
public class SpeedyGridLayoutManager extends GridLayoutManager {

    /**
     * The speed per pixel is this value divided by densityDpi. For example, at 420 dpi that is 70
     * / 420 ≈ 0.167 ms per pixel, so 1000 pixels take about 167 ms. A larger value makes scrolling
     * slower.
     */
    private static final float MILLISECONDS_PER_INCH = 70f;

    SpeedyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Only calls the superclass, so the scroll direction toward the target is
                        // unchanged.
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };

        // The target must be set before startSmoothScroll, which hands the scroller to the
        // RecyclerView.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
