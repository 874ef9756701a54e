/*
 * Robolectric test of the free plan's note and sheet limits and how a trial lifts them. It writes
 * nine extra sheets and 30 notes into the selected sheet directly in the database, so both add
 * buttons show their limit messages. A started trial lets both add dialogs open. After the
 * server's trial start is moved 8 days back, reopening the app enforces the note limit again, even
 * though shared preferences hold an expiry 300 days ahead.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DatabaseReference;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The note and sheet limits of the free plan and of the free trial, as the add buttons apply them.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumLimitsTest extends SheetJobsBase {

    @Test
    public void trialLiftsTheFreeLimitsUntilTheServerEndsIt() {
        String uid = FirebaseUtils.getUid();
        DatabaseReference ref = FirebaseUtils.getRef();
        // i runs from 1 to 9, giving nine sheets in the main folder next to the sheet already
        // selected.
        for (int i = 1; i < 10; i++) {
            Map<String, Object> sheet = new HashMap<>();
            sheet.put("name", "Sheet " + i);
            sheet.put("owner", uid);
            sheet.put("parent_folder_key", Utils.getSharedPreferences().getString("mainFolderKey", null));
            sheet.put("order", i);
            ref.child("user_sheets").child(uid).push().setValue(sheet);
        }
        idle();
        String sheetKey = Utils.getSharedPreferences().getString("sheetSelectedKey", null);
        // Thirty notes, ordered 0 to 29, fill the selected sheet to the free limit.
        for (int i = 0; i < 30; i++) {
            Note note = new Note();
            note.setText("note " + i);
            note.setOrder(i);
            ref.child("sheet_notes").child(sheetKey).push().setValue(note);
        }
        idle();

        // Free: 30 notes fill a sheet, 10 sheets the account.
        addNote();
        assertEquals(main.getString(R.string.getUnlimitedNotesMessage, 30), message());
        dialog().dismiss();
        tap(sheets(), R.id.newSheet);
        assertEquals(main.getString(R.string.getUnlimitedSheetsMessage, 10), message());
        dialog().dismiss();
        // The second dismiss closes the dialog that was left under the limit message.
        dialog().dismiss();

        // The trial allows more of both.
        startTrial();
        tap(dialog(), R.id.negativeButton);
        addNote();
        assertTrue(dialog() instanceof NoteDialog);
        dialog().dismiss();
        tap(sheets(), R.id.newSheet);
        assertTrue(dialog() instanceof SheetDialog);

        // Eight days on by the server's record of the start; an expiry stored far ahead here keeps
        // nothing.
        ref.child("user_premium").child(uid).child("server_trial_started_timestamp")
                .setValue(Utils.getTime() - TimeUnit.DAYS.toMillis(8));
        // The local expiry is set far ahead to show that it does not keep the trial alive once the
        // server's start says it has ended.
        Utils.getSharedPreferences().edit().putLong("serverTrialExpirationTimestamp",
                Utils.getTime() + TimeUnit.DAYS.toMillis(300)).apply();
        main = PremiumJobsTest.reopen(main);
        tap(dialog(), R.id.negativeButton);
        addNote();
        assertEquals(main.getString(R.string.getUnlimitedNotesMessage, 30), message());
    }

    /**
     * Clicks the add button and runs the queued main-looper work.
     */
    private void addNote() {
        main.findViewById(R.id.fabAddNew).performClick();
        idle();
    }
}
