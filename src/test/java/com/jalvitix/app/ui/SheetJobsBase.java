package com.jalvitix.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;

import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the sheet, folder, lock and theme job tests: a user signed in with Google on the
 * main screen, and taps on the dialogs it opens.
 */
abstract class SheetJobsBase {

    MainActivity main;

    @Before
    public void openMain() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        MyApplication.premiumState = null;
        Activity login = follow(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        login.findViewById(R.id.loginGoogle).performClick();
        idle();
        main = (MainActivity) follow(login);
    }

    /** The last started intent that names no activity of the app (a share, home). */
    static Intent other;

    static Activity follow(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                other = next;
                continue;
            }
            try {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return activity;
    }

    /** Runs what is due; endless attention animations (premium, free trial) are stopped first. */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    calm(dialog.getWindow().getDecorView());
                }
            }
            looper.runOneTask();
        }
    }

    private static void calm(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && (animation.getRepeatCount() == Animation.INFINITE || animation instanceof AnimationSet
                && ((AnimationSet) animation).getAnimations().get(0).getRepeatCount() == Animation.INFINITE)) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                calm(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The dialog on top: the last one shown that still shows. */
    static Dialog dialog() {
        return dialog(Dialog.class);
    }

    static <T extends Dialog> T dialog(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Taps the positive button of the latest alert (confirm or message). */
    static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    void menu(int id) {
        ((Toolbar) main.findViewById(R.id.appBar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    String header() {
        return ((TextView) main.findViewById(R.id.sheetSelectedText)).getText().toString();
    }

    SheetsDialog sheets() {
        main.findViewById(R.id.sheetSelectedContainer).performClick();
        idle();
        return (SheetsDialog) dialog();
    }

    /** Taps the entry of the latest popup menu whose title reads text. */
    static void popup(String text) {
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

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return list(((ViewGroup) view).getChildAt(0));
    }

    /** Types a name into the latest sheet or folder editor and saves it. */
    static void save(String name) {
        ((TextView) dialog().findViewById(R.id.name)).setText(name);
        tap(dialog(), R.id.positiveButton);
    }

    /** The shown row with that name in a sheets dialog (its tap target), or null. */
    static View row(Dialog dialog, String name) {
        ViewGroup list = dialog.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.container).getVisibility() == View.VISIBLE
                    && name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row.findViewById(R.id.rowContainer);
            }
        }
        return null;
    }

    /** Starts the app's own free trial from the premium offer and restarts as it asks. */
    void startTrial() {
        menu(R.id.action_premium);
        tap(dialog(), R.id.tryItFree);
        tap(dialog(), R.id.startPremiumButton);
        main = (MainActivity) follow(main);
    }

    /** Sets the app password in the privacy dialog; the app restarts afterwards. */
    void setPassword(String password) {
        menu(R.id.action_privacy);
        ((TextView) dialog().findViewById(R.id.newPassword)).setText(password);
        ((TextView) dialog().findViewById(R.id.confirmPassword)).setText(password);
        tap(dialog(), R.id.positiveButton);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        main = (MainActivity) follow(main);
    }

    /** Types the password into the latest unlock dialog. */
    static void unlock(String password) {
        ((TextView) dialog(UnlockDialog.class).findViewById(R.id.password)).setText(password);
        tap(dialog(UnlockDialog.class), R.id.positiveButton);
    }

    static Object value(String path) {
        final Object[] value = new Object[1];
        FirebaseUtils.getRef().child(path).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }
        });
        idle();
        return value[0];
    }

    static String uid() {
        return FirebaseUtils.getUid();
    }
}
