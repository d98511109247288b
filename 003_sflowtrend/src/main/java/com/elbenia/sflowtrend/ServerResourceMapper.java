/*
 * Holds the server's shared Localisation and builds Jackson ObjectMappers that read and write the
 * project's localised and metric types. The constructor sets the static bundle that ServerResource
 * reads, so it must run before any ServerResource is localised. createMapper turns off automatic
 * property detection and registers one module. That module reads metrics from their names through
 * ReportFields.parseField and writes them as labels in the given locale. The human flag decides
 * how LocalisedString is read and written.
 */
package com.elbenia.sflowtrend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.elbenia.sflowtrend.core.FormattedMessage;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.LocalisedDate;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.query2.ReportFields;

import java.io.IOException;
import java.util.Locale;

public class ServerResourceMapper {
    /**
     * Passed to Localisation as is, without a leading slash or a ".properties" suffix.
     */
    private static final String bundlePath = "resources/bundles/sFlowTrend-server";
    
    /**
     * Static and public: it is null until the first construction, and each later construction
     * replaces it for every caller.
     */
    public static Localisation bundle;
    
    public ServerResourceMapper() {
        bundle = new Localisation(bundlePath);
        // ServerResource formats through the server's localisation, which the server start makes.
        SFlowTrend.createLocalisation();
    }
    
    /**
     * Registers both a value deserializer and a map-key deserializer, so the class can be read as
     * a JSON value and as an object field name.
     */
    private static <T extends MetricDimension> void addDeserializers(SimpleModule module, Class<T> c) {
        module.addDeserializer(c, new MetricDeserializer<>(c));
        module.addKeyDeserializer(c, new MetricKeyDeserializer(c));
    }

    /**
     * Reads a metric named as the server's mapper writes it (MetricDimension.ValueTypeDeserializer on
     * the server side), accepting it only as an instance of the handled type.
     */
    private static class MetricDeserializer<T extends MetricDimension> extends JsonDeserializer<T> {
        /**
         * Kept because type erasure leaves no other way to check at run time that a parsed metric
         * is of the requested kind.
         */
        private final Class<T> type;

        MetricDeserializer(Class<T> type) {
            this.type = type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
            // For JSON null, an object or an array this gives null, and the method goes straight
            // to the unexpected-token path.
            String name = parser.getValueAsString();
            if (name != null) {
                try {
                    MetricDimension value = ReportFields.parseField(name);
                    // A name that parses to a metric of another kind is not accepted here and
                    // falls through to the unexpected-token path below.
                    if (type.isInstance(value)) return type.cast(value);
                } catch (QueryParseException e) {
                    // A parse error becomes a mapping error that keeps the parser location and the
                    // original exception as its cause.
                    throw JsonMappingException.from(parser, e.getMessage(), e);
                }
            }
            // Lets any registered problem handler supply a value, otherwise Jackson throws; the
            // cast is needed because this call returns Object.
            return (T) ctxt.handleUnexpectedToken(type, parser);
        }
    }

    private static class MetricKeyDeserializer extends KeyDeserializer {
        private final Class<?> type;

        MetricKeyDeserializer(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object deserializeKey(String name, DeserializationContext ctxt) throws IOException {
            try {
                MetricDimension value = ReportFields.parseField(name);
                // Unlike values, key parse failures are swallowed, so a malformed name and a name
                // of the wrong kind both end in handleWeirdKey.
                if (type.isInstance(value)) return value;
            } catch (QueryParseException e) { }
            return ctxt.handleWeirdKey(type, name, "not a valid value for specified field class");
        }
    }

    /** Writes a metric as its label for the mapper's locale, as a value or as a field name. */
    private static class MetricSerializer extends StdSerializer<MetricDimension> {
        private final Locale locale;
        private final boolean fieldName;

        MetricSerializer(Locale locale, boolean fieldName) {
            super(MetricDimension.class);
            this.locale = locale;
            this.fieldName = fieldName;
        }

        @Override
        public void serialize(MetricDimension value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // The key-serializer instance writes the label as an object field name, so maps keyed
            // by metrics come out keyed by label.
            if (fieldName) generator.writeFieldName(value.getLabel(locale));
            else generator.writeString(value.getLabel(locale));
        }
    }
    
    /**
     * Each call builds a new mapper and module, so the locale and human choice of one mapper never
     * affect another.
     */
    public static ObjectMapper createMapper(Locale locale, boolean human) {
        ObjectMapper mapper = new ObjectMapper();

        // The generator leaves the stream or writer passed to it open, so the caller keeps
        // ownership of it after writing.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        // Disable automatic detection of fields and accessors
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);

        // Localisation extensions
        SimpleModule module = new SimpleModule(new Version(1, 0, 0, null, "custom", "custom"));

        // Metric classes, the same set the server's mapper (SFlowTrend.createObjectMapper) registers
        addDeserializers(module, MetricDimension.class);
        // Each subtype is registered on its own, so a property declared with that exact type
        // finds a deserializer, not only one declared as MetricDimension.
        addDeserializers(module, SFlowField.class);
        addDeserializers(module, ValueField.class);
        addDeserializers(module, FunctionArgument.class);
        addDeserializers(module, ValueExpression.class);
        addDeserializers(module, AbstractTimeFunction.class);
        // Serializers go on the base type only and use the locale given to this mapper.
        module.addSerializer(MetricDimension.class, new MetricSerializer(locale, false));
        // Map keys of metric type are also written as locale labels, which the key deserializers
        // above parse back from names.
        module.addKeySerializer(MetricDimension.class, new MetricSerializer(locale, true));

        // LocalisedDate
        module.addDeserializer(LocalisedDate.class, new LocalisedDate.LocalisedDateDeserializer());
        // Dates are written for this mapper's locale but read without one.
        module.addSerializer(LocalisedDate.class, new LocalisedDate.LocalisedDateSerializer(locale));

        module.addDeserializer(FormattedMessage.class, new FormattedMessage.FormattedMessageDeserializer());
        // Formatted messages are written in this mapper's locale.
        module.addSerializer(FormattedMessage.class, new FormattedMessage.FormattedMessageSerializer(locale));
        
        // LocalisedString
        if(human) {
            // Human mode writes LocalisedString as text in the given locale.
            module.addDeserializer(LocalisedString.class, new LocalisedString.LocalisedStringDeserializer<>());
            module.addSerializer(LocalisedString.class, new LocalisedString.LocalisedStringSerializer(locale));
        } else {
            // In the other mode the deserializer is given ServerResource.class and the serializer
            // takes no locale.
            module.addDeserializer(LocalisedString.class, new LocalisedString.LocalisedStringDeserializer<>(ServerResource.class));
            module.addSerializer(LocalisedString.class, new LocalisedString.LocalisedStringSerializer());
        }
        
        // The server's own LocalisedString (the labels of its table definitions) comes as its text
        module.addDeserializer(com.elbenia.sflowtrend.support.LocalisedString.class,
                new JsonDeserializer<com.elbenia.sflowtrend.support.LocalisedString>() {
            @Override
            public com.elbenia.sflowtrend.support.LocalisedString deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                // The JSON text is wrapped as it is, with no lookup; a non-scalar token gives null
                // text.
                return new com.elbenia.sflowtrend.support.LocalisedString(parser.getValueAsString());
            }
        });

        // and its LocalisedDate (the query's first and last sample) as its text for the client's locale
        module.addDeserializer(com.elbenia.sflowtrend.support.LocalisedDate.class,
                new JsonDeserializer<com.elbenia.sflowtrend.support.LocalisedDate>() {
            @Override
            public com.elbenia.sflowtrend.support.LocalisedDate deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                // Likewise, the date is kept as the text the server sent, with no parsing.
                return new com.elbenia.sflowtrend.support.LocalisedDate(parser.getValueAsString());
            }
        });

        // The module is registered only after all its serializers and deserializers have been
        // added.
        mapper.registerModule(module);
        
        return mapper;
    }

}
