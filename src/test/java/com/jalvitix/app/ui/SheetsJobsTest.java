/*
 * Runs the sheet jobs from the signed-in main screen through the sheets dialog: creating and
 * switching, free and trial sheet limits with premium-only sheets, editing with details, deleting,
 * and drag reordering. Each test starts from the single "My notes" sheet made at sign-in. Each
 * checks both what the screen shows and what is stored, read back through the base helpers.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J32 switch sheet, J34 create, J35 edit, J36 delete, J41 reorder, J43 premium-only sheets. */
@RunWith(RobolectricTestRunner.class)
public class SheetsJobsTest extends SheetJobsBase {

    @Test
    public void newSheetOpensAndPickingSwitchesBack() {
        tap(sheets(), R.id.newSheet);
        save("Work");
        assertEquals("Work", header());
        Map<String, Object> work = sheet("Work");
        assertEquals(pref("mainFolderKey"), work.get("parent_folder_key"));
        // A new sheet's new_order starts with the main folder key and an underscore, the same form
        // storeSheets writes.
        assertTrue(work.get("new_order").toString().startsWith(pref("mainFolderKey") + "_"));
        assertEquals(work.get("key"), pref("sheetSelectedKey"));
        Dialog sheets = sheets();
        row(sheets, "My notes").performClick();
        idle();
        assertEquals("My notes", header());
        assertFalse(sheets.isShowing());
    }

    @Test
    public void limitsAskForPremiumAndPremiumSheetsStayClosedToFreeUsers() {
        // Nine stored sheets plus My notes make ten, the free limit that the message at the next
        // create names.
        storeSheets(9, "S");
        // Marking S0 premium from outside lets the test show that a free user can open it but is
        // denied adding a note to it.
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child((String) sheet("S0").get("key")).child("is_premium").setValue(true);
        Dialog sheets = sheets();
        assertEquals(View.VISIBLE, ((View) row(sheets, "S0").getParent()).findViewById(R.id.premiumIcon).getVisibility());
        row(sheets, "S0").performClick();
        idle();
        main.findViewById(R.id.fabAddNew).performClick();
        idle();
        assertEquals(main.getString(R.string.actionDeniedEditPremiumSheetMsg), message());
        ok();
        tap(sheets(), R.id.newSheet);
        assertEquals(main.getString(R.string.getUnlimitedSheetsMessage, 10), message());
        ok();
        assertTrue(dialog() instanceof PremiumDialog);
        tap(dialog(), R.id.tryItFree);
        tap(dialog(), R.id.startPremiumButton);
        main = (MainActivity) follow(main);
        // During the trial the create dialog shows the premium icon, and the saved sheet is stored
        // with is_premium true.
        tap(sheets(), R.id.newSheet);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.premiumIcon).getVisibility());
        save("Eleventh");
        assertEquals(Boolean.TRUE, sheet("Eleventh").get("is_premium"));
        // My notes, nine S sheets and Eleventh make 11; nineteen more make 30, the trial limit the
        // next message names.
        storeSheets(19, "T");
        tap(sheets(), R.id.newSheet);
        assertEquals(main.getString(R.string.getUnlimitedSheetsMessageTrial, 30), message());
    }

    @Test
    public void editSheetShowsDetailsAndRenames() {
        Dialog sheets = sheets();
        // A long press enters selection mode, and selectionEdit then opens the edit dialog for the
        // selected sheet.
        row(sheets, "My notes").performLongClick();
        idle();
        tap(sheets, R.id.selectionEdit);
        tap(dialog(), R.id.menuIcon);
        popup("Details");
        assertTrue(message().contains("Google User"));
        ok();
        save("Home");
        // Closing the sheets dialog with its negativeButton leaves the header showing the new
        // name.
        tap(sheets, R.id.negativeButton);
        assertEquals("Home", header());
        assertEquals("Home", sheet("Home").get("name"));
        assertNull(sheet("My notes"));
    }

    @Test
    public void deleteRefusesTheLastSheetsAndRemovesNotes() {
        Dialog sheets = sheets();
        row(sheets, "My notes").performLongClick();
        idle();
        tap(sheets, R.id.selectionDelete);
        // With My notes as the only sheet, delete is answered by this alert and the sheet
        // survives, as reading its key after creating Work shows.
        assertEquals(main.getString(R.string.deletingSelectedSheetMsg), message());
        ok();
        tap(sheets, R.id.newSheet);
        save("Work");
        String key = (String) sheet("My notes").get("key");
        FirebaseUtils.getRef().child("sheet_notes").child(key).push().child("text").setValue("gone");
        sheets = sheets();
        row(sheets, "My notes").performLongClick();
        row(sheets, "Work").performClick();
        idle();
        tap(sheets, R.id.selectionDelete);
        assertEquals(main.getString(R.string.deletingSelectedSheetMsg), message());
        ok();
        // Tapping Work in selection mode deselects it, leaving only My notes selected for the
        // delete that goes through.
        row(sheets, "Work").performClick();
        idle();
        tap(sheets, R.id.selectionDelete);
        ok();
        assertNull(sheet("My notes"));
        // Deleting removes the sheet's notes under sheet_notes and writes nothing to
        // user_trash_notes.
        assertNull(value("sheet_notes/" + key));
        assertNull(value("user_trash_notes"));
        assertEquals("Work", header());
    }

    @Test
    public void dragReordersSheets() {
        storeSheets(2, "S");
        Dialog sheets = sheets();
        // The handle drags without a hold. Dropping My notes on S0 renumbers the list from 0: S0
        // 0, My notes 1, S1 2, replacing the stored 100 and 101.
        drag(handle(sheets, "My notes"), row(sheets, "S0"), (ViewGroup) sheets.findViewById(R.id.recyclerView), 0);
        assertEquals(0, ((Number) sheet("S0").get("order")).intValue());
        assertEquals(1, ((Number) sheet("My notes").get("order")).intValue());
        assertEquals(2, ((Number) sheet("S1").get("order")).intValue());

        // Another device moves S1 to the top; the next drag starts from that order.
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child((String) sheet("S1").get("key")).child("order").setValue(-1);
        idle();
        // With S1 at -1 the list reads S1, S0, My notes; dropping S0 on My notes gives S1, My
        // notes, S0, stored as 0, 1 and 2.
        drag(handle(sheets, "S0"), row(sheets, "My notes"), (ViewGroup) sheets.findViewById(R.id.recyclerView), 0);
        assertEquals(0, ((Number) sheet("S1").get("order")).intValue());
        assertEquals(1, ((Number) sheet("My notes").get("order")).intValue());
        assertEquals(2, ((Number) sheet("S0").get("order")).intValue());
    }
}
