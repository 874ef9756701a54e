/*
 * Lists the in-app tips as title and description string resources and keeps the tip rotation's
 * state in shared preferences: the last active ordinal, the last enabled ordinal with an expiry
 * time, and whether the extra tip was used. Ordinals are what gets stored, so each constant's
 * position is part of the saved data. The negative constants mark states that no real tip, with
 * ordinal 0 or above, can take. Enabling a tip also schedules when its period ends, using a random
 * wait derived from a remote config value.
 */
package com.jalvitix.app.utils;

import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;

public enum Tip {

    SORTING(
            R.string.tipTitleSorting,
            R.string.tipDescriptionSorting
    ),
    PRIVACY(
            R.string.tipTitlePrivacy,
            R.string.tipDescriptionPrivacy
    ),
    COLORS(
            R.string.tipTitleColors,
            R.string.tipDescriptionColors
    ),
    TRY_PREMIUM_FREE(
            R.string.tipTitleTryPremiumFree,
            R.string.tipDescriptionTryPremiumFree
    ),
    SAFE_NOTES(
            R.string.tipTitleSafeNotes,
            R.string.tipDescriptionSafeNotes
    ),
    PREMIUM_THEMES(
            R.string.tipTitlePremiumThemes,
            R.string.tipDescriptionPremiumThemes
    ),
    EDITOR(
            R.string.tipTitleEditor,
            R.string.tipDescriptionEditor
    ),
    PREMIUM_FOLDERS(
            R.string.tipTitlePremiumFolders,
            R.string.tipDescriptionPremiumFolders
    ),
    REMINDERS(
            R.string.tipTitleReminders,
            R.string.tipDescriptionReminders
    ),
    PREMIUM_WIDGETS(
            R.string.tipTitlePremiumWidgets,
            R.string.tipDescriptionPremiumWidgets
    ),
    PROGRESS(
            R.string.tipTitleProgress,
            R.string.tipDescriptionProgress
    ),
    MOVE(
            R.string.tipTitlePremiumMove,
            R.string.tipDescriptionPremiumMove
    ),
    LINKS(
            R.string.tipTitleLinks,
            R.string.tipDescriptionLinks
    ),
    PREMIUM_SHEET_ICONS(
            R.string.tipTitlePremiumSheetIcons,
            R.string.tipDescriptionPremiumSheetIcons
    ),
    CHECKLISTS(
            R.string.tipTitleChecklists,
            R.string.tipDescriptionChecklists
    ),
    PREMIUM_LOCKING(
            R.string.tipTitleImprovedLocking,
            R.string.tipDescriptionImprovedLocking
    ),
    COLLAPSE(
            R.string.tipTitleCollapse,
            R.string.tipDescriptionCollapse
    ),
    PREMIUM_PDF(
            R.string.tipTitlePremiumPdf,
            R.string.tipDescriptionPremiumPdf
    ),
    COPY(
            R.string.tipTitleCopy,
            R.string.tipDescriptionCopy
    ),
    LANDSCAPE(
            R.string.tipTitleLandscape,
            R.string.tipDescriptionLandscape
    ),
    BRING(
            R.string.tipTitleBring,
            R.string.tipDescriptionBring
    ),
    OFFLINE(
            R.string.tipTitleOffline,
            R.string.tipDescriptionOffline
    ),
    SEARCH_SHEETS(
            R.string.tipTitleSearchSheets,
            R.string.tipDescriptionSearchSheets
    ),
    MULTIWINDOW(
            R.string.tipTitleMultiwindow,
            R.string.tipDescriptionMultiwindow
    )
    ;

    public static final String NO_MORE_TIPS_FLAG = "no_more_tips_flag";
    public static final int NO_TIPS_ORDINAL = -5;
    public static final int NO_MORE_TIPS_ORDINAL = -2;
    public static final int WELCOME_TIP_ORDINAL = -4;
    public static final int BEFORE_FIRST_TIP_ORDINAL = -1;

    private int titleRes;
    private int descriptionRes;

    Tip(int titleRes, int descriptionRes) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    public int getTitleRes() {
        // Comparing ordinals is the same as testing for TRY_PREMIUM_FREE itself. That tip switches
        // to the discover-premium text when the "disable_try_it_free" remote config flag is true
        // or the user is premium; every other tip returns its own resource.
        if (ordinal() == TRY_PREMIUM_FREE.ordinal()) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("disable_try_it_free") ||
                    Utils.isPremium()) {
                return R.string.tipTitleDiscoverPremium;
            }
        }

        return titleRes;
    }

    public int getDescriptionRes() {
        // Uses the same condition as getTitleRes, so the title and description always switch
        // together.
        if (ordinal() == TRY_PREMIUM_FREE.ordinal()) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("disable_try_it_free") ||
                    Utils.isPremium()) {
                return R.string.tipDescriptionDiscoverPremium;
            }
        }

        return descriptionRes;
    }

    /**
     * Any ordinal outside the constants, including the negative markers, yields SORTING. For
     * example, findByOrdinal(-2) returns SORTING, while findByOrdinal(23) returns MULTIWINDOW.
     */
    public static Tip findByOrdinal(int ordinal) {
        for (Tip tip : values()) {
            if (ordinal == tip.ordinal()) {
                return tip;
            }
        }

        return Tip.SORTING;
    }

    public static int getLastActiveOrdinal() {
        return Utils.getSharedPreferences().getInt("last_tip_active", BEFORE_FIRST_TIP_ORDINAL);
    }

    public static int getLastEnabledOrdinal() {
        return Utils.getSharedPreferences().getInt("last_tip_enabled", BEFORE_FIRST_TIP_ORDINAL);
    }

    public static boolean isFirstTimeWithTips() {
        // Reads the same key as getLastEnabledOrdinal but with NO_TIPS_ORDINAL as the default. It
        // is therefore true only while the key is missing or holds -5, and becomes false once any
        // other ordinal, even -1, is stored.
        return Utils.getSharedPreferences().getInt("last_tip_enabled", NO_TIPS_ORDINAL) == NO_TIPS_ORDINAL;
    }

    public static long getLastEnabledExpirationTimestamp() {
        // Returns -1 while no expiry has been stored, which happens only through
        // updateLastEnabledOrdinal.
        return Utils.getSharedPreferences().getLong("last_tip_enabled_expiration_timestamp", -1);
    }

    public static void updateLastActiveOrdinal(int ordinal) {
        SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
        editor.putInt("last_tip_active", ordinal);
        editor.apply();
    }

    /**
     * Writes the ordinal and its expiry in one edit, so both land together. The expiry is
     * Utils.getTime() plus a freshly drawn random wait.
     */
    public static void updateLastEnabledOrdinal(int ordinal) {
        SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
        editor.putInt("last_tip_enabled", ordinal);
        editor.putLong("last_tip_enabled_expiration_timestamp",
                Utils.getTime() + getNextTipRandomWaitingDuration());
        editor.apply();
    }

    private static String getNextTipWaitingDurationType() {
        return FirebaseRemoteConfig.getInstance().getString("next_tip_waiting_duration_type");
    }

    private static long getNextTipRandomWaitingDuration() {
        // The remote config string names a duration type, which Duration turns into a base length.
        // The wait is then drawn between that base and twice it; for example, a base of 1000 gives
        // a value between 1000 and 2000.
        long baseDuration = Duration.getDurationMillis(getNextTipWaitingDurationType());

        return Utils.getRandomBetween(baseDuration, 2 * baseDuration);
    }

    public static boolean isExtraTipUsed() {
        // Returns false until setExtraTipUsed has stored a value.
        return Utils.getSharedPreferences().getBoolean("last_tip_extra_used", false);
    }

    public static void setExtraTipUsed(boolean extra) {
        SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
        editor.putBoolean("last_tip_extra_used", extra);
        editor.apply();
    }

}
