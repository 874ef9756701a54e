/*
 * Runs the note editor end to end from a fresh, signed-in main screen. Before each test the
 * database is cleared, the user signed out and the app taken from the splash through Google
 * sign-in to MainActivity. Tests open the editor from the add button, type by inserting at the
 * cursor, tap toolbar and menu entries, then read the saved notes straight from sheet_notes with a
 * one-off listener. They cover empty and cancelled saves, formats stored as HTML and shown in the
 * list, note colours, checklist items, text shared in from another app, and hints that stop once
 * used.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalvitix.app.ui.StartTest.follow;
import static com.jalvitix.app.ui.StartTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/**
 * The note editor jobs (J24-J27, J29, J30) as a signed-in user runs them from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorJobsTest {

    /**
     * Replaced whenever a test launches the app again, so row, openEditor and the sheet checks act
     * on the latest activity.
     */
    private MainActivity main;

    @Before
    public void openMain() {
        // Clearing the database, signing out and resetting premiumState keep one test's data and
        // premium state from carrying into the next.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        MyApplication.premiumState = null;
        // The editor's menu icon pulses without end: frames then run only as idle() moves the clock.
        ShadowChoreographer.setPaused(true);
        // The launch goes through SplashActivity to the login screen, and follow then reaches the
        // main screen after the Google button.
        Activity login = launch(new Intent(Intent.ACTION_MAIN));
        login.findViewById(R.id.loginGoogle).performClick();
        idle();
        main = (MainActivity) follow(login);
        idle();
    }

    @Test
    public void writeEditAndSaveANote() {
        NoteDialog editor = openEditor();
        // Whitespace alone counts as empty text: the save is refused with an alert and the editor
        // stays open.
        type(editor, "   ");
        tap(editor, R.id.miniSave);
        assertEquals(main.getString(R.string.insertTextMsg), message());
        ok();
        assertTrue(editor.isShowing());
        type(editor, "dropped");
        // Cancel asks the user to confirm dropping the changes, and after OK nothing is stored.
        tap(editor, R.id.miniCancel);
        assertEquals(main.getString(R.string.cancelChangesMsg), message());
        ok();
        assertFalse(editor.isShowing());
        assertTrue(notes(sheetKey()).isEmpty());

        editor = openEditor();
        type(editor, "kept");
        // Back saves the typed text instead of discarding it.
        editor.onBackPressed();
        idle();
        List<Note> notes = notes(sheetKey());
        assertEquals(1, notes.size());
        // Note text is stored as HTML, so it is turned back into plain text before the comparison.
        assertEquals("kept", StrUtils.fromHtml(notes.get(0).getText()).toString());
        assertEquals(FirebaseUtils.getUid(), notes.get(0).getOwner());

        row().performClick();
        idle();
        editor = SheetJobsBase.dialog(NoteDialog.class);
        text(editor).setText("changed");
        tap(editor, R.id.miniSave);
        notes = notes(sheetKey());
        assertEquals(1, notes.size());
        assertEquals("changed", StrUtils.fromHtml(notes.get(0).getText()).toString());
        // Editing keeps a single note and sets an edited time no earlier than its created time.
        assertTrue(notes.get(0).getEdited() >= notes.get(0).getCreated());

        // Bullet mode on, and all the typed text deleted at once: the editor stays open and empty.
        editor = openEditor();
        tap(editor, R.id.miniBullet);
        type(editor, "one");
        // The whole text is cleared in one step with bullet mode on. The editor must stay open and
        // hold no leftover characters.
        text(editor).getText().clear();
        idle();
        assertEquals("", text(editor).getText().toString());
        assertTrue(editor.isShowing());
    }

    @Test
    public void formatsAreStoredAsHtmlAndShownInTheList() {
        // The free dark theme: its text colour is stored as #000000 and shown in the theme.
        ThemeUtils.setUserTheme(Theme.THEME_DEFAULT_DARK);
        NoteDialog editor = openEditor();
        type(editor, "plain ");
        tap(editor, R.id.miniBold);
        type(editor, "bold");
        // Each style is switched on, text typed and the style switched off again, so each run of
        // text gets its own markup.
        tap(editor, R.id.miniBold);
        tap(editor, R.id.miniItalic);
        type(editor, " italic");
        tap(editor, R.id.miniItalic);
        tap(editor, R.id.miniColor);
        tap(editor, R.id.color1);
        type(editor, " red");
        tap(editor, R.id.miniColor);
        tap(editor, R.id.color0);
        type(editor, " theme");
        tap(editor, R.id.miniHighlight);
        tap(editor, R.id.color6);
        type(editor, " marked");
        tap(editor, R.id.miniSize);
        // Position 2 of the size list gives the <big> tag, shown at 1.25 times the size. Position
        // 11 of the font list is serif.
        pick(2);
        type(editor, " big");
        tap(editor, R.id.miniFont);
        pick(11);
        type(editor, " serif");
        // Clear ends every active format, so " clear" is stored as plain text just before the
        // closing paragraph tag.
        tap(editor, R.id.miniClear);
        type(editor, " clear");
        // In "plain bold", offset 8 falls inside "bold" (indexes 6 to 9), so the bold button
        // reports its on state with the tag "1".
        text(editor).setSelection(8);
        assertEquals("1", editor.findViewById(R.id.miniBold).getTag());
        // The selection 0 to 5 covers "plain", which gets underlined. Center applies to the whole
        // note and is stored in align.
        text(editor).setSelection(0, 5);
        tap(editor, R.id.miniUnderline);
        tap(editor, R.id.miniCenter);
        tap(editor, R.id.miniSave);

        Note note = notes(sheetKey()).get(0);
        String html = note.getText();
        String red = StrUtils.getColorStringFromInt(ContextCompat.getColor(main, R.color.mediumRed));
        String yellow = StrUtils.getColorStringFromInt(ContextCompat.getColor(main, R.color.lightYellow));
        // Each fragment is checked on its own, and the assertion message carries the full HTML to
        // show on a failure.
        for (String part : new String[]{"<u>plain</u> <b>bold</b><i> italic</i>",
                "<span style=\"color:" + red + ";\"> red</span>", "<span style=\"color:#000000;\"> theme</span>",
                "<span style=\"background-color:" + yellow + ";\"> marked</span>", "<big> big</big>",
                "<font face=\"serif\"> serif</font>", " clear</p>"}) {
            assertTrue(part + " in " + html, html.contains(part));
        }
        assertEquals("center", note.getAlign());

        TextView row = row();
        Spanned shown = (Spanned) row.getText();
        assertEquals("plain bold italic red theme marked big serif clear", shown.toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        int theme = shown.toString().indexOf("theme");
        // The theme-coloured run is stored as #000000 but must show in the dark theme's text
        // colour.
        assertEquals(ContextCompat.getColor(main, R.color.textColorForDarkTheme), ((android.text.style.ForegroundColorSpan)
                shown.getSpans(theme, theme + 1, android.text.style.ForegroundColorSpan.class)[0]).getForegroundColor());
        // Offset 7 is the o of "bold" in the shown text, so exactly one StyleSpan must cover it.
        assertEquals(1, shown.getSpans(7, 8, StyleSpan.class).length);
        // "theme marked" puts the m at theme + 6, so theme + 8 is the r of "marked" and must carry
        // one background span.
        assertEquals(1, shown.getSpans(theme + 8, theme + 9, BackgroundColorSpan.class).length);
        int big = shown.toString().indexOf("big");
        assertEquals(1.25f, shown.getSpans(big, big + 1, RelativeSizeSpan.class)[0].getSizeChange(), 0);
        int serif = shown.toString().indexOf("serif");
        assertEquals("serif", shown.getSpans(serif, serif + 1, TypefaceSpan.class)[0].getFamily());
    }

    @Test
    public void noteColourFromASwatchAndFromTheCustomPicker() {
        NoteDialog editor = openEditor();
        menu(editor, R.id.action_color);
        // Swatch color3 is the normal blue.
        tap(editor, R.id.color3);
        assertEquals(ContextCompat.getColor(main, R.color.normalBlue), noteColor(editor));
        menu(editor, R.id.action_color);
        tap(editor, R.id.otherColor);
        ColorPicker picker = SheetJobsBase.dialog(ColorPicker.class);
        ((SeekBar) picker.findViewById(R.id.colorRed)).setProgress(10);
        ((SeekBar) picker.findViewById(R.id.colorGreen)).setProgress(20);
        ((SeekBar) picker.findViewById(R.id.colorBlue)).setProgress(30);
        // The red, green and blue bars are set to 10, 20 and 30, so confirming gives Color.rgb(10,
        // 20, 30).
        tap(picker, R.id.positiveButton);
        assertFalse(picker.isShowing());
        int custom = Color.rgb(10, 20, 30);
        assertEquals(custom, noteColor(editor));
        type(editor, "coloured");
        tap(editor, R.id.miniSave);
        assertEquals(custom, notes(sheetKey()).get(0).getColor());

        // The next note starts with it, and the custom picker starts from it.
        editor = openEditor();
        assertEquals(custom, noteColor(editor));
        menu(editor, R.id.action_color);
        tap(editor, R.id.otherColor);
        // The custom picker opens from the last used colour, so its green bar starts at 20.
        assertEquals(20, ((SeekBar) SheetJobsBase.dialog(ColorPicker.class).findViewById(R.id.colorGreen)).getProgress());
    }

    @Test
    public void checklistItemsAreSavedAsNotesOfTheirOwn() {
        NoteDialog editor = openEditor();
        // In list mode, Enter moves the typed line into the item list and leaves the editor empty.
        tap(editor, R.id.miniList);
        type(editor, "milk");
        type(editor, "\n");
        assertEquals("", text(editor).getText().toString());
        // The checkbox is ticked before typing, so "eggs" becomes a checked item.
        tap(editor, R.id.checkBox);
        type(editor, "eggs");
        type(editor, "\n");
        RecyclerView items = editor.findViewById(R.id.recyclerView);
        assertEquals(2, items.getAdapter().getItemCount());
        // Delete at the start takes the last item back into the editor.
        text(editor).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("eggs", text(editor).getText().toString());
        assertEquals(1, items.getAdapter().getItemCount());
        // Enter turns "eggs" back into an item, leaving two items and an empty editor.
        type(editor, "\n");
        // Only items: the empty editor text is not refused, and adds no note.
        tap(editor, R.id.miniSave);
        assertFalse(editor.isShowing());
        List<Note> notes = notes(sheetKey());
        assertEquals(2, notes.size());
        // Each stored note is either milk or eggs. Eggs must be checked, and isCheckedInverse
        // holds the opposite of isChecked.
        for (Note note : notes) {
            boolean eggs = StrUtils.fromHtml(note.getText()).toString().equals("eggs");
            assertTrue(eggs || StrUtils.fromHtml(note.getText()).toString().equals("milk"));
            assertEquals(eggs, note.isChecked());
            assertEquals(!eggs, note.isCheckedInverse());
        }
    }

    @Test
    public void sharedTextIsSavedInTheSheetChosenInTheEditor() {
        // A second sheet, Work, with key "work" and order 1 is written into the main folder so it
        // can be chosen as the target.
        Sheet work = new Sheet();
        work.setName("Work");
        work.setOwner(FirebaseUtils.getUid());
        work.setParentFolderKey(Utils.getSharedPreferences().getString("mainFolderKey", null));
        work.setOrder(1);
        FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).child("work").setValue(work);
        String first = sheetKey();
        // A text ACTION_SEND intent going through the splash opens the editor filled with the
        // shared text.
        main = (MainActivity) launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words"));
        idle();
        idle();
        NoteDialog editor = SheetJobsBase.dialog(NoteDialog.class);
        assertEquals("shared words", text(editor).getText().toString());
        TextView target = editor.findViewById(R.id.sheetSelectedText);
        // The target starts as the first sheet, shown by its default name.
        assertEquals(main.getString(R.string.saveSharedIn, main.getString(R.string.firstSheetName)), target.getText());
        tap(editor, R.id.sheetSelectedContainer);
        idle();
        ViewGroup rows = SheetJobsBase.dialog(SheetsDialog.class).findViewById(R.id.recyclerView);
        // Scans the visible rows and clicks only the one named Work.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Work".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText())) {
                rows.getChildAt(i).findViewById(R.id.rowContainer).performClick();
            }
        }
        idle();
        assertEquals(main.getString(R.string.saveSharedIn, "Work"), target.getText());
        // Choosing a sheet only changes the target; nothing is written before save.
        assertTrue(notes("work").isEmpty());
        tap(editor, R.id.miniSave);
        assertEquals("shared words", StrUtils.fromHtml(notes("work").get(0).getText()).toString());
        assertTrue(notes(first).isEmpty());
        // After the save, the main screen switches to the sheet the note went into.
        assertEquals("Work", ((TextView) main.findViewById(R.id.sheetSelectedText)).getText().toString());
        // A sheet made after the editor has closed opens on the main screen.
        main.findViewById(R.id.sheetSelectedContainer).performClick();
        idle();
        tap(SheetJobsBase.dialog(SheetsDialog.class), R.id.newSheet);
        ((TextView) SheetJobsBase.dialog(SheetDialog.class).findViewById(R.id.name)).setText("Errands");
        tap(SheetJobsBase.dialog(SheetDialog.class), R.id.positiveButton);
        assertEquals("Errands", ((TextView) main.findViewById(R.id.sheetSelectedText)).getText().toString());
    }

    @Test
    public void editorHintsStopOnceUsed() {
        NoteDialog editor = openEditor();
        View pulse = editor.findViewById(R.id.miniMenuAnimatedIcon);
        // On first use the menu icon pulses and the tooltip is shown.
        assertNotNull(pulse.getAnimation());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.menuTooltip).getVisibility());
        idle();
        idle();
        idle();
        // The tooltip is recorded as shown once these idle passes have run on the paused clock.
        assertTrue(Utils.getSharedPreferences().getBoolean("note_editor_menu_tooltip_showed", false));
        View icons = editor.findViewById(R.id.iconsScrollView);
        // A down event followed by a 50-pixel horizontal move (from x 10 to 60) over the icon
        // strip counts as a scroll and is recorded.
        icons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icons.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 10, 0));
        assertTrue(Utils.getSharedPreferences().getBoolean("format_icons_scroll_used", false));
        tap(editor, R.id.miniMenu);
        // Opening the menu stops the pulse.
        assertNull(pulse.getAnimation());
        // Closes the menu popup so that cancel can be tapped.
        editor.dismissPopups();
        tap(editor, R.id.miniCancel);

        editor = openEditor();
        // Both hints are remembered in preferences, so a new editor shows neither of them.
        assertNull(editor.findViewById(R.id.miniMenuAnimatedIcon).getAnimation());
        assertEquals(View.GONE, editor.findViewById(R.id.menuTooltip).getVisibility());
    }

    private NoteDialog openEditor() {
        main.findViewById(R.id.fabAddNew).performClick();
        idle();
        return SheetJobsBase.dialog(NoteDialog.class);
    }

    /** The editor text (checklist rows hold a view of the same id above it). */
    private static RichEditText text(NoteDialog editor) {
        return ((View) editor.findViewById(R.id.checkBox).getParent()).findViewById(R.id.text);
    }

    /** Types at the cursor, as the keyboard does. */
    private static void type(NoteDialog editor, String chars) {
        RichEditText text = text(editor);
        // Inserts at the start of the selection, so any selected text is kept.
        text.getText().insert(text.getSelectionStart(), chars);
        idle();
    }

    private static int noteColor(NoteDialog editor) {
        // Reads the colour from the swatch view's background, which must be a ColorDrawable.
        return ((ColorDrawable) editor.findViewById(R.id.noteColor).getBackground()).getColor();
    }

    private TextView row() {
        // The text view of the first child of the main list.
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.text);
    }

    private static String sheetKey() {
        // Key of the sheet currently selected, taken from preferences.
        return Utils.getSharedPreferences().getString("sheetSelectedKey", null);
    }

    /**
     * Reads a sheet's notes once from sheet_notes/<key>. The listener fills the list, and idle()
     * is called before returning so the callback has run. A sheet with no notes gives an empty
     * list.
     */
    private static List<Note> notes(String sheetKey) {
        final List<Note> notes = new ArrayList<>();
        FirebaseUtils.getRef().child("sheet_notes").child(sheetKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    notes.add(child.getValue(Note.class));
                }
            }
        });
        idle();
        return notes;
    }

    /** Taps the editor menu entry with that id. */
    private static void menu(NoteDialog editor, int id) {
        tap(editor, R.id.miniMenu);
        // The editor menu is a popup window, and its list is found inside the latest popup's
        // content, however deeply it is wrapped.
        ListView list = popupList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // Matches entries by item id, not by position. When no entry matches, the loop
                // ends and the test fails with an AssertionError.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu entry " + id);
    }

    /** Picks an entry of the open size or font list. */
    private static void pick(int position) {
        // Uses the position directly, so the result depends on the order of the open list.
        popupList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, position, position);
        idle();
    }

    private static ListView popupList(View view) {
        // Descends through first children until it reaches a ListView. A content view without one
        // ends in an exception.
        return view instanceof ListView ? (ListView) view : popupList(((ViewGroup) view).getChildAt(0));
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String message() {
        // Message text of the open alert.
        return ((TextView) SheetJobsBase.dialog(AlertDialog.class).findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        // Presses the positive button of the open alert.
        SheetJobsBase.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Activity launch(Intent intent) {
        // Each launch starts at SplashActivity with the given intent and returns the activity it
        // leads to.
        return follow(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
    }
}
