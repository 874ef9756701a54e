package com.jalvitix.app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalvitix.app.utils.Icon;

/**
 * Hosts an IconsDialog. The parent fragment must implement IconsDialog.OnIconSelectedListener, or
 * the cast in onCreateDialog throws ClassCastException.
 */
public class IconsDialogFragment extends DialogFragment {
    private Icon selectedIcon;
    private boolean isLocked;

    /**
     * selectedIcon may be null, then no icon is marked as selected.
     */
    public static IconsDialogFragment newInstance(Icon selectedIcon, boolean isLocked) {
        IconsDialogFragment fragment = new IconsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("selectedIcon", selectedIcon);
        args.putBoolean("isLocked", isLocked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedIcon = (Icon) getArguments().getSerializable("selectedIcon");
            isLocked = getArguments().getBoolean("isLocked");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        return new IconsDialog(getActivity(), selectedIcon, isLocked,
                (IconsDialog.OnIconSelectedListener) getParentFragment());
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keeps a retained dialog from being dismissed when the view is destroyed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
