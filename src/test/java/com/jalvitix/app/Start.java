/*
 * Launches SplashActivity with a launcher intent, builds each activity the previous one started
 * until one starts nothing more, and prints the class of the screen that remains together with the
 * text of each visible text view in its window. A content provider is created under the calendar
 * authority before launch, so the app's calendar queries have something to answer.
 */
package com.jalvitix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvitix.app.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part only. Launches SplashActivity as the launcher does, follows each
 * activity it starts until one stays, and prints that screen.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The device's calendar, as the phone provides it
        Robolectric.buildContentProvider(com.jalvitix.stubs.CalendarProviderStandIn.class).create("com.android.calendar");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jalvitix.app", SplashActivity.class.getName());
        Activity activity = null;
        // Each round builds and sets up the activity the intent names, runs the main looper so any
        // launch it posts is recorded, and takes the next started intent; null means the screen
        // stayed.
        while (intent != null) {
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(next, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth first, in child order; a view that is not visible is skipped together with everything
     * beneath it, and empty texts are left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
