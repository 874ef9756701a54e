/*
 * Hosts a NoteDialog for adding or editing a note and relays results from the sheet picker,
 * reminder dialogs and sharing into it. The factories put every value into the arguments bundle,
 * onCreate reads them back, and onCreateDialog builds the add or edit variant. The parent fragment
 * is cast to the matching add or edit listener, so the host must implement it. The edited reminder
 * survives recreation through saved state, and a loading dialog built with the dialog is dismissed
 * on resume and handed to sharing.
 */
package com.jalvitix.app.ui;

import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Reminder;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.Utils;

public class NoteDialogFragment extends DialogFragment
        implements
        SheetsDialog.OnSheetSelected,
        ReminderDialog.OnAddListener,
        ReminderDialog.OnEditListener,
        NoteDialog.OnNoteShared {

    /**
     * Bundle key under which the dialog's current reminder is saved and restored.
     */
    private static final String EDITED_REMINDER = "editedReminder";
    private Note note;
    private String sharedText;
    private Sheet selectedSheet;
    private String selectedSheetKey;
    private String noteKey;
    private boolean isNewNote;
    /**
     * Holds INVALID_APPWIDGET_ID unless the note was started from a widget.
     */
    private int appWidgetId;
    private Dialog loadingDialog;
    /**
     * The other factories pass INVALID_APPWIDGET_ID as appWidgetId.
     */
    public static NoteDialogFragment newAdd(int appWidgetId, Sheet selectedSheet) {
        // The widget path has no shared text and no sheet key, only the sheet object.
        return newInstance(null, null, null, selectedSheet, null, true, appWidgetId);
    }
    public static NoteDialogFragment newAdd(String sharedText, Sheet selectedSheet, String selectedSheetKey) {
        return newInstance(null, null, sharedText, selectedSheet, selectedSheetKey, true, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    public static NoteDialogFragment newEdit(Note note, String noteKey, String selectedSheetKey, Sheet selectedSheet) {
        return newInstance(note, noteKey, null, selectedSheet, selectedSheetKey, false, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    /**
     * Note and Sheet go into the bundle as Serializable values; null is accepted for any of the
     * object arguments.
     */
    public static NoteDialogFragment newInstance(Note note, String noteKey, String sharedText, Sheet selectedSheet, String selectedSheetKey, boolean isNewNote, int appWidgetId) {
        NoteDialogFragment fragment = new NoteDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("note", note);
        args.putString("sharedText", sharedText);
        args.putSerializable("selectedSheet", selectedSheet);
        args.putString("selectedSheetKey", selectedSheetKey);
        args.putString("noteKey", noteKey);
        args.putBoolean("isNewNote", isNewNote);
        args.putInt("appWidgetId", appWidgetId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, and isNewNote false leads to the edit
        // branch.
        if (getArguments() != null) {
            note = (Note) getArguments().getSerializable("note");
            sharedText = getArguments().getString("sharedText");
            selectedSheet = (Sheet) getArguments().getSerializable("selectedSheet");
            selectedSheetKey = getArguments().getString("selectedSheetKey");
            noteKey = getArguments().getString("noteKey");
            isNewNote = getArguments().getBoolean("isNewNote");
            appWidgetId = getArguments().getInt("appWidgetId");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the reminder as currently edited in the dialog, so onCreateDialog can restore it
        // after recreation.
        NoteDialog dialog = (NoteDialog) getDialog();
        outState.putSerializable(EDITED_REMINDER, dialog.getReminder());
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance lets the fragment survive configuration changes; onDestroyView
        // then keeps the retained dialog from being dismissed.
        setRetainInstance(true);
        NoteDialog dialog;
        if (isNewNote) {
            // A parent fragment that does not implement the add listener here (or the edit
            // listener below) causes a ClassCastException.
            dialog = new NoteDialog(getChildFragmentManager(), getActivity(), sharedText, selectedSheet, selectedSheetKey, appWidgetId, (NoteDialog.OnAddListener) getParentFragment(), this);
        } else {
            dialog = new NoteDialog(getChildFragmentManager(), getActivity(), note, noteKey, selectedSheet, selectedSheetKey, (NoteDialog.OnEditListener) getParentFragment(), this);
        }
        loadingDialog = DialogUtils.buildLoadingDialog(getActivity());

        // A restored reminder is passed on even if null, but the dialog is marked changed only for
        // a non-null reminder.
        if (savedInstanceState != null) {
            Reminder reminder = (Reminder) savedInstanceState.get(EDITED_REMINDER);
            dialog.setEditedReminder(reminder);
            if (reminder != null) {
                dialog.setReminderChanged();
            }
        }
        return dialog;
    }
    @Override
    public void onResume() {
        // Dismissed on every resume, so any loading indicator shown while away (for example during
        // sharing) is closed on return.
        loadingDialog.dismiss();
        super.onResume();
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
    @Override
    public void onSheetSelected(Sheet sheet, String sheetKey, boolean moveTo, boolean addNew) {
        // Selections made for moving are ignored; a plain selection updates both the note's target
        // sheet and the fields used for sharing.
        if (!moveTo) {
            selectedSheet = sheet;
            selectedSheetKey = sheetKey;
            NoteDialog dialog = (NoteDialog) getDialog();
            dialog.updateSelectedSheet(sheet, sheetKey);
        }
    }
    @Override
    public void onAddReminder(Reminder reminder) {
        // Each reminder callback also marks the reminder as changed, so the dialog treats it as
        // edited.
        NoteDialog dialog = (NoteDialog) getDialog();
        dialog.setReminder(reminder);
        dialog.setReminderChanged();
    }
    @Override
    public void onDeleteReminder(Reminder reminder) {
        NoteDialog dialog = (NoteDialog) getDialog();
        // Deleting clears the dialog's reminder rather than passing the deleted one on.
        dialog.setReminder(null);
        dialog.setReminderChanged();
    }
    @Override
    public void onEditReminder(Reminder reminder, long timeDifference) {
        NoteDialog dialog = (NoteDialog) getDialog();
        dialog.setReminder(reminder);
        dialog.setReminderChanged();
    }
    public boolean hasReminder() {
        return ((NoteDialog) getDialog()).hasReminder();
    }
    public Reminder getReminder() {
        return ((NoteDialog) getDialog()).getReminder();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, and an empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The add-reminder dialog opens only for REQUEST_PERMISSION_WRITE_CALENDAR, and only
            // when the first permission was granted.
            if (requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR) {
                ReminderDialogFragment.newAdd().show(getChildFragmentManager(), "reminderAdd");
            }
        }
    }
    @Override
    public void onNoteShared(String text) {
        // Uses the selected sheet's name, so selectedSheet must be non-null here; the loading
        // dialog is passed along to sharing.
        Utils.share(getActivity(), selectedSheet.getName(), text, loadingDialog);
    }
    @Override
    public void onPause() {
        // The dialog may be absent at pause, so popups are closed only when it exists.
        if (getDialog() != null) {
            NoteDialog dialog = (NoteDialog) getDialog();
            dialog.dismissPopups();
        }
        super.onPause();
    }
}
