/*
 * Robolectric tests of the premium offer, an unpaid subscription attempt, the login requirement
 * and the free trial's life: start, app restart, started notice, expiry, the wait before a shorter
 * trial, and the checks on trial count, network and server time. Trial state is read both from the
 * database record under user_premium/<uid> and from shared preferences. Each screen that a test
 * replaces is destroyed with close(), and the last one is destroyed after each test, so database
 * listeners do not leak into later tests. reopen() models the user starting the app again through
 * SplashActivity.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * J55 premium offer, J56 subscribe (unpaid), J58 free trial, J59 notices, J60 Black Friday, J65 banner.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest extends SheetJobsBase {

    /**
     * Casts the view to TextView, so the id must belong to a text view inside this dialog.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible and attached.
     */
    static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).isShown();
    }

    /** Laid out with some of it inside the dialog's window. */
    static boolean onScreen(Dialog dialog, int id) {
        // getGlobalVisibleRect returns false when no part of the view falls inside the window, for
        // example when it is scrolled out of the ScrollView.
        return dialog.findViewById(id).getGlobalVisibleRect(new Rect());
    }

    /**
     * Returns null while no premium record exists; the tests rely on this after failed or refused
     * attempts.
     */
    private Map<?, ?> premium() {
        return (Map<?, ?>) value("user_premium/" + uid());
    }

    /** Opens the app again, as the user does later on; its new task replaces the old screen. */
    static MainActivity reopen(Activity old) {
        // The old screen is destroyed first, so its listeners are gone before the new task starts
        // from a MAIN intent.
        close(old);
        return (MainActivity) follow(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
    }

    /** Destroys a screen that Robolectric would keep, with its database listeners, for later tests. */
    static void close(Activity activity) {
        // Runs onDestroy through Instrumentation, then idles so posted cleanup work runs.
        new Instrumentation().callActivityOnDestroy(activity);
        idle();
    }

    @After
    public void closeMain() {
        // Tests that replace main close the earlier screens themselves; this destroys whichever
        // screen is current at the end.
        close(main);
    }

    @Test
    public void premiumOfferShowsLimitsFeaturesAndRemoteConfigPrices() {
        menu(R.id.action_premium);
        Dialog offer = dialog();
        // The free plan's limits are 30 notes per sheet and 10 sheets, and the first trial lasts 7
        // days.
        assertEquals("30 notes per sheet", text(offer, R.id.notesFreeValueText));
        assertEquals("10 sheets", text(offer, R.id.sheetsFreeValueText));
        assertTrue(shown(offer, R.id.featurePdf) && shown(offer, R.id.featureWidgets) && shown(offer, R.id.tryItFree));
        assertEquals("7 days", text(offer, R.id.freeTrialButtonDescription));
        // The trial button, its hint still pulsing, leaves room for the features, prices and Cancel.
        assertTrue(onScreen(offer, R.id.monthlyButton) && onScreen(offer, R.id.yearlyButton) && onScreen(offer, R.id.negativeButton));
        // Three getParent() calls climb from the trash feature row to the ScrollView; a change to
        // that nesting breaks the cast.
        ScrollView features = (ScrollView) offer.findViewById(R.id.featureTrash).getParent().getParent().getParent();
        // Scrolls by the content's full height; scrollTo clamps to the end, which brings the last
        // feature row into view.
        features.scrollTo(0, features.getChildAt(0).getHeight());
        assertTrue(onScreen(offer, R.id.featureTrash));
        // J60: the Black Friday offer finished more than its grace days ago: no countdown, the later prices
        assertFalse(shown(offer, R.id.blackFridayContainer));
        // The currency and the two price parts together read "$2.99 ", trailing space included.
        assertEquals("$2.99 ", text(offer, R.id.monthlyCurrency) + text(offer, R.id.monthlyPriceFirstPart) + text(offer, R.id.monthlyPriceSecondPart));
        assertEquals("$19.99 ", text(offer, R.id.yearlyCurrency) + text(offer, R.id.yearlyPriceFirstPart) + text(offer, R.id.yearlyPriceSecondPart));
        // Twelve months at 2.99 cost 35.88, and 19.99 / 35.88 is about 0.557, a saving of about
        // 44.3%, shown as 44.
        assertEquals("Save 44%", text(offer, R.id.yearlySavings));
        assertTrue(main.isBlackFridayExpired());

        // J56: the store stand-in sells nothing, so the flow ends unpaid and the loading goes away
        tap(offer, R.id.monthlyButton);
        assertFalse(main.getLoadingDialog().isShowing());
        assertFalse(Utils.isRealPremium(true));
        assertNull(premium());

        // a premium feature's gate opens the offer with that feature's row marked
        menu(R.id.action_trash);
        assertEquals(main.getColor(R.color.featureSelectedBackground),
                ((ColorDrawable) dialog().findViewById(R.id.featureTrash).getBackground()).getColor());
    }

    @Test
    public void anonymousUserIsAskedToLogIn() {
        // The screen is closed before signing out, so its listeners do not react to the sign-out.
        close(main);
        FirebaseAuth.getInstance().signOut();
        Activity login = follow(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        login.findViewById(R.id.loginLater).performClick();
        idle();
        main = (MainActivity) follow(login);
        menu(R.id.action_premium);
        Dialog offer = dialog();
        // Both subscribing and starting a trial stop at the same login message, and neither writes
        // a record.
        tap(offer, R.id.yearlyButton);
        assertEquals("Log in to start the free trial or a subscription.", message());
        tap(offer, R.id.tryItFree);
        assertEquals("Log in to start the free trial or a subscription.", message());
        assertNull(premium());
    }

    @Test
    public void freeTrialStartsAfterRestartAndShowsItsEnd() {
        menu(R.id.action_premium);
        // Starting the trial asks for a restart and writes TRY_ON_FIRST, a 7-day duration type and
        // a count of 1; premium stays off until the restart.
        tap(dialog(), R.id.tryItFree);
        Dialog restart = dialog();
        assertEquals("Start Premium", text(restart, R.id.infoModeTitle));
        assertTrue(shown(restart, R.id.startPremiumButton));
        assertEquals("Later", text(restart, R.id.negativeButton));
        Map<?, ?> premium = premium();
        assertEquals("TRY_ON_FIRST", premium.get("premium_state"));
        assertEquals("7days", premium.get("current_trial_duration_type"));
        assertEquals(1L, ((Number) premium.get("try_it_free_count")).longValue());
        long started = ((Number) premium.get("server_trial_started_timestamp")).longValue();
        // The stored expiry is the server start plus 7 days, within 2000 ms.
        assertEquals(started + TimeUnit.DAYS.toMillis(7),
                Utils.getSharedPreferences().getLong("serverTrialExpirationTimestamp", 0), 2000);
        assertFalse(Utils.isPremium());

        // J65: later: the banner offers to start now and restarts the app
        tap(restart, R.id.negativeButton);
        TextView bannerButton = main.findViewById(R.id.premiumBannerButton);
        assertTrue(main.findViewById(R.id.premiumBanner).isShown());
        assertEquals("Start Premium now", bannerButton.getText().toString());
        bannerButton.performClick();
        idle();
        MainActivity old = main;
        main = (MainActivity) follow(main);
        close(old);
        assertTrue(Utils.isPremium());

        // J59: the trial started notice once, with the trial's end
        Dialog notice = dialog();
        // The started notice shows once: closing it clears shouldShowPremiumStarted.
        assertEquals("Premium started", text(notice, R.id.infoModeTitle));
        assertTrue(text(notice, R.id.infoModeContent).startsWith("Your free trial ends "));
        tap(notice, R.id.negativeButton);
        assertFalse(Utils.getSharedPreferences().getBoolean("shouldShowPremiumStarted", true));
        menu(R.id.action_premium);
        // While a trial runs, the offer hides the trial button and shows the current trial's
        // length, which opens its end date.
        assertFalse(shown(dialog(), R.id.tryItFree));
        assertEquals("Free trial: 7 days", text(dialog(), R.id.currentTrialInfo));
        tap(dialog(), R.id.currentTrialInfo);
        assertTrue(message().startsWith("Your free trial ends "));
        ok();
        dialog().dismiss();

        // J3, J4: logged out, on without an account, then the same Google account again: its trial is still open
        menu(R.id.action_settings);
        tap(dialog(), R.id.logOut);
        Activity login = follow(main);
        close(main);
        login.findViewById(R.id.loginLater).performClick();
        idle();
        main = (MainActivity) follow(login);
        menu(R.id.action_login);
        login = follow(main);
        close(main);
        login.findViewById(R.id.loginGoogle).performClick();
        idle();
        main = (MainActivity) follow(login);
        assertTrue(Utils.isPremium());
        menu(R.id.action_premium);
        assertEquals("Free trial: 7 days", text(dialog(), R.id.currentTrialInfo));
    }

    @Test
    public void trialEndsThenWaitsBeforeAFrequentOne() {
        // The screen held before the trial starts is closed after it, and the started notice is
        // dismissed.
        MainActivity old = main;
        startTrial();
        close(old);
        tap(dialog(), R.id.negativeButton);
        // eight days on: the server's trial start moves back, as the clock here cannot
        String started = "user_premium/" + uid() + "/server_trial_started_timestamp";
        // A start 8 days back is past the 7-day trial, so the next opening ends premium and sets
        // TRY_OFF.
        FirebaseUtils.getRef().child(started).setValue(Utils.getTime() - TimeUnit.DAYS.toMillis(8));
        main = reopen(main);
        Dialog finished = dialog();
        assertEquals("Premium finished", text(finished, R.id.infoModeTitle));
        assertEquals(main.getString(R.string.premiumFinishedMsgWithoutFreeMinutes), text(finished, R.id.infoModeContent));
        assertFalse(Utils.isPremium());
        assertEquals("TRY_OFF", premium().get("premium_state"));
        tap(finished, R.id.negativeButton);

        menu(R.id.action_premium);
        Dialog offer = dialog();
        // The next trial offered lasts 3 days, but at 8 days after the first start it is still
        // refused with a wait message.
        assertEquals("3 days", text(offer, R.id.freeTrialButtonDescription));
        tap(offer, R.id.tryItFree);
        assertTrue(message().startsWith("You can start a new free trial "));

        // At 16 days back the wait has passed: the trial starts as TRY_ON_FREQUENT with 3days and
        // a count of 2.
        FirebaseUtils.getRef().child(started).setValue(Utils.getTime() - TimeUnit.DAYS.toMillis(16));
        main = reopen(main);
        menu(R.id.action_premium);
        tap(dialog(), R.id.tryItFree);
        assertEquals("Start Premium", text(dialog(), R.id.infoModeTitle));
        assertEquals("TRY_ON_FREQUENT", premium().get("premium_state"));
        assertEquals("3days", premium().get("current_trial_duration_type"));
        assertEquals(2L, ((Number) premium().get("try_it_free_count")).longValue());
    }

    @Test
    public void trialChecksCountNetworkAndServerTime() {
        // A stored count of 3 means every free trial has been used.
        Utils.getSharedPreferences().edit().putLong("tryItFreeCount", 3).apply();
        menu(R.id.action_premium);
        tap(dialog(), R.id.tryItFree);
        assertEquals("You have used all your free trials.", message());

        Utils.getSharedPreferences().edit().putLong("tryItFreeCount", 0).apply();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network blocks the trial before anything is written.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(R.id.action_premium);
        tap(dialog(), R.id.tryItFree);
        assertEquals("An internet connection is needed to start the free trial.", message());
        assertNull(premium());

        // the expiration is kept in server time: local time plus the server's offset
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A 5-hour offset is 18,000,000 ms; added to 7 days (604,800,000 ms), the expiry lands
        // 622,800,000 ms after local now, within 2000 ms.
        long offset = TimeUnit.HOURS.toMillis(5);
        Utils.getSharedPreferences().edit().putLong("serverTimeOffset", offset).apply();
        menu(R.id.action_premium);
        tap(dialog(), R.id.tryItFree);
        assertEquals(Utils.getTime() + offset + TimeUnit.DAYS.toMillis(7),
                Utils.getSharedPreferences().getLong("serverTrialExpirationTimestamp", 0), 2000);
    }
}
