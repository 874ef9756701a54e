/*
 * Hosts a SheetDialog inside a retained DialogFragment, so the dialog for adding or editing a
 * sheet survives configuration changes. The factory methods pack the sheet, its key, the mode, the
 * folder list and the sheet count into the arguments Bundle. onCreate unpacks them, and
 * onCreateDialog builds the dialog in add or edit mode from them. The fragment is also the
 * listener for folder creation and icon picking: it writes a new folder to Firebase and forwards
 * results to the dialog it created.
 */
package com.jalvitix.app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseReference;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Icon;

import java.util.ArrayList;
import java.util.List;

public class SheetDialogFragment extends DialogFragment
        implements FolderDialog.OnAddListener, IconsDialog.OnIconSelectedListener {

    public static SheetDialogFragment newAdd(List<Sheet> folders, int sheetsCount) {
        // Add mode carries no sheet and no key, so both are stored as null.
        return newInstance(null, null, true, folders, sheetsCount);
    }

    public static SheetDialogFragment newEdit(Sheet sheet, String sheetKey, List<Sheet> folders,
                                              int sheetsCount) {
        return newInstance(sheet, sheetKey, false, folders, sheetsCount);
    }

    public static SheetDialogFragment newInstance(Sheet sheet, String sheetKey, boolean newSheet,
                                                  List<Sheet> folders, int sheetsCount) {
        SheetDialogFragment sheetDialogFragment = new SheetDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("sheet", sheet);
        arguments.putString("sheetKey", sheetKey);
        arguments.putBoolean("isNewSheet", newSheet);
        // The list is cast to ArrayList so it can be stored as Serializable, so callers must pass
        // an ArrayList or null.
        arguments.putSerializable("folders", (ArrayList) folders);
        arguments.putInt("sheetsCount", sheetsCount);
        sheetDialogFragment.setArguments(arguments);
        return sheetDialogFragment;
    }

    private Sheet sheet;
    private String sheetKey;
    private boolean isNewSheet;
    private List<Sheet> folders;
    private int sheetsCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: null, false and zero.
        if (getArguments() != null) {
            sheet = (Sheet) getArguments().getSerializable("sheet");
            sheetKey = getArguments().getString("sheetKey");
            isNewSheet = getArguments().getBoolean("isNewSheet");
            folders = (ArrayList) getArguments().getSerializable("folders");
            sheetsCount = getArguments().getInt("sheetsCount");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the unpacked fields across rotation, and onDestroyView
        // checks this same flag.
        setRetainInstance(true);

        if (isNewSheet) {
            // The parent fragment must implement SheetDialog.OnAddListener in add mode and
            // SheetDialog.OnEditListener in edit mode, or the cast fails.
            return new SheetDialog(getChildFragmentManager(), getActivity(),
                    (SheetDialog.OnAddListener) getParentFragment(), folders, sheetsCount);
        } else {
            return new SheetDialog(getChildFragmentManager(), getActivity(), sheet, sheetKey,
                    (SheetDialog.OnEditListener) getParentFragment(), folders, sheetsCount);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Handling cases where the dialog is retained and the framework doesn't automatically remove
        // the message when the dialog is dismissed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onFolderAdd(Sheet item) {
        // A folder item with a parent folder key goes under user_sheets, otherwise under
        // user_folders, as a new push child of the current user's node.
        DatabaseReference rootRef = FirebaseUtils.getRef()
                .child(item.getParentFolderKey() != null ? "user_sheets" : "user_folders")
                .child(FirebaseUtils.getUid())
                .push();
        rootRef.setValue(item);
        // The push key is generated locally, so it is set on the item and handed to the dialog
        // without waiting for the write to finish; the cast holds because onCreateDialog always
        // returns a SheetDialog.
        item.setKey(rootRef.getKey());
        ((SheetDialog) getDialog()).addFolder(item);
    }

    @Override
    public void onIconSelected(Icon icon) {
        ((SheetDialog) getDialog()).updateIcon(icon);
    }
}
