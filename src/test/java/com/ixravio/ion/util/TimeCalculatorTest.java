/*
 * Checks four things in TimeCalculator: which local times fall in the hour repeated at a
 * fall-back, how that hour is marked when printed, the unit chosen for "time ago", and the
 * Today/Yesterday/Tomorrow labels and ISO parsing. Tests that pin the Joda clock or the default
 * zone put them back afterwards, because both are process-wide.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Date and time rules of TimeCalculator: the repeated hour after a daylight-saving fall-back, the
 * "time ago" units, today/yesterday labels and ISO parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeCalculatorTest {
    /**
     * The application context, used to read the label and unit texts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Chicago observes daylight saving time, so it has both a repeated hour and a skipped one.
     */
    private static final DateTimeZone CHICAGO = DateTimeZone.forID("America/Chicago");

    @After
    public void tearDown() {
        // DateTimeUtils' fixed clock is static; without this, the pinned time from one test would
        // leak into the others.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void onlyTheRepeatedHourIsAmbiguous() {
        // 2023-11-05: clocks go back from 02:00 CDT to 01:00 CST, so 01:30 happens twice.
        assertTrue(TimeCalculator.isAmbiguousTime(new DateTime("2023-11-05T06:30:00Z").withZone(CHICAGO)));
        // 06:30Z is 01:30 CDT (UTC-5) and 07:30Z is 01:30 CST (UTC-6), the same wall time twice.
        assertTrue(TimeCalculator.isAmbiguousTime(new DateTime("2023-11-05T07:30:00Z").withZone(CHICAGO)));
        // 09:00Z is 03:00 CST, after the repeat, so it is unambiguous.
        assertFalse(TimeCalculator.isAmbiguousTime(new DateTime("2023-11-05T09:00:00Z").withZone(CHICAGO)));
        // The spring-forward hour is skipped, not repeated.
        assertFalse(TimeCalculator.isAmbiguousTime(new DateTime("2023-03-12T07:30:00Z").withZone(CHICAGO)));
        // The same instant in UTC is unambiguous, because UTC has no transitions; only the zone of
        // the DateTime decides.
        assertFalse(TimeCalculator.isAmbiguousTime(new DateTime("2023-11-05T06:30:00Z").withZone(DateTimeZone.UTC)));
    }

    @Test
    public void theRepeatedHourIsMarkedInTheZoneTheTimeIsPrintedIn() {
        DateTimeZone deviceZone = DateTimeZone.getDefault();
        // With the default zone set to UTC, any marking must come from the "America/Chicago"
        // argument, not from the device zone.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        try {
            DateTime time = new DateTime("2023-11-05T06:30:00Z", DateTimeZone.UTC);
            // 06:30Z printed in Chicago is 01:30. With the last flag false it gets the
            // repeated-hour note; with it true (next line) it gets the abbreviation CDT, which
            // tells the two 01:30s apart.
            assertEquals("01:30 (repeated hour)", TimeCalculator.formatDateTimeString(context, "HH:mm", time, "America/Chicago", true, false));
            assertEquals("01:30 CDT", TimeCalculator.formatDateTimeString(context, "HH:mm", time, "America/Chicago", true, true));
        } finally {
            DateTimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void timeAgoUsesTheLargestUnitAndTheNextOneBelowForOne() {
        // All the expected strings are measured from 2023-06-15T12:00Z.
        DateTimeUtils.setCurrentMillisFixed(new DateTime("2023-06-15T12:00:00Z").getMillis());
        assertEquals("3 years ago", TimeCalculator.getTimeAgo(context, new DateTime("2020-05-01T12:00:00Z")));
        // 2022-04-10 is 1 year and 2 months back, so a count of one year is shown as 14 months.
        // Likewise, 1 day and 5 hours becomes 29 hours.
        assertEquals("14 months ago", TimeCalculator.getTimeAgo(context, new DateTime("2022-04-10T12:00:00Z")));
        assertEquals("10 days ago", TimeCalculator.getTimeAgo(context, new DateTime("2023-06-05T12:00:00Z")));
        assertEquals("29 hours ago", TimeCalculator.getTimeAgo(context, new DateTime("2023-06-14T07:00:00Z")));
        assertEquals("45 seconds ago", TimeCalculator.getTimeAgo(context, new DateTime("2023-06-15T11:59:15Z")));
        // Seconds are the smallest unit, so one second stays "1 second", in the singular.
        assertEquals("1 second ago", TimeCalculator.getTimeAgo(context, new DateTime("2023-06-15T11:59:59Z")));
    }

    @Test
    public void labelsTodayYesterdayAndTomorrow() throws Exception {
        // This DateTime is in the default zone, as are the times compared below, so day boundaries
        // are local.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2023, 6, 15, 12, 0).getMillis());
        assertTrue(TimeCalculator.getTodayYesterdayDateTimeString(context, new DateTime(2023, 6, 14, 23, 50), false).startsWith("Yesterday "));
        assertTrue(TimeCalculator.getTodayYesterdayDateTimeString(context, new DateTime(2023, 6, 15, 0, 10), false).startsWith("Today "));
        assertTrue(TimeCalculator.getTodayYesterdayDateTimeString(context, new DateTime(2023, 6, 16, 8, 0), false).startsWith("Tomorrow "));
        // Two days back gets no Yesterday label.
        assertFalse(TimeCalculator.getTodayYesterdayDateTimeString(context, new DateTime(2023, 6, 13, 8, 0), false).startsWith("Yesterday"));

        assertEquals(new DateTime("2023-06-15T10:20:30.000Z").getMillis(), TimeCalculator.parseDateTime("2023-06-15T10:20:30Z").getMillis());
        // Blank input gives null, not an exception.
        assertNull(TimeCalculator.parseDateTime(" "));
    }
}
