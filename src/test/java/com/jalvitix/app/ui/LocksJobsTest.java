/*
 * Exercises password and lock features through the UI on a signed-in main screen. It covers
 * setting a password and the checks it must pass, unlocking with wrong and right passwords,
 * locking the whole app, locking one sheet, several selected sheets or a folder, and search over a
 * locked folder. Each test taps through the dialogs, then checks the stored is_locked flags of
 * sheets and folders and the string values of preferences.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J67 set and change the password, J68 unlock, J45 lock a sheet or folder, J39 lock in bulk, J42 search. */
@RunWith(RobolectricTestRunner.class)
public class LocksJobsTest extends SheetJobsBase {

    /**
     * Fills both fields, submits, expects the given error text in an alert and dismisses it. The
     * same password dialog can then be reused for the next case.
     */
    private static void refused(Dialog password, String typed, String confirmed, int messageRes) {
        ((TextView) password.findViewById(R.id.newPassword)).setText(typed);
        ((TextView) password.findViewById(R.id.confirmPassword)).setText(confirmed);
        tap(password, R.id.positiveButton);
        assertEquals(password.getContext().getString(messageRes), message());
        ok();
    }

    @Test
    public void passwordRulesSharingAndChange() {
        menu(R.id.action_privacy);
        Dialog password = dialog();
        // The refused cases run in order: both fields empty, a two-character password that is too
        // weak, fields that do not match, and letters while numeric is ticked. Only then is the
        // valid 1234 accepted.
        refused(password, "", "", R.string.mustHaveAPasswordMsg);
        refused(password, "12", "12", R.string.insecurePasswordMessage);
        refused(password, "1234", "1235", R.string.notMatchingPasswordsMessage);
        ((CheckBox) password.findViewById(R.id.numericPassword)).setChecked(true);
        refused(password, "abcd", "abcd", R.string.shouldBeNumericPasswordMessage);
        ((TextView) password.findViewById(R.id.newPassword)).setText("1234");
        ((TextView) password.findViewById(R.id.confirmPassword)).setText("1234");
        tap(password, R.id.positiveButton);
        assertEquals(main.getString(R.string.savePasswordMessage), message());
        ok();
        // After the save, follow moves to the activity that was started. The intent wraps another
        // intent under EXTRA_INTENT, and that inner intent carries the password as EXTRA_TEXT.
        main = (MainActivity) follow(main);
        assertEquals("1234", ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // A salted slow hash, not the bare MD5 that a lookup table reverses.
        assertNotEquals(StrUtils.md5("1234"), pref("masterPassword"));
        assertEquals("true", pref("isNumericPassword"));
        // Whole-app locking was not ticked, and pref reads back "null" for it.
        assertEquals("null", pref("passwordProtection"));

        menu(R.id.action_privacy);
        password = dialog();
        // Once a password exists, the privacy dialog hides its fields until the current password
        // is given through change password.
        assertEquals(View.GONE, password.findViewById(R.id.passwordFields).getVisibility());
        tap(password, R.id.changePassword);
        // A wrong password is refused with an alert, and the fields stay hidden until the right
        // one is entered.
        unlock("9999");
        assertEquals(main.getString(R.string.invalidPasswordMessage), message());
        ok();
        unlock("1234");
        assertEquals(View.VISIBLE, password.findViewById(R.id.passwordFields).getVisibility());

        // A password stored by an older version as its MD5 still unlocks.
        Utils.getSharedPreferences().edit().putString("masterPassword", StrUtils.md5("1234")).apply();
        // Reopening the dialog makes the change-password unlock check run against the replaced
        // preference.
        password.dismiss();
        menu(R.id.action_privacy);
        tap(dialog(), R.id.changePassword);
        unlock("1234");
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.passwordFields).getVisibility());
    }

    @Test
    public void wholeAppLockAsksOnEveryOpen() {
        menu(R.id.action_privacy);
        ((CheckBox) dialog().findViewById(R.id.entireAppLocking)).setChecked(true);
        ((TextView) dialog().findViewById(R.id.newPassword)).setText("abcd");
        ((TextView) dialog().findViewById(R.id.confirmPassword)).setText("abcd");
        // Saving with whole-app locking on brings up a further alert, which is answered with its
        // negative button before the test moves on.
        tap(dialog(), R.id.positiveButton);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        main = (MainActivity) follow(main);
        assertEquals("true", pref("passwordProtection"));
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while
        // whole-app locking is on.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        unlock("abcd");
        // The right password closes the unlock dialog.
        assertNull(dialog(UnlockDialog.class));

        // A fresh MainActivity stands for opening the app again. It must ask for the password once
        // more, and declining sends a CATEGORY_HOME intent to the home screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tap(dialog(UnlockDialog.class), R.id.negativeButton);
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lockedSheetsAskForThePassword() {
        tap(sheets(), R.id.newSheet);
        // Tapping the lock icon before any password exists only prompts the user to set one. The
        // two negative taps then close the dialogs that are still open before setPassword runs.
        tap(dialog(), R.id.lockingIcon);
        assertEquals(main.getString(R.string.setThePasswordMsg), message());
        ok();
        tap(dialog(), R.id.negativeButton);
        tap(dialog(), R.id.negativeButton);
        setPassword("1234");
        tap(sheets(), R.id.newSheet);
        tap(dialog(), R.id.lockingIcon);
        // With a password set, the lock icon asks for it first, and the saved sheet then has
        // is_locked true.
        unlock("1234");
        save("Secret");
        assertEquals(Boolean.TRUE, sheet("Secret").get("is_locked"));
        row(sheets(), "My notes").performClick();
        idle();
        // Opening the locked sheet leaves the header on the previous sheet until the password is
        // entered.
        row(sheets(), "Secret").performClick();
        idle();
        assertEquals("My notes", header());
        unlock("1234");
        assertEquals("Secret", header());

        // A new launch with the locked sheet still selected asks for the password straight away.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(dialog(UnlockDialog.class) != null);
    }

    @Test
    public void sheetLockedElsewhereAsksForAPasswordAndSurvivesARestart() {
        // Marks the selected sheet locked directly in the database, as if from elsewhere, while no
        // local password is set.
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child(pref("sheetSelectedKey")).child("is_locked").setValue(true);
        row(sheets(), "My notes").performClick();
        idle();
        main.findViewById(R.id.action_theme).performClick();
        idle();
        RecyclerView themes = dialog().findViewById(R.id.recyclerView);
        // Picking a theme leads to a new activity, which follow returns. The restarted screen
        // still knows the sheet is locked and asks for a password to be set.
        themes.findViewHolderForAdapterPosition(Theme.THEME_DEFAULT.ordinal()).itemView.performClick();
        main = (MainActivity) follow(main);
        assertEquals(main.getString(R.string.setThePasswordMsg), message());
    }

    @Test
    public void lockAndUnlockSelectedSheets() {
        setPassword("1234");
        tap(sheets(), R.id.newSheet);
        save("Work");
        Dialog sheets = sheets();
        // A long click starts selection on My notes and a click adds Work, so the selection menu
        // acts on both sheets.
        row(sheets, "My notes").performLongClick();
        row(sheets, "Work").performClick();
        idle();
        tap(sheets, R.id.selectionMenu);
        popup("Lock");
        unlock("1234");
        assertEquals(Boolean.TRUE, sheet("My notes").get("is_locked"));
        assertEquals(Boolean.TRUE, sheet("Work").get("is_locked"));
        // The selected sheet's lock state is also kept in a preference, besides the database flag.
        assertEquals("true", pref("isSheetSelectedLocked"));
        row(sheets, "My notes").performLongClick();
        row(sheets, "Work").performClick();
        idle();
        tap(sheets, R.id.selectionMenu);
        popup("Unlock");
        unlock("1234");
        assertEquals(Boolean.FALSE, sheet("My notes").get("is_locked"));
        assertEquals(Boolean.FALSE, sheet("Work").get("is_locked"));
    }

    @Test
    public void lockedFoldersHideTheirSheetsFromSearchUntilUnlocked() {
        startTrial();
        setPassword("1234");
        Dialog sheets = sheets();
        tap(sheets, R.id.back);
        tap(sheets, R.id.newFolder);
        tap(dialog(), R.id.lockingIcon);
        unlock("1234");
        save("Vault");
        assertEquals(Boolean.TRUE, folder("Vault").get("is_locked"));
        row(sheets, "Vault").performClick();
        idle();
        // Opening the locked folder asks for the password before a sheet can be made inside it.
        unlock("1234");
        tap(sheets, R.id.newSheet);
        save("Hidden");
        sheets = sheets();
        tap(sheets, R.id.searchIcon);
        ((TextView) sheets.findViewById(R.id.searchField)).setText("hid");
        idle();
        // Search leaves out sheets that sit inside a locked folder.
        assertNull(row(sheets, "Hidden"));
        // The unlock-search button first shows an alert and then asks for the password; after
        // that, the hidden sheet appears in the results.
        tap(sheets, R.id.unlockSearch);
        ok();
        unlock("1234");
        assertTrue(row(sheets, "Hidden") != null);
    }
}
