package com.brilatec.android.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Offers calendar / date operations.
 */
public class CalendarUtil {

    /** Milliseconds per day. */
    public final static long MILLISECS_PER_DAY =
            1000 * // secs
                    60 * // mins
                    60 * // hour
                    24;// days

    /** Milliseconds per hour. */
    public final static long MILLISECS_PER_HOUR =
            1000 * // secs
                    60 * // mins
                    60;// hour

    /** Milliseconds per minute. */
    public final static long MILLISECS_PER_MINUTE = 60 * 1000;

    /**
     * Gets the difference in days between two {@link Calendar} time objects.
     *
     * @param date1
     *            The start time.
     * @param date2
     *            The end time.
     * @return The difference in days, rounded to the nearest day.
     */
    public static long getDifferenceInDays(Calendar date1, Calendar date2) {
        // Adding each calendar's own zone offset compares local wall-clock times. Midnight to
        // midnight across a spring-forward day is 23 hours apart as instants but 24 hours here, so
        // it counts as exactly 1 day.
        double endTime = date2.getTimeInMillis()
                + date2.getTimeZone().getOffset(date2.getTimeInMillis());
        double startTime = date1.getTimeInMillis()
                + date1.getTimeZone().getOffset(date1.getTimeInMillis());
        // Math.round rounds halves upward: 1.5 days gives 2, and -1.5 gives -1.
        return Math.round((endTime - startTime) / (MILLISECS_PER_DAY));
    }

    /**
     * Gets the difference in hours between two {@link Calendar} time objects.
     *
     * @param date1
     *            The start time.
     * @param date2
     *            The end time.
     * @return The difference in hours.
     */
    public static double getDifferenceInHours(Calendar date1, Calendar date2) {
        double endTime = date2.getTimeInMillis()
                + date2.getTimeZone().getOffset(date2.getTimeInMillis());
        double startTime = date1.getTimeInMillis()
                + date1.getTimeZone().getOffset(date1.getTimeInMillis());
        // No rounding is applied, so 90 minutes gives 1.5 hours.
        return ((endTime - startTime) / MILLISECS_PER_HOUR);
    }

    /**
     * Gets the difference in milliseconds between two {@link Calendar} time objects.
     *
     * @param date1
     *            The start time.
     * @param date2
     *            The end time.
     * @return The difference in milliseconds.
     */
    public static long getDifferenceInMilliSeconds(Calendar date1, Calendar date2) {
        // Done in long arithmetic, so there is no loss of precision. The result is negative when
        // date2 is before date1.
        long endTime = date2.getTimeInMillis()
                + date2.getTimeZone().getOffset(date2.getTimeInMillis());
        long startTime = date1.getTimeInMillis()
                + date1.getTimeZone().getOffset(date1.getTimeInMillis());
        return endTime - startTime;
    }

    /**
     * Gets the difference in milliseconds between two {@link Date} objects.
     *
     * @param date1
     *            The start time.
     * @param date2
     *            The end time.
     * @return The difference in milliseconds.
     */
    public static long getDifferenceInMilliSeconds(Date date1, Date date2) {
        // Plain instant difference with no zone offsets. Across a DST change a calendar day is 23
        // or 25 hours here, unlike in the Calendar overloads.
        return date2.getTime() - date1.getTime();
    }

    /**
     * Gets the difference in hours between two {@link Date} objects.
     *
     * @param date1
     *            The start time.
     * @param date2
     *            The end time.
     * @return The difference in hours, rounded to the nearest hour.
     */
    public static long getDifferenceInHours(Date date1, Date date2) {
        // The divisor is cast to double so the quotient keeps its fraction for rounding; 90
        // minutes gives 2 hours, not 1.
        return Math.round(getDifferenceInMilliSeconds(date1, date2) / (double) (MILLISECS_PER_HOUR));
    }

    /**
     * Gets the difference in days between two {@link Date} objects.
     *
     * @param date1
     *            The start time.
     * @param date2
     *            The end time.
     * @return The difference in days, rounded to the nearest day.
     */
    public static long getDifferenceInDays(Date date1, Date date2) {
        return Math.round(getDifferenceInMilliSeconds(date1, date2) / (double) (MILLISECS_PER_DAY));
    }
}
