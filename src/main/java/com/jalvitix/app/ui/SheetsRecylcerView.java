package com.jalvitix.app.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This class replaces RecyclerView to change the fading edge that is displayed when scrolling,
 * so it is only shown when there are items scrolled out of view.
 */

public class SheetsRecylcerView extends RecyclerView {
    public SheetsRecylcerView(Context context) {
        super(context);
    }

    public SheetsRecylcerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SheetsRecylcerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * If we've scrolled down and the first item is not (completely) visible we should display
     * a fading edge
     * returns - A value from 0.0f to 1.0f that represents the strenght of the fading edge
     */

    @Override
    protected float getTopFadingEdgeStrength() {
        return getFadingEdgeStrength(true);
    }

    /**
     * If the last item is not (completely) visible we should display a fading edge
     * returns - A value from 0.0f to 1.0f that represents the strenght of the fading edge
     */

    @Override
    protected float getBottomFadingEdgeStrength() {
        return getFadingEdgeStrength(false);
    }

    /**
     * Returns only 1.0f or 0.0f. The top edge is hidden while the first completely visible
     * position is at or before the adapter's firstVisibleItemPosition; the bottom edge follows the
     * same rule with the last positions. When no item is completely visible, both find calls
     * return -1, so the top edge is hidden. The manager must be a LinearLayoutManager and the
     * adapter a SheetAdapter, or the casts throw; with either one missing, no edge is drawn.
     */
    private float getFadingEdgeStrength(boolean topFadingEdge) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        SheetAdapter sheetAdapter = (SheetAdapter) getAdapter();

        if (linearLayoutManager != null && sheetAdapter != null) {
            boolean shouldBeMinEdge = topFadingEdge
                    ? linearLayoutManager.findFirstCompletelyVisibleItemPosition() <= sheetAdapter.firstVisibleItemPosition()
                    : linearLayoutManager.findLastCompletelyVisibleItemPosition() >= sheetAdapter.lastVisibleItemPosition();
            if (!shouldBeMinEdge) {
                return 1.0f;
            }
        }
        return 0.0f;
    }
}
