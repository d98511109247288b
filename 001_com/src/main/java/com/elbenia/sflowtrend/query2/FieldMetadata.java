/*
 * Describes which metric dimensions fill the columns of a query result: three time functions, two
 * metadata flags, key fields, value fields and localised ingress/egress labels. Jackson builds it
 * and its nested KeyField and ValueFields holders through the annotated creator constructors.
 * allFields flattens everything into one list in a fixed order, skipping nulls: time functions,
 * then flags, then each key's unresolved and resolved arguments, then each value's total, ingress
 * and egress. FieldMetadataSerializer writes a per-locale JSON form in which labels become plain
 * strings and the two flags are left out.
 */
package com.elbenia.sflowtrend.query2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class FieldMetadata {
    /**
     * These key constants are shared by the field annotations, the creator parameters and
     * FieldMetadataSerializer, so renaming one changes both the JSON that is read and the JSON
     * that is written.
     */
    private final static String TIMESTAMP_KEY = "timestamp";
    private final static String FORMATTED_TIME_KEY = "formattedTime";
    private final static String ISO8601_TIME_KEY = "iso8601FormattedTime";
    private final static String IS_OTHER_KEY = "isOther";
    private final static String NO_DATA_KEY = "noData";
    private final static String KEY_FIELDS_KEY = "keyFields";
    private final static String VALUE_FIELDS_KEY = "valueFields";
    private final static String INGRESS_LABEL_KEY = "ingressLabel";
    private final static String EGRESS_LABEL_KEY = "egressLabel";

    @JsonProperty(TIMESTAMP_KEY)
    private AbstractTimeFunction timestamp;

    @JsonProperty(FORMATTED_TIME_KEY)
    private AbstractTimeFunction formattedTime;

    @JsonProperty(ISO8601_TIME_KEY)
    private AbstractTimeFunction iso8601FormattedTime;

    @JsonProperty(IS_OTHER_KEY)
    private MetadataField isOther;

    @JsonProperty(NO_DATA_KEY)
    private MetadataField noData;

    @JsonProperty(KEY_FIELDS_KEY)
    private KeyField[] keyFields;

    @JsonProperty(VALUE_FIELDS_KEY)
    private ValueFields[] valueFields;

    @JsonProperty(INGRESS_LABEL_KEY)
    private LocalisedString ingressLabel;

    @JsonProperty(EGRESS_LABEL_KEY)
    private LocalisedString egressLabel;

    /**
     * One value column, given either as a single total or as an ingress/egress pair; the two short
     * constructors each fill one shape and leave the other fields null.
     */
    public static class ValueFields {
        private final static String TOTAL_KEY = "total";
        private final static String INGRESS_KEY = "ingress";
        private final static String EGRESS_KEY = "egress";

        @JsonProperty(TOTAL_KEY)
        private ValueExpression total;

        @JsonProperty(INGRESS_KEY)
        private ValueExpression ingress;

        @JsonProperty(EGRESS_KEY)
        private ValueExpression egress;

        @JsonCreator
        ValueFields(@JsonProperty(TOTAL_KEY) ValueExpression total,
                    @JsonProperty(INGRESS_KEY) ValueExpression ingress,
                    @JsonProperty(EGRESS_KEY) ValueExpression egress) {
            this.total = total;
            this.ingress = ingress;
            this.egress = egress;
        }

        ValueFields(ValueExpression total) {
            this(total, null, null);
        }

        ValueFields(ValueExpression ingress, ValueExpression egress) {
            this(null, ingress, egress);
        }

        /**
         * Appends in the order total, ingress, egress, skipping nulls, so a total-only entry adds
         * one dimension and a directional entry adds two.
         */
        private final void collectInto(List<MetricDimension> allFields) {
            addIfPresent(total, allFields);
            addIfPresent(ingress, allFields);
            addIfPresent(egress, allFields);
        }

        public final ValueExpression getTotal() {
            return total;
        }

        public final ValueExpression getIngress() {
            return ingress;
        }

        public final ValueExpression getEgress() {
            return egress;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();

            buffer.append("Value(").append(total).append(", ")
                    .append(ingress).append(", ").append(egress).append(')');

            return buffer.toString();
        }
    }

    /**
     * One key column: the argument as the query names it, plus the arguments that resolve it, with
     * filter details cached when it is an sFlow field.
     */
    public static class KeyField {
        private final static String UNRESOLVED_KEY = "unresolved";
        private final static String FILTER_COMPONENTS_KEY = "filterComponents";
        private final static String RESOLVED_KEY = "resolved";
        private final static String QUOTE_FILTER_KEY = "quoteFilter";

        @JsonProperty(UNRESOLVED_KEY)
        private FunctionArgument unresolved;

        @JsonProperty(FILTER_COMPONENTS_KEY)
        private SFlowField[] filterComponents;

        @JsonProperty(QUOTE_FILTER_KEY)
        private boolean quoteFilter;

        @JsonProperty(RESOLVED_KEY)
        private FunctionArgument[] resolved;

        @JsonCreator
        public KeyField(@JsonProperty(UNRESOLVED_KEY) FunctionArgument unresolved,
                        @JsonProperty(RESOLVED_KEY) FunctionArgument... resolved) {
            this.unresolved = unresolved;
            // Only an SFlowField supplies filter components and a quoting flag taken from its data
            // type; for any other argument type filterComponents stays null and quoteFilter stays
            // false.
            if (unresolved instanceof SFlowField) {
                this.filterComponents = ((SFlowField) unresolved).getComponents();
                this.quoteFilter = ((SFlowField) unresolved).getDataType().needsQuoting();
            }
            // keep only the non-null resolved arguments
            final FunctionArgument[] rezs = new FunctionArgument[resolved.length];
            int n = 0;
            for (FunctionArgument r : resolved) {
                if (r != null) {
                    rezs[n++] = r;
                }
            }
            // Trims the scratch array to the non-null count while keeping order, e.g. resolved (a,
            // null, b) fills rezs as [a, b, null] with n = 2, giving [a, b].
            this.resolved = new FunctionArgument[n];
            System.arraycopy(rezs, 0, this.resolved, 0, n);
        }

        private final void collectInto(List<MetricDimension> allFields) {
            addIfPresent(unresolved, allFields);
            // Adds entries without a null check because the constructor has already removed every
            // null from resolved.
            for (FunctionArgument k : resolved) {
                allFields.add(k);
            }
        }

        public final FunctionArgument getUnresolved() {
            return unresolved;
        }

        public final FunctionArgument[] getResolved() {
            return resolved;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();

            buffer.append("Key(").append(unresolved).append(',');
            if (resolved != null) {
                buffer.append(Arrays.toString(resolved));
            }
            buffer.append(')');

            return buffer.toString();
        }
    }

    /**
     * Stores both arrays as given; allFields reads their lengths, so keys and values must be
     * non-null before that method is called.
     */
    @JsonCreator
    public FieldMetadata(@JsonProperty(TIMESTAMP_KEY) AbstractTimeFunction timestamp,
                         @JsonProperty(FORMATTED_TIME_KEY) AbstractTimeFunction formattedTime,
                         @JsonProperty(ISO8601_TIME_KEY) AbstractTimeFunction iso8601FormattedTime,
                         @JsonProperty(IS_OTHER_KEY) MetadataField isOther,
                         @JsonProperty(NO_DATA_KEY) MetadataField noData,
                         @JsonProperty(KEY_FIELDS_KEY) KeyField[] keys,
                         @JsonProperty(VALUE_FIELDS_KEY) ValueFields[] values,
                         @JsonProperty(INGRESS_LABEL_KEY) LocalisedString ingressLabel,
                         @JsonProperty(EGRESS_LABEL_KEY) LocalisedString egressLabel) {
        this.timestamp = timestamp;
        this.formattedTime = formattedTime;
        this.iso8601FormattedTime = iso8601FormattedTime;
        this.isOther = isOther;
        this.noData = noData;
        this.keyFields = keys;
        this.valueFields = values;
        this.ingressLabel = ingressLabel;
        this.egressLabel = egressLabel;
    }

    /**
     * Shared by the outer class and both nested holders so that absent optional dimensions never
     * appear in the flattened list.
     */
    private final static void addIfPresent(MetricDimension field, List<MetricDimension> fields) {
        if (field != null) {
            fields.add(field);
        }
    }

    public final List<MetricDimension> allFields() {
        // Sizes the list as two plus two per key and three per value, e.g. 2 keys and 1 value give
        // 9. This is only an initial capacity, and the list grows when the five time and flag
        // fields or extra resolved arguments exceed it.
        final List<MetricDimension> allFields = new ArrayList<MetricDimension>(2 +
                keyFields.length * 2 + valueFields.length * 3);

        addIfPresent(timestamp, allFields);
        addIfPresent(formattedTime, allFields);
        addIfPresent(iso8601FormattedTime, allFields);
        addIfPresent(isOther, allFields);
        addIfPresent(noData, allFields);
        for (KeyField k : keyFields) {
            k.collectInto(allFields);
        }
        for (ValueFields v : valueFields) {
            v.collectInto(allFields);
        }

        return allFields;
    }

    public final AbstractTimeFunction getTimestamp() {
        return timestamp;
    }

    public final AbstractTimeFunction getFormattedTime() {
        return formattedTime;
    }

    public final KeyField[] getKeyFields() {
        return keyFields;
    }

    public final ValueFields[] getValueFields() {
        return valueFields;
    }

    /**
     * Returns null when no label was configured; otherwise the label resolved for the requested
     * locale.
     */
    public final String getIngressLabel(final Locale locale) {
        return this.ingressLabel != null ? this.ingressLabel.getLocalisedString(locale) : null;
    }

    public final String getEgressLabel(final Locale locale) {
        return this.egressLabel != null ? this.egressLabel.getLocalisedString(locale) : null;
    }

    @Override
    public String toString() {
        return "FieldMetadata{"
                + "timestamp = " + this.timestamp
                + ", formattedTime = " + this.formattedTime
                + ", ISO formattedTime = " + this.iso8601FormattedTime
                + ", values = " + Arrays.toString(this.valueFields)
                + ", keys = " + Arrays.toString(this.keyFields)
                + ", ingressLabel = " + this.ingressLabel
                + ", egressLabel = " + this.egressLabel
                + "}";
    }

    /**
     * Fixes one locale per instance, so each locale needs its own serializer. isOther and noData
     * are never written, and labels are written as strings for that locale instead of as
     * LocalisedString objects.
     */
    public static class FieldMetadataSerializer extends StdSerializer<FieldMetadata> {

        private Locale locale;

        public FieldMetadataSerializer(final Locale locale) {
            super(FieldMetadata.class);
            this.locale = locale;
        }

        @Override
        public void serialize(final FieldMetadata value,
                              final JsonGenerator jsonGenerator,
                              final SerializationContext provider) throws JacksonException {
            jsonGenerator.writeStartObject();

            // writePOJOProperty hands each nested object or array to whatever serializer is
            // registered for its type.
            jsonGenerator.writePOJOProperty(TIMESTAMP_KEY, value.timestamp);
            jsonGenerator.writePOJOProperty(FORMATTED_TIME_KEY, value.formattedTime);
            jsonGenerator.writePOJOProperty(ISO8601_TIME_KEY, value.iso8601FormattedTime);
            jsonGenerator.writePOJOProperty(KEY_FIELDS_KEY, value.keyFields);
            jsonGenerator.writePOJOProperty(VALUE_FIELDS_KEY, value.valueFields);
            jsonGenerator.writePOJOProperty(INGRESS_LABEL_KEY, value.getIngressLabel(this.locale));
            jsonGenerator.writePOJOProperty(EGRESS_LABEL_KEY, value.getEgressLabel(this.locale));

            jsonGenerator.writeEndObject();
        }
    }
}
