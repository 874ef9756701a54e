package com.jalvitix.app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Hosts a ThemesDialog. The parent fragment must implement ThemesDialog.OnThemeSelectedListener, or
 * the cast in onCreateDialog throws ClassCastException.
 */
public class ThemesDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        return new ThemesDialog(getActivity(), (ThemesDialog.OnThemeSelectedListener) getParentFragment());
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
