package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.ValueField;

/**
 * Decodes counter records for a virtual interface.
 */
public class VirtNetworkCountersFactory extends AbstractCounters {

    private static final ValueField[] netCounterFields = {
        ValueField.vNetRxBytes,
        ValueField.vNetRxPackets,
        ValueField.vNetRxErrors,
        ValueField.vNetRxDrops,
        ValueField.vNetTxBytes,
        ValueField.vNetTxPackets,
        ValueField.vNetTxErrors,
        ValueField.vNetTxDrops
    };

    private static final String typeName = "VirtNetworkCounters";
    private static final int classId3 = 2104;
    private static final VirtNetworkCountersFactory INSTANCE = new VirtNetworkCountersFactory();

    /**
     * Creates a virtual network interface counters factory.
     *
     */
    private VirtNetworkCountersFactory() {
        // There are no derived fields, so an empty array is passed for the computed-field list.
        super(classId3, typeName, netCounterFields, new ValueField[0]);
    }

    /**
     * Loads a virtual network interface counters record.
     *
     * @param xdr An {@code SFlowDataReader} for decoding the counter record
     * @return The CountersRecord entry instance
     * @throws SFlowDecodeException Problem decoding sFlow values
     */
    public static CountersEntry load(SFlowDataReader xdr) throws SFlowDecodeException {
        // The array length and the order of the reads below must match netCounterFields entry for
        // entry, because values are stored by position.
        long[] values = new long[netCounterFields.length];
        int i = 0;

        // Byte counters are read as 64-bit values and packet, error and drop counters as unsigned
        // 32-bit values, so the reads must follow the wire layout exactly.
        values[i++] = xdr.readLong(); // rx_bytes
        values[i++] = xdr.readUnsignedInt(); // rx_packets
        values[i++] = xdr.readUnsignedInt(); // rx_errors
        values[i++] = xdr.readUnsignedInt(); // rx_drops
        values[i++] = xdr.readLong(); // tx_bytes
        values[i++] = xdr.readUnsignedInt(); // tx_packets
        values[i++] = xdr.readUnsignedInt(); // tx_errors
        values[i++] = xdr.readUnsignedInt(); // tx_drops

        return INSTANCE.new CountersRecord(values);
    }

    /**
     * Creates an empty virtual network interface snapshot instance.
     *
     * @return An empty virtual network interface snapshot
     */
    public static AbstractCounters.CountersRecord empty() {
        // A zero-length value array marks a snapshot that holds no decoded counters.
        return INSTANCE.new CountersRecord(new long[0]);
    }
}
