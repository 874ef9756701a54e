/*
 * Drives the main screen's tips assistant and its rate banner through Robolectric, steering both
 * by writing shared preferences directly. Each test clicks with press, which idles after the click
 * so the screen settles before the next assertion. reopen replaces main with the activity
 * PremiumJobsTest.reopen returns, so start-up logic runs again against the new preference values.
 * Keys such as last_tip_enabled_expiration_timestamp, countDownToRate and lastTimeRateDeclined are
 * set to skip waiting periods, and closeMain passes main to PremiumJobsTest.close after every
 * test.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Tip;
import com.jalvitix.app.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * J63 the tips assistant and J64 rate the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsRateJobsTest extends SheetJobsBase {

    /**
     * Fetched once per test instance; the tests write keys through it with apply and then reopen,
     * so the activity reads the new values.
     */
    private final SharedPreferences prefs = Utils.getSharedPreferences();

    private void reopen() {
        // Reassigns main to whatever PremiumJobsTest.reopen returns, so later findViewById calls
        // go to that activity.
        main = PremiumJobsTest.reopen(main);
    }

    @After
    public void closeMain() {
        PremiumJobsTest.close(main);
    }

    private String tip() {
        // Returns null instead of a title when the tip container is not shown, so
        // assertEquals(null, tip()) can check that a tip was closed; isShown also needs every
        // ancestor to be visible.
        return main.findViewById(R.id.tipContainer).isShown() ? ((TextView) main.findViewById(R.id.tipTitle)).getText().toString() : null;
    }

    private void press(int id) {
        main.findViewById(id).performClick();
        // Idling after each click lets the caller assert on the settled screen.
        idle();
    }

    @Test
    public void assistantWelcomesIntroducesAndStepsThroughEnabledTips() {
        assertEquals("Welcome Google!", tip());
        // The welcome tip survives a right press; only a reopen moves on to the tour.
        press(R.id.assistantRight);
        assertEquals("Welcome Google!", tip());
        reopen();
        assertEquals("A quick tour", tip());
        press(R.id.assistantRight);
        assertEquals("Sorting", tip());
        // At this point the progress view's first child is fully opaque and its second is GONE,
        // and the test pins those exact values.
        TipsProgressView progress = main.findViewById(R.id.tipProgressView);
        assertEquals(1f, progress.getChildAt(0).getAlpha(), 0f);
        assertEquals(View.GONE, progress.getChildAt(1).getVisibility());
        press(R.id.assistantRight);
        // Past the last enabled tip the assistant shows an end card, and a left press returns to
        // the tip before it.
        assertEquals("No more tips for now", tip());
        press(R.id.assistantLeft);
        assertEquals("Sorting", tip());
        // one extra tip early, once a period
        main.findViewById(R.id.assistantRight).performLongClick();
        idle();
        assertEquals("One more tip", tip());
        press(R.id.assistantRight);
        assertEquals("Privacy", tip());
        // A second long press in the same period adds nothing: the title stays Privacy and the
        // last enabled ordinal stays at 1.
        main.findViewById(R.id.assistantRight).performLongClick();
        idle();
        assertEquals("Privacy", tip());
        assertEquals(1, Tip.getLastEnabledOrdinal());
        // Closing hides the tip container, so tip() returns null.
        press(R.id.closeTip);
        assertEquals(null, tip());

        // the next tip unlocks once its waiting time is over
        prefs.edit().putLong("last_tip_enabled_expiration_timestamp", Utils.getTime() - 1).apply();
        // An expiration one millisecond in the past makes this start unlock one more tip, raising
        // the last enabled ordinal from 1 to 2.
        reopen();
        assertEquals("A quick tour", tip());
        assertEquals(2, Tip.getLastEnabledOrdinal());
        press(R.id.assistantRight);
        assertEquals("Colours", tip());

        // Marks the last Tip value as both enabled and active, so a single right press reaches the
        // completed card, whose description holds the app's contact address.
        prefs.edit().putInt("last_tip_enabled", Tip.values().length - 1).putInt("last_tip_active", Tip.values().length - 1).apply();
        press(R.id.assistantRight);
        assertEquals(main.getString(R.string.tipTitleTipsCompleted), tip());
        assertTrue(((TextView) main.findViewById(R.id.tipDescription)).getText().toString().contains(Utils.getAppEmail()));
    }

    @Test
    public void rateBannerAfterEightStartsThenFeedbackOrRating() {
        // A fresh start leaves the counter at 1; from 7, the first reopen still hides the banner
        // and the second shows it.
        assertEquals(1, prefs.getInt("countDownToRate", 0));
        prefs.edit().putInt("countDownToRate", 7).apply();
        reopen();
        assertFalse(main.findViewById(R.id.rateBanner).isShown());
        reopen();
        assertTrue(main.findViewById(R.id.rateBanner).isShown());
        TextView rateText = main.findViewById(R.id.rateText);
        assertEquals("Hi Google! Do you like the app?", rateText.getText().toString());
        // No to the first question turns the banner into a feedback request; yes there starts a
        // chooser, hides the banner and resets the counter to 0.
        press(R.id.no);
        assertEquals("Would you send us your feedback?", rateText.getText().toString());
        press(R.id.yes);
        // The started activity is a chooser, and the mail intent sits in its EXTRA_INTENT extra;
        // getSchemeSpecificPart drops the scheme and leaves the address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Utils.getAppEmail(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        assertFalse(main.findViewById(R.id.rateBanner).isShown());
        assertEquals(0, prefs.getInt("countDownToRate", -1));

        // not again within a week of the decline
        prefs.edit().putInt("countDownToRate", 8).apply();
        // Even with the counter at 8, a decline less than a week old keeps the banner hidden;
        // moving lastTimeRateDeclined back eight days lets it show again.
        reopen();
        assertFalse(main.findViewById(R.id.rateBanner).isShown());
        prefs.edit().putLong("lastTimeRateDeclined", Utils.getTime() - TimeUnit.DAYS.toMillis(8)).apply();
        reopen();
        // Yes to the first question leads to the store question, and yes there opens the store
        // page, sets the counter to -1 and leaves the banner GONE, not merely unshown.
        press(R.id.yes);
        assertEquals("Would you rate the app in the store?", ((TextView) main.findViewById(R.id.rateText)).getText().toString());
        press(R.id.yes);
        assertEquals("market://details?id=com.jalvitix.app", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(-1, prefs.getInt("countDownToRate", 0));
        assertEquals(View.GONE, main.findViewById(R.id.rateBanner).getVisibility());
    }
}
