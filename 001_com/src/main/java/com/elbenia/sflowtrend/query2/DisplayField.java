package com.elbenia.sflowtrend.query2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.MetricDimension;

import java.util.Locale;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Field that has to be displayed in report.
 * <p></p>
 * Encapsulates report field, but allows to override the
 * field short name specific to the report.
 */
public class DisplayField {
    private static final String FIELD_PROPERTY = "field";
    private static final String DISPLAY_PROPERTY = "displayString";

    /** Field that has to be displayed. */
    private MetricDimension field;

    /** Display label for field. */
    private String displayString;

    public DisplayField(MetricDimension field) {
        this.field = field;
    }

    @JsonCreator
    private DisplayField(@JsonProperty("field") MetricDimension field,
                         @JsonProperty("displayString") String displayString) {
        this.field = field;
        this.displayString = displayString;
    }

    /**
     * Wraps each field with no custom label, so labels come from the field's resources.
     */
    static DisplayField[] fromFields(MetricDimension[] fields) {
        DisplayField[] result = new DisplayField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = new DisplayField(fields[i]);
        }
        return result;
    }

    /**
     * Get current field.
     * @return {@link MetricDimension} object of the field
     */
    public final MetricDimension getField() {
        return field;
    }

    /**
     * Get human-readable label for field.
     * If field was initialized with custom display string, it is displayed,
     * otherwise standard field name short label is looked up in resources.
     * @param locale the locale to use for label
     * @return label for field in specified locale
     */
    public String getDisplayString(Locale locale) {
        // A custom label set during JSON creation wins over the localized short label.
        if (displayString != null) {
            return displayString;
        } else {
            return field.getShortLabel(locale);
        }
    }

    @Override
    public String toString() {
        return field.getName() + "(" + getDisplayString(Locale.getDefault()) + ")";
    }

    /**
     * Serializer for DisplayField.
     * <p></p>
     * Application uses this custom serializer to support i18n on the server side.
     */
    public static class DisplayFieldSerializer extends StdSerializer<DisplayField> {
        /** Locale for serialization. */
        private Locale locale;

        public DisplayFieldSerializer(Locale locale) {
            super(DisplayField.class);
            this.locale = locale;
        }

        /**
         * Serialize DisplayField instance as JSON object.
         * @param displayField value to serialize
         * @param jgen generator to write serialized data
         * @param provider provider for serializers
         * @throws JacksonException if serialization fails
         */
        @Override
        public void serialize(DisplayField displayField,
                              JsonGenerator jgen,
                              SerializationContext provider)
                throws JacksonException {
            jgen.writeStartObject();
            // The field is written as its localized label, not its name.
            jgen.writeStringProperty(FIELD_PROPERTY, displayField.getField().getLabel(locale));
            // Without a locale the display string is written as JSON null instead of being looked
            // up.
            if (locale != null) {
                jgen.writeStringProperty(DISPLAY_PROPERTY, displayField.getDisplayString(locale));
            } else {
                jgen.writeStringProperty(DISPLAY_PROPERTY, null);
            }
            jgen.writeEndObject();
        }
    }
}
