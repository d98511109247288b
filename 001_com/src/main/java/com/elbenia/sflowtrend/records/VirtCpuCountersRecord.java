package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.ValueField;

/**
 * Virtual domain CPU counters (sFlow counter record 2101): domain state, CPU time and the number
 * of virtual CPUs.
 */
public class VirtCpuCountersRecord extends AbstractCounters {
    private static final ValueField[] COUNTERS = {
        ValueField.vState,
        ValueField.vCpuTime,
        ValueField.vCpuNum
    };

    private static final String NAME = "VirtCpuCounters";
    private static final int CLASS_ID = 2101;

    /**
     * The single instance serves as the outer object of every CountersRecord built here.
     */
    private static final VirtCpuCountersRecord INSTANCE = new VirtCpuCountersRecord();

    private VirtCpuCountersRecord() {
        // This record has no second field list.
        super(CLASS_ID, NAME, COUNTERS, new ValueField[0]);
    }

    public static CountersEntry read(SFlowDataReader is) throws SFlowDecodeException {
        // Values are stored by position, in the order of COUNTERS.
        final long[] values = new long[COUNTERS.length];
        // The reads must stay in the order of COUNTERS, because values are matched to fields by
        // position only.
        values[0] = is.readUnsignedInt(); // vState
        values[1] = is.readUnsignedInt(); // vCpuTime
        values[2] = is.readUnsignedInt(); // vCpuNum
        return INSTANCE.new CountersRecord(values);
    }

    public static CountersRecord empty() {
        // An empty record holds no values at all, not zeros.
        return INSTANCE.new CountersRecord(new long[0]);
    }
}
