/*
 * Holds a date that is formatted per locale, or a fixed text obtained when a localised date is
 * read back from JSON. A date-form value keeps the Date with its style parameters and builds a
 * FlexibleDateFormat from those parameters for each locale it is rendered in. With a locale, the
 * serializer writes plain text, using one cached format per parameter set. Without a locale, it
 * writes a date-plus-parameters object. The deserializer turns such objects back into date form
 * and turns any string into text form.
 */
package com.elbenia.sflowtrend.prefs;

import com.elbenia.sflowtrend.support.FlexibleDateFormat;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An immutable type that can be used for dates that are supposed to be formatted
 * differently depending on the user's locale.  LocalisedDates can be serialised and
 * deserialised using Jackson.
 *
 */

public class LocalisedDate implements Cloneable {
	
	private Date date;	
	/**
	 * Null in text-form instances, where only text is set.
	 */
	private DateFormatParams formatParams;
	
	
	/* The following members are used if this date was deserialised from text. */
	private String text;
		
	/**
	 * The date and time styles are passed on to FlexibleDateFormat for each locale.
	 */
	public LocalisedDate(Date date, int dateStyle, int timeStyle, boolean shortMonths, boolean shortDays, boolean addTimezone) {
		this(date, new DateFormatParams(dateStyle, timeStyle, shortMonths, shortDays, addTimezone));
	}
	
	private LocalisedDate(Date date, DateFormatParams formatParams) {
		this.date = date;
		this.formatParams = formatParams;
	}
		
	/**
	 * Text-form constructor used by the deserializer; date and formatParams stay null, so every
	 * method below checks text first.
	 */
	private LocalisedDate(String text) {
		this.text = text;
	}
		
	private DateFormatParams getFormatParams() {
		return formatParams;
	}
	
	private String formatWith(DateFormat dateFormat) {
		return dateFormat.format(date);
	}
	
	/**
	 * The text form returns the stored text for any locale, even null. The date form builds a
	 * fresh format on every call, so repeated toString calls pay that cost each time.
	 */
	private String localise(Locale locale) {
		if(text != null)
			return text;
		else if(locale != null)
			return formatParams.createFormat(locale).format(date);
		else
			throw new NullPointerException("LocalisedDate.getLocalisedDate: null locale");
	}
	
        /**
         * Equality looks only at the text or the date. Two date-form values with the same Date but
         * different styles are equal, and a text-form value never equals a date-form one.
         */
        @Override
	public boolean equals(Object o) {
		if(o instanceof LocalisedDate) {
			LocalisedDate localisedDate = (LocalisedDate)o;
			if(text != null)
				return text.equals(localisedDate.text);
			else
				return localisedDate.text == null && date.equals(localisedDate.date);
		} else
			return false;
	}

        @Override
	public int hashCode() {
		if(text != null)
			return text.hashCode();
		else
			return date.hashCode();
	}

        @Override
	public String toString() {
		return localise(Locale.getDefault());
	}	
	
	/* This inner class encapsulates the parameters that determine how
	 * the date should be formatted. */
	
	private static class DateFormatParams {
		private static final String DATE_STYLE_KEY	= "dateStyle";
		private static final String TIME_STYLE_KEY	= "timeStyle";
		private static final String SHORT_MONTHS_KEY	= "shortMonths";
		private static final String SHORT_DAYS_KEY	= "shortDays";
		private static final String ADD_TIMEZONE_KEY	= "addTimezone";
		
		@JsonProperty(DATE_STYLE_KEY)
		private int		dateStyle;
		@JsonProperty(TIME_STYLE_KEY)
		private int		timeStyle;
		@JsonProperty(SHORT_MONTHS_KEY)
		private boolean	shortMonths;
		@JsonProperty(SHORT_DAYS_KEY)
		private boolean	shortDays;
		@JsonProperty(ADD_TIMEZONE_KEY)
		private boolean	addTimezone;
		
		@JsonCreator
		DateFormatParams(@JsonProperty(DATE_STYLE_KEY)				int dateStyle,
						 @JsonProperty(TIME_STYLE_KEY)				int timeStyle,
						 @JsonProperty(SHORT_MONTHS_KEY)			boolean shortMonths,
						 @JsonProperty(SHORT_DAYS_KEY)				boolean shortDays,
						 @JsonProperty(ADD_TIMEZONE_KEY)			boolean addTimezone)
		{
			this.dateStyle		= dateStyle; this.timeStyle		= timeStyle; this.shortMonths	= shortMonths; this.shortDays = shortDays; this.addTimezone	= addTimezone;
		}

		FlexibleDateFormat createFormat(Locale locale) {
			return new FlexibleDateFormat(locale, dateStyle, timeStyle, shortMonths, shortDays, addTimezone);
		}
		
        @Override
		public boolean equals(Object o) {
			if(o instanceof DateFormatParams) {
				DateFormatParams fp = (DateFormatParams)o;
				return dateStyle == fp.dateStyle && timeStyle == fp.timeStyle &&
					   shortMonths == fp.shortMonths && shortDays == fp.shortDays &&
					   addTimezone == fp.addTimezone;
			} else
				return false;
		}

        @Override
		public int hashCode() {
			// Example: dateStyle 1, timeStyle 2 and only shortDays true give 1 ^ 8 ^ 0x10 = 25.
			// The 0xF for shortMonths overlaps the low style bits, so some distinct parameter sets
			// share a hash; equals still tells them apart.
			return	dateStyle ^ (timeStyle << 2) ^ (shortMonths ? 0xF : 0x0) ^
					(shortDays ? 0x10 : 0x0) ^ (addTimezone ? 0x20 : 0x0);
		}
		
	}
	
	/* LocalisedDates can be serialised to:
	 * 
	 * 	- text, if the locale is specified
	 *  - objects containing the date and formatting parameters in the universal format,
	 *  	which can be serialised/deserialised losslessly, if the locale is not specified.
	 * 
	 */

	public static class LocalisedDateSerializer extends StdSerializer<LocalisedDate> {
		private Locale locale;
		/**
		 * Keys are DateFormatParams, so values with equal styles share one format. The map belongs
		 * to this serializer instance, and entries are never removed.
		 */
		private Map<DateFormatParams, FlexibleDateFormat> formatCache = new ConcurrentHashMap<>();
		
		public LocalisedDateSerializer(Locale locale) {
			super(LocalisedDate.class);
			this.locale = locale;
		}

                @Override
		public void serialize(LocalisedDate value, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
			// Text-form values are written unchanged, whatever the serializer's locale.
			if(value.text != null)
				generator.writeString(value.text);
			else if(locale == null)
				/* Generate data containing the universal date and formatting parameters. */
				generator.writeObject(new LocalisedDateData(value.date, value.formatParams));
			else {
				/* Generate text using a cached format */
				DateFormatParams key		= value.getFormatParams();
				FlexibleDateFormat format	= formatCache.get(key);
				// Two threads that miss at once may each build a format. The later put replaces
				// the earlier one, and each thread still formats with the one it built.
				if(format == null) {
					format = key.createFormat(locale);
					formatCache.put(key, format);
				}
				// The cached format is shared by all threads using this serializer, so formatting
				// is serialised on it.
				synchronized(format) {
					generator.writeString(value.formatWith(format));
				}
			}
		}
	}
	
	
	/* Deserialise data or text to a LocalisedDate. */
	
	public static class LocalisedDateDeserializer extends JsonDeserializer<LocalisedDate> {
		
                @Override
		public LocalisedDate deserialize(JsonParser parser, DeserializationContext context) throws IOException,
				JsonProcessingException {
			// An object token is read as LocalisedDateData, which restores the date form with its
			// parameters; this matches what a serializer without a locale writes.
			if(parser.getCurrentToken() == JsonToken.START_OBJECT) {
				LocalisedDateData data = parser.readValueAs(LocalisedDateData.class);
				return new LocalisedDate(data.date, data.formatParams);
			} else {
				// Any other token with a string value, such as localised text written by a
				// serializer with a locale, becomes a text-form date that no longer reformats per
				// locale.
				String text = parser.getValueAsString();
				if(text != null)
					return new LocalisedDate(text);
				else {
					context.handleUnexpectedToken(handledType(), parser);	// raises exception
					return null;
				}
			}
		}
		
                @Override
		public Class<?> handledType() {
			return LocalisedDate.class;
		}
		
	}
	
	/**
	 * JSON shape of the locale-free form: an object with "date" and "formatParams" fields, the
	 * latter holding the five style properties.
	 */
	private static class LocalisedDateData {
		private static final String DATE_KEY			= "date";
		private static final String FORMAT_PARAMS_KEY	= "formatParams";
		
		@JsonProperty(DATE_KEY)
		private Date date;
		@JsonProperty(FORMAT_PARAMS_KEY)
		private DateFormatParams formatParams;
		
		@JsonCreator
		private LocalisedDateData(@JsonProperty(DATE_KEY)			Date date,
							 	  @JsonProperty(FORMAT_PARAMS_KEY)	DateFormatParams formatParams)
		{
			this.date = date; this.formatParams = formatParams;
		}
	}
	
}
