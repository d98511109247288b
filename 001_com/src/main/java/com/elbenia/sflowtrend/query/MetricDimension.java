/*
 * Describes a report field that can act as a metric or dimension, and supplies Jackson hooks for
 * moving such fields through JSON. Values and map keys are read as field names and resolved by
 * ReportFields.parseField. The result is accepted only when it is an instance of the class the
 * deserializer was built for. Serializers write a field's locale label, either as a string value
 * or as a property name.
 */
package com.elbenia.sflowtrend.query;

import java.util.Locale;
import java.util.Set;

import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.query2.QueryParseException;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DatabindException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.KeyDeserializer;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ser.std.StdSerializer;

public interface MetricDimension {
    public boolean isSummary();
    public boolean isAggregate();
    public boolean isCumulative();
    public boolean isRate();
    public boolean isFunction();
    public String getName();
    public String getLabel(Locale locale);
    public String getShortLabel(Locale locale);
    public Set<SFlowField> getKeys();


    /**
     * Generic over the target class, so one implementation serves several MetricDimension
     * subtypes; the class given is both the instance check and the handledType result.
     */
    public static class ValueTypeDeserializer<T extends MetricDimension> extends ValueDeserializer<T> {
        private Class<T> type;

        public ValueTypeDeserializer(Class<T> type) {
            this.type = type;
        }

        @Override
        public T deserialize(JsonParser parser, DeserializationContext deserializationContext) throws JacksonException {
            String fieldName = parser.getValueAsString();

            if(fieldName != null) {
                try {
                    MetricDimension metricDimension = ReportFields.parseField(fieldName);
                    if(type.isInstance(metricDimension))
                        return (T) metricDimension;
                } catch(QueryParseException qex) {
                    // The parse error is rethrown as its inner ParseFailure bound to this parser,
                    // so it reaches Jackson with the parser attached.
                    throw qex.new ParseFailure(parser);
                }
            }
            // Reached for null text and for a field that parses to a different MetricDimension
            // type; the return below runs only if the handler does not throw.
            deserializationContext.handleUnexpectedToken(type,parser);
            return null;
        }

        public Class<T> handledType() {
            return type;
        }
    }

    public static class ValueKeyDeserializer<T> extends KeyDeserializer {
        private Class<T> type;

        public ValueKeyDeserializer(Class<T> type) {
            this.type = type;
        }

        @Override
        public T deserializeKey(String s, DeserializationContext deserializationContext) throws DatabindException {
            try {
                MetricDimension metricDimension = ReportFields.parseField(s);
                if(type.isInstance(metricDimension))
                    return (T) metricDimension;
            } catch(QueryParseException qex) {}

            // Parse errors are dropped here, so an unparseable key and a key of the wrong type
            // both end in this same key exception.
            throw deserializationContext.weirdKeyException(type, s,
                    "not a valid value for specified field class");
        }
    }

    public static class LocaleValueSerializer extends StdSerializer<MetricDimension> {
        private Locale locale;

        public LocaleValueSerializer(Locale locale) {
            super(MetricDimension.class);
            this.locale = locale;
        }

        @Override
        public void serialize(MetricDimension value, JsonGenerator gen, SerializationContext provider)
                throws JacksonException {
            gen.writeString(value.getLabel(locale));
        }
    }

    public static class LocaleNameSerializer extends StdSerializer<MetricDimension> {
        private Locale locale;

        public LocaleNameSerializer(Locale locale) {
            super(MetricDimension.class);
            this.locale = locale;
        }

        @Override
        public void serialize(MetricDimension value, JsonGenerator gen, SerializationContext provider)
                throws JacksonException {
            // writeName emits the label as an object property name, so this serializer suits map
            // keys, while LocaleValueSerializer writes it as a value.
            gen.writeName(value.getLabel(locale));
        }
    }
}
