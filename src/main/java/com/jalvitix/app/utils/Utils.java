package com.jalvitix.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.NoteWidget;
import com.jalvitix.app.ui.DefaultValueEventListener;
import com.jalvitix.app.ui.DialogUtils;
import com.jalvitix.app.ui.LoginActivity;
import com.jalvitix.app.ui.MyApplication;
import com.jalvitix.app.ui.NoteWidgetProvider;
import com.jalvitix.app.ui.SheetWidgetProvider;
import com.jalvitix.app.ui.WidgetSplashActivity;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import sendinblue.ApiClient;
import sendinblue.ApiException;
import sendinblue.auth.ApiKeyAuth;
import sibApi.ContactsApi;
import sibModel.UpdateContact;

/**
 * App-wide helpers: preferences and premium state, limits and products, dates, background work,
 * database helpers, widgets, and small UI and system helpers. Every member is static.
 */
public final class Utils {

    /**
     * Limits of the free plan and of the free trial. Monthly and yearly subscriptions have none.
     */
    private static final int MAX_NOTES_PER_SHEET = 30;
    private static final int MAX_NOTES_PER_SHEET_IN_TRIAL = 100;
    private static final int MAX_SHEETS = 10;
    private static final int MAX_SHEETS_IN_TRIAL = 30;

    /**
     * Subscription products. The first pair is sold while the Black Friday offer runs, the second
     * pair once it has expired.
     */
    private static final String PREMIUM_MONTHLY_SKU_ID = "premium_monthly";
    private static final String PREMIUM_YEARLY_SKU_ID = "premium_yearly";
    private static final String PREMIUM_MONTHLY_SKU_ID_2 = "premium_monthly_2";
    private static final String PREMIUM_YEARLY_SKU_ID_2 = "premium_yearly_2";

    /**
     * Last day of the Black Friday offer (month is 0-based, so 10 is November). For
     * BLACK_FRIDAY_GRACE_DAYS days after it the dialog still shows the offer as finished, then it
     * expires for good.
     */
    private static final int BLACK_FRIDAY_FINISH_YEAR = 2026;
    private static final int BLACK_FRIDAY_FINISH_MONTH = Calendar.NOVEMBER;
    private static final int BLACK_FRIDAY_FINISH_DAY = 30;
    private static final int BLACK_FRIDAY_GRACE_DAYS = 3;

    /**
     * Support address: target of sendEmail and shown in the tips.
     */
    private static final String APP_EMAIL = "support@example.com";

    /**
     * Wait before the "check connection" prompt while a sheet is still loading.
     */
    private static final long LOADING_DELAY = 10000L;
    private static final long FADING_ANIMATION_DURATION = 600L;
    private static final int TOAST_OFFSET_DP = 72;
    /**
     * Zero-padded width of order strings: 19 digits hold any non-negative long, so the string
     * order is the numeric order.
     */
    private static final int PADDING_NUMBER_LENGTH = 19;

    private static final String WIDGET_LIST_ITEM_CLICK = "widgetListItemClick";
    private static final String SENDINBLUE_API_KEY = "sendinblue_api_key";
    private static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};

    private static final Random RANDOM = new Random();

    private Utils() {
    }

    public interface ExecuteListener {
        void doInBackground();
    }

    public interface PostExecuteListener {
        void onPostExecute();
    }

    public interface TrialDialogListener {
        void onTrialExpired();

        void onTrialStarted(Long serverTrialExpirationTimestamp);
    }

    // PREFERENCES AND PREMIUM STATE

    /**
     * The app's default preferences, built from the application context so it also works for
     * widgets and before any Activity exists.
     */
    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    }

    /**
     * Copies the stored premium state into the session (MyApplication.premiumState). A stored
     * trial whose time is up enters the session as TRY_OFF, so it unlocks nothing.
     */
    public static void updatePremiumState() {
        PremiumState premiumState = getRealPremiumState(true);
        if (isTrialState(premiumState) && isRealTrialFinished()) {
            premiumState = PremiumState.TRY_OFF;
        }
        MyApplication.premiumState = premiumState.name();
    }

    /**
     * State of this session, read once from the stored one. Never null.
     */
    public static PremiumState getPremiumState() {
        if (MyApplication.premiumState == null) {
            updatePremiumState();
        }
        return PremiumState.findByName(MyApplication.premiumState);
    }

    /**
     * The stored state. Without includeTrial a running trial is reported as TRY_OFF.
     */
    public static PremiumState getRealPremiumState(boolean includeTrial) {
        PremiumState premiumState = PremiumState.findByName(getSharedPreferences().getString("premiumState", null));
        if (!includeTrial && isTrialState(premiumState)) {
            return PremiumState.TRY_OFF;
        }
        return premiumState;
    }

    /**
     * Premium in this session: a running trial or an active subscription.
     */
    public static boolean isPremium() {
        return isPremiumState(getPremiumState());
    }

    /**
     * Premium by the stored state; it may differ from the session until the app restarts.
     */
    public static boolean isRealPremium(boolean includeTrial) {
        return isPremiumState(getRealPremiumState(includeTrial));
    }

    /**
     * True when the stored state is a trial whose expiration, in server time, has passed (or is
     * unknown).
     */
    public static boolean isRealTrialFinished() {
        if (!isTrialState(getRealPremiumState(true))) {
            return false;
        }
        long serverTrialExpirationTimestamp = getSharedPreferences().getLong("serverTrialExpirationTimestamp", -1L);
        return serverTrialExpirationTimestamp == -1L || getServerTime() >= serverTrialExpirationTimestamp;
    }

    /**
     * True when premium has finished both in the stored state and in this session, so there are
     * no premium minutes left before a restart.
     */
    public static boolean isPremiumAlreadyFinished() {
        PremiumState premiumState = getRealPremiumState(true);
        return !isPremium() && (premiumState == PremiumState.TRY_OFF
                || premiumState == PremiumState.MONTHLY_OFF
                || premiumState == PremiumState.YEARLY_OFF);
    }

    /**
     * Checks the trial against the stored values at once, then refreshes them from the server
     * (server time offset, trial state, start and duration, trial count) and checks again. An expired
     * trial becomes TRY_OFF, stored, in the session and on the server, and onTrialExpired is
     * called. A trial started and not yet announced calls onTrialStarted.
     */
    public static void handleTrialDialogs(final TrialDialogListener listener) {
        checkTrial(listener);

        final String uid = FirebaseUtils.getUid();
        if (uid == null) {
            return;
        }

        DatabaseReference firebase = FirebaseUtils.getRef();
        firebase.child(Child.SERVER_TIME_OFFSET).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                getSharedPreferences().edit().putLong("serverTimeOffset", toLong(dataSnapshot.getValue())).apply();
            }
        });
        firebase.child(Child.USER_PREMIUM).child(uid).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long trialStartedTimestamp = null;
                String trialDurationType = null;
                long tryItFreeCount = 0;
                PremiumState premiumState = null;
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    if (Child.PREMIUM_STATE.equals(child.getKey())) {
                        premiumState = PremiumState.findByName(child.getValue().toString());
                    } else if (Child.SERVER_TRIAL_STARTED_TIMESTAMP.equals(child.getKey())) {
                        trialStartedTimestamp = toLong(child.getValue());
                    } else if (Child.CURRENT_TRIAL_DURATION_TYPE.equals(child.getKey())) {
                        trialDurationType = child.getValue().toString();
                    } else if (Child.TRY_IT_FREE_COUNT.equals(child.getKey())) {
                        tryItFreeCount = toLong(child.getValue());
                    }
                }

                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putLong("tryItFreeCount", tryItFreeCount);
                if (trialStartedTimestamp != null && trialDurationType != null) {
                    editor.putString("currentTrialDurationType", trialDurationType);
                    editor.putLong("serverTrialExpirationTimestamp",
                            trialStartedTimestamp + Duration.getDurationMillis(trialDurationType));
                }
                // The account's trial comes back, as after signing in again, unless this device
                // already stores a trial or a subscription; checkTrial below ends it if its time
                // is up.
                if (isTrialState(premiumState) && !isRealPremium(true)) {
                    editor.putString("premiumState", premiumState.name());
                    MyApplication.premiumState = premiumState.name();
                }
                editor.apply();

                checkTrial(listener);
            }
        });
    }

    private static void checkTrial(TrialDialogListener listener) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!isTrialState(getRealPremiumState(true))) {
            return;
        }
        if (isRealTrialFinished()) {
            sharedPreferences.edit().putString("premiumState", PremiumState.TRY_OFF.name()).apply();
            MyApplication.premiumState = PremiumState.TRY_OFF.name();
            if (FirebaseUtils.getUid() != null) {
                FirebaseUtils.getRef().child(Child.USER_PREMIUM).child(FirebaseUtils.getUid())
                        .child(Child.PREMIUM_STATE).setValue(PremiumState.TRY_OFF.name());
            }
            listener.onTrialExpired();
        } else if (isTrialState(getPremiumState())
                && sharedPreferences.getBoolean("shouldShowPremiumStarted", false)) {
            listener.onTrialStarted(sharedPreferences.getLong("serverTrialExpirationTimestamp", -1L));
        }
    }

    /**
     * Title of the current trial, with its duration, e.g. "Free trial: 7 days".
     */
    public static String buildCurrentTrialTitle() {
        return MyApplication.getAppContext().getString(R.string.currentTrialTitle,
                Duration.getDurationDescription(getSharedPreferences().getString("currentTrialDurationType", null)));
    }

    /**
     * Message telling when the trial ends; trialExpirationTimestamp is in local-clock time. Within
     * a week it reads "in 3 days"; further on Android gives the date, e.g. "Dec 24, 2026".
     */
    public static String buildCurrentTrialMsg(long trialExpirationTimestamp) {
        String when = DateUtils.getRelativeTimeSpanString(trialExpirationTimestamp, getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
        return MyApplication.getAppContext().getString(R.string.currentTrialMsg,
                trialExpirationTimestamp - getTime() < DateUtils.WEEK_IN_MILLIS ? StrUtils.decapitalize(when) : when);
    }

    public static CharSequence getFreeTrialButtonTitle() {
        return MyApplication.getAppContext().getString(R.string.tipTitleTryPremiumFree);
    }

    /**
     * Length of the trial the user would start now: the first one, or a later one.
     */
    public static CharSequence getFreeTrialButtonDescription() {
        return Duration.getDurationDescription(FirebaseRemoteConfig.getInstance().getString(isFirstTrial() ?
                "first_trial_duration_type" : "frequent_trial_duration_type"));
    }

    /**
     * The given time plus the duration of the current trial.
     */
    public static long getTimestampWithExpiration(long timestamp) {
        return timestamp + Duration.getDurationMillis(getSharedPreferences().getString("currentTrialDurationType", null));
    }

    private static boolean isFirstTrial() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getLong("tryItFreeCount", 0) == 0
                && sharedPreferences.getLong("serverTrialExpirationTimestamp", -1L) == -1L;
    }

    private static boolean isTrialState(PremiumState premiumState) {
        return premiumState == PremiumState.TRY_ON_FIRST || premiumState == PremiumState.TRY_ON_FREQUENT;
    }

    private static boolean isPremiumState(PremiumState premiumState) {
        return isTrialState(premiumState) || PremiumState.isPremium(premiumState.name());
    }

    /**
     * Now in server time, with the offset last read from the server.
     */
    private static long getServerTime() {
        return getTime() + getSharedPreferences().getLong("serverTimeOffset", 0L);
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    // LIMITS AND PRODUCTS

    public static int getMaxNotesPerSheet() {
        return MAX_NOTES_PER_SHEET;
    }

    public static int getMaxNotesPerSheetInTrial() {
        return MAX_NOTES_PER_SHEET_IN_TRIAL;
    }

    public static int getMaxSheets() {
        return MAX_SHEETS;
    }

    public static int getMaxSheetsInTrial() {
        return MAX_SHEETS_IN_TRIAL;
    }

    public static String getPremiumMonthlySkuId() {
        return PREMIUM_MONTHLY_SKU_ID;
    }

    public static String getPremiumYearlySkuId() {
        return PREMIUM_YEARLY_SKU_ID;
    }

    public static String getPremiumMonthlySkuId2() {
        return PREMIUM_MONTHLY_SKU_ID_2;
    }

    public static String getPremiumYearlySkuId2() {
        return PREMIUM_YEARLY_SKU_ID_2;
    }

    /**
     * Opens the store's page to manage the given subscription.
     */
    public static void openAppSubscription(Activity activity, String skuId) {
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + skuId
                + "&package=" + activity.getPackageName());
        startViewIntent(activity, uri);
    }

    // TIME AND DATES

    public static long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Today at 00:00 local time.
     */
    public static long getTimeClean() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Whole days from second to first, negative when first is earlier.
     */
    public static int daysBetween(long first, long second) {
        return (int) TimeUnit.MILLISECONDS.toDays(first - second);
    }

    public static long getTimePlus(int days, int hours, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTime());
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTimeInMillis();
    }

    /**
     * Time of day in the device's 12 or 24 hour format.
     */
    public static String getHoursAndMinutesString(long time) {
        return DateFormat.getTimeFormat(MyApplication.getAppContext()).format(new Date(time));
    }

    public static String getDateTimeString(long time) {
        return DateUtils.formatDateTime(MyApplication.getAppContext(), time,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Time of a repeating reminder followed by its days, e.g. "10:30, Mon, Fri".
     */
    public static String getTimeWithRepeatDaysString(long time, String repeat) {
        return getHoursAndMinutesString(time) + ", " + getFormattedDaysSelected(MyApplication.getAppContext(), repeat);
    }

    /**
     * Short day names of a coded repeat ("1,5," is Monday and Friday). Null or "" gives "".
     */
    @SuppressWarnings("deprecation")
    public static String getFormattedDaysSelected(Context context, String daysSelected) {
        if (StrUtils.isEmpty(daysSelected)) {
            return StrUtils.EMPTY;
        }
        String[] shortWeekdays = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale)
                .getShortWeekdays();
        StringBuilder builder = new StringBuilder();
        for (String day : daysSelected.split(",")) {
            if (StrUtils.isNotEmpty(day)) {
                int dayCode = Integer.parseInt(day.trim());
                // Codes run from 1 (Monday) to 7 (Sunday); Calendar starts at SUNDAY = 1.
                int calendarDay = dayCode == 7 ? Calendar.SUNDAY : dayCode + 1;
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(shortWeekdays[calendarDay]);
            }
        }
        return builder.toString();
    }

    public static String getDateRelativeString(long time) {
        return DateUtils.getRelativeTimeSpanString(time, getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Date and time with seconds, safe in file names, e.g. "20261217_183005".
     */
    public static String getDateStringWithSeconds(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
    }

    public static String getPaddingNumber(long number) {
        return String.format(Locale.US, "%0" + PADDING_NUMBER_LENGTH + "d", number);
    }

    /**
     * Random value from min (inclusive) to max (exclusive); min when they are equal.
     */
    public static long getRandomBetween(long min, long max) {
        return min + (long) (RANDOM.nextDouble() * (max - min));
    }

    public static int getRandomElement(int[] array) {
        return array[RANDOM.nextInt(array.length)];
    }

    public static int[] concatenate(int[] first, int[] second) {
        int[] result = new int[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    // BLACK FRIDAY

    public static Date getBlackFridayFinishDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(BLACK_FRIDAY_FINISH_YEAR, BLACK_FRIDAY_FINISH_MONTH, BLACK_FRIDAY_FINISH_DAY);
        return calendar.getTime();
    }

    /**
     * daysToFinish is daysBetween(finish date, today): positive while the offer runs, 0 or less
     * once it finished. It expires for good after the grace days.
     */
    public static boolean isBlackFridayExpired(int daysToFinish) {
        return daysToFinish < -BLACK_FRIDAY_GRACE_DAYS;
    }

    // BACKGROUND WORK, DATABASE HELPERS

    /**
     * Shows the reminder loading dialog, runs the listener off the UI thread and dismisses the
     * dialog when it is done.
     */
    public static void executeWithReminderLoading(Activity activity, ExecuteListener executeListener) {
        executeWithReminderLoading(activity, executeListener, null);
    }

    /**
     * Same, then postExecuteListener runs on the UI thread.
     */
    public static void executeWithReminderLoading(Activity activity, ExecuteListener executeListener,
                                                  PostExecuteListener postExecuteListener) {
        Dialog loadingDialog = DialogUtils.showReminderLoadingDialog(activity);
        new ReminderLoadingTask(loadingDialog, executeListener, postExecuteListener).execute();
    }

    /**
     * Static so it holds no reference to the caller beyond its listeners.
     */
    private static class ReminderLoadingTask extends AsyncTask<Void, Void, Void> {
        private final Dialog loadingDialog;
        private final ExecuteListener executeListener;
        private final PostExecuteListener postExecuteListener;

        ReminderLoadingTask(Dialog loadingDialog, ExecuteListener executeListener,
                            PostExecuteListener postExecuteListener) {
            this.loadingDialog = loadingDialog;
            this.executeListener = executeListener;
            this.postExecuteListener = postExecuteListener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            executeListener.doInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (loadingDialog.isShowing() && loadingDialog.getWindow().getDecorView().isAttachedToWindow()) {
                loadingDialog.dismiss();
            }
            if (postExecuteListener != null) {
                postExecuteListener.onPostExecute();
            }
        }
    }

    /**
     * Copies the note into the user's trash. The listener is called once the copy is written, so
     * the original can be removed then.
     */
    public static void copyNoteToTrash(Note note, final OnFinishedListener<Void> listener) {
        Task<Void> task = FirebaseUtils.getRef().child(Child.USER_TRASH_NOTES).child(FirebaseUtils.getUid())
                .push().setValue(note);
        callWhenCopied(task, listener);
    }

    /**
     * Copies every note of the sheet into the user's trash, then calls the listener (also for a
     * sheet with no notes).
     */
    public static void copySheetNotesToTrash(String sheetKey, final OnFinishedListener<Void> listener) {
        final DatabaseReference firebase = FirebaseUtils.getRef();
        final String uid = FirebaseUtils.getUid();
        firebase.child(Child.SHEET_NOTES).child(sheetKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Task<Void>> tasks = new ArrayList<>();
                for (DataSnapshot noteSnapshot : dataSnapshot.getChildren()) {
                    tasks.add(firebase.child(Child.USER_TRASH_NOTES).child(uid).push().setValue(noteSnapshot.getValue()));
                }
                callWhenCopied(Tasks.whenAll(tasks), listener);
            }
        });
    }

    /**
     * A failed copy is only recorded: the listener would remove the originals.
     */
    private static void callWhenCopied(Task<Void> task, final OnFinishedListener<Void> listener) {
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    listener.onFinished(null);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                            "Utils: copy to trash failed. User: " + FirebaseUtils.getUid()));
                }
            }
        });
    }

    /**
     * Notes of sheet_notes/{sheetKey}, ordered for the sort key.
     */
    public static Query getQueryBySortKey(DatabaseReference firebase, String sheetKey, String sortKey,
                                          boolean isAddingNotesAbove, boolean isChangingSorting) {
        return getQueryBySortKey(Child.SHEET_NOTES, firebase, sheetKey, sortKey, isAddingNotesAbove, isChangingSorting);
    }

    /**
     * Children of rootChild/{key}, ascending by the field of the sort key (manual order when none).
     * Adding notes above shows the list reversed, so the checked sorts then use the opposite field
     * to keep checked notes on top or at the bottom. A change of sorting is tracked.
     */
    public static Query getQueryBySortKey(String rootChild, DatabaseReference firebase, String key, String sortKey,
                                          boolean isAddingNotesAbove, boolean isChangingSorting) {
        String orderField;
        String event;
        if (SortUtils.SORT_EDITED.equals(sortKey)) {
            orderField = Child.EDITED;
            event = isAddingNotesAbove ? TrackUtils.SORTING_EDITED_SELECTED_TOP : TrackUtils.SORTING_EDITED_SELECTED_BOTTOM;
        } else if (SortUtils.SORT_COLOR.equals(sortKey)) {
            orderField = Child.COLOR;
            event = isAddingNotesAbove ? TrackUtils.SORTING_COLOR_SELECTED_TOP : TrackUtils.SORTING_COLOR_SELECTED_BOTTOM;
        } else if (SortUtils.SORT_CHECKED_TOP.equals(sortKey)) {
            orderField = isAddingNotesAbove ? Child.CHECKED : Child.CHECKED_INVERSE;
            event = isAddingNotesAbove ? TrackUtils.SORTING_MARKED_ABOVE_SELECTED_TOP : TrackUtils.SORTING_MARKED_ABOVE_SELECTED_BOTTOM;
        } else if (SortUtils.SORT_CHECKED_BOTTOM.equals(sortKey)) {
            orderField = isAddingNotesAbove ? Child.CHECKED_INVERSE : Child.CHECKED;
            event = isAddingNotesAbove ? TrackUtils.SORTING_MARKED_BELOW_SELECTED_TOP : TrackUtils.SORTING_MARKED_BELOW_SELECTED_BOTTOM;
        } else if (SortUtils.SORT_MANUAL.equals(sortKey)) {
            orderField = Child.ORDER;
            event = isAddingNotesAbove ? TrackUtils.SORTING_MANUAL_SELECTED_TOP : TrackUtils.SORTING_MANUAL_SELECTED_BOTTOM;
        } else {
            orderField = Child.ORDER;
            event = isAddingNotesAbove ? TrackUtils.SORTING_NONE_SELECTED_TOP : TrackUtils.SORTING_NONE_SELECTED_BOTTOM;
        }

        if (isChangingSorting) {
            TrackUtils.sendEvent(event);
        }

        return firebase.child(rootChild).child(key).orderByChild(orderField);
    }

    /**
     * Moves one use from the current theme to the new one.
     */
    public static void updateThemesUsage(Theme theme) {
        DatabaseReference usageRef = FirebaseUtils.getRef().child(Child.THEMES_USAGE);
        FirebaseUtils.decrementCount(usageRef.child(Theme.getUserThemeId()));
        FirebaseUtils.incrementCount(usageRef.child(theme.name()));
        TrackUtils.sendEvent(TrackUtils.THEME_CHANGED, theme.name());
    }

    /**
     * Moves one use from the old icon (none for a sheet without one) to the new icon.
     */
    public static void updateSheetIconsUsage(String oldIcon, String newIcon) {
        DatabaseReference usageRef = FirebaseUtils.getRef().child(Child.SHEET_ICONS_USAGE);
        if (oldIcon != null) {
            FirebaseUtils.decrementCount(usageRef.child(oldIcon));
        }
        FirebaseUtils.incrementCount(usageRef.child(newIcon));
    }

    /**
     * Runs off the UI thread. Sets the PREMIUM_STATE attribute of the user's e-mail contact to the
     * current state.
     */
    public static void updateEmailContactPremiumState() {
        FirebaseUser user = FirebaseUtils.getUser();
        if (user == null || user.getEmail() == null) {
            return;
        }

        ApiClient defaultClient = sendinblue.Configuration.getDefaultApiClient();
        defaultClient.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30));
        defaultClient.setReadTimeout((int) TimeUnit.SECONDS.toMillis(30));
        ApiKeyAuth apiKey = (ApiKeyAuth) defaultClient.getAuthentication("api-key");
        apiKey.setApiKey(getBak());
        defaultClient.setBasePath(FirebaseRemoteConfig.getInstance().getString("sendinblue_api_url"));

        try {
            UpdateContact updateContact = new UpdateContact();
            Properties properties = new Properties();
            properties.setProperty("PREMIUM_STATE", getPremiumState().name());
            updateContact.setAttributes(properties);
            new ContactsApi().updateContact(user.getEmail(), updateContact);
        } catch (ApiException e) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Exception when calling ContactsApi#updateContact | " + e.getMessage()));
        }
    }

    /**
     * Key of the e-mail contacts service, from Remote Config.
     */
    public static String getBak() {
        return FirebaseRemoteConfig.getInstance().getString(SENDINBLUE_API_KEY);
    }

    // WIDGETS

    /**
     * Asks every widget of the provider to update.
     */
    public static void updateWidget(Context context, Class<? extends AppWidgetProvider> providerClass) {
        Context appContext = getWidgetContext(context);
        updateWidget(appContext, providerClass, getAppWidgetIds(appContext, providerClass));
    }

    public static void updateWidget(Context context, Class<? extends AppWidgetProvider> providerClass, int appWidgetId) {
        updateWidget(getWidgetContext(context), providerClass, new int[]{appWidgetId});
    }

    private static void updateWidget(Context context, Class<? extends AppWidgetProvider> providerClass, int[] appWidgetIds) {
        Intent intent = new Intent(context, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Makes the widget reload its list data.
     */
    public static void updateWidgetList(Context context, int appWidgetId) {
        AppWidgetManager.getInstance(getWidgetContext(context)).notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
    }

    /**
     * Makes every note and sheet widget reload its list data.
     */
    public static void updateWidgetLists(Context context) {
        Context appContext = getWidgetContext(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        appWidgetManager.notifyAppWidgetViewDataChanged(getAppWidgetIds(appContext, NoteWidgetProvider.class), R.id.listViewWidget);
        appWidgetManager.notifyAppWidgetViewDataChanged(getAppWidgetIds(appContext, SheetWidgetProvider.class), R.id.listViewWidget);
    }

    /**
     * Clears the flag that makes widgets show their progress overlay.
     */
    public static void updateWidgetLoadingFlag() {
        getSharedPreferences().edit().putBoolean("widgetProcessingAction", false).apply();
    }

    /**
     * Clears the progress flag and hides the progress overlay of every widget.
     */
    public static void hideWidgetsLoading(Context context) {
        updateWidgetLoadingFlag();
        Context appContext = getWidgetContext(context);
        hideWidgetsLoading(appContext, NoteWidgetProvider.class, R.layout.list_view_widget);
        hideWidgetsLoading(appContext, SheetWidgetProvider.class, R.layout.sheet_view_widget);
    }

    private static void hideWidgetsLoading(Context context, Class<? extends AppWidgetProvider> providerClass, int layoutRes) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        views.setViewVisibility(R.id.progressBarContainer, View.GONE);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(getAppWidgetIds(context, providerClass), views);
    }

    /**
     * Opens the app through WidgetSplashActivity with the widget action and id. The request code
     * keeps one PendingIntent per action and widget.
     */
    public static PendingIntent getPendingIntentActivity(Context context, String action, int appWidgetId) {
        return getPendingIntentActivity(context, WidgetSplashActivity.class, action, appWidgetId);
    }

    public static PendingIntent getPendingIntentActivity(Context context, Class<? extends Activity> activityClass,
                                                         String action, int appWidgetId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("widgetActionExtra", action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, (action + appWidgetId).hashCode(), intent, flags);
    }

    /**
     * Template of the list rows: a broadcast to the provider. It is mutable so the rows' fill-in
     * extras reach it.
     */
    public static PendingIntent getPendingIntentForWidgetList(Context context, Class<? extends AppWidgetProvider> providerClass,
                                                              String action) {
        Intent intent = new Intent(context, providerClass);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Handles a tap on a widget row. "widgetNoteInfo" (note key) opens the note in the app;
     * "widgetNoteCheck" (note key + "1" to check, "0" to uncheck) writes the check, shows the
     * progress overlay and reloads the list. The sheet is the one stored under
     * sheetKeyPrefPrefix + widget id. Other broadcasts are ignored.
     */
    public static void handleWidgetItemListClick(Context context, Intent intent, String sheetKeyPrefPrefix,
                                                 int layoutRes, String editEvent, String checkEvent) {
        if (!WIDGET_LIST_ITEM_CLICK.equals(intent.getAction())) {
            return;
        }

        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String sheetKey = getSharedPreferences().getString(sheetKeyPrefPrefix + appWidgetId, null);
        String noteKey = intent.getStringExtra("widgetNoteInfo");
        String noteCheck = intent.getStringExtra("widgetNoteCheck");

        if (noteKey != null) {
            TrackUtils.sendEvent(editEvent);

            Intent appIntent = new Intent(context, WidgetSplashActivity.class);
            appIntent.putExtra("widgetNoteInfo", new NoteWidget(noteKey, sheetKey));
            appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appIntent);
        } else if (noteCheck != null) {
            TrackUtils.sendEvent(checkEvent);

            String checkedNoteKey = noteCheck.substring(0, noteCheck.length() - 1);
            boolean checked = noteCheck.endsWith("1");

            getSharedPreferences().edit().putBoolean("widgetProcessingAction", true).apply();
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
            views.setViewVisibility(R.id.progressBarContainer, View.VISIBLE);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);

            DatabaseReference noteRef = FirebaseUtils.getRef().child(Child.SHEET_NOTES).child(sheetKey).child(checkedNoteKey);
            noteRef.child(Child.CHECKED).setValue(checked);
            noteRef.child(Child.CHECKED_INVERSE).setValue(!checked);

            updateWidgetList(context, appWidgetId);
        }
    }

    /**
     * After a sheet edit: widgets showing that sheet get its new name, icon and lock.
     */
    public static void updateSheetWidgetInfoIfApply(Activity activity, String sheetKey, String name, String icon,
                                                    boolean locked) {
        updateSheetWidgetInfo(activity, sheetKey, true, name, icon, locked);
    }

    public static void updateSheetWidgetInfoIfApply(Activity activity, String sheetKey, boolean locked) {
        updateSheetWidgetInfo(activity, sheetKey, false, null, null, locked);
    }

    public static void updateSheetWidgetInfoIfApply(Activity activity, String sheetKey, String icon) {
        Context context = getWidgetContext(activity);
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int appWidgetId : getAppWidgetIds(context, SheetWidgetProvider.class)) {
            if (sheetKey.equals(sharedPreferences.getString("widgetSheetSelectedKey" + appWidgetId, null))) {
                editor.putString("widgetSheetSelectedIcon" + appWidgetId, icon);
            }
        }
        editor.apply();
        updateWidget(context, SheetWidgetProvider.class);
    }

    /**
     * withNameAndIcon false keeps the stored name and icon.
     */
    private static void updateSheetWidgetInfo(Activity activity, String sheetKey, boolean withNameAndIcon,
                                              String name, String icon, boolean locked) {
        Context context = getWidgetContext(activity);
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int appWidgetId : getAppWidgetIds(context, SheetWidgetProvider.class)) {
            if (sheetKey.equals(sharedPreferences.getString("widgetSheetSelectedKey" + appWidgetId, null))) {
                if (withNameAndIcon) {
                    editor.putString("widgetSheetSelectedName" + appWidgetId, name);
                    editor.putString("widgetSheetSelectedIcon" + appWidgetId, icon);
                }
                editor.putBoolean("widgetSheetSelectedLocked" + appWidgetId, locked);
            }
        }
        for (int appWidgetId : getAppWidgetIds(context, NoteWidgetProvider.class)) {
            if (sheetKey.equals(sharedPreferences.getString("widgetNoteSelectedSheetKey" + appWidgetId, null))) {
                editor.putBoolean("widgetNoteSelectedSheetLocked" + appWidgetId, locked);
            }
        }
        editor.apply();
        updateWidget(context, NoteWidgetProvider.class);
        updateWidget(context, SheetWidgetProvider.class);
        updateWidgetLists(context);
    }

    /**
     * Number of home-screen cells for a widget size in dp.
     */
    public static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

    /**
     * Ends the widget configuration screen together with its task.
     */
    public static void finishSingleInstanceActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    private static int[] getAppWidgetIds(Context context, Class<? extends AppWidgetProvider> providerClass) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
    }

    /**
     * Widgets belong to the app, so a caller that lost its Activity still reaches them.
     */
    private static Context getWidgetContext(Context context) {
        return context != null ? context.getApplicationContext() : MyApplication.getAppContext();
    }

    // ICONS, TEXT, LAYOUT HELPERS

    /**
     * Drawable of a sheet icon. Sheet icons are premium: without premium every sheet shows the
     * default icon. Null or unknown names give the default icon, which is the only one with a
     * locked variant.
     */
    public static int getIconImageRes(String iconName, boolean isLocked) {
        return getIconImageRes(iconName, isLocked, false);
    }

    /**
     * ignorePremium shows the icon itself also without premium (the icon picker).
     */
    public static int getIconImageRes(String iconName, boolean isLocked, boolean ignorePremium) {
        Icon icon = iconName != null ? Icon.findByName(iconName) : null;
        if (icon == null || (!ignorePremium && !isPremium())) {
            icon = Icon.FILE_DOCUMENT;
        }
        if (icon == Icon.FILE_DOCUMENT && isLocked) {
            return R.drawable.file_document_locked;
        }
        return icon.res;
    }

    public static int getGravityByAlign(String align) {
        if ("center".equals(align)) {
            return Gravity.CENTER_HORIZONTAL;
        } else if ("right".equals(align)) {
            return Gravity.RIGHT;
        }
        return Gravity.LEFT;
    }

    /**
     * Height the text would take at the screen width, measured before layout.
     */
    public static int getTextViewHeight(Activity activity, TextView textView) {
        int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }

    /**
     * Width of the widest item view of the adapter.
     */
    public static int measureContentWidth(Context context, ListAdapter listAdapter) {
        ViewGroup measureParent = new FrameLayout(context);
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            int positionType = listAdapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = listAdapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        return maxWidth;
    }

    /**
     * URLs found in the text, in order of appearance.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * The link with its protocol in lower case, "http://" added when it has none
     * ("HTTPS://Site.com/A" gives "https://Site.com/A", "www.site.com" gives
     * "http://www.site.com").
     */
    public static String lowercasedProtocolWebsite(String url) {
        int protocolEnd = url.indexOf("://");
        if (protocolEnd == -1) {
            return "http://" + url;
        }
        return url.substring(0, protocolEnd).toLowerCase(Locale.US) + url.substring(protocolEnd);
    }

    /**
     * Alpha animation that goes back and forth until it is cleared.
     */
    public static Animation buildFadingAnimation(float fromAlpha, float toAlpha) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(FADING_ANIMATION_DURATION);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    public static long getLoadingDelay() {
        return LOADING_DELAY;
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7"; the model alone when it already names the
     * manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getAppEmail() {
        return APP_EMAIL;
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // UI, SYSTEM HELPERS

    public static void showBottomMenuToast(String message) {
        showBottomMenuToast(message, true);
    }

    /**
     * isShort false keeps the toast on screen longer.
     */
    public static void showBottomMenuToast(String message, boolean isShort) {
        showToast(message, isShort, Gravity.BOTTOM);
    }

    public static void showTopMenuToast(String message) {
        showToast(message, true, Gravity.TOP);
    }

    private static void showToast(String message, boolean isShort, int verticalGravity) {
        Context context = MyApplication.getAppContext();
        Toast toast = Toast.makeText(context, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOAST_OFFSET_DP,
                context.getResources().getDisplayMetrics());
        toast.setGravity(verticalGravity | Gravity.CENTER_HORIZONTAL, 0, offset);
        toast.show();
    }

    /**
     * Shares the text, with the title as chooser title and subject. The loading dialog stays up
     * until the caller dismisses it on its return.
     */
    public static void share(Activity activity, String title, String text, Dialog loadingDialog) {
        share(activity, title, title, text, loadingDialog);
    }

    public static void share(Activity activity, String chooserTitle, String subject, String text, Dialog loadingDialog) {
        loadingDialog.show();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sendIntent, chooserTitle));
    }

    /**
     * E-mail to the app's address with the given subject.
     */
    public static void sendEmail(Context context, String chooserTitle, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getAppEmail(), null));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getAppEmail()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    /**
     * The app's page in the store app, or on the web when there is no store app.
     */
    public static void openAppRating(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startViewIntent(context, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
    }

    private static void startViewIntent(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true when the calendar permissions had to be requested with this request code (the
     * result arrives in onRequestPermissionsResult), false when they are already granted.
     */
    public static boolean showCalendarPermission(Activity activity, int requestCode) {
        if (hasCalendarPermission(activity)) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, CALENDAR_PERMISSIONS, requestCode);
        return true;
    }

    public static boolean hasCalendarPermission(Context context) {
        for (String permission : CALENDAR_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the icons of overflow items too.
     */
    @SuppressLint("RestrictedApi")
    public static void showMenuIcons(Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    public static void showPopupIcons(PopupMenu popupMenu) {
        showMenuIcons(popupMenu.getMenu());
    }

    public static boolean isInLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Signs out and opens the login screen in a new task. A non-null message is recorded first.
     */
    public static void logoutAndGoToLogin(Activity activity, String message) {
        if (message != null) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(message));
        }
        FirebaseAuth.getInstance().signOut();

        Context context = getWidgetContext(activity);
        updateWidget(context, NoteWidgetProvider.class);
        updateWidget(context, SheetWidgetProvider.class);

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
