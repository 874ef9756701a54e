/*
 * Converts duration-type strings that combine a count and a unit word, such as "3 days", into
 * milliseconds or a localized plural label. The letters pick the unit and the digits give the
 * count. Both lookups share the same matching and factor helpers, and an unmatched unit is
 * reported to Crashlytics.
 */
package com.jalvitix.app.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.ui.MyApplication;

import java.util.Locale;

public enum Duration {
    MINUTES(60, R.plurals.minutes),
    HOURS(60 * 60, R.plurals.hours),
    DAYS(60 * 60 * 24, R.plurals.days),
    WEEKS(60 * 60 * 24 * 7, R.plurals.weeks),
    /**
     * A month is fixed at 31 days, which is 2,678,400 seconds.
     */
    MONTHS(60 * 60 * 24 * 31, R.plurals.months);

    public static final String WAITING_DISABLED = "-1";

    private long durationInSeconds;
    private int descriptionRes;

    Duration(long durationInSeconds, int descriptionRes) {
        this.durationInSeconds = durationInSeconds;
        this.descriptionRes = descriptionRes;
    }

    /**
     * Keeps only characters in the A-z range, lowercases them, and tests whether the constant's
     * name contains the result. Constants are tried in declaration order, so a fragment such as
     * "s" matches MINUTES first, while both "day" and "days" match DAYS.
     */
    private static boolean isTheSameDurationType(Duration duration, String durationType) {
        return duration.name().toLowerCase(Locale.US).contains(
                durationType
                        .replaceAll("[^A-z]", "")
                        .toLowerCase(Locale.US));
    }

    public static long getDurationMillis(String durationType) {
        for (Duration duration : Duration.values()) {
            if (isTheSameDurationType(duration, durationType)) {
                int typeFactor = getDurationTypeFactor(durationType);
                // For "3 days" this gives DAYS with factor 3: 86400 * 1000 * 3 = 259,200,000 ms.
                // The 1000L keeps the product in long arithmetic.
                return duration.durationInSeconds * 1000L * typeFactor;
            }
        }
        FirebaseCrashlytics.getInstance()
                .recordException(new IllegalStateException("Duration.getDurationMillis(): duration type not found: " + durationType));
        return -1;
    }

    public static String getDurationDescription(String durationType) {
        for (Duration duration : Duration.values()) {
            if (isTheSameDurationType(duration, durationType)) {
                int typeFactor = getDurationTypeFactor(durationType);
                // The count serves both as the plural quantity and as the format argument inside
                // the label.
                return MyApplication.getAppContext().getResources().getQuantityString(duration.descriptionRes, typeFactor, typeFactor);
            }
        }
        FirebaseCrashlytics.getInstance()
                .recordException(new IllegalStateException("Duration.getDurationDescription(): duration type not found: " + durationType));

        // An unmatched unit falls back to the hours label, using the parsed count.
        return MyApplication.getAppContext().getResources().getQuantityString(HOURS.descriptionRes, getDurationTypeFactor(durationType), getDurationTypeFactor(durationType));
    }

    private static int getDurationTypeFactor(String durationType) {
        // Concatenates every digit in the string, so "12 hours" gives 12.
        return Integer.parseInt(durationType.replaceAll("[^0-9]", ""));
    }
}
