package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.RowVisitor;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.database.query.function.AbstractLongValueFunction;
import com.elbenia.sflowtrend.database.query.function.Accumulator;
import com.elbenia.sflowtrend.database.query.function.AccumulatorFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps between counter fields and the value data for a given row or set of ValueFields.
 */
public class ValueMapper {
    /**
     * counterIndex and fieldIndex give each counter and accumulator function its slot in the
     * arrays of every Value, so all Values made by one mapper share the same layout.
     */
    private Set<ValueField> counters;
    private Map<ValueField, Integer> counterIndex = new EnumMap<ValueField, Integer>(ValueField.class);
    private Map<AccumulatorFunction, Integer> fieldIndex = new HashMap<AccumulatorFunction, Integer>();
    private ValueField[] counterArray;
    private AccumulatorFunction[] fieldArray;
    private AccumulatorFunction[] derivedFields;
    private Filterable valueScale;
    private boolean hasSampleCounter = false;

    /**
     * Constructs a new instance for the given counters and accumulator functions.
     * @param counters the raw counter fields to track.
     * @param valueFields the accumulator functions to track.
     * @param valueScale the value scale
     */
    public ValueMapper(Set<ValueField> counters, Set<AccumulatorFunction> valueFields, Filterable valueScale) {
        int i = 0;
        int j = 0;

        this.valueScale = valueScale;
        this.counters = counters;
        this.counterArray = new ValueField[counters.size()];
        this.fieldArray = new AccumulatorFunction[valueFields.size()];
        for (ValueField c : counters) {
            this.counterIndex.put(c, i);
            this.counterArray[i++] = c;
            // Set when any counter aggregates by sample count; merge then needs numSamples from
            // both sides.
            this.hasSampleCounter |= c.getUnit().getBaseUnit().isMean();
        }
        for (AccumulatorFunction f : valueFields) {
            this.fieldIndex.put(f, j);
            this.fieldArray[j++] = f;
        }
        // The arrays are trimmed to the number of entries actually stored. Both arrays were sized
        // from the same sets, so this normally leaves them unchanged.
        this.counterArray = Arrays.copyOf(this.counterArray, i);
        this.fieldArray = Arrays.copyOf(this.fieldArray, j);
        deriveFields();
    }

    /**
     * Derives the accumulator functions used to build each value's accumulators.
     */
    void deriveFields() {
        this.derivedFields = new AccumulatorFunction[this.fieldArray.length];
        for (int i = 0; i < this.fieldArray.length; i++) {
            this.derivedFields[i] = this.fieldArray[i].normalize();
        }
    }

    /**
     * Constructs a new value for the given key using the provided data source.
     *
     * @param row the current row.
     * @param valueSource the data source for value data.
     * @param ignoreNulls if true, then ignore null fields when constructing value ; if false
     * throw an exception
     * @return a new value instance.
     * @throws QueryUnknownFieldException if an unknown value field is encountered
     *  and <code>ignoreNulls</code> is false
     */
    public Counter newValue(Cursor row, ValueSource valueSource, boolean ignoreNulls)
            throws QueryUnknownFieldException {
        // Directions other than ingress and egress fall through to an undirected value that reads
        // all fields.
        switch (valueSource.getDirectionFor(this.valueScale)) {
            case ingress:
                return new Value(row, valueSource, true, ignoreNulls);
            case egress:
                return new Value(row, valueSource, false, ignoreNulls);
        }
        return new Value(row, valueSource, ignoreNulls);
    }

    /**
     * Constructs a new value for the given key using the provided data source,
     * reading either the ingress or the egress fields.
     *
     * @param row the current row.
     * @param valueSource the data source for value data.
     * @param ingressOnly if true, treat egress fields as zero; otherwise treat ingress fields as zero
     * @param ignoreNulls if true, then ignore null fields when constructing value ; if false
     * throw an exception
     * @return a new value instance.
     * @throws QueryUnknownFieldException if an unknown value field is encountered
     *  and <code>ignoreNulls</code> is false
     */
    public Counter newValueChecked(Cursor row, ValueSource valueSource,
                                   boolean ingressOnly, boolean ignoreNulls)
            throws QueryUnknownFieldException {
        return new Value(row, valueSource, ingressOnly, ignoreNulls);
    }

    /**
     * The counter and accumulator values of a single row.
     */
    private class Value implements Counter, RowVisitor {
        private static final int INITIAL_CAPACITY_FACTOR = 16;
        private long[] counters;
        private Accumulator[] accumulators;
        private long duration;

        private final static double LOWER_RATIO = 0.99;
        private final static double UPPER_RATIO = 1.01;

        private Value(Cursor row, ValueSource v,
                      boolean ignoreNulls) throws QueryUnknownFieldException {
            // The copy is consumed as fields are read, and whatever is left over marks counters
            // the row could not supply. EnumSet.copyOf needs the counter set to be non-empty
            // unless it is itself an EnumSet.
            Set<ValueField> toRead = EnumSet.copyOf(ValueMapper.this.counters);
            int i = 0;
            this.counters = new long[counterArray.length];
            this.accumulators = new Accumulator[fieldArray.length];

            row.readFields(toRead, v, this);

            if (!ignoreNulls && !toRead.isEmpty()) {
                ValueField field = toRead.iterator().next();
                throw new QueryUnknownFieldException("DBValueMapper.Value", "Value", field);
            }

            int length = derivedFields.length;
            for (i = 0; i < length; i++) {
                accumulators[i] = derivedFields[i].newAccumulator(v, row);
            }
        }

        private Value(Cursor row, ValueSource v,
                      boolean ingressOnly, boolean ignoreNulls) throws QueryUnknownFieldException {
            Set<ValueField> toRead = EnumSet.copyOf(ValueMapper.this.counters);
            this.counters = new long[counterArray.length];
            this.accumulators = new Accumulator[fieldArray.length];

            // Fields in the unwanted direction are read as zero rather than left missing.
            row.readDirectedFields(toRead, v, this, ingressOnly);

            if (!ignoreNulls && !toRead.isEmpty()) {
                ValueField field = toRead.iterator().next();
                throw new QueryUnknownFieldException("DBValueMapper.Value", "Value", field);
            }

            int length = derivedFields.length;
            for (int i = 0; i < length; i++) {
                this.accumulators[i] = derivedFields[i].newAccumulatorFor(v, row, ingressOnly);
            }
        }

        /**
         * Adds the contents of the given Value to this instance.
         *
         * @param o the instance whose values are added to this one.
         */
        @Override
        public void merge(Counter o) {
            long n1 = 0;
            long n2 = 0;

            // Counters of any other class are ignored without notice. Both Values must come from
            // the same mapper so their slots line up.
            if (o instanceof Value) {
                long[] c = ((Value) o).counters;
                Accumulator[] a = ((Value) o).accumulators;
                int length = counterArray.length;

                if (hasSampleCounter) {
                    try {
                        // Sample counts are read before any counter is combined, so the weights
                        // come from the values as they were before this merge.
                        n1 = getRawField(ValueField.numSamples, null);
                        n2 = o.getRawField(ValueField.numSamples, null);
                    } catch (QueryUnknownFieldException e) {
                        Debugger.reportInternalError("DBValueMapper.add", e);
                    }
                }

                for (int i = 0; i < length; i++) {
                    // Each counter is combined by its unit's aggregation rule, using n1 and n2 as
                    // sample weights. These weights stay 0 when no counter uses sample counts.
                    this.counters[i] = counterArray[i].getUnit().getBaseUnit().add(this.counters[i], c[i], n1, n2);
                }

                int al = fieldArray.length;
                for (int i = 0; i < al; i++) {
                    accumulators[i].add(a[i]);
                }
            }
        }

        /**
         * Sets all raw values in this instance to the given value.
         *
         * @param val the value to be placed into all raw value fields in this instance.
         */
        @Override
        public void setDoubleValue(double val) {
            int length = counterArray.length;
            for (int i = 0; i < length; i++) {
                counters[i] = counterArray[i].getUnit().getBaseUnit().scale(counters[i], val);
            }

            length = fieldArray.length;
            for (int i = 0; i < length; i++) {
                accumulators[i].scale(val);
            }
        }

        /**
         * Clones this instance.
         *
         * @return a copy of this instance.
         */
        @Override
        public Value clone() {
            Value c = null;
            try {
                c = (Value) super.clone();
                // Arrays and accumulators are copied so that a later merge into the clone leaves
                // this instance untouched. If cloning fails, the error is reported and null is
                // returned.
                c.counters = counters.clone();
                c.accumulators = new Accumulator[accumulators.length];
                for (int i = 0; i < accumulators.length; i++) {
                    c.accumulators[i] = accumulators[i].clone();
                }
            } catch (CloneNotSupportedException e) {
                Debugger.reportInternalError("DBValueMapper.Value.clone", e);
            }
            return c;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getValueFor(ValueExpression field)
                throws QueryUnknownFieldException {
            long v = 0;
            // Functions are either computed from this value or taken from their accumulator.
            // Plain counters are converted over the stored duration.
            if (field.isFunction()) {
                if (field.isLongValued()) {
                    v = ((AbstractLongValueFunction) field).evaluateLong(this);
                } else {
                    Integer i = fieldIndex.get(field);
                    if (i != null) {
                        v = accumulators[i.intValue()].percentOf(duration);
                    } else {
                        throw new QueryUnknownFieldException("DBValueMapper.Value",
                                "getFieldOverDuration", field);
                    }
                }
            } else {
                Integer i = counterIndex.get(field);
                if (i != null) {
                    v = field.getUnit().getBaseUnit().getValueOverDuration(counters[i.intValue()], duration);
                } else {
                    throw new QueryUnknownFieldException("DBValueMapper.Value",
                            "getField", field);
                }
            }
            return v;
        }

        /**
         * Returns a raw field value.
         *
         * @param field the field to retrieve, must be within the original specification for this instance.
         * @param v Value Source for any external field values
         * @return the raw field value.
         * @throws QueryUnknownFieldException if the specified field was not defined for this mapper instance.
         */
        @Override
        public long getRawField(ValueField field, ValueSource v) throws QueryUnknownFieldException {
            Integer i = counterIndex.get(field);
            if (i != null) {
                return counters[i.intValue()];
            } else {
                throw new QueryUnknownFieldException("DBValueMapper.Value",
                        "getField", field);
            }
        }

        /**
         * Returns 0 for a known counter whose direction is the one being excluded. Otherwise it
         * falls back to getRawField, which throws for unknown fields.
         */
        private long fieldOrZero(ValueField field, ValueSource v, boolean ingressOnly) throws QueryUnknownFieldException {
            if (counterIndex.containsKey(field)) {
                if ((ingressOnly && (field.getDirection() == ValueField.Direction.egress)) ||
                        (!ingressOnly && (field.getDirection() == ValueField.Direction.ingress))) {
                    return 0;
                }
            }
            return getRawField(field, v);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<ValueField> getCounterFields() {
            return ValueMapper.this.counters;
        }

        /**
         * Queries for the value of each of the specified fields.
         *
         * @param valueFields   The set of value fields to read.
         * @param valueSource ValueSource to query for name/value pairs
         * @param rowVisitor the visitor instance to receive the values
         * @throws QueryUnknownFieldException if any field in the given
         *  set was not defined as part of the construction of this instance.
         */
        @Override
        public void readFields(Set<ValueField> valueFields,
                                    ValueSource valueSource,
                                    RowVisitor rowVisitor) throws QueryUnknownFieldException {
            for (ValueField f : valueFields) {
                if (ValueMapper.this.counters.contains(f)) {
                    rowVisitor.visit(f, getRawField(f, valueSource));
                }
            }
            // Fields handled here are removed from the caller's set, so whatever remains tells the
            // caller which fields are still unread.
            valueFields.removeAll(ValueMapper.this.counters);
        }

        /**
         * Queries for the value of each of the specified fields, reading either
         * the ingress or the egress field values.
         *
         * @param valueFields the set of value fields to read.
         * @param valueSource ValueSource to query for name/value pairs
         * @param rowVisitor the visitor instance to receive the values
         * @param ingressOnly if true, then any egress field values will have a value of
         * zero; otherwise any ingress field values will
         * @throws QueryUnknownFieldException if any field in the given
         *  set was not defined as part of the construction of this instance.
         */
        @Override
        public void readDirectedFields(Set<ValueField> valueFields,
                                   ValueSource valueSource,
                                   RowVisitor rowVisitor,
                                   boolean ingressOnly) throws QueryUnknownFieldException {
            for (ValueField f : valueFields) {
                if (ValueMapper.this.counters.contains(f)) {
                    rowVisitor.visit(f, fieldOrZero(f, valueSource, ingressOnly));
                }
            }
            valueFields.removeAll(ValueMapper.this.counters);
        }

        /**
         * Sets a value for the given field.
         *
         * @param field the field to set, must have been a part of the original specification for this instance.
         * @param val the value for the field.
         * @throws QueryUnknownFieldException if an unknown field was specified.
         */
        @Override
        public void visit(ValueField field, long val) throws QueryUnknownFieldException {
            Integer i = counterIndex.get(field);
            if (i != null) {
                counters[i.intValue()] = val;
            } else {
                throw new QueryUnknownFieldException("DBValueMapper.Value",
                        "setField", field);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCompatibleWith(Counter o) {
            // Two values are compatible when every counter and accumulator is within 1% of the
            // other's, i.e. the ratio lies in [0.99, 1.01]. For example 100 and 101 give about
            // 0.990, which passes. A zero denominator gives an infinite or NaN ratio, and neither
            // passes the range test.
            boolean compatible = false;

            if (o instanceof Value) {
                Value v = (Value) o;
                double d;

                compatible = true;

                for (int i = 0; i < counters.length; i++) {
                    d = counters[i] / (double) v.counters[i];
                    if (d < LOWER_RATIO || d > UPPER_RATIO) {
                        compatible = false;
                        break;
                    }
                }

                for (int i = 0; i < accumulators.length; i++) {
                    // This side's duration is used for both accumulators, so the ratio compares
                    // them over the same span.
                    d = ((double) accumulators[i].percentOf(duration)) / ((double) v.accumulators[i].percentOf(duration));
                    if (d < LOWER_RATIO || d > UPPER_RATIO) {
                        compatible = false;
                        break;
                    }
                }
            }
            return compatible;
        }

        /**
         * The long value of a Value is its duration, which getValueFor and valueOver use to scale
         * their results.
         */
        @Override
        public long getLongValue() {
            return duration;
        }

        @Override
        public void setLongValue(long duration) {
            this.duration = duration;
        }

        /**
         * Returns a string representation of this instance.
         *
         * @return a string representation.
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(counters.length * INITIAL_CAPACITY_FACTOR);

            b.append("Value(");

            boolean first = true;
            for (int i = 0; i < counters.length; i++) {
                if (first) {
                    first = false;
                } else {
                    b.append(", ");
                }
                b.append(counterArray[i] + " = " + counters[i]);
            }
            for (int i = 0; i < accumulators.length; i++) {
                if (first) {
                    first = false;
                } else {
                    b.append(", ");
                }
                b.append(fieldArray[i] + " = " + accumulators[i]);
            }

            b.append(')');

            return b.toString();
        }

        @Override
        public Counter copy() {
            return this.clone();
        }
    }
}
