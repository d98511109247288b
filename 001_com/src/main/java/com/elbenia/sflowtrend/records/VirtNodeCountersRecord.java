/*
 * Decodes the virtual node counter block into five stored values and derives three memory fields
 * on demand. read fills the values in the order of CPU_MEM_COUNTERS. The inner Counters class
 * computes the MEM_UTIL_COUNTERS fields from stored total and free memory and passes every other
 * field to the base record.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;

public class VirtNodeCountersRecord extends AbstractCounters {
    private static final ValueField[] CPU_MEM_COUNTERS = {
        ValueField.vNodeCpuSpeed,
        ValueField.vNodeCpuNum,
        ValueField.vNodeMemTotal,
        ValueField.vNodeMemFree,
        ValueField.virtualDomains
    };
    
    private static final ValueField[] MEM_UTIL_COUNTERS = {
        ValueField.vNodeMemFreeUtil,
        ValueField.vNodeMemUsed,
        ValueField.vNodeMemUsedUtil
    };

    private static final String NAME = "VirtNodeCounters";
    private static final int CLASS_ID = 2100;

    // Memory utilisation scaling
    private static final int MEM_SCALE = (int)Math.round(Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals() + 2));

    private static final VirtNodeCountersRecord INSTANCE = new VirtNodeCountersRecord();

    private VirtNodeCountersRecord() {
        super(CLASS_ID, NAME, CPU_MEM_COUNTERS, MEM_UTIL_COUNTERS);
    }

    public static CountersEntry read(SFlowDataReader is) throws SFlowDecodeException {
        final long[] values = new long[CPU_MEM_COUNTERS.length];
        int i = 0;
        // The order must match CPU_MEM_COUNTERS; the two memory values are 64-bit reads and the
        // rest are unsigned 32-bit.
        values[i++] = is.readUnsignedInt(); // vNodeCpuSpeed
        values[i++] = is.readUnsignedInt(); // vNodeCpuNum
        values[i++] = is.readLong();        // vNodeMemTotal
        values[i++] = is.readLong();        // vNodeMemFree
        values[i++] = is.readUnsignedInt(); // virtualDomains
        
        return INSTANCE.new Counters(values);
    }

    public static VirtNodeCountersRecord.Counters empty() {
        return INSTANCE.new Counters(new long[0]);
    }

    private class Counters extends CountersRecord {
        Counters(long[] values) {
            super(values);
        }

        private final long memUtilisation(ValueField counterType) throws QueryUnknownFieldException {
            final long memTotal = super.getValue(ValueField.vNodeMemTotal);
            // Gives the field as a share of total memory scaled by MEM_SCALE and truncated by
            // integer division, or 0 when the total is 0, which avoids dividing by zero. getValue
            // here is the overriding method, so vNodeMemUsed is derived first.
            return memTotal != 0 ? getValue(counterType) * MEM_SCALE / memTotal : 0;
        }

        @Override
        public long getValue(ValueField counterType) throws QueryUnknownFieldException {
            switch (counterType) {
            case vNodeMemFreeUtil:
                return memUtilisation(ValueField.vNodeMemFree);
            case vNodeMemUsed:
                // Used memory is total minus free; 8000 total and 3000 free give 5000.
                return super.getValue(ValueField.vNodeMemTotal) - super.getValue(ValueField.vNodeMemFree);
            case vNodeMemUsedUtil:
                return memUtilisation(ValueField.vNodeMemUsed);
            default:
                return super.getValue(counterType);
            }
        }
    }
}
