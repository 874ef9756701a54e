/*
 * Writes Note, Sheet and UserPremium objects into the database and reads them back through
 * single-value listeners that the main looper delivers. The tests check which keys get stored,
 * that a record read and written back whole keeps every field, how notes compare for equality, and
 * the order that each sort and folder query returns. The read helper collects the snapshots, and
 * keys joins the child keys of the first one; setUp empties the database before each test.
 */
package com.jalvitix.app.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.jalvitix.app.ui.DefaultValueEventListener;
import com.jalvitix.app.utils.Child;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.SortUtils;
import com.jalvitix.app.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The domain classes as the database stores them: the keys the code queries and writes one by
 * one, nothing lost when a read record is written back whole, and the rules the lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private DatabaseReference root;

    @Before
    public void setUp() {
        root = FirebaseUtils.getRef();
        // Every test starts from an empty database, so each query sees only the records that test
        // wrote.
        root.removeValue();
    }

    @Test
    public void notesKeepTheirFieldsAndSortByTheQueriedKeys() {
        DatabaseReference notes = root.child(Child.SHEET_NOTES).child("s1");
        // The three notes differ on each sort key: order b 0, a 1, c 2; color b 1, c 2, a 3;
        // edited a 10, c 20, b 30; c alone is checked.
        Note a = note("<b>a</b>", 1, 3, 10, false);
        a.setAlign("center");
        a.setExpanded(true);
        a.setOwner("u1");
        a.setOwnerName("Ann");
        a.setKey("local");
        Reminder reminder = new Reminder();
        reminder.setCalendarOwner("ann@example.com");
        reminder.setRepeat("1,5,");
        reminder.setTime(99);
        a.setReminder(reminder);
        LinkPreview preview = new LinkPreview();
        preview.setUrl("https://example.com");
        preview.setTitle("Example");
        a.setLinkPreview(preview);
        notes.child("a").setValue(a);
        notes.child("b").setValue(note("b", 0, 1, 30, false));
        notes.child("c").setValue(note("c", 2, 2, 20, true));

        // A note read and written back whole (as the check and expand taps do) loses nothing.
        Map<?, ?> stored = (Map<?, ?>) read(notes.child("a")).get(0).getValue();
        // The key set with setKey is not among the stored keys, so it stays on the local object
        // only.
        assertEquals(new HashSet<>(Arrays.asList("align", "checked", "checked_inverse", "color", "created",
                "edited", "expanded", "link_preview", "order", "owner", "owner_name", "reminder", "text")),
                stored.keySet());
        Note copy = read(notes.child("a")).get(0).getValue(Note.class);
        notes.child("a2").setValue(copy);
        assertEquals(stored, read(notes.child("a2")).get(0).getValue());

        // The adapter finds its own copy of a parsed note whose flags were just flipped.
        copy.setChecked(true);
        copy.setExpanded(false);
        // The parsed copy now differs from a in checked and expanded, yet it matches a at index 1
        // rather than note b, so those two flags do not take part in equality; the text does.
        assertEquals(1, Arrays.asList(read(notes.child("b")).get(0).getValue(Note.class), a).indexOf(copy));
        copy.setText("a, edited");
        assertNotEquals(a, copy);

        // The round-trip copy is removed so that the sort checks see exactly the three notes.
        notes.child("a2").removeValue();
        // No sort and manual sort both follow order: b, a, c.
        assertEquals("b,a,c", keys(Utils.getQueryBySortKey(root, "s1", null, false, false)));
        assertEquals("b,a,c", keys(Utils.getQueryBySortKey(root, "s1", SortUtils.SORT_MANUAL, false, false)));
        // Edited ascending gives a, c, b; color ascending gives b, c, a; c, the only checked note,
        // leads when checked go to the top and trails when they go to the bottom, and the
        // unchecked a and b keep key order.
        assertEquals("a,c,b", keys(Utils.getQueryBySortKey(root, "s1", SortUtils.SORT_EDITED, false, false)));
        assertEquals("b,c,a", keys(Utils.getQueryBySortKey(root, "s1", SortUtils.SORT_COLOR, false, false)));
        assertEquals("c,a,b", keys(Utils.getQueryBySortKey(root, "s1", SortUtils.SORT_CHECKED_TOP, false, false)));
        assertEquals("a,b,c", keys(Utils.getQueryBySortKey(root, "s1", SortUtils.SORT_CHECKED_BOTTOM, false, false)));
    }

    @Test
    public void sheetsKeepFieldsWrittenOneByOneAndAnswerFolderQueries() {
        DatabaseReference sheets = root.child(Child.USER_SHEETS).child("u1");
        // s1 goes into folder -f_1 at place 2 with order 0, s2 into -f_1 at place 1 with order 1,
        // and s3 into folder g at place 0 with order 2.
        Sheet s1 = sheet("-f_1", 2, 0);
        s1.setName("S1");
        s1.setIcon("star");
        s1.setOwner("u1");
        s1.setOwnerName("Ann");
        s1.setSelectedSort(SortUtils.SORT_COLOR);
        s1.setKey("s1"); // local only, like the current folder flag and the trash note key
        s1.setCurrentFolder(true);
        s1.setTrashNoteKey("t");
        sheets.child("s1").setValue(s1);
        sheets.child("s2").setValue(sheet("-f_1", 1, 1));
        sheets.child("s3").setValue(sheet("g", 0, 2));
        // These three fields are written one at a time after the whole object, the way the app
        // updates them.
        sheets.child("s1").child(Child.TAB_ORDER).setValue(5);
        sheets.child("s1").child(Child.IS_LOCKED).setValue(true);
        sheets.child("s1").child(Child.IS_ADDING_NOTES_ABOVE).setValue(true);

        // The sheet dialog writes back the sheet it read: the fields set one by one stay.
        Sheet read = read(sheets.child("s1")).get(0).getValue(Sheet.class);
        sheets.child("s1").setValue(read);
        Map<?, ?> stored = (Map<?, ?>) read(sheets.child("s1")).get(0).getValue();
        assertEquals(new HashSet<>(Arrays.asList("created", "edited", "icon", "is_adding_notes_above", "is_folder",
                "is_locked", "is_main_folder", "is_premium", "name", "new_order", "order", "owner", "owner_name",
                "parent_folder_key", "selected_sort", "tab_order")), stored.keySet());
        // The database hands back whole numbers as Long, so the tab order written as 5 is compared
        // as 5L.
        assertEquals(5L, stored.get(Child.TAB_ORDER));
        assertEquals(true, stored.get(Child.IS_LOCKED));
        assertEquals(true, stored.get(Child.IS_ADDING_NOTES_ABOVE));

        // Only the two sheets whose parent key is -f_1 match.
        assertEquals("s1,s2", keys(sheets.orderByChild(Child.PARENT_FOLDER_KEY).equalTo("-f_1")));
        // new_order compares as text: "-f_1_" with place 1, then with place 2, then "g_", because
        // '-' sorts before 'g'.
        assertEquals("s2,s1,s3", keys(sheets.orderByChild(Child.NEW_ORDER)));
        assertEquals("s1,s2,s3", keys(sheets.orderByChild(Child.ORDER)));

        // Moving a sheet keeps its place number under the new folder key (MoveToDialog, SheetDialog),
        // though folder keys hold '_'; a sheet from before new_order gives the number the
        // migration in MainFragment writes.
        assertEquals(Utils.getPaddingNumber(2), read.getNewOrderWithoutKey());
        sheets.child("s1").child(Child.NEW_ORDER).setValue("g_" + read.getNewOrderWithoutKey());
        // s1 moved under g keeps place 2, so it sorts after s3's place 0.
        assertEquals("s2,s3,s1", keys(sheets.orderByChild(Child.NEW_ORDER)));
        Sheet old = new Sheet();
        old.setOrder(7);
        // A sheet with no new_order falls back to its padded order value.
        assertEquals(Utils.getPaddingNumber(7), old.getNewOrderWithoutKey());
    }

    @Test
    public void premiumRecordGivesTheTrialStartBesideTheOtherChildren() {
        DatabaseReference premium = root.child(Child.USER_PREMIUM).child("u1");
        premium.child(Child.PREMIUM_STATE).setValue("TRY_OFF");
        premium.child(Child.TRY_IT_FREE_COUNT).setValue(1);
        // A record without the trial start child parses to a null timestamp rather than failing.
        assertNull(read(premium).get(0).getValue(UserPremium.class).getServerTrialStartedTimestamp());
        // The server timestamp placeholder becomes a number when written, and the parsed Long
        // equals the value stored at that child.
        premium.child(Child.SERVER_TRIAL_STARTED_TIMESTAMP).setValue(ServerValue.TIMESTAMP);
        Long started = read(premium).get(0).getValue(UserPremium.class).getServerTrialStartedTimestamp();
        assertEquals(read(premium.child(Child.SERVER_TRIAL_STARTED_TIMESTAMP)).get(0).getValue(), started);
    }

    private static Note note(String text, long order, int color, long edited, boolean checked) {
        Note note = new Note();
        note.setText(text);
        note.setOrder(order);
        note.setColor(color);
        note.setCreated(edited);
        // Created and edited take the same value, and checked_inverse is always the opposite of
        // checked, so each note is valid for both checked sorts.
        note.setEdited(edited);
        note.setChecked(checked);
        note.setCheckedInverse(!checked);
        return note;
    }

    private static Sheet sheet(String parentFolderKey, long place, long order) {
        Sheet sheet = new Sheet();
        sheet.setParentFolderKey(parentFolderKey);
        // new_order is the folder key, '_' and the padded place, the same form the folder queries
        // and getNewOrderWithoutKey work with.
        sheet.setNewOrder(parentFolderKey + "_" + Utils.getPaddingNumber(place));
        sheet.setOrder(order);
        return sheet;
    }

    /**
     * A single read of the query; a reference gives its one snapshot.
     */
    private static List<DataSnapshot> read(Query query) {
        // If the callback never fires the list stays empty, and callers calling get(0) throw
        // IndexOutOfBoundsException.
        final List<DataSnapshot> result = new ArrayList<>();
        query.addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result.add(dataSnapshot);
            }
        });
        // The listener is only called when the main looper runs, so the list is filled before it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static String keys(Query query) {
        StringBuilder keys = new StringBuilder();
        for (DataSnapshot child : read(query).get(0).getChildren()) {
            // Child keys are joined in query order with commas between them; a query with no
            // children gives an empty string.
            keys.append(keys.length() > 0 ? "," : "").append(child.getKey());
        }
        return keys.toString();
    }
}
