package com.elbenia.sflowtrend.query2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.LocalisedDate;

import java.util.Date;

/**
 * Data struct for dealing mostly with the date range and intervals of the 
 * results in a response to a query.
 */
public class QueryMetadata {

	/**
	 * Start time, formatted as an string.
	 * 
	 */
	private static final String FROM_KEY = "from";
	
	/**
	 * End time, formatted as a string.
	 * 
	 */
	private static final String TO_KEY = "to";

	/**
	 * Localised start time.
	 */
	private static final String FORMATTED_FROM_KEY = "formattedFrom";

	/**
	 * Localised end time.
	 */
	private static final String FORMATTED_TO_KEY = "formattedTo";

	/**
	 * Interval used for the results.
	 */
	private static final String INTERVAL_KEY = "interval";
	
	
	/**
	 * Start of the first interval covered by the results.
	 */
	private static final String FIRST_INTERVAL_KEY = "firstInterval";
	
	/**
	 * End of the last interval covered by the results.
	 */
	private static final String LAST_INTERVAL_KEY = "lastInterval";
	
	/**
	 * Indicates whether updates are available for the query.
	 */
	private static final String UPDATE_AVAILABLE_KEY = "updateAvailable";

	/**
	 * Start time, formatted as an string.
	 * 
 	 * 	This is the sample date. Compare {@link #firstInterval}.
 	 * 
	 * @see #FROM_KEY
	 */
	@JsonProperty(FROM_KEY)
	private String from;
	
	/**
	 * End time, formatted as a string.
	 * 
 	 * 		Compare {@link #lastInterval}
	 * @see #TO_KEY
	 */
	@JsonProperty(TO_KEY)
	private String to;
	
	/**
	 * Localised start time.
	 * 
	 * Compare {@link #firstInterval}
	 * @see #FORMATTED_FROM_KEY
	 */
	@JsonProperty(FORMATTED_FROM_KEY)
	private LocalisedDate formattedFrom;
	
	/**
	 * Localised end time.
	 * 
 	 * 		Compare {@link #lastInterval}
	 * @see #FORMATTED_TO_KEY
	 */
	@JsonProperty(FORMATTED_TO_KEY)
	private LocalisedDate formattedTo;
	
	/**
	 * Interval size used in the results.
	 */
	@JsonProperty(INTERVAL_KEY)
	private int interval;
	
	/**
	 * End of the time range covered by the results.
	 */
	@JsonProperty(LAST_INTERVAL_KEY)
	private Date lastInterval;

	/**
	 * Start of the time range covered by the results.
	 */
	@JsonProperty(FIRST_INTERVAL_KEY)
	private Date firstInterval;
	
	/**
	 * Flag indicating whether updates are available.
	 */
	@JsonProperty(UPDATE_AVAILABLE_KEY)
	private ReportFields.Aggregation updateAvailable;
	
	/**
	 * Constructs a QueryMetadata from all stored JSON values.
	 * 
	 * @param from  {@code String} formatted start date
	 * @param to  {@code String} formatted end date
	 * @param formattedFrom  localised start date for display 
	 * 						 in the UI
	 * @param formattedTo  localised end date for display in 
	 * 					   the UI
	 * @param interval  interval length
	 * 
	 * @param firstInterval initial interval time covered by results
	 * @param lastInterval last interval time covered by results
	 * @param updateAvailable flag showing whether updates are available
	 */
	@JsonCreator
	private QueryMetadata(@JsonProperty(FROM_KEY) String from,
			 @JsonProperty(TO_KEY) String to,
			 @JsonProperty(FORMATTED_FROM_KEY) LocalisedDate formattedFrom,
       		 @JsonProperty(FORMATTED_TO_KEY) LocalisedDate formattedTo,
       		 @JsonProperty(INTERVAL_KEY) int interval,
       		 @JsonProperty(FIRST_INTERVAL_KEY) Date firstInterval,
       		 @JsonProperty(LAST_INTERVAL_KEY) Date lastInterval,
       		 @JsonProperty(UPDATE_AVAILABLE_KEY) ReportFields.Aggregation updateAvailable) {
		this.from = from;
		this.to = to;
		this.formattedFrom = formattedFrom;
		this.formattedTo = formattedTo;
		this.interval = interval;
		this.firstInterval = firstInterval;
		this.lastInterval = lastInterval;
		this.updateAvailable = updateAvailable;
	}
	
	/**
	 * Create a metadata doc for a query response.
	 * 
	 * @param firstSample		First sample provided in the response.
	 * @param lastSample		Last sample provided by the query; also used 
	 * 								as the last interval.
	 * @param intervalSecs		Interval used for summary rows.
	 * @param firstInterval		First interval covered by the results.
	 * @param updateAvailable	Flag showing whether updates are available
	 */
	QueryMetadata( Date firstSample, Date lastSample, int intervalSecs, Date firstInterval, ReportFields.Aggregation updateAvailable) {
		// The last sample doubles as the last interval. The formatted and localised strings are
		// both taken from the same sample dates.
		this(LocalServer.formatDate(firstSample), LocalServer.formatDate(lastSample),
				new LocalisedDate(firstSample, 0, 3, true, true, true),
				new LocalisedDate(lastSample, 0, 3, true, true, true),
				intervalSecs,
				firstInterval,
				lastSample,
				updateAvailable);
	}

	/**
	 * @return the formattedFrom
	 */
	public LocalisedDate getFormattedFrom() {
		return formattedFrom;
	}

	/**
	 * @return the formattedTo
	 */
	public LocalisedDate getFormattedTo() {
		return formattedTo;
	}

	/**
	 * @return the interval
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Only from, to, interval and firstInterval are printed.
	 */
	@Override
	public String toString() {
		return "QueryMetadata{" + "from = " + from + ", to = " + to + ","
				+ " interval = " + interval + ", firstInterval = " 
				+ firstInterval + "}";
	}
	
}
