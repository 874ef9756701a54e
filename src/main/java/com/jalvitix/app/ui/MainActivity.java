/*
 * Main screen host that hosts MainFragment and gates it behind an unlock dialog when a password or
 * a locked sheet is configured. It also drives Google Play subscription billing through
 * BillingManager. onCreate reads cached prices, the premium state and the seasonal-popup state
 * from shared preferences, and UpdateListener later refreshes prices from the store. It also turns
 * the purchase list into a stored premium state, mirrored to Firebase. Lifecycle flags
 * (alreadyResumed, configurationChanged) decide on each onResume whether the unlock dialog must
 * appear. Purchase requests made before billing is ready wait, with a timeout, until setup
 * finishes.
 */
package com.jalvitix.app.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.billing.BillingManager;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.PremiumState;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The activity is the UnlockDialog listener, so a successful unlock runs the deferred password
 * share and MainFragment dialogs. A cancelled unlock sends the user to the home screen.
 */
public class MainActivity extends AppCompatActivity implements UnlockDialog.OnActionListener {

    /**
     * Set in onRequestPermissionsResult for a granted calendar request and consumed, then cleared,
     * in onResumeFragments.
     */
    private boolean calendarPermissionGranted = false;
    /**
     * Request code of the last granted permission; -1 until a grant arrives. Read only in
     * onResumeFragments to choose which reminder UI to reopen.
     */
    private int requestCode = -1;
    /**
     * True when a configuration or multi-window change happened while no unlock dialog was
     * showing. It is saved in the instance state so the recreated activity does not ask to unlock
     * again.
     */
    private boolean configurationChanged;
    /**
     * True from the first onResume until onStop. Pause/resume pairs without a stop, such as a
     * dialog over the activity, therefore do not trigger the unlock dialog again.
     */
    private boolean alreadyResumed;

    /**
     * Set when preferences lack "countDownToRate". The seasonal popup check is then skipped in
     * onCreate and in the first onResume, which clears the flag so later resumes check normally.
     */
    private boolean shouldSkipFirstBlackFriday;
    /**
     * Once true it stays true; onResume only recomputes it while false. It selects the second
     * price tier in getCurrentMonthlyPrice and getCurrentYearlyPrice.
     */
    private boolean isBlackFridayExpired;
    private Dialog loadingDialog;
    private UnlockDialog unlockDialog;
    /**
     * Intent extra holding a password to offer for sharing. It is removed after use so the share
     * sheet opens once.
     */
    public static final String SHARE_PASS = "sharePass";
    private static final String CONFIGURATION_CHANGED = "configurationChanged";
    private BillingManager billingManager;
    /**
     * Timeout runnable posted by initiatePurchaseFlow while billing setup is pending. It is
     * cancelled when setup finishes or the activity stops.
     */
    private Runnable flowLoadingRunnable;
    private Handler flowLoadingHandler;
    /**
     * SKU waiting for billing setup to finish; null when no purchase is pending.
     * onBillingClientSetupFinished consumes it.
     */
    private String initiatePurchaseFlowSkuId;
    private static final String SUBSCRIPTIONS_NOT_SUPPORTED = "subscriptionsNotSupported";
    /**
     * Set when the purchase update delivers a null list. It is saved across recreation so
     * initiatePurchaseFlow can refuse without asking the store again.
     */
    private boolean subscriptionsNotSupported;

    private PremiumDialog premiumStartDialog;

    /**
     * Becomes true once setup finishes, whatever its result. This lets initiatePurchaseFlow tell
     * "still connecting" apart from "connected but not OK".
     */
    private boolean billingManagerReady;
    private String priceCurrencyCode;
    /**
     * Filled from the store query, keyed by SKU id; a later response for the same SKU replaces the
     * entry.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Prices start from the last store values cached in preferences, falling back to remote
     * config. The store query later overwrites them. The "2" fields are the tier used once the
     * seasonal period has expired.
     */
    private String monthlyPrice;
    private String yearlyPrice;
    private String monthlyPrice2;
    private String yearlyPrice2;
    /**
     * Which of the two monthly or yearly SKUs the chosen purchase belongs to; stays null until a
     * matching purchase is seen.
     */
    private String activeMonthlySkuId;
    private String activeYearlySkuId;
    /**
     * Reflect the auto-renew flag of the last purchase of that period seen in the list. They are
     * also forced true when a previously active plan disappears from the purchases.
     */
    private boolean hasPremiumMonthlyCancelled;
    private boolean hasPremiumYearlyCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Languages other than Spanish or English fall back to US as the JVM default locale before
        // anything else runs. This affects locale-dependent code such as the DecimalFormat used
        // for prices.
        if (!"es".equals(Locale.getDefault().getLanguage()) && !"en".equals(Locale.getDefault().getLanguage())) {
            Locale.setDefault(Locale.US);
        }
        super.onCreate(savedInstanceState);
        // The premium state is refreshed before setTheme, which reads ThemeUtils and may depend on
        // it.
        Utils.updatePremiumState();
        setTheme(ThemeUtils.getAppTheme());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ThemeUtils.getColorPrimaryDarkRes()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ContextCompat.getColor(this, ThemeUtils.getColorPrimaryRes())));
        }

        // Anonymous users get no BillingManager, so every later billing call checks billingManager
        // for null.
        if(!FirebaseUtils.isAnonymousUser()) {
            billingManager = new BillingManager(this, new UpdateListener());
        }

        priceCurrencyCode = FirebaseRemoteConfig.getInstance().getString("price_currency_code");
        SharedPreferences sharedPreferences = Utils.getSharedPreferences();
        if(!sharedPreferences.contains("countDownToRate")) {
            shouldSkipFirstBlackFriday = true;
        }
        // Runs before the prices are read and only touches preferences, remote config and
        // background work, not the UI.
        handleNoteInsightsPremiumState(sharedPreferences);
        monthlyPrice = sharedPreferences.getString("lastMonthlyPrice", FirebaseRemoteConfig.getInstance().getString("monthly_price"));
        yearlyPrice = sharedPreferences.getString("lastYearlyPrice", FirebaseRemoteConfig.getInstance().getString("yearly_price"));
        monthlyPrice2 = sharedPreferences.getString("lastMonthly2Price", FirebaseRemoteConfig.getInstance().getString("monthly2_price"));
        yearlyPrice2 = sharedPreferences.getString("lastYearly2Price", FirebaseRemoteConfig.getInstance().getString("yearly2_price"));
        loadingDialog = DialogUtils.buildLoadingDialog(this);
        // With a password stored, FLAG_SECURE blocks screenshots and hides the window content in
        // the recent-apps view.
        setFlagSecure(sharedPreferences.getString("passwordProtection", null) != null);

        setContentView(R.layout.activity_abstract);

        // A "premium" deep link always opens the premium dialog. Otherwise
        // checkShouldShowBlackFridayPopup decides and records the popup as shown in preferences.
        if ("premium".equals(getIntent().getStringExtra("deeplinkPath")) || checkShouldShowBlackFridayPopup(sharedPreferences)) {
            (new PremiumDialog(this)).show();
        }

        FragmentTransaction transaction;
        // Only a fresh start adds MainFragment; after recreation the fragment manager restores it.
        // In that case only the two saved flags are read back.
        if (savedInstanceState == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentContainer, new MainFragment());
            transaction.commit();
        } else {
            configurationChanged = savedInstanceState.getBoolean(CONFIGURATION_CHANGED);
            subscriptionsNotSupported = savedInstanceState.getBoolean(SUBSCRIPTIONS_NOT_SUPPORTED);
        }

    }

    /**
     * Acts only after the tracking key has been written elsewhere. It compares premium-ness, not
     * the exact state, of the last recorded and current states. Example: last YEARLY_ON, current
     * MONTHLY_ON are both premium, so nothing happens. Premium to non-premium, or the reverse,
     * stores the current state and then either updates the email contact on a new single-thread
     * executor, or, when remote config disables that, records a Crashlytics exception.
     */
    private void handleNoteInsightsPremiumState(SharedPreferences sharedPreferences) {
        if(sharedPreferences.contains("lastChangedPremiumStateAfterNoteInsightsActivation")) {
            String lastPremiumState = sharedPreferences.getString("lastChangedPremiumStateAfterNoteInsightsActivation", null);
            String currentPremiumState = sharedPreferences.getString("premiumState", null);

            if((PremiumState.isPremium(lastPremiumState) && !PremiumState.isPremium(currentPremiumState))
                    || (!PremiumState.isPremium(lastPremiumState) && PremiumState.isPremium(currentPremiumState))) {
                sharedPreferences.edit().putString("lastChangedPremiumStateAfterNoteInsightsActivation", currentPremiumState).apply();

                if(!FirebaseRemoteConfig.getInstance().getBoolean("email_premium_state_update_disabled")) {
                    Executors.newSingleThreadExecutor().execute(Utils::updateEmailContactPremiumState);
                    TrackUtils.sendEvent("email_premium_state_updated");
                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                            new IllegalStateException("lastPremiumState: " + lastPremiumState + " currentPremiumState: " + currentPremiumState + " uid: " + FirebaseUtils.getUid())
                    );
                }
            }
        }
    }

    public String getActiveMonthlySkuId() {
        return activeMonthlySkuId;
    }

    public String getActiveYearlySkuId() {
        return activeYearlySkuId;
    }

    /**
     * Returns whether to show the seasonal premium popup and records that decision in preferences,
     * so each phase shows at most once. Expired: mark the finished popup as shown and return
     * false. Negative day difference: show once, keyed by "black_friday_popup_shown". Zero or
     * positive and not expired: show the finished popup once.
     */
    private boolean checkShouldShowBlackFridayPopup(SharedPreferences sharedPreferences) {
        if(shouldSkipFirstBlackFriday) {
            return false;
        }

        if(sharedPreferences.contains("black_friday_finished_popup_shown")) {
            return false;
        }
        int daysDifference = Utils.daysBetween(Utils.getBlackFridayFinishDate().getTime(), Utils.getTimeClean());
        // Expiry also sets isBlackFridayExpired, so the second price tier applies from this point.
        if(Utils.isBlackFridayExpired(daysDifference)) {
            isBlackFridayExpired = true;
            sharedPreferences.edit().putLong("black_friday_finished_popup_shown", Utils.getTime()).apply();
            return false;
        }
        if(daysDifference < 0) {
            if(!sharedPreferences.contains("black_friday_popup_shown")) {
                sharedPreferences.edit().putLong("black_friday_popup_shown", Utils.getTime()).apply();
                return true;
            } else {
                return false;
            }
        } else {
            sharedPreferences.edit().putLong("black_friday_finished_popup_shown", Utils.getTime()).apply();
            return true;
        }
    }

    private void setFlagSecure(boolean secure) {
        if (secure) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onBackPressed() {
        MainFragment mainFragment = getMainFragment();
        // MainFragment.onBackPressed returning false means the fragment consumed the back press,
        // so the activity does not close.
        if(mainFragment != null && !mainFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Nullable
    private MainFragment getMainFragment() {
        return (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // The flag is only raised while no unlock dialog is visible. If the dialog is up, the next
        // resume can still decide to show it again.
        if(isNotUnlockVisible()) {
            configurationChanged = true;
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        TrackUtils.sendEvent(isInMultiWindowMode?"screen_mode_multiwindow_after_normal":"screen_mode_normal_after_multiwindow");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(isNotUnlockVisible()) {
            configurationChanged = true;
        }
        super.onConfigurationChanged(newConfig);
        TrackUtils.sendEvent(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE?"screen_landscape_after_portrait":"screen_portrait_after_landscape");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, so each request here is treated as a single
        // permission. A denied calendar request shows a toast; other denials are ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(isCalendarRequestCode(requestCode)) {
                calendarPermissionGranted = true;
            }
            // Stored for any granted request, not just calendar ones, but onResumeFragments reads
            // it only when calendarPermissionGranted is set.
            this.requestCode = requestCode;
        } else {
            if(isCalendarRequestCode(requestCode)) {
                Utils.showBottomMenuToast(getString(R.string.needCalendarPermissions), false);
            }
        }
    }

    private boolean isNotUnlockVisible() {
        return unlockDialog == null || !unlockDialog.isShowing();
    }

    public void dismissLoading() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void setBlackFridayExpired() {
        isBlackFridayExpired = true;
    }

    public boolean isBlackFridayExpired() {
        return isBlackFridayExpired;
    }

    @Override
    protected void onResume() {

        // Dismisses any loading dialog left over from a purchase or restart before the screen
        // shows again.
        loadingDialog.dismiss();
        super.onResume();
        // Recomputed on every resume so a long-running activity picks up expiry without being
        // recreated.
        if(!isBlackFridayExpired) {
            isBlackFridayExpired = Utils.isBlackFridayExpired(Utils.daysBetween(Utils.getBlackFridayFinishDate().getTime(), Utils.getTimeClean()));
        }
        // Refreshes purchases on each resume when billing is connected; results arrive through
        // UpdateListener.onPurchasesUpdated.
        if(billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingManager.queryPurchases();
        }

        SharedPreferences sharedPreferences = Utils.getSharedPreferences();
        // In the first resume after onCreate with the skip flag set, the check is skipped and the
        // flag cleared. Otherwise the preference keys written by the check stop a second popup in
        // the same phase.
        if(!shouldSkipFirstBlackFriday) {
            if(checkShouldShowBlackFridayPopup(sharedPreferences)) {
                (new PremiumDialog(this)).show();
            }
        } else {
            shouldSkipFirstBlackFriday = false;
        }
        boolean sheetSelectedLocked = sharedPreferences.getBoolean("isSheetSelectedLocked", false);

        // A launch from a widget uses that widget's own lock flags instead of the global sheet
        // flag. The extra is removed so later resumes fall back to the global setting.
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            sheetSelectedLocked = sharedPreferences.getBoolean("widgetSheetSelectedLocked" + widgetId, false)
                    || sharedPreferences.getBoolean("widgetNoteSelectedSheetLocked" + widgetId, false);
            getIntent().removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        // The unlock dialog appears only on the first resume after a stop, not after a
        // configuration change, and not when one is already visible. It also needs a password or a
        // locked sheet.
        if(!alreadyResumed && !configurationChanged && isNotUnlockVisible() &&
                (sharedPreferences.getString("passwordProtection", null) != null || sheetSelectedLocked)) {
            unlockDialog = UnlockDialog.show(this, this);
            // UnlockDialog.show may return null. The "avoidUnlock" extra dismisses the dialog
            // right away and is removed so it works only once.
            if(unlockDialog != null && getIntent().getBooleanExtra("avoidUnlock", false)) {
                getIntent().removeExtra("avoidUnlock");
                unlockDialog.dismiss();
            }
        }
        // Both flags are reset here so only the next stop/start cycle can show the unlock dialog
        // again.
        configurationChanged = false;
        alreadyResumed = true;

        // Runs on every resume, but the share happens once because the extra is removed;
        // onUnlockSuccesful calls it too.
        handleSaveLockingPassword();

        if(unlockDialog != null && unlockDialog.isShowing()) {
            unlockDialog.showKeyboard();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissal is delayed by 800 ms, leaving time for the dialog to stay visible during quick
        // transitions such as launching the purchase flow.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismissLoadingDialog();
            }
        }, 800L);
    }

    public void dismissLoadingDialog() {
        // Dismisses only a showing dialog whose decor view is attached to a window. Dismissing a
        // detached dialog window would throw. Before KitKat the attachment check is unavailable,
        // so the view only needs to exist.
        if(loadingDialog != null && loadingDialog.isShowing() && loadingDialog.getWindow() != null
                && loadingDialog.getWindow().getDecorView() != null &&
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && loadingDialog.getWindow().getDecorView().isAttachedToWindow())
                                || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Cancels the purchase timeout so it cannot show a message while the activity is stopped.
        removeFlowLoadingCallback();
        super.onStop();
        // Clearing alreadyResumed here is what makes the next onResume eligible to show the unlock
        // dialog.
        alreadyResumed = false;
        configurationChanged = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(CONFIGURATION_CHANGED, configurationChanged);
        savedInstanceState.putBoolean(SUBSCRIPTIONS_NOT_SUPPORTED, subscriptionsNotSupported);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResumeFragments() {
        // Reminder UI is reopened here, not in onRequestPermissionsResult, because fragments are
        // resumed at this point and dialog fragments can be shown.
        super.onResumeFragments();

        if (calendarPermissionGranted) {
            MainFragment mainFragment = getMainFragment();
            // A note dialog tagged "newEdit" is preferred over "newAdd". Its reminder dialog opens
            // in edit or add mode, unless one with that tag already exists in its child fragment
            // manager.
            if (requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR && mainFragment != null) {
                NoteDialogFragment dialogFragment = (NoteDialogFragment) mainFragment.getChildFragmentManager()
                        .findFragmentByTag("newEdit");
                if (dialogFragment == null) {
                    dialogFragment = (NoteDialogFragment) mainFragment.getChildFragmentManager()
                            .findFragmentByTag("newAdd");
                }
                if (dialogFragment != null) {
                    FragmentManager fm = dialogFragment.getChildFragmentManager();
                    if (dialogFragment.hasReminder() && fm.findFragmentByTag("reminderEdit") == null) {
                        ReminderDialogFragment.newEdit(dialogFragment.getReminder()).show(fm, "reminderEdit");
                    } else if (!dialogFragment.hasReminder() && fm.findFragmentByTag("reminderAdd") == null) {
                        ReminderDialogFragment.newAdd().show(fm, "reminderAdd");
                    }
                }
            } else if (requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR_FROM_SELECTION_MENU && mainFragment != null) {
                mainFragment.showReminderDialog();
            } else if (requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD_REMINDERS && mainFragment != null) {
                mainFragment.showDiscardRemindersMessage();
            }
            // Cleared after handling so a later resume does not reopen the reminder UI.
            calendarPermissionGranted = false;
        }
    }

    private boolean isCalendarRequestCode(int requestCode) {
        return requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR
                || requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD_REMINDERS
                || requestCode == ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR_FROM_SELECTION_MENU;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item to the fragments or the default handling.
        return false;
    }

    @Override
    public void onUnlockSuccesful() {
        handleSaveLockingPassword();
        handleDialogs();
    }

    private void handleSaveLockingPassword() {
        // Reads the password extra, and if present removes it before sharing so a later resume or
        // unlock does not share it again.
        String passToShare = getIntent().getStringExtra(SHARE_PASS);
        if(getIntent() != null && passToShare != null) {
            getIntent().removeExtra(SHARE_PASS);
            TrackUtils.sendEvent("privacy_password_shared");
            Utils.share(this, getString(R.string.savePasswordIn), getString(R.string.savePasswordSubject), passToShare, loadingDialog);
        }
    }

    /**
     * Order matters for what the user sees: widget note dialog first, then trial, premium-finished
     * and premium-started dialogs, then widget actions.
     */
    private void handleDialogs() {
        MainFragment mainFragment = getMainFragment();
        if(mainFragment != null) {

            mainFragment.handleWidgetNoteDialog();
            mainFragment.showTrialStartedDialogIfApply();
            mainFragment.showPremiumFinishedDialogIfApply();

            mainFragment.showPremiumStartedDialogIfApply();
            mainFragment.handleWidgetActions();
        }
    }

    @Override
    public void onUnlockCancelled(UnlockDialog unlockDialog) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    public UnlockDialog getUnlockDialog() {
        return unlockDialog;
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        /**
         * Setup completion marks billing as ready and queries details for all four subscription
         * SKUs. A purchase requested while setup was pending starts now if the connection is OK;
         * otherwise the user is told to try again.
         */
        @Override
        public void onBillingClientSetupFinished() {
            billingManagerReady = true;
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS,
                    Arrays.asList(Utils.getPremiumMonthlySkuId(),
                            Utils.getPremiumYearlySkuId(),
                            Utils.getPremiumMonthlySkuId2(),
                            Utils.getPremiumYearlySkuId2()),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    DecimalFormat df = new DecimalFormat("#.00");
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                        if(skuDetails.getSku().equals(Utils.getPremiumMonthlySkuId())) {
                                            // The currency code is taken from whichever SKU is
                                            // processed last in this branch chain.
                                            priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                            // Store prices are in micros: 4990000 becomes 4.99f,
                                            // which the "#.00" pattern formats as "4.99", or
                                            // "4,99" under a Spanish default locale. The formatted
                                            // text is cached so the next onCreate starts from it.
                                            float priceFloat = skuDetails.getPriceAmountMicros() / 1000000f;
                                            monthlyPrice = df.format(priceFloat);
                                            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                                            editor.putString("lastMonthlyPrice", monthlyPrice);
                                            editor.apply();
                                        } else if(skuDetails.getSku().equals(Utils.getPremiumYearlySkuId())) {
                                            priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                            float priceFloat = skuDetails.getPriceAmountMicros() / 1000000f;
                                            yearlyPrice = df.format(priceFloat);
                                            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                                            editor.putString("lastYearlyPrice", yearlyPrice);
                                            editor.apply();
                                        } else if(skuDetails.getSku().equals(Utils.getPremiumMonthlySkuId2())) {
                                            priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                            float priceFloat = skuDetails.getPriceAmountMicros() / 1000000f;
                                            monthlyPrice2 = df.format(priceFloat);
                                            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                                            editor.putString("lastMonthly2Price", monthlyPrice2);
                                            editor.apply();
                                        } else if(skuDetails.getSku().equals(Utils.getPremiumYearlySkuId2())) {
                                            priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                            float priceFloat = skuDetails.getPriceAmountMicros() / 1000000f;
                                            yearlyPrice2 = df.format(priceFloat);
                                            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                                            editor.putString("lastYearly2Price", yearlyPrice2);
                                            editor.apply();
                                        }
                                    }
                                }
                            }
                        }
                    });
            // Starting the pending purchase clears the SKU and cancels the 10-second timeout so
            // its error message never fires.
            if(initiatePurchaseFlowSkuId != null && billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
                billingManager.initiatePurchaseFlow(initiatePurchaseFlowSkuId);
                initiatePurchaseFlowSkuId = null;
                removeFlowLoadingCallback();
            } else if(initiatePurchaseFlowSkuId != null) {
                DialogUtils.showMessage(MainActivity.this, getString(R.string.tryAgain), getString(R.string.tryAgainLater));
                FirebaseCrashlytics.getInstance().recordException(
                        new IllegalStateException("MainActivity.onBillingClientSetupFinished(): initiatePurchaseFlow failed")
                );
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // A null list is treated as subscriptions being unsupported. The error is shown only
            // if a purchase was waiting.
            if(purchases == null) {
                subscriptionsNotSupported = true;
                Log.d("BillingManager", "subscriptionsNotSupported = true");
                if(initiatePurchaseFlowSkuId != null) {
                    DialogUtils.showMessage(MainActivity.this, getString(R.string.subscriptionsNotSupported), getString(R.string.subscriptionsNotSupportedMsg));
                    FirebaseCrashlytics.getInstance().recordException(
                            new IllegalStateException("MainActivity: subscriptions not supported")
                    );
                }
            } else {
                subscriptionsNotSupported = false;
                Log.d("BillingManager", "subscriptionsNotSupported = false");
                // Mark the previous premium state to detect changes
                PremiumState previousPremiumState = Utils.getRealPremiumState(true);
                // An auto-renewing purchase overrides any state detected before it
                PremiumState currentPremiumState = null;
                // The first matching purchase sets the state, and a later one replaces it only if
                // it is auto-renewing. Example: a non-renewing monthly purchase followed by a
                // renewing yearly one gives YEARLY_ON with activeYearlySkuId set.
                for(Purchase purchase: purchases) {
                    String monthlySkuId = Utils.getPremiumMonthlySkuId();
                    String monthlySkuId2 = Utils.getPremiumMonthlySkuId2();
                    if(purchase.getProducts().contains(monthlySkuId) || purchase.getProducts().contains(monthlySkuId2)) {
                        if(currentPremiumState == null || purchase.isAutoRenewing()) {
                            currentPremiumState = PremiumState.MONTHLY_ON;
                            if(purchase.getProducts().contains(monthlySkuId)) {
                                activeMonthlySkuId = monthlySkuId;
                            } else {
                                activeMonthlySkuId = monthlySkuId2;
                            }
                        }
                        hasPremiumMonthlyCancelled = !purchase.isAutoRenewing();
                    } else if(purchase.getProducts().contains(Utils.getPremiumYearlySkuId()) || purchase.getProducts().contains(Utils.getPremiumYearlySkuId2())) {
                        if(currentPremiumState == null || purchase.isAutoRenewing()) {
                            currentPremiumState = PremiumState.YEARLY_ON;
                            String yearlySkuId = Utils.getPremiumYearlySkuId();
                            String yearlySkuId2 = Utils.getPremiumYearlySkuId2();
                            if(purchase.getProducts().contains(yearlySkuId)) {
                                activeYearlySkuId = yearlySkuId;
                            } else {
                                activeYearlySkuId = yearlySkuId2;
                            }
                        }
                        hasPremiumYearlyCancelled = !purchase.isAutoRenewing();
                    }
                }

                // State updates are skipped when the remote config string "apu" contains the user
                // id wrapped in square brackets.
                if(!FirebaseRemoteConfig.getInstance().getString("apu").contains("[" + FirebaseUtils.getUid() + "]")) {
                    SharedPreferences sharedPreferences = Utils.getSharedPreferences();
                    // A newly detected or changed plan is written to preferences and to Firebase
                    // under user_premium/<uid>/premium_state. It also resets premiumFinishedShowed
                    // and requests the premium-started dialog. If the app already counts as
                    // premium, a banner is shown only when the stored state differs; otherwise the
                    // start-premium dialog opens.
                    if (currentPremiumState != null && !currentPremiumState.equals(previousPremiumState)) {
                        TrackUtils.sendEvent("premium_detected");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("premiumState", currentPremiumState.name());
                        editor.putBoolean("premiumFinishedShowed", false);
                        editor.putBoolean("shouldShowPremiumStarted", true);
                        editor.apply();
                        FirebaseUtils.getRef().child("user_premium").child(FirebaseUtils.getUid()).child("premium_state").setValue(currentPremiumState.name());
                        if (Utils.isPremium()) {
                            Log.d("BillingManager", "isPremium");
                            if (!Utils.getPremiumState().equals(currentPremiumState)) {
                                showPremiumBanner();
                                Log.d("BillingManager", "showPremiumBanner");
                            }
                        } else {
                            handleStartPremiumDialog();
                            Log.d("BillingManager", "handleStartPremiumDialog");
                        }
                    } else if (currentPremiumState == null && (previousPremiumState.equals(PremiumState.MONTHLY_ON)
                            || previousPremiumState.equals(PremiumState.YEARLY_ON))) {
                        // No plan was found but one was active before: the matching cancelled flag
                        // is set and the state drops to the OFF variant in preferences and
                        // Firebase. The finished dialog is requested only if premiumFinishedShowed
                        // is still false.
                        if (previousPremiumState.equals(PremiumState.MONTHLY_ON)) {
                            hasPremiumMonthlyCancelled = true;
                        } else {
                            hasPremiumYearlyCancelled = true;
                        }
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        PremiumState updatedPremiumState = previousPremiumState.equals(PremiumState.MONTHLY_ON) ? PremiumState.MONTHLY_OFF : PremiumState.YEARLY_OFF;
                        editor.putString("premiumState", updatedPremiumState.name());
                        FirebaseUtils.getRef().child("user_premium").child(FirebaseUtils.getUid()).child("premium_state").setValue(updatedPremiumState.name());
                        editor.apply();
                        Log.d("BillingManager", "updatedPremiumState == null");

                        if (!sharedPreferences.getBoolean("premiumFinishedShowed", false)) {
                            TrackUtils.sendEvent("premium_finished");
                            MainFragment mainFragment = getMainFragment();
                            if (mainFragment != null) {
                                mainFragment.setShouldShowPremiumFinishedDialog(true);
                                mainFragment.showPremiumFinishedDialogIfApply();
                            }
                        }
                    }
                }

            }

        }

        @Override
        public void onPurchaseFlowFinished() {
            dismissLoadingDialog();
        }
    }

    /**
     * Safe to call when no timeout was ever posted; both fields stay null until
     * initiatePurchaseFlow waits for setup.
     */
    private void removeFlowLoadingCallback() {
        if(flowLoadingHandler != null && flowLoadingRunnable != null) {
            flowLoadingHandler.removeCallbacks(flowLoadingRunnable);
        }
    }

    public void handleStartPremiumDialog() {
        loadingDialog.dismiss();
        // Kept in a field so isPremiumStartDialogVisible can report whether it is still showing.
        premiumStartDialog = new PremiumDialog(this, getString(R.string.startPremium), getString(R.string.startPremiumMsg), true);
        premiumStartDialog.show();
    }

    public void showPremiumBanner() {
        MainFragment mainFragment = getMainFragment();
        if(mainFragment != null) {
            mainFragment.showPremiumBanner();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection; it is null for anonymous users.
        if(billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getCurrentMonthlyPrice() {
        // The second price tier applies once the seasonal period has expired.
        return isBlackFridayExpired()?monthlyPrice2:monthlyPrice;
    }

    public String getCurrentYearlyPrice() {
        return isBlackFridayExpired()?yearlyPrice2:yearlyPrice;
    }

    /**
     * Shows the loading dialog, then picks one of three paths. Connected: launch the flow, or
     * report unsupported subscriptions. Not set up yet: remember the SKU and post a 10-second
     * timeout that reports failure if setup has not consumed it. Set up but not OK: report failure
     * at once.
     */
    public void initiatePurchaseFlow(String skuId) {
        loadingDialog.show();
        if(billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            initiatePurchaseFlowSkuId = null;
            if(!subscriptionsNotSupported) {
                billingManager.initiatePurchaseFlow(skuId);
            } else {
                dismissLoadingDialog();
                DialogUtils.showMessage(MainActivity.this, getString(R.string.subscriptionsNotSupported), getString(R.string.subscriptionsNotSupportedMsg));
                FirebaseCrashlytics.getInstance().recordException(
                        new IllegalStateException("MainActivity: initiatePurchaseFlow Play Store version not supported. User: " + FirebaseUtils.getUid())
                );
            }
        } else if(!billingManagerReady) {
            initiatePurchaseFlowSkuId = skuId;
            flowLoadingHandler = new Handler();
            flowLoadingRunnable = new Runnable() {
                @Override
                public void run() {
                    if(initiatePurchaseFlowSkuId != null) {
                        dismissLoadingDialog();
                        DialogUtils.showMessage(MainActivity.this, getString(R.string.tryAgain), getString(R.string.tryAgainLater));
                        FirebaseCrashlytics.getInstance().recordException(
                                new IllegalStateException("MainActivity: initiatePurchaseFlow failed due to timeout. User: " + FirebaseUtils.getUid())
                        );
                    }
                }
            };
            // 10000 ms is the longest the user waits for billing setup before the try-again
            // message.
            flowLoadingHandler.postDelayed(flowLoadingRunnable, 10000);
        } else {
            dismissLoadingDialog();
            DialogUtils.showMessage(MainActivity.this, getString(R.string.tryAgain), getString(R.string.tryAgainLater));
            FirebaseCrashlytics.getInstance().recordException(
                    new IllegalStateException("MainActivity: initiatePurchaseFlow failed. User: " + FirebaseUtils.getUid())
            );
        }
    }

    public void restart() {
        // The loading dialog covers the wait until MainFragment recreates the activity.
        loadingDialog.show();
        MainFragment mainFragment = getMainFragment();
        if(mainFragment != null) {
            mainFragment.restartActivity();
        }
    }

    /**
     * False if the start dialog was never created or has been closed.
     */
    public boolean isPremiumStartDialogVisible() {
        return premiumStartDialog != null && premiumStartDialog.isShowing();
    }

    /**
     * Reports the auto-renew state seen in the last purchase update. It is also forced true when a
     * previously active monthly plan disappears.
     */
    public boolean hasMonthlyCancelled() {
        return hasPremiumMonthlyCancelled;
    }

    public boolean hasYearlyCancelled() {
        return hasPremiumYearlyCancelled;
    }
}
