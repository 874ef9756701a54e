/*
 * Lists every Icon value in a four-column grid through IconsAdapter and, when created, scrolls
 * toward the current icon. The constructor stores the selection, lock flag and listener, and
 * onCreate hands them to a new adapter. That adapter handles a pick by calling the listener and
 * dismissing this dialog. In landscape or multi-window mode the dialog uses the full dialog theme.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Icon;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dialog to choose sheet icon
 *
 */
public class IconsDialog extends AbstractDialog implements View.OnClickListener {

    private OnIconSelectedListener onIconSelectedListener;
    private Activity activity;
    private Icon selectedIcon;
    private IconsAdapter adapter;
    private SpeedyGridLayoutManager gridLayoutManager;
    private static final int SPAN_COUNT = 4;
    private boolean isLocked;

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is not resized when the soft keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());

        // cleanup from previous use
        if (adapter != null)
            adapter.cleanup();

        // views
        ((TextView) findViewById(R.id.title)).setText(activity.getString(R.string.chooseSheetIcon));
        TextView suggestButton = findViewById(R.id.suggestButton);
        suggestButton.setVisibility(View.VISIBLE);
        suggestButton.setText(activity.getString(R.string.suggestIcon));
        suggestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.sendEmail(activity, activity.getString(R.string.sendUsYourSuggestion), activity.getString(R.string.iconSuggestion));
            }
        });

        // Icon.values() is copied into an ArrayList because Arrays.asList alone returns a
        // fixed-size list, and cleanup clears the list.
        adapter = new IconsAdapter(activity, new ArrayList<>(Arrays.asList(Icon.values())), onIconSelectedListener, selectedIcon, this, isLocked);
        recyclerView.setLayoutManager(gridLayoutManager = new SpeedyGridLayoutManager(getContext(), SPAN_COUNT, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // scroll to the selectedItem
        int selectedItemPosition = adapter.getSelectedItemPosition();
        gridLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), getNextRowItemPosition(selectedItemPosition));
    }

    /**
     * For a position from -1 to count - 1, the division gives row 0. The result is then position +
     * span count when that index exists, otherwise the position itself. With 40 icons and span 4,
     * 10 gives 14 and 38 stays 38; -1 (no selected icon) gives 3.
     */
    private int getNextRowItemPosition(int currentPosition) {
        int row = currentPosition / adapter.getItemCount();
        int nextRowPosition = row + (gridLayoutManager.getSpanCount() - row) + currentPosition;
        return (adapter.getItemCount() - 1) >= nextRowPosition ? nextRowPosition : currentPosition;
    }

    /**
     * Outside landscape and multi-window mode, 0 is passed as the theme.
     */
    IconsDialog(Activity activity, Icon selectedIcon, boolean isLocked, OnIconSelectedListener onIconSelectedListener) {
        super(activity, Utils.isInLandscape(activity) || Utils.isInMultiWindowMode(activity)
            ? ThemeUtils.getFullDialogTheme() : 0);
        this.onIconSelectedListener = onIconSelectedListener;
        this.activity = activity;
        this.selectedIcon = selectedIcon;
        this.isLocked = isLocked;
    }

    @Override
    int getLayoutRes() {
        return R.layout.grid_dialog;
    }

    interface OnIconSelectedListener {
        void onIconSelected(Icon icon);
    }

}
