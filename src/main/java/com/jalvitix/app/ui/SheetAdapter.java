/*
 * Shows a user's sheets and folders from a Firebase query as rows, hiding each row that doesn't
 * fit the premium state, the open folder or the active search, and it records the range of
 * positions bound as visible. A local `sheets` list follows the query through child events; drags
 * reorder it with swapItems, and saveOrder writes the result back as order or new_order values.
 * While those writes echo back as MOVED events, savingCount absorbs them. Multi-selection lives in
 * the caller's selectedKeys list, which this class changes in place and which drives the delete,
 * lock and select-all actions. The chosen sheet is stored in shared preferences, and deletions
 * also clear widget preferences that point at removed sheets.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.OnFinishedListener;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SheetAdapter extends FirebaseRecyclerAdapter<Sheet, SheetHolder> {

    /**
     * Callbacks from the adapter: onSheetSelected comes from selectSheet with unlocked always
     * false, onSheetAdded only after initialization, onSheetDeleted on each REMOVED event, and
     * onSheetSelection after each change to the multi-selection.
     */
    interface OnSheetSelectedListener {
        void onSheetSelected(@Nullable Sheet sheet, String sheetKey, boolean unlocked);
        void onSheetAdded(Sheet sheet, String key, int position, boolean isFolder);
        void onSheetDeleted();
        void onInitialized();
        void onDataChanged();
        void onSearchWithLockedFoldersUpdate(boolean hasLockedFolders);
        void onSheetSelection();
    }

    private Activity activity;
    private OnSheetSelectedListener listener;
    private String selectedSheetKey;
    private OnStartDragListener mDragStartListener;
    private String searchText;
    private boolean isSheetMode;
    private boolean isPremium;
    /**
     * Follows the query order through onChildChanged and is reordered by drag swaps, so during a
     * drag it can differ from the adapter's positions until saveOrder writes the new order.
     */
    private ArrayList<Sheet> sheets = new ArrayList<>();
    private List<Sheet> folders;
    private String currentFolderKey;
    private String mainFolderKey;
    /**
     * Smallest and largest positions bound as visible rows; Integer.MAX_VALUE and -1 mean none is
     * known yet.
     */
    private int firstItemVisible = Integer.MAX_VALUE;
    private int lastItemVisible = -1;
    private boolean isSearchUnlocked;
    private DatabaseReference queryRef;
    /**
     * Keys of multi-selected rows; while it is non-empty, a tap toggles selection instead of
     * opening the sheet.
     */
    private ArrayList<String> selectedKeys;
    private boolean isInitialized = false;
    /**
     * Makes sure onSearchWithLockedFoldersUpdate(true) is sent once per search text; setSearchText
     * clears it.
     */
    private boolean searchHasLockedFolder;
    /**
     * ItemTouchHelper action state set from outside; while it is ACTION_STATE_DRAG, MOVED events
     * are neither forwarded to the superclass nor applied to the local list.
     */
    private int state = ItemTouchHelper.ACTION_STATE_IDLE;
    /**
     * Number of order writes from saveOrder whose MOVED echoes have not yet arrived.
     */
    private int savingCount;
    private boolean dialogLostFocusWithSelection;

    SheetAdapter(Activity activity, @Nullable Sheet currentFolder, OnSheetSelectedListener listener, String selectedSheetKey,
                 Query query, OnStartDragListener mDragStartListener, boolean isSheetMode,
                 List<Sheet> folders, @Nullable String searchText, boolean isSearchUnlocked,
                 ArrayList<String> selectedKeys)
    {
        super(Sheet.class, R.layout.sheet_view, SheetHolder.class, query);

        this.listener = listener;
        this.selectedSheetKey = selectedSheetKey;
        this.activity = activity;
        // Children of this reference are written and removed by key in the delete, lock and order
        // methods.
        this.queryRef = query.getRef();
        this.mDragStartListener = mDragStartListener;
        this.isSheetMode = isSheetMode;
        updateCurrentFolderKeys(folders, currentFolder);
        // Read once here, so a later change in premium status is not seen by this adapter's
        // filtering, though deleteSelectedSheets reads Utils.isPremium() again.
        isPremium = Utils.isPremium();
        this.searchText = searchText;
        this.isSearchUnlocked = isSearchUnlocked;
        this.selectedKeys = selectedKeys;
    }

    SheetAdapter(Activity activity, @Nullable Sheet currentFolder, OnSheetSelectedListener listener, String selectedSheetKey,
                 Query query, OnStartDragListener mDragStartListener, boolean isSheetMode,
                 List<Sheet> folders, ArrayList<String> selectedKeys)
    {
        // Builds the adapter with no search text and with the search locked.
        this(activity, currentFolder, listener, selectedSheetKey, query, mDragStartListener, isSheetMode, folders, null, false, selectedKeys);
    }

    /**
     * mainFolderKey becomes the key of the first folder flagged as main; if folders is null or has
     * no main folder, the previous value is kept.
     */
    public void updateCurrentFolderKeys(List<Sheet> folders, @Nullable Sheet currentFolder) {
        this.folders = folders;
        currentFolderKey = currentFolder != null ? currentFolder.getKey() : null;

        if (folders != null) {
            for (Sheet folder : folders) {
                if (folder.isMainFolder()) {
                    mainFolderKey = folder.getKey();
                    break;
                }
            }
        }
    }

    /**
     * Stores the key even when sheet is null, but in that case the lock flag and folder key keep
     * their old values and a non-fatal report is recorded. The full redraw moves the highlight to
     * the new row.
     */
    void updateSelectedSheet(Sheet sheet, String sheetKey) {
        selectedSheetKey = sheetKey;

        SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
        editor.putString("sheetSelectedKey", sheetKey);
        if (sheet != null) {
            editor.putBoolean("isSheetSelectedLocked", sheet.isLocked());
            editor.putString("sheetSelectedFolderKey", sheet.getParentFolderKey());
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                    "SheetAdapter.updateSelectedSheet(): sheet is null. Sheet key " + sheetKey + ". Uid " + FirebaseUtils.getUid()));
        }
        editor.apply();
        notifyDataSetChanged();
    }

    String getSelectedSheetKey() {
        return selectedSheetKey;
    }

    /**
     * Linear search over the adapter items; returns null if nothing is selected or the key is no
     * longer listed.
     */
    Sheet getSelectedSheet() {
        if (selectedSheetKey != null) {
            for (int i=0; i<getItemCount(); i++) {
                if (selectedSheetKey.equals(getRef(i).getKey())) {
                    return getItem(i);
                }
            }
        }
        return null;
    }

    /**
     * Picks the last row before the removed one that is neither removed nor multi-selected; if
     * there is none, it takes the first such row after it. With [a,b,c], removing b selects a at
     * i=1, and removing a selects b at i=2. If the key isn't found, nothing is selected. The
     * return value only says whether more than one item remains.
     */
    boolean selectNearestSheet(String removedSheetKey) {
        String nearestSheetKey = null;
        Sheet nearestSheet = null;
        boolean hasBeenSelected = false;
        boolean keyFound = false;
        int i;
        for (i=0; i<getItemCount(); i++) {
            String sheetKey = getRef(i).getKey();
            if (sheetKey.equals(removedSheetKey)) {
                keyFound = true;
            }

            if (keyFound && nearestSheetKey != null) {
                updateSelectedSheet(nearestSheet, nearestSheetKey);
                hasBeenSelected = true;
                break;
            }

            if (!sheetKey.equals(removedSheetKey) && !selectedKeys.contains(sheetKey)) {
                nearestSheet = getItem(i);
                nearestSheetKey = sheetKey;
            }
        }

        if (!hasBeenSelected && keyFound && nearestSheetKey != null) {
            updateSelectedSheet(nearestSheet, nearestSheetKey);
        }

        return getItemCount() > 1;
    }

    @Override
    protected void populateViewHolder(final SheetHolder holder, final Sheet sheet, final int position) {
        // A premium row whose parent folder is not the open folder belongs elsewhere; rows without
        // a parent are handled on the next line.
        boolean isFromDifferentFolder = isPremium && sheet.getParentFolderKey() != null &&
                currentFolderKey != null && !currentFolderKey.equals(sheet.getParentFolderKey());
        // A top-level sheet with no parent belongs to the main folder, so it is hidden whenever
        // another folder is open.
        boolean isRootSheetFromDifferentFolder = !sheet.isFolder() && isPremium && sheet.getParentFolderKey() == null &&
                currentFolderKey != null && !currentFolderKey.equals(mainFolderKey);

        // Non-premium users see only the main folder among folders.
        boolean isHiddenFolder = sheet.isFolder() && !isPremium && !sheet.isMainFolder();

        boolean isParentFolderLocked = false;
        // With a locked search, finds the row's parent folder, where a null parent means the main
        // folder. This loop needs folders to be set whenever search text is set.
        if (!isSearchUnlocked && StrUtils.isNotEmpty(searchText)) {
            for (Sheet searchFolder: folders) {
                if (searchFolder.getKey().equals(sheet.getParentFolderKey()) ||
                        (searchFolder.isMainFolder() && sheet.getParentFolderKey() == null)) {
                    isParentFolderLocked = searchFolder.isLocked();
                    break;
                }
            }
        }

        // searchText is stored uppercase by setSearchText, so the uppercased name gives a
        // case-insensitive match; folders can match only for premium users.
        boolean isSearchMatch = StrUtils.isNotEmpty(searchText) && sheet.getName().toUpperCase(Locale.US).contains(searchText)
                &&
                (isPremium || !sheet.isFolder());
        boolean showMatch = isSearchMatch && (isSearchUnlocked || !isParentFolderLocked);

        // A match inside a locked folder is hidden, and the listener is told once per search so it
        // can offer to unlock.
        if (isSearchMatch && isParentFolderLocked && !searchHasLockedFolder) {
            searchHasLockedFolder = true;
            listener.onSearchWithLockedFoldersUpdate(true);
        }

        // Hidden rows keep their adapter position and only collapse with GONE; with a search, only
        // shown matches stay, and without one, the folder rules above apply.
        if (StrUtils.isNotEmpty(searchText) && !showMatch ||
                StrUtils.isEmpty(searchText) && (isHiddenFolder || isFromDifferentFolder || isRootSheetFromDifferentFolder)) {
            holder.container.setVisibility(View.GONE);
            // If the hidden row was a recorded bound, the bound goes back to its sentinel and is
            // set again as other visible rows bind; for example, with rows 2..5 visible and row 5
            // rebinding hidden, lastItemVisible is -1 until another visible row binds.
            if (position == firstItemVisible) {
                firstItemVisible = Integer.MAX_VALUE;
            }
            if (position == lastItemVisible) {
                lastItemVisible = -1;
            }
        } else {
            // Bounds only widen here, so they cover every visible position bound since the last
            // reset.
            if (position < firstItemVisible) {
                firstItemVisible = position;
            }
            if (position > lastItemVisible) {
                lastItemVisible = position;
            }

            holder.container.setVisibility(View.VISIBLE);
            holder.name.setText(sheet.getName());
            // Top-level rows, which have no parent folder, use the primary colour and the rest use
            // the text colour.
            holder.name.setTextColor(ContextCompat.getColor(activity, sheet.getParentFolderKey() != null ? ThemeUtils.getTextColorRes() : ThemeUtils.getColorPrimaryRes()));

            // The key comes from the holder's current adapter position and is captured by the
            // click listeners below.
            final String sheetKey = getRef(holder.getAdapterPosition()).getKey();
            final boolean selected = selectedKeys.contains(sheetKey);
            if (selected) {
                holder.container.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getSelectionColorRes()));
                holder.rowContainer.setAlpha(0.6f);
            } else {
                holder.rowContainer.setAlpha(1f);

                int backgroundColor;
                // Only a non-folder row that is the current sheet gets the main background;
                // folders always use the dialog background.
                if (sheet.isFolder()) {
                    backgroundColor = ThemeUtils.getDialogBackgroundColorRes();
                } else {
                    if (sheetKey.equals(selectedSheetKey)) {
                        backgroundColor = ThemeUtils.getMainBackgroundColorRes();
                    } else {
                        backgroundColor = ThemeUtils.getDialogBackgroundColorRes();
                    }
                }
                holder.container.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), backgroundColor));
            }

            if (!sheet.isFolder()) {
                holder.sheetIcon.setImageResource(Utils.getIconImageRes(sheet.getIcon(), sheet.isLocked()));
            } else {
                if (sheet.isMainFolder()) {
                    holder.sheetIcon.setImageResource(sheet.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main);
                } else {
                    holder.sheetIcon.setImageResource(sheet.isLocked() ? R.drawable.folder_locked : R.drawable.folder);
                }
            }
            holder.sheetIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), !sheet.isFolder() ? ThemeUtils.getTextColorRes() : ThemeUtils.getColorPrimaryRes()));

            holder.rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Folders never become selectedSheetKey; they still go through selectSheet,
                    // whose listener handles them. The current sheet skips the unlock dialog even
                    // when it is locked.
                    if (selectedKeys.isEmpty()) {
                        if (sheet.isLocked() && !sheetKey.equals(selectedSheetKey)) {
                            UnlockDialog.show(activity, new DefaultUnlockListener() {
                                @Override
                                public void onUnlockSuccesful() {
                                    if (!sheet.isFolder()) {
                                        selectedSheetKey = sheetKey;
                                    }
                                    selectSheet(sheet, sheetKey);
                                }
                            });
                        } else {
                            if (!sheet.isFolder()) {
                                selectedSheetKey = sheetKey;
                            }
                            selectSheet(sheet, sheetKey);
                        }
                    } else {
                        handleSelection(holder, false);
                    }
                }
            });

            // A long press only adds to the selection, because handleSelection ignores long
            // presses on rows already selected.
            holder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    handleSelection(holder, true);
                    return true;
                }
            });

            // Dragging is offered only without a search. The drag starts on touch down, and
            // returning false leaves the event unconsumed.
            if (StrUtils.isEmpty(searchText)) {
                holder.dragIcon.setVisibility(View.VISIBLE);
                holder.dragIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent action) {
                        if (action.getAction() == MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
            } else {
                holder.dragIcon.setVisibility(View.GONE);
            }

            holder.premiumIcon.setVisibility(sheet.isPremium() ? View.VISIBLE : View.GONE);

            // After a dialog lost focus with a selection, selected rows request a new layout on
            // the next frame.
            if (dialogLostFocusWithSelection && selected) {
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.requestLayout();
                    }
                });
            }
        }
    }

    /**
     * True when the row's parent is the open folder, or when it has no parent and the open folder
     * is the main folder.
     */
    private boolean isSheetFromCurrentFolder(Sheet sheet) {
        return currentFolderKey != null && (currentFolderKey.equals(sheet.getParentFolderKey()) ||
                (currentFolderKey.equals(mainFolderKey) && sheet.getParentFolderKey() == null));
    }

    /**
     * Keys that no longer match any adapter row are ignored.
     */
    boolean selectedSheetsHasAnySheetLocked() {
        for (String sheetKey : selectedKeys) {
            for (int j=0; j<getItemCount(); j++) {
                if (getRef(j).getKey().equals(sheetKey) && getItem(j).isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Folders: removes the folder node, then finds its children by parent_folder_key. For each
     * child it clears the stored selection if needed, moves notes to trash for premium users and
     * deletes the child with its notes and widget links. Sheets: removes notes, maybe after a
     * trash copy, then the sheet and its widget links. Afterwards the selection is cleared and the
     * listener is told.
     */
    void deleteSelectedSheets(boolean isFolder) {
        SharedPreferences sharedPref = Utils.getSharedPreferences();

        boolean selectedItemRemoved = false;
        for (final String sheetKey : selectedKeys) {
            if (isFolder) {
                queryRef.child(sheetKey).removeValue();
                // Delete every sheet contained in the removed folder
                FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).orderByChild("parent_folder_key").equalTo(sheetKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getChildrenCount() > 0) {
                            for (final DataSnapshot sheet: snapshot.getChildren()) {
                                // A subfolder's own sheets are found by the same query, one level down
                                if (sheet.getValue(Sheet.class).isFolder()) {
                                    // Passing this same listener reruns the child handling for the
                                    // subfolder's own children, so deletion goes down every level.
                                    FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).orderByChild("parent_folder_key").equalTo(sheet.getKey()).addListenerForSingleValueEvent(this);
                                }
                                if (sheet.getKey().equals(selectedSheetKey)) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("sheetSelectedKey", null);
                                    editor.putString("sheetSelectedFolderKey", null);
                                    editor.apply();
                                }

                                // Premium is read again at callback time rather than from the
                                // cached field.
                                if (Utils.isPremium()) {
                                    Utils.copySheetNotesToTrash(sheet.getKey(), new OnFinishedListener<Void>() {
                                        @Override
                                        public void onFinished(Void obj) {
                                            deleteSheetNotesAndUpdateWidget(sharedPref, sheet.getKey());
                                        }
                                    });
                                } else {
                                    deleteSheetNotesAndUpdateWidget(sharedPref, sheet.getKey());
                                }
                            }
                        }
                    }
                });
            } else {
                if (Utils.isPremium()) {
                    Utils.copySheetNotesToTrash(sheetKey, new OnFinishedListener<Void>() {
                        @Override
                        public void onFinished(Void obj) {
                            FirebaseUtils.getRef().child("sheet_notes").child(sheetKey).removeValue();
                        }
                    });
                } else {
                    FirebaseUtils.getRef().child("sheet_notes").child(sheetKey).removeValue();
                }

                queryRef.child(sheetKey).removeValue();
                if (sheetKey.equals(selectedSheetKey)) {
                    selectedItemRemoved = true;

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("sheetSelectedKey", null);
                    // The stored folder key is cleared only if the adapter holds no items at this
                    // moment.
                    if (getItemCount() == 0) {
                        editor.putString("sheetSelectedFolderKey", null);
                    }
                    editor.apply();
                }

                deleteSheetWidgetIfApply(sharedPref, sheetKey);
            }
        }

        // selectedSheetKey still holds the removed key here, so selectNearestSheet uses it to find
        // where the removed row was.
        if (!isFolder && selectedItemRemoved) {
            selectNearestSheet(selectedSheetKey);
        }

        selectedKeys.clear();
        listener.onSheetSelection();
    }

    /**
     * Does nothing without a signed-in user id or a key. It removes the sheet from user_sheets
     * directly, not through queryRef.
     */
    private void deleteSheetNotesAndUpdateWidget(SharedPreferences sharedPref, String sheetKey) {
        if (FirebaseUtils.getUid() != null && sheetKey != null) {
            FirebaseUtils.getRef().child("sheet_notes").child(sheetKey).removeValue();
            FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).child(sheetKey).removeValue();
            deleteSheetWidgetIfApply(sharedPref, sheetKey);
        }
    }

    /**
     * For every sheet widget and note widget, removes the per-widget preference keys (prefix plus
     * widget id) that point to sheetKey. Each match is applied with its own editor. Both widget
     * types and the widget lists are refreshed only if at least one widget changed.
     */
    void deleteSheetWidgetIfApply(SharedPreferences sharedPref, String sheetKey) {
        boolean widgetUpdated = false;

        int[] ids = AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, SheetWidgetProvider.class));
        for (int widgetId : ids) {
            String sheetWidgetKey = sharedPref.getString("widgetSheetSelectedKey" + widgetId, null);
            if (sheetWidgetKey != null && sheetWidgetKey.equals(sheetKey)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("widgetSheetSelectedKey" + widgetId);
                editor.remove("widgetSheetSelectedName" + widgetId);
                editor.remove("widgetSheetSelectedIcon" + widgetId);
                editor.remove("widgetSheetSelectedLocked" + widgetId);
                editor.apply();
                widgetUpdated = true;
            }
        }

        ids = AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, NoteWidgetProvider.class));
        for (int widgetId : ids) {
            String noteSheetSelectedKey = sharedPref.getString("widgetNoteSelectedSheetKey" + widgetId, null);
            if (noteSheetSelectedKey != null && noteSheetSelectedKey.equals(sheetKey)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("widgetNoteSelectedSheetKey" + widgetId);
                editor.remove("widgetNoteSelectedSheetLocked" + widgetId);
                editor.remove("widgetNoteSelectedKey" + widgetId);
                editor.apply();
                widgetUpdated = true;
            }
        }

        if (widgetUpdated) {
            Utils.updateWidget(activity, SheetWidgetProvider.class);
            Utils.updateWidget(activity, NoteWidgetProvider.class);
            Utils.updateWidgetLists(activity);
        }
    }

    /**
     * Writes is_locked for each selected key. If the current sheet is among them, it also updates
     * the cached item and the stored lock flag. Widget info is updated only when isSheet is true,
     * and the selection is cleared at the end.
     */
    void lockSelectedSheets(boolean locked, boolean isSheet) {
        for (String key : selectedKeys) {
            queryRef.child(key).child("is_locked").setValue(locked);

            if (key.equals(selectedSheetKey)) {
                getSelectedSheet().setIsLocked(locked);

                SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                editor.putBoolean("isSheetSelectedLocked", locked);
                editor.apply();
            }

            if (isSheet) {
                Utils.updateSheetWidgetInfoIfApply(activity, key, locked);
            }
        }

        selectedKeys.clear();
        Utils.updateWidgetLists(activity);
        listener.onSheetSelection();
    }

    /**
     * Selects top-level items (premium: folders only; otherwise the main folder and plain sheets)
     * plus everything in the open folder. Clearing first avoids duplicate keys; an empty adapter
     * leaves the selection unchanged.
     */
    void selectAllSheets() {
        if (getItemCount() > 0) {
            selectedKeys.clear();
            for (int i=0; i<getItemCount(); i++) {
                Sheet sheet = getItem(i);
                if (sheet.getParentFolderKey() == null && ((isPremium && sheet.isFolder()) || (!isPremium && sheet.isMainFolder()) || (!isPremium && !sheet.isFolder())) ||
                        isSheetFromCurrentFolder(sheet)) {
                    selectedKeys.add(getRef(i).getKey());
                }
            }

            listener.onSheetSelection();
            notifyDataSetChanged();
        }
    }

    /**
     * Compares against the adapter's total item count, hidden rows included.
     */
    boolean isAllSheetSelected() {
        return selectedKeys.size() == getItemCount();
    }

    /**
     * Returns the earliest-added selected key's sheet, or null if the selection is empty or that
     * key is no longer listed.
     */
    Sheet getSelectionSelectedSheet() {
        if (!selectedKeys.isEmpty()) {
            return getSheet(selectedKeys.get(0));
        }
        return null;
    }

    private Sheet getSheet(String sheetKey ) {
        for (int i=0; i<getItemCount(); i++) {
            if (sheetKey.equals(getRef(i).getKey())) {
                return getItem(i);
            }
        }
        return null;
    }

    /**
     * Rebinds every row so that old selection highlights are cleared.
     */
    void deselectSheets() {
        selectedKeys.clear();
        for (int i=0; i<getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    /**
     * A tap toggles the row's key; a long press only adds it. The contains check keeps keys
     * unique.
     */
    private void handleSelection(SheetHolder holder, boolean longPress) {
        int position = holder.getAdapterPosition();
        String key = getRef(position).getKey();
        if (selectedKeys.contains(key)) {
            if (!longPress) {
                selectedKeys.remove(key);
                listener.onSheetSelection();
                notifyItemChanged(position);
            }
        } else {
            selectedKeys.add(getRef(position).getKey());
            listener.onSheetSelection();
            notifyItemChanged(position);
        }
    }

    ArrayList<String> getSelectedSheetsKeys() {
        return selectedKeys;
    }

    /**
     * The break counts each selected key at most once.
     */
    int selectionSheetsLockedCount() {
        int locked = 0;
        for (String key : selectedKeys) {
            for (int i=0; i<getItemCount(); i++) {
                if (getRef(i).getKey().equals(key) && getItem(i).isLocked()) {
                    locked++;
                    break;
                }
            }
        }
        return locked;
    }

    boolean selectionContainsMainFolder() {
        for (String key : selectedKeys) {
            for (int i=0; i<getItemCount(); i++) {
                if (getRef(i).getKey().equals(key) && getItem(i).isMainFolder()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opening is allowed when there is no user id or the user owns the sheet; otherwise a message
     * naming the owner is shown.
     */
    void selectSheet(Sheet sheet, String key) {
        if (FirebaseUtils.getUid() == null || FirebaseUtils.getUid().equals(sheet.getOwner())) {
            listener.onSheetSelected(sheet, key, false);
        } else {
            DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                    activity.getString(R.string.actionDeniedSelectSheetMsg, sheet.getOwnerName()));
        }
    }

    @Override
    public void onViewDetachedFromWindow(SheetHolder holder) {
        // Stops any running row animation so a recycled view doesn't carry it into its next
        // binding.
        holder.itemView.clearAnimation();

    }

    /**
     * The first call marks the adapter initialized; onSheetAdded depends on this, so the initial
     * load doesn't fire add callbacks.
     */
    @Override
    public void onDataChanged() {
        if (!isInitialized) {
            isInitialized = true;

            listener.onInitialized();
        } else {
            listener.onDataChanged();
        }
    }

    @Override
    public void onChildChanged(ChangeEventListener.EventType type, DataSnapshot snapshot, int newIndex,
                               int oldIndex) {
        // Moves caused by our own order saving are counted down and redrawn once all are received
        if (type.equals(ChangeEventListener.EventType.MOVED) && savingCount > 0 && --savingCount == 0) {
            notifyDataSetChanged();
            return;
        } else if (!(state == ItemTouchHelper.ACTION_STATE_DRAG && type.equals(ChangeEventListener.EventType.MOVED)) && savingCount == 0) {

            super.onChildChanged(type, snapshot, newIndex, oldIndex);
        }

        // Deserialized for every event type; only ADDED and CHANGED use it.
        Sheet sheet = snapshot.getValue(Sheet.class);
        if (type.equals(ChangeEventListener.EventType.ADDED)) {
            sheet.setKey(snapshot.getKey());
            // Inserting at newIndex keeps the local list in the query's order.
            sheets.add(newIndex, sheet);

            if (isInitialized) {
                listener.onSheetAdded(sheet, snapshot.getKey(), newIndex, sheet.isFolder());
            }
        } else if (type.equals(ChangeEventListener.EventType.CHANGED)) {
            // Replaced by key: a drag reorders this list before the saved orders come back.
            sheet.setKey(snapshot.getKey());
            for (int i = 0; i < sheets.size(); i++) {
                if (sheet.getKey().equals(sheets.get(i).getKey())) sheets.set(i, sheet);
            }
        } else if (type.equals(ChangeEventListener.EventType.REMOVED)) {
            // Positions shift after a removal, so the visible bounds are reset and set again as
            // rows bind.
            sheets.remove(newIndex);
            firstItemVisible = Integer.MAX_VALUE;
            lastItemVisible = -1;
            listener.onSheetDeleted();
        } else if (type.equals(ChangeEventListener.EventType.MOVED) && state != ItemTouchHelper.ACTION_STATE_DRAG && savingCount == 0) {
            // A move made elsewhere: the list follows the query order.
            sheets.add(newIndex, sheets.remove(oldIndex));
        }

    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Walks the local list in its post-drag order and numbers only the rows that qualify. For
     * non-premium users every row gets a numeric order; otherwise root folders get a numeric order
     * and rows of the open folder get a folder-based one. For example, the third qualifying row in
     * folder F gets "F_" followed by Utils.getPaddingNumber(2). Only values that differ from the
     * adapter's stored ones are written, and each write is counted in savingCount.
     */
    void saveOrder() {
        savingCount = 0;
        int order = 0;
        for (int i = 0; i< sheets.size(); i++) {
            Sheet sheet = sheets.get(i);

            if (!isPremium || isSheetFromCurrentFolder(sheet) || sheet.isFolder() && sheet.getParentFolderKey() == null) {
                String currentOrder = currentFolderKey + "_" + Utils.getPaddingNumber(order);
                // Root folders and non-premium sheets use the numeric order, the rest the per-folder order
                boolean setOrder = sheet.isFolder() && sheet.getParentFolderKey() == null || !isPremium;
                if (setOrder) {
                    sheet.setOrder(order);
                } else {
                    sheet.setNewOrder(currentOrder);
                }

                for (int j=0; j<getItemCount(); j++) {
                    String sheetKey = getRef(j).getKey();
                    // Compares with the adapter's item for the same key, because the local sheet
                    // was just given the new value.
                    if (sheetKey.equals(sheet.getKey()) && (setOrder && order != getItem(j).getOrder() || (!setOrder && !currentOrder.equals(getItem(j).getNewOrder())))) {
                        ++savingCount;
                        queryRef.child(sheetKey).child(setOrder ? "order" : "new_order").setValue(setOrder ? order : currentOrder);
                        break;
                    }
                }

                ++order;
            }
        }
    }

    /**
     * Changes only the local list; adapter positions stay as they are until saveOrder's writes
     * come back.
     */
    void swapItems(int fromPosition, int toPosition) {
        Collections.swap(sheets, fromPosition, toPosition);
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<Sheet> getSheets() {
        return sheets;
    }

    /**
     * Clears the locked-folder flag and tells the listener before rows bind again with the new
     * text. The text must not be null, and it is stored uppercase for the match in
     * populateViewHolder.
     */
    void setSearchText(String searchText) {
        searchHasLockedFolder = false;

        listener.onSearchWithLockedFoldersUpdate(false);

        this.searchText = searchText.toUpperCase(Locale.US);
    }

    /**
     * Takes effect the next time rows bind; no redraw is started here.
     */
    void setSearchUnlocked(boolean searchUnlocked) {
        isSearchUnlocked = searchUnlocked;
    }

    @Override
    public void cleanup() {
        // Also detaches mSnapshots from queryRef as a child listener after the superclass cleanup.
        super.cleanup();
        queryRef.removeEventListener((ChildEventListener) mSnapshots);
    }

    /**
     * Integer.MAX_VALUE when no visible row has been recorded since the last reset.
     */
    int firstVisibleItemPosition() {
        return firstItemVisible;
    }

    /**
     * -1 when no visible row has been recorded since the last reset.
     */
    int lastVisibleItemPosition() {
        return lastItemVisible;
    }

    /**
     * Set only while rows are multi-selected; it makes selected rows lay out again after binding.
     */
    void setDialogLostFocusWithSelection() {
        if (!selectedKeys.isEmpty()) {
            dialogLostFocusWithSelection = true;
        }
    }

    /**
     * Redraws only if a selection existed when the dialog lost focus and still exists now.
     */
    void redrawSelectionIfApply() {
        if (dialogLostFocusWithSelection && !selectedKeys.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }
}
