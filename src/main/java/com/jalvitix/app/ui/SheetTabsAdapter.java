/*
 * Binds a Firebase query of sheets to a RecyclerView of tabs and keeps the order the user chooses.
 * Snapshot events feed both the base FirebaseRecyclerAdapter and a local list that records only
 * additions and removals. Drags reorder that local list through swapItems, and saveOrder writes
 * each sheet's position back as tab_order. While writes are pending, savingCount holds events back
 * from the base adapter, and the rows are refreshed once the count reaches zero. Taps, later
 * additions, the first load and remove requests are reported to an OnSheetTabSelectedListener.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class SheetTabsAdapter extends FirebaseRecyclerAdapter<Sheet, SheetHolder> {

    private Activity activity;
    private DatabaseReference queryRef;
    /**
     * Local order used by saveOrder; each entry carries its snapshot key so removals can find it.
     */
    private ArrayList<Sheet> sheets = new ArrayList<>();
    private boolean isInitialized = false;
    /**
     * During a drag, MOVED events are not forwarded to the base adapter.
     */
    private int state = ItemTouchHelper.ACTION_STATE_IDLE;
    /**
     * Number of tab_order writes still awaited; both a MOVED event and a write completion
     * decrement it.
     */
    private int savingCount;

    private OnSheetTabSelectedListener listener;
    private String selectedSheetKey;

    SheetTabsAdapter(Activity activity, OnSheetTabSelectedListener listener,
                     String selectedSheetKey, Query ref) {
        super(Sheet.class, R.layout.sheet_tab_view, SheetHolder.class, ref);
        this.listener = listener;
        this.selectedSheetKey = selectedSheetKey;
        this.activity = activity;
        // The query's underlying location, where tab_order values are written and from which the
        // snapshot listener is removed in cleanup.
        queryRef = ref.getRef();
    }

    void updateSelectedTab(String sheetKey) {
        selectedSheetKey = sheetKey;
        notifyDataSetChanged();
    }

    @Override
    protected void populateViewHolder(final SheetHolder holder, final Sheet sheet, int position) {
        holder.name.setText(sheet.getName());
        holder.name.setTextColor(ContextCompat.getColor(activity, !sheet.isFolder() ? ThemeUtils.getTextColorRes() : ThemeUtils.getColorPrimaryRes()));
        int containerColor;
        int backgroundColorRes = ThemeUtils.getDialogBackgroundColorRes();
        // The row whose key equals the selected key gets the main background, and every other row
        // gets the dialog background; selectedSheetKey must not be null here.
        containerColor = selectedSheetKey.equals(getRef(holder.getAdapterPosition()).getKey())
                ? ThemeUtils.getMainBackgroundColorRes() : backgroundColorRes;
        holder.container.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), containerColor));
        holder.sheetIcon.setImageResource(Utils.getIconImageRes(sheet.getIcon(), sheet.isLocked()));
        holder.sheetIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(),
                !sheet.isFolder() ? ThemeUtils.getTextColorRes() : ThemeUtils.getColorPrimaryRes()));

        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is read from the holder's current position at click time, so it follows
                // the row after moves.
                final String key = getRef(holder.getAdapterPosition()).getKey();
                // A locked sheet must pass the unlock dialog first, unless it is already the
                // selected tab.
                if (sheet.isLocked() && !key.equals(selectedSheetKey)) {
                    UnlockDialog.show(activity, new DefaultUnlockListener() {
                        @Override
                        public void onUnlockSuccesful() {
                            // Folders are opened but never become the selected tab, so the
                            // highlight stays on the last sheet.
                            if (!sheet.isFolder()) {
                                selectedSheetKey = key;
                            }
                            selectSheet(sheet, key);
                        }
                    });
                } else {
                    if (!sheet.isFolder()) {
                        selectedSheetKey = key;
                    }
                    selectSheet(sheet, key);
                }
            }
        });

        // Consume long clicks on the row
        holder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        holder.dragIcon.setVisibility(View.VISIBLE);
        // Tapping the drag icon asks the listener to remove this tab by its key.
        holder.dragIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                final String key = getRef(position).getKey();
                listener.onTabRemove(key);
            }
        });
    }

    void selectSheet(Sheet sheet, String key) {

        // If a user is signed in and is not the sheet's owner, the tap is refused with a message
        // naming the owner; with no signed-in user the tap goes through.
        if (FirebaseUtils.getUid() != null && !FirebaseUtils.getUid().equals(sheet.getOwner())) {
            DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                    activity.getString(R.string.actionDeniedSelectSheetMsg, sheet.getOwnerName()));
        } else {
            listener.onTabClick(sheet, key, false);
        }
    }

    @Override
    public void onViewDetachedFromWindow(SheetHolder holder) {
        holder.itemView.clearAnimation();
    }

    @Override
    public void onDataChanged() {
        // Only the first data change after construction reports that the tabs are initialized.
        if (!isInitialized) {
            isInitialized = true;
            listener.onTabsInitialized();
        }
    }

    public void scrollToSelectedTab(RecyclerView recyclerView) {
        // Scrolls to the first row whose key matches the selected key; does nothing if no row
        // matches or no layout manager is set.
        for (int i = 0; i < getItemCount(); i++) {
            String sheetKey = getRef(i).getKey();
            boolean isSelectedSheet = sheetKey != null && sheetKey.equals(selectedSheetKey);
            if (isSelectedSheet) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), i);
                }
                return;
            }
        }
    }

    @Override
    public void onChildChanged(ChangeEventListener.EventType type, DataSnapshot snapshot, int index, int oldIndex) {
        // Each MOVED event during a save counts as one settled write. Example: three writes set
        // savingCount to 3; whichever MOVED event or completion brings it to 0 triggers one full
        // refresh instead of forwarding the event.
        if (type.equals(ChangeEventListener.EventType.MOVED)) {
            if (savingCount > 0) {
                savingCount--;

                if (savingCount == 0) {
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        // Events reach the base adapter only when no saves are pending, and MOVED events are also
        // held back during a drag.
        if (state != ItemTouchHelper.ACTION_STATE_DRAG || !type.equals(ChangeEventListener.EventType.MOVED)) {
            if (savingCount == 0) {
                super.onChildChanged(type, snapshot, index, oldIndex);
            }
        }

        // The local list mirrors only additions and removals. A new tab is appended, while the
        // query puts it first until its order is saved, so a removal is found by key.
        Sheet sheet = snapshot.getValue(Sheet.class);
        // Added sheets keep their snapshot key, since REMOVED events and saveOrder match entries
        // by key.
        if (type.equals(ChangeEventListener.EventType.ADDED)) {
            sheet.setKey(snapshot.getKey());
            sheets.add(sheet);
            // Notify the listener only after the initial load
            if (isInitialized) {
                listener.onTabAdded(sheet, snapshot.getKey());
            }
        } else if (type.equals(ChangeEventListener.EventType.REMOVED)) {
            for (int i = 0; i < sheets.size(); i++) {
                if (snapshot.getKey().equals(sheets.get(i).getKey())) {
                    sheets.remove(i);
                    break;
                }
            }
        }
    }

    void setState(int state) {
        this.state = state;
    }

    void saveOrder() {
        saveOrder(false, null);
    }

    void saveOrder(final boolean scrollToSelectedTab, final RecyclerView recyclerView) {
        // Save order
        savingCount = 0;
        // Orders start at 2 and follow the local list, so sheets A, B, C get tab_order 2, 3 and 4;
        // the pending count starts from zero for this save.
        int index = 2;
        for (int i = 0; i < sheets.size(); i++) {
            Sheet item = sheets.get(i);
            item.setTabOrder(index++);
            // Only sheets also found among the adapter rows are written and counted; any other
            // sheet gets a local tabOrder but no write.
            for (int j = 0; j < getItemCount(); j++) {
                String sheetKey = getRef(j).getKey();
                if (sheetKey.equals(item.getKey())) {
                    savingCount++;

                    // index has already been incremented, so index - 1 is the value just set on
                    // the item.
                    queryRef.child(sheetKey)
                            .child("tab_order")
                            .setValue(index - 1)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // The guard stops the count from going below zero when MOVED
                                    // events have already lowered it.
                                    if (savingCount > 0) {
                                        savingCount--;
                                    }

                                    // The last settled write refreshes all rows and, when asked
                                    // to, scrolls to the selected tab.
                                    if (savingCount == 0) {
                                        notifyDataSetChanged();

                                        if (scrollToSelectedTab && recyclerView != null) {
                                            scrollToSelectedTab(recyclerView);
                                        }
                                    }
                                }
                            });

                    break;
                }
            }
        }
    }

    void swapItems(int from, int to) {
        // Only the local list is swapped, and the stored order changes only when saveOrder writes
        // it; both positions must be valid indices in that list.
        Collections.swap(sheets, from, to);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // After the base cleanup, the base adapter's snapshot collection, cast to a
        // ChildEventListener, is also detached from the query's underlying location.
        queryRef.removeEventListener((ChildEventListener) mSnapshots);
    }

    /**
     * Callbacks for tab taps, tabs added after the first load, the first load itself and remove
     * requests.
     */
    interface OnSheetTabSelectedListener {
        void onTabClick(Sheet sheet, String sheetKey, boolean isNewSheet);

        void onTabAdded(Sheet sheet, String sheetKey);

        void onTabsInitialized();

        void onTabRemove(String sheetKey);
    }
}
