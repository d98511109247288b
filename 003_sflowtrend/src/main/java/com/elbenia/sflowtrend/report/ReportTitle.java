package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Produces default and custom titles for reports.
 *
 */
public class ReportTitle {

    /**
     * Constant "start".
     */
    private static final String START_KEY = "start";

    /**
     * Constant "end".
     */
    private static final String END_KEY = "end";

    /**
     * Constant "intervalSize".
     */
    private static final String INTERVAL_SIZE_KEY = "intervalSize";

    /**
     * Constant "intervalResource".
     */
    private static final String INTERVAL_RESOURCE_KEY = "intervalResource";

    /**
     * Constant "title".
     */
    private static final String TITLE_KEY = "title";

    /**
     * Query start date or null for default.
     * @serial
     */
    @JsonProperty("start") private Date startDate = null;

    /**
     * Query end date or null for default.
     * @serial
     */
    @JsonProperty("end") private Date endDate = null;

    /**
     * Interval size in units of the interval resource.
     * @serial
     */
    @JsonProperty("intervalSize") private long intervalSize;

    /**
     * Dimension for interval size.
     * @serial
     */
    @JsonProperty("intervalResource") private ServerResource intervalResource
            = null;

    /**
     * Title override or null.
     * @serial
     */
    @JsonProperty("title") private String title = null;

    /**
     * Create title for deserialization.
     * @param startDate query or table start date
     * @param endDate query or table end date
     * @param intervalSize time interval
     * @param intervalResource time interval description
     * @param title title override
     */
    @JsonCreator
    private ReportTitle(
            @JsonProperty("start") Date startDate,
            @JsonProperty("end") Date endDate,
            @JsonProperty("intervalSize") long intervalSize,
            @JsonProperty("intervalResource")
            ServerResource intervalResource,
            @JsonProperty("title") String title) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.intervalSize = intervalSize;
        this.intervalResource = intervalResource;
        this.title = title;
    }

    /**
     * Initialize the default title generator.
     * @param startDate query or table start date
     * @param endDate query or table end date
     * @param interval ordinary interval in milliseconds
     */
    public ReportTitle(Date startDate, Date endDate, long interval) {
        this.startDate = startDate;
        this.endDate = endDate;
        // interval is in milliseconds. The unit is the largest of minute, hour or day that is not
        // larger than the interval: 300000 gives 5 minutes, 7200000 gives 2 hours, 172800000 gives
        // 2 days. Both dates must be non-null.
        long dateRange = endDate.getTime() - startDate.getTime();
        // If the range does not exceed one interval, no interval resource is set, and formatTitle
        // uses the form without an interval.
        if (dateRange > interval) {
            if (interval < 3600000L) {
                // Integer division truncates: 90000 gives 1 minute, and anything under 60000 gives
                // 0.
                this.intervalSize = interval/60000L;
                this.intervalResource = ServerResource.reportsTitleMinute;
            }
            else if (interval < 86400000L) {
                this.intervalSize = interval/3600000L;
                this.intervalResource = ServerResource.reportsTitleHour;
            }
            else {
                // 90000000 gives 1 day; the leftover hours are dropped.
                this.intervalSize = interval/86400000L;
                this.intervalResource = ServerResource.reportsTitleDay;
            }
        }
    }

    /**
     * Initialize the custom title generator.
     * @param title custom title
     */
    public ReportTitle(String title) {
        this.title = title;
    }

    /**
     * Generate a table or graph title.
     * @param loc output locale
     * @return title string
     */
    @SuppressWarnings("StringBufferMayBeStringBuilder")
    public String formatTitle(Locale loc) {
        // A custom title wins outright; dates and interval are ignored.
        if (title != null)
            return title;
        // A new formatter is built on each call, so no formatter is shared between threads. Dates
        // use medium style and times use short style.
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(
          DateFormat.MEDIUM, DateFormat.SHORT, loc);
        if (intervalResource != null) {
            return ServerResource.reportsTitleWithInterval
              .formatFor(loc, 
                dateTimeFormat.format(startDate),
                dateTimeFormat.format(endDate),
                ServerResource.reportsTitleInterval.formatFor(loc),
                intervalResource.formatFor(loc, intervalSize)
            );
        }
        else {
            return ServerResource.reportsTitleNoInterval
              .formatFor(loc, 
                dateTimeFormat.format(startDate),
                dateTimeFormat.format(endDate)
            );
        }
    }
}
