package com.ixravio.ion.datamodel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixravio.ion.datamodel.Age.BirthPrecision;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Patient age by the pediatric rules: years from two years on, months from one year on, months
 * and weeks from two months on, weeks and days from 29 days on, hours or minutes under a day; an
 * approximate age for month or year precision.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String age(String birth, BirthPrecision precision, String visit) {
        return new Age(DateTime.parse(birth), precision, DateTime.parse(visit)).buildAgeString(context, false, precision);
    }

    @Test
    public void unitsFollowTheAgeBrackets() {
        assertEquals("2 years", age("2021-03-09T10:00", BirthPrecision.FULL, "2023-03-09T09:00"));
        assertEquals("23 months", age("2021-03-10T10:00", BirthPrecision.FULL, "2023-03-09T09:00"));
        assertEquals("2m 2w", age("2023-01-01T00:00", BirthPrecision.FULL, "2023-03-20T12:00"));
        assertEquals("4w 2d", age("2023-02-18T00:00", BirthPrecision.FULL, "2023-03-20T12:00"));
        assertEquals("28 days", age("2023-02-20T00:00", BirthPrecision.FULL, "2023-03-20T12:00"));
        assertEquals("1 day", age("2023-03-19T06:00", BirthPrecision.FULL, "2023-03-20T12:00"));
        assertEquals("3 hours", age("2023-03-20T08:30", BirthPrecision.FULL, "2023-03-20T12:00"));
        assertEquals("1 minute", new Age(DateTime.parse("2023-03-20T11:59"), DateTime.parse("2023-03-20T12:00"))
                .buildAgeString(context, false, BirthPrecision.FULL));
    }

    @Test
    public void impreciseBirthDatesGiveApproximateAges() {
        // Day precision knows no time of birth: under a day is an approximate zero days.
        assertEquals("~0 days", age("2023-03-20T08:30", BirthPrecision.DAY, "2023-03-20T12:00"));
        // Month precision counts from the first of the month.
        assertEquals("~21 months", age("2021-06-20T00:00", BirthPrecision.MONTH, "2023-03-01T00:00"));
        assertEquals("~3 years", age("2020-12-31T00:00", BirthPrecision.YEAR, "2023-03-01T00:00"));
        assertEquals("<b>2</b> years", new Age(DateTime.parse("2021-03-01"), DateTime.parse("2023-03-09"))
                .buildAgeString(context, true, BirthPrecision.FULL));
    }
}
