package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.text.ParseException;
import java.util.Date;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The Class CustomTimePeriod stores the start, end and interval of a
 * user-specified time period.
 */
public class CustomTimePeriod {
    private static final String START_KEY = "start";
    private static final String ISO_START_KEY= "isoStart";
    private static final String END_KEY= "end";
    private static final String ISO_END_KEY= "isoEnd";
    private static final String INTERVAL_KEY= "interval";
    static final String TIME_PERIOD_ELEMENT= "TimePeriod";
    private static final String STARTS_ELEMENT= "starts";
    private static final String ENDS_ELEMENT= "ends";
    private static final String INTERVAL_ELEMENT= "interval";

    /**
     * Each date is carried in JSON both as a Date and as an ISO string, so a client can send
     * either form.
     */
    @JsonProperty(START_KEY) private Date start;
    @JsonProperty(ISO_START_KEY) private String isoStart;
    @JsonProperty(END_KEY) private Date end;
    @JsonProperty(ISO_END_KEY) private String isoEnd;
    @JsonProperty(INTERVAL_KEY) private int interval;

    /**
     * Create a time period definition for a report. This specifies the start and
     * end time for which the report should be run and the interval of the samples.
     *
     * @param start    the start date
     * @param end      the end date
     * @param interval the interval between samples
     */
    public CustomTimePeriod(Date start, Date end, int interval) {
        // This constructor does not call syncDatesAndStrings, so isoStart and isoEnd stay null
        // here.
        this.start= start;
        this.isoStart= null;
        this.end= end;
        this.isoEnd= null;
        this.interval= interval;
    }
    
    /**
     * Jackson entry point. Either the Date or the ISO string of each bound may be present, and the
     * sync below fills in the other one.
     */
    @JsonCreator
    private CustomTimePeriod(@JsonProperty(START_KEY) Date start, @JsonProperty(ISO_START_KEY) String isoStart, 
                             @JsonProperty(END_KEY) Date end, @JsonProperty(ISO_END_KEY) String isoEnd,
                             @JsonProperty(INTERVAL_KEY) int interval) {
        this.start= start;
        this.isoStart= isoStart;
        this.end= end;
        this.isoEnd= isoEnd;
        this.interval= interval;
        syncDatesAndStrings();
    }

    /**
     * Create a time period definition for a report from its DOM.
     *
     * @param element the time period element to examine
     * @param namespace the default namespace for the document
     * @throws IllegalNodeException the illegal node exception
     */
    CustomTimePeriod(Element element, Namespace namespace) throws IllegalNodeException {
        // starts and ends hold epoch milliseconds. A missing or non-numeric child makes parseLong
        // or parseInt throw NumberFormatException, which is reported as IllegalNodeException.
        if (XmlUtil.isNamed(element, TIME_PERIOD_ELEMENT, namespace)) {
            try {
                long time= Long.parseLong(element.getChildText(STARTS_ELEMENT, namespace));
                this.start= new Date(time);
                this.isoStart= null;
                time= Long.parseLong(element.getChildText(ENDS_ELEMENT, namespace));
                this.end= new Date(time);
                this.isoEnd= null;
                this.interval= Integer.parseInt(element.getChildText(INTERVAL_ELEMENT, namespace));
                syncDatesAndStrings();
            } catch (NumberFormatException nx) {
                throw new IllegalNodeException("CustomTimePeriod", "CustomTimePeriod", element.getQualifiedName(), 
                                               "illegal parameter: " + nx);
            }
        } else {
            throw new IllegalNodeException("CustomTimePeriod", "CustomTimePeriod", element.getQualifiedName(), "missing CustomTimePeriod element");
        }
    }

	/**
	 * When a Date is present it wins, and its ISO string is rewritten from it. A null Date is
	 * parsed from its string if there is one. An unparsable string leaves the Date null without an
	 * error, and if both are null both stay null.
	 */
	private void syncDatesAndStrings() {
		if (start == null) {
			if (isoStart != null) {
				try {
					start= LocalServer.parseDate(isoStart);
				} catch (ParseException ignored) { }
			}
		} else {
			isoStart= LocalServer.formatDate(start);
		}
		if (end == null) {
			if (isoEnd != null) {
				try {
					end= LocalServer.parseDate(isoEnd);
				} catch (ParseException ignored) { }
			}
		} else { 
			isoEnd= LocalServer.formatDate(end);
		}
	}

    /**
     * Return the start of the custom period.
     *
     * @return the start date
     */
    public Date getStart() {
        return start;
    }

    /**
     * Return the end of the custom period.
     *
     * @return the end date
     */
    public Date getEnd() {
        return end;
    }

    /**
     * Return the interval to use between the samples.
     *
     * @return the sampling interval
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Format the start and end date into a string that describes the period.
     * 
     * @return the String that describes the custom time period
     */
    String describe() {
        // start or end may be null here if neither form was supplied or parsing failed.
        return ReportFields.formatPeriod(start, end);
    }

}
