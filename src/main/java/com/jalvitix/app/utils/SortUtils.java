/*
 * String constants naming the available sort options, plus a sort_selected_key value; the class
 * has no behavior.
 */
package com.jalvitix.app.utils;

public class SortUtils {
    public static final String SORT_SELECTED_KEY = "sort_selected_key";

    public static final String SORT_MANUAL = "sort_manual";
    public static final String SORT_EDITED = "sort_edited";
    public static final String SORT_COLOR = "sort_color";
    public static final String SORT_CHECKED_TOP = "sort_checked_top";
    public static final String SORT_CHECKED_BOTTOM = "sort_checked_bottom";
    public static final String SORT_NOTES_ABOVE = "sort_notes_above";
}
