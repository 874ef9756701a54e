/*
 * Shows the notes of one sheet, or of the trash when a trash key is given, so the user can pick
 * one for a home screen widget. In sheet mode, picking a note writes preference keys suffixed with
 * the widget id, refreshes that widget, returns RESULT_OK with the id to the host activity and
 * finishes it. In trash mode the same list instead offers to move a note back to a sheet or delete
 * it for good, and a header button empties the trash. A NoteAdapter built on a database query
 * fills the list and calls back into this dialog, and onInitialized hides the loading overlay once
 * the first data arrives.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;

public class NotesDialog extends AbstractDialog implements
        NoteAdapter.OnNoteChangedListener {

    private Activity activity;
    private FragmentManager fm;
    private Sheet sheet;
    /**
     * A non-null trashKey switches every branch of this class to trash mode; otherwise
     * selectedSheetKey names the sheet whose notes are listed and stored.
     */
    private String selectedSheetKey, trashKey;
    /**
     * The widget being configured; it suffixes each preference key written on selection and is the
     * id handed back to the host activity.
     */
    private int appWidgetId;

    private NoteAdapter adapter;
    private RecyclerView recyclerView;
    private ViewGroup progressBarContainer;
    /**
     * Read from the sort_notes_above preference in onCreate, with true as the default; it drives
     * the layout direction, the query order and where a new note is inserted.
     */
    private boolean isAddingNotesAbove;

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    int getLayoutRes() {
        return R.layout.notes_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = Utils.getSharedPreferences();
        // Must be read before initializeRecyclerView runs, because that method uses it for both
        // the layout flags and the query order.
        isAddingNotesAbove = sp.getBoolean("sort_notes_above", true);

        TextView emptyState = findViewById(R.id.emptyState);
        // In trash mode the header ignores the sheet and shows the trash title and icon, and the
        // empty-state icon is hidden.
        if (trashKey != null) {
            emptyState.setText(getContext().getString(R.string.trashEmptyState));
        }
        emptyState.setTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes()));

        ImageView emptyStateIcon = findViewById(R.id.emptyStateIcon);
        emptyStateIcon.setColorFilter(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
        if (trashKey != null) emptyStateIcon.setVisibility(View.GONE);

        ImageView sheetIcon = findViewById(R.id.sheetIcon);
        if (trashKey != null) {
            sheetIcon.setImageResource(R.drawable.trash_can);
        } else {
            // Outside trash mode, sheet must be non-null, since its icon, lock state and name are
            // read here.
            sheetIcon.setImageResource(Utils.getIconImageRes(sheet.getIcon(), sheet.isLocked()));
        }

        TextView sheetSelectedText = findViewById(R.id.sheetSelectedText);
        if (trashKey != null) {
            sheetSelectedText.setText(getContext().getString(R.string.trash));
        } else {
            sheetSelectedText.setText(sheet.getName());
        }

        recyclerView = findViewById(R.id.recyclerView);
        progressBarContainer = findViewById(R.id.progressBarContainer);
        progressBarContainer.setBackgroundColor(ContextCompat.getColor(getContext(),
                ThemeUtils.getDialogBackgroundColorRes()));
        // Runs after recyclerView and progressBarContainer are looked up, because the list setup
        // and the later onInitialized callback both use them.
        initializeRecyclerView(sheet);

        View newNoteContainer = findViewById(R.id.newNoteContainer);
        View emptyTrashContainer = findViewById(R.id.emptyTrashContainer);
        if (trashKey != null) {
            newNoteContainer.setVisibility(View.GONE);

            emptyTrashContainer.setVisibility(View.VISIBLE);
            emptyTrashContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.showConfirm(getActivity(),
                            getActivity().getString(R.string.emptyTrash),
                            getActivity().getString(R.string.emptyTrashMsg), null, false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // With no signed-in uid, nothing is removed and no toast
                                    // shows; otherwise the user's whole trash node is removed at
                                    // once.
                                    if (FirebaseUtils.getUid() != null) {
                                        FirebaseUtils.getRef().child("user_trash_notes").child(FirebaseUtils.getUid()).removeValue();
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.notesDeletedPermanently), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });
        } else {
            emptyTrashContainer.setVisibility(View.GONE);

            newNoteContainer.setVisibility(View.VISIBLE);
            newNoteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag check stops repeated taps from stacking several new-note dialogs
                    // while one is already showing.
                    if (fm.findFragmentByTag("newAddFromWidget") == null) {
                        TrackUtils.sendEvent("new_note");
                        NoteDialogFragment.newAdd(appWidgetId, sheet).show(fm, "newAddFromWidget");
                    }
                }
            });
        }
    }

    /**
     * Both layout flags follow isAddingNotesAbove, so when notes are added above, the list is
     * reversed and anchored to the opposite end. Any earlier adapter is cleaned up before a new
     * one replaces it.
     */
    private void initializeRecyclerView(Sheet sheet) {
        recyclerView.setBackgroundResource(ThemeUtils.getMainBackgroundColorRes());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setStackFromEnd(isAddingNotesAbove);
        linearLayoutManager.setReverseLayout(isAddingNotesAbove);

        recyclerView.setLayoutManager(linearLayoutManager);
        if (adapter != null) adapter.cleanup();

        adapter = new NoteAdapter(fm, getQueryBySortKey(selectedSheetKey, isAddingNotesAbove),
                activity, new ArrayList<String>(), this, sheet, true);
        // The true flag removes and recycles the views bound by the previous adapter instead of
        // reusing them for the new one.
        recyclerView.swapAdapter(adapter, true);

    }

    @Override
    protected void onStop() {
        // A dismissed dialog stops listening to its notes.
        adapter.cleanup();
        super.onStop();
    }

    /**
     * Picks the node and key for the list: user_trash_notes under trashKey in trash mode, else
     * sheet_notes under selectedSheetKey. Order follows the sort_selected_key preference, which is
     * null when unset, and the above or below direction.
     */
    private Query getQueryBySortKey(String selectedSheetKey, boolean isAddingNotesAbove) {
        DatabaseReference ref = FirebaseUtils.getRef();
        SharedPreferences sp = Utils.getSharedPreferences();
        String sortSelectedKey = sp.getString("sort_selected_key", null);
        return Utils.getQueryBySortKey(
                trashKey != null ? "user_trash_notes" : "sheet_notes",
                ref,
                trashKey != null ? trashKey : selectedSheetKey,
                sortSelectedKey,
                isAddingNotesAbove,
                false
        );
    }

    /**
     * Sheet-mode constructor; it passes a null trash key.
     */
    NotesDialog(Activity activity, FragmentManager fm, Sheet sheet,
                String selectedSheetKey, int appWidgetId) {
        this(activity, fm, sheet, selectedSheetKey, appWidgetId, null);
    }

    NotesDialog(Activity activity, FragmentManager fm, Sheet sheet, String selectedSheetKey,
                int appWidgetId, String trashKey) {
        // Portrait in a single window gets theme 0, the default dialog theme; landscape or
        // multi-window gets the full dialog theme.
        super(activity, !Utils.isInLandscape(activity) &&
                !Utils.isInMultiWindowMode(activity) ? 0 : ThemeUtils.getFullDialogTheme());
        this.activity = activity;
        this.fm = fm;
        this.sheet = sheet;
        this.selectedSheetKey = selectedSheetKey;
        this.appWidgetId = appWidgetId;
        this.trashKey = trashKey;
    }

    @Override
    public void onToggleNote(Note note, int position) {
        // The adapter reports the toggled note's position, and the list scrolls so that note stays
        // in view.
        recyclerView.smoothScrollToPosition(position);
    }

    /**
     * The remaining adapter events need no response in this picker.
     */
    @Override
    public void onNoteDeleted(Note note, String noteKey) {

    }

    @Override
    public void onNoteSelection() {

    }

    @Override
    public void onNoteChecked() {

    }

    @Override
    public void onClickNote(String key) {
        configureYourResult(key);
    }

    @Override
    public void onNoteMoved(Note note, int toPosition, int fromPosition) {

    }

    @Override
    public void onNoteAdded(Note note, int addedPosition) {

    }

    @Override
    public void onInitialized() {
        progressBarContainer.setVisibility(View.GONE);
        // Only the below order scrolls to the last item, where the newest note sits; an empty list
        // is skipped, which avoids scrolling to -1.
        if (!isAddingNotesAbove && adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Handles a chosen note key. In trash mode it asks whether to move the note or delete it for
     * good; otherwise it binds the note to the widget and ends the configuration activity.
     */
    private void configureYourResult(final String selectedNoteKey) {
        if (trashKey != null) {
            if (getActivity() != null) {
                DialogUtils.showConfirm(getActivity(),
                        getActivity().getString(R.string.trashNoteOptionsTitle),
                        getActivity().getString(R.string.trashNoteOptionsMessage),
                        getActivity().getString(R.string.move), false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog closes before the sheet picker opens, and the chosen
                                // trash note key travels to it on the sheet object.
                                NotesDialog.this.dismiss();
                                sheet.setTrashNoteKey(selectedNoteKey);
                                SheetsDialogFragment.show(sheet, selectedSheetKey, fm);
                            }
                        },
                        getActivity().getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A second confirmation guards the permanent delete; the
                                // emphasized label is wrapped in bold and italic tags inside the
                                // message.
                                DialogUtils.showConfirm(getActivity(),
                                        getActivity().getString(R.string.deleteNote),
                                        getActivity().getString(R.string.deleteNoteConfirmationMsg,
                                                "<b><i>" + getActivity().getString(R.string.permanentlyDelete) + "</i></b>"),
                                        true,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Removes only this note under trashKey, whereas the
                                                // empty-trash action removes the user's whole trash
                                                // node.
                                                FirebaseUtils.getRef()
                                                        .child("user_trash_notes")
                                                        .child(trashKey)
                                                        .child(selectedNoteKey)
                                                        .removeValue();
                                                Toast.makeText(getActivity(), getActivity().getString(R.string.noteDeletedPermanently), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        });
            }
        } else {
            // For widget 7, the keys are widgetInitialized7, widgetNoteSelectedKey7,
            // widgetNoteSelectedSheetKey7 and widgetNoteSelectedSheetLocked7. They are applied
            // before the widget and its list are refreshed.
            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
            editor.putBoolean("widgetInitialized" + appWidgetId, true);
            editor.putString("widgetNoteSelectedKey" + appWidgetId, selectedNoteKey);
            editor.putString("widgetNoteSelectedSheetKey" + appWidgetId, selectedSheetKey);
            editor.putBoolean("widgetNoteSelectedSheetLocked" + appWidgetId, sheet.isLocked());
            editor.apply();

            Utils.updateWidget(activity, NoteWidgetProvider.class, appWidgetId);
            Utils.updateWidgetList(activity, appWidgetId);

            // A widget configuration activity reports success by returning RESULT_OK with
            // EXTRA_APPWIDGET_ID set to the configured widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            activity.setResult(Activity.RESULT_OK, resultValue);
            Utils.finishSingleInstanceActivity(activity);
        }
    }

    /**
     * Stores a newly created note in the sheet at the place the current order implies, passing an
     * empty list of existing notes. It then selects the returned key just as a tap on the list
     * would.
     */
    void saveNoteInOrderAndSelect(Note note) {
        MainFragment.addNotesInOrder(activity, FirebaseUtils.getRef(),
                sheet, selectedSheetKey, isAddingNotesAbove, note,
                new ArrayList<Note>(),
                new OnNoteAddedListener() {
                    @Override
                    public void onNoteAdded(String noteKey) {
                        configureYourResult(noteKey);
                    }
                });
    }

    /**
     * Callback for saveNoteInOrderAndSelect that receives the key the stored note was given.
     */
    interface OnNoteAddedListener {
        void onNoteAdded(String noteKey);
    }
}
