/*
 * Builds the theme picker, a dialog holding a four-column grid of every Theme value backed by
 * ThemesAdapter, and scrolls it toward the theme now in use. The constructor picks the dialog
 * style from orientation and window mode. onCreate sets up the list each time it runs and passes
 * the caller's listener to the adapter, so picks reach the caller.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.Arrays;

public class ThemesDialog extends AbstractDialog implements View.OnClickListener
{ 
    /**
     * Grid columns; read back through getSpanCount when computing the scroll target.
     */
    private static final int SPAN_COUNT = 4;
    
    private ThemesAdapter adapter;
    private SpeedyGridLayoutManager gridLayoutManager;

    private OnThemeSelectedListener onThemeSelectedListener;

    private Activity activity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());
        
        // Clears the list of an adapter left from an earlier onCreate before a new one replaces
        // it.
        if (adapter != null) 
        {
            adapter.cleanup();
        }

        TextView title = findViewById(R.id.title);
        title.setText(activity.getString(R.string.themesTitle));

        adapter = new ThemesAdapter(activity, Arrays.asList(Theme.values()), onThemeSelectedListener);
        
        gridLayoutManager = new SpeedyGridLayoutManager(getContext(), SPAN_COUNT, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        int selectedPosition = adapter.getSelectedItemPosition();
        // Scrolls to the item one row below the selected one when that position exists, otherwise
        // to the selected item itself.
        gridLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), getNextRowItemPosition(selectedPosition));
    }

    private int getNextRowItemPosition(int currentPosition)
    {
        int currentRow = currentPosition / adapter.getItemCount();
        // The two currentRow terms cancel, so the result is currentPosition plus the span count:
        // with 4 columns and 12 items, position 5 gives 9, while position 10 gives 14, past the
        // last index 11, so 10 is returned.
        int newPosition = currentPosition + (gridLayoutManager.getSpanCount() - currentRow) + currentRow;

        if (adapter.getItemCount() - 1 < newPosition)
            return currentPosition;

        return newPosition;
    }

    ThemesDialog(Activity activity, OnThemeSelectedListener onThemeSelectedListener)
    {
        // Portrait outside multi-window passes theme 0; landscape or multi-window uses the full
        // dialog theme from ThemeUtils.
        super(activity, !Utils.isInLandscape(activity) && !Utils.isInMultiWindowMode(activity)
                ? 0 :  ThemeUtils.getFullDialogTheme());
        this.onThemeSelectedListener = onThemeSelectedListener;
        this.activity = activity;
    }

    @Override
    Activity getActivity()
    {
        return activity;
    }

    @Override
    int getLayoutRes()
    {
        return R.layout.grid_dialog;
    }

    interface OnThemeSelectedListener
    {
        void onThemeSelected(Theme theme);
    }
}
