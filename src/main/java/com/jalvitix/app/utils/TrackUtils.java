/*
 * Holds the app's analytics event names as string constants and sends them to Firebase Analytics
 * through two static helpers. Each call to sendEvent builds a fresh Bundle carrying one string
 * parameter under the key held in VALUE. It then passes the event name and that bundle to the
 * FirebaseAnalytics instance returned by MyApplication.getFirebaseAnalytics(). The one-argument
 * overload forwards to the two-argument one, reusing the event name as the parameter value. The
 * class keeps no mutable state; every field is a compile-time String constant.
 */
package com.jalvitix.app.utils;

import android.os.Bundle;

import com.jalvitix.app.ui.MyApplication;

/**
 * Everything here is static, so callers use TrackUtils.sendEvent and the constants directly
 * without creating an object. Because each constant is a static final String initialised from a
 * literal, Java inlines its value into every class that reads it. After changing a string here,
 * those classes must be recompiled to pick up the new text.
 */
public class TrackUtils {
    /**
     * This is the single bundle key under which sendEvent stores its value argument. It is private
     * and no other key is ever put, so every event logged through this class carries exactly this
     * one parameter. Changing this string renames the parameter for all events at once.
     */
    private static final String VALUE = "value";
    //THEME
    static final String THEME_CHANGED = "theme_changed";
    // SHEET
    public static final String SHEET_WIDGET_APP_OPEN = "sheet_widget_app_open";
    /**
     * Analytics records the string, not the constant's identifier. Renaming a constant changes
     * nothing in the logged data. Editing a string starts a new event name while earlier data
     * stays under the old one. Two constants holding the same text would be counted as one event.
     */
    public static final String SHEET_WIDGET_APP_LOCKED_OPEN = "sheet_widget_app_locked_open";
    public static final String SHEET_WIDGET_NEW_NOTE_OPEN = "sheet_widget_new_note_open";
    public static final String SHEET_WIDGET_EDIT_NOTE_OPEN = "sheet_widget_edit_note_open";
    public static final String SHEET_WIDGET_CONFIG_OPEN = "sheet_widget_config_open";
    public static final String SHEET_WIDGET_ADDED = "sheet_widget_added";
    public static final String SHEET_WIDGET_NOTE_CHECK = "sheet_widget_note_check";
    public static final String SHEETS_DIALOG_OPEN = "sheets_dialog_open";
    public static final String SHEETS_DIALOG_OPEN_LONGCLICK = "sheets_dialog_open_longclick";
    public static final String SHEET_CHANGED = "sheet_changed";
    public static final String SHEET_NEW = "sheet_new";
    public static final String SHEET_NEW_DETAILS = "sheet_new_details";
    public static final String SHEET_NEW_SAVED = "sheet_new_saved";
    public static final String SHEET_EDIT = "sheet_edit";
    public static final String SHEET_EDIT_DETAILS = "sheet_edit_details";
    public static final String SHEET_EDIT_SAVED = "sheet_edit_saved";
    public static final String SHEET_EDIT_DELETED = "sheet_edit_deleted";
    public static final String SHEET_MOVED = "sheet_moved";
    public static final String SHEET_ICON_CHANGED = "sheet_icon_changed";
    public static final String SHEET_LOCKING_CHANGED = "sheet_locking_changed";
    // FOLDER
    public static final String FOLDER_LOCKING_CHANGED = "folder_locking_changed";
    public static final String FOLDER_NEW = "folder_new";
    public static final String FOLDER_NEW_DETAILS = "folder_new_details";
    public static final String FOLDER_NEW_SAVED = "folder_new_saved";
    public static final String SUBFOLDER_NEW = "subfolder_new";
    public static final String FOLDER_EDIT = "folder_edit";
    public static final String FOLDER_EDIT_DETAILS = "folder_edit_details";
    public static final String FOLDER_EDIT_SAVED = "folder_edit_saved";
    public static final String FOLDER_EDIT_DELETED = "folder_edit_deleted";
    // NOTE
    public static final String NEW_NOTE = "new_note";
    /**
     * The new, edit and shared note flows each have their own saved, shared and colour names. The
     * same user action is therefore counted under a different event depending on which of the
     * three flows it happens in.
     */
    public static final String NEW_NOTE_DETAILS = "new_note_details";
    public static final String NEW_NOTE_SAVED = "new_note_saved";
    public static final String NEW_NOTE_SAVED_WITH_LIST = "new_note_saved_with_list";
    public static final String NEW_NOTE_SHARED = "new_note_shared";
    public static final String NEW_NOTE_COLOR_SELECTED = "new_note_color_selected";
    public static final String NEW_NOTE_COLOR_OTHER_SELECTED = "new_note_color_other_selected";
    public static final String EDIT_NOTE = "edit_note";
    public static final String EDIT_NOTE_SHARED = "edit_note_shared";
    public static final String EDIT_NOTE_SAVED = "edit_note_saved";
    public static final String EDIT_NOTE_DELETED = "edit_note_deleted";
    public static final String EDIT_NOTE_COPY_TO = "edit_note_copy_to";
    public static final String EDIT_NOTE_COLOR_SELECTED = "edit_note_color_selected";
    public static final String SHARED_NOTE = "shared_note";
    public static final String SHARED_NOTE_DETAILS = "shared_note_details";
    public static final String SHARED_NOTE_SAVED = "shared_note_saved";
    public static final String SHARED_NOTE_SAVED_WITH_LIST = "shared_note_saved_with_list";
    public static final String SHARED_NOTE_SHEET_CHANGED = "shared_note_sheet_changed";
    public static final String SHARED_NOTE_SHEET_OPEN = "shared_note_sheet_open";
    public static final String SHARED_NOTE_SHARED = "shared_note_shared";
    public static final String SHARED_NOTE_COPY_TO = "shared_note_copy_to";
    public static final String SHARED_NOTE_COLOR_SELECTED = "shared_note_color_selected";
    // ROW
    public static final String ROW_NOTE_CHECKED = "row_note_checked";
    /**
     * Row changes come as opposite pairs, such as checked and unchecked or expanded and collapsed.
     * Each direction of a toggle is logged as its own event rather than as one event with the
     * direction in the value.
     */
    public static final String ROW_NOTE_UNCHECKED = "row_note_unchecked";
    public static final String ROW_NOTE_EXPANDED = "row_note_expanded";
    public static final String ROW_NOTE_COLLAPSED = "row_note_collapsed";
    public static final String ROW_NOTE_LIST_CHECKED = "row_note_list_checked";
    public static final String ROW_NOTE_LIST_UNCHECKED = "row_note_list_unchecked";
    public static final String ROW_NOTE_LIST_MOVED = "row_note_list_moved";
    public static final String ROW_NOTE_LIST_DELETED = "row_note_list_deleted";
    // REMINDER
    public static final String REMINDER_NEW_SAVED = "reminder_new_saved";
    public static final String REMINDER_EDIT_SAVED = "reminder_edit_saved";
    public static final String REMINDER_EDIT_DELETED = "reminder_edit_deleted";
    // FORMAT
    public static final String FORMAT_BOLD_CLICK_ON = "format_bold_click_on";
    /**
     * Bold, italic, underline, list and bullet each have a CLICK_ON and CLICK_OFF name, so turning
     * a style on and off are separate events. Alignment, colour, highlight, font and size have one
     * name per action. Any chosen colour, font or size would have to travel in the value argument
     * of sendEvent(String, String), since the name alone does not carry it.
     */
    public static final String FORMAT_BOLD_CLICK_OFF = "format_bold_click_off";
    public static final String FORMAT_ITALIC_CLICK_ON = "format_italic_click_on";
    public static final String FORMAT_ITALIC_CLICK_OFF = "format_italic_click_off";
    public static final String FORMAT_UNDERLINE_CLICK_ON = "format_underline_click_on";
    public static final String FORMAT_UNDERLINE_CLICK_OFF = "format_underline_click_off";
    public static final String FORMAT_LEFT = "format_left";
    public static final String FORMAT_CENTER = "format_center";
    public static final String FORMAT_RIGHT = "format_right";
    public static final String FORMAT_LIST_CLICK_ON = "format_list_click_on";
    public static final String FORMAT_LIST_CLICK_OFF = "format_list_click_off";
    public static final String FORMAT_BULLET_CLICK_ON = "format_bullet_click_on";
    public static final String FORMAT_BULLET_CLICK_OFF = "format_bullet_click_off";
    public static final String FORMAT_COLOR_SELECTED = "format_color_selected";
    public static final String FORMAT_COLOR_OTHER_SELECTED = "format_color_other_selected";
    public static final String FORMAT_HIGHLIGHT_SELECTED = "format_highlight_selected";
    public static final String FORMAT_HIGHLIGHT_OTHER_SELECTED = "format_highlight_other_selected";
    public static final String FORMAT_FONT_SELECTED = "format_font_selected";
    public static final String FORMAT_SIZE_SELECTED = "format_size_selected";
    public static final String FORMAT_CLEARED = "format_cleared";
    // MAIN
    public static final String MAIN_LOGGED_OUT = "main_logged_out";
    public static final String MAIN_LOGIN = "main_login";
    public static final String MAIN_NOTE_DETAILS = "main_note_details";
    public static final String MAIN_SHARED = "main_shared";
    public static final String MAIN_SORTING_OPEN = "main_sorting_open";
    public static final String MAIN_SORTING_CHANGED = "main_sorting_changed";
    public static final String MAIN_SELECT_ALL = "main_select_all";
    // SORTING
    static final String SORTING_NONE_SELECTED_TOP = "sorting_none_selected_top";
    static final String SORTING_MARKED_BELOW_SELECTED_TOP = "sorting_marked_below_selected_top";
    static final String SORTING_MARKED_ABOVE_SELECTED_TOP = "sorting_marked_above_selected_top";
    static final String SORTING_MANUAL_SELECTED_TOP = "sorting_manual_selected_top";
    static final String SORTING_COLOR_SELECTED_TOP = "sorting_color_selected_top";
    static final String SORTING_EDITED_SELECTED_TOP = "sorting_edited_selected_top";
    static final String SORTING_NONE_SELECTED_BOTTOM = "sorting_none_selected_bottom";
    static final String SORTING_MARKED_BELOW_SELECTED_BOTTOM = "sorting_marked_below_selected_bottom";
    static final String SORTING_MARKED_ABOVE_SELECTED_BOTTOM = "sorting_marked_above_selected_bottom";
    static final String SORTING_MANUAL_SELECTED_BOTTOM = "sorting_manual_selected_bottom";
    static final String SORTING_COLOR_SELECTED_BOTTOM = "sorting_color_selected_bottom";
    static final String SORTING_EDITED_SELECTED_BOTTOM = "sorting_edited_selected_bottom";
    // SELECTION
    public static final String SELECTION_UNSELECT_ALL = "selection_unselect_all";
    /**
     * Actions on one selected item use SELECTION_SINGLE_ names and actions on several use
     * SELECTION_MULTIPLE_ names. The same kind of action is counted apart depending on how many
     * items were selected.
     */
    public static final String SELECTION_SINGLE_SELECT_ALL = "selection_single_select_all";
    public static final String SELECTION_SINGLE_EDIT = "selection_single_edit";
    public static final String SELECTION_SINGLE_SHARED = "selection_single_shared";
    public static final String SELECTION_SINGLE_ADD_REMINDER = "selection_single_add_reminder";
    public static final String SELECTION_SINGLE_EDIT_DELETE_REMINDER = "selection_single_edit_delete_reminder";
    public static final String SELECTION_SINGLE_FOLDER_DELETED = "selection_single_folder_deleted";
    public static final String SELECTION_SINGLE_SHEET_DELETED = "selection_single_sheet_deleted";
    public static final String SELECTION_SINGLE_DELETED = "selection_single_deleted";
    public static final String SELECTION_SINGLE_COPY_TO_OPEN = "selection_single_copy_to_open";
    public static final String SELECTION_SINGLE_COPY_TO_FINISHED = "selection_single_copy_to_finished";
    public static final String SELECTION_SINGLE_COPY_TO_FINISHED_CHANGED = "selection_single_copy_finished_changed";
    public static final String SELECTION_SINGLE_EDIT_REMINDER = "selection_single_edit_reminder";
    public static final String SELECTION_SINGLE_COLOR_SELECTED = "selection_single_color_selected";
    public static final String SELECTION_MULTIPLE_SELECT_ALL = "selection_multiple_select_all";
    public static final String SELECTION_MULTIPLE_ADD_REMINDER = "selection_multiple_add_reminder";
    public static final String SELECTION_MULTIPLE_DISCARD_REMINDERS = "selection_multiple_discard_reminders";
    public static final String SELECTION_MULTIPLE_FOLDER_DELETED = "selection_multiple_folder_deleted";
    public static final String SELECTION_MULTIPLE_SHEET_DELETED = "selection_multiple_sheet_deleted";
    public static final String SELECTION_MULTIPLE_DELETED = "selection_multiple_deleted";
    public static final String SELECTION_MULTIPLE_SHARED = "selection_multiple_shared";
    public static final String SELECTION_MULTIPLE_COPY_TO_OPEN = "selection_multiple_copy_to_open";
    public static final String SELECTION_MULTIPLE_COPY_TO_FINISHED = "selection_multiple_copy_to_finished";
    public static final String SELECTION_MULTIPLE_COPY_TO_FINISHED_CHANGED = "selection_multiple_copy_finished_changed";
    public static final String SELECTION_MULTIPLE_COLOR_SELECTED = "selection_multiple_color_selected";
    public static final String SELECTION_MANUAL_SORT_FINISHED = "selection_manual_sort_finished";
    public static final String SELECTION_MANUAL_SORT_FINISHED_SHEETS = "selection_manual_sort_finished_sheets";
    // SCREEN MODES
    public static final String SCREEN_PORTRAIT_INITIAL = "screen_portrait_initial";
    /**
     * Orientation and window-mode names each come as INITIAL and AFTER_ variants, four for
     * orientation and four for window mode. The first state seen and each later switch between
     * states are logged under different events.
     */
    public static final String SCREEN_LANDSCAPE_AFTER_PORTRAIT = "screen_landscape_after_portrait";
    public static final String SCREEN_LANDSCAPE_INITIAL = "screen_landscape_initial";
    public static final String SCREEN_PORTRAIT_AFTER_LANDSCAPE = "screen_portrait_after_landscape";
    public static final String SCREEN_MODE_NORMAL_INITIAL = "screen_mode_normal_initial";
    public static final String SCREEN_MODE_NORMAL_AFTER_MULTIWINDOW = "screen_mode_normal_after_multiwindow";
    public static final String SCREEN_MODE_MULTIWINDOW_INITIAL = "screen_mode_multiwindow_initial";
    public static final String SCREEN_MODE_MULTIWINDOW_AFTER_NORMAL = "screen_mode_multiwindow_after_normal";
    // SEARCH
    public static final String SEARCH_OPEN = "search_open";
    public static final String SEARCH_CLOSE = "search_close";
    public static final String SEARCH_SHEETS_ICON_CLICKED = "search_sheets_icon_clicked";
    public static final String SEARCH_FOLDERS_ICON_CLICKED = "search_folders_icon_clicked";
    public static final String SEARCH_UNLOCKED = "search_unlocked";
    // FILES
    public static final String PDF_FOLDER_OPEN = "pdf_folder_open";
    public static final String PDF_FILE_OPEN = "pdf_file_open";
    // PRIVACY
    public static final String PRIVACY_SAVED_WITH_PASSWORD = "privacy_saved_with_password";
    public static final String PRIVACY_SAVED_WITHOUT_PASSWORD = "privacy_saved_without_password";
    public static final String PRIVACY_PASSWORD_SHARED = "privacy_password_shared";
    // LOGIN
    public static final String LOGIN_EXISTING_ACCOUNT = "login_existing_account";
    public static final String LOGIN_EXISTING_ACCOUNT_AFTER_ANONYMOUS = "login_existing_account_after_anonymous";
    public static final String LOGIN_LINKING_ACCOUNT = "login_linking_account";
    public static final String LOGIN_LATER = "login_later";
    public static final String LOGIN_FAILED = "login_failed";
    // TIPS
    public static final String TIPS_COMPLETED = "tips_completed";
    public static final String TIPS_NEW = "tips_new";
    public static final String TIPS_EXTRA = "tips_extra";
    // RATE DIALOG
    public static final String RATE_SHOWED = "rate_showed";
    public static final String RATE_FEEDBACK_YES = "rate_feedback_yes";
    public static final String RATE_FEEDBACK_NO = "rate_feedback_no";
    public static final String RATE_LIKE_YES = "rate_like_yes";
    public static final String RATE_LIKE_NO = "rate_like_no";
    public static final String RATE_RATE_YES = "rate_rate_yes";
    public static final String RATE_RATE_NO = "rate_rate_no";
    // ETC
    public static final String NO_INTERNET_CONNECTION_UNCACHED_SHEET = "no_internet_connection_uncached_sheet";
    public static final String EMAIL_PREMIUM_STATE_UPDATED = "email_premium_state_updated";
    //PREMIUM VALIDATION
    public static final String UNLOCK_SUCCESSFUL = "unlock_succesful";
    public static final String UNLOCK_FAILED = "unlock_failed";
    public static final String WIDGET_PREMIUM_OPEN = "widget_premium_open";
    public static final String WIDGET_LOGIN_OPEN = "widget_login_open";
    // PREMIUM DIALOG
    public static final String PREMIUM_DIALOG_SEEN = "premium_dialog_seen";
    public static final String TRIAL_CLICKED = "trial_clicked";
    public static final String TRIAL_CLICKED_ACCEPT = "trial_clicked_accept";
    public static final String TRIAL_FIRST_STARTED = "trial_first_started";
    public static final String TRIAL_FREQUENT_STARTED = "trial_frequent_started";
    // PREMIUM
    public static final String PREMIUM_MONTHLY_CLICKED = "premium_monthly_clicked";
    /**
     * Premium clicks are split by plan (monthly or yearly) and by the state named in the constant.
     * Each combination is its own event name instead of one event with the plan passed as the
     * value.
     */
    public static final String PREMIUM_YEARLY_CLICKED = "premium_yearly_clicked";
    public static final String PREMIUM_YEARLY_CANCELLED_CLICKED = "premium_yearly_cancelled_clicked";
    public static final String PREMIUM_MONTHLY_CANCELLED_CLICKED = "premium_monthly_cancelled_clicked";
    public static final String PREMIUM_YEARLY_ACTIVE_CLICKED = "premium_yearly_active_clicked";
    public static final String PREMIUM_MONTHLY_ACTIVE_CLICKED = "premium_monthly_active_clicked";
    public static final String PREMIUM_MONTHLY_WITH_CANCELLED_CLICKED = "premium_monthly_with_cancelled_clicked";
    public static final String PREMIUM_YEARLY_WITH_CANCELLED_CLICKED = "premium_yearly_with_cancelled_clicked";
    public static final String PREMIUM_DETECTED = "premium_detected";
    public static final String PREMIUM_MONTHLY_STARTED = "premium_monthly_started";
    public static final String PREMIUM_YEARLY_STARTED = "premium_yearly_started";
    public static final String PREMIUM_FINISHED = "premium_finished";
    // NOTE WIDGET
    public static final String NOTE_WIDGET_ADDED = "note_widget_added";
    public static final String NOTE_WIDGET_APP_LOCKED_OPEN = "note_widget_app_locked_open";
    public static final String NOTE_WIDGET_CONFIG_OPEN = "note_widget_config_open";
    public static final String NOTE_WIDGET_EDIT_NOTE_OPEN = "note_widget_edit_note_open";
    public static final String NOTE_WIDGET_NOTE_CHECK = "note_widget_note_check";
    // max count check
    public static final String MAX_SHEETS_REACHED = "max_sheets_reached";
    public static final String MAX_NOTES_REACHED = "max_notes_reached";
    public static final String MAX_SHEETS_TRIAL_REACHED = "max_sheets_trial_reached";
    public static final String MAX_NOTES_TRIAL_REACHED = "max_notes_trial_reached";
    //Note Analysis
    public static final String NOTE_INSIGHTS_BANNER_SHOWED = "note_insights_banner_showed";
    public static final String NOTE_INSIGHTS_POPUP_SHOWED = "note_insights_popup_showed";


    /**
     * The event argument is passed to logEvent unchanged, and nothing here checks it against the
     * constants above, so any string becomes an event name. For example, sendEvent(SHEET_CHANGED,
     * "work") logs the event sheet_changed with one parameter, value = "work". The analytics
     * instance is looked up through MyApplication on every call rather than held in a field, so
     * this class has no setup step of its own.
     */
    public static void sendEvent(String event, String value) {
        // A new Bundle per call means no parameter data is shared or left over between calls,
        // including calls from different threads.
        Bundle bundle = new Bundle();
        // Bundle.putString accepts a null value and stores the key with a null mapping. A null
        // value therefore still reaches logEvent with the key present.
        bundle.putString(VALUE, value);
        MyApplication.getFirebaseAnalytics().logEvent(event, bundle);
    }

    /**
     * Forwards with the same string in both places. For example, sendEvent(TIPS_NEW) logs the
     * event tips_new whose value parameter is also "tips_new". Use the two-argument form when the
     * parameter should carry something other than the event name, such as a chosen option.
     */
    public static void sendEvent(String value) {
        sendEvent(value, value);
    }
}
