/*
 * Single descriptor for virtual memory counters: two stored slots, memory in use and its maximum,
 * plus three fields worked out on read, namely free memory and the utilisation percentages of used
 * and free memory. decode reads the two stored longs in slot order and wraps them in a record
 * bound to the single instance.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;

public class VirtMemoryCounters extends AbstractCounters {
    private final static ValueField[] MEMORY_FIELDS = {
            ValueField.vMemory, ValueField.vMemoryMax
    };
    private final static ValueField[] FREE_FIELDS = {
            ValueField.vMemoryFree, ValueField.vMemoryFreeUtil, ValueField.vMemoryUtil
    };

    private final static String NAME = "VirtMemoryCounters";
    private final static int CLASS_ID = 2102;
    /**
     * Scale turning a ratio into a fixed-point percentage with the percent unit's decimals; if
     * that unit had 2 decimals it would be 10^4, so half full gives 5000.
     */
    private final static int PERCENT_SCALE = (int) Math.round(Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals() + 2));
    /**
     * Declared after the field arrays so they are set before the constructor runs; every record is
     * created through this instance and so uses its slot index.
     */
    private final static VirtMemoryCounters INSTANCE = new VirtMemoryCounters();

    private VirtMemoryCounters() {
        super(CLASS_ID, NAME, MEMORY_FIELDS, FREE_FIELDS);
    }

    public static CountersEntry decode(SFlowDataReader dr) throws SFlowDecodeException {
        int c = 0;
        long[] record = new long[MEMORY_FIELDS.length];
        // Slots are filled in MEMORY_FIELDS order: memory first, then the maximum.
        record[c++] = dr.readLong(); // memory
        record[c++] = dr.readLong(); // memoryMax
        return INSTANCE.new VirtMemoryRecord(record);
    }

    public static VirtMemoryRecord newEmptyRecord() {
        // Its empty array serves as a template; duplicate and read on it yield records with one
        // slot per stored field.
        return INSTANCE.new VirtMemoryRecord(new long[]{});
    }

    private class VirtMemoryRecord extends CountersRecord {

        VirtMemoryRecord(long[] values) {
            super(values);
        }

        /**
         * Value times scale divided by the maximum, with 0 when the maximum is 0; for example 512
         * of 2048 at scale 10000 gives 2500.
         */
        private final long getUtilization(ValueField capacityField) throws QueryUnknownFieldException {
            long capacity = super.getValue(ValueField.vMemoryMax);
            return capacity != 0 ? (getValue(capacityField) * PERCENT_SCALE) / capacity : 0;
        }

        @Override
        public long getValue(ValueField field) throws QueryUnknownFieldException {
            switch (field) {
                case vMemoryFree:
                    // Free memory is the maximum minus memory in use; vMemoryFreeUtil goes through
                    // this case again by calling getValue.
                    return super.getValue(ValueField.vMemoryMax) - super.getValue(ValueField.vMemory);
                case vMemoryUtil:
                    return getUtilization(ValueField.vMemory);
                case vMemoryFreeUtil:
                    return getUtilization(ValueField.vMemoryFree);
                default:
                    return super.getValue(field);
            }
        }
    }
}
