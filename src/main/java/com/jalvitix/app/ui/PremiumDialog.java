/*
 * Builds and drives a premium offer dialog on top of a MainActivity. onCreate reads the cached
 * trial expiration and server time offset from shared preferences, reads the trial cap from remote
 * config and gets prices and currency from the activity. It then fills in the price, currency,
 * savings and Black Friday views before choosing between an info-only layout and the normal
 * feature layout. Every click goes through onClick. Subscription buttons pass through
 * handlePremiumActiveButton and handlePurchaseFlow to the activity's purchase flow or subscription
 * screen. The free-trial tile runs local checks, reads the user's premium node in Firebase, and
 * then updateUserPremiumTrial writes the new trial to the database and to shared preferences.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.UserPremium;
import com.jalvitix.app.utils.Duration;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.PremiumState;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.Currency;
import java.util.Date;

/**
 * Acts as the click listener for every button it wires. onClick hands each click to
 * AbstractDialog's own onClick before dispatching on the view id.
 */
public class PremiumDialog extends AbstractDialog implements View.OnClickListener {

    /**
     * Set once by the five-argument constructor through an unconditional cast, so the host must be
     * a MainActivity. Most methods use it without a null check, although a few helpers still guard
     * against null.
     */
    private MainActivity activity;
    private TextView dismissButton;

    private DatabaseReference firebase;

    private View monthlyButton;
    private View yearlyButton;
    private View monthlyButtonActive;
    private View yearlyButtonActive;
    private TextView currentTrialInfo;
    /**
     * When both infoModeTitle and infoModeContent are non-null, onCreate shows only this message
     * instead of features and prices. The constructor can also force this mode.
     */
    private String infoModeTitle;
    private String infoModeContent;
    /**
     * In info mode, this turns the dismiss label into start-later and shows the button that
     * restarts the activity. It also makes onNegativeClick show the premium banner.
     */
    private boolean isNeedRestartMode;
    /**
     * Cached trial expiration in server time, or -1 when none is stored. The value -1 also leaves
     * currentTrialInfo unclickable.
     */
    private Long serverTrialExpirationTimestamp;
    /**
     * Added to local time to get server time, and subtracted from server timestamps to bring them
     * back to local time. Defaults to 0.
     */
    private Long serverTimeOffset;
    /**
     * Remote-config cap on trial uses. A value of 0 hides the trial tile, and any negative value
     * skips the cap check in onClick.
     */
    private long maxTryItFreeCount;
    private ViewGroup tryItFree;
    private View freeTrialAnimatedBg;
    /**
     * Layout id of a feature row to highlight, or null for no highlight.
     */
    private Integer selectedFeatureId;
    private Date blackFridayFinishDate;
    /**
     * A positive value shows a pluralised countdown. Zero or less, while the offer is not yet
     * expired, switches the banner to its finished look.
     */
    private int blackFridayDaysToFinish;

    @Override
    Activity getActivity() {
        return activity;
    }

    /**
     * Views are looked up in this method before updateFeaturesContentView and the click handlers
     * run. Those later steps rely on tryItFree, currentTrialInfo and the monthly and yearly button
     * fields already being set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.setGradientTheme(activity, findViewById(R.id.dialogContainer));

        // Root reference from which onClick and updateUserPremiumTrial build their user_premium
        // paths.
        firebase = FirebaseUtils.getRef();

        dismissButton = findViewById(R.id.negativeButton);

        // In multi-window mode the icon's height is replaced by the premiumIconPaddingTop
        // dimension. The cast requires the icon to sit inside a LinearLayout.
        if (Utils.isInMultiWindowMode(activity)) {
            View premiumIcon = findViewById(R.id.premiumIcon);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) premiumIcon.getLayoutParams();
            params.height = activity.getResources().getDimensionPixelSize(R.dimen.premiumIconPaddingTop);
            premiumIcon.setLayoutParams(params);
        }

        TrackUtils.sendEvent("premium_dialog_seen");

        blackFridayFinishDate = Utils.getBlackFridayFinishDate();
        blackFridayDaysToFinish = Utils.daysBetween(blackFridayFinishDate.getTime(), Utils.getTimeClean());

        ImageView blackFridayArrow = findViewById(R.id.blackFridayArrow);
        LinearLayout blackFridayContainer = findViewById(R.id.blackFridayContainer);
        TextView blackFridayDisclaimer = findViewById(R.id.blackFridayDisclaimer);
        TextView blackFridayCountText = findViewById(R.id.blackFridayCountText);

        // When expired, the banner is hidden and the activity is told. The activity's flag is
        // later read by isBlackFridayExpired to pick the second pair of SKU ids for the monthly
        // and yearly buttons.
        if (Utils.isBlackFridayExpired(blackFridayDaysToFinish)) {
            if (activity != null) {
                activity.setBlackFridayExpired();
            }
            blackFridayArrow.setVisibility(View.GONE);
            blackFridayContainer.setVisibility(View.GONE);
            blackFridayDisclaimer.setVisibility(View.GONE);
        } else {
            blackFridayArrow.setVisibility(View.VISIBLE);
            blackFridayContainer.setVisibility(View.VISIBLE);
            blackFridayDisclaimer.setVisibility(View.VISIBLE);

            TextView blackFridayDescriptionText = findViewById(R.id.blackFridayDescriptionText);

            // A positive day count shows a countdown. Otherwise the banner shows finished text, a
            // finished background and an arrow tinted with the theme pink.
            if (blackFridayDaysToFinish > 0) {
                blackFridayCountText.setText(activity.getResources().getQuantityString(R.plurals.blackFridayCountActive, blackFridayDaysToFinish, blackFridayDaysToFinish));
                blackFridayDescriptionText.setText(Html.fromHtml(activity.getString(R.string.blackFridayDescription)));
            } else {
                blackFridayCountText.setText(activity.getString(R.string.blackFridayCountFinished));
                blackFridayDescriptionText.setText(Html.fromHtml(activity.getString(R.string.blackFridayFinished)));
                blackFridayContainer.setBackgroundResource(R.drawable.black_friday_finished_rounded_shape);
                blackFridayArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.themePinkColorPrimary));
            }
        }

        // The id must belong to a view in this layout, because the lookup result is used without a
        // null check.
        if (selectedFeatureId != null) {
            View featureView = findViewById(selectedFeatureId);
            featureView.setBackgroundColor(ContextCompat.getColor(activity, R.color.featureSelectedBackground));
        }

        serverTrialExpirationTimestamp = Utils.getSharedPreferences().getLong("serverTrialExpirationTimestamp", -1L);
        serverTimeOffset = Utils.getSharedPreferences().getLong("serverTimeOffset", 0L);

        // Read once here. onClick compares the locally stored tryItFreeCount against this value.
        maxTryItFreeCount = FirebaseRemoteConfig.getInstance().getLong("max_try_it_free_count");
        tryItFree = findViewById(R.id.tryItFree);
        freeTrialAnimatedBg = findViewById(R.id.freeTrialAnimatedBg);

        // The pulsing background keeps running until the first tap on the trial tile sets
        // try_it_free_clicked.
        boolean tryItFreeClicked = Utils.getSharedPreferences().getBoolean("try_it_free_clicked", false);

        if (tryItFreeClicked) {
            freeTrialAnimatedBg.setVisibility(View.GONE);
        } else {
            Animation startZoomInAnimation = AnimationUtils.loadAnimation(activity, R.anim.zoom_in_fade_repeat);
            freeTrialAnimatedBg.startAnimation(startZoomInAnimation);
        }

        TextView freeTrialButtonTitle = findViewById(R.id.freeTrialButtonTitle);
        freeTrialButtonTitle.setText(Utils.getFreeTrialButtonTitle());

        TextView freeTrialButtonDescription = findViewById(R.id.freeTrialButtonDescription);
        freeTrialButtonDescription.setText(Utils.getFreeTrialButtonDescription());

        // Set max notes free
        TextView notesFreeValueTextView = findViewById(R.id.notesFreeValueText);
        notesFreeValueTextView.setText(activity.getString(R.string.featureNotesFree, Utils.getMaxNotesPerSheet()));

        // Set max sheets free
        TextView sheetsFreeValueTextView = findViewById(R.id.sheetsFreeValueText);
        sheetsFreeValueTextView.setText(activity.getString(R.string.featureSheetsFree, Utils.getMaxSheets()));

        TextView startPremiumButton = findViewById(R.id.startPremiumButton);
        startPremiumButton.setOnClickListener(this);

        currentTrialInfo = findViewById(R.id.currentTrialInfo);
        // Trial details can only be opened when an expiration is cached, because onClick turns
        // that timestamp into local time for the message.
        currentTrialInfo.setOnClickListener(serverTrialExpirationTimestamp != -1L ? this : null);
        currentTrialInfo.setClickable(serverTrialExpirationTimestamp != -1L);

        monthlyButton = findViewById(R.id.monthlyButton);
        monthlyButton.setOnClickListener(this);

        monthlyButtonActive = findViewById(R.id.monthlyButtonActive);

        // A cancelled subscription labels its active button as stopped. updateFeaturesContentView
        // decides whether that active button is actually shown.
        if (activity.hasMonthlyCancelled()) {
            TextView monthlyActiveText = findViewById(R.id.monthlyActiveText);
            monthlyActiveText.setText(activity.getString(R.string.stopped));
        }

        if (activity.hasYearlyCancelled()) {
            TextView yearlyActiveText = findViewById(R.id.yearlyActiveText);
            yearlyActiveText.setText(activity.getString(R.string.stopped));
        }

        // Active buttons only listen for clicks when the activity reports an active SKU. This
        // keeps a null id away from handlePremiumActiveButton, which calls equals on it.
        if (getActiveMonthlySkuId() != null) {
            monthlyButtonActive.setOnClickListener(this);
        }

        yearlyButton = findViewById(R.id.yearlyButton);
        yearlyButton.setOnClickListener(this);

        yearlyButtonActive = findViewById(R.id.yearlyButtonActive);

        if (getActiveYearlySkuId() != null) {
            yearlyButtonActive.setOnClickListener(this);
        }

        // buildPrice needs a non-null price string. A blank price falls back to a see-price label.
        buildPrice(findViewById(R.id.monthlyPriceFirstPart), findViewById(R.id.monthlyPriceSecondPart),
                findViewById(R.id.perMonthText), findViewById(R.id.perMonthTextBottom),
                activity.getCurrentMonthlyPrice());

        buildPrice(findViewById(R.id.yearlyPriceFirstPart), findViewById(R.id.yearlyPriceSecondPart),
                findViewById(R.id.perYearText), findViewById(R.id.perYearTextBottom),
                activity.getCurrentYearlyPrice());

        // Currency.getInstance throws for a null or unknown code, so the activity must supply a
        // valid ISO 4217 currency code.
        buildCurrency(findViewById(R.id.monthlyCurrency), activity.getPriceCurrencyCode());
        buildCurrency(findViewById(R.id.yearlyCurrency), activity.getPriceCurrencyCode());
        buildYearlySavings(findViewById(R.id.yearlySavings), activity.getCurrentMonthlyPrice(),
                activity.getCurrentYearlyPrice());

        // Info mode swaps the content and buttons for the message. It also hides the trial tile,
        // arrow, icon, headers and the Black Friday banner, overriding the visibility set above.
        if (infoModeTitle != null && infoModeContent != null) {
            findViewById(R.id.premiumFinishedContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.premiumContentContainer).setVisibility(View.GONE);
            findViewById(R.id.premiumButtonsContainer).setVisibility(View.GONE);

            TextView infoModeTitleTextView = findViewById(R.id.infoModeTitle);
            infoModeTitleTextView.setText(infoModeTitle);

            TextView infoModeContentTextView = findViewById(R.id.infoModeContent);
            infoModeContentTextView.setText(infoModeContent);

            dismissButton.setText(isNeedRestartMode ? activity.getString(R.string.startLater) : activity.getString(R.string.accept));
            startPremiumButton.setVisibility(isNeedRestartMode ? View.VISIBLE : View.GONE);

            tryItFree.setVisibility(View.GONE);
            findViewById(R.id.arrowContainer).setVisibility(View.GONE);
            findViewById(R.id.premiumIconContainer).setVisibility(View.GONE);
            findViewById(R.id.headersContainer).setVisibility(View.GONE);

            blackFridayArrow.setVisibility(View.GONE);
            blackFridayContainer.setVisibility(View.GONE);
            blackFridayDisclaimer.setVisibility(View.GONE);
        } else {
            // Only normal mode sets the cancel label and decides whether to show the trial tile or
            // the subscription state.
            updateFeaturesContentView();
        }

        // This check runs after the mode branch, so a cap of 0 hides the trial tile even when
        // updateFeaturesContentView gave it a listener.
        if (maxTryItFreeCount == 0) {
            tryItFree.setVisibility(View.GONE);
        }

        // The PDF feature row is hidden on devices older than KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.featurePdf).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the flag from the activity instead of recomputing days, so it reflects
     * setBlackFridayExpired from onCreate. Returns false when there is no activity.
     */
    private boolean isBlackFridayExpired() {
        return activity != null && activity.isBlackFridayExpired();
    }

    /**
     * Either makes the trial tile clickable, or hides it and shows the current trial info and
     * active subscription buttons that match the premium state.
     */
    private void updateFeaturesContentView() {
        dismissButton.setText(activity.getString(R.string.cancel));

        if (shouldShowTryItFree()) {
            tryItFree.setOnClickListener(this);
        } else {
            tryItFree.setVisibility(View.GONE);

            // Trial info is only shown while a first or repeat trial is running.
            if (Utils.getPremiumState().equals(PremiumState.TRY_ON_FIRST)
                    || Utils.getPremiumState().equals(PremiumState.TRY_ON_FREQUENT)) {
                currentTrialInfo.setVisibility(View.VISIBLE);
                currentTrialInfo.setText(Utils.buildCurrentTrialTitle());
            }

            // A cancelled subscription still swaps in its active button, which onCreate has
            // already labelled as stopped.
            if (Utils.getPremiumState().equals(PremiumState.MONTHLY_ON) || activity.hasMonthlyCancelled()) {
                monthlyButtonActive.setVisibility(View.VISIBLE);
                monthlyButton.setVisibility(View.GONE);
            }

            if (Utils.getPremiumState().equals(PremiumState.YEARLY_ON) || activity.hasYearlyCancelled()) {
                yearlyButtonActive.setVisibility(View.VISIBLE);
                yearlyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers the trial in any off state or to an anonymous user. Anonymous users are then stopped
     * in onClick with a login prompt.
     */
    private boolean shouldShowTryItFree() {
        return Utils.getPremiumState() == PremiumState.INITIAL_OFF
                || Utils.getPremiumState() == PremiumState.TRY_OFF
                || Utils.getPremiumState() == PremiumState.MONTHLY_OFF
                || Utils.getPremiumState() == PremiumState.YEARLY_OFF
                || FirebaseUtils.isAnonymousUser();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.currentTrialInfo:
                // The expiration is converted to local time before the message is built.
                DialogUtils.showMessage(activity, Utils.buildCurrentTrialTitle(), Utils.buildCurrentTrialMsg(serverTrialExpirationTimestamp - serverTimeOffset));
                break;

            case R.id.monthlyButton:
                // Plain buttons use the first SKU pair until the activity's Black Friday flag is
                // set, and the second pair after that.
                handlePremiumActiveButton(isBlackFridayExpired() ? Utils.getPremiumMonthlySkuId2() : Utils.getPremiumMonthlySkuId(), false);
                break;

            case R.id.yearlyButton:
                handlePremiumActiveButton(isBlackFridayExpired() ? Utils.getPremiumYearlySkuId2() : Utils.getPremiumYearlySkuId(), false);
                break;

            case R.id.monthlyButtonActive:
                handlePremiumActiveButton(getActiveMonthlySkuId(), true);
                break;

            case R.id.yearlyButtonActive:
                handlePremiumActiveButton(getActiveYearlySkuId(), true);
                break;

            case R.id.tryItFree:
                TrackUtils.sendEvent("trial_clicked");

                // The first tap records try_it_free_clicked, so onCreate skips the animation from
                // then on.
                if (freeTrialAnimatedBg.getVisibility() != View.GONE) { // it is animated
                    Utils.getSharedPreferences().edit().putBoolean("try_it_free_clicked", true).apply();

                    freeTrialAnimatedBg.clearAnimation();
                    freeTrialAnimatedBg.setVisibility(View.GONE);
                }

                // Checks run in this order: the cap on the local count (skipped when the cap is
                // negative), then network, then login, then the waiting period. For example, with
                // a cap of 3 and a stored tryItFreeCount of 3, the max-reached message is shown.
                if (maxTryItFreeCount > -1 && Utils.getSharedPreferences().getLong("tryItFreeCount", 0) >= maxTryItFreeCount) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.maxTrialsReached), activity.getString(R.string.maxTrialsReachedMsg));
                } else if (!Utils.isNetworkAvailable()) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.noConnection), activity.getString(R.string.premiumTrialNeedConnectionMsg));
                } else if (FirebaseUtils.isAnonymousUser()) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.login), activity.getString(R.string.premiumNeedLoginMsg));
                } else {
                    // A trial_waiting_duration_type of "-1" turns off the waiting check below.
                    String durationType = FirebaseRemoteConfig.getInstance().getString("trial_waiting_duration_type");
                    // Waiting ends one duration after the last trial's expiration in local time.
                    // For example, an expiration of 1,000,000 server ms, an offset of 200,000 and
                    // a 100,000 ms duration give 900,000, so the trial is refused while
                    // Utils.getTime() is at most 900,000.
                    Long trialWaitingTimeEnd = serverTrialExpirationTimestamp - serverTimeOffset + Duration.getDurationMillis(durationType);

                    if (!"-1".equals(durationType) && Utils.getTime() <= trialWaitingTimeEnd) {
                        DialogUtils.showMessage(activity, activity.getString(R.string.waitingTime), activity.getString(R.string.trialWaitingTimeMsg, StrUtils.getRelativeTimeString(activity, trialWaitingTimeEnd)));
                    } else {
                        TrackUtils.sendEvent("trial_clicked_accept");

                        // A single read of the user's premium node tells whether a trial has ever
                        // started. With no stored record, null is passed on, and
                        // updateUserPremiumTrial treats that as a first trial.
                        firebase.child("user_premium")
                                .child(FirebaseUtils.getUid())
                                .addListenerForSingleValueEvent(new DefaultValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        UserPremium userPremium = dataSnapshot.getValue(UserPremium.class);
                                        Long serverTrialStartedTimestamp = userPremium != null ? userPremium.getServerTrialStartedTimestamp() : null;
                                        updateUserPremiumTrial(serverTrialStartedTimestamp, false);
                                    }
                                });
                    }
                }
                break;
            // This button is only visible in restart mode. It closes the dialog and restarts the
            // activity.
            case R.id.startPremiumButton:
                dismiss();
                activity.restart();
                break;
        }
    }

    /**
     * Returns null when there is no activity or when the activity reports no active SKU of that
     * period.
     */
    private String getActiveMonthlySkuId() {
        return activity != null ? activity.getActiveMonthlySkuId() : null;
    }

    private String getActiveYearlySkuId() {
        return activity != null ? activity.getActiveYearlySkuId() : null;
    }

    /**
     * Writes the server start timestamp first. Only after that write succeeds does it increment
     * the trial count, store the state and duration type remotely and locally, and close the
     * dialog. If the write fails, only the loading dialog is dismissed.
     */
    private void updateUserPremiumTrial(final Long serverTrialStartedTimestamp, final boolean logException) {
        // Set timestamp
        firebase.child("user_premium")
                .child(FirebaseUtils.getUid())
                .child("server_trial_started_timestamp")
                .setValue(ServerValue.TIMESTAMP)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseUtils.incrementCount(firebase.child("user_premium").child(FirebaseUtils.getUid()).child("try_it_free_count"));

                            // A null previous start means a first trial: TRY_ON_FIRST with
                            // first_trial_duration_type. Otherwise it is TRY_ON_FREQUENT with
                            // frequent_trial_duration_type.
                            boolean isFirstTrial = (serverTrialStartedTimestamp == null);
                            PremiumState premiumState = isFirstTrial ? PremiumState.TRY_ON_FIRST : PremiumState.TRY_ON_FREQUENT;
                            String trackingId = isFirstTrial ? "trial_first_started" : "trial_frequent_started";
                            TrackUtils.sendEvent(trackingId);

                            firebase.child("user_premium")
                                    .child(FirebaseUtils.getUid())
                                    .child("premium_state")
                                    .setValue(premiumState.name());

                            String currentTrialDurationType = FirebaseRemoteConfig.getInstance().getString(isFirstTrial ? "first_trial_duration_type" : "frequent_trial_duration_type");

                            firebase.child("user_premium")
                                    .child(FirebaseUtils.getUid())
                                    .child("current_trial_duration_type")
                                    .setValue(currentTrialDurationType);

                            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();

                            // These local copies mirror the remote writes. They also set
                            // shouldShowPremiumStarted to true and premiumFinishedShowed to false
                            // for the new trial.
                            editor.putString("premiumState", premiumState.name());
                            editor.putString("currentTrialDurationType", currentTrialDurationType);
                            editor.putBoolean("shouldShowPremiumStarted", true);
                            editor.putBoolean("premiumFinishedShowed", false);

                            editor.apply();

                            // The expiration is computed from local time and then shifted into
                            // server time by adding the offset. This matches onCreate and onClick,
                            // which subtract the offset when they read it back.
                            Long timestampWithExpiration = Utils.getTimestampWithExpiration(Utils.getTime()) + serverTimeOffset;

                            SharedPreferences.Editor prefsEditor = Utils.getSharedPreferences().edit();
                            prefsEditor.putLong("serverTrialExpirationTimestamp", timestampWithExpiration);
                            prefsEditor.apply();

                            Utils.updateWidget(activity, NoteWidgetProvider.class);
                            Utils.updateWidget(activity, SheetWidgetProvider.class);

                            // The dialog is dismissed before the activity shows its
                            // premium-started handling.
                            dismiss();

                            activity.handleStartPremiumDialog();
                        } else {
                            activity.dismissLoadingDialog();

                            // The trial tap passes false, so a failed write from that path is not
                            // reported to Crashlytics.
                            if (logException) {
                                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PremiumDialog: failed to save timestamp"));
                            }
                        }
                    }
                });
    }

    /**
     * Picks one of three outcomes for a monthly or yearly SKU. It asks for confirmation when the
     * selected period is cancelled, opens the store subscription page for an active button, or
     * starts a purchase, with confirmation first when the other period is cancelled.
     */
    private void handlePremiumActiveButton(final String skuId, boolean isActiveButton) {
        // Any id other than the two monthly ids is treated as yearly. skuId must be non-null
        // because equals is called on it.
        final boolean isMonthly = skuId.equals(Utils.getPremiumMonthlySkuId()) || skuId.equals(Utils.getPremiumMonthlySkuId2());
        boolean hasCancelledSelected = isMonthly ? activity.hasMonthlyCancelled() : activity.hasYearlyCancelled();
        boolean hasOtherCancelled = isMonthly ? activity.hasYearlyCancelled() : activity.hasMonthlyCancelled();
        final String clickedTracking = isMonthly ? "premium_monthly_clicked" : "premium_yearly_clicked";
        final String activeTracking = isMonthly ? "premium_monthly_active_clicked" : "premium_yearly_active_clicked";
        final String cancelledTracking = isMonthly ? "premium_monthly_cancelled_clicked" : "premium_yearly_cancelled_clicked";
        final String getPremiumWithCancelledClickedTracking = isMonthly ? "premium_monthly_with_cancelled_clicked" : "premium_yearly_with_cancelled_clicked";

        final String title = activity.getString(isMonthly ? R.string.monthlyPremium : R.string.yearlyPremium);
        String selectedPeriod = activity.getString(isMonthly ? R.string.monthly : R.string.yearly);
        String otherPeriod = activity.getString(isMonthly ? R.string.yearly : R.string.monthly);

        // A cancelled selected period takes priority over isActiveButton, so tapping its active
        // button asks for confirmation before the purchase flow starts.
        if (hasCancelledSelected) {
            String message = activity.getString(R.string.premiumNotFinishedYetMsg, selectedPeriod, title);

            DialogUtils.showConfirm(activity, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handlePurchaseFlow(skuId, cancelledTracking);
                }
            });
        } else if (isActiveButton) {
            TrackUtils.sendEvent(activeTracking);

            Utils.openAppSubscription(activity, skuId);
            dismiss();
        } else {
            // Buying one period while the other is cancelled asks for confirmation first and uses
            // its own tracking event.
            if (hasOtherCancelled) {
                String message = activity.getString(R.string.premiumNotFinishedYetMsg, otherPeriod, title);
                DialogUtils.showConfirm(activity, title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handlePurchaseFlow(skuId, getPremiumWithCancelledClickedTracking);
                    }
                });
            } else {
                handlePurchaseFlow(skuId, clickedTracking);
            }
        }
    }

    /**
     * Anonymous users get a login prompt and the dialog stays open. Signed-in users get tracking,
     * then the activity's purchase flow, then dismissal, in that order.
     */
    private void handlePurchaseFlow(final String skuId, String trackingName) {
        if (!FirebaseUtils.isAnonymousUser()) {
            TrackUtils.sendEvent(trackingName);

            activity.initiatePurchaseFlow(skuId);
            dismiss();
        } else {
            DialogUtils.showMessage(activity, activity.getString(R.string.login), activity.getString(R.string.premiumNeedLoginMsg));
        }
    }

    /**
     * Every constructor chains to the five-argument one. A null title or content means normal
     * feature mode.
     */
    PremiumDialog(Activity a) {
        this(a, null, null);
    }

    PremiumDialog(Activity a, Integer selectedFeatureId) {
        this(a, null, null, false, selectedFeatureId);
    }

    PremiumDialog(Activity a, String infoModeTitle, String infoModeContent) {
        this(a, infoModeTitle, infoModeContent, false);
    }

    PremiumDialog(Activity a, String infoModeTitle, String infoModeContent, boolean isNeedRestartMode) {
        this(a, infoModeTitle, infoModeContent, isNeedRestartMode, null);
    }

    PremiumDialog(Activity a, String infoModeTitle, String infoModeContent, boolean isNeedRestartMode, Integer selectedFeatureId) {
        // Landscape or multi-window mode gets the full-screen dialog theme. Otherwise 0 is passed
        // to AbstractDialog.
        super(a, Utils.isInLandscape(a) || Utils.isInMultiWindowMode(a) ? ThemeUtils.getFullDialogTheme() : 0);
        this.activity = (MainActivity) a;
        this.infoModeTitle = infoModeTitle;
        this.infoModeContent = infoModeContent;
        this.isNeedRestartMode = isNeedRestartMode;
        this.selectedFeatureId = selectedFeatureId;

        // When Utils.isRealPremium(true) holds but Utils.isPremium does not, any requested mode is
        // replaced by a start-premium message in restart mode.
        if (!Utils.isPremium() && Utils.isRealPremium(true)) {
            this.infoModeTitle = a.getString(R.string.startPremium);
            this.infoModeContent = a.getString(R.string.startPremiumMsg);
            this.isNeedRestartMode = true;
        }
    }

    /**
     * Splits a formatted price at its last separator into a whole part and a decimal part, with
     * the separator kept at the start of the decimal part. For example, "1.299,99" has its last
     * comma after its last dot, so it splits into "1.299" and ",99". Because that whole part is
     * longer than three characters, the per-period label moves to the bottom.
     */
    private void buildPrice(TextView priceFirstPart, TextView priceSecondPart, View perText, View perTextBottom, String price) {
        // A blank price shows a see-price label and is logged with the user id.
        if (price.trim().isEmpty()) {
            priceFirstPart.setText("");
            priceSecondPart.setText(activity.getString(R.string.premiumSeePrice) + " ");

            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PremiumDialog.buildPrice(): empty. Uid: " + FirebaseUtils.getUid()));
        } else {
            String separator = ".";

            // When neither separator appears, both indexes are -1, the comparison is false and ","
            // is chosen. The lastIndexOf check below then uses the whole string as the integer
            // part.
            if (price.lastIndexOf(".") >  price.lastIndexOf(",")) { // e.g 092.99
                separator = ".";
            } else { // e.g 092,99
                separator = ",";
            }

            String wholePart = "";
            String decimalPart = "";

            // sometimes price does not have a decimal part (e.g "9000")
            if (price.lastIndexOf(separator) != -1) {
                wholePart = price.substring(0, price.lastIndexOf(separator));

                decimalPart = price.substring(price.lastIndexOf(separator));
            } else {
                wholePart = price;

                decimalPart = "";
            }

            priceFirstPart.setText(wholePart);
            priceSecondPart.setText(decimalPart + " ");

            if (wholePart.length() > 3) {
                perText.setVisibility(View.GONE);
                perTextBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    private void buildCurrency(TextView currencyTextView, String currencyCode) {
        // The symbol is the one Currency gives for the default locale.
        currencyTextView.setText(Currency.getInstance(currencyCode).getSymbol());
    }

    /**
     * Converts both prices to dot-decimal strings, parses them, and shows the rounded percentage
     * saved by paying yearly. For example, "4,99" monthly and "39,99" yearly become 4.99 and
     * 39.99. 39.99 / 12 is 3.3325, which is about 66.78% of the monthly price, so 33% is shown.
     */
    private void buildYearlySavings(TextView yearlySavings, String monthlyPrice, String yearlyPrice) {
        // If the monthly price has no separator, "," is chosen and the else branch normalises only
        // the yearly price.
        String separatorMonthly = monthlyPrice.lastIndexOf(".") > monthlyPrice.lastIndexOf(",") ? "." : ",";
        String monthlyPriceClean = monthlyPrice;
        String yearlyPriceClean = yearlyPrice;

        // The yearly price is cleaned with the monthly price's separator, so both are expected to
        // share one format. Separators of the other kind are stripped as thousands marks. For
        // example, "1.299,99" becomes "1299,99".
        if (monthlyPrice.lastIndexOf(separatorMonthly) != -1) {
            monthlyPriceClean = separatorMonthly.equals(".") ? monthlyPrice.replaceAll(",", "") :
                            monthlyPrice.replaceAll("\\.", "");

            yearlyPriceClean = separatorMonthly.equals(".") ? yearlyPrice.replaceAll(",", "") :
                    yearlyPrice.replaceAll("\\.", "");

            // A comma decimal then becomes a dot so Double.parseDouble accepts it, turning
            // "1299,99" into "1299.99".
            if (separatorMonthly.equals(",")) {
                monthlyPriceClean = monthlyPriceClean.replace(separatorMonthly, ".");
                yearlyPriceClean = yearlyPriceClean.replace(separatorMonthly, ".");
            }
        } else {
            // The monthly price has no separator and is parsed as is. The yearly price is
            // normalised using its own last separator.
            String separatorYearly = yearlyPrice.lastIndexOf(".") > yearlyPrice.lastIndexOf(",") ? "." : ",";

            if (yearlyPrice.lastIndexOf(separatorYearly) != -1) {
                yearlyPriceClean = separatorYearly.equals(".") ? yearlyPrice.replaceAll(",", "") :
                        yearlyPrice.replaceAll("\\.", "");

                yearlyPriceClean = yearlyPriceClean.replace(separatorYearly, ".");
            }
        }

        try {
            double monthlyPriceAmount = Double.parseDouble(monthlyPriceClean);
            double yearlyPriceAmount = Double.parseDouble(yearlyPriceClean);
            // The saving is 100 minus the yearly price per month as a percentage of the monthly
            // price, rounded to the nearest whole number.
            long percentage = Math.round(100 - ((yearlyPriceAmount / 12) * 100) / monthlyPriceAmount);

            // A rounded saving of zero or less hides the label and is logged with both prices and
            // the premium state.
            if (percentage > 0) {
                String percentageStr = String.valueOf(percentage) + "%";
                yearlySavings.setText(Html.fromHtml(activity.getString(R.string.yearlySavings, percentageStr)));
            } else {
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PremiumDialog.buildYearlySavings(): percentage " + percentage
                        + ", monthly price " + monthlyPrice + ", yearly price " + yearlyPrice + ", premium state: " + Utils.getPremiumState() + ". Uid: " + FirebaseUtils.getUid()));

                yearlySavings.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            yearlySavings.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNegativeClick() {
        if (isNeedRestartMode) {
            activity.showPremiumBanner();
        }

        super.onNegativeClick();
    }

    @Override
    int getLayoutRes() {
        return R.layout.premium_dialog;
    }
}
