/*
 * Shows a dialog of seven weekday check boxes and reports the chosen days as a comma-separated
 * string of numbers, 1 for Monday through 7 for Sunday. The static show picks a theme. showDialog
 * then stores the activity, listener and previous selection before calling show, so onCreate can
 * tick the boxes from that string. On the positive button, onPositiveClick rebuilds the string
 * from the boxes, dismisses the dialog and hands the string to the listener.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

public class RepeatDialog extends AbstractDialog {

    /**
     * Receives the string built in onPositiveClick, such as "1,3,7,", or an empty string when no
     * box is ticked.
     */
    interface OnDaysSelected {
        void onDaysSelected(String daysSelected);
    }

    private OnDaysSelected listener;
    private CheckBox monday;
    private CheckBox tuesday;
    private CheckBox wednesday;
    private CheckBox thursday;
    private CheckBox friday;
    private CheckBox saturday;
    private CheckBox sunday;
    /**
     * Set only in showDialog, so getActivity returns null before that call.
     */
    private Activity activity;
    /**
     * Previous selection in the format onPositiveClick writes; onCreate reads it once to pre-tick
     * the boxes.
     */
    private String daysSelected;

    @Override
    int getLayoutRes() {
        return R.layout.repeat_dialog;
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    /**
     * Both constructors are private, so every instance comes from the static show, which sets the
     * listener and activity before the dialog appears.
     */
    private RepeatDialog(@NonNull Context context) {
        super(context);
    }

    private RepeatDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int textColor = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());

        monday = findViewById(R.id.monday);
        ThemeUtils.setCheckBoxTheme(getContext(), monday);
        monday.setTextColor(textColor);

        tuesday = findViewById(R.id.tuesday);
        ThemeUtils.setCheckBoxTheme(getContext(), tuesday);
        tuesday.setTextColor(textColor);

        wednesday = findViewById(R.id.wednesday);
        ThemeUtils.setCheckBoxTheme(getContext(), wednesday);
        wednesday.setTextColor(textColor);

        thursday = findViewById(R.id.thursday);
        ThemeUtils.setCheckBoxTheme(getContext(), thursday);
        thursday.setTextColor(textColor);

        friday = findViewById(R.id.friday);
        ThemeUtils.setCheckBoxTheme(getContext(), friday);
        friday.setTextColor(textColor);

        saturday = findViewById(R.id.saturday);
        ThemeUtils.setCheckBoxTheme(getContext(), saturday);
        saturday.setTextColor(textColor);

        sunday = findViewById(R.id.sunday);
        ThemeUtils.setCheckBoxTheme(getContext(), sunday);
        sunday.setTextColor(textColor);

        // Only a string containing a comma is restored. Every non-empty output of onPositiveClick
        // qualifies, because each day ends with a comma. Example: "2,6," splits into "2" and "6",
        // since split drops the trailing empty piece, and ticks Tuesday and Saturday. Unknown
        // tokens tick nothing.
        if (StrUtils.isNotEmpty(daysSelected) && daysSelected.contains(",")) {
            for (String day : daysSelected.split(",")) {
                if (day.equals("1")) {
                    monday.setChecked(true);
                }
                if (day.equals("2")) {
                    tuesday.setChecked(true);
                }
                if (day.equals("3")) {
                    wednesday.setChecked(true);
                }
                if (day.equals("4")) {
                    thursday.setChecked(true);
                }
                if (day.equals("5")) {
                    friday.setChecked(true);
                }
                if (day.equals("6")) {
                    saturday.setChecked(true);
                }
                if (day.equals("7")) {
                    sunday.setChecked(true);
                }
            }
        }
    }

    @Override
    protected void onPositiveClick() {
        // Days are appended in Monday-to-Sunday order, each followed by a comma, so Monday and
        // Friday give "1,5,".
        StringBuilder stringBuilder = new StringBuilder();

        if (monday.isChecked()) {
            stringBuilder.append("1,");
        }
        if (tuesday.isChecked()) {
            stringBuilder.append("2,");
        }
        if (wednesday.isChecked()) {
            stringBuilder.append("3,");
        }
        if (thursday.isChecked()) {
            stringBuilder.append("4,");
        }
        if (friday.isChecked()) {
            stringBuilder.append("5,");
        }
        if (saturday.isChecked()) {
            stringBuilder.append("6,");
        }
        if (sunday.isChecked()) {
            stringBuilder.append("7,");
        }

        // The listener runs after dismiss and may receive an empty string.
        dismiss();

        listener.onDaysSelected(stringBuilder.toString());
    }

    private void showDialog(Activity activity, OnDaysSelected listener, String daysSelected) {
        this.listener = listener;
        this.activity = activity;
        this.daysSelected = daysSelected;
        show();
    }

    public static void show(Activity activity, OnDaysSelected listener, String daysSelected) {
        // Portrait outside multi-window mode uses the default dialog theme; landscape or
        // multi-window mode uses the full-dialog theme from ThemeUtils.
        boolean isPortrait = !Utils.isInLandscape(activity) && !Utils.isInMultiWindowMode(activity);
        RepeatDialog dialog = isPortrait ? new RepeatDialog(activity) : new RepeatDialog(activity, ThemeUtils.getFullDialogTheme());
        dialog.showDialog(activity, listener, daysSelected);
    }
}
