/*
 * Decodes the 802.11 radio utilisation counter block: three unsigned 32-bit values, read in the
 * order of COUNTER_TYPES into a record tied to the shared INSTANCE, with no derived fields.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.ValueField;

public class IEEE80211RadioUtilisationRecord extends AbstractCounters {
    private static final ValueField[] COUNTER_TYPES = {
        ValueField.ieee80211ElapsedTime,
        ValueField.ieee80211OnChannelBusyTime,
        ValueField.ieee80211OnChannelTime
    };

    private static final String NAME = "IEEE80211RadioUtilisation";
    private static final int CLASS_ID = 1002;

    private static final IEEE80211RadioUtilisationRecord INSTANCE = new IEEE80211RadioUtilisationRecord();

    private IEEE80211RadioUtilisationRecord() {
        super(CLASS_ID, NAME, COUNTER_TYPES, new ValueField[0]);
    }

    public static CountersEntry read(SFlowDataReader is) throws SFlowDecodeException {
        long[] counters = new long[COUNTER_TYPES.length];
        int i = 0;

        // The read order must match COUNTER_TYPES, since values are matched to fields by index.
        counters[i++] = is.readUnsignedInt(); // Elapsed time
        counters[i++] = is.readUnsignedInt(); // On-channel busy time
        counters[i++] = is.readUnsignedInt(); // On-channel time
        return INSTANCE.new CountersRecord(counters);
    }

    public static CountersRecord empty() {
        // A zero-length value array stands for a record with no data.
        return INSTANCE.new CountersRecord(new long[0]);
    }
}
