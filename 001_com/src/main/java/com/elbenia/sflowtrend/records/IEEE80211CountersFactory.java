/*
 * Decodes the sFlow 802.11 counters structure into a record of twenty unsigned 32-bit values. load
 * reads the values in the exact order of COUNTERS, so value i belongs to field COUNTERS[i]. Every
 * record is created through the single INSTANCE, whose superclass holds the field list.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.ValueField;

public class IEEE80211CountersFactory extends AbstractCounters {
    /**
     * Order matters: it must match the wire order read in load, and its length sizes the values
     * array.
     */
    private static final ValueField[] COUNTERS
            = {ValueField.ieee80211TransmittedFragments,
               ValueField.ieee80211TransmittedMulticasts,
               ValueField.ieee80211Failed,
               ValueField.ieee80211Retries,
               ValueField.ieee80211MultipleRetries,
               ValueField.ieee80211FrameDuplicates,
               ValueField.ieee80211RTSSuccesses,
               ValueField.ieee80211RTSFailures,
               ValueField.ieee80211AckFailure,
               ValueField.ieee80211ReceivedFragments,
               ValueField.ieee80211ReceivedMulticasts,
               ValueField.ieee80211FCSErrors,
               ValueField.ieee80211TransmittedFrames,
               ValueField.ieee80211WEPUndecryptables,
               ValueField.ieee80211QoSDiscards,
               ValueField.ieee80211AssociatedStations,
               ValueField.ieee80211QoSCFPollsReceived,
               ValueField.ieee80211QoSCFPollsUnused,
               ValueField.ieee80211QoSCFPollsUnusable,
               ValueField.ieee80211QoSCFPollsLost};

    private static final String NAME = "IEEE80211Counters";
    protected static final int CLASS_ID = 6;

    private static final IEEE80211CountersFactory INSTANCE = new IEEE80211CountersFactory();

    private IEEE80211CountersFactory() {
        super(CLASS_ID, NAME, COUNTERS, new ValueField[0]);
    }

    public static CountersEntry load(SFlowDataReader reader) throws SFlowDecodeException {
        // 802.11 structure
        long[] values = new long[COUNTERS.length];
        int i = 0;

        // Values are kept as longs, which is wide enough for the full unsigned 32-bit range.
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();
        values[i++] = reader.readUnsignedInt();

        return INSTANCE.new CountersRecord(values);
    }

    public static CountersRecord emptyRecord() {
        // A record with an empty value array, not twenty zeros.
        return INSTANCE.new CountersRecord(new long[0]);
    }
}
