package com.elbenia.sflowtrend.support;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Toolkit SimpleDateFormat which allows the month and day of week to be
 * abbreviated while preserving localization.  This is a wrapper around
 * SimpleDateFormat and supports the same formatting and parsing behaviors.
 */
public class FlexibleDateFormat extends DateFormat {
	/**
	 * Zone formats
	 */
	static private final Pattern ZONE_PATTERN = Pattern.compile("[zZ]");

	/**
	 * Only SimpleDateFormat delegates can be adjusted; other DateFormat types are used unchanged.
	 */
	private DateFormat delegate;
	
	/**
	 * Convenience constructor
	 * 
	 * @param locale locale of the format
	 * @param dateStyle date style (e.g. <code>DateFormat.MEDIUM</code>)
	 * @param timeStyle time style (e.g. <code>DateFormat.SHORT</code>)
	 * @param abbrMonth abbreviate the month
	 * @param abbrWeekDay abbreviate the day of the week
	 * @param zone add a zone name to the time format
	 * 
	 * @throws IllegalArgumentException a date or time format wasn't specified
	 */
	public FlexibleDateFormat(Locale locale,
							  int dateStyle,
							  int timeStyle,
							  boolean abbrMonth,
							  boolean abbrWeekDay,
							  boolean zone)
	throws IllegalArgumentException {
		// Create the delegate using the locale and styles
		if (dateStyle >= 0) {
			// A negative style turns off that part, and at least one style must be 0 or greater.
			if (timeStyle >= 0) {
				delegate = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
			}
			else {
				delegate = DateFormat.getDateInstance(dateStyle, locale);
			}
		}
		else if (timeStyle >= 0) {
			delegate = DateFormat.getTimeInstance(timeStyle, locale);
		}
		else {
			throw new IllegalArgumentException(
					"FlexibleDateFormat: no date or time format specified");
		}
		// Adjust format for month and day names if necessary
		if (delegate instanceof SimpleDateFormat) {
			SimpleDateFormat simpleFormat = (SimpleDateFormat) delegate;
			if (abbrMonth || abbrWeekDay) {
				DateFormatSymbols dfs = simpleFormat.getDateFormatSymbols();
				// Full names are replaced by short ones in the symbols, so "MMMM" patterns print
				// "Jan", and parsing accepts the short form as well.
				if (abbrMonth) dfs.setMonths(dfs.getShortMonths());
				if (abbrWeekDay) dfs.setWeekdays(dfs.getShortWeekdays());
				// getDateFormatSymbols returns a copy, so the changed symbols must be set back to
				// take effect.
				simpleFormat.setDateFormatSymbols(dfs);
			}
			
			// Make sure there's a zone specifier if requested
			String pattern = simpleFormat.toPattern();
			if (zone) {
				// Any "z" or "Z" already in the pattern counts as a zone, including one inside
				// quoted literal text.
				Matcher m = ZONE_PATTERN.matcher(pattern);
				if (!m.find()) {
					simpleFormat.applyPattern(pattern + " z");
				}
			}
		}
	}
	
	/**
	 * Convenience constructor using the default locale
	 * 
	 * @param dateStyle date style (e.g. <code>DateFormat.MEDIUM</code>)
	 * @param timeStyle time style (e.g. <code>DateFormat.SHORT</code>)
	 * @param abbrMonth abbreviate the month
	 * @param abbrWeekDay abbreviate the day of the week
	 * @param zone add a zone name to the time format
	 * 
	 * @throws IllegalArgumentException a date or time format wasn't specified
	 */
	public FlexibleDateFormat(int dateStyle,
			  					int timeStyle,
			  					boolean abbrMonth,
			  					boolean abbrWeekDay,
			  					boolean zone)
	throws IllegalArgumentException {
		this(Locale.getDefault(), dateStyle, timeStyle, abbrMonth, abbrWeekDay, zone);
	}

	/**
	 * Fields inherited from DateFormat, such as the calendar and time zone, are not passed to the
	 * delegate; all formatting uses the delegate's own settings.
	 */
	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		return delegate.format(date, toAppendTo, pos);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		return delegate.parse(source, pos);
	}
}
