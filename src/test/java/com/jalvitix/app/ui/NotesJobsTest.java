/*
 * Robolectric tests that act as a signed-in user on the main screen, using the NotesTestBase
 * helpers. Each test calls open() to wipe the database, sign in and launch the app, then stores
 * notes with add(), taps views, and checks both the rows on screen through shown() and the values
 * stored under sheet_notes through notes(sheet). The helpers idle the main looper after each
 * action, so every assertion sees settled state. editor() keeps hold of the note editor even after
 * another dialog has become the latest one.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/**
 * Issue 7, notes on the main screen (J8-J21, J23; J15 in NotesRulesTest), as a signed-in user
 * runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest extends NotesTestBase {

    /**
     * Stored note text is HTML. Rendering it with Html.fromHtml and trimming gives the plain
     * string that was typed, so it can be compared with literals such as "Buy milk".
     */
    private String text(Map<String, Object> note) {
        return android.text.Html.fromHtml((String) note.get("text")).toString().trim();
    }

    /**
     * Holds the last NoteDialog seen. It stays set while a later dialog, such as an alert, is the
     * latest one, and it is null until an editor has been shown.
     */
    private NoteDialog editor;

    /**
     * Replaces the cached editor only when the latest dialog is a NoteDialog. In createNote, after
     * the insert-text alert appears, this still returns the editor underneath it.
     */
    private NoteDialog editor() {
        if (dialog() instanceof NoteDialog) {
            editor = (NoteDialog) dialog();
        }
        return editor;
    }

    /**
     * Sets the editor's text view directly, without key events.
     */
    private void type(String text) {
        ((TextView) editor().findViewById(R.id.text)).setText(text);
    }

    @Test
    public void createNote() {
        open();
        tap(screen().findViewById(R.id.fabAddNew));
        // Text made only of spaces checks the empty-text rule: saving it must show an alert
        // instead of storing a note.
        type("  ");
        tap(editor().findViewById(R.id.miniSave));
        // texts() lists the visible TextViews of the latest dialog one per line; the message is
        // compared with the second of them.
        assertEquals(main.getString(R.string.insertTextMsg), texts().split("\n")[1]);
        // Closing the alert leaves the editor open, so the same editor receives the next text.
        ok();
        type("Buy milk");
        tap(editor().findViewById(R.id.miniSave));
        Map<String, Map<String, Object>> notes = notes(sheet);
        // A count of one proves the blank attempt stored nothing.
        assertEquals(1, notes.size());
        assertEquals("Buy milk", text(notes.values().iterator().next()));
        assertEquals(Arrays.asList("Buy milk"), shown());
    }

    @Test
    public void saveSharedText() {
        open();
        // The ACTION_SEND intent goes through SplashActivity, and follow() carries it on to
        // MainActivity, which opens the editor on the shared text.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared link text"));
        NoteDialog editor = editor();
        // open() stored no sheets, so the header names the sheet the app made on its own.
        assertEquals(main.getString(R.string.saveSharedIn, "My notes"),
                ((TextView) editor.findViewById(R.id.sheetSelectedText)).getText().toString());
        tap(editor.findViewById(R.id.miniSave));
        // screen() reads the selected sheet key from preferences; nothing earlier in this test has
        // set sheet, so notes(sheet) needs this call.
        screen();
        assertEquals("Shared link text", text(notes(sheet).values().iterator().next()));
        assertEquals(Arrays.asList("Shared link text"), shown());
    }

    @Test
    public void openAndEditNote() {
        open();
        // add() uses 1 as the order and also as the created and edited times.
        add("Old text", 1);
        // Tapping a row's text outside selection mode opens the editor on that note.
        tap(row("Old text").findViewById(R.id.text));
        assertEquals("Old text", ((TextView) editor().findViewById(R.id.text)).getText().toString().trim());
        type("New text");
        tap(editor().findViewById(R.id.miniSave));
        assertEquals("New text", text(notes(sheet).values().iterator().next()));
        assertEquals(Arrays.asList("New text"), shown());
    }

    @Test
    public void checkAndUncheckNotes() {
        open();
        String a = add("A", 1);
        add("B", 2);
        View progress = main.findViewById(R.id.listProgressBackground);
        View done = main.findViewById(R.id.everythingDoneText);
        tap(row("A").findViewById(R.id.checkedIcon));
        // The stored flags stay opposite: add() wrote checked_inverse as true, and checking turns
        // it false.
        assertEquals(true, notes(sheet).get(a).get("checked"));
        assertEquals(false, notes(sheet).get(a).get("checked_inverse"));
        // With one of two notes checked, the progress background shows and the all-done text stays
        // hidden.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, done.getVisibility());
        tap(row("B").findViewById(R.id.checkedIcon));
        // Once every note is checked, the all-done text appears.
        assertEquals(View.VISIBLE, done.getVisibility());
        tap(row("A").findViewById(R.id.checkedIcon));
        assertEquals(false, notes(sheet).get(a).get("checked"));
        assertEquals(View.GONE, done.getVisibility());
    }

    @Test
    public void expandAndCollapseLongNote() {
        open();
        // Eight lines joined by <br> make a note long enough for a toggle; shown() renders the
        // breaks as newlines, so the row is found by "1\n2\n…".
        String key = add("1<br>2<br>3<br>4<br>5<br>6<br>7<br>8", 1);
        add("short", 2);
        // A one-line note gets no toggle icon.
        assertEquals(View.GONE, row("short").findViewById(R.id.toggleIcon).getVisibility());
        tap(row("1\n2\n3\n4\n5\n6\n7\n8").findViewById(R.id.toggleIcon));
        // Each tap on the toggle flips the stored expanded flag.
        assertEquals(true, notes(sheet).get(key).get("expanded"));
        tap(row("1\n2\n3\n4\n5\n6\n7\n8").findViewById(R.id.toggleIcon));
        assertEquals(false, notes(sheet).get(key).get("expanded"));
    }

    @Test
    public void reorderNotesByDrag() {
        open();
        String a = add("A", 1);
        String b = add("B", 2);
        String c = add("C", 3);
        // Orders 1, 2 and 3 are shown as C, B, A, so a higher order is shown higher up.
        assertEquals(Arrays.asList("C", "B", "A"), shown());
        // drag() moves C one row down, below B.
        drag("C");
        assertEquals(Arrays.asList("B", "C", "A"), shown());
        Map<String, Map<String, Object>> notes = notes(sheet);
        // The orders are rewritten as 0, 1, 2 from the bottom row up: A 0, C 1, B 2.
        assertEquals(0L, notes.get(a).get("order"));
        assertEquals(1L, notes.get(c).get("order"));
        assertEquals(2L, notes.get(b).get("order"));
        // A second drag on the same screen.
        drag("B");
        // Dragging B below C returns to C, B, A, and the two swap their stored orders.
        assertEquals(Arrays.asList("C", "B", "A"), shown());
        assertEquals(2L, notes(sheet).get(c).get("order"));
        assertEquals(1L, notes(sheet).get(b).get("order"));
    }

    @Test
    public void searchTheSheet() {
        open();
        add("Apple pie", 1);
        add("banana split", 2);
        add("cherry Banana", 3);
        SearchView search = main.findViewById(R.id.action_search);
        // Tapping the search button expands the SearchView before a query can be set.
        tap(search.findViewById(R.id.search_button));
        search.setQuery("BANANA", false);
        // Advances the looper clock by 400 ms so a delayed search task can run; idle() alone runs
        // only the tasks already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // Matching ignores case: "BANANA" finds both banana notes but not "Apple pie", and they
        // keep their order on screen.
        assertEquals(Arrays.asList("cherry Banana", "banana split"), shown());
        // Back closes the search, and the full list returns.
        main.onBackPressed();
        idle();
        assertEquals(Arrays.asList("cherry Banana", "banana split", "Apple pie"), shown());
    }

    @Test
    public void selectNotes() {
        open();
        add("A", 1);
        add("B", 2);
        add("C", 3);
        // A long click starts selection mode with A selected.
        select("A");
        View bar = main.findViewById(R.id.selectionAppBar);
        TextView count = main.findViewById(R.id.selectionText);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1 selected", count.getText().toString());
        // While selecting, a plain tap adds a row to the selection instead of opening the editor.
        tap(row("B").findViewById(R.id.text));
        assertEquals("2 selected", count.getText().toString());
        selectionMenu(R.id.action_select_all);
        assertEquals("3 selected", count.getText().toString());
        selectionMenu(R.id.action_deselect_all);
        // Deselecting everything leaves nothing selected, which hides the selection bar.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void colourSelectedNotes() {
        open();
        String a = add("A", 1);
        String b = add("B", 2);
        select("A");
        selectionMenu(R.id.action_color);
        // The third swatch is expected to store the normalBlue colour.
        tap(main.findViewById(R.id.color3));
        int colour = ContextCompat.getColor(main, R.color.normalBlue);
        // The database gives whole numbers back as Long, so the colour int is widened before the
        // comparison.
        assertEquals((long) colour, notes(sheet).get(a).get("color"));
        // The unselected note keeps colour 0.
        assertEquals(0L, notes(sheet).get(b).get("color"));
    }

    /**
     * Each call takes the next started activity, which is the share chooser; it returns the text
     * of the send intent wrapped in its EXTRA_INTENT. Each share is therefore read once.
     */
    private String shared() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNotesAsText() {
        open();
        add("A", 1);
        add("B", 2);
        // A is checked first, so the shares below show both markers.
        tap(row("A").findViewById(R.id.checkedIcon));
        select("B");
        selectionMenu(R.id.action_share);
        // Only the selected note B is shared, with the unchecked marker, and each note is followed
        // by a blank line.
        assertEquals("\u26aa B\n\n", shared());
        main.onBackPressed();
        // The toolbar share covers the whole sheet: B, then the checked A with the checked marker.
        toolbar(R.id.action_share);
        assertEquals("\u26aa B\n\n\u2705 A\n\n", shared());
        tap(row("B").findViewById(R.id.text));
        tap(editor().findViewById(R.id.miniMenu));
        popupItem(R.id.action_share);
        // Sharing from the editor gives that single note without the trailing blank lines.
        assertEquals("\u26aa B", shared());
    }

    @Test
    public void copyNotesToAnotherSheet() {
        // open() stores these sheets under their names, so notes("Other") can use the name as the
        // key.
        open("Mine", "Other");
        add("A", 1);
        add("B", 2);
        select("A");
        selectionMenu(R.id.action_copy_to);
        pickSheet("Other");
        Map<String, Map<String, Object>> copies = notes("Other");
        assertEquals(1, copies.size());
        assertEquals("A", copies.values().iterator().next().get("text"));
        // Copying leaves both source notes in place.
        assertEquals(2, notes("Mine").size());
        assertEquals(main.getString(R.string.notesCopied, "Other"), ShadowToast.getTextOfLatestToast());
        // From the editor, then a sheet made after it has closed.
        main.onBackPressed();
        tap(row("B").findViewById(R.id.text));
        tap(editor().findViewById(R.id.miniMenu));
        popupItem(R.id.action_copy_to);
        pickSheet("Other");
        assertEquals(2, notes("Other").size());
        tap(editor().findViewById(R.id.miniCancel));
        // After the editor has closed, the sheets dialog opened from the header must create a new
        // sheet and select it.
        tap(main.findViewById(R.id.sheetSelectedContainer));
        tap(dialog().findViewById(R.id.newSheet));
        ((TextView) dialog().findViewById(R.id.name)).setText("New");
        tap(dialog().findViewById(R.id.positiveButton));
        assertEquals("New", ((TextView) main.findViewById(R.id.sheetSelectedText)).getText().toString());
    }

    @Test
    public void deleteNotes() throws InterruptedException {
        open();
        add("A", 1);
        add("B", 2);
        add("C", 3);
        select("A");
        tap(main.findViewById(R.id.selectionDelete));
        ok();
        // Delete must not store anything in the trash for a user who is not premium.
        RemindersJobsTest.settle();
        assertEquals(Arrays.asList("C", "B"), shown());
        assertEquals(2, notes(sheet).size());
        assertNull(value("user_trash_notes"));

        // With the trial active, deleted notes are stored under user_trash_notes for the user's
        // uid.
        startTrial();
        assertTrue(Utils.isPremium());
        select("B");
        tap(main.findViewById(R.id.selectionDelete));
        ok();
        RemindersJobsTest.settle();
        assertEquals(Arrays.asList("C"), shown());
        Map<String, Map<String, Object>> trash = map("user_trash_notes/" + uid());
        assertEquals("B", trash.values().iterator().next().get("text"));

        tap(row("C").findViewById(R.id.text));
        tap(editor().findViewById(R.id.miniMenu));
        popupItem(R.id.action_delete);
        ok();
        RemindersJobsTest.settle();
        assertTrue(notes(sheet).isEmpty());
        // The trash now holds B and C.
        assertEquals(2, map("user_trash_notes/" + uid()).size());
    }

    @Test
    public void showNoteDetails() {
        open();
        tap(screen().findViewById(R.id.fabAddNew));
        type("Mine");
        tap(editor().findViewById(R.id.miniSave));
        // select() finds the row by its text, so the note saved from the editor can be selected.
        select("Mine");
        selectionMenu(R.id.action_details);
        String details = texts();
        assertTrue(details, details.startsWith(main.getString(R.string.noteDetails)));
        // The owner line shows the display name from the credential that open() signs in with.
        assertTrue(details, details.contains("Owner: Ann"));
    }

    @Test
    public void backAndExit() {
        open();
        add("A", 1);
        select("A");
        // The first back ends selection mode.
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.selectionAppBar).getVisibility());
        main.onBackPressed();
        // The second back only warns with a toast, and the third finishes the activity.
        assertEquals(main.getString(R.string.exitApp), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
