package com.ixravio.ion.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class TimeCalculator {

    public static final String TAG = TimeCalculator.class.getSimpleName();
    public static final String smDateFormat_YearOnly = "yyyy";

    /**
     * Exception class wrapping error in time calculation.
     */
    public static class DateTimeException extends Exception {
        public DateTimeException(final String message) {
            super(message);
        }

        public DateTimeException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public DateTimeException(final Throwable cause) {
            super(cause);
        }
    }

    /**
     * Parses the datetime string and formats it with the given pattern.
     */
    public static String formatDateTimeString(final Context context, final String inFormat, final String dateTime,
                                              final String outFormat, final boolean append, final boolean showTimeZone) throws DateTimeException {
        // Parsing happens before the blank check. Null or blank input yields "" because
        // parseDateTime returns null, while malformed input throws DateTimeException.
        final DateTime date = parseDateTime(dateTime);
        if (date == null || dateTime == null || dateTime.trim().isEmpty()) {
            return "";
        } else {
            return formatDateTimeString(context, inFormat, date, outFormat, append, showTimeZone);
        }
    }

    /**
     * Callers pass a time zone id as outFormat, and the last flag chooses which ambiguity string
     * is used. A null dateTime gives "".
     */
    public static String formatDateTimeString(final Context context, final String inFormat, final DateTime dateTime,
                                               final String outFormat, final boolean append, final boolean defaultTimeZone) {
        if (dateTime == null) {
            return "";
        }

        DateTimeFormatter formatter;

        // A non-blank outFormat goes to DateTimeZone.forID. Null or blank uses DateTimeZone.getDefault()
        // instead.
        if (outFormat != null && !outFormat.trim().isEmpty()) {
            formatter = DateTimeFormat.forPattern(inFormat).withZone(DateTimeZone.forID(outFormat));
        } else {
            formatter = DateTimeFormat.forPattern(inFormat).withZone(DateTimeZone.getDefault());
        }

        final DateTime zonedDateTime = dateTime.withZone(formatter.getZone());

        // Ambiguity text is added only when append is true and isAmbiguousTime holds. Otherwise
        // the plain formatted value is returned.
        if (append && isAmbiguousTime(zonedDateTime)) {
            // With defaultTimeZone, ambiguous_hour_timezone gets the formatted value plus a zone
            // text built with the configuration locale. Without it, only ambiguous_hour_indicator
            // is used.
            if (defaultTimeZone) {
                return context.getString(R.string.ambiguous_hour_timezone,
                                         formatter.print(dateTime),
                                         zonedDateTime.getZone().getShortName(zonedDateTime.getMillis(),
                                                        context.getResources().getConfiguration().locale));
            } else {
                return context.getString(R.string.ambiguous_hour_indicator,
                                         formatter.print(dateTime));
            }
        } else {
            return formatter.print(dateTime);
        }
    }

    /**
     * Gets a formatted date string from a DateTime string. For example
     * 2013-01-01T00:00:00.000-05:00
     *
     * @param context The one used to retrieve the date style string
     * @param dateTime the datetime string to be formatted.
     * @return the formatted string, or the empty string if parsing the supplied dateTime fails for
     *         any reason.
     * @throws DateTimeException the exception handling the input and output formats
     */
    public static String getDateString(final Context context, final String dateTime, final boolean append) throws DateTimeException {
        return getDateString(context, dateTime, 1, append);
    }

    /**
     * Gets a formatted date string from a DateTime string. For example
     * 2013-01-01T00:00:00.000-05:00 @params outFormat this is an option for the date outFormat
     *
     * @param context The one used to retrieve the date style string
     * @param dateTime the datetime string to be formatted.
     * @return the formatted string, or the empty string if parsing the supplied dateTime fails for
     *         any reason.
     * @throws DateTimeException the exception handling the input and output formats
     */
    public static String getDateString(final Context context, final String dateTime, final int outFormat, final boolean append)
            throws DateTimeException {
        return getDateString(context, dateTime, null, outFormat, append);
    }

    /**
     * Gets a formatted date string from a DateTime string in the given time zone.
     *
     * @param context The one used to retrieve the date style string
     * @param dateTime the datetime string to be formatted.
     * @param zoneId the time zone id, or null for the default time zone
     * @return the formatted string, or the empty string if the supplied dateTime is null or empty.
     * @throws DateTimeException the exception handling the input and output formats
     */
    public static String getDateString(final Context context, final String dateTime, final String zoneId, final boolean append)
            throws DateTimeException {
        return getDateString(context, dateTime, zoneId, 1, append);
    }

    /**
     * Gets a formatted date string from a DateTime string. For example
     * 2013-01-01T00:00:00.000-05:00 @param isMonthDisplay boolean to indicate whether the month be
     * displayed or not
     *
     * @param context The one used to retrieve the date style string
     * @param dateTime the datetime string to be formatted.
     * @return the formatted string, or the empty string if parsing the supplied dateTime fails for
     *         any reason.
     * @throws DateTimeException the exception handling the input and output formats
     */
    public static String getDateString(final Context context, final String dateTime, final String zoneId, final int outFormat,
                                       final boolean append) throws DateTimeException {
        // Date strings pass false for append, so they never get the ambiguity suffix. The caller's
        // append flag lands in the last parameter, which that path never reads.
        return formatDateTimeString(context, getDateFormat(context, outFormat), dateTime, zoneId, false, append);
    }

    /**
     * Gets the date pattern for the given format: the device's date pattern, that pattern without
     * the day (2) or the year only (3).
     *
     * @param context The one used to retrieve the date style string
     * @param outFormat this is a date outFormat for the date.
     * @return the date pattern.
     */
    public static String getDateFormat(final Context context, int outFormat) {
        // The cast assumes the platform returns a SimpleDateFormat, so that the localized pattern
        // can be read.
        final String dateString = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
        if (outFormat == 2) {
            // Format 2 removes the day field and one separator next to it. For "M/d/yyyy" the last
            // 'd' is at 2; deleting it leaves "M//yyyy" with the index on the first '/', which is
            // then removed, giving "M/yyyy". For "dd/MM/yyyy" both d's go, the index becomes -1
            // and the leading '/' is removed, giving "MM/yyyy".
            int ddIndex = dateString.lastIndexOf("d");
            StringBuilder newCharBuffer = new StringBuilder(dateString);
            // This walks backwards from the last 'd', deleting each 'd'. It leaves the loop at the
            // first other character that is not 'y' or 'm'.
            while (ddIndex >= 0) {
                if ((newCharBuffer.charAt(ddIndex) == 'd')) {
                    newCharBuffer.deleteCharAt(ddIndex--);
                } else if (newCharBuffer.charAt(ddIndex) != 'y' && newCharBuffer.charAt(ddIndex) != 'm') {
                    break;
                }
            }

            // A negative index, reached when the day run starts the pattern, is clamped to 0. The
            // separator that now leads the pattern is then removed.
            ddIndex = ddIndex >= 0 ? ddIndex : 0;
            // If the pattern has no 'd' at all, the index is 0 and the first character is deleted
            // unless it is 'y' or 'm'. "MM/yyyy" would become "M/yyyy".
            if (!(newCharBuffer.charAt(ddIndex) == 'y' || newCharBuffer.charAt(ddIndex) == 'm')) {
                newCharBuffer.deleteCharAt(ddIndex);
            }
            return newCharBuffer.toString();
        } else if (outFormat == 3) {
            // Format 3 ignores the device pattern. Any value other than 2 or 3 returns the device
            // pattern unchanged.
            return smDateFormat_YearOnly;
        }
        return dateString;
    }

    /**
     * Gets a formatted time string from a datetime string <br />
     * The outFormat of the string will vary dependent on local language and region as well as the
     * Date Time Settings of the device
     *
     * @param context The interface to Android System Resources
     * @param dateTime the datetime string to be formatted.
     * @return the formatted string, or the original string if format is unrecognized.
     * @throws DateTimeException the exception handling the input and output formats
     */
    public static String getTimeString(final Context context, final String dateTime, final boolean append) throws DateTimeException {
        return getTimeString(context, dateTime, null, append);
    }

    /**
     * Gets a formatted time string from a DateTime object. <br />
     * The output format of the string will vary dependent on the local language and region as well
     * as the Date Time Settings of the device
     *
     * @param context The interface to Android System Resources
     * @param dateTime the datetime to be formatted.
     * @return the formatted time string
     */
    public static String getTimeString(final Context context, final DateTime dateTime, final boolean append) {
        return getTimeString(context, dateTime, null, append);
    }

    public static String getTimeString(final Context context, final String dateTime, final String outFormat, final boolean append)
            throws DateTimeException {
        // This follows the device's 24-hour setting: "HH:mm" gives 21:05, and "h:mm a" gives 9:05
        // PM.
        String timeFormat = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        // Time strings always pass true for append, so ambiguity is always checked. The caller's
        // append flag only picks between the zone resource and the plain indicator resource.
        return formatDateTimeString(context, timeFormat, dateTime, outFormat, true, append);
    }

    public static String getTimeString(final Context context, final DateTime dateTime, final String outFormat, final boolean append) {
        String timeFormat = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        return formatDateTimeString(context, timeFormat, dateTime, outFormat, true, append);
    }

    /**
     * Checks whether a DateTime is ambiguous
     *
     * @param dateTime the datetime to be checked
     * @return true if the time is ambiguous, else false
     */
    public static boolean isAmbiguousTime(final DateTime dateTime) {
        // A null dateTime throws ValidateException instead of returning false.
        Validate.notNull(dateTime, "dateTime");

        final DateTimeZone zone = dateTime.getZone();
        final long checkTime = dateTime.getMillis();
        // 3600000 ms is one hour. transition is the next zone transition after the time one hour
        // before checkTime, and justBeforeTransition is 1000 ms, one second, before transition.
        final long transition = zone.nextTransition(checkTime - 3600000L);// 1 hour ago
        final long justBeforeTransition = transition - 1000L;// 1 second from ago
        // The sign of shift is dropped below, so only its size matters.
        final long shift = zone.getStandardOffset(justBeforeTransition) - zone.getOffset(justBeforeTransition);
        final long difference = Math.abs(shift);
        // This is true when checkTime lies in the half-open window [transition - difference, transition +
        // difference). With difference 3,600,000 the window spans two hours around transition. With a
        // shift of 0 the window is empty and the result is false.
        return transition - difference <= checkTime && checkTime < (transition + difference);

    }

    /**
     * Returns the DateTime for a specified dateTimeString. If the dateTimeString is incorrectly
     * formatted, an Exception will be thrown.
     */
    public static DateTime parseDateTime(final String dateTime) throws DateTimeException {
        // Null or blank input is logged and returns null instead of throwing. Callers turn that
        // into "".
        if (dateTime == null || dateTime.trim().isEmpty()) {
            Logger.e(TAG, "Datetime is null or empty");
            return null;
        }

        try {
            return ISODateTimeFormat.dateTimeParser().parseDateTime(dateTime);
        } catch (Exception e) {
            Logger.e(TAG, "Fail to parse date time", e);
            // Any parse failure is logged and rethrown wrapped, with the original exception as its
            // cause.
            throw new DateTimeException(e);
        }
    }

    /**
     * @see #getDateString(Context, DateTime, boolean)
     */
    public static String getDateString(final Context context, final DateTime dateTime, final boolean append) {
        return getDateString(context, dateTime, 1, append);
    }

    /**
     * @see #getDateString(Context, DateTime, boolean)
     */
    public static String getDateString(final Context context, final DateTime dateTime, final int outFormat, final boolean append) {
        return getDateString(context, dateTime, null, outFormat, append);
    }

    /**
     * @see #getDateString(Context, DateTime, boolean)
     */
    public static String getDateString(final Context context, final DateTime dateTime, final String zoneId, final boolean append) {
        return getDateString(context, dateTime, zoneId, 1, append);
    }

    /**
     * @see #getDateString(Context, DateTime, boolean)
     */
    public static String getDateString(final Context context, final DateTime dateTime, final String zoneId, final int outFormat, final boolean append) {
        return formatDateTimeString(context, getDateFormat(context, outFormat), dateTime, zoneId, false, append);
    }

    /**
     * Gets a formatted date time hour floor
     * 9:40 AM returns 9 A.M.
     */
    public static String getDateTimeHourFloor(Context context, String dateTimeString) throws DateTimeException {
        DateTime dateTime = parseDateTime(dateTimeString);
        // parseDateTime has already thrown for malformed input, so only null or blank input
        // reaches the "" branch.
        if (dateTimeString != null && dateTime != null) {
            return getDateTimeHourFloor(context, dateTime);
        } else {
            return "";
        }
    }

    /**
     * @see #getDateTimeHourFloor(Context, String)
     */
    public static String getDateTimeHourFloor(Context context, DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }

        int hour = dateTime.getHourOfDay();
        if (DateFormat.is24HourFormat(context)) {
            return context.getString(R.string.time_section_24hour, hour);
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("a");
            // This converts the hour to 12-hour form: 0 becomes 12, 13 to 23 become 1 to 11, and 1
            // to 12 stay unchanged. So 21 gives 9, with the marker formatted by pattern "a".
            return context.getString(R.string.time_section_12hour, hour > 12 ? hour - 12 : (hour == 0 ? 12: hour), formatter.print(dateTime));
        }
    }

    /**
     * Gets a formatted datetime string from a datetime string <br />
     * The output format of the string will vary dependent on the local language and region as well
     * as the Date Time Settings of the device
     *
     * @param context The interface to Android System Resources
     * @param dateTime the datetime string to be formatted.
     * @return the formatted string, or the original string if format is unrecognized.
     * @throws DateTimeException the exception handling the input and output formats
     */
    public static String getDateTimeString(Context context, String dateTime, boolean append) throws DateTimeException {
        return getDateTimeString(context, dateTime, null, append);
    }

    /**
     * @see #getDateTimeString(Context, String, boolean)
     */
    public static String getDateTimeString(Context context, String dateTime, String outFormat, boolean append)
            throws DateTimeException {
        // The string is parsed twice, once for the date and once for the time. trim removes outer
        // whitespace, for example around an empty date or time part.
        return context.getString(R.string.datetimeformat, getDateString(context, dateTime, outFormat, append),
                                 getTimeString(context, dateTime, outFormat, append)).trim();
    }

    /**
     * Gets a formatted datetime string from a DateTime object. <br />
     * The output format of the string will vary dependent on the local language and region as well
     * as the Date Time Settings of the device
     */
    public static String getDateTimeString(Context context, DateTime dateTime, boolean append) {
        return getDateTimeString(context, dateTime, null, append);
    }

    /**
     * @see #getDateTimeString(Context, DateTime, boolean)
     */
    public static String getDateTimeString(Context context, DateTime dateTime, String outFormat, boolean append) {
        return context.getString(R.string.datetimeformat, getDateString(context, dateTime, outFormat, append),
                                 getTimeString(context, dateTime, outFormat, append)).trim();
    }

    /**
     * Gets a formatted Today or Yesterday datetime string based on the time ago of current time.
     */
    public static String getTodayYesterdayDateTimeString(Context context, String dateTime, boolean append) throws DateTimeException {
        DateTime dateTimeObject = parseDateTime(dateTime);
        if (dateTime != null && dateTimeObject != null) {
            return getTodayYesterdayDateTimeString(context, dateTimeObject, append);
        } else {
            return "";
        }
    }

    /**
     * @see #getTodayYesterdayDateTimeString(Context, String, boolean)
     */
    public static String getTodayYesterdayDateTimeString(Context context, DateTime dateTime, boolean append) {
        if (dateTime == null) {
            return "";
        }

        DateTime now = new DateTime();
        DateTime startOfDay = dateTime.withZone(now.getZone());
        // Only today, the -1 offset (yesterday) and the +1 offset (tomorrow) get a label. Any
        // other day falls back to getDateTimeString.
        if (DateTimeComparator.getDateOnlyInstance().compare(startOfDay, now) == 0) {
            // The time part comes from getTimeString, which always checks ambiguity.
            return context.getString(R.string.today_yesterday_datetime, context.getString(R.string.today), getTimeString(context, dateTime, append));
        } else {
            if (DateTimeComparator.getDateOnlyInstance().compare(startOfDay, now.minusDays(1)) == 0) {
                return context.getString(R.string.today_yesterday_datetime, context.getString(R.string.yesterday), getTimeString(context, dateTime, append));
            } else if (DateTimeComparator.getDateOnlyInstance().compare(startOfDay, now.plusDays(1)) == 0) {
                return context.getString(R.string.today_yesterday_datetime, context.getString(R.string.tomorrow), getTimeString(context, dateTime, append));
            } else {
                return getDateTimeString(context, dateTime, append);
            }
        }
    }

    /**
     * Gets a formatted time ago click string based on the time ago of current time.
     */
    public static String getTimeAgo(Context context, String dateTimeString) throws DateTimeException {
        DateTime dateTime = parseDateTime(dateTimeString);
        if (dateTimeString != null && dateTime != null) {
            return getTimeAgo(context, dateTime);
        } else {
            return "";
        }
    }

    /**
     * @see #getTimeAgo(Context, String)
     */
    public static String getTimeAgo(Context context, DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }

        DateTime now = new DateTime(DateTimeZone.UTC);
        Period period = new Period(dateTime, now);
        // Fields are checked from the one paired with years down to seconds, and only the first
        // positive one decides. When that field is exactly 1, the count is recomputed in the next
        // finer unit (Months, Weeks, Days, Hours, Minutes, Seconds). Only the seconds field uses a
        // singular label.
        if (period.getYears() > 0) {
            if (period.getYears() > 1) {
                return context.getString(R.string.timeagoformat, period.getYears(), context.getString(R.string.years));
            } else {
                return context.getString(R.string.timeagoformat, Months.monthsBetween(dateTime, now).getMonths(), context.getString(R.string.months));
            }
        } else if (period.getMonths() > 0) {
            if (period.getMonths() > 1) {
                return context.getString(R.string.timeagoformat, period.getMonths(), context.getString(R.string.months));
            } else {
                return context.getString(R.string.timeagoformat, Weeks.weeksBetween(dateTime, now).getWeeks(), context.getString(R.string.weeks));
            }
        } else if (period.getWeeks() > 0) {
            if (period.getWeeks() > 1) {
                return context.getString(R.string.timeagoformat, period.getWeeks(), context.getString(R.string.weeks));
            } else {
                return context.getString(R.string.timeagoformat, Days.daysBetween(dateTime, now).getDays(), context.getString(R.string.days));
            }
        } else if (period.getDays() > 0) {
            if (period.getDays() > 1) {
                return context.getString(R.string.timeagoformat, period.getDays(), context.getString(R.string.days));
            } else {
                return context.getString(R.string.timeagoformat, Hours.hoursBetween(dateTime, now).getHours(), context.getString(R.string.hours));
            }
        } else if (period.getHours() > 0) {
            if (period.getHours() > 1) {
                return context.getString(R.string.timeagoformat, period.getHours(), context.getString(R.string.hours));
            } else {
                return context.getString(R.string.timeagoformat, Minutes.minutesBetween(dateTime, now).getMinutes(), context.getString(R.string.minutes));
            }
        } else if (period.getMinutes() > 0) {
            if (period.getMinutes() > 1) {
                return context.getString(R.string.timeagoformat, period.getMinutes(), context.getString(R.string.minutes));
            } else {
                return context.getString(R.string.timeagoformat, Seconds.secondsBetween(dateTime, now).getSeconds(), context.getString(R.string.seconds));
            }
        } else if (period.getSeconds() > 0) {
            if (period.getSeconds() > 1) {
                return context.getString(R.string.timeagoformat, period.getSeconds(), context.getString(R.string.seconds));
            } else {
                // Singular form for one second
                return context.getString(R.string.timeagoformat, period.getSeconds(), context.getString(R.string.second));
            }
        }

        // This is reached when no checked field is positive, for example when dateTime equals now
        // or lies after it.
        return context.getString(R.string.value_default);
    }
}
