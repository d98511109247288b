/*
 * Decodes one sFlow datagram from the reader: it validates the version, reads the agent address,
 * drops data from ignored agents, reads the rest of the header, and then decodes each sample in
 * turn. Samples go to flow or counter decoders chosen by version and sample type, and those
 * decoders report to the listener. The header fields are instance state that decode sets and
 * decodeSample reads, so decodeSample is only meaningful during a decode call. The return value is
 * the number of samples reported as accepted.
 */
package com.elbenia.sflowtrend.records;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.elbenia.sflowtrend.address.NetworkAddress;

public class DatagramDecoder {

    private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.sflow");

    private SFlowDataReader reader;
    /**
     * Set by decode; decodeSample uses it to choose between the version 5 layout and the version
     * 2/4 layout.
     */
    private long version;
    private NetworkAddress agentAddress;
    private long subAgentId;
    private long sequenceNumber;
    private long sysUpTime;
    private long sampleCount;
    /**
     * Kept in a field so decodeSample can hand it to each sample decoder.
     */
    private SampleListener listener;

    public DatagramDecoder(SFlowDataReader reader) {
        this.reader = reader;
    }

    /**
     * Agents in recognizedAgents are accepted even if they also appear in ignoredAgents.
     */
    public int decode(SampleListener listener, Set<NetworkAddress> recognizedAgents, Map<NetworkAddress, Long> ignoredAgents) throws SFlowDecodeException {
        try {
            this.listener = listener;
            version = reader.readUnsignedInt();
            // Only versions 2, 4 and 5 are accepted; any other value ends decoding with an
            // exception.
            if (version != 5 && version != 4 && version != 2) {
                throw new SFlowDecodeException("Unknown sFlow datagram version: " + version);
            }
            agentAddress = reader.readAddress();
            boolean isRecognizedAgent = recognizedAgents.contains(agentAddress);
            // An ignored, unrecognized agent returns 0 before the rest of the header is read, so
            // none of its samples are decoded.
            if (!isRecognizedAgent && ignoredAgents.containsKey(agentAddress)) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("Cannot accept data from agent: " + agentAddress);
                }
                return 0;
            }
            // Only version 5 carries a sub-agent id; for versions 2 and 4 the field is not read.
            if (version == 5) {
                subAgentId = reader.readUnsignedInt();
            }
            sequenceNumber = reader.readUnsignedInt();
            sysUpTime = reader.readUnsignedInt();
            sampleCount = reader.readUnsignedInt();
            int sampleCountAccepted = 0;
            reader.checkPosition("SFlowDatagram.decode");
            if (log.isLoggable(Level.FINEST)) {
                log.finest(describe());
            }
            for (int i = 0; i < sampleCount; i++) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("sample # " + i + " of " + sampleCount);
                }
                // Counts the samples whose decoder returned true; with 3 samples of which 2 are
                // accepted, decode returns 2.
                sampleCountAccepted += decodeSample(isRecognizedAgent, ignoredAgents) ? 1 : 0;
            }
            return sampleCountAccepted;
        } catch (SFlowDecodeException e) {
            // The failure is tagged with the agent and sequence number read so far; if it happened
            // earlier in the header, these fields still hold values from a previous datagram or
            // their defaults.
            e.setFlowContext(agentAddress);
            e.setSampleIndex(sequenceNumber);
            throw e;
        }
    }

    private boolean decodeSample(boolean recognisedAgent, Map<NetworkAddress, Long> ignoredAgents)
        throws SFlowDecodeException {
        int sampleType = (int) reader.readUnsignedInt();
        if (log.isLoggable(Level.FINEST)) {
            log.finest("sFlow sample type: " + sampleType + "\n");
        }
        boolean newEntry = false;
        if (version == 5) {
            // In sFlow version 5, types 3 and 4 are the expanded forms of flow sample 1 and
            // counter sample 2, and the decoders receive true for them.
            switch (sampleType) {
                case 1:
                    newEntry = (new FlowSampleDecoder(reader, version, false, agentAddress)).readFlowSample(listener, recognisedAgent, ignoredAgents);
                    break;
                case 3:
                    newEntry = (new FlowSampleDecoder(reader, version, true, agentAddress)).readFlowSample(listener, recognisedAgent, ignoredAgents);
                    break;
                case 2:
                    newEntry = (new CountersSample(reader, version, false, agentAddress)).readCounters(listener, recognisedAgent, ignoredAgents);
                    break;
                case 4:
                    newEntry = (new CountersSample(reader, version, true, agentAddress)).readCounters(listener, recognisedAgent, ignoredAgents);
                    break;
                default:
                    // the sample length in quads precedes the sample body
                    long skipQuads = reader.readUnsignedInt();
                    reader.skipQuads(skipQuads);
                    log.fine(agentAddress + ": Skipping unknown sample type: " + sampleType);
            }
        } else if (sampleType == 1) {
            newEntry = (new FlowSampleDecoder(reader, version, false, agentAddress)).readV2v4FlowSample(listener, recognisedAgent, ignoredAgents);
        } else if (sampleType == 2) {
            newEntry = (new CountersSample(reader, version, false, agentAddress)).readV2v4Counters(listener, recognisedAgent, ignoredAgents);
        } else {
            throw new SFlowDecodeException(agentAddress, "unexpected v2v4 sample type: " + sampleType);
        }
        return newEntry;
    }

    /**
     * Builds the header summary that decode logs only at FINEST level.
     */
    private String describe() {
        String outStr = "Datagram version: " + version + "\n";
        outStr += "Agent Address: " + agentAddress + "\n";
        outStr += "Agent sub-id: " + subAgentId + "\n";
        outStr += "Sequence number: " + sequenceNumber + "\n";
        outStr += "Sys up time: " + sysUpTime + "\n";
        outStr += "Samples in packet: " + sampleCount + "\n";
        return outStr;
    }
}
