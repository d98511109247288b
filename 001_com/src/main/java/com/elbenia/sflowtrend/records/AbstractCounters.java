/*
 * Describes one kind of counter record as a fixed, ordered list of stored fields, with an inner
 * record class that holds one long per field in that order. The constructor builds a field-to-slot
 * index and a reported field set that also includes extra fields with no slot, which subclasses
 * answer by overriding getValue. Each record reads its slots through the creating descriptor,
 * folds deltas between two snapshots into its own values using each field's base unit, and
 * serializes as a class id followed by the slots in order. Every constructed descriptor adds its
 * fields to one shared static set.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.RowVisitor;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCounters {

    /**
     * Rough character count per value, used only to presize the builder in toString.
     */
    private final static int ENTRY_SIZE_HINT = 16;
    /**
     * Union of the reported fields of every descriptor constructed so far; constructors only add
     * to it.
     */
    private static Set<ValueField> ALL_COUNTERS = EnumSet.<ValueField>noneOf(ValueField.class);

    protected static Logger log = Logger.getLogger("com.elbenia.sflowtrend.sflow");

    private int classId;
    private String name;
    private ValueField[] counters;
    /**
     * Slot of each stored field in a record's values array; if a field appears twice in counters,
     * the later position wins.
     */
    private Map<ValueField, Integer> indexByCounter = new EnumMap<ValueField, Integer>(ValueField.class);
    /**
     * Stored fields plus the extra fields; extra fields have no slot, so the base getValue throws
     * for them unless a subclass handles them.
     */
    private Set<ValueField> counterSet;

    protected AbstractCounters(int classId, String name, ValueField[] counters, ValueField[] extraCounters) {
        this.classId = classId;
        this.name = name;
        this.counters = counters;

        for (int i = 0; i < counters.length; i++) {
            indexByCounter.put(counters[i], i);
        }
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not itself
        // an EnumSet, because it cannot find the element type, so the empty case needs its own
        // branch.
        if (!indexByCounter.keySet().isEmpty()) {
            counterSet = EnumSet.<ValueField>copyOf(indexByCounter.keySet());
        } else {
            counterSet = EnumSet.<ValueField>noneOf(ValueField.class);
        }
        counterSet.addAll(Arrays.asList(extraCounters));

        ALL_COUNTERS.addAll(counterSet);
    }

    /**
     * Inner class, so each record reads the counters, index, name and classId of the descriptor
     * instance that created it.
     */
    protected class CountersRecord implements CountersEntry {
        /**
         * Parallel to counters by slot; a record may be built with a shorter array, as
         * appendDescription allows for.
         */
        private long[] values;

        protected CountersRecord(long[] values) {
            this.values = values;
            // The level check keeps toString from building the whole description when FINEST
            // logging is off.
            if (log.isLoggable(Level.FINEST)) {
                log.finest(
                        "AbstractCountersRecordFactory.AbstractCountersRecordFactory: decoded: " + toString());
            }
        }

        /**
         * Shallow copy: the clone shares the values array until something replaces it, as
         * duplicate does; if cloning is refused, the error is reported and null is returned.
         */
        @Override
        public CountersRecord clone() {
            CountersRecord clone = null;
            try {
                clone = (CountersRecord) super.clone();
            } catch (CloneNotSupportedException ex) {
                Debugger.reportInternalError("AbstractCountersRecordFactory.Record.clone", ex);
            }
            return clone;
        }

        @Override
        public long getValue(ValueField field) throws QueryUnknownFieldException {
            // Only stored fields have an index, so any other field, including the extra fields,
            // lands in the exception branch.
            Integer index = indexByCounter.get(field);
            if (index != null) {
                return values[index];
            } else {
                throw new QueryUnknownFieldException("AbstractCountersRecordFactory.Record", "getField",
                        field);
            }
        }

        @Override
        public boolean isDirty() {
            return false;
        }

        /**
         * Zeroes a field whose direction opposes the requested one, for example an egress field
         * when ingress is true; fields with any other direction pass through getValue.
         */
        private long getDirectionalCounter(ValueField field, boolean ingress)
                throws QueryUnknownFieldException {
            if (ingress && field.getDirection() == ValueField.Direction.egress
                    || !ingress && field.getDirection() == ValueField.Direction.ingress) return 0;
            else return getValue(field);
        }

        /**
         * The source is ignored; values come straight from the slots.
         */
        @Override
        public long getRawField(ValueField field, ValueSource source)
                throws QueryUnknownFieldException {
            return getValue(field);
        }

        @Override
        public Set<ValueField> getCounterFields() {
            return counterSet;
        }

        @Override
        public boolean hasValue(ValueField field) {
            return counterSet.contains(field);
        }

        /**
         * Visits each field that is both reported here and requested, then removes those fields
         * from the caller's set so later handlers see only the fields still unanswered.
         */
        @Override
        public void readFields(Set<ValueField> interestedIn, ValueSource source, RowVisitor visitor)
                throws QueryUnknownFieldException {
            // Copying counterSet works even when it is empty, because it is always an EnumSet.
            Set<ValueField> subset = EnumSet.<ValueField>copyOf(counterSet);
            subset.retainAll(interestedIn);
            for (ValueField field : subset) {
                visitor.visit(field, getRawField(field, source));
            }
            interestedIn.removeAll(subset);
        }

        /**
         * Same as readFields, but each value passes through the direction check first.
         */
        @Override
        public void readDirectedFields(Set<ValueField> interestedIn, ValueSource source,
                RowVisitor visitor, boolean ingress) throws QueryUnknownFieldException {
            Set<ValueField> subset = EnumSet.<ValueField>copyOf(counterSet);
            subset.retainAll(interestedIn);
            for (ValueField field : subset) {
                visitor.visit(field, getDirectionalCounter(field, ingress));
            }
            interestedIn.removeAll(subset);
        }

        @Override
        public Object getSource() {
            return null; // no value to get
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public ValueSource getEntryKey(AggregatorSpec spec) {
            return null; // no key to get
        }

        @Override
        public Table<ValueSource, CounterRecord> getDbTable(AggregatorSpec spec) {
            return null; // no table to get
        }

        @Override
        public AbstractDatasrcDescriptor getDescriptor() {
            return null; // no descriptor to get
        }

        /**
         * Gives a copy with a fresh zeroed array of one slot per stored field, whatever the length
         * of this record's own array.
         */
        @Override
        public CountersRecord duplicate() {
            CountersRecord dupe = clone();
            dupe.values = new long[counters.length];
            return dupe;
        }

        /**
         * For each slot, combines this value with the change from oldValue to newValue using that
         * field's base unit; if either snapshot is another entry type, nothing changes. Both
         * snapshots need at least counters.length slots.
         */
        @Override
        public void accumulate(CountersEntry oldValue, CountersEntry newValue) {
            if (oldValue instanceof CountersRecord && newValue instanceof CountersRecord) {
                long[] oldRecord = ((CountersRecord) oldValue).values;
                long[] newRecord = ((CountersRecord) newValue).values;
                int l = counters.length;
                for (int i = 0; i < l; i++) {
                    values[i] =
                            counters[i].getUnit().getBaseUnit().addDelta(values[i], oldRecord[i],
                                    newRecord[i]);
                }
            }
        }

        /**
         * Like accumulate, but the base unit scales each slot's change by weight before adding it.
         */
        @Override
        public void accumulateWeighted(CountersEntry oldValue, CountersEntry newValue, double weight) {
            if (oldValue instanceof CountersRecord && newValue instanceof CountersRecord) {
                long[] oldRecord = ((CountersRecord) oldValue).values;
                long[] newRecord = ((CountersRecord) newValue).values;
                int l = counters.length;
                for (int i = 0; i < l; i++) {
                    values[i] =
                            counters[i].getUnit().getBaseUnit().addProportionalDelta(values[i],
                                    oldRecord[i], newRecord[i], weight);
                }
            }
        }

        /**
         * True only when every stored slot is zero; for example {0, 0} gives true and {0, 5} gives
         * false.
         */
        @Override
        public boolean isCounterValid() {
            int l = counters.length;
            for (int i = 0; i < l; i++) {
                if (values[i] != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The id is checked only when assertions are on; slots are filled in counters order into a
         * zeroed duplicate, which must match the order write uses.
         */
        @Override
        public CountersRecord read(ByteBuffer buffer, int id, PersistentLoader<CounterRecord> loader)
                throws BufferUnderflowException {
            assert id == classId : "AbstractCountersRecordFactory.Record.loadFrom: unknown classID "
                    + id;
            CountersRecord dupe = duplicate();
            int l = counters.length;
            for (int i = 0; i < l; i++) {
                dupe.values[i] = counters[i].getUnit().getBaseUnit().loadFrom(buffer);
            }
            return dupe;
        }

        @Override
        public void write(DataOutput output) throws IOException {
            // The class id goes first so a loader can pick the record type back before the slots
            // are read.
            PersistentLoader.writeId(output, this);
            int l = counters.length;
            for (int i = 0; i < l; i++) {
                counters[i].getUnit().getBaseUnit().writeTo(output, values[i]);
            }
        }

        @Override
        public int classId() {
            return classId;
        }

        @Override
        public void validate(PersistentLoader<CounterRecord> loader) throws IllegalClassIDException {
            // Registers this record with the loader under the descriptor's class id.
            loader.register(this, classId);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CountersRecord) {
                CountersRecord other = (CountersRecord) obj;
                // Equal only with the same class id and identical values element by element, so
                // records from different descriptors sharing a class id can still match.
                return classId == other.classId() && Arrays.equals(values, other.values);
            } else return false;
        }

        @Override
        public int hashCode() {
            // Built from the same class id and array contents as equals, so equal records share a
            // hash.
            return classId ^ Arrays.hashCode(values);
        }

        @Override
        public StringBuilder appendDescription(StringBuilder description) {
            description.append(name).append(" {\n");
            int l = counters.length;
            for (int i = 0; i < l; i++) {
                description.append("    ").append(counters[i]).append(" = ");
                // A slot beyond the array prints '?'; an empty-array record prints '?' for every
                // stored field.
                if (i < values.length) {
                    description.append(values[i]);
                } else {
                    description.append('?');
                }
                if (i < l - 1) {
                    description.append(",\n");
                } else {
                    description.append('\n');
                }
            }
            description.append("}\n");
            return description;
        }

        @Override
        public String toString() {
            StringBuilder description = new StringBuilder(values.length * ENTRY_SIZE_HINT);
            appendDescription(description);
            return description.toString();
        }
    }
}
