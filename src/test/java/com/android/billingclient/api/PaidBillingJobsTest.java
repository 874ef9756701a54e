/*
 * Drives the app from the splash screen to the main activity under Robolectric, then works the
 * premium offer dialog against the static SKU and purchase lists on BillingClient and a contact
 * server started on a local port. Each test starts from an empty database, no signed-in user and
 * no cached premium state. Afterwards it destroys every activity it built, empties both billing
 * lists, stops the contact server and restores the US locale, so nothing set by one test reaches
 * the next. The helpers read the topmost dialog through ShadowDialog, read the stored premium
 * state with one database read, and poll with await for work that finishes asynchronously.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.ui.DefaultValueEventListener;
import com.jalvitix.app.ui.MainActivity;
import com.jalvitix.app.ui.MyApplication;
import com.jalvitix.app.ui.SplashActivity;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Utils;
import com.jalvitix.stubs.SendinblueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The store made to sell and the user to own subscriptions through the stand-in's test hooks:
 * J56 subscribe and manage, J57 purchases and lapses, J59 subscription notices, J62 contact state.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidBillingJobsTest {

    /**
     * Every controller that follow builds, in launch order; unpay destroys them all, and signIn
     * relies on the first entry being the first activity the splash screen started.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Set by follow whenever a chain of launches ends on a MainActivity; it stays null until
     * signIn has run, and the tests reach the current screen through it.
     */
    private MainActivity main;

    @Before
    public void reset() {
        // Wipes every record, so premium_state and contact flags written by an earlier test cannot
        // decide this one.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // The premium state cached on the application class is static, so it is cleared here and
        // the app has to compute it again.
        MyApplication.premiumState = null;
        // the free trial button's endless attention animation would keep the looper busy
        Utils.getSharedPreferences().edit().putBoolean("try_it_free_clicked", true).apply();
    }

    @After
    public void unpay() {
        // Destroys the screens in the order they were built, including those a test never used
        // directly.
        for (ActivityController<? extends Activity> started : controllers) {
            started.destroy();
        }
        // Both billing lists are static, so without clearing them the products and purchases added
        // in one test would still be offered in the next.
        BillingClient.testSkuDetails.clear();
        BillingClient.testPurchases.clear();
        SendinblueServer.stop();
        // The store prices test switches to a Spanish locale, and this puts the default back.
        Locale.setDefault(Locale.US);
    }

    /**
     * Runs every task queued on the main looper; the helpers call it after each click so callbacks
     * and dialog changes have landed before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and sets up each activity the given one started, then each one that activity started,
     * and returns the last; for example splash, then login, returns the login screen.
     */
    private Activity follow(Activity activity) throws Exception {
        Intent next;
        // An intent with no component, such as a link to a web page, ends the chain; it has
        // already been taken off the queue when that happens.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            controllers.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup());
            // The chain continues from the newest activity, so a redirect started from it is
            // followed as well.
            activity = controllers.get(controllers.size() - 1).get();
            idle();
        }
        // Only a MainActivity replaces main; a chain that ends anywhere else leaves the previous
        // reference in place.
        if (activity instanceof MainActivity) {
            main = (MainActivity) activity;
        }
        return activity;
    }

    private void signIn() throws Exception {
        // Follows the splash screen to the screen that holds the Google login button and clicks
        // that button.
        follow(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get())
                .findViewById(R.id.loginGoogle).performClick();
        idle();
        // The login click starts its next activity from the first screen the splash launched, so
        // following from that controller reaches the main activity.
        follow(controllers.get(0).get());
    }

    /** The dialog on top: the last shown that still shows. */
    private static Dialog dialog() {
        // Walks every dialog shown so far, oldest first, so the last one still showing wins; if
        // none is showing the result is null and text and tap then throw a NullPointerException.
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            top = dialog.isShowing() ? dialog : top;
        }
        return top;
    }

    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static void tap(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the premium offer through the toolbar menu action, the same path a user's menu tap
     * takes.
     */
    private void premiumOffer() {
        ((Toolbar) main.findViewById(R.id.appBar)).getMenu().performIdentifierAction(R.id.action_premium, 0);
        idle();
    }

    /**
     * Adds a subscription product whose price is given in millionths of the currency unit; 2990000
     * is 2.99 and 99990000 is 99.99.
     */
    private static void sell(String sku, long micros, String currency) throws Exception {
        BillingClient.testSkuDetails.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\","
                + "\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"" + currency + "\"}"));
    }

    /**
     * Adds an owned purchase of the product, with the token "t-" plus the product id and a fixed
     * signature; autoRenewing false stands for a subscription the user has stopped.
     */
    private static void own(String sku, boolean autoRenewing) throws Exception {
        BillingClient.testPurchases.add(new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseToken\":\"t-"
                + sku + "\",\"autoRenewing\":" + autoRenewing + "}", "signature"));
    }

    private static Object premiumState() {
        // An array cell lets the anonymous listener hand its value back; the result stays null if
        // the callback never runs during the idle.
        final Object[] state = new Object[1];
        FirebaseUtils.getRef().child("user_premium/" + FirebaseUtils.getUid() + "/premium_state")
                .addListenerForSingleValueEvent(new DefaultValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        state[0] = snapshot.getValue();
                    }
                });
        idle();
        return state[0];
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 tries 50 ms apart, about ten seconds; the sleep gives the contact server's
        // own threads time, and the final assertion fails the test if the condition is still
        // false.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    private static String contactState(String email) {
        // Reads the PREMIUM_STATE attribute of the contact the server holds for that email.
        return SendinblueServer.getContact(email).getAsJsonObject("attributes").get("PREMIUM_STATE").getAsString();
    }

    @Test
    public void subscribeStartAfterRestartThenLapse() throws Exception {
        SendinblueServer.start(8090);
        Utils.getSharedPreferences().edit().putInt("countDownToNoteInsights", 4).apply();
        signIn();
        final String email = FirebaseUtils.getUser().getEmail();
        main.findViewById(R.id.noteInsightsButton).performClick();
        idle();
        tap(R.id.termsCheckBox);
        tap(R.id.createContactButton);
        // Contact creation finishes off the main thread, so the test polls for the preference it
        // sets at the end.
        await(() -> Utils.getSharedPreferences().getBoolean("noteInsightsActivated", false));
        // A contact created before any purchase starts as INITIAL_OFF.
        assertEquals("INITIAL_OFF", contactState(email));

        sell("premium_monthly_2", 2990000, "USD");
        own("premium_monthly_2", true);
        premiumOffer();
        tap(R.id.monthlyButton);
        // Buying a product already found among the purchases stores MONTHLY_ON, but the user is
        // not premium until the start dialog is confirmed.
        assertFalse(main.getLoadingDialog().isShowing());
        assertEquals("MONTHLY_ON", premiumState());
        assertEquals("Start Premium", text(R.id.infoModeTitle));
        assertFalse(Utils.isPremium());

        tap(R.id.startPremiumButton);
        // Starting premium launches a new main activity, and follow moves main to that instance.
        follow(main);
        assertTrue(Utils.isPremium());
        assertEquals("Premium started", text(R.id.infoModeTitle));
        assertEquals("All Premium features are now unlocked.", text(R.id.infoModeContent));
        tap(R.id.negativeButton);
        // The contact's state changes asynchronously after premium starts, so it is polled rather
        // than read once.
        await(() -> "MONTHLY_ON".equals(contactState(email)));

        premiumOffer();
        // With an active subscription the free trial button is hidden.
        assertFalse(dialog().findViewById(R.id.tryItFree).isShown());
        tap(R.id.monthlyButtonActive);
        // Tapping the active monthly plan opens the store's subscription page for that product and
        // this app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium_monthly_2&package=com.jalvitix.app",
                shadowOf(main).getNextStartedActivity().getDataString());

        // the subscription lapses: the next resume finds no purchase
        BillingClient.testPurchases.clear();
        // Pausing and resuming the newest activity makes the app check purchases again; with the
        // list empty it records MONTHLY_OFF in the database and in the preferences and tells the
        // user.
        controllers.get(controllers.size() - 1).pause().resume();
        idle();
        assertEquals("MONTHLY_OFF", premiumState());
        assertEquals("MONTHLY_OFF", Utils.getSharedPreferences().getString("premiumState", null));
        assertEquals("Premium finished", text(R.id.infoModeTitle));
        assertEquals(main.getString(R.string.premiumFinishedMsg), text(R.id.infoModeContent));
    }

    @Test
    public void storePricesAndCancelledSubscriptionAsksBeforeBuyingAgain() throws Exception {
        // In the Spanish locale prices use a decimal comma, so 9990000 millionths shows as "9,99".
        Locale.setDefault(new Locale("es", "ES"));
        sell("premium_monthly_2", 9990000, "EUR");
        sell("premium_yearly_2", 99990000, "EUR");
        // Owned but not renewing, so the monthly plan reads as stopped.
        own("premium_monthly_2", false);
        signIn();
        // The monthly price is stored while signing in, before the premium dialog has ever opened.
        assertEquals("9,99", Utils.getSharedPreferences().getString("lastMonthly2Price", null));
        // A purchase found while signing in brings up the start dialog right away.
        tap(R.id.startPremiumButton);
        follow(main);
        tap(R.id.negativeButton);

        premiumOffer();
        // The yearly price is spread over three views, so the test joins the currency view and
        // both price parts.
        assertEquals("€99,99 ", text(R.id.yearlyCurrency) + text(R.id.yearlyPriceFirstPart) + text(R.id.yearlyPriceSecondPart));
        // Twelve payments of 9,99 make 119,88 against 99,99 for the year, a saving of about 16.6
        // percent that the dialog shows as 17%.
        assertEquals("Save 17%", text(R.id.yearlySavings));
        assertEquals("Stopped", text(R.id.monthlyActiveText));
        // Buying a plan the user still owns but has stopped asks for confirmation; the positive
        // button then completes the purchase and stores MONTHLY_ON.
        tap(R.id.monthlyButtonActive);
        assertEquals("Monthly Premium", text(androidx.appcompat.R.id.alertTitle));
        assertEquals("Your monthly subscription has not finished yet. Do you want to get Monthly Premium anyway?",
                text(android.R.id.message));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(main.getLoadingDialog().isShowing());
        assertEquals("MONTHLY_ON", premiumState());
    }
}
