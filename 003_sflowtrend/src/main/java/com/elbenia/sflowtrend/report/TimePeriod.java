package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.query2.ReportFields;

import java.text.ParseException;
import java.util.Date;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A time period for a scheduled report.
 *
 */
public class TimePeriod {

    /**
     * Constant "start".
     */
    private static final String START_KEY = "start";

    /**
     * Constant "isoStart".
     */
    private static final String ISO_START_KEY = "isoStart";

    /**
     * Constant "end".
     */
    private static final String END_KEY = "end";

    /**
     * Constant "isoEnd".
     */
    private static final String ISO_END_KEY = "isoEnd";

    /**
     * Constant "interval".
     */
    private static final String INTERVAL_KEY = "interval";

    /**
     * Constant "TimePeriod".
     */
    static final String TAG_NAME = "TimePeriod";

    /**
     * Constant "starts".
     */
    private static final String STARTS_TAG = "starts";

    /**
     * Constant "ends".
     */
    private static final String ENDS_TAG = "ends";

    /**
     * Constant "interval".
     */
    private static final String INTERVAL_TAG = "interval";

    /**
     * Start of the time period.
     * @serial
     */
    @JsonProperty("start") private Date start;

    /**
     * Start of the time period.
     * @serial
     */
    @JsonProperty("isoStart") private String isoStart;

    /**
     * End of the time period.
     * @serial
     */
    @JsonProperty("end") private Date end;

    /**
     * End of the time period.
     * @serial
     */
    @JsonProperty("isoEnd") private String isoEnd;

    /**
     * Chart time interval.
     * @serial
     */
    @JsonProperty("interval") private int interval;

    /**
     * Intialize time period; Java API.
     * @param start time period start
     * @param end time period end
     * @param interval chart time interval
     */
    public TimePeriod(Date start, Date end, int interval) {
        // Unlike the JSON and XML forms, this does not call syncDates, so isoStart and isoEnd stay
        // null.
        this.start = start;
        this.isoStart = null;
        this.end = end;
        this.isoEnd = null;
        this.interval = interval;
    }

    /**
     * Intialize time period; JSON API.
     * @param start time period start
     * @param isoStart time period start ISO format
     * @param end time period end
     * @param isoEnd time period end ISO format
     * @param interval chart time interval
     */
    @JsonCreator
    private TimePeriod(
            @JsonProperty("start") Date start,
            @JsonProperty("isoStart") String isoStart,
            @JsonProperty("end") Date end,
            @JsonProperty("isoEnd") String isoEnd,
            @JsonProperty("interval") int interval) {
        this.start = start;
        this.isoStart = isoStart;
        this.end  = end;
        this.isoEnd = isoEnd;
        this.interval = interval;
        // Fills whichever form is missing. When a Date is given, the ISO string is regenerated
        // from it and any supplied string is replaced.
        syncDates();
    }

    /**
     * Initialize time period from XML.
     * @param element time period element
     * @param ns SFlowTrend namespace
     * @throws IllegalNodeException if invalid markup
     */
    TimePeriod(Element element, Namespace ns)
            throws IllegalNodeException {
        // starts, ends and interval are required children. A missing child yields a null text,
        // which the parse methods reject with NumberFormatException, so it surfaces as
        // IllegalNodeException.
        if (XmlUtil.isNamed(element, TAG_NAME, ns)) {
            try {
                // Times are stored as decimal epoch milliseconds.
                this.start = new Date(Long.parseLong(element.getChildText(
                  STARTS_TAG, ns)));
                this.isoStart = null;
                this.end = new Date(Long.parseLong(element.getChildText(
                  ENDS_TAG, ns)));
                this.isoEnd = null;
                this.interval = Integer.parseInt(element.getChildText(
                  INTERVAL_TAG, ns));
                // Both dates are set by this point, so this only derives the ISO strings.
                syncDates();
            }
            catch (NumberFormatException e) {
                throw new IllegalNodeException("CustomTimePeriod",
                        "CustomTimePeriod",
                        element.getQualifiedName(),
                        "illegal parameter: " + e);
            }
        } 
        else {
            throw new IllegalNodeException("CustomTimePeriod",
                    "CustomTimePeriod",
                    element.getQualifiedName(),
                    "missing CustomTimePeriod element");
        }
    }

    /**
     * Fill in missing dates or ISO strings from each other.
     */
    private void syncDates() {
        // An unparseable ISO string leaves the date null with no error raised. Callers must allow
        // getStart or getEnd to return null.
        if (start == null) {
            if (isoStart != null) {
                try {
                    start = LocalServer.parseDate(isoStart);
                }
                catch (ParseException e) {
                    // leave start unset
                }
            }
        }
        else
            isoStart = LocalServer.formatDate(start);
        // Same rule as the start: a Date overrides the string, and an unparseable string leaves
        // end null.
        if (end == null) {
            if (isoEnd != null) {
                try {
                    end = LocalServer.parseDate(isoEnd);
                }
                catch (ParseException e) {
                    // leave end unset
                }
            }
        }
        else
            isoEnd = LocalServer.formatDate(end);
    }

    /**
     * Get start date.
     * @return start date
     */
    public Date getStart() {
        return start;
    }

    /**
     * Get end date.
     * @return end date
     */
    public Date getEnd() {
        return end;
    }

    /**
     * Get interval.
     * @return interval
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Describe the time period.
     * @return description
     */
    String describe() {
        return ReportFields.formatPeriod(start, end);
    }
}
