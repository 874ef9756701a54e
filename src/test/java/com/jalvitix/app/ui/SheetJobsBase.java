/*
 * Signs a user in through the splash and login screens before each test, then drives the main
 * screen, its dialogs, popup menus and lists the way a finger would. follow builds each activity
 * the app starts. idle runs the main looper until it is empty, clearing endlessly repeating
 * animations in shown dialogs so it can finish. Nearly every helper ends with idle, so the next
 * step sees a settled screen. The database helpers write and read under the signed-in uid: value
 * reads a path by attaching a one-shot listener and idling, and sheet and folder search stored
 * children by name. main is reassigned whenever the app restarts, so subclasses must read it after
 * each follow.
 */
package com.jalvitix.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Utils;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the sheet, folder, lock and theme job tests: a Google user on the main screen. */
abstract class SheetJobsBase {

    /**
     * The main activity under test; startTrial and setPassword replace it after the restart they
     * cause, so helpers that read it act on the screen that is live.
     */
    MainActivity main;

    @Before
    public void openMain() {
        // Clearing the whole database and signing out gives each test no user, so the splash
        // routes to login; nulling the static premiumState keeps a value set by an earlier test
        // from carrying over.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        MyApplication.premiumState = null;
        // The splash is built with a MAIN intent and follow builds whatever it starts; the next
        // line needs that to be the login screen, since it taps loginGoogle there.
        Activity login = follow(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        login.findViewById(R.id.loginGoogle).performClick();
        // Idling before follow lets the sign-in work queued by the click run and record the
        // activity start that follow then picks up.
        idle();
        main = (MainActivity) follow(login);
    }

    /** The last started intent that names no activity of the app (a share, home). */
    static Intent other;

    /**
     * Drains the started intents: an intent with no component is kept in other and skipped, a
     * class name ending in LoginActivity builds a LoginActivity, and any other component builds a
     * MainActivity. Because activity is reassigned, each pass reads the starts of the newest
     * activity, so a chain is followed to its end; with nothing started, the argument is returned.
     */
    static Activity follow(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                other = next;
            } else {
                Class<? extends Activity> type = next.getComponent().getClassName().endsWith("LoginActivity")
                        ? LoginActivity.class : MainActivity.class;
                activity = Robolectric.buildActivity(type, next).setup().get();
                idle();
            }
        }
        return activity;
    }

    /** Runs what is due, stopping endless attention animations (free trial, premium) first. */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running one task at a time lets the animation check happen before each task. An
        // infinitely repeating animation keeps posting frames, so without calm the looper would
        // never report idle and this loop would not end.
        while (!looper.isIdle()) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    calm(dialog.getWindow().getDecorView());
                }
            }
            looper.runOneTask();
        }
    }

    /**
     * Walks the view tree depth first and clears only an AnimationSet whose first animation
     * repeats INFINITE; other animations are left to finish on their own.
     */
    private static void calm(View view) {
        if (view.getAnimation() instanceof AnimationSet
                && ((AnimationSet) view.getAnimation()).getAnimations().get(0).getRepeatCount() == Animation.INFINITE) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                calm(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The dialog on top. */
    static Dialog dialog() {
        return dialog(Dialog.class);
    }

    /**
     * Scans from the newest shown dialog back, because the shown list keeps dialogs that have
     * since been dismissed; hence the isShowing check. Returns null if none matches, so callers
     * that chain on the result fail with a NullPointerException.
     */
    static <T extends Dialog> T dialog(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /**
     * Clicks the view with that id inside the dialog and settles the looper, so a following
     * dialog() lookup finds whatever the click opened.
     */
    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Taps the positive button of the alert on top. */
    static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the framework message view of the top dialog, which holds the body text of an
     * AlertDialog.
     */
    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fires the toolbar item with that id directly, without opening the overflow menu, then
     * settles.
     */
    void menu(int id) {
        ((Toolbar) main.findViewById(R.id.appBar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * The sheet name shown in the selected-sheet header of the main screen.
     */
    String header() {
        return ((TextView) main.findViewById(R.id.sheetSelectedText)).getText().toString();
    }

    /**
     * Opens the sheets dialog by tapping the header; the cast throws ClassCastException if a
     * different dialog ends up on top.
     */
    SheetsDialog sheets() {
        main.findViewById(R.id.sheetSelectedContainer).performClick();
        idle();
        return (SheetsDialog) dialog();
    }

    /** Taps the entry of the latest popup menu whose title reads text. */
    static void popup(String text) {
        // The popup's content view may wrap its list in containers, so list() digs down to the
        // ListView before matching titles; no match fails the test.
        ListView list = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("No " + text + " in popup");
    }

    /**
     * Follows the first child at each level until it reaches a ListView; a view on that path that
     * is neither kind throws ClassCastException.
     */
    private static ListView list(View view) {
        return view instanceof ListView ? (ListView) view : list(((ViewGroup) view).getChildAt(0));
    }

    /**
     * Types name into the top dialog's name field and taps its positiveButton, as in the create
     * and rename dialogs.
     */
    static void save(String name) {
        ((TextView) dialog().findViewById(R.id.name)).setText(name);
        tap(dialog(), R.id.positiveButton);
    }

    /** The shown row with that name in a sheets dialog, or null. */
    static View row(Dialog dialog, String name) {
        // Only rows laid out as children can be checked, so the list is scrolled one position at a
        // time and checked again after each idle. The bound includes itemCount so the last scroll
        // is still followed by a check: with 3 items, checks run before any scroll and after
        // scrolling to 0, 1 and 2. Rows whose container is not VISIBLE are skipped, and the
        // rowContainer inside the match is returned.
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        for (int position = 0; position <= list.getAdapter().getItemCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.findViewById(R.id.container).getVisibility() == View.VISIBLE
                        && name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                    return row.findViewById(R.id.rowContainer);
                }
            }
            list.scrollToPosition(position);
            idle();
        }
        return null;
    }

    /** Starts the app's own free trial and restarts as it asks. */
    void startTrial() {
        menu(R.id.action_premium);
        tap(dialog(), R.id.tryItFree);
        tap(dialog(), R.id.startPremiumButton);
        // The trial restarts the app, so main is rebound to the activity follow builds and later
        // helpers act on the new main screen.
        main = (MainActivity) follow(main);
    }

    /** Sets the app password (the app restarts). */
    void setPassword(String password) {
        menu(R.id.action_privacy);
        ((TextView) dialog().findViewById(R.id.newPassword)).setText(password);
        ((TextView) dialog().findViewById(R.id.confirmPassword)).setText(password);
        // Saving leaves an alert on top, which the next line dismisses with its negative button
        // before the restart is followed.
        tap(dialog(), R.id.positiveButton);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        main = (MainActivity) follow(main);
    }

    /**
     * Finds the UnlockDialog by type, not the top dialog, so the newest showing unlock dialog is
     * used even if another dialog was shown after it.
     */
    static void unlock(String password) {
        ((TextView) dialog(UnlockDialog.class).findViewById(R.id.password)).setText(password);
        tap(dialog(UnlockDialog.class), R.id.positiveButton);
    }

    /** Drags from a view onto another item of a list as a finger does, holding first for a long press. */
    static void drag(View from, View onto, ViewGroup list, long holdMillis) {
        // Coordinates are made relative to list because its dispatchTouchEvent expects list-local
        // positions. The start is 1 px inside from's top-left and the end 1 px inside onto's
        // bottom-right; e.g. from at window (0,300), list at (0,200), onto at (0,400) sized
        // 1080x100 give a start of (1,101) and an end of (1079,299).
        int[] start = new int[2], to = new int[2], origin = new int[2];
        from.getLocationInWindow(start);
        onto.getLocationInWindow(to);
        list.getLocationInWindow(origin);
        float x = start[0] - origin[0] + 1, y = start[1] - origin[1] + 1;
        float endX = to[0] - origin[0] + onto.getWidth() - 1, endY = to[1] - origin[1] + onto.getHeight() - 1;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding lets the looper pass the long-press timeout with the finger down; 0 starts
        // moving at once. t is read again so the move times come after the hold.
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
            t = SystemClock.uptimeMillis();
        }
        // Four equal steps 20 ms apart end exactly on the target point, and the UP at t+100 comes
        // after the last move at t+80.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x + (endX - x) * i / 4, y + (endY - y) * i / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, endX, endY, 0));
        idle();
    }

    static View handle(Dialog dialog, String name) {
        // The drag icon sits beside the row container in the same parent, so it is found from the
        // parent of what row returns; if no row has that name this throws.
        return ((View) row(dialog, name).getParent()).findViewById(R.id.dragIcon);
    }

    /** Stores sheets named prefix0.. in the main folder, as another device would. */
    static void storeSheets(int count, String prefix) {
        for (int i = 0; i < count; i++) {
            Sheet sheet = new Sheet();
            sheet.setName(prefix + i);
            sheet.setOwner(uid());
            sheet.setParentFolderKey(pref("mainFolderKey"));
            // new_order joins the main folder key, an underscore and the padded order from
            // Utils.getPaddingNumber; the first sheet uses order 100.
            sheet.setOrder(100 + i);
            sheet.setNewOrder(pref("mainFolderKey") + "_" + Utils.getPaddingNumber(100 + i));
            // push gives each sheet a new generated key, and the write goes straight to the
            // database, so open screens receive it as a remote change.
            FirebaseUtils.getRef().child("user_sheets").child(uid()).push().setValue(sheet);
        }
        idle();
    }

    static Object value(String path) {
        final Object[] value = new Object[1];
        // The callback runs on the main looper, so idle must run before value[0] is read; the
        // one-slot array lets the anonymous listener hand back the result.
        FirebaseUtils.getRef().child(path).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }
        });
        idle();
        // Null when the path holds nothing, or if the callback has not run by now.
        return value[0];
    }

    /** The stored sheet (or subfolder) with that name, with its key under "key"; null if none. */
    static Map<String, Object> sheet(String name) {
        return find("user_sheets", name);
    }

    /**
     * The same name search as sheet, over the user's folders.
     */
    static Map<String, Object> folder(String name) {
        return find("user_folders", name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(String root, String name) {
        Object stored = value(root + "/" + uid());
        for (Map.Entry<String, Object> entry : stored == null ? new HashMap<String, Object>().entrySet()
                : ((Map<String, Object>) stored).entrySet()) {
            Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
            if (name.equals(sheet.get("name"))) {
                sheet.put("key", entry.getKey());
                return sheet;
            }
        }
        return null;
    }

    static String pref(String key) {
        // String.valueOf turns a missing key into "null" and a boolean into "true" or "false",
        // which is how the tests compare them.
        return String.valueOf(Utils.getSharedPreferences().getAll().get(key));
    }

    static String uid() {
        return FirebaseUtils.getUid();
    }
}
