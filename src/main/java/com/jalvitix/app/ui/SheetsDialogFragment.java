/*
 * Hosts a SheetsDialog inside a retained DialogFragment, so the dialog and its selection survive
 * configuration changes without being rebuilt. The static init and show methods look the fragment
 * up by its tag. They either add a new fragment, built from an arguments bundle, or push new
 * values into the existing one and show its dialog again. The fragment's state comes from saved
 * state or, failing that, from the arguments, and is handed to the dialog when it is created.
 * Callbacks from the sheet, folder and icon dialogs write to the Firebase database under the
 * current uid and then update the SheetsDialog.
 */
package com.jalvitix.app.ui;

import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Icon;

/**
 * Fragment which displays the SheetsDialog
 * This fragment will manage the state changes that the dialog itself can't handle
 * since it will survive configuration changed from top of the dialog itself
 * avoiding having to re-instanciate most of the time
 */

public class SheetsDialogFragment extends DialogFragment implements
        SheetDialog.OnEditListener, SheetDialog.OnAddListener, FolderDialog.OnEditListener,
        FolderDialog.OnAddListener, IconsDialog.OnIconSelectedListener {

    /**
     * Every lookup in this class uses this tag, and show adds a fragment only when none is found,
     * so each FragmentManager holds at most one instance.
     */
    public static final String FRAGMENT_TAG = "selectSheet";

    /**
     * The same keys are used for the arguments bundle and the saved state, which lets
     * updateVariables read either one.
     */
    public static final String SELECTED_KEY = "selectedKey";
    public static final String SELECTED_SHEET = "selectedSheet";
    public static final String SHOULD_OPEN_EDIT = "shouldOpenEdit";
    public static final String APP_WIDGET_ID = "appWidgetId";

    /**
     * Filled from the bundle in onCreate and onCreateDialog, passed to the dialog's constructor,
     * and overwritten by show(...) when the fragment is reused.
     */
    private String selectedKey;
    private Sheet selectedSheet;
    private boolean shouldOpenEdit;
    private int appWidgetId;

    public SheetsDialogFragment() {
    }

    /**
     * DialogFragment.show commits a fragment transaction, which cannot be done after the state is
     * saved, so that case is only recorded to Crashlytics. A new fragment, or one whose dialog was
     * hidden, is hidden again right after being shown, while a dialog that was visible stays
     * visible.
     */
    public static void init(Sheet selectedSheet, String selectedKey, FragmentManager fm) {
        if (!fm.isStateSaved()) {
            boolean previousFragmentExists = fm.findFragmentByTag(FRAGMENT_TAG) != null;
            // Starts as true so that a brand-new fragment counts as hidden and gets hidden after
            // creation.
            boolean wasHidden = true;
            if (previousFragmentExists) {
                wasHidden = ((SheetsDialog) ((SheetsDialogFragment) fm.findFragmentByTag(FRAGMENT_TAG)).getDialog()).isDialogHidden();
            }
            final SheetsDialogFragment sheetsDialogFragment = show(selectedSheet, selectedKey, fm);
            if (!previousFragmentExists || wasHidden) {
                // The hide is posted because the show transaction runs later, and the dialog does
                // not exist until onCreateDialog has run.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        sheetsDialogFragment.getDialog().hide();
                    }
                });
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("SheetsDialogFragment.init(): stateSaved. Uid: " + FirebaseUtils.getUid()));
        }

    }

    /**
     * Uses the defaults: no edit mode and AppWidgetManager.INVALID_APPWIDGET_ID as the widget id.
     */
    public static SheetsDialogFragment show(Sheet selectedSheet, String selectedKey, FragmentManager fm) {
        return show(selectedSheet, selectedKey, false, AppWidgetManager.INVALID_APPWIDGET_ID, fm);
    }

    public static SheetsDialogFragment show(Sheet selectedSheet, String selectedKey, boolean shouldOpenEdit, int appWidgetId, FragmentManager fm) {
        // When the tag is already present, the existing fragment is updated in place and its
        // dialog is shown again, instead of adding a second fragment.
        if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            SheetsDialogFragment fragment = newInstance(selectedSheet, selectedKey, shouldOpenEdit, appWidgetId);
            fragment.show(fm, FRAGMENT_TAG);
            return fragment;
        } else {
            SheetsDialogFragment fragment = (SheetsDialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
            fragment.show(selectedSheet, selectedKey, shouldOpenEdit, appWidgetId);
            // After showing the dialog again, it is asked to open the folder that holds the
            // selected sheet.
            tryOpenParentFolder(fragment, selectedSheet);
            return fragment;
        }
    }

    public static void tryOpenParentFolder(FragmentManager fm, Sheet selectedSheet) {
        SheetsDialogFragment fragment = (SheetsDialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        tryOpenParentFolder(fragment, selectedSheet);
    }

    /**
     * Does nothing while the fragment has no dialog yet.
     */
    public static void tryOpenParentFolder(SheetsDialogFragment fragment, Sheet selectedSheet) {
        SheetsDialog dialog = (SheetsDialog) fragment.getDialog();
        if (dialog != null) {
            dialog.tryOpenParentFolder(selectedSheet);
        }

    }

    /**
     * The values are stored in the arguments so they outlive recreation. The Sheet goes in as a
     * Serializable.
     */
    public static SheetsDialogFragment newInstance(Sheet selectedSheet, String selectedKey, boolean shouldOpenEdit, int appWidgetId) {
        SheetsDialogFragment fragment = new SheetsDialogFragment();
        Bundle args = new Bundle();
        args.putString(SELECTED_KEY, selectedKey);
        args.putSerializable(SELECTED_SHEET, selectedSheet);
        args.putBoolean(SHOULD_OPEN_EDIT, shouldOpenEdit);
        args.putInt(APP_WIDGET_ID, appWidgetId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs a dialog that already exists. It updates both the fields and the dialog, and it clears
     * the avoid-showing flag before dialog.show(), so onResume will not dismiss the dialog that
     * was just shown.
     */
    public void show(Sheet selectedSheet, String selectedKey, boolean shouldOpenEdit, int appWidgetId) {
        this.selectedSheet = selectedSheet;
        this.selectedKey = selectedKey;
        this.shouldOpenEdit = shouldOpenEdit;
        this.appWidgetId = appWidgetId;
        SheetsDialog dialog = (SheetsDialog) getDialog();
        dialog.setSelectedSheet(selectedSheet);
        dialog.setSelectedKey(selectedKey);
        dialog.setShouldOpenEdit(shouldOpenEdit);
        dialog.setAppWidgetId(appWidgetId);
        dialog.setInitialSelectedKey(selectedKey);
        dialog.clearAvoidShowingDialog();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateVariables(savedInstanceState);
    }

    /**
     * Saved state takes priority over the arguments. If both are null, the fields keep their
     * current values.
     */
    private void updateVariables(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            selectedKey = savedInstanceState.getString(SELECTED_KEY);
            selectedSheet = (Sheet) savedInstanceState.getSerializable(SELECTED_SHEET);
            shouldOpenEdit = savedInstanceState.getBoolean(SHOULD_OPEN_EDIT);
            appWidgetId = savedInstanceState.getInt(APP_WIDGET_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The values are read from the dialog rather than from the fields, because the selection
        // can change inside the dialog after show.
        SheetsDialog dialog = (SheetsDialog) getDialog();
        if (dialog != null) {
            outState.putString(SELECTED_KEY, dialog.getSelectedKey());
            outState.putSerializable(SELECTED_SHEET, dialog.getSelectedSheet());
            outState.putBoolean(SHOULD_OPEN_EDIT, dialog.shouldOpenEdit());
            outState.putInt(APP_WIDGET_ID, dialog.getAppWidgetId());
            // Clearing the flag while the dialog is visible keeps onResume from dismissing it
            // after a restore.
            if (!dialog.isDialogHidden()) {
                dialog.clearAvoidShowingDialog();
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The retained instance keeps its fields across configuration changes, and onDestroyView
        // checks this flag.
        setRetainInstance(true);

        updateVariables(savedInstanceState);

        // The parent fragment must implement SheetsDialog.OnSheetSelected, or this cast throws
        // ClassCastException.
        return new SheetsDialog(getChildFragmentManager(), getActivity(), (SheetsDialog.OnSheetSelected) getParentFragment(),
                selectedSheet, selectedKey, shouldOpenEdit, appWidgetId);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when the view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        // This dialog ends with its view: it stops listening instead of only hiding.
        if (dialog != null)
            ((SheetsDialog) dialog).realDismiss();

        super.onDestroyView();
    }

    @Override
    public void onSheetDelete(Sheet sheet, String selectedKey) {
        ((SheetsDialog) getDialog()).deleteSheet(selectedKey, sheet.isFolder());
    }

    @Override
    public void onSheetEdit(Sheet sheet, String selectedKey) {
        // Overwrites the existing child at user_sheets/uid/selectedKey, then clears the dialog's
        // selection and lets it update the sheet.
        FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).child(selectedKey).setValue(sheet);
        ((SheetsDialog) getDialog()).deselectSheets();
        ((SheetsDialog) getDialog()).updateSheetAndDismissIfApply(sheet, selectedKey);
    }

    @Override
    public void onSheetAdd(Sheet sheet) {
        // push() writes the sheet under a newly generated child key. For a sheet that is not a
        // folder, the dialog's window is made INVISIBLE, which keeps its layout but does not draw
        // it.
        FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).push().setValue(sheet);
        if (!sheet.isFolder() && getDialog().getWindow() != null && getDialog().getWindow().getDecorView() != null) {
            getDialog().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFolderAdd(Sheet folder) {
        // A folder with a parent key is stored under user_sheets, and a top-level folder under
        // user_folders. push() creates the key on the device, so the folder gets its key right
        // away, before the write completes.
        DatabaseReference ref = FirebaseUtils.getRef().child(folder.getParentFolderKey() != null
                ? "user_sheets" : "user_folders").child(FirebaseUtils.getUid()).push();
        ref.setValue(folder);
        folder.setKey(ref.getKey());
        ((SheetsDialog) getDialog()).addFolderToMoveToDialogIfApply(folder);
    }

    @Override
    public void onFolderDelete(Sheet folder, String folderKey) {
        ((SheetsDialog) getDialog()).deleteFolder(folder, folderKey);
    }

    @Override
    public void onFolderEdit(Sheet folder, String folderKey) {
        // Uses the same routing as onFolderAdd and overwrites the child at folderKey.
        FirebaseUtils.getRef().child(folder.getParentFolderKey() != null ?
                "user_sheets" : "user_folders").child(FirebaseUtils.getUid()).child(folderKey).setValue(folder);
    }

    @Override
    public void onIconSelected(Icon icon) {
        ((SheetsDialog) getDialog()).saveSelectionIcons(icon);
    }


    @Override
    public void onResume() {
        super.onResume();

        SheetsDialog dialog = (SheetsDialog) getDialog();
        // Avoid the reopening bug (dialog gets reopened even after we close it previously)
        if (dialog.isAvoidShowingDialog() && dialog.isShowing()) {
            dialog.realDismiss();
        } else {
            // When the dialog is not being dismissed, its selection is drawn again on resume.
            dialog.redrawSelectionIfApply();
        }
    }

    /**
     * Dismisses the dialog fragment if it is currently added.
     */
    public static void dismissDialog(FragmentManager fragmentManager) {
        SheetsDialogFragment fragment = ((SheetsDialogFragment) fragmentManager
                .findFragmentByTag(SheetsDialogFragment.FRAGMENT_TAG));
        // Does nothing when no fragment with the tag exists.
        if (fragment != null) {
            fragment.dismiss();
        }
    }
}
