/*
 * Robolectric tests of note reminders that the app mirrors as events in the device calendar.
 * calendar() registers a content provider under the calendar authority and grants calendar access;
 * rows() and events() read its tables back for assertions. Events change only when the note is
 * saved, or for a selection when the reminder dialog is confirmed, and the app does that work off
 * the main thread, so each save is followed by settle(). reminderOf() reads the reminder map that
 * the database holds on a note.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.stubs.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Issue 10, reminders as calendar events (J46-J48), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest extends NotesTestBase {

    /** The device's calendar, with the app allowed to use it. */
    static void calendar() {
        // Registers the provider under the com.android.calendar authority, so CalendarContract
        // URIs resolve to it.
        Robolectric.buildContentProvider(CalendarProviderStandIn.class).create("com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /** Waits for the work the app runs off the main thread behind its loading dialog (a plain Dialog). */
    static void settle() throws InterruptedException {
        // Polls up to 400 times with a 25 ms sleep, about 10 seconds, and returns as soon as no
        // loading dialog is showing; after the last round it returns anyway.
        for (int i = 0; i < 400; i++) {
            idle();
            boolean loading = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The exact-class check counts only a plain Dialog, so subclasses such as picker
                // dialogs or the app's own dialogs never count as loading.
                loading |= dialog.getClass() == Dialog.class && dialog.isShowing();
            }
            if (!loading) {
                return;
            }
            // Sleeping lets the background thread progress, since idle() runs only the main
            // looper.
            Thread.sleep(25);
        }
    }

    /** The rows of a calendar table, the given columns joined by "|". */
    public static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // No selection and no sort order: every row comes back in the provider's order, and each
        // value is read by its index in columns, for example "2|text|start|end|rule".
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    public static List<String> events() {
        return rows(CalendarContract.Events.CONTENT_URI, "calendar_id", "description", "dtstart", "dtend", "rrule");
    }

    /** Ticks the given days of the repeat dialog (a ticked one is unticked). */
    private void repeat(Dialog reminder, int... days) {
        tap(reminder.findViewById(R.id.reminderRepeatContainer));
        Dialog repeat = dialog();
        for (int day : days) {
            tap(repeat.findViewById(day));
        }
        tap(repeat.findViewById(R.id.positiveButton));
    }

    /** Opens the note in the editor and taps an item of its menu. */
    private Dialog editorMenu(String text, int item) {
        tap(row(text).findViewById(R.id.text));
        Dialog editor = dialog();
        tap(editor.findViewById(R.id.miniMenu));
        popupItem(item);
        return editor;
    }

    /**
     * Returns the reminder of the first note whose text contains the given text, or null when that
     * note has no reminder; it throws when no note matches.
     */
    private Map<String, Object> reminderOf(String text) {
        for (Map<String, Object> note : notes(sheet).values()) {
            if (((String) note.get("text")).contains(text)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> reminder = (Map<String, Object>) note.get("reminder");
                return reminder;
            }
        }
        throw new AssertionError("No note " + text);
    }

    @Test
    public void reminderOnNoteFollowsTheNote() throws Exception {
        open();
        tap(screen().findViewById(R.id.fabAddNew));
        Dialog editor = dialog();
        ((TextView) editor.findViewById(R.id.text)).setText("Call Bob");
        tap(editor.findViewById(R.id.miniMenu));
        popupItem(R.id.action_new_reminder);
        // The first time the app asks for the calendar, and goes on once it is allowed.
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        calendar();
        main.onRequestPermissionsResult(7, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        main.onResumeFragments();
        idle();
        Dialog reminder = dialog();
        tap(reminder.findViewById(R.id.reminderContainer));
        // Item 30 sets the reminder to about 30 minutes from now, as the stored time below shows.
        popupItem(30);
        repeat(reminder, R.id.monday, R.id.friday);
        assertEquals("Mon, Fri", ((TextView) reminder.findViewById(R.id.reminderRepeatText)).getText().toString());
        tap(reminder.findViewById(R.id.reminderCalendarContainer));
        // Item 2 picks the calendar stored as "Work", whose events get calendar_id 2.
        popupItem(2);
        tap(reminder.findViewById(R.id.positiveButton));
        // Confirming the reminder alone writes no event; the event appears only when the note is
        // saved.
        assertTrue(events().isEmpty());
        tap(editor.findViewById(R.id.miniSave));
        settle();

        Map<String, Object> stored = reminderOf("Call Bob");
        assertEquals("Work", stored.get("calendar_title"));
        // Monday and Friday are stored as "1,5," with a trailing comma, and become BYDAY=MO,FR in
        // a weekly rule.
        assertEquals("1,5,", stored.get("repeat"));
        long time = (Long) stored.get("time");
        // (time - now) / 60000 is rounded to whole minutes and must be 30.
        assertEquals(30, Math.round((time - System.currentTimeMillis()) / 60000.0));
        // Each event ends 1 ms after it starts.
        assertEquals(Arrays.asList("2|Call Bob|" + time + "|" + (time + 1) + "|FREQ=WEEKLY;BYDAY=MO,FR"), events());
        // One reminder row, with 1 minute and method 1, the alert method in CalendarContract.
        assertEquals(Arrays.asList("1|1"), rows(CalendarContract.Reminders.CONTENT_URI, "minutes", "method"));
        // The weekly days are those of the phone's time zone.
        assertEquals(Arrays.asList(TimeZone.getDefault().getID()), rows(CalendarContract.Events.CONTENT_URI, "eventTimezone"));
        assertTrue(((TextView) row("Call Bob").findViewById(R.id.reminderText)).getText().toString().endsWith(", Mon, Fri"));

        // A custom date and time, no repeat, and new text move the same event.
        editor = editorMenu("Call Bob", R.id.action_edit_reminder);
        reminder = dialog();
        tap(reminder.findViewById(R.id.reminderContainer));
        // Item 99 opens a date picker and then a time picker; here the date is 3 days ahead and
        // the time 9:15.
        popupItem(99);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        ((DatePickerDialog) dialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) dialog()).updateTime(9, 15);
        ((TimePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Ticking Monday and Friday again clears the repeat, so the rule becomes a single
        // occurrence, FREQ=DAILY;COUNT=1.
        repeat(reminder, R.id.monday, R.id.friday);
        tap(reminder.findViewById(R.id.positiveButton));
        ((TextView) editor.findViewById(R.id.text)).setText("Call Bob at nine");
        tap(editor.findViewById(R.id.miniSave));
        settle();

        stored = reminderOf("Call Bob at nine");
        time = (Long) stored.get("time");
        day.setTimeInMillis(time);
        assertEquals(9, day.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, day.get(Calendar.MINUTE));
        // Still exactly one event, in calendar 2: the existing event is moved and renamed, not
        // added.
        assertEquals(Arrays.asList("2|Call Bob at nine|" + time + "|" + (time + 1) + "|FREQ=DAILY;COUNT=1"), events());

        // Discarded in the editor, the event goes when the note is saved.
        editor = editorMenu("Call Bob at nine", R.id.action_edit_reminder);
        // Deleting in the reminder dialog is confirmed, but nothing is removed until the note is
        // saved.
        tap(dialog().findViewById(R.id.deleteIcon));
        ok();
        tap(editor.findViewById(R.id.miniSave));
        settle();
        assertEquals(null, reminderOf("Call Bob at nine"));
        assertTrue(events().isEmpty());

        // A new reminder starts in the calendar used last; deleting the note deletes its event.
        editor = editorMenu("Call Bob at nine", R.id.action_new_reminder);
        // Accepting the defaults reuses the calendar chosen last, "Work".
        tap(dialog().findViewById(R.id.positiveButton));
        tap(editor.findViewById(R.id.miniSave));
        settle();
        assertEquals("Work", reminderOf("Call Bob at nine").get("calendar_title"));
        assertEquals(1, events().size());
        // Deleting the note removes its event and that event's reminder rows.
        editorMenu("Call Bob at nine", R.id.action_delete);
        ok();
        settle();
        assertTrue(notes(sheet).isEmpty());
        assertTrue(events().isEmpty());
        assertTrue(rows(CalendarContract.Reminders.CONTENT_URI, "minutes").isEmpty());
    }

    @Test
    public void remindersOfSelectedNotesAddedAndDiscarded() throws Exception {
        open();
        calendar();
        add("A", 1);
        add("B", 2);
        select("A");
        // With A selected, tapping B's text adds B to the selection.
        tap(row("B").findViewById(R.id.text));
        tap(main.findViewById(R.id.selectionReminder));
        tap(dialog().findViewById(R.id.reminderContainer));
        popupItem(60);
        tap(dialog().findViewById(R.id.positiveButton));
        settle();
        long time = (Long) reminderOf("A").get("time");
        assertEquals(time, reminderOf("B").get("time"));
        // Without an earlier choice, the calendar is "Personal", calendar_id 1.
        assertEquals("Personal", reminderOf("B").get("calendar_title"));
        List<String> events = events();
        // The provider's row order is not fixed, so the events are sorted before they are
        // compared.
        events.sort(null);
        assertEquals(Arrays.asList("1|A|" + time + "|" + (time + 1) + "|FREQ=DAILY;COUNT=1",
                "1|B|" + time + "|" + (time + 1) + "|FREQ=DAILY;COUNT=1"), events);

        // One selected note with a reminder edits it and moves its event.
        main.onBackPressed();
        select("A");
        tap(main.findViewById(R.id.selectionReminder));
        tap(dialog().findViewById(R.id.reminderContainer));
        popupItem(10);
        tap(dialog().findViewById(R.id.positiveButton));
        settle();
        long moved = (Long) reminderOf("A").get("time");
        // Item 60 moved to item 10 means 60 - 10 = 50 minutes earlier.
        assertEquals(50, Math.round((time - moved) / 60000.0));
        assertTrue(events().contains("1|A|" + moved + "|" + (moved + 1) + "|FREQ=DAILY;COUNT=1"));

        main.onBackPressed();
        select("A");
        tap(row("B").findViewById(R.id.text));
        // Discarding from the selection removes both reminders and both events once confirmed.
        tap(main.findViewById(R.id.selectionDiscardReminder));
        ok();
        settle();
        assertEquals(null, reminderOf("A"));
        assertEquals(null, reminderOf("B"));
        assertTrue(events().isEmpty());
    }
}
