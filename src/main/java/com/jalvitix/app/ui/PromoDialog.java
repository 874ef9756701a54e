/*
 * Offers a sign-up: the user accepts the terms, can type an email, and the dialog registers a
 * contact with a remote contacts API. The request runs on a one-off background thread, and its
 * outcome is kept in isSuccess. finishLoading reads it back on the main thread, shows the result
 * and stores the premium state in shared preferences. On success it also sets a flag, notifies the
 * listener and schedules runnable to dismiss after three seconds. The dismiss listener removes
 * that pending runnable, and touches outside a focused text field clear the focus and hide the
 * keyboard.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import sendinblue.ApiClient;
import sendinblue.ApiException;
import sendinblue.Configuration;
import sendinblue.auth.ApiKeyAuth;

import sibApi.ContactsApi;

import sibModel.CreateContact;

public class PromoDialog extends AbstractDialog implements View.OnClickListener{

    /**
     * Implemented by the caller to react once the contact has been created successfully.
     */
    interface OnNoteInsightsListener {
        void onNoteInsightsActivated();
    }

    private ViewGroup container;
    private EditText emailEditText;
    private AppCompatCheckBox termsCheckBox;
    private TextView loadingText, createContactButton;
    private final MainActivity activity;
    private OnNoteInsightsListener listener;
    private boolean isSuccess;
    /**
     * Created on the thread that builds the dialog, so the delayed dismiss runs on that thread's
     * looper.
     */
    final Handler handler = new Handler();
    final Runnable runnable = new Runnable(){
        @Override
        public void run() {
            if (isShowing()) dismiss();
        }
    };

    /**
     * In portrait outside multi-window mode the theme is 0, the default dialog theme; landscape or
     * multi-window uses the full-screen theme. The activity must be a MainActivity or the cast
     * throws ClassCastException.
     */
    PromoDialog(Activity activity, OnNoteInsightsListener listener){
        super(activity, !Utils.isInLandscape(activity) && !Utils.isInMultiWindowMode(activity) ? 0 : ThemeUtils.getFullDialogTheme());
        this.activity = (MainActivity) activity;
        this.listener = listener;
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    int getLayoutRes() {
        return R.layout.promo_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackUtils.sendEvent("note_insights_popup_showed");

        container = findViewById(R.id.dialogContainer);
        container.setBackgroundResource(R.drawable.promo_gradient);

        emailEditText = findViewById(R.id.emailEditText);
        // The account email appears as a hint and is what createContact sends when the field is
        // left empty.
        emailEditText.setHint(FirebaseUtils.getUser().getEmail());

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        termsCheckBox = findViewById(R.id.termsCheckBox);

        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Cancelling pending input stops the same tap from also toggling the checkbox that
                // hosts the link.
                view.cancelPendingInputEvents();
                // The URL is read from remote config when the link is tapped rather than when the
                // dialog opens.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseRemoteConfig.getInstance().getString("terms_url")));
                view.getContext().startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                view.cancelPendingInputEvents();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseRemoteConfig.getInstance().getString("privacy_url")));
                view.getContext().startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        // Insert the clickable terms and privacy links into the checkbox text
        SpannableString spannableString = new SpannableString(activity.getString(R.string.promoPopupTermsHtml));
        // Each link string is made clickable over its full length before being inserted into the
        // template.
        spannableString.setSpan(termsSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableString2 = new SpannableString(activity.getString(R.string.promoPopupPrivacyHtml));
        spannableString2.setSpan(privacySpan, 0, spannableString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // expandTemplate replaces the template's ^1 and ^2 placeholders with the two spanned
        // strings and keeps their spans.
        CharSequence cs = TextUtils.expandTemplate(
                activity.getString(R.string.promoPopupTerms), spannableString, spannableString2);
        termsCheckBox.setText(cs);
        // The ClickableSpans only receive taps when LinkMovementMethod is set.
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        termsCheckBox.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.white));

        loadingText = findViewById(R.id.loadingText);
        createContactButton = findViewById(R.id.createContactButton);
        createContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms are checked first. An empty email field passes and falls back to the
                // account email, while any typed text must be a valid address.
                if (!termsCheckBox.isChecked()){
                    Utils.showBottomMenuToast(activity.getString(R.string.noteInsightsErrorAcceptTerms));
                } else if (emailEditText.length() > 0 && !Utils.isValidEmail(emailEditText.getText())) {
                    Utils.showBottomMenuToast(activity.getString(R.string.noteInsightsErrorInputEmail));
                } else{
                    // Hiding the button before the request starts prevents a second submission
                    // while one is in flight.
                    startLoading();
                    // Each submission gets a fresh single-thread executor. Calling shutdown right
                    // after execute still runs the queued task and lets the thread end when it
                    // completes.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    executorService.execute(() -> {
                        createContact();
                        // finishLoading touches views and the handler, so it is posted back to the
                        // main looper after createContact returns.
                        mainHandler.post(() -> finishLoading());
                    });
                    executorService.shutdown();
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });
    }

    /**
     * Runs on the background thread. It configures the library's default client and builds the
     * contact from the typed or account email, the display name, premium state, locale language
     * and country, and an opt-in flag, then sends it. isSuccess becomes true only when the call
     * returns without ApiException; an ApiException is recorded as a non-fatal error and leaves
     * isSuccess false.
     */
    private void createContact(){

        // Configure API key authorization: api-key
        ApiClient defaultClient = Configuration.getDefaultApiClient();
        // These settings go on the shared default client.
        defaultClient.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30));
        // 30 seconds becomes 30000 milliseconds, cast to int for the client.
        defaultClient.setReadTimeout((int) TimeUnit.SECONDS.toMillis(30));
        ApiKeyAuth apiKey = (ApiKeyAuth) defaultClient.getAuthentication("api-key");
        apiKey.setApiKey(Utils.getBak());
        // The base path comes from remote config, so the endpoint is not fixed in the code.
        defaultClient.setBasePath(FirebaseRemoteConfig.getInstance().getString("sendinblue_api_url"));

        ContactsApi apiInstance = new ContactsApi();
        try {
            CreateContact createContact = new CreateContact(); // Values to create a contact
            createContact.setEmail(emailEditText.getText().length() == 0 ? FirebaseUtils.getUser().getEmail() : emailEditText.getText().toString()); // Email address of the contact
            Properties properties = new Properties();
            properties.setProperty("FIRSTNAME", FirebaseUtils.getSpaceDisplayName());
            properties.setProperty("PREMIUM_STATE", Utils.getPremiumState().name());
            Locale locale = Locale.getDefault();
            properties.setProperty("LANGUAGE", locale.getLanguage());
            properties.setProperty("COUNTRY", locale.getCountry());
            // put stores a Boolean, since setProperty only accepts strings.
            properties.put("OPT_IN", true);
            createContact.setAttributes(properties);
            List<Long> listIds = new ArrayList<Long>();
            listIds.add(2L);
            createContact.setListIds(listIds);
            createContact.setEmailBlacklisted(false);
            createContact.setSmsBlacklisted(false);
            createContact.setUpdateEnabled(true);
            createContact.setListIds(listIds);

            // Create a contact.
            apiInstance.createContact(createContact);

            isSuccess = true;
        } catch (ApiException e) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Exception when calling ContactsApi#createContact | " + e.getMessage()));
        }
    }

    private void startLoading(){
        createContactButton.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
    }

    private void finishLoading(){
        // The text shown is chosen by isSuccess, which the finished background call set.
        @StringRes int stringRes = isSuccess ? R.string.noteInsightsActivated : R.string.noteInsightsTryAgainLater;
        loadingText.setTypeface(loadingText.getTypeface(), Typeface.BOLD);
        loadingText.setText(activity.getString(stringRes));

        SharedPreferences settings = Utils.getSharedPreferences();
        // The premium state is stored on every finish, whether the call succeeded or failed.
        settings.edit().putString("lastChangedPremiumStateAfterNoteInsightsActivation", Utils.getPremiumState().name()).apply();

        if (isSuccess){
            settings.edit().putBoolean("noteInsightsActivated", true).apply();
            listener.onNoteInsightsActivated();
            // 3000 ms after a success the dialog closes itself, unless it was dismissed first, in
            // which case the dismiss listener has already removed this callback.
            handler.postDelayed(runnable, 3000);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each press, a tap outside the focused EditText's visible rectangle, in screen
        // coordinates, clears the focus and hides the keyboard. The event is still dispatched
        // normally afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
