/*
 * Checks that Utils.getQueryBySortKey orders the notes of one sheet for every sort key and for
 * both values of the adding-notes-above flag. Three notes are pushed under sheet_notes/sheet1.
 * Each read then builds a query, reads it once and joins the note texts in the order the snapshot
 * gives them.
 */
package com.jalvitix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.ui.DefaultValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortQueryTest {

    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    @Test
    public void eachSortKeyOrdersTheSheetNotes() {
        // Empties the database so only the three notes below are read back.
        root.removeValue();
        // text, order, edited, color, checked
        addNote("A", 0, 300, 1, false);
        addNote("B", 1, 100, 2, true);
        addNote("C", 2, 200, 0, false);

        // A null key orders like SORT_MANUAL, by order: 0, 1, 2 gives ABC.
        assertEquals("ABC", read(null, false));
        assertEquals("ABC", read(SortUtils.SORT_MANUAL, true));
        // By edited, ascending: B 100, C 200, A 300.
        assertEquals("BCA", read(SortUtils.SORT_EDITED, false));
        // By color, ascending: C 0, A 1, B 2.
        assertEquals("CAB", read(SortUtils.SORT_COLOR, false));
        // Adding notes above shows the list reversed, so checked notes end the query to show on top.
        assertEquals("BAC", read(SortUtils.SORT_CHECKED_TOP, false));
        assertEquals("ACB", read(SortUtils.SORT_CHECKED_TOP, true));
        // For each flag, SORT_CHECKED_BOTTOM gives the order that SORT_CHECKED_TOP gives for the
        // other flag.
        assertEquals("ACB", read(SortUtils.SORT_CHECKED_BOTTOM, false));
        assertEquals("BAC", read(SortUtils.SORT_CHECKED_BOTTOM, true));
        // The adapter writes through the query's reference, so it must be the sheet's notes node.
        assertEquals("sheet1", Utils.getQueryBySortKey(root, "sheet1", SortUtils.SORT_COLOR, false, false).getRef().getKey());
    }

    private void addNote(String text, long order, long edited, int color, boolean checked) {
        Note note = new Note();
        note.setText(text);
        note.setOrder(order);
        note.setEdited(edited);
        note.setColor(color);
        note.setChecked(checked);
        // Kept as the negation of checked, so the stored note's two fields agree.
        note.setCheckedInverse(!checked);
        root.child("sheet_notes").child("sheet1").push().setValue(note);
    }

    private String read(String sortKey, boolean isAddingNotesAbove) {
        final List<String> texts = new ArrayList<>();
        Query query = Utils.getQueryBySortKey(root, "sheet1", sortKey, isAddingNotesAbove, false);
        query.addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    texts.add(child.getValue(Note.class).getText());
                }
            }
        });
        // Runs what is queued on the main looper, so the listener has filled texts before the
        // join.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("", texts);
    }
}
