/*
 * Shows the form for creating or editing one calendar reminder: a start time from preset offsets
 * or a date-then-time picker, a repeat pattern chosen through RepeatDialog, and a target calendar
 * picked from those read by CalendarUtils. onCreate wires the views and fills in defaults, but it
 * stops early and closes the dialog as soon as it shows when calendar permission is missing or no
 * calendar can be chosen. Choices live in fields and view tags until onPositiveClick copies them
 * into the Reminder and passes it to whichever add or edit listener was given. The overridden
 * dismiss is blocked while a custom date picker is open.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Reminder;
import com.jalvitix.app.utils.CalendarUtils;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also acts as the RepeatDialog callback, so the repeat choice comes back through onDaysSelected.
 */
public class ReminderDialog extends AbstractDialog implements
        RepeatDialog.OnDaysSelected {
    /**
     * Read once in onCreate; the calendar popup lists exactly these entries, in this order, and
     * the first entry is the last-resort default.
     */
    private List<CalendarUtils.CalendarEntry> calendars;
    /**
     * Starts as an empty Reminder for the add constructor; the edit constructor replaces it with
     * the caller's instance, which onPositiveClick then changes in place through its setters.
     */
    private Reminder reminder = new Reminder();
    private boolean isNewReminder;
    /**
     * Chosen start time: 10 minutes ahead for a new reminder, or the stored time when editing,
     * then replaced by each popup choice; onPositiveClick saves it.
     */
    private Date reminderDate;
    /**
     * Repeat pattern in the codified form RepeatDialog returns, seeded from the reminder and
     * written back on save.
     */
    private String daysSelected;
    /**
     * False only while the custom date picker is open, so dismiss() does nothing during that time.
     */
    private boolean canDismiss = true;
    /**
     * Each constructor sets one listener and nulls the other; onPositiveClick takes the add path
     * whenever addListener is set.
     */
    private OnAddListener addListener;
    private OnEditListener editListener;
    private TextView reminderDateText;
    private TextView reminderRepeatText;
    private TextView reminderCalendarText;
    private View reminderCalendarContainer;
    private Activity activity;

    /**
     * Request codes for calendar permission prompts; within this class only
     * REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD is passed, by the delete icon.
     */
    static final int REQUEST_PERMISSION_WRITE_CALENDAR = 7;
    static final int REQUEST_PERMISSION_WRITE_CALENDAR_FROM_SELECTION_MENU = 8;
    static final int REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD_REMINDERS = 9;
    private static final int REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD = 10;
    static final int REQUEST_PERMISSION_WRITE_ONLY = 11;

    /**
     * Uses the default dialog theme (0) only in portrait outside multi-window mode; in landscape
     * or multi-window the dialog takes the full-screen theme from ThemeUtils.
     */
    ReminderDialog(Activity activity, OnAddListener addListener) { //New reminder
        super(activity, !Utils.isInLandscape(activity) && !Utils.isInMultiWindowMode(activity)
                ? 0 : ThemeUtils.getFullDialogTheme());
        this.addListener = addListener;
        this.editListener = null;
        this.activity = activity;
        this.isNewReminder = true;
    }

    /**
     * Keeps a reference to the given reminder rather than a copy, so saving or deleting acts on
     * the caller's object.
     */
    ReminderDialog(Activity activity, Reminder reminder,
                   OnEditListener editListener) {  //Edit existing reminder
        super(activity, !Utils.isInLandscape(activity) && !Utils.isInMultiWindowMode(activity)
                ? 0 : ThemeUtils.getFullDialogTheme());
        this.reminder = reminder;
        this.addListener = null;
        this.editListener = editListener;
        this.activity = activity;
        this.isNewReminder = false;
    }

    @Override
    public void onDaysSelected(String daysCodified) {
        this.daysSelected = daysCodified;
        reminderRepeatText.setText(Utils.getFormattedDaysSelected(this.getContext(), daysCodified));
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView titleDialog = findViewById(R.id.title);
        if (isNewReminder)
            titleDialog.setText(getContext().getString(R.string.newReminder));
        else
            titleDialog.setText(getContext().getString(R.string.editReminder));

        // Without calendar permission nothing else is set up; the dismissal waits for the show
        // listener because onCreate runs while the dialog is being shown, before it is on screen.
        if (!Utils.hasCalendarPermission(activity)) {
            this.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    ReminderDialog.this.dismiss();
                }
            });
            return;
        }

        daysSelected = reminder.getRepeat();
        reminderRepeatText = findViewById(R.id.reminderRepeatText);
        reminderRepeatText.setText(Utils.getFormattedDaysSelected(this.getContext(), daysSelected));
        reminderRepeatText.setTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes()));
        reminderCalendarContainer = findViewById(R.id.reminderCalendarContainer);

        // Passes the current pattern so RepeatDialog can preselect it; the result arrives in
        // onDaysSelected.
        findViewById(R.id.reminderRepeatContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepeatDialog.show(activity, ReminderDialog.this, daysSelected);
            }
        });
        // One text colour tints both labels and all six icons.
        int iconColor = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());
        TextView repeatText = findViewById(R.id.repeatText);
        repeatText.setTextColor(iconColor);
        TextView calendarText = findViewById(R.id.calendarText);
        calendarText.setTextColor(iconColor);

        ImageView reminderIcon = findViewById(R.id.reminderIcon);
        reminderIcon.setColorFilter(iconColor);
        ImageView repeatIcon = findViewById(R.id.repeatIcon);
        repeatIcon.setColorFilter(iconColor);
        ImageView calendarIcon = findViewById(R.id.calendarIcon);
        calendarIcon.setColorFilter(iconColor);
        ImageView arrowIconReminder = findViewById(R.id.reminderArrowIcon);
        arrowIconReminder.setColorFilter(iconColor);
        ImageView arrowIconRepeat = findViewById(R.id.repeatArrowIcon);
        arrowIconRepeat.setColorFilter(iconColor);
        ImageView arrowIconCalendar = findViewById(R.id.calendarArrowIcon);
        arrowIconCalendar.setColorFilter(iconColor);

        reminderCalendarText = findViewById(R.id.reminderCalendarText);
        reminderCalendarText.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()));
        reminderDateText = findViewById(R.id.reminderDateTime);
        reminderDateText.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()));

        // Menu item ids double as the choice: 10, 30 and 60 match the offsets in their labels and
        // are passed on as that offset, while 99 starts the custom date-and-time flow.
        findViewById(R.id.reminderContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context contextWrapper = new ContextThemeWrapper(getContext(),
                        ThemeUtils.getPopupMenuStyleRes());
                PopupMenu popup = new PopupMenu(contextWrapper, reminderDateText);
                Menu menu = popup.getMenu();
                menu.add(Menu.NONE, 10, Menu.NONE,
                        activity.getString(R.string.in10Minutes));
                menu.add(Menu.NONE, 30, Menu.NONE,
                        activity.getString(R.string.in30Minutes));
                menu.add(Menu.NONE, 60, Menu.NONE,
                        activity.getString(R.string.in1Hour));
                menu.add(Menu.NONE, 99, Menu.NONE,
                        activity.getString(R.string.customTime));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Dismissal stays blocked until the date picker itself is dismissed,
                        // through the listener attached below.
                        if (item.getItemId() == 99) { //Custom date
                            canDismiss = false;
                            DialogUtils.showDatePickerDialog(activity,
                                    Calendar.getInstance(), new DialogUtils.DatePickerListener() {
                                        // Guards the date callback so that a repeated call opens
                                        // no second time picker.
                                        boolean dateShowed = false;

                                        @Override
                                        public void onDateSelected(Calendar dateSelected) {
                                            if (!dateShowed) {
                                                dateShowed = true;
                                                final Calendar calendar = Calendar.getInstance();
                                                // The time picker starts at the current hour and
                                                // minute, not at a time taken from the chosen day.
                                                DialogUtils.showTimePickerDialog(getContext(),
                                                        calendar.get(Calendar.HOUR_OF_DAY),
                                                        calendar.get(Calendar.MINUTE),
                                                        new TimePickerDialog.OnTimeSetListener() {
                                                            boolean timeShowed = false;

                                                            @Override
                                                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                                                if (!timeShowed) {
                                                                    timeShowed = true;
                                                                    // Copies the chosen day into a new Date and
                                                                    // overwrites only hours and minutes; for example,
                                                                    // picking 14 h 5 min sets hours to 14 and minutes to
                                                                    // 5 on that day, and any seconds carried by
                                                                    // dateSelected stay.
                                                                    Date pickedDate = new Date(dateSelected.getTime().getTime());
                                                                    pickedDate.setHours(hourOfDay);
                                                                    pickedDate.setMinutes(minute);
                                                                    reminderDate = pickedDate;
                                                                    String text = StrUtils.getRelativeTimeString(
                                                                            getContext(), pickedDate.getTime());
                                                                    reminderDateText.setText(text);
                                                                    // Tag 99 marks a custom time, the same value edit
                                                                    // mode sets for a stored time.
                                                                    reminderDateText.setTag(99);
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    canDismiss = true;
                                }
                            });
                        } else {
                            // The item id is the offset handed to Utils.getTimePlus, so a new
                            // preset needs an id equal to its offset plus a matching case below.
                            reminderDate =
                                    new Date(Utils.getTimePlus(0, 0, item.getItemId(), 0));
                            switch (item.getItemId()) {
                                case 10:
                                    reminderDateText.setText(
                                            activity.getString(R.string.in10MinutesWithTime,
                                                    Utils.getHoursAndMinutesString(
                                                            reminderDate.getTime())));
                                    break;
                                case 30:
                                    reminderDateText.setText(
                                            activity.getString(R.string.in30MinutesWithTime,
                                                    Utils.getHoursAndMinutesString(
                                                            reminderDate.getTime())));
                                    break;
                                case 60:
                                    reminderDateText.setText(
                                            activity.getString(R.string.in1HourWithTime,
                                                    Utils.getHoursAndMinutesString(
                                                            reminderDate.getTime())));
                                    break;
                            }
                            // The tag records which preset was chosen, 10, 30 or 60.
                            reminderDateText.setTag(item.getItemId());
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        // A null result is handled apart from an empty list: null closes the dialog at once and is
        // logged, while an empty list falls through to the check after the defaults.
        calendars = CalendarUtils.readCalendar();

        if (calendars == null) {
            //user had no calendars created
            this.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //right when the dialog shows finish and close it
                    ReminderDialog.this.dismiss();
                    DialogUtils.showMessage(activity,
                            activity.getString(R.string.noCalendars),
                            activity.getString(R.string.noCalendarsMessage));

                }
            });
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("ReminderDialog: Calendars is null. Check Calendar app msg will be shown"));
            return;
        }
        CalendarUtils.CalendarEntry calendarDefault = null;
        // Edit mode shows the stored time and looks for the reminder's own calendar by owner
        // account and title, falling back to the last calendar saved in preferences and then to
        // the first one.
        if (!isNewReminder) {
            reminderDate = new Date(reminder.getTime());

            // Relative text with one-second resolution; times more than a week away are shown as a
            // date.
            String text = DateUtils.getRelativeDateTimeString(getContext(),
                    reminderDate.getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_DATE).toString();
            reminderDateText.setText(text);
            reminderDateText.setTag(99);

            for (CalendarUtils.CalendarEntry calendar : calendars) {
                if (calendar.getOwnerAccount().equals(reminder.getCalendarOwner()) &&
                        calendar.getTitle().equals(reminder.getCalendarTitle())) {
                    calendarDefault = calendar;
                    break;
                }
            }
            // The fallback runs only when the list has entries, so an empty list leaves
            // calendarDefault null.
            if (calendarDefault == null && !calendars.isEmpty()) {
                SharedPreferences sp = Utils.getSharedPreferences();
                // The two preference keys count only as a pair; if either is missing, the saved
                // choice is ignored.
                String lastCalendarOwnerSaved = sp.getString("lastCalendarOwnerSaved", null);
                String lastCalendarTitleSaved = sp.getString("lastCalendarTitleSaved", null);
                if (lastCalendarOwnerSaved != null && lastCalendarTitleSaved != null) {
                    for (CalendarUtils.CalendarEntry calendar : calendars) {
                        if (calendar.getOwnerAccount().equals(lastCalendarOwnerSaved) &&
                                calendar.getTitle().equals(lastCalendarTitleSaved)) {
                            calendarDefault = calendar;
                            break;
                        }
                    }
                }
                if (calendarDefault == null)
                    calendarDefault = calendars.get(0);
            }
        } else if (!calendars.isEmpty()) {
            // New mode defaults to the 10-minute preset with tag 10, matching the first popup
            // item.
            reminderDate = new Date(Utils.getTimePlus(0, 0, 10, 0));
            reminderDateText.setText(activity.getString(R.string.in10MinutesWithTime,
                    Utils.getHoursAndMinutesString(reminderDate.getTime())));
            reminderDateText.setTag(10);

            SharedPreferences sp = Utils.getSharedPreferences();
            String lastCalendarOwnerSaved = sp.getString("lastCalendarOwnerSaved", null);
            String lastCalendarTitleSaved = sp.getString("lastCalendarTitleSaved", null);
            if (lastCalendarOwnerSaved != null && lastCalendarTitleSaved != null) {
                for (CalendarUtils.CalendarEntry calendar : calendars) {
                    if (calendar.getOwnerAccount().equals(lastCalendarOwnerSaved) &&
                            calendar.getTitle().equals(lastCalendarTitleSaved)) {
                        calendarDefault = calendar;
                        break;
                    }
                }
            }
            if (calendarDefault == null) {
                calendarDefault = calendars.get(0);
            }
        }

        // In either mode, null here happens only when the calendar list is empty, since any
        // non-empty list yields at least its first entry.
        if (calendarDefault == null) {
            //user had no calendars created
            this.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //right when the dialog shows finish and close it
                    ReminderDialog.this.dismiss();
                    DialogUtils.showMessage(activity,
                            activity.getString(R.string.noCalendars),
                            activity.getString(R.string.noCalendarsMessage));
                }
            });
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("ReminderDialog: Calendars is empty. Check Calendar app msg will be shown"));
            return;
        } else {
            // isCalendarChanged is false because this is the initial default; the flag only
            // appears in the error report.
            updateCalendarInfoDisplayed(calendarDefault.getTitle(), calendarDefault.getOwnerAccount(), false);
        }

        reminderCalendarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context contextWrapper = new ContextThemeWrapper(getContext(),
                        ThemeUtils.getPopupMenuStyleRes());
                PopupMenu popup = new PopupMenu(contextWrapper, reminderCalendarContainer);
                Menu menu = popup.getMenu();
                // Each item's id is the calendar id and its title the calendar title; the owner
                // account travels in an Intent extra because the click handler receives only the
                // MenuItem.
                for (CalendarUtils.CalendarEntry calendar : calendars) {
                    MenuItem menuItem = menu.add(Menu.NONE, calendar.getId(),
                            Menu.NONE, calendar.getTitle());
                    // mutate() gives each item its own drawable state, so each colour filter tints
                    // only that item's circle.
                    menuItem.setIcon(R.drawable.circle_mini);
                    Intent data = new Intent();
                    data.putExtra("calendar_owner", calendar.getOwnerAccount());
                    menuItem.setIntent(data);
                    //noinspection ConstantConditions
                    menuItem.getIcon().mutate().setColorFilter(
                            calendar.getColor(), PorterDuff.Mode.SRC_ATOP);
                }
                Utils.showPopupIcons(popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item title is shown and the owner account becomes the tag that
                        // onPositiveClick saves; a null owner takes the error path instead.
                        updateCalendarInfoDisplayed(item.getTitle(),
                                item.getIntent().getStringExtra("calendar_owner"), true);
                        return false;
                    }
                });
                popup.show();
            }
        });

        // Delete is offered only in edit mode.
        View deleteIcon = findViewById(R.id.deleteIcon);
        if (isNewReminder) {
            deleteIcon.setVisibility(View.GONE);
        } else {
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirmation opens only when showCalendarPermission returns false; on
                    // true nothing more happens here.
                    if (!Utils.showCalendarPermission(activity, REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD)) {
                        showDiscardMessage();
                    }
                }
            });
        }

        // An existing owner is kept; only a reminder without one gets the signed-in user's uid,
        // and with no signed-in user the owner stays unset.
        FirebaseUser user = FirebaseUtils.getUser();
        if (user != null && reminder.getOwner() == null) {
            reminder.setOwner(user.getUid());
        }
    }

    /**
     * The tag set here is the only source of the owner account at save time, and the text the only
     * source of the calendar title; a null owner leaves both unchanged and instead schedules a
     * Crashlytics report, dismissal and calendar-problem message for when the dialog shows.
     */
    private void updateCalendarInfoDisplayed(CharSequence title, @Nullable String ownerAccount,
                                             boolean isCalendarChanged) {
        if (ownerAccount == null) {
            this.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                            "ReminderDialog problem with selected calendar. ownerAccount: null isCalendarChanged: " + isCalendarChanged));
                    ReminderDialog.this.dismiss();
                    DialogUtils.showMessage(activity,
                            activity.getString(R.string.calendarProblem),
                            activity.getString(R.string.calendarProblemMessage));
                }
            });
            return;
        }
        reminderCalendarText.setText(title);
        reminderCalendarText.setTag(ownerAccount);
    }

    /**
     * Reached only in edit mode; it reports the event, passes the reminder to onDeleteReminder,
     * then closes.
     */
    private void showDiscardMessage() {
        DialogUtils.showConfirm(activity, getContext().getString(R.string.discardReminder),
                getContext().getString(R.string.discardReminderConfirmationMsg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackUtils.sendEvent("reminder_edit_deleted");
                        editListener.onDeleteReminder(reminder);
                        ReminderDialog.this.dismiss();
                    }
                });
    }

    /**
     * Every dismiss() call in this class goes through here, so while canDismiss is false, closes
     * from saving, the error listeners and the discard confirmation are all ignored.
     */
    @Override
    public void dismiss() {
        if (canDismiss)
            super.dismiss();
    }

    @Override
    protected void onPositiveClick() {
        // A null tag means no calendar owner was recorded; the reminder is left unchanged and the
        // error path is scheduled on the show listener.
        if (reminderCalendarText.getTag() == null) {
            this.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                            "ReminderDialog problem saving calendar. Calendar owner account tag is null."));
                    ReminderDialog.this.dismiss();
                    DialogUtils.showMessage(activity,
                            activity.getString(R.string.calendarProblem),
                            activity.getString(R.string.calendarProblemMessage));
                }
            });
        } else {
            reminder.setCalendarOwner(reminderCalendarText.getTag().toString());
            reminder.setCalendarTitle(reminderCalendarText.getText().toString());
            // oldTime is read before setTime so the edit listener receives both the previous and
            // the new time.
            long oldTime = reminder.getTime();
            reminder.setTime(reminderDate.getTime());
            reminder.setRepeat(daysSelected);
            // The path follows which listener is set, not isNewReminder; the two agree because
            // each constructor nulls the other listener.
            if (addListener != null)
                addListener.onAddReminder(reminder);
            else
                editListener.onEditReminder(reminder, oldTime);

            TrackUtils.sendEvent(isNewReminder ? "reminder_new_saved" : "reminder_edit_saved");
        }
        // Runs on both branches and still honours canDismiss.
        dismiss();
    }

    @Override
    int getLayoutRes() {
        return R.layout.reminder_dialog;
    }

    /**
     * Both callbacks receive the Reminder object given to the constructor, already updated.
     */
    interface OnEditListener {
        void onEditReminder(Reminder reminder, long oldTime);
        void onDeleteReminder(Reminder reminder);
    }

    interface OnAddListener {
        void onAddReminder(Reminder reminder);
    }
}
