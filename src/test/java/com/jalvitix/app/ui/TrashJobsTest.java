/*
 * Checks the trash dialog from end to end. Notes deleted from a sheet appear there, then one is
 * moved to another sheet, one is deleted for good and the rest are emptied. NotesTestBase helpers
 * drive the screens, and the sheet notes and user_trash_notes/<uid> are read after each step to
 * confirm what the database holds.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

/** Issue 10, the trash (J22), reached through the app's own free trial. */
@RunWith(RobolectricTestRunner.class)
public class TrashJobsTest extends NotesTestBase {

    /** The rows of the trash dialog by their note text, sorted. */
    private static TreeMap<String, TextView> listed(Dialog trash) {
        // Keying rows by trimmed text makes keySet().toString() give a list like [A, B, C]
        // whatever order the RecyclerView lays them out in; only attached children are read.
        TreeMap<String, TextView> rows = new TreeMap<>();
        RecyclerView list = trash.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.text);
            rows.put(row.getText().toString().trim(), row);
        }
        return rows;
    }

    private static String text(Map<String, Map<String, Object>> notes) {
        // Reads the text field of the map's first entry, so callers use it where the map holds a
        // single note.
        return String.valueOf(notes.values().iterator().next().get("text"));
    }

    @Test
    public void trashListsMovesBackDeletesAndEmpties() throws Exception {
        open("Mine", "Other");
        startTrial();
        add("A", 1);
        add("B", 2);
        add("C", 3);
        // Selecting A and tapping B and C puts all three in the selection before the delete is
        // confirmed.
        select("A");
        tap(row("B").findViewById(R.id.text));
        tap(row("C").findViewById(R.id.text));
        tap(main.findViewById(R.id.selectionDelete));
        ok();
        // Pending work settles before the sheet is checked for emptiness.
        RemindersJobsTest.settle();
        assertTrue(notes(sheet).isEmpty());

        toolbar(R.id.action_trash);
        Dialog trash = dialog();
        assertEquals(main.getString(R.string.trash), ((TextView) trash.findViewById(R.id.sheetSelectedText)).getText().toString());
        assertEquals("[A, B, C]", listed(trash).keySet().toString());
        // Tapping a trashed note and confirming asks for a target sheet; after Other is picked the
        // note lives there and the trash holds two.
        tap(listed(trash).get("B"));
        ok();
        pickSheet("Other");
        assertEquals("B", text(notes("Other")));
        assertEquals(main.getString(R.string.noteMoved), ShadowToast.getTextOfLatestToast());
        assertEquals(2, map("user_trash_notes/" + uid()).size());

        toolbar(R.id.action_trash);
        trash = dialog();
        assertEquals("[A, C]", listed(trash).keySet().toString());
        tap(listed(trash).get("A"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ok();
        assertEquals("C", text(map("user_trash_notes/" + uid())));
        assertEquals("[C]", listed(trash).keySet().toString());

        // Emptying the trash clears user_trash_notes for the user and leaves the note moved
        // earlier into Other in place.
        tap(trash.findViewById(R.id.emptyTrashContainer));
        ok();
        assertTrue(map("user_trash_notes/" + uid()).isEmpty());
        assertEquals(main.getString(R.string.notesDeletedPermanently), ShadowToast.getTextOfLatestToast());
        assertEquals(1, notes("Other").size());
    }
}
