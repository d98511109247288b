package com.elbenia.sflowtrend.query;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date that always lies on a whole minute. The constructors round down to the minute;
 * ceilingOf rounds up. Days and hours are those of the local time zone.
 */
public class MinuteDate extends Date {

    private static final long serialVersionUID = 1L;
    /**
     * 60000, an int; HOUR_MILLIS is a long so that multiples of it need no cast.
     */
    private static final int MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60L * MINUTE_MILLIS;

    /**
     * The current minute.
     */
    public MinuteDate() {
        this(System.currentTimeMillis());
    }

    /**
     * The minute that holds the given time.
     */
    public MinuteDate(long time) {
        super(floor(time));
    }

    /**
     * The minute that holds the given date.
     */
    public MinuteDate(Date date) {
        this(date.getTime());
    }

    private static long floor(long time) {
        // floorDiv rounds negative times down as well: -1 ms gives -60000, where plain division
        // would give 0.
        return Math.floorDiv(time, MINUTE_MILLIS) * MINUTE_MILLIS;
    }

    /**
     * The number of milliseconds in a minute.
     */
    public static int minuteMillis() {
        return MINUTE_MILLIS;
    }

    /**
     * The first whole minute at or after the given date.
     */
    public static MinuteDate ceilingOf(Date date) {
        MinuteDate result = new MinuteDate(date);
        // Only a date that is not already on a minute moves up: 12:05:00 stays, 12:05:01 becomes
        // 12:06:00.
        if (result.getTime() < date.getTime()) {
            result.nextMinute();
        }
        return result;
    }

    /**
     * Formats a date as UTC, e.g. "2024-01-31T12:05:00Z".
     */
    public static String formatUtc(Date date) {
        if (date == null) {
            return "null";
        }
        // SimpleDateFormat is not thread-safe, so a new one is made on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Changes this instance; any holder of the same reference sees the new time.
     */
    public void nextMinute() {
        setTime(getTime() + MINUTE_MILLIS);
    }

    public void decrementMinute() {
        setTime(getTime() - MINUTE_MILLIS);
    }

    /**
     * Adds exactly 60 minutes, unlike addDay, which follows the local calendar and so can add 23
     * or 25 hours across a daylight-saving change.
     */
    public void addHour() {
        setTime(getTime() + HOUR_MILLIS);
    }

    public void addDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        setTime(calendar.getTimeInMillis());
    }

    public void truncateToHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setTime(calendar.getTimeInMillis());
    }

    public void truncateToDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setTime(calendar.getTimeInMillis());
    }
}
