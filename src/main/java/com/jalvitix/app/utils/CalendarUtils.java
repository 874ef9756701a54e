/*
 * Writes app events into the device calendar through the Android calendar content provider. Each
 * public write first resolves a calendar id by scanning readCalendar() for the entry whose owner
 * account and display name both match. addEvent inserts an event plus a one-minute alert reminder.
 * updateEvent finds an existing event by start time and description, then edits it or falls back
 * to addEvent, and deleteEvent removes matches by the same key. Repeat days arrive as a
 * comma-separated list of 1 to 7 and become a weekly RRULE.
 */
package com.jalvitix.app.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.jalvitix.app.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * Returns the new event id parsed from the inserted row's URI, or -1 when no calendar matches
     * both ownerAccount and calendarTitle; in that case nothing is written. Times are epoch
     * milliseconds, stored with the device's current default time zone id.
     */
    public static long addEvent(String ownerAccount, String calendarTitle, String title,
                                String description, long startTime, long endTime,
                                String repeatDays) {

        // -1 doubles as the not-found marker, and the loop keeps the first calendar that matches
        // both fields.
        int calendarId = -1;
        for (CalendarEntry entry : readCalendar()) {
            if (entry.getOwnerAccount().equals(ownerAccount) && entry.getTitle().equals(calendarTitle)) {
                calendarId = entry.getId();
                break;
            }
        }
        if (calendarId == -1) {
            return -1;
        }
        ContentResolver cr = MyApplication.getAppContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        // Each token is compared exactly. For example, "1,3,5" builds "MO,WE,FR,", and cutting at
        // the last comma gives FREQ=WEEKLY;BYDAY=MO,WE,FR. A repeated digit gives a repeated day.
        if (StrUtils.isNotEmpty(repeatDays)) {
            StringBuilder rrule = new StringBuilder();
            for (String day : repeatDays.split(",")) {
                if (day.equals("1"))
                    rrule.append("MO,");
                if (day.equals("2"))
                    rrule.append("TU,");
                if (day.equals("3"))
                    rrule.append("WE,");
                if (day.equals("4"))
                    rrule.append("TH,");
                if (day.equals("5"))
                    rrule.append("FR,");
                if (day.equals("6"))
                    rrule.append("SA,");
                if (day.equals("7"))
                    rrule.append("SU,");
            }
            String finalRRule = rrule.toString();
            values.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY" + ";" + "BYDAY=" + finalRRule.substring(0, finalRRule.lastIndexOf(",")));
        } else {
            // An event without repeat days still carries a rule with a single daily occurrence
            // (COUNT=1), and DURATION is cleared so DTEND bounds the event.
            values.put(CalendarContract.Events.DURATION, (String) null);
            values.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=1");
        }
        // Marks the event as having reminders, matching the reminder row added after the insert.
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // The inserted row's URI ends in the new event id, which is needed as the reminder's
        // EVENT_ID and as the return value.
        long eventId = Long.parseLong(eventUri.getLastPathSegment());
        ContentValues reminders = new ContentValues();
        reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // The reminder fires one minute before the start and is shown as an alert.
        reminders.put(CalendarContract.Reminders.MINUTES, 1);
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        return eventId;
    }

    /**
     * Finds the event to change by its old start time and old description rather than by id. When
     * none is found, it creates a new event with addEvent, so the call acts as an upsert. Does
     * nothing when no calendar matches.
     */
    public static void updateEvent(String ownerAccount, String calendarTitle,
                                   long startTimeToRemove, String oldDescription,
                                   String title, String description,
                                   long startTime, long endTime,
                                   String repeatDays) {

        int calendarId = -1;
        for (CalendarEntry entry : readCalendar()) {
            if (entry.getOwnerAccount().equals(ownerAccount) && entry.getTitle().equals(calendarTitle)) {
                calendarId = entry.getId();
                break;
            }
        }
        if (calendarId == -1) {
            return;
        }

        // A non-positive startTimeToRemove means there is no old start, so the new start time is
        // used as the lookup key.
        if (startTimeToRemove <= 0) {
            startTimeToRemove = startTime;
        }
        Uri uri = Uri.parse("content://com.android.calendar/events");
        // Matches undeleted events whose start falls in the same second as startTimeToRemove, up
        // to and including it; for 123456 the range is 123000 to 123456. Unlike deleteEvent, this
        // query is not restricted to the resolved calendar.
        Cursor eventCursor = MyApplication.getAppContext().getContentResolver().query(uri,
                new String[]{"_id"},
                "dtstart >= ? AND dtstart <= ? AND description = ? AND deleted = ?",
                new String[]{String.valueOf((startTimeToRemove / 1000) * 1000), String.valueOf(startTimeToRemove), oldDescription, "0"},
                null);

        int eventId = -1;
        // If several events match, the id from the last row the cursor returns is used.
        while (eventCursor.moveToNext()) {
            eventId = eventCursor.getInt(0);
        }
        eventCursor.close();

        if (eventId == -1) {
            // The id that addEvent returns is discarded here.
            addEvent(ownerAccount, calendarTitle, title, description, startTime, endTime, repeatDays);
        } else {
            ContentResolver cr = MyApplication.getAppContext().getContentResolver();
            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.DTSTART, startTime);
            // A weekly rule replaces RRULE, but this branch writes no DTEND, so the stored end
            // stays as it was. Only the single-occurrence branch sets DTEND and clears DURATION.
            if (StrUtils.isNotEmpty(repeatDays)) {
                StringBuilder rrule = new StringBuilder();
                for (String day : repeatDays.split(",")) {
                    if (day.equals("1"))
                        rrule.append("MO,");
                    if (day.equals("2"))
                        rrule.append("TU,");
                    if (day.equals("3"))
                        rrule.append("WE,");
                    if (day.equals("4"))
                        rrule.append("TH,");
                    if (day.equals("5"))
                        rrule.append("FR,");
                    if (day.equals("6"))
                        rrule.append("SA,");
                    if (day.equals("7"))
                        rrule.append("SU,");
                }
                String finalRRule = rrule.toString();
                values.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY" + ";" + "BYDAY=" + finalRRule.substring(0, finalRRule.lastIndexOf(",")));
            } else {
                values.put(CalendarContract.Events.DTEND, endTime);
                values.put(CalendarContract.Events.DURATION, (String) null);
                values.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=1");
            }
            // EVENT_TIMEZONE, HAS_ALARM and the reminder rows are left as they were by this
            // update.
            cr.update(updateUri, values, null, null);
        }
    }

    /**
     * Deletes events keyed by start second and exact description, first inside the matching
     * calendar and otherwise in any calendar. The count of deleted rows is not returned.
     */
    public static void deleteEvent(String ownerAccount, String calendarTitle, long startTime, String description) {
        ContentResolver cr = MyApplication.getAppContext().getContentResolver();
        int calendarId = -1;
        for (CalendarEntry entry : readCalendar()) {
            if (entry.getOwnerAccount().equals(ownerAccount) && entry.getTitle().equals(calendarTitle)) {
                calendarId = entry.getId();
                break;
            }
        }
        int deleted = 0;
        if (calendarId != -1) {
            deleted = cr.delete(CalendarContract.Events.CONTENT_URI,
                    "calendar_id = ? AND dtstart >= ? AND dtstart <= ? AND description = ?",
                    new String[]{String.valueOf(calendarId), String.valueOf((startTime / 1000) * 1000), String.valueOf(startTime), description});
        }
        // Zero means either that no calendar matched or that nothing in it matched. Both cases
        // retry without the calendar filter, which can remove events in other calendars that have
        // the same start and description.
        if (deleted == 0) {
            // fall back to matching events in any calendar
            cr.delete(CalendarContract.Events.CONTENT_URI,
                    "dtstart >= ? AND dtstart <= ? AND description = ?",
                    new String[]{String.valueOf((startTime / 1000) * 1000), String.valueOf(startTime), description});
        }
    }

    /**
     * Lists calendars not marked deleted, with id, display name, color and owner account, in the
     * provider's order. Returns null when the query yields no cursor and an empty list when no
     * calendars match.
     */
    public static List<CalendarEntry> readCalendar() {
        Cursor cursor = MyApplication.getAppContext().getContentResolver()
                .query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{"_id", "calendar_displayName", "calendar_color", "ownerAccount"},
                        "deleted = ?",
                        new String[]{"0"},
                        null);
        if (cursor == null) {
            return null;
        }

        List<CalendarEntry> calendars = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String calendarName = cursor.getString(1);
            // The stored color is the raw column value minus 16777216, not the raw value itself.
            int calendarColor = cursor.getInt(2) - 16777216;
            calendars.add(new CalendarEntry(id, calendarName, calendarColor, cursor.getString(3)));
        }
        cursor.close();
        return calendars;
    }

    /**
     * A plain mutable holder for one calendar row; its setters change only this object, never the
     * provider.
     */
    public static class CalendarEntry {
        private int id;
        private String title;
        private int color;
        private String ownerAccount;

        public CalendarEntry(int id, String title, int color, String ownerAccount) {
            this.id = id;
            this.title = title;
            this.color = color;
            this.ownerAccount = ownerAccount;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            // Renders as "Name (id)", for example "Work (3)".
            return title + " (" + id + ")";
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getOwnerAccount() {
            return ownerAccount;
        }

        public void setOwnerAccount(String ownerAccount) {
            this.ownerAccount = ownerAccount;
        }
    }
}
