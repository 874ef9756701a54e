/*
 * Configures a note widget: once a sheet is picked, a notes dialog tied to this widget's id opens,
 * and notes created from it are saved in order and selected through that dialog. Shared sheets are
 * ignored, so the shared-note callback only reports an unexpected call.
 */
package com.jalvitix.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.TrackUtils;

import java.util.List;

public class NoteWidgetConfigFragment extends AbstractWidgetConfigFragment implements SheetsDialog.OnSheetSelected, NoteDialog.OnAddListener {

    private NotesDialog dialog;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The open event is sent only when this screen is reached from the widget, while the added
        // event in onSheetSelected is sent only otherwise.
        if (isFromWidget()) {
            TrackUtils.sendEvent("note_widget_config_open");
        }
    }

    @Override
    public void onSheetSelected(Sheet selectedSheet, String selectedSheetKey, boolean sharedSheet, boolean locked) {
        if (!sharedSheet) {
            if (!isFromWidget()) {
                TrackUtils.sendEvent("note_widget_added");
            }
            dialog = new NotesDialog(getActivity(), getChildFragmentManager(), selectedSheet, selectedSheetKey, getAppWidgetId());
            dialog.show();
        }
    }

    @Override
    protected String getButtonText() {
        return getString(R.string.noteWidgetConfigTitle);
    }

    @Override
    public void onAddNote(Note note, List<Note> notes) {
        // dialog stays null until a non-shared sheet is selected, so notes added before that are
        // dropped.
        if (dialog != null) {
            dialog.saveNoteInOrderAndSelect(note);
        }
    }

    @Override
    public void onAddNoteShared(Note note, List<Note> notes, Sheet sheet, String sheetKey) {
        // Records a non-fatal error with the sheet key and user id, since no shared sheet opens
        // the dialog here.
        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("NoteWidgetConfigFragment: onAddNoteShared() was called. selectedSheetKey: " + sheetKey + " User: " + FirebaseUtils.getUid()));
    }
}
