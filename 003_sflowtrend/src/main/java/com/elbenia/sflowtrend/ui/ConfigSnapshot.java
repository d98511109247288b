/*
 * Copies a FieldMetadata description into a snapshot of two time functions, key entries and link
 * triples. It also turns the entries into a flat argument list and a matching positional format
 * string. collectTargets and buildFormat walk the entries the same way, skipping null keys and
 * values, so the nth argument fills %n$s.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.FieldMetadata;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigSnapshot
{
    public static class LinkTriple
    {
        private ValueExpression first;
        private ValueExpression second;
        private ValueExpression third;

        public LinkTriple(ValueExpression first, ValueExpression second, ValueExpression third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public final ValueExpression getFirst() { return second; }
        public final ValueExpression getSecond() { return third; }
        public final ValueExpression getThird() { return first; }

        /**
         * getLinks keeps the order in which the fields are stored, so its non-null links come as
         * egress, total, ingress, unlike the getters.
         */
        public final MetricDimension[] getLinks() {
            return compact(first, second, third);
        }
    }

    public static class EntryValues extends Pair<FunctionArgument, FunctionArgument[]> {
        /**
         * A single null value means no values, and the pair then holds null; an explicit empty
         * array is kept as it is.
         */
        public EntryValues(FunctionArgument skipped, FunctionArgument... values) {
            super(skipped,
                ((values.length == 1) && (values[0] == null)) ? null : values);
        }

        public FunctionArgument getKey()
        {
            return getFirst();
        }   // Return object of first class

        public FunctionArgument[] getValues()
        {
            return getSecond();
        }   // Return object of second class

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append('(').append(getFirst()).append(',');
            // Null values print as null and others go through Arrays.toString, for example (k,[a,
            // b]).
            builder.append((null == getSecond()) ? getSecond() : Arrays.toString(getSecond()));
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Drops null elements and keeps order: (a, null, c) gives the two-element array [a, c], and
     * all nulls give an empty array.
     */
    private final static MetricDimension[] compact(MetricDimension... column)
    {
        MetricDimension[] buffer = new MetricDimension[column.length];
        int i = 0;
        for(MetricDimension elt : column) {
            if(elt != null) buffer[i++] = elt;
        }
        return Arrays.copyOf(buffer, i);
    }

    public ConfigSnapshot(FieldMetadata spec) {
        primary = spec.getTimestamp();
        secondary = spec.getFormattedTime();

        FieldMetadata.KeyField[] specEntries = spec.getKeyFields();
        entries = new EntryValues[specEntries.length];
        for(int i = 0; i < specEntries.length; i++) {
            FunctionArgument[] values = specEntries[i].getResolved();
            // Unresolved fields are wrapped as a one-null array, so EntryValues stores null values
            // for them.
            entries[i] = new EntryValues(specEntries[i].getUnresolved(), values == null ? new FunctionArgument[] { null } : values);
        }

        FieldMetadata.ValueFields[] specLinks = spec.getValueFields();
        groups = new LinkTriple[specLinks.length];
        for(int i = 0; i < specLinks.length; i++) {
            // the getters give total, ingress and egress in that order
            groups[i] = new LinkTriple(specLinks[i].getEgress(), specLinks[i].getTotal(), specLinks[i].getIngress());
        }
    }

    private AbstractTimeFunction primary;
    private AbstractTimeFunction secondary;
    private EntryValues[] entries;
    private LinkTriple[] groups;

    public final AbstractTimeFunction getPrimary() {
        return primary;
    }

    public final AbstractTimeFunction getSecondary() {
        return secondary;
    }

    public final LinkTriple[] getGroups() {
        return groups;
    }

    public final EntryValues[] getEntries()
    {
        return entries;
    }

    public final FunctionArgument[] collectTargets() {

        // Each entry adds its key first and then its non-null values; for example, key K with
        // values a, null, b followed by a key-less entry with c gives K, a, b, c.
        ArrayList<Object> output = new ArrayList<Object>();
        for(EntryValues entry : entries) {
            if(entry.getKey() != null) output.add(entry.getKey());
            if(entry.getValues() != null) {
                for(FunctionArgument dataItem : entry.getValues()) {
                    if(dataItem != null) output.add(dataItem);
                }
            }
        }
        return output.toArray(new FunctionArgument[output.size()]);
    }

    // The %n$s indices follow the order of collectTargets()
    public final String buildFormat()
    {
        StringBuilder builder = new StringBuilder();
        // Positions start at 1 because Formatter's %n$s indices are 1-based, and the key's
        // position is reserved before its values are numbered.
        int pos = 1;
        for(EntryValues entry : entries) {
            int keyPos = pos;
            // multiValues turns true at the first non-null value, so a single value is enough.
            boolean multiValues = false;
            if(entry.getKey() != null) pos++;
            if(null != entry.getValues()) {
                boolean firstField = true;
                for(FunctionArgument dataItem : entry.getValues()) {
                    if(dataItem != null) {
                        if(firstField) {
                            firstField = false;
                            multiValues = true;
                        }
                        else {
                            builder.append(",");
                        }
                        builder.append('%').append(pos++).append("$s");
                    }
                }
            }
            // The key is printed after its values, in parentheses when it has any; key K with
            // values a, b gives %2$s,%3$s(%1$s) followed by a space.
            if(entry.getKey() != null) {
                if(multiValues) {
                    builder.append('(');
                }
                builder.append('%').append(keyPos).append("$s");
                if(multiValues) {
                    builder.append(')');
                }
                builder.append(' ');
            }
            else if(null != entry.getValues() && entry.getValues().length > 0) {
                builder.append(' ');
            }
        }
        
        return builder.toString();
    }
}
