/*
 * Decodes one sFlow counters sample, either the current format through readCounters or the version
 * 2/4 format through readV2v4Counters, and hands the result to a SampleListener. readCounters
 * walks the sample's typed counter records and sends each tag to its decoder. It keeps the first
 * datasource descriptor it finds and attaches any host parent and adapter records to it once the
 * loop ends. An ElbeNia poller record can veto delivery of the whole sample. Both readers record
 * the time of each delivered descriptor in the caller's counterTimes map, keyed by agent.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/** Counters sample decoder.
 */
public class CountersSample extends DataSourceDecoder {

    public CountersSample(SFlowDataReader reader, long sequenceNumber,
            boolean longFormat, NetworkAddress agent) {
        super(reader, sequenceNumber, longFormat, agent);
    }

    /** 
     * Chooses the datasource descriptor to use for the sample.
     * @param dsd  Descriptor found so far.
     * @param rec Descriptor creator.
     * @return Descriptor to use.
     */
    private AbstractDatasrcDescriptor selectDatasource(AbstractDatasrcDescriptor dsd, CountersEntry rec) {
        // Only records of type 1, 2000 and 2201 reach this method. The first descriptor found
        // stays in use, and each later one is only logged as a warning, so a sample carrying a
        // type 1 record followed by a type 2000 record reports the interface descriptor.
        AbstractDatasrcDescriptor newDSD;
        if (dsd == null) {
            newDSD = rec.getDescriptor();
        } else {
            newDSD = dsd;
            logger.warning("CountersSample.getDatasrcDescriptor:" +
                    " already found a datasource descriptor for " +
                    (agent) + "-" + dataSource + ": " +
                    dsd + ", new record: " + rec);
        }

        return newDSD;
    }

    /** Reads counters.
     *   
     * @param listener Sample listener to be notified of counter samples.
     * @param shouldDecodeAll  Should deliver all records.
     * @param counterTimes  Map to store counter epoch.
     * @return  True if the sample was accepted and its records delivered.
     * @throws SFlowDecodeException
     */
    public boolean readCounters(final SampleListener listener, boolean shouldDecodeAll,
            Map<NetworkAddress,Long> counterTimes) throws SFlowDecodeException {
        // The first word is the sample length, which is stored in sequenceNumber. The check at the
        // end of the method compares the bytes consumed from startPosition against this value, so
        // startPosition must be taken right after it is read.
        sequenceNumber = reader.readUnsignedInt();
        int startPosition = reader.getPosition();
        // The second word is the sample sequence number, which is kept in extraLong. The
        // datasource class and index follow it.
        extraLong = reader.readUnsignedInt();
        readDataSource();

        // Stays true unless an ElbeNia poller record rejects the sample. When it is false, nothing
        // at all is delivered to the listener.
        boolean acceptable = true;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Counters sample\nSample length: "
                    + sequenceNumber + "\nSample sequence number: "
                    + extraLong + "\nDS Class: " + dataSource.getDsClass()
                    + "\nDS Index: " + dataSource.getIndex() + "\n");
        }

        // Get the number of counter records that follow
        long count = reader.readUnsignedInt();
        // records gathers the decoded entries handed to onCounterRecords. dsd, hostParent,
        // hostAdapters and dsdSink hold the pieces that are joined together only after every
        // record has been read.
        List records = new ArrayList<>();
        AbstractDatasrcDescriptor dsd = null;
        HostAdapters hostAdapters = null;
        HostParent hostParent = null;
        RecordSink dsdSink = null;
        reader.checkPosition("CountersSample.readCounterSample");
        // Read each of the counter records
        Date now = new Date();
        // Each counter record is a type word, then a byte length, then the body. counterStart
        // marks where the body begins.
        for (int i = 0; i < count; i++) {
            int type = (int) reader.readUnsignedInt();
            long counterLength = reader.readUnsignedInt();
            int counterStart = reader.getPosition();

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Record # " + i + " of " + count + " Record type " + type);
            }

            // The declared record length is checked against the bytes left in the buffer before
            // any decoder runs. A record that claims more bytes than remain fails the whole
            // sample.
            if (reader.remaining() < counterLength) {
                throw new SFlowDecodeException(agent, "Truncated counters sample. "
                        + "Need " + counterLength + " bytes, " + (reader.limit() - counterStart) + " remaining");
            }
            switch (type) {
                case 1:
                    CountersEntry ifaceCtr = InterfaceCountersFactory.load(reader, agent);
                    dsd = selectDatasource(dsd, ifaceCtr);
                    records.add(ifaceCtr);
                    break;

                // Tags 2 to 5 are recognised but not decoded. Their bodies are skipped.
                case 2:
                case 3:
                case 4:
                case 5:
                    logger.fine(
                            agent + ": No decode for counter sample type: " + type);
                    reader.skipQuads(counterLength);
                    break;

                case 6:
                    records.add(IEEE80211CountersFactory.load(reader));
                    break;

                case 1001:
                    readProcessingRecord();
                    break;

                case 1002:
                    records.add(IEEE80211RadioUtilisationRecord.read(reader));
                    break;

                // The host description can both supply a descriptor and receive the host's parent
                // later, so it is also kept in dsdSink.
                case 2000:
                    dsdSink = HostDescriptionFactory.parseRecord(reader, agent,
                            dataSource);
                    dsd = selectDatasource(dsd, dsdSink);
                    records.add(dsdSink);
                    break;

                // Adapters and parent are not added to records. They are applied to the chosen
                // descriptor after the loop.
                case 2001: // Host adapters
                    hostAdapters = new HostAdapters(reader);
                    break;

                case 2002:
                    hostParent = new HostParent(reader);
                    break;

                case 2003:
                    records.add(HostCPUCountersFactory.load(reader));
                    break;

                case 2004:
                    records.add(HostMemoryCounters.parse(reader));
                    break;

                case 2005:
                    records.add(HostDiskIOCounters.decode(reader));
                    break;

                case 2006:
                    records.add(HostNetworkIOCounters.read(reader));
                    break;

                case 2100:
                    records.add(VirtNodeCountersRecord.read(reader));
                    break;

                case 2101:
                    records.add(VirtCpuCountersRecord.read(reader));
                    break;

                case 2102:
                    records.add(VirtMemoryCounters.decode(reader));
                    break;

                case 2103:
                    records.add(VirtDiskCounters.decode(reader));
                    break;

                case 2104:
                    records.add(VirtNetworkCountersFactory.load(reader));
                    break;

                case 2201:
                    dsdSink = HttpCounters.decode(reader, agent, dataSource);
                    dsd = selectDatasource(dsd, dsdSink);
                    records.add(dsdSink);
                    break;

                case 17612802: // ElbeNia extended counter poller record
                    // The ElbeNia poller record decides whether the whole sample is delivered; if
                    // several appear, the last one wins.
                    acceptable = readElbeNiaPoller();
                    break;

                default:
                    // ignore
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(agent + ": Unknown counter sample type: " + type);
                    }
                    reader.skipQuads(counterLength);
                    break;
            }

            // This runs after every record with its start and declared length, so the next type
            // word is read from the record's declared boundary and not from wherever its decoder
            // stopped.
            reader.skipToLength("CountersSample record", counterStart, counterLength);
        }

        // Deliver samples
        if (acceptable) {
            // Without a descriptor from a type 1, 2000 or 2201 record, onCounters is not called
            // and counterTimes is not updated, although the records may still be delivered below.
            if (dsd != null) {
                if (hostParent != null) {
                    dsd.setParent(hostParent.getDataSource());
                    if (dsdSink != null) {
                        // dsdSink is the most recent 2000 or 2201 record. It is not necessarily
                        // the record that supplied dsd.
                        dsdSink.accept(hostParent.getDataSource());
                    }
                }
                if (hostAdapters != null) {
                    dsd.setAdapters(hostAdapters.getAdapters());
                }
                listener.onCounters(agent, dataSource, dsd);
                // The time stored here is the Date taken before the loop, so it matches the
                // timestamp passed to onCounterRecords.
                counterTimes.put(agent, now.getTime());
            }
            if (shouldDecodeAll) {
                listener.onCounterRecords(agent, dataSource, records, now);
            }
        }

        // This runs even when the sample was rejected, so a length mismatch still raises an error
        // for a vetoed sample.
        reader.checkLength("CountersSample", startPosition, sequenceNumber);
        // Returns true only when the sample was accepted and shouldDecodeAll asked for its records
        // to be delivered.
        return acceptable && shouldDecodeAll;
    }

    /** Reads version 2/4 counters.
     * 
     * @param listener   Listener to notify of counter samples.
     * @param shouldDecodeAll  Should deliver all records.
     * @param counterTimes Map to store the epoch.
     * @return  True if the records were delivered.
     * @throws SFlowDecodeException
     */
    public boolean readV2v4Counters(final SampleListener listener,
            boolean shouldDecodeAll,
            Map<NetworkAddress,Long> counterTimes)
            throws SFlowDecodeException {
        // In this older format the sequence number comes first, followed by the datasource and the
        // polling interval. There is no sample length word.
        extraLong = reader.readUnsignedInt();
        readDataSource();
        long counterPollInterval = reader.readUnsignedInt();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("v2v4 counters sample: \n"
                    + "Sequence number: " + extraLong + "\n"
                    + "DS class: " + dataSource.getDsClass() + "\n"
                    + "DS index: " + dataSource.getIndex() + "Counter poll interval: " + counterPollInterval);
        }
        // The block version decides two things: whether generic interface counters follow, and how
        // many trailer bytes follow them.
        int v2v4Version = (int) reader.readUnsignedInt();
        boolean accepted = false;
        switch (v2v4Version) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            // Versions 1 to 6 all start with the generic interface counters. onCounters and the
            // counterTimes update happen whatever shouldDecodeAll is, but the method returns true
            // only when the records are delivered.
            case 6: {
                Date now = new Date();
                CountersEntry ll = InterfaceCountersFactory.load(reader, agent);
                listener.onCounters(agent, dataSource, ll.getDescriptor());
                if (shouldDecodeAll) {
                    List records = new ArrayList<>(1);
                    records.add(ll);
                    listener.onCounterRecords(agent, dataSource, records, now);
                    accepted = true;
                }
                counterTimes.put(agent, now.getTime());
                break;
            }
            // Version 7 carries no decoded counters. Its whole 224-byte body is skipped in the
            // trailer switch below.
            case 7:
                break;
            default:
                throw new SFlowDecodeException(agent,
                        "Unknown v2v4 counter block ver " + v2v4Version);
        }

        // ignore trailer bytes
        switch (v2v4Version) {
            case 1:
            case 4:
            case 6:
                break;
            // The trailer sizes depend on the version: 52 bytes for version 2, 72 for version 3,
            // 80 for version 5 and none for versions 1, 4 and 6. They move the reader to the end
            // of the block.
            case 2:
                reader.skipBytes(52);
                break;
            case 3:
                reader.skipBytes(72);
                break;
            case 5:
                reader.skipBytes(80);
                break;
            case 7:
                reader.skipBytes(224);
                break;
            default:
                throw new SFlowDecodeException(agent,
                        "Unknown v2v4 counter block ver " + v2v4Version);
        }

        return accepted;
    }

    /** Reads CPU counters.
     */
    private void readProcessingRecord() throws SFlowDecodeException {
        ProcessorCounters.readProcessorCounters(reader, agent, dataSource);
    }

    //
    // read the elbenia poller record 
    //
    private boolean readElbeNiaPoller() throws SFlowDecodeException {
        // The sample is rejected unless the source type is shown to be sFlow.
        boolean accepted = false;
        // read the elbenia poller record to determine counter source
        int addrType = (int) reader.readUnsignedInt();
        NetworkAddress srcAddress = null;
        long srcType;
        long pollInterval;
        long sampleCount;

        // get the address
        switch (addrType) {
            // Address type 1 reads an IPv4 address and type 2 reads an IPv6 address. For any other
            // type no address bytes are read and srcAddress stays null, and the next word is read
            // as srcType.
            case 1:
                srcAddress = reader.readIPv4Address();
                break;
            case 2:
                srcAddress = reader.readIPv6Address();
                break;
            default:
                break;
        }

        // The poll interval and sample count are read only so that the reader moves past them.
        // They are used for nothing here but logging.
        srcType = reader.readUnsignedInt();
        pollInterval = reader.readUnsignedInt();
        sampleCount = reader.readUnsignedInt();

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ElbeNia extended counter poller record \n"
                    + "srcAddress: " + srcAddress + "\n"
                    + "srcType: " + srcType + "\n"
                    + "pollingInterval: " + pollInterval + "\n"
                    + "dummySample: " + sampleCount);
        }

        // Only the sflow and sflowMib source codes are accepted. Every other code returns false,
        // which stops delivery of the whole enclosing sample.
        if(srcType == DataSourceType.SourceType.sflow.getCode() || srcType == DataSourceType.SourceType.sflowMib.getCode()) {
            accepted = true;
        } else {
            logger.finest(agent + ": Forwarded xrmon, netflow, lfap not accepted");
        }
        return accepted;
    }
}
