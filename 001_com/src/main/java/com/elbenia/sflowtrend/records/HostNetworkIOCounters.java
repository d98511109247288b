/*
 * Decodes a host network I/O counter block into a long array in the order of FIELDS. The array is
 * wrapped as a CountersRecord of a single shared instance, because the constructor is private and
 * only INSTANCE is ever built.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.ValueField;

public class HostNetworkIOCounters extends AbstractCounters {
    private static final ValueField[] FIELDS = {
        ValueField.hostBytesIn,
        ValueField.hostPacketsIn,
        ValueField.hostErrorsIn,
        ValueField.hostDropsIn,
        ValueField.hostBytesOut,
        ValueField.hostPacketsOut,
        ValueField.hostErrorsOut,
        ValueField.hostDropsOut
    };
    private static final String NAME = "HostNetworkIOCounters";
    private static final int CLASS_ID = 2006;
    private static final HostNetworkIOCounters INSTANCE = new HostNetworkIOCounters();
    private HostNetworkIOCounters() {
        // Passes FIELDS together with an empty ValueField array to the base class.
        super(CLASS_ID, NAME, FIELDS, new ValueField[0]);
    }
    public static CountersEntry read(SFlowDataReader reader) throws SFlowDecodeException {
        // values[i] must correspond to FIELDS[i], so the reads follow that order. Byte counts are
        // read as 64-bit longs, and every other count is read as an unsigned 32-bit value widened
        // to long.
        long[] values = new long[FIELDS.length];
        int index = 0;
        values[index++] = reader.readLong(); // bytes in
        values[index++] = reader.readUnsignedInt(); // packets in 
        values[index++] = reader.readUnsignedInt(); // errors in
        values[index++] = reader.readUnsignedInt(); // drops in
        values[index++] = reader.readLong(); // bytes out
        values[index++] = reader.readUnsignedInt(); // packets out
        values[index++] = reader.readUnsignedInt(); // errors out
        values[index++] = reader.readUnsignedInt(); // drops out
        return INSTANCE.new CountersRecord(values);
    }
    /**
     * Uses a zero-length array, not eight zeros, so the record carries no values at all.
     */
    public static CountersRecord empty() {
        return INSTANCE.new CountersRecord(new long[0]);
    }
}
