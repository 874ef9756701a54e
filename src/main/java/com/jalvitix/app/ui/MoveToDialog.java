/*
 * Lets the user pick a destination folder for a group of sheets, then rewrites each sheet's parent
 * folder key and order in the Firebase Realtime Database. The static show factory stores the
 * activity, sheet list, selected keys and listener before the dialog is created, so onCreate can
 * use them. Tapping the folder field opens a popup listing the folders at the current level.
 * Choosing a folder descends into it and reopens the popup, and "back" climbs using the
 * enteringFolderKeys map. The positive button works only once a folder key is set; it runs move,
 * first asking for unlock if that folder is locked.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MoveToDialog extends AbstractDialog {

    // Maps each entered folder key to its parent key so "back" can walk up the hierarchy.
    private final HashMap<String, String> enteringFolderKeys = new HashMap<>();
    private ImageView folderIcon;
    private TextView folderName;
    private TextView positiveButton;
    /**
     * Folder level the popup is showing; null means the top level, where only folders without a
     * parent are listed.
     */
    private String currentFolderKey;
    /**
     * Parent of the current level, which becomes the current level when "back" is chosen.
     */
    private String currentParentFolderKey;
    /**
     * Keys of the sheets being moved; folders whose key is in this list appear disabled in the
     * popup.
     */
    private List<String> sheetsKeys;
    /**
     * Every sheet, folders included, used both to build the popup and to look up lock state;
     * addFolder appends to it, so it must be a mutable list.
     */
    private List<Sheet> files;
    private FragmentManager fm;
    private OnSheetsMovedListener listener;
    /**
     * Called once per move with the chosen folder key and whether the sheet stored as selected in
     * preferences was among those moved.
     */
    interface OnSheetsMovedListener {
        void onSheetsMoved(String newFolderKey, boolean updateDrawer);
    }
    /**
     * Set by showDialog before show(), so it is available in onCreate and in click handlers.
     */
    private Activity activity;
    private MoveToDialog(Context context) {
        super(context);
    }
    private MoveToDialog(Context context, int styleRes) {
        super(context, styleRes);
    }
    @Override
    int getLayoutRes() {
        return R.layout.move_to_dialog;
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int textColorRes = ThemeUtils.getTextColorRes();
        int color = ContextCompat.getColor(getContext(), textColorRes);

        folderIcon = findViewById(R.id.folderIcon);
        ImageView arrowIcon = findViewById(R.id.folderArrowIcon);
        folderName = findViewById(R.id.folderName);

        arrowIcon.setColorFilter(color);

        positiveButton = findViewById(R.id.positiveButton);
        positiveButton.setEnabled(false);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mediumGrayTransparent));

        // Premium status is read once here and passed unchanged to every reopening of the popup.
        final boolean isPremium = Utils.isPremium();

        // An empty key means "no folder chosen". It keeps the positive button disabled and the
        // icon hidden, and it is what the folderName tag holds until a folder is entered.
        updateSelectedFolder("", getContext().getString(R.string.selectFolder), null);

        final ViewGroup folderContainer = findViewById(R.id.folderContainer);
        folderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFoldersPopup(folderContainer, isPremium);
            }
        });
        TextView title = findViewById(R.id.title);
        // The plural title depends on how many sheets are being moved, e.g. 3 keys picks the
        // "other" form with 3 filled in.
        title.setText(activity.getResources().getQuantityString(R.plurals.moveSheetsTo, sheetsKeys.size(), sheetsKeys.size()));
    }

    /**
     * Rebuilds the whole menu on every call from files, filtered to the current level, then adds
     * the new-folder, optional back and close items.
     */
    private void showFoldersPopup(final ViewGroup viewGroup, final boolean isPremium) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), ThemeUtils.getPopupMenuStyleRes());
        final PopupMenu popupMenu = new PopupMenu(wrapper, viewGroup);
        Menu menu = popupMenu.getMenu();
        for (Sheet sheet : files) {
            if (sheet.isFolder()) {
                // A folder belongs to this level when both it and the current level are top level
                // (null parent), or when its parent key equals the current key.
                if ((currentFolderKey == null && sheet.getParentFolderKey() == null) || (currentFolderKey != null && currentFolderKey.equals(sheet.getParentFolderKey()))) {
                    // Non-premium users see only main folders; other folders are skipped entirely
                    // rather than shown disabled.
                    if (!isPremium && !sheet.isMainFolder()) {
                        continue;
                    }
                    // A folder that is itself being moved is shown but disabled, so it cannot be
                    // chosen as its own destination.
                    boolean enabled = !sheetsKeys.contains(sheet.getKey());
                    // Enabled top-level folders use the primary color, enabled nested folders use
                    // the text color, and disabled ones are gray.
                    String colorString = StrUtils.getColorStringFromRes(getContext(), enabled ? sheet.getParentFolderKey() == null ? ThemeUtils.getColorPrimaryRes() : ThemeUtils.getTextColorRes() : R.color.mediumGray);
                    MenuItem menuItem = menu.add(StrUtils.fromHtml("<font face='sans-serif-medium' color='" + colorString + "'>" + sheet.getName() + "</font>"));
                    if (sheet.isMainFolder()) {
                        menuItem.setIcon(sheet.isLocked() ? R.drawable.folder_main_locked : R.drawable.folder_main);
                    } else {
                        menuItem.setIcon(sheet.isLocked() ? R.drawable.folder_locked : R.drawable.folder);
                    }
                    // The intent only carries the folder's data; the click handler reads these
                    // extras back to tell folders, back and close apart.
                    Intent intent = new Intent();
                    intent.putExtra("is_locked", sheet.isLocked());
                    intent.putExtra("folder_key", sheet.getKey());
                    intent.putExtra("parent_folder_key", sheet.getParentFolderKey());
                    menuItem.setEnabled(enabled);
                    menuItem.setIntent(intent);
                    // mutate() gives this item its own drawable state, so the tint does not spread
                    // to other uses of the same icon resource.
                    menuItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), enabled ? ThemeUtils.getColorPrimaryRes() : R.color.mediumGray), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        // The new-folder item gets no intent, which is how the click handler recognises it. Its
        // label is gray and reads "new subfolder" when inside a folder.
        String colorString = StrUtils.getColorStringFromRes(getContext(), currentFolderKey == null ? ThemeUtils.getColorPrimaryRes() : R.color.mediumGray);
        String text = "<small><font color='" + colorString + "'>" +
                "<b>" + getContext().getString(currentFolderKey == null ? R.string.newFolder : R.string.newSubfolder).toUpperCase(Locale.US) + "</b>" +
                "</font></small>";
        MenuItem menuItem = menu.add(StrUtils.fromHtml(text));
        menuItem.setIcon(R.drawable.folder_plus);
        menuItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);
        // Back is offered only below the top level.
        if (currentFolderKey != null) {
            colorString = StrUtils.getColorStringFromRes(getContext(), ThemeUtils.getColorPrimaryRes());
            text = "<small><font color='" + colorString + "'>" +
                    "<b>" + getContext().getString(R.string.back).toUpperCase(Locale.US) + "</b>" +
                    "</font></small>";
            menuItem = menu.add(StrUtils.fromHtml(text));
            menuItem.setIcon(R.drawable.arrow_left);
            menuItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);
            Intent intent = new Intent();
            intent.putExtra("is_back", true);
            menuItem.setIntent(intent);
        }
        colorString = StrUtils.getColorStringFromRes(getContext(), ThemeUtils.getColorPrimaryRes());
        text = "<small><font color='" + colorString + "'>" +
                "<b>" + getContext().getString(R.string.close).toUpperCase(Locale.US) + "</b>" +
                "</font></small>";
        menuItem = menu.add(StrUtils.fromHtml(text));
        Intent intent = new Intent();
        intent.putExtra("is_close", true);
        menuItem.setIntent(intent);
        Utils.showPopupIcons(popupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // A null intent means the new-folder item; close only dismisses, and a locked
                // folder needs a successful unlock before it is entered.
                if (item.getIntent() != null) {
                    if (item.getIntent().getBooleanExtra("is_close", false)) {
                        popupMenu.dismiss();
                    } else if (item.getIntent().getBooleanExtra("is_locked", false)) {
                        UnlockDialog.show(activity, new DefaultUnlockListener() {
                            @Override
                            public void onUnlockSuccesful() {
                                onFolderItemClick(item, viewGroup, isPremium);
                            }
                        });
                    } else {
                        onFolderItemClick(item, viewGroup, isPremium);
                    }
                } else {
                    if (isPremium) {
                        // The tag check stops a second add-folder fragment from opening on
                        // repeated taps.
                        if (fm.findFragmentByTag("folderAdd") == null) {
                            TrackUtils.sendEvent("folder_new");
                            FolderDialogFragment.newAdd(currentFolderKey).show(fm, "folderAdd");
                        }
                    } else {
                        new PremiumDialog(activity, R.id.featureFolders).show();
                    }
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Going back restores the previous level from the map. Example: entering A (parent null) then
     * B (parent A) leaves {A→null, B→A}, current B and parent A. Back gives current A and parent
     * map.get(A) = null; back again gives current null, the top level.
     */
    private void onFolderItemClick(MenuItem item, ViewGroup viewGroup, boolean isPremium) {
        if (item.getIntent().getBooleanExtra("is_back", false)) {
            currentFolderKey = currentParentFolderKey;
            currentParentFolderKey = enteringFolderKeys.get(currentFolderKey);
        } else {
            currentFolderKey = item.getIntent().getStringExtra("folder_key");
            currentParentFolderKey = item.getIntent().getStringExtra("parent_folder_key");
            enteringFolderKeys.put(currentFolderKey, currentParentFolderKey);
            // Only entering a folder changes the selection; going back leaves the deeper folder
            // selected.
            updateSelectedFolder(currentFolderKey, item.getTitle(), item.getIcon());
        }
        // The popup reopens at the new level after every step, so navigation feels continuous.
        showFoldersPopup(viewGroup, isPremium);
    }

    /**
     * folderKey must be non-null because isEmpty is called on it. The key is stored as the name
     * view's tag, which onPositiveClick and move read back.
     */
    private void updateSelectedFolder(String folderKey, CharSequence folderTitle, Drawable folderIcon) {
        positiveButton.setEnabled(!folderKey.isEmpty());
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), folderKey.isEmpty() ? R.color.mediumGrayTransparent : ThemeUtils.getColorPrimaryRes()));
        if (folderIcon != null) {
            this.folderIcon.setVisibility(View.VISIBLE);
            this.folderIcon.setImageDrawable(folderIcon);
        } else {
            this.folderIcon.setVisibility(View.GONE);
        }
        folderName.setText(folderTitle);
        folderName.setTag(folderKey);
    }

    @Override
    protected void onPositiveClick() {
        // Looks up the chosen folder's lock state with a linear scan; a key that matches no sheet
        // counts as unlocked.
        final String selectedFolderKey = folderName.getTag().toString();
        boolean isLocked = false;
        for (Sheet sheet : files) {
            if (sheet.getKey().equals(selectedFolderKey)) {
                isLocked = sheet.isLocked();
                break;
            }
        }
        if (isLocked) {
            UnlockDialog.show(activity, new DefaultUnlockListener() {
                @Override
                public void onUnlockSuccesful() {
                    move(selectedFolderKey);
                }
            });
        } else {
            move(selectedFolderKey);
        }
    }

    /**
     * For each sheet, writes the new parent key, then reads the sheet once and rewrites new_order
     * as the parent key, an underscore and the sheet's order without its old key. A parent "F1"
     * gives "F1_" plus that suffix.
     */
    private void move(String selectedFolderKey) {
        SharedPreferences sharedPreferences = Utils.getSharedPreferences();
        String sheetSelectedKey = sharedPreferences.getString("sheetSelectedKey", null);
        boolean updateDrawer = false;
        // Read from the same tag as selectedFolderKey, so both hold the same value.
        final String parentFolderKey = folderName.getTag().toString();
        DatabaseReference ref = FirebaseUtils.getRef();
        for (final String key : sheetsKeys) {
            ref.child("user_sheets").child(FirebaseUtils.getUid()).child(key).child("parent_folder_key").setValue(parentFolderKey);
            final DatabaseReference sheetRef = ref.child("user_sheets").child(FirebaseUtils.getUid()).child(key);
            // This read completes asynchronously, so the listener call, event and dismiss below
            // run without waiting for the new_order writes.
            sheetRef.addListenerForSingleValueEvent(new DefaultValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Sheet sheet = dataSnapshot.getValue(Sheet.class);
                    if (sheet != null) {
                        sheetRef.child("new_order").setValue(parentFolderKey + "_" + sheet.getNewOrderWithoutKey());
                    }
                }
            });
            // If the sheet stored as selected in preferences is moved, its new folder is saved and
            // the listener is told to update the drawer.
            if (key.equals(sheetSelectedKey)) {
                updateDrawer = true;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sheetSelectedFolderKey", selectedFolderKey);
                editor.apply();
            }
        }
        listener.onSheetsMoved(selectedFolderKey, updateDrawer);
        TrackUtils.sendEvent("sheet_moved");
        dismiss();
    }

    private void showDialog(FragmentManager fm, Activity activity, List<Sheet> files, List<String> sheetKeys, OnSheetsMovedListener listener) {
        this.activity = activity;
        this.sheetsKeys = sheetKeys;
        this.files = files;
        this.fm = fm;
        this.listener = listener;
        show();
    }

    /**
     * Landscape or multi-window mode uses the full dialog theme; otherwise the default style is
     * used.
     */
    public static MoveToDialog show(FragmentManager fm, Activity activity, List<Sheet> files, List<String> sheetKeys, OnSheetsMovedListener listener) {
        MoveToDialog dialog;
        if (Utils.isInLandscape(activity) || Utils.isInMultiWindowMode(activity)) {
            dialog = new MoveToDialog(activity, ThemeUtils.getFullDialogTheme());
        } else {
            dialog = new MoveToDialog(activity);
        }
        dialog.showDialog(fm, activity, files, sheetKeys, listener);
        return dialog;
    }

    /**
     * Non-folder sheets are ignored. A new folder is appended, becomes the current level and the
     * selection, and always gets the unlocked icon.
     */
    void addFolder(Sheet sheet) {
        if (sheet.isFolder()) {
            files.add(sheet);
            currentFolderKey = sheet.getKey();
            currentParentFolderKey = sheet.getParentFolderKey();
            updateSelectedFolder(sheet.getKey(), sheet.getName(), ContextCompat.getDrawable(activity, sheet.isMainFolder() ? R.drawable.folder_main : R.drawable.folder));
        }
    }
}
