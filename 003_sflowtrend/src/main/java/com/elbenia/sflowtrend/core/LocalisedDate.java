package com.elbenia.sflowtrend.core;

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

//
// A Date localisation wrapper that formats the date as needed using the input locale. The date
// can optionally have flags that affect its formatting.
//

public class LocalisedDate implements Cloneable {

    // abstract date
    private Date date;

    // formatting parameters
    private FormatParams formatParams;

    // optional literal string for when message is not to be localised
    private String literal;

    //
    // Construct a localisable Date with the given format styles and flags.
    //

    public LocalisedDate(Date date, int dateMask, int timeMask, boolean shortMonths, boolean shortDays,
                         boolean addTimezone) {
        // Stores the style masks as given; they are interpreted by FlexibleDateFormat.
        this(date, new FormatParams(dateMask, timeMask, shortMonths, shortDays, addTimezone));
    }

    //
    // Create a LocalisedDate with the given Date and format parameters. Internal use only.
    //

    private LocalisedDate(Date date, FormatParams formatParams) {
        this.date = date;
        this.formatParams = formatParams;
    }

    //
    // Create a LocalisedDate with the given literal. Internal use only.
    //

    private LocalisedDate(String literal) {
        this.literal = literal;
    }

    //
    // Return our DateFormat parameters. Internal use only.
    //

    private FormatParams getFormatParams() {
        return formatParams;
    }

    //
    // Return ourself formatted with the given DateFormat. Internal use only.
    //

    private String format(DateFormat dateFormat) {
        return dateFormat.format(date);
    }

    //
    // Return this Date formatted to the input locale.
    //

    private String getLocalisedDate(Locale locale) {
        // A literal date, obtained from deserialising a plain string, bypasses locale formatting.
        if (literal != null)
            return literal;
        else if (locale != null)
            return formatParams.toDateFormat(locale).format(date);
        else
            // null exception to enhance the error message
            throw new NullPointerException("LocalisedDate.getLocalisedDate: null locale");
    }

    // standard override
    public boolean equals(Object o) {
        if (o instanceof LocalisedDate) {
            LocalisedDate other = (LocalisedDate) o;

            // Equality and hashing ignore formatParams, so the same instant with different formats
            // compares equal.
            return literal != null?
                        literal.equals(other.literal) :
                        other.literal == null && date.equals(other.date);
        } else
            return false;
    }

    // standard override
    public int hashCode() {
        return literal != null? literal.hashCode() : date.hashCode();
    }

    // standard override
    public String toString() {
        return getLocalisedDate(Locale.getDefault());
    }

    //
    // Date format parameters.
    //

    private static class FormatParams {
        // JSON keys
        private static final String DATE_STYLE_KEY = "dateStyle";
        private static final String TIME_STYLE_KEY = "timeStyle";
        private static final String SHORT_MONTHS_KEY = "shortMonths";
        private static final String SHORT_DAYS_KEY = "shortDays";
        private static final String ADD_TIMEZONE_KEY = "addTimezone";

        // date/time parts to display
        @JsonProperty(DATE_STYLE_KEY)
        private int dateStyle;
        @JsonProperty(TIME_STYLE_KEY)
        private int timeStyle;

        // date component formatting flags
        @JsonProperty(SHORT_MONTHS_KEY)
        private boolean shortMonths;
        @JsonProperty(SHORT_DAYS_KEY)
        private boolean shortDays;
        @JsonProperty(ADD_TIMEZONE_KEY)
        private boolean addTimezone;

        @JsonCreator
        FormatParams(@JsonProperty(DATE_STYLE_KEY) int dateStyle,
                     @JsonProperty(TIME_STYLE_KEY) int timeStyle,
                     @JsonProperty(SHORT_MONTHS_KEY) boolean shortMonths,
                     @JsonProperty(SHORT_DAYS_KEY) boolean shortDays,
                     @JsonProperty(ADD_TIMEZONE_KEY) boolean addTimezone) {
            this.dateStyle = dateStyle;
            this.timeStyle = timeStyle;
            this.shortMonths = shortMonths;
            this.shortDays = shortDays;
            this.addTimezone = addTimezone;

        }

        //
        // Construct a DateFormat instance with our format parameters and the given locale.
        //

        FlexibleDateFormat toDateFormat(Locale locale) {
            return new FlexibleDateFormat(locale, dateStyle, timeStyle, shortMonths, shortDays, addTimezone);
        }

        // standard overrides
        public boolean equals(Object o) {
            if (o instanceof FormatParams) {
                FormatParams other = (FormatParams) o;

                return dateStyle == other.dateStyle &&
                                timeStyle == other.timeStyle &&
                                shortMonths == other.shortMonths &&
                                shortDays == other.shortDays &&
                                addTimezone == other.addTimezone;
            } else
                return false;
        }

        public int hashCode() {
            // The 0xF flag for shortMonths overlaps the style bits, so different parameter sets
            // can share a hash; equals still tells them apart.
            return dateStyle ^ (timeStyle << 2) ^ (shortMonths? 0xF : 0) ^
                        (shortDays? 0x10 : 0) ^ (addTimezone? 0x20 : 0);
        }

    }

    //
    // JSON serializer for LocalisedDate
    //
    public static class LocalisedDateSerializer extends StdSerializer<LocalisedDate> {
        // serialization locale
        private Locale locale;

        // cache of DateFormats by format parameters
        private Map<FormatParams,FlexibleDateFormat> formatCache =
                    new ConcurrentHashMap<FormatParams,FlexibleDateFormat>();

        public LocalisedDateSerializer(Locale locale) {
            super(LocalisedDate.class);
            this.locale = locale;
        }

        @Override
        public void serialize(LocalisedDate value, JsonGenerator generator,
                              SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            // With a null locale the raw date and its format parameters are written, so the value
            // can be restored exactly through the START_OBJECT branch of the deserializer.
            if (value.literal != null)
                generator.writeString(value.literal);
            else if (locale == null)
                // unlocalised - write out the date and format params
                generator.writeObject(new DateParams(value.date, value.formatParams));
            else {
                // localised date
                FormatParams formatParams = value.getFormatParams();

                // look for a pre-build formatter for this date and time; if don't find one,
                // create it and save it for future use
                FlexibleDateFormat format = formatCache.get(formatParams);
                // The check and the insert are not atomic, so two threads may each build a
                // formatter; the last one stored wins, and both produce the same output.
                if (format == null) {
                    format = formatParams.toDateFormat(locale);
                    formatCache.put(formatParams, format);
                }

                // DateFormat isn't thread-safe, so synchronise on the shared formatter
                synchronized (format) {
                    generator.writeString(value.format(format));
                }
            }
        }

    }

    //
    // JSON deserializer for LocalisedDate
    //
    public static class LocalisedDateDeserializer extends JsonDeserializer<LocalisedDate> {

        @Override
        public LocalisedDate deserialize(JsonParser parser, DeserializationContext context)
                throws IOException, JsonProcessingException {
            // An object token is the unlocalised form; any scalar is taken as an already formatted
            // literal.
            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                // date/time and format params
                DateParams dateParams = parser.readValueAs(DateParams.class);

                return new LocalisedDate(dateParams.date, dateParams.formatParams);
            } else {
                String valueAsString = parser.getValueAsString();

                if (valueAsString != null)
                    // just deserialize as literal message
                    return new LocalisedDate(valueAsString);
                else {
                    context.handleUnexpectedToken(handledType(), parser);

                    // should never get here
                    return null;
                }
            }
        }

        @Override
        public Class<?> handledType() {
            return LocalisedDate.class;
        }

    }

    //
    // Serialized form of an unlocalised LocalisedDate: the date and its format parameters.
    //

    private static class DateParams {

        // object JSON keys
        private static final String DATE_KEY = "date";
        private static final String FORMAT_PARAMS_KEY = "formatParams";

        // object parameters
        @JsonProperty(DATE_KEY)
        private Date date;
        @JsonProperty(FORMAT_PARAMS_KEY)
        private FormatParams formatParams;

        @JsonCreator
        private DateParams(@JsonProperty(DATE_KEY) Date date,
                           @JsonProperty(FORMAT_PARAMS_KEY) FormatParams formatParams) {
            this.date = date;
            this.formatParams = formatParams;
        }

    }

}
