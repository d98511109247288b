/*
 * Receives the results of sFlow decoding. DatagramDecoder passes it to the sample decoders, which
 * report agents seen, counter data sources, flow samples and dated lists of counter entries, as
 * well as out-of-memory errors.
 */
package com.elbenia.sflowtrend.records;

import java.util.Date;
import java.util.List;

import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.address.NetworkAddress;

public interface SampleListener {

    void onAgentSeen(NetworkAddress agentAddress);

    void onCounters(NetworkAddress agentAddress, Datasrc parent, AbstractDatasrcDescriptor datasrcDescriptor);

    void onFlowSample(Datasrc parent, AbstractFlowRecord flowRecord, AbstractFlowData flowSample, long sequence, long currentTime);

    /**
     * Delivers counter entries as a list for one agent address and data source, together with a
     * record date.
     */
    void onCounterRecords(NetworkAddress address, Datasrc datasrc, List<CountersEntry> counterRecords, Date recordDate);

    void onOutOfMemory(OutOfMemoryError error);

}
