// Stand-in for the device's calendar provider (CalendarContract, authority "com.android.calendar"): calendars, events and reminders kept in memory.
package com.jalvitix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tables are addressed by the first path segment ("calendars", "events", "reminders"), a row by
 * an appended id. Selections are terms "column = ?", "column >= ?" or "column <= ?" joined by
 * " AND "; numbers compare as numbers, other values as strings. Deleting events deletes their
 * reminders. It starts with two visible calendars owned by the local Google account. Not in the
 * manifest: tests register it with
 * {@code Robolectric.buildContentProvider(CalendarProviderStandIn.class).create("com.android.calendar")}.
 */
public class CalendarProviderStandIn extends ContentProvider {

    public static final String OWNER_ACCOUNT = "user@example.com";

    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*(>=|<=|=)\\s*\\?");

    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    public CalendarProviderStandIn() {
        tables.put("calendars", new ArrayList<ContentValues>());
        tables.put("events", new ArrayList<ContentValues>());
        tables.put("reminders", new ArrayList<ContentValues>());
    }

    @Override
    public boolean onCreate() {
        addCalendar("Personal", 0xFF3F51B5);
        addCalendar("Work", 0xFF4CAF50);
        return true;
    }

    private void addCalendar(String displayName, int color) {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, OWNER_ACCOUNT);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, OWNER_ACCOUNT);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        insert(CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A null projection is not handled here, while the real provider returns all columns.
        // sortOrder is ignored, so rows come back in insertion order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No column is required here. The real provider rejects, for instance, an event that lacks
        // a start time or a calendar id.
        ContentValues row = new ContentValues(values);
        // One counter serves all three tables, so a calendar, an event and a reminder never share
        // an id. The real provider numbers the rows of each table separately.
        long id = nextId++;
        row.put("_id", id);
        if (!uri.getPathSegments().get(0).equals("reminders") && !row.containsKey("deleted")) {
            row.put("deleted", 0);
        }
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        table(uri).removeAll(rows);
        if (uri.getPathSegments().get(0).equals("events")) {
            Set<Long> eventIds = new HashSet<>();
            for (ContentValues row : rows) {
                eventIds.add(row.getAsLong("_id"));
            }
            List<ContentValues> reminders = new ArrayList<>();
            for (ContentValues reminder : tables.get("reminders")) {
                if (eventIds.contains(reminder.getAsLong(CalendarContract.Reminders.EVENT_ID))) {
                    reminders.add(reminder);
                }
            }
            tables.get("reminders").removeAll(reminders);
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        // The real provider answers with a MIME type for each table, but here the answer is always
        // null.
        return null;
    }

    private List<ContentValues> table(Uri uri) {
        List<ContentValues> table = tables.get(uri.getPathSegments().get(0));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** The rows of the uri's table that have its appended id, if any, and match the selection. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : table(uri)) {
            if ((path.size() < 2 || row.getAsLong("_id") == Long.parseLong(path.get(1)))
                    && matches(row, selection, selectionArgs)) {
                found.add(row);
            }
        }
        return found;
    }

    private static boolean matches(ContentValues row, String selection, String[] selectionArgs) {
        if (selection == null) {
            return true;
        }
        String[] terms = selection.split(" AND ");
        for (int i = 0; i < terms.length; i++) {
            Matcher term = TERM.matcher(terms[i].trim());
            if (!term.matches()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            Object value = row.get(term.group(1));
            if (value == null) {
                return false;
            }
            int compared = value instanceof Number
                    ? Long.compare(((Number) value).longValue(), Long.parseLong(selectionArgs[i]))
                    : value.toString().compareTo(selectionArgs[i]);
            String operator = term.group(2);
            if (operator.equals("=") ? compared != 0 : operator.equals(">=") ? compared < 0 : compared > 0) {
                return false;
            }
        }
        return true;
    }
}
