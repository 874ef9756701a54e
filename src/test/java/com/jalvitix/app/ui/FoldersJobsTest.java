/*
 * Works the folders in the sheets dialog through the screen helpers inherited from SheetJobsBase.
 * A free user sees only the main folder and is sent to the premium dialog; after startTrial the
 * tests create and open nested folders, edit and lock one, move a sheet into it, delete folders
 * along with their sheets, and drag to reorder. Each test ends by checking the records stored
 * under the user's sheets, the trash and the preferences.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J31 browse, J37 create, J38 edit, J40 move into, J36 delete folders; J41 reorder with subfolders. */
@RunWith(RobolectricTestRunner.class)
public class FoldersJobsTest extends SheetJobsBase {

    private static String title(Dialog sheets) {
        // The title shows the current level: the base folders label, or the open folder's path
        // joined with " > ".
        return ((TextView) sheets.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void freeUsersSeeOnlyTheMainFolder() {
        Dialog sheets = sheets();
        // Back from the sheet list rises to the level that lists folders.
        tap(sheets, R.id.back);
        assertEquals(main.getString(R.string.baseFolders), title(sheets));
        assertTrue(row(sheets, "Main folder") != null);
        tap(sheets, R.id.newFolder);
        assertTrue(dialog() instanceof PremiumDialog);
    }

    @Test
    public void browseFoldersAndSubfoldersInTheTrial() {
        startTrial();
        Dialog sheets = sheets();
        tap(sheets, R.id.back);
        tap(sheets, R.id.newFolder);
        save("Projects");
        row(sheets, "Projects").performClick();
        idle();
        tap(sheets, R.id.newSubfolder);
        save("Sub");
        // A subfolder is stored as a folder whose parent key is the key of the folder it was made
        // in.
        assertEquals(folder("Projects").get("key"), sheet("Sub").get("parent_folder_key"));
        assertEquals(Boolean.TRUE, sheet("Sub").get("is_folder"));
        row(sheets, "Sub").performClick();
        idle();
        assertEquals("Projects > Sub", title(sheets));
        tap(sheets, R.id.newSheet);
        save("Deep");
        // A newly saved sheet becomes the open one, and the header shows its name.
        assertEquals("Deep", header());
        assertEquals(sheet("Sub").get("key"), sheet("Deep").get("parent_folder_key"));
        sheets = sheets();
        // Each back press rises one level along the path.
        tap(sheets, R.id.back);
        assertEquals("Projects", title(sheets));
        tap(sheets, R.id.back);
        assertEquals(main.getString(R.string.baseFolders), title(sheets));
    }

    @Test
    public void editFolderAndMoveASheetIntoItOnceLocked() {
        startTrial();
        // A password has to exist before a folder can be locked.
        setPassword("1234");
        Dialog sheets = sheets();
        tap(sheets, R.id.back);
        tap(sheets, R.id.newFolder);
        save("Vault");
        // A long click enters selection mode, where editing the folder becomes possible.
        row(sheets, "Vault").performLongClick();
        idle();
        tap(sheets, R.id.selectionEdit);
        tap(dialog(), R.id.menuIcon);
        popup("Details");
        assertTrue(message().contains("Google User"));
        ok();
        // Locking asks for the password first; saving then renames the folder Safe.
        tap(dialog(), R.id.lockingIcon);
        unlock("1234");
        save("Safe");
        tap(sheets, R.id.closeSelection);
        row(sheets, "Main folder").performClick();
        idle();
        row(sheets, "My notes").performLongClick();
        idle();
        tap(sheets, R.id.selectionMenu);
        popup("Move to");
        tap(dialog(), R.id.folderContainer);
        popup("Safe");
        // Choosing a locked folder as the destination asks for its password here, and again when
        // the move is confirmed.
        assertTrue(dialog() instanceof UnlockDialog);
        unlock("1234");
        popup("CLOSE");
        tap(dialog(), R.id.positiveButton);
        unlock("1234");
        String safe = pref("sheetSelectedFolderKey");
        assertEquals(safe, folder("Safe").get("key"));
        assertEquals(Boolean.TRUE, folder("Safe").get("is_locked"));
        assertEquals(safe, sheet("My notes").get("parent_folder_key"));
        // The moved sheet's new_order begins with Safe's key and '_', so it sorts among Safe's
        // sheets.
        assertTrue(sheet("My notes").get("new_order").toString().startsWith(safe + "_"));
    }

    @Test
    public void deleteFoldersWithTheirSheetsIntoTheTrash() {
        startTrial();
        Dialog sheets = sheets();
        tap(sheets, R.id.back);
        row(sheets, "Main folder").performLongClick();
        idle();
        // The main folder cannot be deleted; a message explains why.
        tap(sheets, R.id.selectionDelete);
        assertEquals(main.getString(R.string.deletingMainFolderMsg), message());
        ok();
        tap(sheets, R.id.closeSelection);
        tap(sheets, R.id.newFolder);
        save("Old");
        row(sheets, "Old").performClick();
        idle();
        tap(sheets, R.id.newSubfolder);
        save("Sub");
        row(sheets, "Sub").performClick();
        idle();
        tap(sheets, R.id.newSheet);
        save("Deep");
        // A note is written straight into the newly opened sheet so that the delete has content to
        // move into the trash.
        FirebaseUtils.getRef().child("sheet_notes").child(pref("sheetSelectedKey")).push().child("text").setValue("kept");
        sheets = sheets();
        tap(sheets, R.id.back);
        row(sheets, "Sub").performLongClick();
        idle();
        tap(sheets, R.id.selectionEdit);
        tap(dialog(), R.id.menuIcon);
        popup(main.getString(R.string.delete));
        ok();
        // Sub holds the selected sheet, so deleting it is refused with a message and Sub remains
        // until another sheet is chosen.
        assertEquals(main.getString(R.string.deletingSelectedSheetFolderMsg), message());
        ok();
        tap(sheets, R.id.closeSelection);
        tap(sheets, R.id.back);
        row(sheets, "Main folder").performClick();
        idle();
        // Selecting My notes frees Deep, so deleting Old can take Old, Sub and Deep at once.
        row(sheets, "My notes").performClick();
        idle();
        sheets = sheets();
        tap(sheets, R.id.back);
        row(sheets, "Old").performLongClick();
        idle();
        tap(sheets, R.id.selectionDelete);
        ok();
        assertNull(folder("Old"));
        assertNull(sheet("Sub"));
        assertNull(sheet("Deep"));
        // No notes remain under the sheets; the note written above is found in the user's trash
        // instead.
        assertNull(value("sheet_notes"));
        assertTrue(value("user_trash_notes/" + uid()).toString().contains("kept"));
    }

    @Test
    public void dragReordersSheetsBesideANewSubfolder() {
        startTrial();
        storeSheets(2, "S");
        Dialog sheets = sheets();
        tap(sheets, R.id.newSubfolder);
        save("Sub");
        drag(handle(sheets, "S0"), row(sheets, "S1"), (ViewGroup) sheets.findViewById(R.id.recyclerView), 0);
        // Places are padded to nineteen digits; dragging S0 onto S1 renumbers the whole main
        // folder 0 to 3, with S1 and S0 swapped.
        String prefix = pref("mainFolderKey") + "_000000000000000000";
        assertEquals(prefix + "0", sheet("My notes").get("new_order"));
        assertEquals(prefix + "1", sheet("Sub").get("new_order"));
        assertEquals(prefix + "2", sheet("S1").get("new_order"));
        assertEquals(prefix + "3", sheet("S0").get("new_order"));

        // A sheet kept from before folders (no folder key) is hidden in a subfolder and keeps its order there.
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child((String) sheet("S0").get("key")).child("parent_folder_key").removeValue();
        row(sheets, "Sub").performClick();
        idle();
        tap(sheets, R.id.newSheet);
        save("In0");
        tap(sheets(), R.id.newSheet);
        save("In1");
        sheets = sheets();
        drag(handle(sheets, "In0"), row(sheets, "In1"), (ViewGroup) sheets.findViewById(R.id.recyclerView), 0);
        // Dragging inside Sub renumbers only Sub's sheets, and S0 keeps the number it already had.
        assertTrue(sheet("In0").get("new_order").toString().startsWith((String) sheet("Sub").get("key")));
        assertEquals(prefix + "3", sheet("S0").get("new_order"));
    }
}
