/*
 * Holds either a fixed literal string or a date with format parameters, and renders it as text for
 * a locale. With a locale, LocalisedDateSerializer writes the formatted text, caching one format
 * per distinct FormatParams. Without a locale it writes a {date, formatParams} object that
 * LocalisedDateDeserializer reads back. The deserializer also accepts a plain string and keeps it
 * as a literal. toString formats with the JVM default locale, and equality looks only at the
 * literal or the date.
 */
package com.elbenia.sflowtrend.support;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ser.std.StdSerializer;

public class LocalisedDate implements Cloneable {
    /**
     * Left null when the object was built from a literal.
     */
    private Date date;
    private FormatParams formatParams;
    /**
     * When non-null, it replaces date formatting in toString, in the serializer and in equality.
     */
    private String literalValue;

    /**
     * JSON shape used when serializing without a locale, so date and format parameters round-trip
     * through the deserializer.
     */
    private static class DatePayload {
        private static final String DATE_KEY = "date";
        private static final String FORMAT_PARAMS_KEY = "formatParams";

        @JsonProperty(DATE_KEY)
        private Date date;

        @JsonProperty(FORMAT_PARAMS_KEY)
        private FormatParams formatParams;

        @JsonCreator
        private DatePayload(@JsonProperty(DATE_KEY) Date date,
                            @JsonProperty(FORMAT_PARAMS_KEY) FormatParams formatParams) {
            this.date = date;
            this.formatParams = formatParams;
        }
    }

    public LocalisedDate(Date date, int dateStyle, int timeStyle, boolean shortMonths,
                         boolean shortDays, boolean addTimezone) {
        this(date, new FormatParams(dateStyle, timeStyle, shortMonths, shortDays, addTimezone));
    }

    /**
     * Used by the deserializer to rebuild both fields directly from a payload.
     */
    private LocalisedDate(Date date, FormatParams formatParams) {
        this.date = date;
        this.formatParams = formatParams;
    }

    public LocalisedDate(String literalValue) {
        this.literalValue = literalValue;
    }

    private FormatParams getFormatParams() {
        return formatParams;
    }

    private String formatDate(DateFormat format) {
        return format.format(date);
    }

    private String localise(Locale locale) {
        if (literalValue != null) return literalValue;
        // Builds a new format on every call, unlike the serializer's cache. A literal is returned
        // for any locale, including null; a null locale is rejected only when there is a date to
        // format.
        if (locale != null) return formatParams.createFormat(locale).format(date);
        throw new NullPointerException("LocalisedDate.getLocalisedDate: null locale");
    }

    /**
     * Also serves as the key of the serializer's format cache, so equals and hashCode cover all
     * five fields.
     */
    private static class FormatParams {
        private static final String DATE_STYLE_KEY = "dateStyle";
        private static final String TIME_STYLE_KEY = "timeStyle";
        private static final String SHORT_MONTHS_KEY = "shortMonths";
        private static final String SHORT_DAYS_KEY = "shortDays";
        private static final String ADD_TIMEZONE_KEY = "addTimezone";

        @JsonProperty(DATE_STYLE_KEY)
        private int dateStyle;

        @JsonProperty(TIME_STYLE_KEY)
        private int timeStyle;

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

        FlexibleDateFormat createFormat(Locale locale) {
            return new FlexibleDateFormat(locale, dateStyle, timeStyle, shortMonths, shortDays,
                    addTimezone);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FormatParams) {
                FormatParams other = (FormatParams)o;
                return this.dateStyle == other.dateStyle && this.timeStyle == other.timeStyle &&
                            this.shortMonths == other.shortMonths && this.shortDays == other.shortDays &&
                            this.addTimezone == other.addTimezone;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Example: dateStyle 2, timeStyle 1, shortMonths true and the rest false gives 2 ^ (1
            // << 2) ^ 15 = 2 ^ 4 ^ 15 = 9. Collisions are allowed because equals decides.
            return dateStyle ^ (timeStyle << 2) ^ (shortMonths ? 15 : 0) ^
                    (shortDays ? 16 : 0) ^ (addTimezone ? 32 : 0);
        }
    }

    @SuppressWarnings("unused") // it is used, by Jackson
    public static class LocalisedDateDeserializer extends ValueDeserializer<LocalisedDate> {
        @Override
        public LocalisedDate deserialize(JsonParser jsonParser, DeserializationContext context)
                throws JacksonException {
            // An object token is read as a full date payload. Otherwise getValueAsString gives the
            // text of a scalar token, so a string or number becomes a literal. Arrays and other
            // tokens without text go to handleUnexpectedToken.
            if (jsonParser.currentToken() == JsonToken.START_OBJECT) {
                DatePayload payload = jsonParser.readValueAs(DatePayload.class);
                return new LocalisedDate(payload.date, payload.formatParams);
            }
            String literal = jsonParser.getValueAsString();
            if (literal != null)
                return new LocalisedDate(literal);
            context.handleUnexpectedToken(handledType(), jsonParser);
            return null;
        }

        @Override
        public Class<?> handledType() {
            return LocalisedDate.class;
        }
    }

    public static class LocalisedDateSerializer extends StdSerializer<LocalisedDate> {
        private Locale locale;
        /**
         * Concurrent because one serializer can serve several threads. Two threads may both build
         * a format for the same parameters, and the later put replaces the earlier one.
         */
        private Map<FormatParams, FlexibleDateFormat> formatCache = new ConcurrentHashMap<>();

        public LocalisedDateSerializer(Locale locale) {
            super(LocalisedDate.class);
            this.locale = locale;
        }

        @Override
        public void serialize(LocalisedDate value, JsonGenerator generator, SerializationContext
            context) throws JacksonException {
            if (value.literalValue != null) {
                // A literal is written as plain text, whatever the locale.
                generator.writeString(value.literalValue);
                return;
            }
            // A null locale selects the object form, keeping the raw date and parameters instead
            // of text.
            if (locale == null) {
                generator.writePOJO(new DatePayload(value.date, value.formatParams));
            } else {
                FormatParams formatParams = value.getFormatParams();
                FlexibleDateFormat format = formatCache.get(formatParams);
                if (format == null) {
                    format = formatParams.createFormat(locale);
                    formatCache.put(formatParams, format);
                }
                //
                // DateFormat makes no guarantees re thread-safety, so synchronise here
                //
                synchronized (format) {
                    generator.writeString(value.formatDate(format));
                }
            }
        }
    }

    /**
     * formatParams is not compared: two dates with the same instant but different styles are
     * equal. A literal is never equal to a date-based value.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalisedDate) {
            LocalisedDate other = (LocalisedDate)o;
            if (literalValue != null) return literalValue.equals(other.literalValue);
            return other.literalValue == null && date.equals(other.date);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike.
        if (literalValue != null) return literalValue.hashCode();
        return date.hashCode();
    }

    @Override
    public String toString() { return localise(Locale.getDefault()); }
}
