package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.http.MimeType;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A report link.
 *
 */
public class ReportLink {

    /**
     * Map of cached date formatters keyed by locale.
     */
    private static final Map<Locale, DateFormat> formatCache
        = Collections.synchronizedMap(new HashMap<Locale, DateFormat>());

    /**
     * Constant "reportId".
     */
    private static final String ID_KEY = "reportId";

    /**
     * Constant "timestamp".
     */
    private static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Constant "formattedTime".
     */
    private static final String FORMATTED_TIME_KEY = "formattedTime";

    /**
     * Constant "uri".
     */
    private static final String URI_KEY = "uri";

    /**
     * Report id.
     * @serial
     */
    @JsonProperty(ID_KEY) private String reportId;

    /**
     * Formatted time.
     * @serial
     */
    @JsonProperty(FORMATTED_TIME_KEY) private String formattedTime;

    /**
     * Time stamp.
     * @serial
     */
    @JsonProperty(TIMESTAMP_KEY) private Date timestamp;

    /**
     * Report URI.
     * @serial
     */
    @JsonProperty(URI_KEY) private URI uri = null;

    /**
     * Create report link from JSON.
     * @param reportId report id
     * @param timestamp time stamp
     * @param formattedTime formatted time
     * @param uri report URI
     */
    @JsonCreator
    private ReportLink(
            @JsonProperty(ID_KEY) String reportId,
            @JsonProperty(TIMESTAMP_KEY) Date timestamp,
            @JsonProperty(FORMATTED_TIME_KEY) String formattedTime,
            @JsonProperty(URI_KEY) URI uri)  {
        // JSON form: the formatted time is taken as stored, not recomputed from the timestamp.
        this.reportId = reportId;
        this.timestamp = timestamp;
        this.formattedTime = formattedTime;
        this.uri = uri;
    }

    /**
     * Create report link from internal data.
     * @param reportStore report store
     * @param loc report client locale
     * @param reportId report id
     * @param timestamp time stamp
     * @param mimeType output MIME type
     * @throws URISyntaxException if the report URL is invalid
     */
    ReportLink(ReportStore reportStore, Locale loc,
        String reportId, Date timestamp, MimeType mimeType)
            throws URISyntaxException  {
        this.reportId = reportId;
        this.timestamp = timestamp;
        // The report URL must parse as a URI; otherwise URISyntaxException reaches the caller.
        this.uri = new URI(reportStore.buildReportUrl(
          reportId, null, timestamp, mimeType, false
        ));
        // The get and the put are separate steps. Two threads missing together may each build a
        // formatter; the later put wins, and either is correct for its own call.
        DateFormat format = formatCache.get(loc);
        if (format == null) {
            format = DateFormat.getDateTimeInstance(
              DateFormat.MEDIUM, DateFormat.MEDIUM, loc);
            formatCache.put(loc, format);
        }
        // Once a locale is cached, every caller for it locks the same formatter.
        synchronized(format) { // DateFormat is not thread-safe
            this.formattedTime = format.format(timestamp);
        }
    }

    /**
     * Get report id.
     * @return report id
     */
    public final String getReportId() {
        return reportId;
    }

    /**
     * Get time stamp.
     * @return time stamp
     */
    public final Date getTimestamp() {
        return timestamp;
    }

    /**
     * Get formatted time.
     * @return formatted time
     */
    public final String getFormattedTime() {
        return formattedTime;
    }

    /**
     * Get report URI.
     * @return report URI
     */
    public final URI getUri() {
        return uri;
    }

    /**
     * Get the report URI as string.
     */
    @Override
    public String toString() {
        return uri.toString();
    }
}
