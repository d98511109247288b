/*
 * Decodes one sFlow counters sample into typed counter records and hands them, with a datasource
 * descriptor, to a CounterSink. read handles the length-prefixed sample format. It reads the
 * sample header and datasource, then loops over the counter records, choosing a decoder by each
 * record's format code. After each record, and at the end of the sample, it checks that exactly
 * the announced bytes were consumed. Host parent and adapter records found in the loop are merged
 * into the descriptor only after the loop, so their position within the sample does not matter.
 * readV2v4 handles the older fixed-layout counter block, where the block version decides both what
 * is decoded and how many trailing bytes are skipped.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CountersSample extends CountersSampleBase {
    
    public CountersSample(HeaderDecodeContext hdc, long bytesInPkt, boolean recordsRequired, AgentAddress addr) {
        super(hdc, bytesInPkt, recordsRequired, addr);
    }

    /**
     * Keeps the first descriptor seen in a sample. A later record that also carries one is only
     * logged and its descriptor dropped. For example, if a generic interface record comes before a
     * host description, the interface record's descriptor is the one delivered.
     */
    private AbstractDatasrcDescriptor pickDatasrcDescriptor(AbstractDatasrcDescriptor descriptor, CounterSample record){
        if (descriptor == null){
            descriptor = record.getDatasrcDescriptor();
        }else{
            log.warning("CountersSample.getDatasrcDescriptor: already found a datasource descriptor for " + agent + '-' + dsi + ": "+ descriptor + ", new record: " + record) ;
        }
        return descriptor ;
    }

    public boolean read(CounterSink cc, boolean recordsRequired, Map<AgentAddress, Long> lastSeen) throws DecodeException{
        // sampleLength and startPos are kept so checkSampleEnd can confirm, after all records,
        // that the sample body was consumed exactly.
        sampleLength = hdc.readUInt32() ;
        int startPos = hdc.getPosition() ;
        sequenceNum = hdc.readUInt32() ;

        readDatasource();

        if (log.isLoggable(Level.FINEST)){
            log.finest("Counters sample\n" +
                        "Sample length: " + sampleLength + "\n" +
                        "Sample sequence number: " + sequenceNum + "\n" +
                        "DS Class: " + dsi.getDsClass() + "\n" +
                        "DS Index: " + dsi.getDsIndex() + "\n") ;
        }

        // The list capacity is capped by the remaining bytes divided by 8, so a large count read
        // from the packet cannot force a large allocation. For example, a count of 4,000,000 with
        // 80 bytes left gives a capacity of 10.
        long totalCounterRecords = hdc.readUInt32() ;
        // each counter record carries at least a format and a length word
        List<CounterSample> ses = new ArrayList<CounterSample>((int)Math.min(totalCounterRecords, hdc.remaining() / 8)) ;
        // descriptor, adapters, parent and dcl gather state across loop iterations and are
        // combined only once every record has been read.
        AbstractDatasrcDescriptor descriptor = null ;
        
        HostAdapters adapters = null ;
        HostParentCountersRecord parent = null ;
        DescrRecord dcl = null ;
        // Starts true and is overwritten by each poller record, so when several appear the last
        // one decides. When it is false, nothing from this sample reaches the sink.
        boolean recordRead = true ;
        hdc.setContext("CountersSample.readCounterSample");

        // One timestamp taken before the loop stamps both the lastSeen entry and the delivered
        // counters, so the two agree.
        java.util.Date timestamp = new java.util.Date() ;
        for(int recNo=0; recNo < totalCounterRecords; recNo++){
            int sfcFormat = (int)hdc.readUInt32() ;
            long sfcLength = hdc.readUInt32() ;
            // Start of this record's body, used by checkRecordEnd below.
            int samplePos = hdc.getPosition() ;

            if (log.isLoggable(Level.FINEST))
                log.finest("Record # " + recNo + " of " + totalCounterRecords +
                                " Record type " + sfcFormat) ;


            // Checked before dispatch, so a record that claims more bytes than remain aborts the
            // whole sample with a DecodeException.
            if (hdc.remaining() < sfcLength){
                throw new DecodeException(agent, "Truncated counters sample. Need " + sfcLength + " bytes, " + (hdc.getLimit() - samplePos) +" remaining");
            }

            switch(sfcFormat){
                case 1: //counter generic
                {
                    GenericIfCounters.IfValues sfc1 = GenericIfCounters.decode(hdc, agent);
                    descriptor = pickDatasrcDescriptor(descriptor, sfc1);
                    ses.add(sfc1);
                    break ;
                }
                // Formats 2 to 5 are recognised but not decoded; their bodies are skipped by the
                // announced length.
                case 2://counter block ethernet
                case 3://counter block token ring
                case 4://counter block BaseVG
                case 5://counter block VLAN
                    log.fine(agent + ": No decode for counter sample type: " + sfcFormat);
                    hdc.skip(sfcLength) ;
                    break ;

                case 6: { //counter block 802.11 WIFI
                    ses.add(WifiCounters.decode(hdc));
                    break;
                }

                // Metadata is decoded for its effects only; nothing is added to ses.
                case 1001:{
                    readMetadata() ;
                    break ;
                }
                case 1002:{ //radio utilisation
                    ses.add(RadioUtilisationCounters.decode(hdc));
                    break ;
                }

                // dcl keeps the latest host or IO description record; after the loop it also
                // receives the parent datasource.
                case 2000: { // Host description
                    dcl = HostDescrDecoder.decode(hdc, agent, this.dsi);
                    descriptor = pickDatasrcDescriptor(descriptor, dcl);
                    ses.add(dcl);
                    break ;
                }

                // Adapter and parent records are not counter samples, so they are held aside and
                // attached to the descriptor after the loop.
                case 2001: { // Host Adapter Names
                    adapters = new HostAdapters(hdc);
                    break ;
                }

                case 2002: { // Host parent
                    parent = new HostParentCountersRecord(hdc);
                    break ;
                }

                case 2003: { // Host cpu counters
                    CounterSample cpu = HostCpuCounters.decode(hdc);
                    ses.add(cpu);
                    break ;
                }

                case 2004: { // Host memory counters
                    CounterSample mem = HostMemoryCounters.decode(hdc);
                    ses.add(mem);
                    break ;
                }

                case 2005: { // Host disk counters
                    CounterSample disk = HostDiskCounters.decode(hdc);
                    ses.add(disk);
                    break ;
                }

                case 2006:{ // Host network IO
                    ses.add(HostNetworkIoCounters.decode(hdc));
                    break ;
                }

                case 2100:{ // VNODE
                    CounterSample data = VirtNodeCountersRecord.decode(hdc);
                    ses.add(data) ;
                    break ;
                }

                case 2101:{ //VCPU
                      ses.add(VirtCpuCounters.decode(hdc));
                      break ;
                }

                case 2102:{  //VMEMORY
                      ses.add(VirtMemoryCounters.decode(hdc));
                      break ;
                }

                case 2103:{  //VDISK
                      ses.add(VirtDiskCounters.decode(hdc));
                      break ;
                }

                case 2104:{  //VNIO
                      ses.add(VirtNetIoCounters.decode(hdc));
                      break ;
                }


                case 2201: {
                    dcl = IoDescrDecoder.decode(hdc, agent, this.dsi);
                    descriptor = pickDatasrcDescriptor(descriptor, dcl);
                    ses.add(dcl);
                    break ;
                }

                // Poller record. Its result replaces recordRead rather than combining with earlier
                // values.
                case 17612802 : {
                    recordRead = readPollerRecord() ;
                    break ;
                }

                // Unknown formats are skipped by length, so the records after them in the same
                // sample can still be decoded.
                default: {
                    if(log.isLoggable(Level.FINE)){
                        log.fine(agent +
                                        ": Unknown counter sample type: " + sfcFormat);
                    }
                    hdc.skip(sfcLength) ;
                }
            }
            // Runs after every case, including skipped ones, and verifies that the record consumed
            // exactly sfcLength bytes from samplePos.
            hdc.checkRecordEnd("CountersSample record", samplePos, sfcLength);
        }

        // Parent and adapters matter only when a descriptor was found. Without one they are
        // dropped and lastSeen is not updated, though counters are still delivered when
        // recordsRequired is set.
        if(recordRead){
            if (descriptor != null){
                if (parent != null){
                    descriptor.setParent(parent.getDatasource());
                    if (dcl != null){
                        dcl.setParent(parent.getDatasource());
                    }
                }
                if (adapters != null){
                    descriptor.setAdapters(adapters.getAdapters());
                }
                cc.putDescriptor(agent, dsi, descriptor);
                lastSeen.put(agent, timestamp.getTime());
            }
            if (recordsRequired)
                cc.putCounters(agent, dsi, ses, timestamp);
        }

        hdc.checkSampleEnd("CountersSample", startPos, sampleLength);

        // True only when the sample was accepted and its counters were delivered to the sink.
        return recordRead && recordsRequired ;
    }

    /**
     * Reads sequence number, datasource, polling interval and a version word. Versions 1 to 6
     * carry generic interface counters, whose descriptor is always delivered. Those counters are
     * delivered only when recordsRequired is set. Version 7 is read past without any data being
     * delivered.
     */
    public boolean readV2v4(CounterSink cc, boolean recordsRequired, Map<AgentAddress, Long> lastSeen) throws DecodeException{
        sequenceNum = hdc.readUInt32() ;

        readDatasource() ;

        long pollingInterval = hdc.readUInt32();

        if (log.isLoggable(Level.FINEST)){
            log.finest("v2v4 counters sample: \n" +
                        "Sequence number: " + sequenceNum + "\n" +
                        "DS class: " + dsi.getDsClass() + "\n" +
                        "DS index: " + dsi.getDsIndex() +
                        "Counter poll interval: " + pollingInterval) ;
        }

        int ver = (int)hdc.readUInt32() ;
        boolean recordRead = false ;

        switch(ver){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:{
                Date timestamp = new Date() ;
                CounterSample rd = GenericIfCounters.decode(hdc, agent);
                cc.putDescriptor(agent, dsi, rd.getDatasrcDescriptor());

                if (recordsRequired){
                    List<CounterSample> rds = new ArrayList<CounterSample>(1) ;
                    rds.add(rd);
                    cc.putCounters(agent, dsi, rds, timestamp) ;
                    recordRead = true ;
                }

                // Unlike read, lastSeen is updated here whether or not counters were required.
                lastSeen.put(agent, timestamp.getTime());

                break ;
            }
            case 7:
                break ;

            default:
                throw new DecodeException(agent, "Unknown v2v4 counter block ver " + ver) ;
        }


        // Skips the version-specific remainder of the block. For example, version 2 skips 4*13 =
        // 52 bytes and version 7 skips 56*4 = 224 bytes; versions 1, 4 and 6 have nothing further.
        switch(ver){
            case 1:
            case 4:
            case 6:
                break ;
            case 2: hdc.skipBytes(4*13) ; break ; // 13 4 byte long spaces
            case 3: hdc.skipBytes(4*18) ; break ; // 18 4 byte long spaces
            case 5: hdc.skipBytes(4*20) ; break ; // 20 4 byte long spaces
            case 7: hdc.skipBytes(56 * 4) ; break ; // 56 4 byte long spaces
            default:
                throw new DecodeException(agent, "Unknown v2v4 counter block ver " + ver) ;
        }

        // True only for versions 1 to 6 with recordsRequired set.
        return recordRead ;
    }

    private void readMetadata() throws DecodeException{
        MetadataDecoder.decode(hdc, agent, dsi);
    }


    /**
     * Reads an address type, then the address: IPv4 for type 1, IPv6 for type 2. Any other type
     * reads no address bytes and leaves srcAddress null. Then it reads source type, polling
     * interval and one more word. Only the sflow and sflowMib source types are accepted.
     */
    private boolean readPollerRecord() throws DecodeException{
         int ia_type = (int)hdc.readUInt32() ;
         AgentAddress srcAddress = null ;
         switch(ia_type){
             case 1:
                 srcAddress = hdc.readIpv4Address() ;
                 break ;

             case 2:
                 srcAddress = hdc.readIpv6Address() ;
                 break ;
         }

         long srcType = hdc.readUInt32();
         long pollingInterval = hdc.readUInt32();
         long dummySample = hdc.readUInt32();
         if (log.isLoggable(Level.FINEST)){
             log.finest("ElbeNia extended counter poller record \n" +
                         "srcAddress: " + srcAddress + '\n' +
                         "srcType: " + srcType + "\n" +
                         "pollingInterval: " + pollingInterval + "\n" +
                         "dummySample: " + dummySample) ;
         }

         if (srcType == PollerRecord.SourceType.sflow.getCode() || srcType == PollerRecord.SourceType.sflowMib.getCode()){
             return true ;
         }else{
             log.finest(agent + ": Forwarded xrmon, netflow, lfap not accepted");
             return false ;
         }
      }
}
