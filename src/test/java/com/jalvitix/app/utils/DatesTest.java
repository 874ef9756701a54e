package com.jalvitix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DatesTest {

    @Test
    public void repeatDaysAndReminderLines() {
        // RepeatDialog codes Monday as 1 and Sunday as 7, each followed by a comma.
        assertEquals("Mon, Fri, Sun", Utils.getFormattedDaysSelected(RuntimeEnvironment.getApplication(), "1,5,7,"));
        assertEquals("", Utils.getFormattedDaysSelected(RuntimeEnvironment.getApplication(), null));
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 4, 9, 5, 7);
        assertEquals(Utils.getHoursAndMinutesString(calendar.getTimeInMillis()) + ", Sat",
                Utils.getTimeWithRepeatDaysString(calendar.getTimeInMillis(), "6,"));
        // Part of the PDF file name.
        assertEquals("20260304_090507", Utils.getDateStringWithSeconds(calendar.getTimeInMillis()));
        long in30Minutes = Utils.getTimePlus(0, 0, 30, 0) - Utils.getTime();
        assertTrue(Math.abs(in30Minutes - TimeUnit.MINUTES.toMillis(30)) < 1000);
        // The trial's end: in the sentence within a week, as a date (capitalised) beyond.
        assertEquals("Your free trial ends in 3 days.",
                Utils.buildCurrentTrialMsg(Utils.getTime() + TimeUnit.DAYS.toMillis(3) + 60000));
        String later = Utils.buildCurrentTrialMsg(Utils.getTime() + TimeUnit.DAYS.toMillis(7) + 15000);
        assertTrue(later, later.matches("Your free trial ends [A-Z][a-z]+ \\d.*"));
    }

    @Test
    public void dayCountsOrderAndBlackFridayGrace() {
        long now = Utils.getTime();
        assertEquals(8, Utils.daysBetween(now, now - TimeUnit.DAYS.toMillis(8)));
        assertEquals(-2, Utils.daysBetween(now - TimeUnit.DAYS.toMillis(2), now));
        // new_order compares strings, so padded numbers must sort as numbers.
        assertTrue(Utils.getPaddingNumber(9).compareTo(Utils.getPaddingNumber(10)) < 0);
        assertTrue(Utils.getPaddingNumber(now).compareTo(Utils.getPaddingNumber(now + 1)) < 0);
        // Positive days to the finish: the offer runs; a few days after it: still shown as finished.
        assertFalse(Utils.isBlackFridayExpired(5));
        assertFalse(Utils.isBlackFridayExpired(0));
        assertFalse(Utils.isBlackFridayExpired(-3));
        assertTrue(Utils.isBlackFridayExpired(-4));
    }
}
