package com.jalvitix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CalendarContract;

import com.jalvitix.app.ui.RemindersJobsTest;
import com.jalvitix.stubs.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules the reminder and link-preview jobs rest on: calendar events from reminders, and the link of a text. */
@RunWith(RobolectricTestRunner.class)
public class ReminderLinkRulesTest {

    private static final String OWNER = CalendarProviderStandIn.OWNER_ACCOUNT;

    @Before
    public void calendar() {
        Robolectric.buildContentProvider(CalendarProviderStandIn.class).create("com.android.calendar");
    }

    /** Events as "calendar|description|start|end|rule", and the count of alerts. */
    private static List<String> events() {
        List<String> events = RemindersJobsTest.events();
        events.add("alerts " + RemindersJobsTest.rows(CalendarContract.Reminders.CONTENT_URI, "minutes").size());
        return events;
    }

    @Test
    public void repeatDaysMakeWeeklyRulesAndOthersOneOffEvents() {
        assertEquals(-1, CalendarUtils.addEvent(OWNER, "Nowhere", "t", "d", 1000, 1001, null));
        CalendarUtils.addEvent(OWNER, "Work", "t", "weekly", 5000, 5001, "7,1,3,x,");
        CalendarUtils.addEvent(OWNER, "Personal", "t", "once", 6000, 6001, "");
        assertEquals(Arrays.asList("2|weekly|5000|5001|FREQ=WEEKLY;BYDAY=SU,MO,WE", "1|once|6000|6001|FREQ=DAILY;COUNT=1",
                "alerts 2"), events());
    }

    @Test
    public void eventsAreFoundByTheirStartSecondAndDescription() {
        CalendarUtils.addEvent(OWNER, "Work", "t", "call", 1700000000000L, 1700000000001L, null);
        // The stored reminder time may carry milliseconds past the event's start.
        CalendarUtils.updateEvent(OWNER, "Work", 1700000000123L, "call", "t", "call back", 1800000000000L,
                1800000000001L, "2,");
        // A repeating update keeps the old end.
        assertEquals(Arrays.asList("2|call back|1800000000000|1700000000001|FREQ=WEEKLY;BYDAY=TU", "alerts 1"), events());
        // Not found: a new event is added instead.
        CalendarUtils.updateEvent(OWNER, "Personal", 0, "other", "t", "other", 1900000000000L, 1900000000001L, null);
        assertEquals(3, events().size());
        // Another calendar's title falls back to the event in any calendar.
        CalendarUtils.deleteEvent(OWNER, "Personal", 1800000000000L, "call back");
        CalendarUtils.deleteEvent(OWNER, "Work", 1900000000999L, "other");
        assertEquals(Collections.singletonList("alerts 0"), events());
    }

    @Test
    public void theFirstLinkOfATextIsPreviewed() {
        assertEquals(Arrays.asList("https://Example.com/a?b=1", "www.site.org"),
                Utils.extractUrls("Read https://Example.com/a?b=1 and www.site.org today"));
        assertTrue(Utils.extractUrls("no link here").isEmpty());
        assertEquals("https://Example.com/A", Utils.lowercasedProtocolWebsite("HTTPS://Example.com/A"));
        assertEquals("http://www.site.org", Utils.lowercasedProtocolWebsite("www.site.org"));
    }
}
