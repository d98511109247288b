package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Chart time period.
 */
public class ReportTimeRange {
    // JSON attribute tags.
    private static final String START_KEY            = "start";
    private static final String END_KEY              = "end";
    private static final String INTERVAL_SIZE_KEY    = "intervalSize";
    private static final String INTERVAL_RESOURCE_KEY = "intervalResource";
    private static final String TITLE_KEY             = "title";

    /**
     * The start time of the period
     */
    @JsonProperty("start")
    private Date start = null;

    /**
     * The end time of the period
     */
    @JsonProperty("end")
    private Date end = null;

    /**
     * The sampling interval, counted in the units named by {@code intervalResource}.
     */
    @JsonProperty("intervalSize")
    private long intervalSize;

    /**
     * The interval time name (as a (singular) resource token)
     */
    @JsonProperty("intervalResource")
    private ServerResource intervalResource = null;

    /**
     * An override to use as the chart title.
     */
    @JsonProperty("title")
    private String title = null;

    /**
     * constructor for Jackson to use to deserialise a ReportTimeRange from the reports store
     *
     * @param start start of the period over which report data are to be taken
     * @param end end of the period over which report data are to be taken
     * @param intervalSize sampling interval, counted in the units named by {@code intervalResource}
     * @param intervalResource resource to use when referring to the intervals in the time range
     * @param title explicit title to use for this time range
     */
    @JsonCreator
    private ReportTimeRange(@JsonProperty("start")            final Date start,
                            @JsonProperty("end")              final Date end,
                            @JsonProperty("intervalSize")     final long intervalSize,
                            @JsonProperty("intervalResource") final ServerResource intervalResource,
                            @JsonProperty("title")            final String title) {

        this.start            = start;
        this.end              = end;
        this.intervalSize     = intervalSize;
        this.intervalResource = intervalResource;
        this.title            = title;
    }

    /**
     * Creates a time period object
     * @param start start time of the report
     * @param end end time of the report
     * @param interval sampling interval of the report, in milliseconds
     */
    public ReportTimeRange(final Date start, final Date end, final long interval) {

        this.start = start;
        this.end   = end;

        // An interval is recorded only when the range is longer than one interval; otherwise
        // intervalResource stays null and the title omits the interval.
        if ((end.getTime() - start.getTime()) > interval) {
            // Picks the largest unit below the interval and truncates. For example, 300000 ms
            // gives 5 minutes, 7200000 ms gives 2 hours, and 5400000 ms gives 1 hour.
            if (interval < 3600000L) {
                intervalSize = interval / 60000L;
                intervalResource = ServerResource.reportsTitleMinute;
            } else if (interval < 86400000L) {
                intervalSize = interval / 3600000L;
                intervalResource = ServerResource.reportsTitleHour;
            } else {
                intervalSize = interval / 86400000L;
                intervalResource = ServerResource.reportsTitleDay;
            }
        }
    }

    /**
     * Creates a time period object
     * @param title label to use as a title for this time range
     */
    public ReportTimeRange(final String title) {
        // Title-only range: start and end stay null, so formatTitle must return the title before
        // touching the dates.
        this.title = title;
    }

    /**
     * An explicit title always wins; otherwise start and end must be non-null.
     */
    public String formatTitle(final Locale locale) {
        if (title != null) {
            return title;
        }

        // Medium date with short time, in the caller's locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);

        if (intervalResource != null) {
            return ServerResource.reportsTitleWithInterval.formatFor(
                    locale,
                    dateFormat.format(start),
                    dateFormat.format(end),
                    ServerResource.reportsTitleInterval.formatFor(locale),
                    intervalResource.formatFor(locale, intervalSize));
        }

        return ServerResource.reportsTitleNoInterval.formatFor(
                locale,
                dateFormat.format(start),
                dateFormat.format(end));
    }
}
