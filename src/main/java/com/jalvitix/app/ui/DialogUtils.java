/*
 * Builds and shows the app's standard dialogs: non-cancelable loading spinners, time and date
 * pickers, and alert dialogs for confirmations and plain messages. The pickers switch to a dark
 * picker theme when the current theme is dark. Alert dialogs are created from a builder and then
 * filled through the dialog's own setters. When the activity is in multi-window mode, alert
 * dialogs use the full-size dialog theme, color their title and message through HTML, and stretch
 * the window to match its parent. Alert dialogs are shown through a guarded helper that records a
 * failure to show instead of throwing it.
 */
package com.jalvitix.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.Calendar;

public class DialogUtils {

    /**
     * Returns the loading dialog without showing it, so the caller decides when to call show().
     * The caller must also dismiss it, since it cannot be cancelled by back press or an outside
     * touch.
     */
    public static Dialog buildLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, ThemeUtils.getDialogTheme());
        // Window features must be requested before content is set, so this step comes ahead of
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.loading_dialog, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the theme's primary color; SRC_ATOP keeps the
        // drawable's shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(activity, ThemeUtils.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        // Copies the current window attributes and changes only width and height, so the dialog
        // shrinks to the size of its content while keeping the theme's other window settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }

    /**
     * Built the same way as buildLoadingDialog but with the reminder layout, and the dialog is
     * already showing when it is returned.
     */
    public static Dialog showReminderLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, ThemeUtils.getDialogTheme());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.loading_reminder_dialog, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(activity, ThemeUtils.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a time picker preset to hour and minute. Whether it uses a 24-hour clock follows the
     * device setting, and only the dark branch passes an explicit picker theme.
     */
    public static TimePickerDialog showTimePickerDialog(Context context, int hour, int minute,
                                                        TimePickerDialog.OnTimeSetListener listener) {
        TimePickerDialog timePickerDialog = Theme.getTheme().isDark()
                ? new TimePickerDialog(context, ThemeUtils.getDarkPickerDialogTheme(), listener, hour, minute,
                DateFormat.is24HourFormat(context))
                : new TimePickerDialog(context, listener, hour, minute, DateFormat.is24HourFormat(context));
        timePickerDialog.show();
        return timePickerDialog;
    }

    /**
     * The initial date in calendar is also set as the earliest selectable date, so the user can
     * pick that day or later.
     */
    public static DatePickerDialog showDatePickerDialog(Activity activity, Calendar calendar,
                                                        final DatePickerListener listener) {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The resulting Calendar starts from the current moment, so only year, month and
                // day come from the picker and the time-of-day fields keep the time of selection.
                // Month is zero-based as in Calendar; for example, picking 5 March gives month 2.
                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);
                listener.onDateSelected(date);
            }
        };
        DatePickerDialog datePickerDialog = Theme.getTheme().isDark()
                ? new DatePickerDialog(activity, ThemeUtils.getDarkPickerDialogTheme(), onDateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                : new DatePickerDialog(activity, onDateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // setMinDate takes milliseconds since the epoch, which getTime().getTime() supplies.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTime().getTime());
        datePickerDialog.show();
        return datePickerDialog;
    }

    /**
     * Shortest confirm form: plain-text message, the default accept label and no neutral button.
     */
    public static AlertDialog showConfirm(Activity activity, String title, String message,
                                          DialogInterface.OnClickListener onPositiveClick) {
        return showConfirm(activity, title, message, false, onPositiveClick);
    }

    public static AlertDialog showConfirm(Activity activity, String title, String message, boolean htmlText,
                                          DialogInterface.OnClickListener onPositiveClick) {
        return showConfirm(activity, title, message, null, htmlText, onPositiveClick);
    }

    public static AlertDialog showConfirm(Activity activity, String title, String message, String positiveText,
                                          boolean htmlText, DialogInterface.OnClickListener onPositiveClick) {
        return showConfirm(activity, title, message, positiveText, htmlText, onPositiveClick, null, null);
    }

    /**
     * Full confirm form. A null title leaves the dialog untitled, and a null positiveText falls
     * back to the accept string. In multi-window mode the htmlText flag has no effect, because the
     * message is always turned into colored HTML.
     */
    public static AlertDialog showConfirm(Activity activity, String title, String message, String positiveText,
                                          boolean htmlText, DialogInterface.OnClickListener onPositiveClick, String neutral,
                                          DialogInterface.OnClickListener onNeutralClick) {
        AlertDialog.Builder builder = Utils.isInMultiWindowMode(activity)
                ? new AlertDialog.Builder(activity, ThemeUtils.getFullDialogTheme())
                : new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme());
        AlertDialog dialog = builder.create();
        if (title != null) {
            dialog.setTitle(Utils.isInMultiWindowMode(activity)
                    ? StrUtils.fromHtml(StrUtils.getTextWithColor(activity, title, ThemeUtils.getTextColorRes()))
                    : title);
        }
        // There are three cases. In multi-window mode the message is wrapped in the theme text
        // color and parsed as HTML. Otherwise, htmlText true parses it as HTML, and false shows it
        // as given.
        dialog.setMessage(Utils.isInMultiWindowMode(activity)
                ? StrUtils.fromHtml(StrUtils.getTextWithColor(activity, message, ThemeUtils.getTextColorRes()))
                : htmlText ? StrUtils.fromHtml(message) : message);
        // The cancel button is always present and only cancels the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                positiveText == null ? activity.getString(R.string.accept) : positiveText,
                onPositiveClick);
        // The neutral button is added only when both its label and its listener are given; passing
        // one without the other adds nothing.
        if (neutral != null && onNeutralClick != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutral, onNeutralClick);
        }
        // In multi-window mode the dialog fills its parent and its decor view gets the theme's
        // dialog background; these attributes are set before the dialog is shown.
        if (Utils.isInMultiWindowMode(activity)) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (window.getDecorView() != null)
                window.getDecorView().setBackgroundColor(
                        ContextCompat.getColor(activity, ThemeUtils.getDialogBackgroundColorRes()));
            window.setAttributes(layoutParams);
        }
        showSafe(activity, dialog);
        return dialog;
    }

    /**
     * Shows the dialog and catches any exception, recording it to Crashlytics together with
     * whether the activity was finishing. On failure the caller still receives the dialog object,
     * but it is not displayed.
     */
    private static void showSafe(Activity activity, AlertDialog alertDialog) {
        try {
            alertDialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(
                    new IllegalStateException("DialogUtils.showSafe(): isFinishing() " + activity.isFinishing()
                            + ". Exception: " + e.getMessage()));
        }
    }

    /**
     * Shows an informational dialog with a single "understand" button that dismisses it. Touching
     * outside does not close it; back press is not blocked here.
     */
    public static AlertDialog showMessage(Activity activity, String title, String message) {
        AlertDialog.Builder builder = Utils.isInMultiWindowMode(activity)
                ? new AlertDialog.Builder(activity, ThemeUtils.getFullDialogTheme())
                : new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme());
        AlertDialog dialog = builder.create();
        if (title != null) {
            dialog.setTitle(Utils.isInMultiWindowMode(activity)
                    ? StrUtils.fromHtml(StrUtils.getTextWithColor(activity, title, ThemeUtils.getTextColorRes()))
                    : title);
        }
        // Unlike showConfirm, there is no HTML option: outside multi-window mode the message is
        // shown as given.
        dialog.setMessage(Utils.isInMultiWindowMode(activity)
                ? StrUtils.fromHtml(StrUtils.getTextWithColor(activity, message, ThemeUtils.getTextColorRes()))
                : message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.understand),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        showSafe(activity, dialog);
        // Here the full-size window attributes and background are applied after the dialog has
        // been shown.
        if (Utils.isInMultiWindowMode(activity)) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (window.getDecorView() != null)
                window.getDecorView().setBackgroundColor(
                        ContextCompat.getColor(activity, ThemeUtils.getDialogBackgroundColorRes()));
            window.setAttributes(layoutParams);
        }
        return dialog;
    }

    /**
     * Receives the date chosen in showDatePickerDialog.
     */
    interface DatePickerListener {

        void onDateSelected(Calendar calendar);
    }
}
