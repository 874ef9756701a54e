/*
 * Wraps FolderDialog in a DialogFragment. The factory methods pack the mode, folder, key and
 * parent key into arguments, and onCreate unpacks them. onCreateDialog then builds the matching
 * FolderDialog with the parent fragment as its listener.
 */
package com.jalvitix.app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.jalvitix.app.domain.Sheet;

public class FolderDialogFragment extends DialogFragment {

    private Sheet folder;
    private String folderKey;
    private boolean isNewFolder;
    private String parentFolderKey;

    public static FolderDialogFragment newAdd(String parentFolderKey) {
        return newInstance(null, null, true, parentFolderKey);
    }

    /**
     * The parent key is taken from the folder itself, so folder must be non-null.
     */
    public static FolderDialogFragment newEdit(Sheet folder, String folderKey) {
        return newInstance(folder, folderKey, false, folder.getParentFolderKey());
    }

    public static FolderDialogFragment newInstance(Sheet folder, String folderKey, boolean isNewFolder, String parentFolderKey) {
        FolderDialogFragment fragment = new FolderDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("folder", folder);
        args.putString("folderKey", folderKey);
        args.putBoolean("isNewFolder", isNewFolder);
        args.putString("parentFolderKey", parentFolderKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            folder = (Sheet) getArguments().getSerializable("folder");
            folderKey = getArguments().getString("folderKey");
            isNewFolder = getArguments().getBoolean("isNewFolder");
            parentFolderKey = getArguments().getString("parentFolderKey");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the unpacked fields across configuration changes.
        setRetainInstance(true);
        // The parent fragment must implement the listener interface for the chosen mode, or the
        // cast throws ClassCastException.
        return isNewFolder
                ? new FolderDialog(getActivity(), parentFolderKey, (FolderDialog.OnAddListener) getParentFragment())
                : new FolderDialog(getActivity(), folder, folderKey, parentFolderKey, (FolderDialog.OnEditListener) getParentFragment());
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog's dismissal from
        // being reported when only the view is torn down, for example on rotation.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
