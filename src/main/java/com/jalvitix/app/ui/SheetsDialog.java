/*
 * Presents the user's folders and sheets from the Firebase Realtime Database in one dialog, and
 * lets the user open folders, pick a sheet, search, and act on a multi-selection (edit, delete,
 * lock, move, reorder). The list switches between a folder listing read from user_folders and a
 * sheet listing read from user_sheets. Each switch or search toggle discards the current
 * SheetAdapter and builds a new one. The adapter reports back through onInitialized,
 * onDataChanged, onSheetSelected and onSheetSelection, and those callbacks drive navigation, the
 * progress overlay and the selection bar. A chosen sheet reaches the host through OnSheetSelected.
 * Closing normally calls hide() rather than dismissing, with flags making the next show() a no-op,
 * and navigation and selection state travels through the dialog's saved-instance bundle.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Icon;
import com.jalvitix.app.utils.OnFinishedListener;
import com.jalvitix.app.utils.PremiumState;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SheetsDialog extends AbstractDialog implements View.OnClickListener, SheetAdapter.OnSheetSelectedListener, OnStartDragListener,
        MoveToDialog.OnSheetsMovedListener {

    /**
     * Keys for the dialog's saved-instance bundle: onSaveInstanceState writes them, and onCreate
     * and onRestoreInstanceState read from the bundle when the dialog is recreated.
     */
    private static final String SELECTED_KEY = "selectedKey";
    private static final String SELECTED_KEYS = "selectedKeys";
    private static final String FOLDERS = "folders";
    private static final String ENTERING_FOLDERS = "enteringFolders";
    private static final String IS_SEARCH_OPEN = "isSearchOpen";
    private static final String CURRENT_FOLDER = "currentFolder";
    private static final String IS_SHEET_MODE = "isSheetMode";
    private static final String LAST_SELECTED_FOLDER_KEY = "lastSelectedFolderKey";
    private static final String IS_RETURNING_FROM_SHEETS = "isReturningFromSheets";
    private static final String IS_DIALOG_HIDDEN = "isDialogHidden";

    private Activity activity;
    /**
     * Receives the chosen sheet; every notification goes through selectSheet.
     */
    private OnSheetSelected listener;
    /**
     * Sheet reported to the listener. It is reassigned on selection, on sheet creation, after
     * deletions that move the adapter's selection, and when the same sheet is edited.
     */
    private Sheet selectedSheet;
    private String selectedKey;
    /**
     * Key the dialog opened with. dismiss(true, ...) compares the current key with it, so an
     * unlock prompt appears only when the user switched to a different, locked sheet.
     */
    private String initialSelectedKey;
    /**
     * AppWidgetManager.INVALID_APPWIDGET_ID means the dialog serves the app itself. Any other
     * value changes how selection and dismissal notify the listener and which folder opens first.
     */
    private int appWidgetId;
    /**
     * Read once in onCreate. It picks the sort child ("new_order" for premium sheet listings,
     * otherwise "order") and gates folder creation, moving, and the search unlock icon.
     */
    private boolean isPremium;
    /**
     * Whether search results may include locked items. Non-premium users start with it true;
     * premium users must pass UnlockDialog through the unlockSearch icon.
     */
    private boolean isSearchUnlocked;
    private FragmentManager fm;
    private View newSheet, newFolder, newSubfolder, back, selectionEdit, selectionMenu;
    private ImageView newSheetIcon, folderIcon;
    private TextView title, foldersBackButtonText, selectionText;
    private View bottomBarSeparator;
    private ViewGroup navigationButtonsContainer, newFileContainer, progressBarContainer, searchContainer, noResultsContainer,
            selectionAppBar;
    private SheetsRecylcerView recyclerView;
    private SpeedyLinearLayoutManager linearLayoutManager;
    private SheetAdapter adapter;
    private ItemTouchHelper ith;
    /**
     * Cache of the top-level folders, filled from the folder-listing adapter. It is handed to
     * every sheet adapter and offered as move targets in MoveToDialog.
     */
    private List<Sheet> folders = new ArrayList<>();
    /**
     * Folders visited so far, keyed by database key. They supply the parent name for "parent >
     * child" titles and let the back button and tryOpenParentFolder step up a level without a
     * query.
     */
    private HashMap<String, Sheet> enteringFolders = new HashMap<>();
    /**
     * Keys of the multi-selected items. This list object is passed to each SheetAdapter
     * constructor, copied into MoveToDialog, and saved in the bundle.
     */
    private ArrayList<String> selectedKeys = new ArrayList<>();
    private ImageView unlockSearch;
    /**
     * Kept so that a folder created while moving can be appended through
     * addFolderToMoveToDialogIfApply.
     */
    private MoveToDialog moveToDialog;

    /**
     * True while the search bar is visible, even if the text is empty.
     */
    private boolean isSearchOpen;
    /**
     * True only while the adapter is a search adapter over all of the user's user_sheets entries,
     * that is, while the search text is non-empty.
     */
    private boolean isShowingSearchResults;
    /**
     * True when the list shows the contents of currentFolder, false when it shows the top-level
     * folder listing.
     */
    private boolean isSheetMode;
    /**
     * When true, the dialog opens SheetDialogFragment's edit screen for the selected sheet once
     * the list is ready, and edits or selections end by hiding the dialog. hide() resets it.
     */
    private boolean shouldOpenEdit;
    /**
     * Set by showFolders when the user goes from a sheet listing back to the folders. It stops
     * onInitialized from reopening the remembered folder and stops openEditIfApply. hide() clears
     * it.
     */
    private boolean isReturningFromSheets;
    private boolean isDialogHidden;
    /**
     * Set by hide() and by onRestoreInstanceState. The next show() only clears it instead of
     * showing the dialog.
     */
    private boolean avoidShowingDialog;
    /**
     * Folder whose contents are listed. It stays null until a folder is entered, and showFolders
     * keeps it.
     */
    private Sheet currentFolder;
    /**
     * Key of the folder that was open when state was saved. In onInitialized it wins over the
     * "sheetSelectedFolderKey" preference.
     */
    private String lastSelectedFolderKey;
    private SearchEditText searchField;

    private SheetsDialog(Context context) {
        super(context);
    }

    private SheetsDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The theme argument is 0 in portrait outside multi-window and the full-dialog theme
     * otherwise. adjustWidthAndHeight tests the same condition to size the window.
     */
    SheetsDialog(FragmentManager fm, Activity a, OnSheetSelected listener, Sheet selectedSheet, String selectedKey,
                 boolean shouldOpenEdit, int appWidgetId) {
        super(a, !Utils.isInLandscape(a) && !Utils.isInMultiWindowMode(a) ? 0 :
                ThemeUtils.getFullDialogTheme());
        this.listener = listener;
        this.selectedSheet = selectedSheet;
        this.selectedKey = selectedKey;
        // Kept apart from selectedKey, which changes as the user picks sheets, so dismiss can tell
        // whether the selection moved.
        initialSelectedKey = selectedKey;
        this.fm = fm;
        this.activity = a;
        this.shouldOpenEdit = shouldOpenEdit;
        this.appWidgetId = appWidgetId;
    }

    /**
     * The selection is cleared whether or not the selected sheet moved.
     */
    @Override
    public void onSheetsMoved(String folderKey, boolean updateDrawer) {
        // When the move affects the chosen sheet, its parent key is updated so that deleteFolder's
        // guard and onInitialized's folder choice follow the sheet to its new folder.
        if (updateDrawer) selectedSheet.setParentFolderKey(folderKey);
        deselectSheets();
    }

    /**
     * The host receives the sheet, its key, a flag that dismiss sets from its unlock or checkLock
     * path (false from the widget and edit path of onSheetSelected), and whether the sheet was
     * just created.
     */
    interface OnSheetSelected {
        void onSheetSelected(Sheet sheet, String selectedKey, boolean isLocked, boolean wasAdded);
    }

    /**
     * Hides the selection bar with its fade and clears the adapter's selection. Every "cancel
     * selection" path uses this pair.
     */
    void deselectSheets() {
        showSelectionAppBar(false);
        adapter.deselectSheets();
    }

    /**
     * The edited fields are copied onto the adapter's own selected Sheet object, and selectedSheet
     * is repointed at it, but only when the edited key is the adapter's selected key. When the
     * dialog was opened for editing, the edit also completes the selection and hides the dialog,
     * whichever sheet was edited.
     */
    void updateSheetAndDismissIfApply(Sheet sheet, String sheetKey) {
        if (sheetKey.equals(adapter.getSelectedSheetKey())) {
            selectedSheet = adapter.getSelectedSheet();
            selectedSheet.setName(sheet.getName());
            selectedSheet.setIcon(sheet.getIcon());
            selectedSheet.setIsLocked(sheet.isLocked());
            selectedSheet.setParentFolderKey(sheet.getParentFolderKey());
        }
        if (shouldOpenEdit) selectAndDismiss(false);
    }

    /**
     * Writes the icon for each selected key to user_sheets/<uid>/<key>/icon and refreshes any
     * widget showing that sheet. It writes nothing in the folder listing, whose entries live in
     * user_folders.
     */
    void saveSelectionIcons(Icon icon) {
        if (selectedKeys != null && (isSheetMode || isShowingSearchResults)) {
            DatabaseReference ref = FirebaseUtils.getRef();
            String userId = FirebaseUtils.getUid();
            for (String sheetKey : selectedKeys) {
                // The enum constant's name is lowercased with Locale.US, so a device locale with
                // special casing rules cannot change the stored string.
                String iconValue = icon.name().toLowerCase(Locale.US);
                ref.child("user_sheets").child(userId).child(sheetKey).child("icon").setValue(iconValue);
                // Update the sheet's widget if there is one
                Utils.updateSheetWidgetInfoIfApply(activity, sheetKey, iconValue);
            }
        }
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a signed-in user the dialog logs out, registers a listener that dismisses it as
        // soon as it appears, and returns before binding any view, so every view field and the
        // adapter stay unset.
        final String userId = FirebaseUtils.getUid();
        if (userId == null) {
            Utils.logoutAndGoToLogin(activity, "SheetsDialog: Not logged in. LoginFragment will be shown.");
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dismiss();
                }
            });
            return;
        }
        // Non-premium users get unlocked search from the start, so updateSearchHintAndUnlock keeps
        // the unlock icon hidden for them.
        isPremium = Utils.isPremium();
        if (!isSearchUnlocked && !isPremium) isSearchUnlocked = true;
        // Restores the navigation state written by onSaveInstanceState. lastSelectedFolderKey
        // comes from the key of the folder that was open.
        if (savedInstanceState != null) {
            selectedKeys = (ArrayList<String>) savedInstanceState.getSerializable(SELECTED_KEYS);
            folders = (ArrayList<Sheet>) savedInstanceState.getSerializable(FOLDERS);
            //noinspection unchecked
            enteringFolders = (HashMap<String, Sheet>) savedInstanceState.getSerializable(ENTERING_FOLDERS);
            lastSelectedFolderKey = savedInstanceState.getString(LAST_SELECTED_FOLDER_KEY);
            isSearchOpen = savedInstanceState.getBoolean(IS_SEARCH_OPEN);
            isSheetMode = savedInstanceState.getBoolean(IS_SHEET_MODE);
            currentFolder = (Sheet) savedInstanceState.getSerializable(CURRENT_FOLDER);
            isReturningFromSheets = savedInstanceState.getBoolean(IS_RETURNING_FROM_SHEETS);
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Tints the spinner with the theme's primary color; SRC_ATOP keeps the drawable's shape
        // and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, ThemeUtils.getColorPrimaryRes()),
                PorterDuff.Mode.SRC_ATOP);

        progressBarContainer = findViewById(R.id.progressBarContainer);
        // The overlay gets the dialog background color, so it hides the list while a new adapter
        // loads. onDataChanged and onInitialized hide it again.
        progressBarContainer.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeUtils.getDialogBackgroundColorRes()));

        noResultsContainer = findViewById(R.id.noResultsContainer);
        noResultsContainer.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeUtils.getDialogBackgroundColorRes()));

        newSheetIcon = findViewById(R.id.newSheetIcon);
        int colorTextPrimary = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());
        int colorHint = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorHintRes());

        ((TextView) findViewById(R.id.emptyState)).setTextColor(colorHint);
        ((ImageView) findViewById(R.id.emptyStateIcon)).setColorFilter(colorTextPrimary);
        ((TextView) findViewById(R.id.noResultsText)).setTextColor(colorHint);
        ((ImageView) findViewById(R.id.noResultsIcon)).setColorFilter(colorTextPrimary);

        // Touches outside the dialog do not close it. Closing goes through the back button and
        // onNegativeClick, which both end in hide().
        setCanceledOnTouchOutside(false);

        newSheet = findViewById(R.id.newSheet);
        // Button visibility follows the mode. A sheet listing offers a new sheet, a new subfolder,
        // the folder icon and back, and the folder listing offers only a new folder.
        // onSheetSelected and showFolders apply the same split when the mode changes.
        newSheet.setVisibility(isSheetMode ? View.VISIBLE : View.GONE);
        newSheet.setOnClickListener(this);

        newFolder = findViewById(R.id.newFolder);
        newFolder.setVisibility(!isSheetMode ? View.VISIBLE : View.GONE);
        newFolder.setOnClickListener(this);

        newSubfolder = findViewById(R.id.newSubfolder);
        newSubfolder.setVisibility(isSheetMode ? View.VISIBLE : View.GONE);
        newSubfolder.setOnClickListener(this);

        folderIcon = findViewById(R.id.folderIcon);
        folderIcon.setVisibility(isSheetMode ? View.VISIBLE : View.GONE);

        back = findViewById(R.id.back);
        back.setVisibility(isSheetMode ? View.VISIBLE : View.GONE);
        back.setOnClickListener(this);

        title = findViewById(R.id.title);
        bottomBarSeparator = findViewById(R.id.bottomBarSeparator);
        navigationButtonsContainer = findViewById(R.id.navigationButtonsContainer);
        newFileContainer = findViewById(R.id.newFileContainer);
        searchContainer = findViewById(R.id.searchContainer);
        searchField = findViewById(R.id.searchField);
        // Runs on every text change and has three cases. Text becomes non-empty with no results
        // showing: build a search adapter. Text becomes empty while results show: rebuild the
        // normal adapter for the mode. Anything else: refilter the existing adapter. Typing "a"
        // then "ab" builds once and refilters once.
        searchField.setOnTextChangedListener(new SearchEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged() {
                // The search text is uppercased with Locale.US before it reaches the adapter.
                String searchText = searchField.getText().toString().toUpperCase(Locale.US);
                if (StrUtils.isNotEmpty(searchText) && !isShowingSearchResults) {
                    isShowingSearchResults = true;
                    progressBarContainer.setVisibility(View.VISIBLE);
                    if (adapter != null) adapter.cleanup();
                    // The search adapter queries all of the user's user_sheets entries, not just
                    // currentFolder, and receives the unlock flag so it can leave out locked
                    // items. The overlay stays up until the adapter reports data.
                    adapter = new SheetAdapter(activity, currentFolder, SheetsDialog.this, selectedKey,
                            FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).orderByChild(!isPremium ? "order" : "new_order")
                            , SheetsDialog.this, isSheetMode, folders, searchText, isSearchUnlocked, selectedKeys);
                    // Passing true to swapAdapter removes and recycles the old view holders, so
                    // rows bound by the previous adapter are not reused by the new one.
                    recyclerView.swapAdapter(adapter, true);
                } else if (StrUtils.isEmpty(searchText) && isShowingSearchResults) {
                    isShowingSearchResults = false;
                    progressBarContainer.setVisibility(View.VISIBLE);
                    if (adapter != null)
                        adapter.cleanup();
                    // Rebuilds the listing for the current mode. A folder listing sorts
                    // user_folders by "order"; a sheet listing sorts user_sheets by "new_order"
                    // for premium users and "order" otherwise.
                    adapter = new SheetAdapter(activity, currentFolder, SheetsDialog.this, selectedKey,
                            FirebaseUtils.getRef().child(!isSheetMode ? "user_folders" : "user_sheets").child(FirebaseUtils.getUid())
                            .orderByChild(!isSheetMode || !isPremium ? "order" : "new_order")
                            , SheetsDialog.this, isSheetMode, folders, selectedKeys);
                    recyclerView.swapAdapter(adapter, true);
                    // Resets the unlock icon's tint, since no search results remain to contain
                    // locked folders.
                    onSearchWithLockedFoldersUpdate(false);
                } else {
                    adapter.setSearchText(searchText);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        unlockSearch = findViewById(R.id.unlockSearch);
        updateSearchHintAndUnlock();
        // The unlock icon gets a click handler only for premium users, who are the only ones for
        // whom it can be visible. A confirmation, then UnlockDialog, must both succeed before
        // locked results are shown.
        if (isPremium) {
            unlockSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirm(activity, activity.getString(R.string.showHiddenResults),
                            activity.getString(R.string.showHiddenResultsMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            UnlockDialog.show(activity, true, new UnlockDialog.OnActionListener() {
                                @Override
                                public void onUnlockSuccesful() {
                                    TrackUtils.sendEvent("search_unlocked");
                                    isSearchUnlocked = true;
                                    // The adapter is told and redrawn at once, so locked matches
                                    // appear without retyping, and the icon is hidden because
                                    // there is nothing left to unlock.
                                    adapter.setSearchUnlocked(true);
                                    adapter.notifyDataSetChanged();
                                    unlockSearch.setVisibility(View.GONE);
                                }

                                @Override
                                public void onUnlockCancelled(UnlockDialog unlockDialog) {
                                    unlockDialog.dismiss();
                                }
                            });
                        }
                    });
                }
            });
        }

        findViewById(R.id.searchIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.sendEvent(isSheetMode ? "search_sheets_icon_clicked" : "search_folders_icon_clicked");
                showSearch(true);
            }
        });
        findViewById(R.id.closeSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(false);
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // To make it smoother
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());
        // onCreate can run with an adapter already built, so the old one is cleaned up before it
        // is replaced.
        if (adapter != null) adapter.cleanup();
        // A restored sheet listing relies on currentFolder having been restored along with
        // isSheetMode, because it reads the folder's name for the title.
        if (isSheetMode) {
            title.setText(currentFolder.getName());
            adapter = new SheetAdapter(activity, currentFolder, this, selectedKey,
                    FirebaseUtils.getRef().child("user_sheets").child(userId).orderByChild(isPremium ? "new_order" : "order"),
                    this, true, folders, selectedKeys);
        } else {
            title.setText(activity.getString(R.string.baseFolders));
            adapter = new SheetAdapter(activity, currentFolder, this, selectedKey,
                    FirebaseUtils.getRef().child("user_folders").child(userId).orderByChild("order"), this, false, null, selectedKeys);
            // The folder listing stays hidden until onInitialized decides whether to jump straight
            // into a remembered folder or make this listing visible.
            recyclerView.setVisibility(View.GONE);
        }
        // The speedy layout manager is also what scrollToSelectedSheet calls for its smooth
        // scroll.
        linearLayoutManager = new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        selectionEdit = findViewById(R.id.selectionEdit);
        selectionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button is visible only when exactly one item is selected, so the first
                // selected key is that item's key.
                final Sheet sheet = adapter.getSelectionSelectedSheet();
                final String sheetKey = adapter.getSelectedSheetsKeys().get(0);
                // Only the owner may edit. Anyone else gets a message naming the owner.
                if (FirebaseUtils.getUid().equals(sheet.getOwner())) {
                    // The "sheetEdit" tag check stops a double tap from stacking two edit screens.
                    if (fm.findFragmentByTag("sheetEdit") == null) {
                        TrackUtils.sendEvent(sheet.isFolder() ? "folder_edit" : "sheet_edit");
                        // A locked item needs UnlockDialog first, except when a sheet listing or
                        // search result already holds it as the chosen sheet. Folders then open
                        // FolderDialogFragment, and sheets open SheetDialogFragment with
                        // currentFolder and the current item count.
                        if (sheet.isLocked() &&
                                !(isSheetResults() && selectedKey.equals(sheetKey))) { // Skip unlock when accessing selected sheet
                            UnlockDialog.show(activity, new DefaultUnlockListener() {
                                @Override
                                public void onUnlockSuccesful() {
                                    if (sheet.isFolder()) {
                                        FolderDialogFragment.newEdit(sheet, sheetKey).show(fm, "sheetEdit");
                                    } else {
                                        // From search results in the folder listing, marks the
                                        // sheet's parent among the cached folders before the edit
                                        // screen opens.
                                        updateCurrentFolderIfApply(sheet);
                                        SheetDialogFragment.newEdit(sheet, sheetKey, new ArrayList<>(Arrays.asList(currentFolder)),
                                                adapter.getItemCount()).show(fm, "sheetEdit");
                                    }
                                }
                            });
                        } else if (sheet.isFolder()) {
                            FolderDialogFragment.newEdit(sheet, sheetKey).show(fm, "sheetEdit");
                        } else {
                            updateCurrentFolderIfApply(sheet);
                            SheetDialogFragment.newEdit(sheet, sheetKey, new ArrayList<>(Arrays.asList(currentFolder)),
                                    adapter.getItemCount()).show(fm, "sheetEdit");
                        }
                    }
                } else {
                    DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                            activity.getString(R.string.actionDeniedEditSheetMsg, sheet.getOwnerName()));
                }
            }
        });
        selectionEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press shows the button's label as a toast, which reads "edit item" for
                // sheet listings and results and "edit folder" otherwise.
                Utils.showTopMenuToast(activity.getString(isShowingSearchResults || isSheetMode ? R.string.editItem : R.string.editFolder));
                return true;
            }
        });
        View selectionDelete = findViewById(R.id.selectionDelete);
        selectionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before the confirmation opens, so the deletion targets the kind of list
                // shown when the button was pressed.
                final boolean isSheetResults = isSheetResults();
                // Deleting is refused when the list holds one item or every item is selected,
                // since nothing would remain. With 3 items and all 3 selected the user gets the
                // denial message.
                if (adapter.getItemCount() == 1 || adapter.isAllSheetSelected()) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied), activity.getString(isSheetResults ?
                            R.string.deletingSelectedSheetMsg : R.string.deletingMainFolderMsg));
                } else if (!isSheetResults && adapter.selectionContainsMainFolder()) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                            activity.getString(R.string.deletingMainFolderMsg));
                } else {
                    // The confirmation title is a quantity string using the selection size both to
                    // pick the plural form and as its format argument.
                    DialogUtils.showConfirm(activity, activity.getResources().getQuantityString(isSheetResults ? R.plurals.deleteSheets :
                                    R.plurals.deleteFolders, adapter.getSelectedSheetsKeys().size(),
                            adapter.getSelectedSheetsKeys().size()), activity.getString(isSheetResults ? R.string.deleteSelectedSheetsConfirmationMsg :
                            R.string.deleteSelectedFoldersConfirmationMsg, StrUtils.getDeletePermanentlyWithBoldItalic(getContext())),
                            true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TrackUtils.sendEvent(adapter.getSelectedSheetsKeys().size() == 1 ?
                                            (isSheetResults ? "selection_single_sheet_deleted" : "selection_single_folder_deleted") :
                                            (isSheetResults ? "selection_multiple_sheet_deleted" : "selection_multiple_folder_deleted"));
                                    // If any selected item is locked, the deletion waits for a
                                    // successful unlock.
                                    if (adapter.selectedSheetsHasAnySheetLocked()) {
                                        UnlockDialog.show(activity, new DefaultUnlockListener() {
                                            @Override
                                            public void onUnlockSuccesful() {
                                                deleteSheets(isSheetResults);
                                            }
                                        });
                                    } else {
                                        deleteSheets(isSheetResults);
                                    }

                                }
                            });
                }
            }
        });
        selectionDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press label, pluralised by the current selection size.
                Utils.showTopMenuToast(activity.getResources().getQuantityString(isShowingSearchResults ||
                        isSheetMode ? R.plurals.deleteItems : R.plurals.deleteFolders,
                        adapter.getSelectedSheetsKeys().size(), adapter.getSelectedSheetsKeys().size()));
                return true;
            }
        });
        selectionAppBar = findViewById(R.id.selectionAppBar);
        findViewById(R.id.closeSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectSheets();
            }
        });

        foldersBackButtonText = findViewById(R.id.foldersBackButton);
        selectionText = findViewById(R.id.selectionText);
        selectionMenu = findViewById(R.id.selectionMenu);
        // Builds the selection popup on each click, so item visibility reflects the selection at
        // that moment.
        selectionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context wrapper = new ContextThemeWrapper(getContext(), ThemeUtils.getPopupMenuStyleRes());
                PopupMenu popupMenu = new PopupMenu(wrapper, selectionMenu);
                Menu menu = popupMenu.getMenu();
                activity.getMenuInflater().inflate(R.menu.sheets_selection_menu, menu);
                Utils.showPopupIcons(popupMenu);

                // "Select all" is hidden when everything is already selected or while search is
                // open.
                if (adapter.isAllSheetSelected() || isSearchOpen) {
                    menu.findItem(R.id.action_select_all).setVisible(false);
                }
                MenuItem unlock = menu.findItem(R.id.action_unlock);
                MenuItem lock = menu.findItem(R.id.action_lock);
                // Lock and unlock depend on how many selected items are locked. With 3 selected
                // and 1 locked, both show (3 > 1 and 3 != 1). With 2 selected and both locked,
                // only unlock shows. With none locked, only lock shows.
                int lockedCount = adapter.selectionSheetsLockedCount();
                if (lockedCount > 0) {
                    int selectedCount = adapter.getSelectedSheetsKeys().size();
                    unlock.setVisible(true);
                    lock.setVisible(selectedCount > 1 && selectedCount != lockedCount);
                } else {
                    unlock.setVisible(false);
                    lock.setVisible(true);
                }
                // Moving is offered only to premium users and only for sheets, meaning a sheet
                // listing or search results.
                menu.findItem(R.id.action_move_to).setVisible(isPremium && (isShowingSearchResults || isSheetMode));
                ThemeUtils.setMenuIconsColor(menu);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (adapter != null) {
                            switch (item.getItemId()) {
                                case R.id.action_select_all:
                                    TrackUtils.sendEvent(adapter.getSelectedSheetsKeys().size() == 1 ? "selection_single_select_all" : "selection_multiple_select_all");
                                    adapter.selectAllSheets();
                                    break;
                                case R.id.action_deselect_all:
                                    TrackUtils.sendEvent("selection_unselect_all");
                                    deselectSheets();
                                    break;
                                case R.id.action_unlock:
                                    UnlockDialog.show(activity, new DefaultUnlockListener() {
                                        @Override
                                        public void onUnlockSuccesful() {
                                            // If the chosen sheet is in the selection, its lock
                                            // flag is updated too, so the host receives the new
                                            // state when the dialog closes.
                                            if (adapter.getSelectedSheetsKeys().contains(adapter.getSelectedSheetKey())) {
                                                selectedSheet.setIsLocked(false);
                                            }
                                            adapter.lockSelectedSheets(false, isSheetResults());
                                            Utils.showBottomMenuToast(activity.getString(R.string.unlocked));
                                        }
                                    });
                                    break;
                                case R.id.action_lock:
                                    UnlockDialog.show(activity, new DefaultUnlockListener() {
                                        @Override
                                        public void onUnlockSuccesful() {
                                            if (adapter.getSelectedSheetsKeys().contains(adapter.getSelectedSheetKey())) {
                                                selectedSheet.setIsLocked(true);
                                            }
                                            adapter.lockSelectedSheets(true, isSheetResults());
                                            Utils.showBottomMenuToast(activity.getString(R.string.locked));
                                        }
                                    });
                                    break;
                                case R.id.action_move_to:
                                    // Move targets are the current listing plus the cached
                                    // top-level folders. The dialog gets its own copy of the
                                    // selected keys, and the result arrives in onSheetsMoved.
                                    List<Sheet> list = new ArrayList<>(adapter.getSheets());
                                    list.addAll(folders);
                                    moveToDialog = MoveToDialog.show(fm, activity, list, new ArrayList<>(selectedKeys),
                                            SheetsDialog.this);
                                    break;
                            }
                        }
                        // Returning false reports that the click was not consumed by this
                        // listener.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // A restored selection brings back the selection bar and its count text.
        if (!selectedKeys.isEmpty()) {
            showSelectionAppBar(true);
            updateSelectionOptions(selectedKeys.size());
        }

        // The touch helper supports dragging only. Long-press dragging is off, so drags start only
        // when the adapter calls onStartDrag.
        if (ith == null) {
            ith = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    // Each step of a drag swaps the two items in the adapter's data and animates
                    // the move, and returning true accepts it.
                    adapter.swapItems(source.getAdapterPosition(), target.getAdapterPosition());
                    adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    // The adapter is told the drag state. On return to idle, that is when the drag
                    // ends, the new order is saved.
                    adapter.setState(actionState);
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        TrackUtils.sendEvent("selection_manual_sort_finished_sheets");
                        adapter.saveOrder();
                    }
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Drags may move in all four directions. No swipe flags are given, which is
                    // why onSwiped does nothing.
                    int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }
            });
        }
        // Attaching again on every onCreate binds the helper to the freshly inflated RecyclerView.
        ith.attachToRecyclerView(recyclerView);
        // Restores the search bar after all views are bound, because showSearch touches them.
        if (savedInstanceState != null) showSearch(isSearchOpen);
    }

    /**
     * The adapter's argument is true for folders, the inverse of isSheetResults. The selected
     * sheet and key are re-read afterwards so the dialog reports whatever the adapter holds once
     * the deletion is done.
     */
    private void deleteSheets(boolean isSheetResults) {
        adapter.deleteSelectedSheets(!isSheetResults);
        selectedSheet = adapter.getSelectedSheet();
        selectedKey = adapter.getSelectedSheetKey();
    }

    @Override
    public void onSheetDeleted() {
        updateNewSheetIcon();
    }

    private void updateCurrentFolderIfApply(Sheet sheet) {
        // Marks as current the cached folder whose key matches the sheet's parent key and unmarks
        // every other one. If folder K is the parent, only K is flagged.
        if (isShowingSearchResults && !isSheetMode) { // i.e. If it's in folder mode from showing search results
            for (Sheet folder : folders) {
                folder.setCurrentFolder(folder.getKey().equals(sheet.getParentFolderKey()));
            }
        }
    }

    private void showSearch(boolean show) {
        if (show) {
            // In the folder listing, a folders cache restored as null is rebuilt from the
            // adapter's current items before search starts.
            if (folders == null && !isSheetMode) {
                folders = new ArrayList<>(adapter.getSheets());
            }
            isSearchOpen = true;
            noResultsContainer.setVisibility(View.VISIBLE);
            navigationButtonsContainer.setVisibility(View.GONE);
            // The separator is collapsed by setting its height to 0 in place of GONE, and closing
            // search restores the height from the bottomBarSeparatorHeight dimension.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBarSeparator.getLayoutParams();
            params.height = 0;
            bottomBarSeparator.setLayoutParams(params);
            newFileContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            searchContainer.startAnimation(animation);
            Utils.showKeyboard(activity, searchField);
        } else {
            // Closing takes two steps when text is present. The first call clears the text, which
            // through onTextChanged restores the normal listing. The second call hides the bar, so
            // pressing back on "abc" clears it, and pressing back again closes search.
            if (searchField.getText().length() > 0) {
                searchField.setText("");
            } else {
                isSearchOpen = false;
                noResultsContainer.setVisibility(View.GONE);
                navigationButtonsContainer.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBarSeparator.getLayoutParams();
                params.height = activity.getResources().getDimensionPixelSize(R.dimen.bottomBarSeparatorHeight);
                bottomBarSeparator.setLayoutParams(params);
                newFileContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                // The container is hidden and the keyboard dismissed only after the fade-out, so
                // the animation stays visible.
                animation.setAnimationListener(new DefaultAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        searchContainer.setVisibility(View.GONE);
                        Utils.hideKeyboard(activity, searchField);
                    }
                });
                searchContainer.startAnimation(animation);
            }
        }
    }

    private void updateSearchHintAndUnlock() {
        searchField.setHint(activity.getString(R.string.searchInAllFolders));
        // The unlock icon is shown only to premium users who have not yet unlocked search.
        unlockSearch.setVisibility(isPremium && !isSearchUnlocked ? View.VISIBLE : View.GONE);
    }

    private boolean isSheetResults() {
        // True whenever the list holds sheets: a sheet listing, or search results drawn from
        // user_sheets.
        return isShowingSearchResults || isSheetMode;
    }

    private void showSelectionAppBar(boolean show) {
        // Each branch runs only when the bar is not already in the target state, so repeated calls
        // do not restart the fade-in.
        if (show && selectionAppBar.getVisibility() != View.VISIBLE) {
            selectionAppBar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            selectionAppBar.startAnimation(animation);
        } else if (!show && selectionAppBar.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            animation.setAnimationListener(new DefaultAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes to GONE only when the fade-out ends, so the bar stays
                    // visible while fading.
                    selectionAppBar.setVisibility(View.GONE);
                }
            });
            selectionAppBar.startAnimation(animation);
        }
    }

    /**
     * Returns from a sheet listing to the top-level folder listing, keeping currentFolder and the
     * selection keys. isReturningFromSheets stops onInitialized from jumping back into the
     * remembered folder when the new adapter reports in.
     */
    private void showFolders() {
        // "Return" to folder
        isSheetMode = false;
        updateSearchHintAndUnlock();
        isReturningFromSheets = true;
        progressBarContainer.setVisibility(View.VISIBLE);
        folderIcon.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        newSheet.setVisibility(View.GONE);
        newFolder.setVisibility(View.VISIBLE);
        newSubfolder.setVisibility(View.GONE);
        title.setText(activity.getString(R.string.baseFolders));
        // Change RecyclerView adapter
        if (adapter != null) adapter.cleanup();
        adapter = new SheetAdapter(activity, currentFolder, SheetsDialog.this, selectedKey,
                FirebaseUtils.getRef().child("user_folders").child(FirebaseUtils.getUid()).orderByChild("order")
                , SheetsDialog.this, false, null, selectedKeys);
        recyclerView.swapAdapter(adapter, true);
    }

    /**
     * Back has a priority order: close the selection first, then search, then go from sheets back
     * to folders when isReturningFromSheets is set, and only then fall through to the normal back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (selectionAppBar.getVisibility() == View.VISIBLE) {
            deselectSheets();
        } else if (isSearchOpen) {
            showSearch(false);
        } else if (isSheetMode && isReturningFromSheets) {
            showFolders();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.newFolder:
                // Top-level folders (parent key null) are a premium feature; other users get the
                // premium dialog for folders instead.
                if (isPremium) {
                    if (fm.findFragmentByTag("folderAdd") == null) {
                        TrackUtils.sendEvent("folder_new");
                        FolderDialogFragment.newAdd(null).show(fm, "folderAdd");
                    }
                } else {
                    new PremiumDialog(activity, R.id.featureFolders).show();
                }
                break;
            case R.id.newSubfolder:
                if (isPremium) {
                    if (fm.findFragmentByTag("folderAdd") == null) {
                        TrackUtils.sendEvent("subfolder_new");
                        // A subfolder is created with currentFolder's key as its parent, so it is
                        // only reachable from a sheet listing, where the button is visible.
                        FolderDialogFragment.newAdd(currentFolder.getKey()).show(fm, "folderAdd");
                    }
                } else {
                    new PremiumDialog(activity, R.id.featureFolders).show();
                }
                break;
            case R.id.newSheet:
                if (fm.findFragmentByTag("sheetAdd") == null) {
                    // Sheet limits: without premium the cap is getMaxSheets; with premium but
                    // without an active monthly or yearly subscription the cap is
                    // getMaxSheetsInTrial. With a cap of N and N items listed, the user is offered
                    // premium instead of the add screen.
                    boolean maxReached = !Utils.isPremium() && adapter.getItemCount() >= Utils.getMaxSheets();
                    boolean maxReachedInTrial = Utils.isPremium() && adapter.getItemCount() >= Utils.getMaxSheetsInTrial();
                    if (Utils.getPremiumState().equals(PremiumState.MONTHLY_ON) || Utils.getPremiumState().equals(PremiumState.YEARLY_ON) ||
                            (!maxReached && !maxReachedInTrial)) {
                        showAdd();
                    } else {
                        TrackUtils.sendEvent(maxReachedInTrial ? "max_sheets_trial_reached" : "max_sheets_reached");
                        DialogUtils.showConfirm(activity, activity.getString(R.string.getUnlimitedSheets), activity.getString(maxReachedInTrial ?
                                R.string.getUnlimitedSheetsMessageTrial : R.string.getUnlimitedSheetsMessage, maxReachedInTrial ?
                                Utils.getMaxSheetsInTrial() : Utils.getMaxSheets()), activity.getString(R.string.seePremium),
                                false, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new PremiumDialog(activity, R.id.featureSheets).show();
                                    }
                                });
                    }
                }
                break;
            case R.id.back:
                if (selectionAppBar.getVisibility() == View.VISIBLE) {
                    deselectSheets();
                }
                if (isSheetMode) {
                    // Back from a subfolder re-enters its parent if that parent was visited and is
                    // in enteringFolders. The break leaves the switch before showFolders runs.
                    // Otherwise the folder listing is shown.
                    if (currentFolder.getParentFolderKey() != null) { // "Enter" the father's folder
                        final Sheet father = enteringFolders.get(currentFolder.getParentFolderKey());
                        if (father != null) {
                            onSheetSelected(father, father.getKey(), false);
                            break;
                        }
                    }
                    showFolders();
                }
                break;
        }
    }

    private void showAdd() {
        TrackUtils.sendEvent("sheet_new");
        // The add screen receives currentFolder as its only folder choice and the item count.
        SheetDialogFragment.newAdd(new ArrayList<>(Arrays.asList(currentFolder)), adapter.getItemCount()).show(fm, "sheetAdd");
    }

    private void selectSheet(Sheet sheet, String selectedKey, boolean wasLocked, boolean wasAdded) {
        listener.onSheetSelected(sheet, selectedKey, wasLocked, wasAdded);
    }

    @Override
    public void onSheetSelected(final Sheet sheet, final String selectedKey, final boolean goToSheetsIfFolderClicked) {
        if (!sheet.isFolder()) {
            this.selectedKey = selectedKey;
            selectedSheet = sheet;
            // In widget mode or edit mode the listener is told directly, skipping dismiss's lock
            // check, and the dialog hides only in edit mode. Otherwise selectAndDismiss runs
            // without the lock check.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID || shouldOpenEdit) {
                selectSheet(sheet, selectedKey, false, false);
                if (shouldOpenEdit) hide();
            } else {
                selectAndDismiss(false);
            }
        } else {
            // The back button reads "base folders" when the entered folder is top-level and "back"
            // for a subfolder.
            foldersBackButtonText.setText(activity.getString(sheet.getParentFolderKey() == null ? R.string.baseFolders : R.string.back));
            final boolean wasSheetMode = isSheetMode;
            isSheetMode = true;
            recyclerView.setVisibility(View.VISIBLE);
            folderIcon.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            newSheet.setVisibility(View.VISIBLE);
            newFolder.setVisibility(View.GONE);
            newSubfolder.setVisibility(View.VISIBLE);
            // If the parent folder was visited, the title shows both names, so entering "Q1" under
            // "Work" gives "Work > Q1".
            Sheet father = enteringFolders.get(sheet.getParentFolderKey());
            if (father != null) {
                title.setText(father.getName() + " > " + sheet.getName());
            } else {
                title.setText(sheet.getName());
            }
            // Entering a folder for the first time from the folder listing caches that listing as
            // the top-level folders.
            if (!wasSheetMode && folders.isEmpty()) {
                folders.addAll(adapter.getSheets());
            }
            currentFolder = sheet;
            // The key from the adapter is stored on the Sheet before it is registered, so
            // enteringFolders and later key comparisons use it.
            sheet.setKey(selectedKey);
            enteringFolders.put(currentFolder.getKey(), currentFolder);
            updateSearchHintAndUnlock();
            if (currentFolder.isMainFolder()) {
                folderIcon.setImageResource(currentFolder.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main);
            } else {
                folderIcon.setImageResource(currentFolder.isLocked() ? R.drawable.folder_locked : R.drawable.folder);
            }
            if (isSearchOpen) showSearch(false);
            progressBarContainer.setVisibility(View.VISIBLE);
            // The list is dimmed and the adapter change is posted to the view's queue, so the new
            // title and buttons are drawn before the swap.
            recyclerView.setAlpha(0.3f);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setAlpha(1f);
                    progressBarContainer.setVisibility(View.INVISIBLE);
                    // A subfolder, or a move from one sheet listing to another, keeps the loaded
                    // user_sheets adapter and just points it at the new folder. Coming from the
                    // folder listing, a new user_sheets adapter is built, using the field
                    // selectedKey since the parameter shadows it.
                    if (adapter != null && (sheet.getParentFolderKey() != null || wasSheetMode)) {
                        adapter.updateCurrentFolderKeys(folders, currentFolder);
                        recyclerView.swapAdapter(adapter, true);
                    } else {
                        progressBarContainer.setVisibility(View.VISIBLE);
                        if (adapter != null)
                            adapter.cleanup();
                        adapter = new SheetAdapter(activity, currentFolder, SheetsDialog.this, SheetsDialog.this.selectedKey,
                                FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).orderByChild(isPremium ? "new_order" : "order")
                                , SheetsDialog.this, true, folders, selectedKeys);
                        recyclerView.swapAdapter(adapter, true);
                    }
                    noResultsContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onSheetAdded(final Sheet sheet, final String sheetKey, int position, boolean isFolder) {
        updateNewSheetIcon();
        if (!isFolder) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    SheetsDialog.this.selectedKey = sheetKey;
                    selectedSheet = sheet;
                    adapter.updateSelectedSheet(sheet, sheetKey);
                    selectAndDismiss(true);
                }
            });
        } else {
            showSelectionAppBar(false);
            adapter.deselectSheets();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus, for example when another dialog opens on top, is passed to the
        // adapter along with the current selection.
        if (!hasFocus && adapter != null) {
            adapter.setDialogLostFocusWithSelection();
        }
    }

    void redrawSelectionIfApply() {
        if (adapter != null) adapter.redrawSelectionIfApply();
    }

    /**
     * Deletes a single sheet. If it is the chosen sheet, the adapter must first move the selection
     * to a nearby sheet, and deletion is refused when it cannot or when no more than one item is
     * listed. A folder passed here is recorded as a non-fatal exception and nothing is deleted.
     */
    public void deleteSheet(final String sheetKey, final boolean isFolder) {
        if (!isFolder) {
            if (adapter == null) return;
            if (sheetKey.equals(adapter.getSelectedSheetKey())) {
                if (!adapter.selectNearestSheet(sheetKey) || adapter.getItemCount() <= 1) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                            activity.getString(R.string.deletingSelectedSheetMsg));
                    return;
                }
                selectedSheet = adapter.getSelectedSheet();
                selectedKey = adapter.getSelectedSheetKey();
            }
            // The sheet's widget record is handled before the selection is cleared and the data
            // removed.
            adapter.deleteSheetWidgetIfApply(Utils.getSharedPreferences(), sheetKey);
            showSelectionAppBar(false);
            adapter.deselectSheets();
            deleteSheetHandlingTrash(sheetKey);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("SheetsDialog: The deleted sheet was a folder! Sheet key: " +
                    sheetKey + " User: " + FirebaseUtils.getUid()));
        }
    }

    private void deleteSheetHandlingTrash(final String sheetKey) {
        // Premium users get the sheet's notes copied to the trash first, and the deletion runs
        // only in the copy's completion callback, so sheet_notes is not removed before the copy is
        // made.
        if (Utils.isPremium()) {
            Utils.copySheetNotesToTrash(sheetKey, new OnFinishedListener<Void>() {
                @Override
                public void onFinished(Void result) {
                    deleteSheet(sheetKey);
                }
            });
        } else {
            deleteSheet(sheetKey);
        }
    }

    private void deleteSheet(final String sheetKey) {
        // The notes node is removed whether or not a user id exists; the user_sheets entry needs
        // the uid for its path.
        FirebaseUtils.getRef().child("sheet_notes").child(sheetKey).removeValue();
        if (FirebaseUtils.getUid() != null) {
            FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).child(sheetKey).removeValue();
        }
    }

    public void deleteFolder(final Sheet folder, final String folderKey) {
        if (adapter == null) return;
        // The main folder, and the folder holding the chosen sheet, cannot be deleted.
        if (folder.isMainFolder()) {
            DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                    activity.getString(R.string.deletingMainFolderMsg));
            return;
        }
        if (folderKey.equals(selectedSheet.getParentFolderKey())) {
            DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied),
                    activity.getString(R.string.deletingSelectedSheetFolderMsg));
            return;
        }
        showSelectionAppBar(false);
        adapter.deselectSheets();
        SharedPreferences prefs = Utils.getSharedPreferences();
        String oldKey = prefs.getString("sheetSelectedFolderKey", null);
        // If the stored "sheetSelectedFolderKey" preference points at this folder, it is removed
        // so onInitialized will not try to reopen a deleted folder.
        if (folderKey.equals(oldKey)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("sheetSelectedFolderKey");
            editor.apply();
        }
        // Subfolders, which have a parent key, live in user_sheets; top-level folders live in
        // user_folders.
        FirebaseUtils.getRef().child(folder.getParentFolderKey() != null ? "user_sheets" : "user_folders").child(FirebaseUtils.getUid()).child(folderKey).removeValue();
        // Entries whose parent_folder_key is this folder are deleted one at a time through the
        // trash path, and those of its subfolders by the same query one level down.
        FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).orderByChild("parent_folder_key").equalTo(folderKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot parentFolderKeysSnapshot) {
                if (parentFolderKeysSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot dataSnapshot : parentFolderKeysSnapshot.getChildren()) {
                        final String sheetKey = dataSnapshot.getKey();
                        // This same listener object is reused for the nested query on each
                        // subfolder, which lets the walk reach any depth. Each subfolder is itself
                        // also passed to deleteSheetHandlingTrash.
                        if (dataSnapshot.getValue(Sheet.class).isFolder()) {
                            FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).orderByChild("parent_folder_key").equalTo(sheetKey).addListenerForSingleValueEvent(this);
                        }
                        SheetsDialog.this.deleteSheetHandlingTrash(sheetKey);
                    }
                }
            }
        });
    }

    @Override
    public void onDataChanged() {
        if (progressBarContainer != null) progressBarContainer.setVisibility(View.GONE);
        if (!isSheetMode && adapter != null && folders != null) {
            folders.clear();
            folders.addAll(adapter.getSheets());
        }

    }

    @Override
    public void onInitialized() {
        if (selectedSheet == null) {
            selectedSheet = adapter.getSelectedSheet();
        }
        if (selectedSheet == null) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("SheetsDialog: onInitialize selectedSheet is null. Parent (activity|owner|context): "
                    + getActivity() + " | " + getOwnerActivity() + " | " + getContext()));
            dismiss();
            return;
        }
        updateNewSheetIcon();
        if (progressBarContainer != null) progressBarContainer.setVisibility(View.GONE);

        // A sheet listing with a known folder and no search scrolls to the chosen sheet, may open
        // the edit screen, and refreshes the selection count, all after the list lays out.
        if (currentFolder != null && isSheetMode && !isSearchOpen) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToSelectedSheet();
                    openEditIfApply();
                    if (selectionAppBar.getVisibility() == View.VISIBLE)
                        updateSelectionOptions(selectedKeys.size());
                }
            });
        } else if (!isReturningFromSheets && !isSearchOpen && currentFolder == null) {
            // Get default open folder (i.e. the last opened one)
            String selectedFolderKey = lastSelectedFolderKey;
            // Folder choice order: the restored lastSelectedFolderKey, then the preference, except
            // that widget mode uses the chosen sheet's own folder when the sheet has one.
            if (selectedFolderKey == null) {
                selectedFolderKey = Utils.getSharedPreferences().getString("sheetSelectedFolderKey", null);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { // If it is a widget, the last overall folder does not apply: use the sheet's folder
                    if (selectedSheet.getParentFolderKey() != null) {
                        selectedFolderKey = selectedSheet.getParentFolderKey();
                    }
                }
            }
            // Because && binds before ||, this reads as: the chosen key equals the sheet's parent,
            // or the sheet has no parent. With key K1 and the sheet's parent K2 the test fails and
            // the folder listing is shown instead.
            if (selectedFolderKey != null && selectedFolderKey.equals(selectedSheet.getParentFolderKey())
                    || selectedSheet.getParentFolderKey() == null) {
                // The last open folder holds the selected sheet, or the sheet is in the base folder
                if (!findAndOpenFolder(selectedFolderKey)) {
                    // The folder was not found, so sheets mode is opened
                    if (adapter != null) {
                        if (folders.isEmpty()) folders.addAll(adapter.getSheets());
                        adapter.cleanup();
                    }
                    // With no matching folder, the dialog moves straight to a sheet listing.
                    // isSheetMode is set just above, so the ternaries pick user_sheets and, for
                    // premium users, "new_order".
                    isSheetMode = true;
                    adapter = new SheetAdapter(activity, currentFolder, SheetsDialog.this, selectedKey,
                            FirebaseUtils.getRef().child(isSheetMode ? "user_sheets" : "user_folders").child(FirebaseUtils.getUid())
                                    .orderByChild(isSheetMode && isPremium ? "new_order" : "order")
                            , SheetsDialog.this, isSheetMode, folders, selectedKeys);
                    recyclerView.swapAdapter(adapter, true);
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the sheet's parent when it is a visited folder other than the current one. In the
     * folder listing, currentFolder is cleared and onInitialized rerun to pick the folder again;
     * in a sheet listing the parent is entered directly.
     */
    public void tryOpenParentFolder(final Sheet sheet) {
        final Sheet parent = enteringFolders.get(sheet.getParentFolderKey());
        if (parent != null && (currentFolder == null || !parent.getKey().equals(currentFolder.getKey()))) {
            if (!isSheetMode) {
                currentFolder = null; // Force to rebuild
                onInitialized();
            } else {
                onSheetSelected(parent, parent.getKey(), false);
            }
        }
    }

    private boolean findAndOpenFolder(String selectedFolderKey) {
        // Find and open target folder
        Sheet targetFolder = null;
        // Every loaded folder gets its key set and is registered in enteringFolders, even after a
        // target is found. When several folders match, the last one wins.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            String key = adapter.getRef(i).getKey();
            Sheet folder = adapter.getItem(i);
            folder.setKey(key);
            enteringFolders.put(key, folder);

            // A folder is the target if the chosen sheet is in the base folder and this is the
            // main folder, or the user is premium and its key is the requested one, or the user is
            // not premium and this is the main folder.
            if (selectedSheet.getParentFolderKey() == null && folder.isMainFolder() ||
                    isPremium && selectedFolderKey != null && selectedFolderKey.equals(key) ||
                    !isPremium && folder.isMainFolder()) {
                targetFolder = folder;
            }
        }
        if (targetFolder != null) {
            final Sheet finalFolderFound = targetFolder;
            // A locked target asks for unlock only while the dialog is showing; cancelling shows
            // the folder listing instead. The method returns true as soon as a target exists, even
            // with the unlock still pending.
            if (targetFolder.isLocked() && SheetsDialog.this.isShowing()) {
                UnlockDialog.show(activity, new UnlockDialog.OnActionListener() {
                    @Override
                    public void onUnlockSuccesful() {
                        adapter.selectSheet(finalFolderFound, finalFolderFound.getKey());
                    }

                    @Override
                    public void onUnlockCancelled(UnlockDialog unlockDialog) {
                        recyclerView.setVisibility(View.VISIBLE);
                        unlockDialog.dismiss();
                    }
                });
            } else {
                adapter.selectSheet(targetFolder, targetFolder.getKey());
            }
            return true;
        }
        return false;
    }

    private void updateNewSheetIcon() {
        // Premium users at or above getMaxSheets see the crown icon on the new-sheet button;
        // everyone else sees the plain add icon.
        newSheetIcon.setImageResource(isPremium && adapter.getItemCount() >= Utils.getMaxSheets() ? R.drawable.crown : R.drawable.file_plus);
    }

    private void openEditIfApply() {
        // Opens the edit screen only when the dialog was opened for editing, the user did not step
        // back to the folders, and no edit screen is already attached.
        if (folders != null && shouldOpenEdit && !isReturningFromSheets && fm.findFragmentByTag("sheetEdit") == null) {
            SheetDialogFragment.newEdit(selectedSheet, selectedKey, new ArrayList<>(Arrays.asList(currentFolder)),
                    adapter.getItemCount()).show(fm, "sheetEdit");
        }
    }

    private void scrollToSelectedSheet() {
        if (adapter == null || currentFolder == null) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final String key = adapter.getRef(i).getKey();
            Sheet sheet = adapter.getItem(i);
            boolean isSelectedSheet = key != null && key.equals(selectedKey);
            // For non-premium users both folder checks pass, so only the key must match. Premium
            // users also need the sheet in currentFolder, or at the base while currentFolder is
            // the main folder.
            boolean isInSameFolder = !isPremium || sheet.getParentFolderKey() != null && currentFolder.getKey().equals(sheet.getParentFolderKey());
            boolean isBaseFolder = !isPremium || sheet.getParentFolderKey() == null && currentFolder.isMainFolder();
            if (!isSearchOpen && isSelectedSheet && (isInSameFolder || isBaseFolder)) {
                // Scrolls one row past the match so the chosen sheet is not left at the bottom
                // edge. With 10 items, a match at index 4 scrolls to 5, and a match at index 9
                // stays at 9.
                linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), adapter.getItemCount() - 1 >= i + 1 ? i + 1 : i);
                break;
            }
        }
    }

    @Override
    public void onSheetSelection() {
        int size = adapter.getSelectedSheetsKeys().size();
        if (selectionAppBar.getVisibility() == View.GONE) showSelectionAppBar(true);
        if (size == 0) {
            deselectSheets();
        } else {
            updateSelectionOptions(adapter.getSelectedSheetsKeys().size());
        }
    }

    @Override
    protected void onNegativeClick() {
        dismiss();
    }

    @Override
    public void onSearchWithLockedFoldersUpdate(boolean containsLockedFolder) {
        // The unlock icon is tinted differently when the current results include a locked folder.
        unlockSearch.setColorFilter(ContextCompat.getColor(getContext(), containsLockedFolder ? R.color.searchWithLockedFolders : R.color.hintGray));
    }

    private void updateSelectionOptions(int selectedCount) {
        // Editing applies to a single item, so the edit button disappears once two or more are
        // selected.
        selectionEdit.setVisibility(selectedCount == 1 ? View.VISIBLE : View.GONE);
        selectionText.setText(activity.getResources().getQuantityString(isSheetResults() ? R.plurals.selectedSheets : R.plurals.selectedFolders,
                selectedCount, selectedCount));
    }

    @Override
    public void dismiss() {
        dismiss(true, false);
    }

    public void realDismiss() {
        if (adapter != null) adapter.cleanup();
        super.dismiss();
    }

    private void selectAndDismiss(boolean wasAdded) {
        dismiss(false, wasAdded);
    }

    private void dismiss(boolean checkLock, boolean wasAdded) {
        // Acts only when the dialog is showing or a sheet was just added, with an adapter and a
        // chosen key. Otherwise it just hides.
        boolean dismiss = true;
        if ((isShowing() || wasAdded) && adapter != null && (selectedKey != null)) {
            // With checkLock on, in app mode, a change of selection to a locked sheet requires
            // unlocking. The dialog stays up until the unlock succeeds, then notifies and hides.
            if (checkLock && !initialSelectedKey.equals(selectedKey) && selectedSheet != null && selectedSheet.isLocked() && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                UnlockDialog.show(activity, new DefaultUnlockListener() {
                    @Override
                    public void onUnlockSuccesful() {
                        selectSheet(selectedSheet, selectedKey, true, false);
                        SheetsDialog.this.hide();
                    }
                });
                dismiss = false;
            } else if (selectedKey != null && !(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && checkLock)) {
                selectSheet(selectedSheet, selectedKey, checkLock, wasAdded);
            }
        }
        if (dismiss) hide();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Called by the adapter's drag handle; starts a drag because long-press dragging is
        // disabled.
        if (ith != null) ith.startDrag(holder);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putString(SELECTED_KEY, selectedKey);
        bundle.putSerializable(SELECTED_KEYS, selectedKeys);
        bundle.putSerializable(FOLDERS, (ArrayList<Sheet>) folders);
        bundle.putSerializable(ENTERING_FOLDERS, enteringFolders);
        bundle.putBoolean(IS_SEARCH_OPEN, isSearchOpen);
        bundle.putBoolean(IS_SHEET_MODE, isSheetMode);
        bundle.putSerializable(CURRENT_FOLDER, currentFolder);
        bundle.putBoolean(IS_RETURNING_FROM_SHEETS, isReturningFromSheets);
        bundle.putBoolean(IS_DIALOG_HIDDEN, isDialogHidden);

        // The open folder's key is saved separately, so a recreated dialog can reopen that folder
        // even though its adapter starts from scratch.
        if (currentFolder != null) {
            bundle.putString(LAST_SELECTED_FOLDER_KEY, currentFolder.getKey());
        }
        return bundle;
    }

    void addFolderToMoveToDialogIfApply(Sheet sheet) {
        // Lets a folder created while MoveToDialog is open show up there as a target.
        if (moveToDialog != null) moveToDialog.addFolder(sheet);
    }

    boolean shouldOpenEdit() {
        return shouldOpenEdit;
    }

    void setShouldOpenEdit(boolean should) {
        shouldOpenEdit = should;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    Sheet getSelectedSheet() {
        return selectedSheet;
    }

    void setSelectedSheet(Sheet selectedSheet) {
        this.selectedSheet = selectedSheet;
    }

    String getSelectedKey() {
        return selectedKey;
    }

    void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    public void setInitialSelectedKey(String initialSelectedKey) {
        // Resets the baseline dismiss compares against, so the host can make the current sheet
        // count as unchanged.
        this.initialSelectedKey = initialSelectedKey;
    }

    /**
     * RecyclerView subclass that records a non-fatal exception each time findChildViewUnder is
     * called, then returns the normal hit-test result.
     */
    private static class DummyView extends RecyclerView {

        DummyView(Context context) {
            super(context);
        }

        @Override
        public View findChildViewUnder(float x, float y) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("ItemTouchHelper.attachToRecyclerView(null)"));
            return super.findChildViewUnder(x, y);
        }
    }

    @Override
    public void show() {
        try {
            // hide() sets avoidShowingDialog. The first show() after a hide is swallowed and only
            // clears the flag, and the next show() displays the dialog. clearAvoidShowingDialog()
            // clears the flag ahead of time.
            if (!avoidShowingDialog) {
                super.show();
                isDialogHidden = false;
                // On a real show, the adapter is given the current choice and the scroll and
                // possible edit screen are posted until after layout.
                if (adapter != null) {
                    adapter.updateSelectedSheet(selectedSheet, selectedKey);
                }
                if (recyclerView != null) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToSelectedSheet();
                            openEditIfApply();
                        }
                    });
                }
            } else {
                isDialogHidden = true;
                avoidShowingDialog = false;
            }
        } catch (Exception e) {
            // Any exception thrown while showing is recorded with the uid and swallowed, so the
            // dialog simply stays unshown.
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("SheetsDialog.show(): Uid: " + FirebaseUtils.getUid() + ". " + e.getMessage()));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is read before the superclass restore, which may show the dialog again. If the
        // dialog was hidden it is hidden again at once, and the next show() is swallowed.
        boolean isDialogHidden = savedInstanceState.getBoolean(IS_DIALOG_HIDDEN);
        super.onRestoreInstanceState(savedInstanceState);
        if (isDialogHidden) {
            hide();
            avoidShowingDialog = true;
            this.isDialogHidden = true;
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Hiding ends the edit-on-open mode and the back-from-sheets state, so a later show starts
        // from the remembered folder without reopening the edit screen.
        shouldOpenEdit = false;
        isDialogHidden = true;
        avoidShowingDialog = true;
        isReturningFromSheets = false;
    }

    @Override
    protected void adjustWidthAndHeight(WindowManager.LayoutParams params) {
        // In portrait outside multi-window, the window fills the width and 75% of the display
        // height, so a 2000 px tall display gives 1500 px. Otherwise the full-dialog theme's size
        // is kept.
        if (!Utils.isInLandscape(activity) && !Utils.isInMultiWindowMode(activity)) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            params.height = (int) (displayMetrics.heightPixels * 0.75);
        }
    }

    boolean isDialogHidden() {
        return isDialogHidden;
    }

    void clearAvoidShowingDialog() {
        // Lets the host make the next show() display the dialog, not consume the flag.
        this.avoidShowingDialog = false;
    }

    public boolean isAvoidShowingDialog() {
        return avoidShowingDialog;
    }

    @Override
    int getLayoutRes() {
        return R.layout.sheets_dialog;
    }
}
