/*
 * Creates or edits a folder, a Sheet marked as a folder: the user types a name, toggles a lock,
 * and can view details or delete through a popup menu. The constructor used fixes the mode; add
 * mode reports to OnAddListener and edit mode reports to OnEditListener. The lock state lives in
 * the locking icon's tag, which holds the drawable resource currently shown, and both saving and
 * state restore read it. Turning the lock on requires a successful UnlockDialog once per dialog,
 * unless the folder was already locked when editing began; alreadyUnlocked tracks this.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseUser;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

public class FolderDialog extends AbstractDialog implements View.OnClickListener {

    /**
     * Bundle keys for the two values that survive recreation: whether locking is allowed without
     * asking again, and the lock state currently shown.
     */
    private static final String ALREADY_UNLOCKED = "alreadyUnlocked";
    private static final String IS_FOLDER_LOCKED = "isFolderLocked";

    private Activity activity;

    private OnAddListener addListener;
    private OnEditListener editListener;

    /**
     * When true, switching the lock on skips UnlockDialog. It is set when editing an already
     * locked folder or after one successful unlock.
     */
    private boolean alreadyUnlocked;
    private boolean isNewFolder;
    /**
     * Null in add mode until onCreate creates an empty Sheet to fill.
     */
    private Sheet folder;
    private String folderKey;
    /**
     * Non-null means the folder is a subfolder. It picks the subfolder titles and is written into
     * the folder on save.
     */
    private String parentFolderKey;

    private ImageView folderIcon;
    private ImageView lockingIcon;
    private EditText name;

    /**
     * Add mode. In landscape or multi-window mode the full-size dialog theme is used; otherwise 0
     * is passed as the theme.
     */
    FolderDialog(Activity activity, String parentFolderKey, OnAddListener addListener) {
        super(activity, Utils.isInLandscape(activity) || Utils.isInMultiWindowMode(activity)
                ? ThemeUtils.getFullDialogTheme() : 0);
        isNewFolder = true;
        this.parentFolderKey = parentFolderKey;
        this.addListener = addListener;
        editListener = null;
        this.activity = activity;
    }

    /**
     * Edit mode for an existing folder identified by folderKey. Only editListener is set, so
     * delete and edit callbacks go there.
     */
    FolderDialog(Activity activity, Sheet folder, String folderKey, String parentFolderKey, OnEditListener editListener) {
        super(activity, Utils.isInLandscape(activity) || Utils.isInMultiWindowMode(activity)
                ? ThemeUtils.getFullDialogTheme() : 0);
        isNewFolder = false;
        this.folder = folder;
        this.folderKey = folderKey;
        this.parentFolderKey = parentFolderKey;
        addListener = null;
        this.editListener = editListener;
        this.activity = activity;
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    int getLayoutRes() {
        return R.layout.folder_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        folderIcon = findViewById(R.id.folderIcon);
        // The folder icon reflects two flags, main folder and locked, giving four drawables; a new
        // folder keeps the layout's default icon.
        if (!isNewFolder) {
            if (folder.isMainFolder()) {
                folderIcon.setImageResource(folder.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main);
            } else folderIcon.setImageResource(folder.isLocked() ? R.drawable.folder_locked : R.drawable.folder);
        }

        lockingIcon = findViewById(R.id.lockingIcon);
        // The tag is always set, so later casts of getTag() to Integer find a value; new folders
        // start unlocked.
        int currentLockedIconResId = R.drawable.unlocked;
        lockingIcon.setTag(currentLockedIconResId);
        if (!isNewFolder) {
            int folderLockedIconResId = folder.isLocked() ? R.drawable.locked : R.drawable.unlocked;
            lockingIcon.setImageResource(folderLockedIconResId);
            lockingIcon.setTag(folderLockedIconResId);
        }
        lockingIcon.setOnClickListener(this);

        // On first creation only an existing locked folder may be relocked without asking. On
        // recreation the saved lock state overrides the folder's own, and both icons are redrawn
        // to match it.
        if (savedInstanceState == null) {
            alreadyUnlocked = !isNewFolder && folder.isLocked();
        } else {
            if (savedInstanceState.getBoolean(IS_FOLDER_LOCKED)) currentLockedIconResId = R.drawable.locked;
            boolean locked = currentLockedIconResId == R.drawable.locked;
            // The isNewFolder check comes first because folder is still null for a new folder at
            // this point.
            folderIcon.setImageResource(!isNewFolder && folder.isMainFolder()
                    ? (locked ? R.drawable.folder_main_locked : R.drawable.folder_main) : (locked ? R.drawable.folder_locked : R.drawable.folder));
            lockingIcon.setImageResource(currentLockedIconResId);
            lockingIcon.setTag(currentLockedIconResId);
            alreadyUnlocked = savedInstanceState.getBoolean(ALREADY_UNLOCKED);
        }

        name = findViewById(R.id.name);
        name.setHintTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTextColorHintRes()));
        name.setFocusable(true);
        // Asks for the soft keyboard whenever the name field gains focus.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });
        if (parentFolderKey != null) {
            name.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes()));
        }
        TextView title = findViewById(R.id.title);
        // A null folder here means add mode. An empty Sheet is created so the rest of onCreate and
        // onPositiveClick can fill it.
        if (folder == null) {
            folder = new Sheet();
            title.setText(
                    getContext().getString(parentFolderKey != null ? R.string.newSubfolder : R.string.newFolder));
        } else
            title.setText(
                    getContext().getString(parentFolderKey != null ? R.string.editSubfolder : R.string.editFolder));

        if (isNewFolder)
            name.requestFocus();

        final View menuIcon = findViewById(R.id.menuIcon);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), ThemeUtils.getPopupMenuStyleRes());
                PopupMenu popup = new PopupMenu(wrapper, menuIcon);
                Menu menu = popup.getMenu();
                activity.getMenuInflater().inflate(R.menu.folder_menu, menu);
                Utils.showPopupIcons(popup);
                ThemeUtils.setMenuIconsColor(menu);
                // Delete is hidden for a folder that does not exist yet.
                if (isNewFolder) {
                    menu.findItem(R.id.action_delete).setVisible(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_details:
                                TrackUtils.sendEvent(isNewFolder ? "folder_new_details" : "folder_edit_details");
                                // Details show the created and edited times as relative strings,
                                // plus the owner's name when it is non-empty.
                                if (folder.getOwnerName() != null && !folder.getOwnerName().isEmpty()) {
                                    DialogUtils.showMessage(
                                            activity,
                                            getContext().getString(R.string.folderDetails),
                                            getContext().getString(R.string.detailInfoWithAuthor,
                                                    Utils.getDateRelativeString(folder.getCreated()),
                                                    Utils.getDateRelativeString(folder.getEdited()),
                                                    folder.getOwnerName()));
                                } else {
                                    DialogUtils.showMessage(
                                            activity,
                                            getContext().getString(R.string.folderDetails),
                                            getContext().getString(R.string.detailInfo,
                                                    Utils.getDateRelativeString(folder.getCreated()),
                                                    Utils.getDateRelativeString(folder.getEdited())));
                                }
                                break;
                            case R.id.action_delete:
                                // The main folder can never be deleted; the user gets a denial
                                // message instead of a confirmation.
                                if (folder.isMainFolder()) {
                                    DialogUtils.showMessage(
                                            activity,
                                            activity.getString(R.string.actionDenied),
                                            activity.getString(R.string.deletingMainFolderMsg));
                                } else DialogUtils.showConfirm(
                                        activity,
                                        getContext().getString(R.string.deleteFolder),
                                        getContext().getString(R.string.deleteFolderConfirmationMsg,
                                                StrUtils.getDeletePermanentlyWithBoldItalic(getContext()),
                                                StrUtils.getTextBoldItalic(folder.getName())),
                                        true,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deletion goes through editListener, which is set
                                                // here because delete is only visible in edit mode.
                                                // The dialog closes afterwards.
                                                TrackUtils.sendEvent("folder_edit_deleted");
                                                editListener.onFolderDelete(folder, folderKey);
                                                dismiss();
                                            }
                                        });
                                break;
                        }
                        // Returning false reports the menu item as not consumed by this listener.
                        return false;
                    }
                });
                popup.show();
            }
        });

        // The cursor is placed at the end of the existing name, so typing appends to it.
        name.setText(folder.getName());
        name.setSelection(name.getText().length());

        // A new folder gets creation and edit times of now when the dialog is created;
        // onPositiveClick later refreshes the edit time.
        if (isNewFolder) {
            folder.setCreated(Utils.getTime());
            folder.setEdited(Utils.getTime());
        }
        // A signed-in user becomes owner only of a folder that has no owner yet, so an existing
        // owner is kept.
        FirebaseUser user = FirebaseUtils.getUser();
        if (user != null && folder.getOwner() == null) {
            folder.setOwner(user.getUid());
            folder.setOwnerName(user.getDisplayName());
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        savedInstanceState.putBoolean(ALREADY_UNLOCKED, alreadyUnlocked);
        // Saves the lock state as shown by the icon, not the folder's stored value, so an unsaved
        // toggle survives recreation.
        boolean isFolderLocked = R.drawable.locked == (Integer) lockingIcon.getTag();
        savedInstanceState.putBoolean(IS_FOLDER_LOCKED, isFolderLocked);
        return savedInstanceState;
    }

    @Override
    public void dismiss() {
        // Hides the keyboard tied to the name field before the window goes away.
        Utils.hideKeyboard(activity, name);
        super.dismiss();
    }

    @Override
    protected void onPositiveClick() {
        // A name that is empty after trimming is rejected with a message and the dialog stays
        // open. Trimming is used only for this check; the text stored later is the input as typed.
        if (name.getText().toString().trim().isEmpty()) {
            DialogUtils.showMessage(activity, getContext().getString(R.string.emptyFolderName),
                    getContext().getString(R.string.insertNameFolderMsg));
        } else {
            boolean wasLocked = folder.isLocked();
            // The lock state comes from the icon tag, and a change from the stored value is
            // tracked as an event.
            folder.setIsLocked(R.drawable.locked == (Integer) lockingIcon.getTag());
            if (wasLocked != folder.isLocked())
                TrackUtils.sendEvent("folder_locking_changed");
            folder.setIsFolder(true);
            folder.setName(name.getText().toString());
            folder.setEdited(Utils.getTime());
            folder.setParentFolderKey(parentFolderKey);
            // Add mode also sets the order to the current time, so a folder added later gets a
            // larger order value. Edit mode keeps the existing order.
            if (addListener != null) {
                folder.setOrder(Utils.getTime());
                addListener.onFolderAdd(folder);
            } else editListener.onFolderEdit(folder, folderKey);
            TrackUtils.sendEvent(isNewFolder ? "folder_new_saved" : "folder_edit_saved");
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.lockingIcon:
                // Going from unlocked to locked needs UnlockDialog unless alreadyUnlocked is set,
                // so after one success later relocks in the same dialog don't ask again. Going
                // from locked to unlocked never asks.
                if (R.drawable.unlocked == (Integer) lockingIcon.getTag()) {
                    if (!alreadyUnlocked) {
                        UnlockDialog.show(activity, new DefaultUnlockListener() {
                            @Override
                            public void onUnlockSuccesful() {
                                // The icons switch only inside this success callback, so without a
                                // successful unlock the lock stays off.
                                alreadyUnlocked = true;
                                folderIcon.setImageResource(folder.isMainFolder()
                                        ? R.drawable.folder_main_locked : R.drawable.folder_locked);
                                lockingIcon.setImageResource(R.drawable.locked);
                                lockingIcon.setTag(R.drawable.locked);
                            }
                        });
                    } else {
                        folderIcon.setImageResource(folder.isMainFolder()
                                ? R.drawable.folder_main_locked : R.drawable.folder_locked);
                        lockingIcon.setImageResource(R.drawable.locked);
                        lockingIcon.setTag(R.drawable.locked);
                    }
                } else {
                    folderIcon.setImageResource(folder.isMainFolder() ? R.drawable.folder_main : R.drawable.folder);
                    lockingIcon.setImageResource(R.drawable.unlocked);
                    lockingIcon.setTag(R.drawable.unlocked);
                }
                break;
        }
    }

    interface OnAddListener {

        void onFolderAdd(Sheet folder);
    }

    interface OnEditListener {

        void onFolderDelete(Sheet folder, String folderKey);

        void onFolderEdit(Sheet folder, String folderKey);
    }
}
