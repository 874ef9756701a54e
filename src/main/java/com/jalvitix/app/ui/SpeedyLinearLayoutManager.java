/*
 * A linear layout manager whose smoothScrollToPosition uses a LinearSmoothScroller with a fixed
 * speed of 100 milliseconds per inch, slower than the 70 used by SpeedyGridLayoutManager.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smoothScrollToPosition uses a custom scrolling speed.
 * How to use: rv.setLayoutManager(new SpeedyLinearLayoutManager(this, SpeedyLinearLayoutManager.VERTICAL, false));
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Divided by densityDpi to give milliseconds per pixel. For example, at 160 dpi that is 100 /
     * 160 = 0.625 ms per pixel, so an 800-pixel scroll takes about 500 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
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
