/*
 * Creates a new sheet or edits an existing one: the user types a name, picks a parent folder from
 * a popup, toggles a lock and picks an icon, and confirming fills the Sheet and hands it to the
 * add or the edit listener. Which constructor is used sets the mode. The current choices live in
 * view tags: the folder name view holds the folder key, the icon chooser holds the lowercase icon
 * name, and the lock icon holds the locked or unlocked drawable id. Saving and state saving read
 * back from those tags. Turning the lock on, or moving the sheet into a locked folder, first goes
 * through UnlockDialog.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Icon;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SheetDialog extends AbstractDialog implements View.OnClickListener {

    /**
     * Key of the edited sheet, null in add mode; passed to the edit listener and compared with the
     * stored selected-sheet key in save.
     */
    private String sheetKey;
    /**
     * Folder key shown when the dialog first opened; onPositiveClick only checks a folder's lock
     * when the selection differs from it. Survives recreation through the saved bundle.
     */
    private String initialFolderKey;
    /**
     * Stays null in add mode until onCreate creates an empty Sheet, so code after that point can
     * use it freely.
     */
    private Sheet sheet;
    private boolean isNewSheet;
    /**
     * Each constructor sets one listener and nulls the other; save takes the add path whenever
     * addListener is non-null.
     */
    private OnAddListener addListener;
    private OnEditListener editListener;
    private Activity activity;
    private EditText name;
    /**
     * Folder entries for the popup; the first one is preselected on a fresh start, and addFolder
     * appends to it.
     */
    private List<Sheet> folders;
    private boolean isPremium;
    private FragmentManager fm;
    private TextView folderName;
    private ImageView chooseSheetIcon;
    private ImageView sheetIcon;
    private ImageView folderIcon;
    private ImageView lockingIcon;
    /**
     * Sheet count given by the caller, compared with Utils.getMaxSheets() in shouldBePremiumSheet.
     */
    private int sheetsCount;
    /**
     * True once the user has passed UnlockDialog here, or when editing a sheet that was already
     * locked, so locking again needs no prompt.
     */
    private boolean alreadyUnlocked;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_FOLDER_SELECTED = "lastFolderSelected";
    private static final String INITIAL_FOLDER_KEY = "initialFolderKey";
    private static final String ALREADY_UNLOCKED = "alreadyUnlocked";
    private static final String LAST_ICON_SELECTED = "lastIconSelected";
    private static final String IS_SHEET_LOCKED = "isSheetLocked";

    @Override
    int getLayoutRes() {
        return R.layout.sheet_dialog;
    }

    SheetDialog(FragmentManager fm, Activity activity, OnAddListener listener, List<Sheet> folders, int sheetsCount) {
        // Landscape and multi-window use the full dialog theme; otherwise 0 is passed as the
        // theme.
        super(activity, (Utils.isInLandscape(activity) || Utils.isInMultiWindowMode(activity))
                ? ThemeUtils.getFullDialogTheme() : 0);
        this.addListener = listener;
        this.editListener = null;
        this.activity = activity;
        this.isNewSheet = true;
        this.folders = folders;
        this.fm = fm;
        this.sheetsCount = sheetsCount;
    }

    SheetDialog(FragmentManager fm, Activity activity, Sheet sheet, String key,
                OnEditListener listener, List<Sheet> folders, int sheetsCount) {
        super(activity, (Utils.isInLandscape(activity) || Utils.isInMultiWindowMode(activity))
                ? ThemeUtils.getFullDialogTheme() : 0);
        this.sheet = sheet;
        this.sheetKey = key;
        this.addListener = null;
        this.editListener = listener;
        this.activity = activity;
        this.isNewSheet = false;
        this.folders = folders;
        this.fm = fm;
        this.sheetsCount = sheetsCount;
    }

    @Override
    Activity getActivity() {
        return this.activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; the folder popup, updateIcon, save and shouldBePremiumSheet all use this
        // cached value.
        this.isPremium = Utils.isPremium();
        int textColor = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());
        sheetIcon = findViewById(R.id.sheetIcon);
        sheetIcon.setColorFilter(textColor);
        chooseSheetIcon = findViewById(R.id.chooseSheetIcon);
        chooseSheetIcon.setColorFilter(textColor);
        TextView chooseSheetIconText = findViewById(R.id.chooseSheetIconText);
        chooseSheetIconText.setTextColor(textColor);
        ImageView chooseSheetIconArrowIcon = findViewById(R.id.chooseSheetIconArrowIcon);
        chooseSheetIconArrowIcon.setColorFilter(textColor);
        folderIcon = findViewById(R.id.folderIcon);
        ImageView folderArrowIcon = findViewById(R.id.folderArrowIcon);
        folderName = findViewById(R.id.folderName);
        folderArrowIcon.setColorFilter(textColor);
        View chooseSheetIconContainer = findViewById(R.id.chooseSheetIconContainer);
        chooseSheetIconContainer.setOnClickListener(this);
        lockingIcon = findViewById(R.id.lockingIcon);
        // Defaults the lock tag to the unlocked drawable id, because the lock state is only ever
        // read from this tag. Edit mode then overwrites it with the sheet's own state.
        lockingIcon.setTag(R.drawable.unlocked);
        if (!isNewSheet) {
            int resLocking = this.sheet.isLocked() ? R.drawable.locked : R.drawable.unlocked;
            lockingIcon.setImageResource(resLocking);
            lockingIcon.setTag(resLocking);
        }
        lockingIcon.setOnClickListener(this);
        int folderLockedRes = R.drawable.folder_locked;
        // Fresh start. The tag is set before the updateIcon calls in both branches because
        // updateIcon reads it to choose the locked or unlocked icon variant.
        if (savedInstanceState == null) {
            // The first entry is preselected; its icon is one of four drawables, chosen by main
            // folder and lock state.
            Sheet folderPreselected = folders.get(0);
            updateSelectedFolder(folderPreselected.getKey(), folderPreselected.getName(),
                    ContextCompat.getDrawable(activity, folderPreselected.isMainFolder()
                            ? (folderPreselected.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main)
                            : (folderPreselected.isLocked() ? folderLockedRes : R.drawable.folder)));
            // Taken back from the tag that updateSelectedFolder just wrote.
            initialFolderKey = folderName.getTag().toString();
            alreadyUnlocked = (!isNewSheet && sheet.isLocked());
            // New sheets, and sheets without a stored icon, start with the FILE_DOCUMENT icon.
            Icon iconSelected = (sheet == null || sheet.getIcon() == null) ? Icon.FILE_DOCUMENT
                    : Icon.findByName(sheet.getIcon());
            updateIcon(iconSelected);
        } else {
            initialFolderKey = savedInstanceState.getString(INITIAL_FOLDER_KEY);
            alreadyUnlocked = savedInstanceState.getBoolean(ALREADY_UNLOCKED);
            int resLocking = savedInstanceState.getBoolean(IS_SHEET_LOCKED)
                    ? R.drawable.locked : R.drawable.unlocked;
            lockingIcon.setImageResource(resLocking);
            lockingIcon.setTag(resLocking);
            Sheet lastFolderSelected = (Sheet) savedInstanceState.getSerializable(LAST_FOLDER_SELECTED);
            // Null when the selected key was not in folders at save time; the folder views are
            // then left as they are.
            if (lastFolderSelected != null) {
                if (lastFolderSelected.isMainFolder()) {
                    updateSelectedFolder(lastFolderSelected.getKey(), lastFolderSelected.getName(),
                            ContextCompat.getDrawable(activity,
                                    lastFolderSelected.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main));
                } else {
                    updateSelectedFolder(lastFolderSelected.getKey(), lastFolderSelected.getName(),
                            ContextCompat.getDrawable(activity, lastFolderSelected.isLocked() ?
                                    folderLockedRes : R.drawable.folder));

                }
            }
            updateIcon(Icon.findByName(savedInstanceState.getString(LAST_ICON_SELECTED)));
        }
        final ViewGroup folderContainer = findViewById(R.id.folderContainer);
        folderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(),
                        ThemeUtils.getPopupMenuStyleRes());
                PopupMenu popup = new PopupMenu(ctw, folderContainer);
                Menu menu = popup.getMenu();
                boolean foldersFound = false;
                // Skips entries that are not folders; free users only see the main folder.
                for (Sheet folder : folders) {
                    // Free users can only pick the main folder
                    boolean isNonMainFolderOfFreeUser =
                            !folder.isMainFolder() && !isPremium;
                    if (!folder.isFolder() || isNonMainFolderOfFreeUser) {
                        continue;
                    }
                    // Tracks whether any folder made it into the menu, for the report below.
                    foldersFound = true;
                    final MenuItem mi = menu.add(StrUtils.fromHtml("<font face='sans-serif-medium' color='" +
                            StrUtils.getColorStringFromRes(getContext(), ThemeUtils.getColorPrimaryRes())
                            + "'>" + folder.getName() + "</font>"));
                    if (folder.isMainFolder()) {
                        mi.setIcon(folder.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main);
                    } else {
                        mi.setIcon(folder.isLocked() ? R.drawable.folder_locked : R.drawable.folder);
                    }
                    // The folder key travels in the item's Intent. The click handler treats an
                    // item with an Intent as a folder and one without as the new-folder entry.
                    Intent intent = new Intent();
                    intent.putExtra("folder_key", folder.getKey());
                    mi.setIntent(intent);
                    // mutate() gives this item its own drawable state, so the tint does not spread
                    // to other users of the same drawable.
                    mi.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(),
                            ThemeUtils.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);
                }
                // With no folder item added, a non-fatal exception carrying the user id is
                // recorded to Crashlytics; the menu still shows the new-folder entry.
                if (!foldersFound) {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                            "SheetDialog - There aren't folders in folders menu. User: " + FirebaseUtils.getUid()));
                }
                // New-folder entry, styled small, bold, gray and uppercased with Locale.US so the
                // case change does not depend on the device locale.
                final MenuItem miNewFolder = menu.add(StrUtils.fromHtml("<small>" +
                        "<font color='" + StrUtils.getColorStringFromRes(getContext(), R.color.mediumGray) +
                        "'><b>" + getContext().getString(R.string.newFolder)
                        .toUpperCase(Locale.US) + "</b></font></small>"));
                miNewFolder.setIcon(R.drawable.folder_plus);
                miNewFolder.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(),
                        R.color.mediumGray), PorterDuff.Mode.SRC_ATOP);
                Utils.showPopupIcons(popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getIntent() != null) {
                            String key = item.getIntent().getStringExtra("folder_key");
                            updateSelectedFolder(key, item.getTitle(), item.getIcon());
                        } else {
                            // Premium users open the folder creation fragment, but only if one is
                            // not already shown under "folderAdd"; free users get the premium
                            // dialog instead.
                            if(isPremium) {
                                if (fm.findFragmentByTag("folderAdd") == null) {
                                    TrackUtils.sendEvent("folder_new");
                                    FolderDialogFragment.newAdd(null).show(fm, "folderAdd");
                                }
                            } else {
                                new PremiumDialog(activity, R.id.featureFolders).show();
                            }
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        this.name = findViewById(R.id.name);
        name.setTextColor(textColor);
        int textColorHint = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorHintRes());
        name.setHintTextColor(textColorHint);
        name.setFocusable(true);
        // Gaining focus forces the soft keyboard to stay visible.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        final TextView title = findViewById(R.id.title);
        if (this.sheet == null) {
            sheet = new Sheet();
            title.setText(getContext().getString(R.string.newSheet));
        } else {
            title.setText(getContext().getString(R.string.editSheet));
        }
        ImageView premiumIcon = findViewById(R.id.premiumIcon);
        // The badge shows only when shouldBePremiumSheet holds; tapping it explains what a premium
        // sheet is.
        premiumIcon.setVisibility(shouldBePremiumSheet() ? View.VISIBLE : View.GONE);
        premiumIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showMessage(getActivity(), getActivity().getString(R.string.premiumSheet),
                        getActivity().getString(R.string.premiumSheetMsg));
            }
        });
        if (isNewSheet) {
            name.requestFocus();
        }
        final View menuIcon = findViewById(R.id.menuIcon);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(),
                        ThemeUtils.getPopupMenuStyleRes());
                PopupMenu popup = new PopupMenu(ctw, menuIcon);
                Menu menu = popup.getMenu();
                activity.getMenuInflater().inflate(R.menu.sheet_menu, menu);
                Utils.showPopupIcons(popup);
                ThemeUtils.setMenuIconsColor(menu);
                // Delete is hidden for new sheets, so the delete path only runs in edit mode,
                // where the edit listener was supplied.
                if (isNewSheet) {
                    MenuItem miDelete = menu.findItem(R.id.action_delete);
                    miDelete.setVisible(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_delete:
                                DialogUtils.showConfirm(activity, getContext().getString(R.string.deleteSheet),
                                        getContext().getString(R.string.deleteSheetConfirmationMsg,
                                                StrUtils.getDeletePermanentlyWithBoldItalic(getContext()),
                                                StrUtils.getTextBoldItalic(sheet.getName())), true,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TrackUtils.sendEvent("sheet_edit_deleted");
                                                // The listener receives the sheet and its key, and
                                                // the dialog closes without saving the edits.
                                                editListener.onSheetDelete(sheet, sheetKey);
                                                dismiss();
                                            }
                                        });
                                break;
                            case R.id.action_details:
                                TrackUtils.sendEvent(isNewSheet ? "sheet_new_details" : "sheet_edit_details");
                                // The author line appears only when an owner name is set and
                                // non-empty.
                                if (sheet.getOwnerName() != null && !sheet.getOwnerName().isEmpty()) {
                                    DialogUtils.showMessage(activity, getContext()
                                            .getString(R.string.sheetDetails), getContext()
                                            .getString(R.string.detailInfoWithAuthor,
                                                    Utils.getDateRelativeString(sheet.getCreated()),
                                                    Utils.getDateRelativeString(sheet.getEdited()),
                                                    sheet.getOwnerName()));
                                } else {
                                    DialogUtils.showMessage(activity, getContext()
                                            .getString(R.string.sheetDetails), getContext()
                                            .getString(R.string.detailInfo,
                                                    Utils.getDateRelativeString(sheet.getCreated()),
                                                    Utils.getDateRelativeString(sheet.getEdited())));
                                }
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        name.setText(this.sheet.getName());
        // Puts the cursor after the existing name.
        name.setSelection(name.getText().length());
        // New sheets get created and edited times now; save updates the edited time again.
        if (isNewSheet) {
            this.sheet.setCreated(Utils.getTime());
            this.sheet.setEdited(Utils.getTime());
        }
        FirebaseUser user = FirebaseUtils.getUser();
        // Ownership is assigned only when the sheet has none and a user is signed in.
        if (user != null && this.sheet.getOwner() == null) {
            this.sheet.setOwner(user.getUid());
            this.sheet.setOwnerName(user.getDisplayName());
        }
    }

    /**
     * Example: if getMaxSheets returned 5 and sheetsCount were 5, a premium user's new sheet gives
     * true, while a free user's new sheet gives false. An edited sheet stays premium only if it
     * was premium and the count is still at or above the limit.
     */
    private boolean shouldBePremiumSheet() {
        boolean maxSheetsReachedForFreeGroup = sheetsCount >= Utils.getMaxSheets();
        boolean isPremiumNewSheet = isPremium && isNewSheet;
        boolean isPremiumSheet = !isNewSheet && sheet.isPremium();
        return maxSheetsReachedForFreeGroup && (isPremiumNewSheet || isPremiumSheet);
    }

    /**
     * The tag is the only record of the selection; onPositiveClick and onSaveInstanceState read
     * the key back from it.
     */
    private void updateSelectedFolder(String key, CharSequence title, Drawable icon) {
        folderIcon.setImageDrawable(icon);
        folderName.setText(title);
        folderName.setTag(key);
    }

    /**
     * Only moving the sheet to a different, locked folder asks for unlocking. An unchanged folder,
     * or a key not found in folders, saves at once. With a prompt, save runs only from the success
     * callback.
     */
    @Override
    protected void onPositiveClick() {
        String folderSelectedKey = folderName.getTag().toString();
        boolean isFolderLocked = false;
        if (!folderSelectedKey.equals(initialFolderKey)) {
            for (Sheet folderBD : folders) {
                if (folderBD.getKey().equals(folderSelectedKey)) {
                    isFolderLocked = folderBD.isLocked();
                    break;
                }
            }
        }
        if (isFolderLocked) {
            UnlockDialog.show(activity, new DefaultUnlockListener(){
                @Override
                public void onUnlockSuccesful() {
                    save(folderSelectedKey);
                }
            });
        } else {
            save(folderSelectedKey);
        }
    }

    /**
     * Compares against the lowercase name format that updateIcon writes into the tag.
     */
    private boolean isCurrentIconDefault() {
        return chooseSheetIcon.getTag().equals(Icon.FILE_DOCUMENT.name().toLowerCase(Locale.US));
    }

    @Override
    public void onClick(View view) {
        // Lets the base class handle its own views first; the switch covers only the icon chooser
        // and the lock toggle.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.chooseSheetIconContainer:
                // Opens the icon picker with the current icon and lock state, unless it is already
                // shown under "iconsDialog".
                if (fm.findFragmentByTag("iconsDialog") == null) {
                    IconsDialogFragment.newInstance(
                            Icon.findByName(chooseSheetIcon.getTag().toString()),
                            lockingIcon.getTag().equals(R.drawable.locked))
                            .show(fm, "iconsDialog");
                }
                break;
            case R.id.lockingIcon:
                int tag = (int)lockingIcon.getTag();
                // Locking needs UnlockDialog unless alreadyUnlocked is set; unlocking happens with
                // no prompt.
                if(R.drawable.unlocked == tag) { // Is unlocked?
                    if(!alreadyUnlocked) {
                        UnlockDialog.show(activity, new DefaultUnlockListener(){
                            @Override
                            public void onUnlockSuccesful() {
                                // Remembered so later lock toggles in this dialog skip the prompt.
                                alreadyUnlocked = true;
                                lockingIcon.setImageResource(R.drawable.locked);
                                lockingIcon.setTag(R.drawable.locked);
                                // Only the default icon is redrawn, so its drawable matches the
                                // new lock state that updateIcon reads from the tag.
                                if(isCurrentIconDefault()) {
                                    updateIcon(Icon.FILE_DOCUMENT);
                                }
                            }
                        });
                    } else {
                        lockingIcon.setImageResource(R.drawable.locked);
                        lockingIcon.setTag(R.drawable.locked);
                        if(isCurrentIconDefault()) {
                            updateIcon(Icon.FILE_DOCUMENT);
                        }
                    }
                } else {
                    lockingIcon.setImageResource(R.drawable.unlocked);
                    lockingIcon.setTag(R.drawable.unlocked);
                    if(isCurrentIconDefault()) {
                        updateIcon(Icon.FILE_DOCUMENT);
                    }
                }
                break;
        }
    }

    /**
     * A blank or whitespace-only name shows a message and leaves the dialog open. Otherwise it
     * copies the dialog state into the sheet, hands it to the matching listener and dismisses.
     */
    private void save(String key) {
        if (name.getText().toString().trim().isEmpty()) {
            DialogUtils.showMessage(activity, getContext().getString(R.string.emptySheetName),
                    getContext().getString(R.string.insertNameSheetMsg));
        } else {
            sheet.setIsPremium(shouldBePremiumSheet());
            boolean wasSheetLocked = sheet.isLocked();
            // The lock flag is taken from the lock icon's tag; a change from the stored value
            // sends a tracking event.
            sheet.setIsLocked((int)lockingIcon.getTag() == R.drawable.locked);
            if(wasSheetLocked != sheet.isLocked()) {
                TrackUtils.sendEvent("sheet_locking_changed");
            }
            sheet.setName(name.getText().toString());
            sheet.setEdited(Utils.getTime());
            String currentIcon = sheet.getIcon();
            // The icon comes from the picker only for premium users or new sheets; a free user
            // editing a sheet keeps its stored icon.
            if (isPremium || addListener != null) {
                sheet.setIcon(chooseSheetIcon.getTag().toString());
            }
            // Usage counts are updated when a premium user gives an icon-less sheet a non-default
            // icon, or when an existing icon changed.
            if((isPremium && currentIcon == null &&
                    !sheet.getIcon().equals(Icon.FILE_DOCUMENT.name().toLowerCase(Locale.US))) ||
                    (currentIcon != null && !currentIcon.equals(sheet.getIcon()))) {
                Utils.updateSheetIconsUsage(currentIcon, sheet.getIcon());
            }
            if (addListener != null) {
                // New sheets are ordered by creation time. newOrder is the folder key, "_" and the
                // padded time, for example "f1_" followed by the padded value, and tabOrder starts
                // at 1.
                sheet.setOrder(Utils.getTime());
                sheet.setNewOrder(key + "_" + Utils.getPaddingNumber(Utils.getTime()));
                sheet.setParentFolderKey(key);
                sheet.setTabOrder(1L);
                addListener.onSheetAdd(sheet);
            } else {
                SharedPreferences prefs = Utils.getSharedPreferences();
                String keySheetSelected = prefs.getString("sheetSelectedKey", null);
                // If the edited sheet is the one stored as selected, its lock state and folder key
                // are mirrored into preferences.
                if (sheetKey.equals(keySheetSelected)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isSheetSelectedLocked", sheet.isLocked());
                    editor.putString("sheetSelectedFolderKey", key);
                    editor.apply();
                }
                // Moving to another folder swaps the key prefix of newOrder and keeps its suffix,
                // so the sheet keeps its relative position in the new folder.
                if(!key.equals(sheet.getParentFolderKey())) {
                    sheet.setNewOrder(key + "_" + sheet.getNewOrderWithoutKey());
                }
                sheet.setParentFolderKey(key);
                // Home screen widget info is refreshed with the new name, icon and lock state
                // before the edit listener runs.
                Utils.updateSheetWidgetInfoIfApply(activity, sheetKey, sheet.getName(),
                        sheet.getIcon(), sheet.isLocked());
                editListener.onSheetEdit(sheet, sheetKey);
            }
            TrackUtils.sendEvent(isNewSheet ? "sheet_new_saved" : "sheet_edit_saved");
            dismiss();
        }
    }

    /**
     * Entries that are not folders are ignored. A folder is appended to the popup list and becomes
     * the selection, always with an unlocked icon.
     */
    void addFolder(Sheet folder) {
        if (folder.isFolder()) {
            folders.add(folder);
            updateSelectedFolder(folder.getKey(), folder.getName(),
                    ContextCompat.getDrawable(activity, folder.isMainFolder() ?
                            R.drawable.folder_main : R.drawable.folder));
        }
    }

    /**
     * Receives the fully filled new sheet from save.
     */
    interface OnAddListener {
        void onSheetAdd(Sheet newSheet);
    }

    /**
     * Receives the sheet and its key, either after save or after a confirmed delete.
     */
    interface OnEditListener {
        void onSheetEdit(Sheet editedSheet, String key);

        void onSheetDelete(Sheet deletedSheet, String key);
    }

    /**
     * Free users always get FILE_DOCUMENT, whatever is passed in. The drawable depends on the icon
     * name and the current lock tag, and the tag stores the lowercase name that the icon picker,
     * state saving and save read back.
     */
    void updateIcon(Icon icon) {
        if (!isPremium) {
            icon = Icon.FILE_DOCUMENT;
        }
        // The null check covers a lock icon whose tag was never set.
        boolean isLocked = lockingIcon.getTag() != null && lockingIcon.getTag().equals(R.drawable.locked);
        int drawableRes = Utils.getIconImageRes(icon.name(), isLocked);
        sheetIcon.setImageResource(drawableRes);
        chooseSheetIcon.setImageResource(drawableRes);
        chooseSheetIcon.setTag(icon.name().toLowerCase(Locale.US));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        Sheet folderSelected = null;
        String folderKeySelected = folderName.getTag().toString();
        // Finds the Sheet for the selected key; it stays null if the key is not in folders, and
        // restoring then skips the folder.
        for(Sheet folder: folders) {
            if(folder.getKey().equals(folderKeySelected)) {
                folderSelected = folder;
                break;
            }
        }
        bundle.putBoolean(ALREADY_UNLOCKED, alreadyUnlocked);
        bundle.putSerializable(LAST_FOLDER_SELECTED, folderSelected);
        bundle.putString(INITIAL_FOLDER_KEY, initialFolderKey);
        bundle.putString(LAST_ICON_SELECTED, chooseSheetIcon.getTag().toString());
        bundle.putBoolean(IS_SHEET_LOCKED, (int)lockingIcon.getTag() == R.drawable.locked);
        return bundle;
    }

    @Override
    public void dismiss() {
        // Hides the keyboard from the name field before the dialog closes, on every dismiss path.
        Utils.hideKeyboard(activity, name);
        super.dismiss();
    }

}
