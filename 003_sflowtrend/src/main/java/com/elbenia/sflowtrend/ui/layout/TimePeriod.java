/*
 * Holds a time range given by its start and end dates plus an interval size in whole minutes,
 * along with static helpers that build hour labels, name interval sizes and align millisecond
 * timestamps to interval boundaries. The constructor checks its inputs and stores a length in
 * minutes, taken from the caller or derived from the range; getIntervalCount divides that length
 * into intervals. describe and toString format the range through one shared static formatter and
 * lock on it while they use it.
 */
package com.elbenia.sflowtrend.ui.layout;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.FlexibleDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Defines a time period by its start and end dates and its interval size.
 */
public class TimePeriod {

    /**
     * Keys are interval sizes in minutes and values are localized labels; labelForMinutes falls
     * back to the minute text for any size not listed here.
     */
    public static final HashMap<Integer, String> INTERVAL_NAMES;

    static {
        INTERVAL_NAMES = new HashMap<Integer, String>();
        INTERVAL_NAMES.put(1, Localisation.getText("time.minute", "1"));
        INTERVAL_NAMES.put(2, Localisation.getText("time.minute", "2"));
        INTERVAL_NAMES.put(5, Localisation.getText("time.minute", "5"));
        INTERVAL_NAMES.put(10, Localisation.getText("time.minute", "10"));
        INTERVAL_NAMES.put(15, Localisation.getText("time.minute", "15"));
        INTERVAL_NAMES.put(30, Localisation.getText("time.minute", "30"));
        INTERVAL_NAMES.put(60, Localisation.getText("time.hour", "1"));
        INTERVAL_NAMES.put(60 * 6, Localisation.getText("time.hour", "6"));
        INTERVAL_NAMES.put(60 * 12, Localisation.getText("time.hour", "12"));
        INTERVAL_NAMES.put(60 * 24, Localisation.getText("time.day", "1"));
    }

    /**
     * Picks a 24-hour or a 12-hour pattern from the letters in the locale's short time pattern,
     * then formats each hour of today's date in turn. The result always holds 24 labels indexed by
     * hour of day, for instance "00" to "23" with "HH", or "12 AM" to "11 PM" with "h a".
     */
    public static String[] getHourLabels() {
        String pattern;
        DateFormat localeHourFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (localeHourFormat instanceof SimpleDateFormat) {
            String localizedPattern = ((SimpleDateFormat) localeHourFormat).toLocalizedPattern();
            if (localizedPattern.contains("H")) {
                pattern = "HH";
            } else if (localizedPattern.contains("k")) {
                pattern = "kk";
            } else if (localizedPattern.contains("h")) {
                pattern = "h a";
            } else {
                pattern = "K a";
            }
        } else {
            pattern = "K a";
        }
        SimpleDateFormat hourFormat = new SimpleDateFormat(pattern);
        int intervals = 24;

        String[] labels = new String[intervals];
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < intervals; i++) {
            cal.set(Calendar.HOUR_OF_DAY, i);
            labels[i] = hourFormat.format(cal.getTime());
        }
        return labels;
    }

    /**
     * The interval is taken as a length in milliseconds. The zone offset is added first so
     * boundaries fall on local time and is then subtracted back. With offset 0, date 125000 and
     * interval 60000: (125000 + 59999) / 60000 = 3, times 60000 gives 180000; a value already on a
     * boundary stays the same.
     */
    public static long roundUp(Date date, int interval) {
        // round up to the next interval boundary in local time
        long intervalMillis = (long)interval;
        long tzoffset = TimeZone.getDefault().getOffset(date.getTime());

        return ((date.getTime() + tzoffset + intervalMillis - 1) / intervalMillis) * intervalMillis - tzoffset;

    }

    /**
     * Moves end back by the remainder of the range over the interval so that end minus start
     * becomes a whole multiple of it. With start 0, end 250000 and interval 60000 the remainder is
     * 10000, giving 240000; a range shorter than one interval returns end unchanged.
     */
    public static long alignToStart(Date start, Date end, int intervalMillis) {
        long delta = end.getTime() - start.getTime();
        if (delta < intervalMillis) {
            delta = 0;
        } else {
            delta = delta % intervalMillis;
        }
        return end.getTime() - delta;
    }

    public static String labelForMinutes(int minutes) {
        String result = INTERVAL_NAMES.get(minutes);
        if (result == null) {
            result = Localisation.getText("time.minute", String.valueOf(minutes));
        }
        return result;
    }
    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * Shared by all instances, which is why describe locks on it, since DateFormat keeps mutable
     * state while it formats.
     */
    private static DateFormat FORMATTER = new FlexibleDateFormat(0, 3, true, true, false);
    private Date start;
    private Date end;
    private int intervalMinutes;
    private int count;
    private boolean countProvided;

    /**
     * Initialize a time period.
     * 
     * @param start
     *            start of the period
     * @param end
     *            end of the period
     * @param count
     *            length of the period in minutes, used only if countProvided
     *            is <code>true</code>
     * @param intervalMinutes
     *            interval size in whole minutes
     * @param countProvided
     *            if <code>true</code> the given count is used, otherwise the
     *            minutes between start and end
     * @throws IllegalArgumentException
     *             if the start/end times are invalid or intervalMinutes is not
     *             valid.
     */
    public TimePeriod(Date start, Date end, int count,
            int intervalMinutes, boolean countProvided)
            throws IllegalArgumentException {
        // A start equal to end is accepted and gives a length of zero.
        if (start == null || end == null || start.after(end)) {
            throw new IllegalArgumentException(
                    "Invalid time period start or end time: start=" + start
                    + " end=" + end);
        }
        if (intervalMinutes <= 0) {
            throw new IllegalArgumentException(
                    "Invalid time period interval size, must be > 0: interval size="
                    + intervalMinutes);
        }
        this.start = start;
        this.end = end;
        this.intervalMinutes = intervalMinutes;
        this.countProvided = countProvided;
        if (this.countProvided) {
            this.count = count;
        } else {
            // Integer division drops partial minutes, so a 90-second range has a length of 1.
            this.count = (int) ((this.end.getTime() - this.start.getTime()) / MILLIS_PER_MINUTE);
        }
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public int getIntervalMillis() {
        return intervalMinutes * MILLIS_PER_MINUTE;
    }

    public String getIntervalLabel() {
        return labelForMinutes(intervalMinutes);
    }

    public int getIntervalCount() {
        // Counts both endpoints: a length of 60 with a 15-minute interval gives 1 + 4 = 5, and a
        // length of 0 gives 1.
        return 1 + count / intervalMinutes;
    }

    public boolean isCountProvided() {
        return countProvided;
    }

    public String describe(boolean includeIntervalSize) {
        String result;
        synchronized (FORMATTER) {
            StringBuilder b = new StringBuilder();
            b.append(FORMATTER.format(start));
            b.append(" - ");
            b.append(FORMATTER.format(end));
            if (includeIntervalSize) {
                b.append(", ");
                b.append(Localisation.getText("time.interval"));
                b.append(" = ");
                b.append(getIntervalLabel());
            }
            result = b.toString();
        }
        return result;
    }

    @Override
    public String toString() {
        return describe(true);
    }
}
