/*
 * Robolectric tests of the rules that the notes screen depends on: note limits with and without
 * the trial, sort orders and where they are stored, and edge cases such as a cancelled copy, a
 * restart with saved state, drags after remote changes, rebound rows and taps on deleted notes.
 * fill() and addNote() write straight to the database to reach states the UI would take many taps
 * to build. The tests then check dialogs, row order and stored settings through the NotesTestBase
 * helpers.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the notes jobs of issue 7 rest on: note limits, sort orders and a cancelled copy.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesRulesTest extends NotesTestBase {

    /**
     * Writes count notes named n0, n1, … with orders 0 to count−1 under the current sheet in one
     * updateChildren call, using push() keys. sheet must already be set by screen().
     */
    private void fill(int count) {
        Map<String, Object> notes = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Note note = new Note();
            note.setText("n" + i);
            note.setOrder(i);
            notes.put(db().push().getKey(), note);
        }
        db().child("sheet_notes").child(sheet).updateChildren(notes);
        idle();
    }

    /**
     * Checks that the latest dialog offers unlimited notes and shows the given message formatted
     * with the limit.
     */
    private void assertLimitAsked(int limit, int messageRes) {
        String text = texts();
        assertTrue(text, text.contains(main.getString(R.string.getUnlimitedNotes)));
        assertTrue(text, text.contains(main.getString(messageRes, limit)));
    }

    @Test
    public void noteLimitsAskForPremium() {
        open();
        screen();
        // Thirty notes reach the free limit, so the next add shows the offer instead of the
        // editor.
        fill(30);
        tap(main.findViewById(R.id.fabAddNew));
        assertLimitAsked(30, R.string.getUnlimitedNotesMessage);
        // Accepting the offer leads on to the premium dialog.
        ok();
        assertTrue(dialog() instanceof PremiumDialog);
        dialog().dismiss();

        // Shared text is held to the same limit.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "more"));
        assertLimitAsked(30, R.string.getUnlimitedNotesMessage);
        dialog().cancel();
        // Cancelling the offer stores nothing, so the count stays at 30.
        assertEquals(30, notes(sheet).size());

        // The trial raises the limit to 100 notes a sheet.
        startTrial();
        tap(main.findViewById(R.id.fabAddNew));
        // Thirty notes are under the trial limit, so the editor opens.
        assertTrue(dialog() instanceof NoteDialog);
        dialog().dismiss();
        // 30 + 70 = 100 notes reach the trial limit, which has its own message.
        fill(70);
        tap(main.findViewById(R.id.fabAddNew));
        assertLimitAsked(100, R.string.getUnlimitedNotesMessageTrial);
    }

    /**
     * Opens the sort dialog from the toolbar, checks the key's box, sets the direction box and the
     * this-sheet box, and confirms.
     */
    private void sort(int keyId, boolean above, boolean onlyThisSheet) {
        toolbar(R.id.action_sort);
        ((CheckBox) dialog().findViewById(keyId)).setChecked(true);
        ((CheckBox) dialog().findViewById(R.id.sortNotesAbove)).setChecked(above);
        ((CheckBox) dialog().findViewById(R.id.onlyThisSheet)).setChecked(onlyThisSheet);
        tap(dialog().findViewById(R.id.positiveButton));
    }

    /**
     * Adds a note, then overwrites its edited time, colour and checked flag, keeping
     * checked_inverse as the negation of checked.
     */
    private String addNote(String text, long order, long edited, int colour, boolean checked) {
        String key = add(text, order);
        Map<String, Object> values = new HashMap<>();
        values.put("edited", edited);
        values.put("color", colour);
        values.put("checked", checked);
        values.put("checked_inverse", !checked);
        db().child("sheet_notes").child(sheet).child(key).updateChildren(values);
        idle();
        return key;
    }

    @Test
    public void sortOrdersForThisSheetOrForAll() {
        open();
        // A: order 1, edited 20, colour 3, checked. B: order 2, edited 30, colour 1. C: order 3,
        // edited 10, colour 2.
        addNote("A", 1, 20, 3, true);
        addNote("B", 2, 30, 1, false);
        addNote("C", 3, 10, 2, false);
        // The default shows the highest order first.
        assertEquals(Arrays.asList("C", "B", "A"), shown());
        sort(R.id.sortManual, false, false);
        // Manual order without above runs ascending: 1, 2, 3.
        assertEquals(Arrays.asList("A", "B", "C"), shown());
        sort(R.id.sortEdited, false, false);
        // Edited ascending runs C (10), A (20), B (30); with above set, the list reverses.
        assertEquals(Arrays.asList("C", "A", "B"), shown());
        sort(R.id.sortEdited, true, false);
        assertEquals(Arrays.asList("B", "A", "C"), shown());
        sort(R.id.sortColor, false, false);
        // Colour ascending runs B (1), C (2), A (3).
        assertEquals(Arrays.asList("B", "C", "A"), shown());
        sort(R.id.sortCheckedTop, false, false);
        // Checked-top puts the checked A first in both directions, and checked-bottom puts it
        // last.
        assertEquals("A", shown().get(0));
        sort(R.id.sortCheckedTop, true, false);
        assertEquals("A", shown().get(0));
        sort(R.id.sortCheckedBottom, false, false);
        assertEquals("A", shown().get(2));
        sort(R.id.sortCheckedBottom, true, false);
        assertEquals("A", shown().get(2));

        // The sort for all sheets stays after a restart; a sheet's own sort wins over it.
        sort(R.id.sortColor, false, false);
        // After a relaunch, the colour sort chosen for all sheets is still applied.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Arrays.asList("B", "C", "A"), shown());
        String path = "user_sheets/" + uid() + "/" + sheet;
        // A sort for this sheet only is stored as selected_sort and is_adding_notes_above under
        // user_sheets/uid/sheet.
        sort(R.id.sortEdited, false, true);
        assertEquals("sort_edited", value(path + "/selected_sort"));
        assertEquals(false, value(path + "/is_adding_notes_above"));
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // After a relaunch, the sheet's own edited sort wins over the colour sort for all sheets.
        assertEquals(Arrays.asList("C", "A", "B"), shown());
        sort(R.id.sortManual, false, false);
        // Choosing a sort for all sheets removes the sheet's own selected_sort.
        assertNull(value(path + "/selected_sort"));
        assertEquals(Arrays.asList("A", "B", "C"), shown());
    }

    @Test
    public void switchingSheetsShowsEachInItsOwnDirection() {
        open("Mine", "Other");
        // Mine gets its own ascending manual sort; Other has none and shows the highest order
        // first.
        sort(R.id.sortManual, false, true);
        add("A", 1);
        add("B", 2);
        assertEquals(Arrays.asList("A", "B"), shown());
        tap(main.findViewById(R.id.sheetSelectedContainer));
        pickSheet("Other");
        add("P", 1);
        add("Q", 2);
        assertEquals(Arrays.asList("Q", "P"), shown());
        tap(main.findViewById(R.id.sheetSelectedContainer));
        pickSheet("Mine");
        // Switching back to Mine shows it ascending again.
        assertEquals(Arrays.asList("A", "B"), shown());
    }

    @Test
    public void cancelledCopyCopiesNothingLater() {
        open("Mine", "Other");
        add("A", 1);
        select("A");
        selectionMenu(R.id.action_copy_to);
        // The negative button closes the copy-to sheet picker.
        tap(dialog().findViewById(R.id.negativeButton));
        tap(main.findViewById(R.id.sheetSelectedContainer));
        // A later pick from the header only switches the sheet; the copy that was cancelled must
        // not run.
        pickSheet("Other");
        assertEquals("Other", ((TextView) main.findViewById(R.id.sheetSelectedText)).getText().toString());
        assertTrue(notes("Other").isEmpty());
        assertFalse(notes("Mine").isEmpty());
    }

    @Test
    public void sharedTextOpensTheEditorOnce() {
        open();
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "once"));
        tap(dialog().findViewById(R.id.miniSave));
        screen();
        assertEquals(1, notes(sheet).size());
        // The system brings the app back after its process was ended: the same intent and the
        // saved state.
        Bundle state = new Bundle();
        main.onSaveInstanceState(state);
        // The rebuilt activity gets the same extra text, but no send action, together with the
        // saved state.
        Intent again = new Intent(main, MainActivity.class).putExtra(Intent.EXTRA_TEXT, "once");
        main = Robolectric.buildActivity(MainActivity.class, again).setup(state).get();
        idle();
        // The editor must not open a second time, and the list keeps a single "once".
        assertFalse(dialog() instanceof NoteDialog && dialog().isShowing());
        assertEquals(Arrays.asList("once"), shown());
    }

    @Test
    public void dragAfterChangesFromElsewhere() {
        open();
        String a = add("A", 1);
        add("B", 2);
        add("C", 3);
        add("D", 4);
        // Another device moves A to the top, and a restored note comes back between B and C.
        db().child("sheet_notes").child(sheet).child(a).child("order").setValue(5);
        Note restored = new Note();
        restored.setText("R");
        restored.setOrder(2);
        db().child("sheet_notes").child(sheet).push().setValue(restored);
        idle();
        // R's order of 2 equals B's, and R is shown above B.
        assertEquals(Arrays.asList("A", "D", "C", "R", "B"), shown());
        drag("A");
        // The drag moves A one row down, below D.
        assertEquals(Arrays.asList("D", "A", "C", "R", "B"), shown());
        // The stored orders give the same list when it is loaded again.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // After the reload the list is the same, tie included, so the orders written by the drag
        // must keep it.
        assertEquals(Arrays.asList("D", "A", "C", "R", "B"), shown());
    }

    @Test
    public void aRowBoundAgainBeforeItsLinksAreFoundKeepsItsNewNote() {
        open();
        add("A", 1);
        add("B", 2);
        List<Runnable> linkTasks = new ArrayList<>();
        // Background tasks are queued instead of run, so A's link lookup can finish after the row
        // has been rebound.
        ShadowPausedAsyncTask.overrideExecutor(linkTasks::add);
        // A fast scroll binds the row of A to B before the links of A are found.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row("A"));
        list.getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
        list.getAdapter().bindViewHolder(holder, list.getChildViewHolder(row("B")).getAdapterPosition());
        // Runs the first queued task, the one from binding the row to A.
        linkTasks.get(0).run();
        idle();
        // The row must keep B's text: a result for an earlier binding may not overwrite it.
        assertEquals("B", ((TextView) holder.itemView.findViewById(R.id.text)).getText().toString().trim());
    }

    @Test
    public void tapOnANoteDeletedElsewhereWhileSelectingDoesNothing() {
        open();
        String a = add("A", 1);
        add("B", 2);
        select("B");
        // Keeps A's text view so it can be tapped after the note is gone.
        View gone = row("A").findViewById(R.id.text);
        db().child("sheet_notes").child(sheet).child(a).removeValue();
        idle();
        tap(gone);
        // The tap on the removed note's stale row leaves only B on screen.
        assertEquals(Arrays.asList("B"), shown());
    }
}
