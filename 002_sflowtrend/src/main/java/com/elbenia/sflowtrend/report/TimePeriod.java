/*
 * Describes a report time range with a start, an end and an interval, built directly, from JSON or
 * from an XML element. Each time is held both as a Date and as timestamp text produced by
 * LocalServer. normalize makes a present Date overwrite its text and, when the Date is missing,
 * parses the text instead. The JSON and XML paths call normalize, but the public constructor does
 * not, so its text fields stay null.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.model.query.DateRanges;
import com.elbenia.sflowtrend.prefs.PreferencesUpdateException;
import com.elbenia.sflowtrend.prefs.XmlHelper;

import java.text.ParseException;
import java.util.Date;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class TimePeriod {
	private static final String START_KEY = "start";
	private static final String ISO_START_KEY = "isoStart";
	private static final String END_KEY = "end";
	private static final String ISO_END_KEY = "isoEnd";
	private static final String INTERVAL_KEY = "interval";
    static final String TYPE_NAME = "TimePeriod";

    private static final String STARTS_KEY = "starts";
    private static final String ENDS_KEY = "ends";
    private static final String INTERVAL_ELEMENT_KEY = "interval";

	@JsonProperty(START_KEY)
    private  Date start;

	@JsonProperty(ISO_START_KEY)
    private String isoStart;
  
	@JsonProperty(END_KEY)
    private  Date end;
   
	@JsonProperty(ISO_END_KEY)
    private String isoEnd;
    
	@JsonProperty(INTERVAL_KEY)
    private int interval;
    
    public TimePeriod(Date start, Date end, int interval) {
        this.start = start;
        this.isoStart = null;
        this.end = end;
        this.isoEnd = null;
        this.interval = interval;
    }

    /**
     * Jackson creator; when a document carries both a Date and its text, normalize keeps the Date
     * and rewrites the text from it.
     */
    @JsonCreator
    private TimePeriod(
    		@JsonProperty(START_KEY) Date start,
    		@JsonProperty(ISO_START_KEY) String isoStart,
    		@JsonProperty(END_KEY) Date end,
    		@JsonProperty(ISO_END_KEY) String isoEnd,
        	@JsonProperty(INTERVAL_KEY) int interval) {
        this.start = start;
        this.isoStart = isoStart;
        this.end = end;
        this.isoEnd = isoEnd;
        this.interval = interval;
        normalize ();
    }

    /**
     * Reads the starts, ends and interval children, with times in decimal milliseconds, so "1000"
     * becomes one second past the epoch. A missing child gives null text, which parseLong and
     * parseInt reject with NumberFormatException, so it is reported the same way as non-numeric
     * text.
     */
    TimePeriod (Element element, Namespace nameSpace) throws PreferencesUpdateException {
        if (XmlHelper.isElement(element, TYPE_NAME, nameSpace)) {
            try {
                this.start = new Date 
                              (Long.parseLong (element.getChildText(STARTS_KEY, nameSpace)));
                this.isoStart = null;
                this.end   = new Date 
                              (Long.parseLong (element.getChildText(ENDS_KEY  , nameSpace)));
                this.isoEnd = null;
                this.interval = 
                    Integer.parseInt (element.getChildText(INTERVAL_ELEMENT_KEY, nameSpace));
                normalize ();
            }catch (NumberFormatException ignored) {
                throw 
                    new PreferencesUpdateException ("CustomTimePeriod",
                                                    "CustomTimePeriod",
                                                    element.getQualifiedName (),
                                                    "illegal parameter: "+ignored);

            }
        } else {
            throw 
               new PreferencesUpdateException ("CustomTimePeriod", 
                                               "CustomTimePeriod", 
                                               element.getQualifiedName (),
                                               "missing CustomTimePeriod element");
        }
    }
    
    /**
     * Text that fails to parse is ignored: with a null start and unparseable isoStart, both stay
     * as they were, and getStart returns null.
     */
    private void normalize () {
    	if(start == null) {
    		if(isoStart != null) {
    			try {
					start = LocalServer.parseTimestamp(isoStart);
				} catch (ParseException e) {
				}
    		}
    	}
    	else {
    		isoStart = LocalServer.formatTimestamp(start);
    	}
       	if(end == null) {
    		if(isoEnd != null) {
    			try {
					end = LocalServer.parseTimestamp(isoEnd);
				} catch (ParseException e) {
				}
    		}
    	}
    	else {
    		isoEnd = LocalServer.formatTimestamp(end);
    	}
    }

    public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public int getInterval() {
		return interval;
	}

    /**
     * Passes the two Dates to DateRanges.format; either can be null if only unparseable text was
     * supplied.
     */
    String formatRange() {
        return DateRanges.format(start, end);
    }

}
