/*
 * Holds string constants and has no behavior. They name users, sheets, notes, trash, folders,
 * premium and trial fields, ordering, and sort settings for use across the app. Changing a value
 * changes the name for every reference to it.
 */
package com.jalvitix.app.utils;

public class Child {

    public static final String USERS = "users";
    public static final String USER_SHEETS = "user_sheets";
    public static final String SHEET_NOTES = "sheet_notes";
    public static final String USER_TRASH_NOTES = "user_trash_notes";
    public static final String USER_FOLDERS = "user_folders";
    public static final String USER_PREMIUM = "user_premium";
    public static final String CHECKED = "checked";
    public static final String CHECKED_INVERSE = "checked_inverse";
    public static final String TRY_IT_FREE_COUNT = "try_it_free_count";
    public static final String SERVER_TRIAL_STARTED_TIMESTAMP = "server_trial_started_timestamp";
    public static final String CURRENT_TRIAL_DURATION_TYPE = "current_trial_duration_type";
    public static final String IS_LOCKED = "is_locked";
    public static final String ICON = "icon";
    public static final String COLOR = "color";
    public static final String PARENT_FOLDER_KEY = "parent_folder_key";
    public static final String TAB_ORDER = "tab_order";
    public static final String ORDER = "order";
    public static final String PREMIUM_STATE = "premium_state";
    public static final String IS_ADDING_NOTES_ABOVE = "is_adding_notes_above";
    public static final String IS_FOLDER = "is_folder";
    public static final String SELECTED_SORT = "selected_sort";
    public static final String IS_PREMIUM = "is_premium";

    /**
     * Package-private, so only code in com.jalvitix.app.utils can use these usage names and the
     * timestamp names below.
     */
    static final String SHEET_ICONS_USAGE = "sheet_icons_usage";
    static final String THEMES_USAGE = "themes_usage";

    static final String CREATED = "created";
    static final String EDITED = "edited";
    public static final String NEW_ORDER = "new_order";
    /**
     * Unlike the others, this value is a path. In the Firebase Realtime Database,
     * .info/serverTimeOffset is the special location that reports the client's estimated offset
     * from server time in milliseconds.
     */
    static final String SERVER_TIME_OFFSET = ".info/serverTimeOffset";
}
