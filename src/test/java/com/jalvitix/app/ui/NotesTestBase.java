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
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A Google user on the main screen, reached through the app's start, and the taps the notes tests
 * use on it.
 */
abstract class NotesTestBase {

    MainActivity main;
    String sheet;
    RecyclerView list;

    /** Signs in, stores the named sheets (none: the app makes the first one) and starts the app. */
    void open(String... sheetNames) {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // Hints that pulse without end would keep the looper busy for ever; a returning user has
        // tapped them already.
        Utils.getSharedPreferences().edit().putBoolean("note_editor_menu_clicked", true)
                .putBoolean("selected_sheet_clicked", true).putBoolean("try_it_free_clicked", true).apply();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                "{\"sub\":\"7\",\"name\":\"Ann\",\"email\":\"ann@example.org\"}", null));
        for (String name : sheetNames) {
            Sheet s = new Sheet();
            s.setName(name);
            s.setOwner(uid());
            db().child("user_sheets").child(s.getOwner()).child(name).setValue(s);
        }
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void launch(Intent intent) {
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idle();
        main = follow(activity);
    }

    /** Follows the app to its main screen (a chooser has no component and stays unopened). */
    static MainActivity follow(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            idle();
        }
        return (MainActivity) activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity screen() {
        sheet = Utils.getSharedPreferences().getString("sheetSelectedKey", null);
        list = main.findViewById(R.id.recyclerView);
        return main;
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Stores a note in the shown sheet; order, created and edited all take the given value. */
    String add(String text, long order) {
        screen();
        Note note = new Note();
        note.setText(text);
        note.setOrder(order);
        note.setCreated(order);
        note.setEdited(order);
        note.setCheckedInverse(true);
        DatabaseReference ref = db().child("sheet_notes").child(sheet).push();
        ref.setValue(note);
        idle();
        return ref.getKey();
    }

    static Object value(String path) {
        final Object[] value = new Object[1];
        db().child(path).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }
        });
        idle();
        return value[0];
    }

    /** The notes stored under a path (a sheet, or the trash) by key. */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> map(String path) {
        Object notes = value(path);
        return notes == null ? Collections.<String, Map<String, Object>>emptyMap() : (Map<String, Map<String, Object>>) notes;
    }

    static Map<String, Map<String, Object>> notes(String sheetKey) {
        return map("sheet_notes/" + sheetKey);
    }

    /** The rows on screen, top to bottom, and their texts. */
    List<View> rows() {
        screen();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.container).getVisibility() == View.VISIBLE) {
                rows.add(list.getChildAt(i));
            }
        }
        rows.sort((a, b) -> a.getTop() - b.getTop());
        return rows;
    }

    List<String> shown() {
        return rows().stream().map(row -> ((TextView) row.findViewById(R.id.text)).getText().toString().trim())
                .collect(Collectors.toList());
    }

    View row(String text) {
        return rows().get(shown().indexOf(text));
    }

    void tap(View view) {
        view.performClick();
        idle();
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // A frame passes between two touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Drags a row one row down and drops it as a finger does: press, hold, move, let go. */
    void drag(String text) {
        int top = row(text).getTop() + 10;
        int height = row(text).getHeight();
        touch(MotionEvent.ACTION_DOWN, top);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int y = top + 10; y <= top + height + 10; y += 10) {
            touch(MotionEvent.ACTION_MOVE, y);
        }
        touch(MotionEvent.ACTION_UP, top + height + 10);
    }

    void select(String text) {
        row(text).findViewById(R.id.text).performLongClick();
        idle();
    }

    void toolbar(int itemId) {
        ((Toolbar) main.findViewById(R.id.appBar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps the selection bar's menu, then one of its items. */
    void selectionMenu(int itemId) {
        tap(main.findViewById(R.id.selectionMenu));
        popupItem(itemId);
    }

    /** Taps an item of the popup menu last shown. */
    static void popupItem(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + itemId);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<View> views(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), views);
            }
        }
        return views;
    }

    /** The visible texts of the latest dialog, one a line. */
    static String texts() {
        return views(dialog().getWindow().getDecorView(), new ArrayList<>()).stream().filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText() + "\n").collect(Collectors.joining());
    }

    /** Picks a sheet in the open sheets dialog. */
    static void pickSheet(String name) {
        View view = views(dialog().getWindow().getDecorView(), new ArrayList<>()).stream().filter(v -> v instanceof TextView
                && name.equals(((TextView) v).getText().toString())).findFirst().get();
        while (view.getId() != R.id.rowContainer) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Starts the free trial from the premium offer and restarts as the app asks. */
    void startTrial() {
        toolbar(R.id.action_premium);
        tap(dialog().findViewById(R.id.tryItFree));
        dialog().findViewById(R.id.startPremiumButton).performClick();
        idle();
        main = follow(main);
        screen();
    }
}
