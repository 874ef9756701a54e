/*
 * Drives the app from launcher intents without a base class. Each test resets the database and
 * sign-in, then launch builds the splash and follow builds every activity it starts, by the class
 * the intent names, until none is started. Here idle advances the clock a second in 100 ms steps
 * with the choreographer paused, so endless animations get a bounded number of frames. Database
 * checks read paths through map, and screen checks collect shown texts with texts and find list
 * rows by their visible text.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launch, sign in, first sheet: each job as a user runs it from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void reset() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // The editor and the premium dialog animate without end: frames then run only as idle()
        // moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs a second of the main looper, a frame at a time. */
    static void idle() {
        // Ten steps of 100 ms make one second of looper time; tasks posted with longer delays stay
        // queued.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Builds each activity that the last one started, until one stays. */
    static Activity follow(Activity activity) {
        Intent next;
        // The counter fails the test on the sixth started intent, so a redirect loop ends with an
        // assertion instead of hanging.
        for (int started = 0; (next = shadowOf(activity).getNextStartedActivity()) != null; started++) {
            assertTrue("the app keeps starting " + next, started < 5);
            try {
                // The activity class comes from the intent's component, so an intent without one
                // throws a NullPointerException; an unknown class name becomes an AssertionError.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return activity;
    }

    /**
     * Builds the splash with the given intent, settles and follows it, returning the activity the
     * app ends on.
     */
    static Activity launch(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idle();
        return follow(splash);
    }

    static Activity launch() {
        // The MAIN intent with the LAUNCHER category is what a tap on the home-screen icon sends.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Follows any start the click caused, so the activity returned may differ from the one tapped.
     */
    static Activity tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return follow(activity);
    }

    static Activity signInWithGoogle() {
        // Needs nobody signed in, so the launch ends on the login screen that holds loginGoogle.
        return tap(launch(), R.id.loginGoogle);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<String, Object>) value[0];
    }

    /** The texts of the views that are shown under root, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Returns the first child whose shown texts include text as a whole entry; unlike the base
     * class's row it throws rather than returning null.
     */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithoutUserOpensLogin() {
        Activity login = launch();
        assertEquals(LoginActivity.class, login.getClass());
        List<String> texts = texts(login.getWindow().getDecorView());
        assertTrue(texts.contains(login.getString(R.string.loginWithGoogle)));
        assertTrue(texts.contains(login.getString(R.string.loginLater)));
    }

    @Test
    public void googleSignInStartsSessionOnFirstSheet() {
        Activity main = signInWithGoogle();
        assertEquals(MainActivity.class, main.getClass());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        Map<String, Object> user = map("users/" + uid);
        assertEquals("Google User", user.get("name"));
        assertEquals("user@example.com", user.get("email"));
        assertNotNull(user.get("device"));
        assertNotNull(user.get("country"));
        assertNotNull(user.get("language"));
        assertNotNull(user.get("logged"));

        Map<String, Object> folders = map("user_folders/" + uid);
        // Sign-in creates exactly one folder, marked as the main folder, and one sheet named My
        // notes inside it.
        assertEquals(1, folders.size());
        String folderKey = folders.keySet().iterator().next();
        assertEquals(true, map("user_folders/" + uid + "/" + folderKey).get("is_main_folder"));
        Map<String, Object> sheets = map("user_sheets/" + uid);
        assertEquals(1, sheets.size());
        Map<String, Object> sheet = map("user_sheets/" + uid + "/" + sheets.keySet().iterator().next());
        assertEquals("My notes", sheet.get("name"));
        assertEquals(folderKey, sheet.get("parent_folder_key"));

        assertEquals("My notes", text(main, R.id.sheetSelectedText));
        // A fresh account shows the empty state, the tip and the empty tab bar.
        assertTrue(main.findViewById(R.id.emptyStateContainer).isShown());
        assertTrue(main.findViewById(R.id.tipContainer).isShown());
        assertTrue(main.findViewById(R.id.sheetTabsEmptyState).isShown());
    }

    @Test
    public void anonymousUserReturnsToLoginThenOpensGoogleAccount() {
        signInWithGoogle();
        String googleUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();

        // After sign-out the launch lands on login again, and loginLater opens the main screen
        // under a new uid.
        Activity main = tap(launch(), R.id.loginLater);
        assertEquals(MainActivity.class, main.getClass());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotEquals(googleUid, uid);
        // The anonymous user record has a device but no name, and it still gets one sheet.
        assertNull(map("users/" + uid).get("name"));
        assertNotNull(map("users/" + uid).get("device"));
        assertEquals(1, map("user_sheets/" + uid).size());

        Activity login = launch();
        assertEquals(LoginActivity.class, login.getClass());
        main = tap(login, R.id.loginGoogle);
        assertEquals(MainActivity.class, main.getClass());
        // Google sign-in returns to the first account's uid, the sheetSelectedKey preference names
        // its only sheet, and a further launch skips login.
        assertEquals(googleUid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        Map<String, Object> sheets = map("user_sheets/" + googleUid);
        assertEquals(1, sheets.size());
        assertEquals(sheets.keySet().iterator().next(), Utils.getSharedPreferences().getString("sheetSelectedKey", null));
        assertEquals(MainActivity.class, launch().getClass());
    }

    @Test
    public void sharedTextAndDeepLinkArePassedOn() {
        signInWithGoogle();
        // With a user signed in, a SEND intent reaches the main screen, which opens the note
        // editor holding the shared text.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared hello"));
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof NoteDialog && editor.isShowing());
        assertEquals("shared hello", ((EditText) editor.findViewById(R.id.text)).getText().toString());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://jalvitix.app/premium")));
        boolean premiumShown = false;
        // Every shown dialog is checked, not only the latest, for a PremiumDialog that is still
        // showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            premiumShown |= dialog instanceof PremiumDialog && dialog.isShowing();
        }
        assertTrue(premiumShown);
    }

    @Test
    public void laterStartShowsSheetChosenLast() {
        Activity main = signInWithGoogle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String folderKey = map("user_folders/" + uid).keySet().iterator().next();
        Map<String, Object> second = new HashMap<>();
        second.put("name", "Second");
        second.put("owner", uid);
        second.put("parent_folder_key", folderKey);
        second.put("order", 1);
        second.put("new_order", folderKey + "_1");
        // The second sheet is written straight to the database with order 1 and new_order of the
        // folder key plus "_1", as another client would.
        FirebaseDatabase.getInstance().getReference().child("user_sheets").child(uid).push().setValue(second);
        idle();

        main.findViewById(R.id.sheetSelectedContainer).performClick();
        idle();
        Dialog sheetsDialog = ShadowDialog.getLatestDialog();
        assertTrue(sheetsDialog instanceof SheetsDialog && sheetsDialog.isShowing());
        assertTrue(texts(sheetsDialog.getWindow().getDecorView()).contains("My notes"));
        row(sheetsDialog.findViewById(R.id.recyclerView), "Second").findViewById(R.id.rowContainer).performClick();
        idle();
        assertEquals("Second", text(main, R.id.sheetSelectedText));

        // A fresh launch shows Second again, and the database still holds both sheets.
        main = launch();
        assertEquals("Second", text(main, R.id.sheetSelectedText));
        assertEquals(2, map("user_sheets/" + uid).size());

        // Another device deletes the chosen sheet: the next start lands on one that exists.
        String secondKey = Utils.getSharedPreferences().getString("sheetSelectedKey", null);
        FirebaseDatabase.getInstance().getReference().child("user_sheets").child(uid).child(secondKey).removeValue();
        main = launch();
        // With the chosen sheet removed, the start falls back to My notes, and the stored
        // sheetSelectedKey names a sheet that exists.
        assertEquals("My notes", text(main, R.id.sheetSelectedText));
        assertTrue(map("user_sheets/" + uid).containsKey(Utils.getSharedPreferences().getString("sheetSelectedKey", null)));
    }

    @Test
    public void notesOfSheetShowInList() {
        Activity main = signInWithGoogle();
        main.findViewById(R.id.fabAddNew).performClick();
        idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof NoteDialog && editor.isShowing());
        ((EditText) editor.findViewById(R.id.text)).setText("Buy milk");
        // miniSave stores the note; the list then replaces the empty state and shows its text.
        editor.findViewById(R.id.miniSave).performClick();
        idle();

        assertTrue(main.findViewById(R.id.recyclerView).isShown());
        assertFalse(main.findViewById(R.id.emptyStateContainer).isShown());
        assertTrue(texts(main.findViewById(R.id.recyclerView)).contains("Buy milk"));
    }
}
