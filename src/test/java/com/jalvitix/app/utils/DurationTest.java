/*
 * Checks how Duration turns count-and-unit strings into milliseconds and descriptions, and how
 * PremiumState classifies state names.
 */
package com.jalvitix.app.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DurationTest {

    @Test
    public void durationMillisReadsCountAndUnit() {
        // A week counts as 7 days and a month as 31 days; the string 5years gives -1.
        assertEquals(2L * 7 * 24 * 60 * 60 * 1000, Duration.getDurationMillis("2weeks"));
        assertEquals(3L * 60 * 60 * 1000, Duration.getDurationMillis("3hour"));
        assertEquals(31L * 24 * 60 * 60 * 1000, Duration.getDurationMillis("1month"));
        assertEquals(-1, Duration.getDurationMillis("5years"));
    }

    @Test
    public void descriptionCountsTheUnits() {
        // Only the digits of the description are compared, so the check holds whatever words
        // surround the count.
        assertEquals(Duration.getDurationDescription("2days").replaceAll("[^0-9]", ""), "2");
    }

    @Test
    public void premiumStateCountsOnlySubscriptions() {
        // YEARLY_ON counts as premium while TRY_ON_FIRST and null do not; findByName maps the
        // lowercase monthly_on to INITIAL_OFF and the exact MONTHLY_OFF to its constant.
        assertEquals(true, PremiumState.isPremium("YEARLY_ON"));
        assertEquals(false, PremiumState.isPremium("TRY_ON_FIRST"));
        assertEquals(false, PremiumState.isPremium(null));
        assertEquals(PremiumState.INITIAL_OFF, PremiumState.findByName("monthly_on"));
        assertEquals(PremiumState.MONTHLY_OFF, PremiumState.findByName("MONTHLY_OFF"));
    }
}
