/*
 * Decodes one sFlow flow sample from the inherited reader and submits it to a CounterSink.
 * readFlowSample handles the v5 layout, a list of length-prefixed records, and readV2v4FlowSample
 * handles the older tagged layout; both first read the sample header and set the port and
 * source-id fields, then dispatch to private readers. Network records share one lazily created
 * FlowRecord and FlowSummary, HTTP records share an HttpFlowRecord and HttpFlowData, and extended
 * records go into a list attached to the record just before submission. The fields sampleRecord,
 * flowData and subSampleState are never reset here, so a sample that asks for both the network and
 * the HTTP kinds throws DecodeException.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.address.AdapterId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

	/**
	 * Flow-sample decoder built on the superclass's reader, adapterId, dataSource, version and
	 * expanded state; the record and data objects it builds persist in instance fields across
	 * record reads.
	 */
	public class IntervalCellRenderer extends IconButton
	{
    /**
     * Equal to Integer.MAX_VALUE; passed as the length cap to the user and URL string reads, which
     * have no narrower limit.
     */
    private static final int MAX_INT = 2147483647;
    private static final int SAMPLE_VERSION_2 = 2;
    /**
     * Holds either a FlowRecord or an HttpFlowRecord once the first record that needs one is read,
     * and stays null before that; the submit path dereferences it only after some record has set a
     * decoded flag.
     */
    private FlowContext sampleRecord = null;
    private FlowData flowData = null;
    /**
     * Created on demand by header protocol 15 or by record type 1013, and shared between them;
     * readFlowSample appends it to the extended records when emitting.
     */
    private NestedFlowRecord subSampleState = null;

    /**
     * These four values must be set by the sample header read before any create method runs,
     * because the record constructors copy them at creation time.
     */
    private long inputPort;
    private long sourceIdType;
    private long outputPort;
    private long sourceIdIndex;

    // limits for string fields
    private static final int SSID_MAX_LENGTH = 32;
    /**
     * Caps passed to readString for the HTTP record's string fields, and for the SSID in the Wi-Fi
     * records.
     */
    private static final int URI_MAX_LENGTH = 255;
    private static final int HOST_MAX_LENGTH = 64;
    private static final int REFERER_MAX_LENGTH = 255;
    private static final int USER_AGENT_MAX_LENGTH = 128;
    private static final int MIME_TYPE_MAX_LENGTH = 64;
    private static final int AUTH_USER_MAX_LENGTH = 32;
    private static final int XFF_MAX_LENGTH = 64;

/*_________________---------------------------__________________
  _________________    construction           __________________
  -----------------___________________________------------------
*/

    public IntervalCellRenderer(HeaderDecodeContext context, long len, boolean xfs, com.elbenia.sflowtrend.decode.address.AgentAddress agentAdapterId)
    {
      super(context, len, xfs, agentAdapterId);
    }

    /**
     * Returns the same FlowRecord on every call within a sample, so the header, Ethernet,
     * IPv4/IPv6, switch and nested records all fill one object; it throws if an HttpFlowRecord
     * already occupies the slot. The casts to short are lossless for the compact form, where both
     * id values come from the top two bits and lie in 0..3.
     */
    private FlowRecord createNetworkFlowRecord() throws DecodeException {
       if(sampleRecord == null) sampleRecord = new FlowRecord(
            adapterId, inputPort, (short)sourceIdType, outputPort, (short) sourceIdIndex);
        else if(!(sampleRecord instanceof FlowRecord)) {
            throw new DecodeException(adapterId, "FlowSample.createNetworkFlowRecord: sample already has flow record defined: " + sampleRecord);
        }
        return (FlowRecord) sampleRecord;
    }

    /**
     * Same lazy, single-instance rule as the record creator, for the FlowSummary that collects
     * frame length and SYN/FIN flags.
     */
    private FlowSummary createNetworkFlowData() throws DecodeException {
        if(flowData == null) flowData = new FlowSummary();
        else if(!(flowData instanceof FlowSummary)) {
            throw new DecodeException(adapterId, "FlowSample.createNetworkFlowData: sample already has flow data defined: " + flowData);
        }
        return (FlowSummary) flowData;
    }

    /**
     * HTTP counterpart of the network record creator; it also passes dataSource, and it throws if
     * a network FlowRecord was created first.
     */
    private HttpFlowRecord createHttpFlowRecord() throws DecodeException {
       if(sampleRecord == null) sampleRecord = new HttpFlowRecord(
            adapterId, dataSource, inputPort, (short)sourceIdType, outputPort, (short) sourceIdIndex);
        else if(!(sampleRecord instanceof HttpFlowRecord)) {
            throw new DecodeException(adapterId, "FlowSample.createHttpFlowRecord: sample already has flow record defined: " + sampleRecord);
        }
        return (HttpFlowRecord) sampleRecord;
    }

    /**
     * Lazily creates the HttpFlowData that receives byte counts and duration; it throws if a
     * FlowSummary already occupies flowData.
     */
    private HttpFlowData createHttpFlowData() throws DecodeException {
        if(flowData == null) flowData = new HttpFlowData();
        else if(!(flowData instanceof HttpFlowData)) {
            throw new DecodeException(adapterId, "FlowSample.createHttpFlowData: sample already has flow data defined: " + flowData);
        }
        return (HttpFlowData) flowData;
    }

    /**
     * Decodes an sFlow v5 flow sample with all of its records and hands the
     * result to the counter sink.
     */
    public boolean readFlowSample(CounterSink counterSink, boolean emitSample, Map<com.elbenia.sflowtrend.decode.address.AgentAddress, Long> sampleTimes) throws DecodeException {
        // Each network record type overwrites this flag, so the last such record decides it; for
        // example, a header record with an unsupported protocol sets false, and a later IPv4
        // record sets it back to true.
        boolean flowRecordDecoded = false;
        // Cleared only by the probe record, when the forwarded source type is rejected; a false
        // value blocks submission of the whole sample.
        boolean decoded = true;

        // lengthStart is the offset just after the length word, and checkSampleEnd compares it
        // with sampleLength once all records are read.
        sampleLength = reader.readUInt32();
         int lengthStart = reader.getOffset();

        sequenceNumber = reader.readUInt32();
        readSourceId();

        long samplingRate = reader.readUInt32();
        long samplePool = reader.readUInt32();

        long sampleDrops = reader.readUInt32();
        // The expanded form carries type and index as separate words. The compact form packs a
        // 2-bit format into the top of each port word, leaving a 30-bit value.
        if(expanded) {
            sourceIdType = reader.readUInt32();
            inputPort = reader.readUInt32();
            sourceIdIndex = reader.readUInt32();
            outputPort = reader.readUInt32();
        } else {
            long inPort = reader.readUInt32();
            long outPort = reader.readUInt32();
            // Unsigned shift keeps only bits 31-30. For inPort 0x40000005, sourceIdType is 1 and
            // inputPort is 0; for outPort 0x40000007, sourceIdIndex is 1 and outputPort is 7; for
            // outPort 0x80000003, sourceIdIndex is 2 and outputPort is 0.
            sourceIdType = inPort >>> 30;
            sourceIdIndex = outPort >>> 30;
            // With format 0 the top bits are already zero, so the whole word is the port number;
            // any other format gives port 0.
            inputPort = sourceIdType == 0 ? inPort : 0;
            // Formats 0 and 1 keep the low 30 bits as the port value; formats 2 and 3 give 0.
            outputPort = sourceIdIndex == 0 || sourceIdIndex == 1 ? outPort & 0x3fffffff : 0;
        }
        

        // Guarding with isLoggable avoids building the long message string when FINEST is off.
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Flow sample \n"
                + "Sample length: " + sampleLength + "\n"
                + "Sample sequence number: " + sequenceNumber + "\n"
                + "DS Class: " + dataSource.getDsClass() + "\n"
                + "DS Index: " + dataSource.getDsIndex() + "\n"
                + "Sampling rate: " +  samplingRate + "\n"
                + "Sample pool: " +  samplePool + "\n"
                + "Sample drops: " + sampleDrops + "\n"
                + "Input port: " + inputPort + "\n"
                + "Output port: " + outputPort + "\n");
        }
        //
        // number of records
        //

        long numRecords = reader.readUInt32();        

        reader.checkpoint("FlowSample.readFlowSample");
        //
        // decode the records
        //

        List<ExtendedFlowRecord> flowRecords = new ArrayList<ExtendedFlowRecord>(2);
        // numRecords comes from an unsigned 32-bit word held in a long, and the int counter is
        // compared against it.
        for(int ii = 0; ii < numRecords; ii++) {
            int recordType = (int) reader.readUInt32();
            // recordEnd is the offset of the record body, just after the length word, and is the
            // base that checkRecordEnd measures recordLength from.
            long recordLength = reader.readUInt32();
            int recordEnd = reader.getOffset();

            // Rejects a record whose declared length is larger than the bytes left, before any of
            // its fields are read.
            if(reader.remaining() < recordLength) throw new DecodeException("Truncated flow sample. Need " + recordLength + " bytes, " + (reader.getLimit() - recordEnd) + " remaining. /n" + sampleRecord);
           
            if(log.isLoggable(Level.FINEST)) {
                log.finest("Record # " + ii + " of " + numRecords + " Record type " + recordType);
            }
            // Every branch either decodes the record body or skips recordLength bytes, so the
            // reader sits at the record end for the check below.
            switch(recordType) {
                
                case 1:
                
                    // Apart from filling the shared record, the header decoders may append
                    // extended records to flowRecords.
                    flowRecordDecoded = readFlowSampleHeader(
                        createNetworkFlowRecord(), createNetworkFlowData(), flowRecords);
                    break;

                case 2:
                
                    flowRecordDecoded = readEthernetFrameData(
                            createNetworkFlowRecord(), createNetworkFlowData());
                    break;

                case 3:
                
                    flowRecordDecoded = readIpv4Data(
                            createNetworkFlowRecord(), createNetworkFlowData());            
                    break;

                case 4:
                
                    flowRecordDecoded = readIpv6Data(
                            createNetworkFlowRecord(), createNetworkFlowData());            
                    break;
                    
                case 1001:
                
                    // Fills VLAN and priority fields on the shared network record, creating it if
                    // needed, but leaves the decoded flag alone.
                    readExtendedSwitch(
                            createNetworkFlowRecord());
                    break;

                case 1002:
                
                    flowRecords.add(readExtendedRouter());
                    break;

                case 1003:
                
                    GatewayFlowRecord gatewayRecord = readExtendedGateway();
                    flowRecords.add(gatewayRecord);
                    break;

                case 1004:
                
                    // User and URL records are read to advance the reader; their values only reach
                    // the log.
                    readExtendedUser();
                    break;

                case 1005:
                
                    readExtendedUrl();
                    break;

                case 1007:
                    flowRecords.add(readExtendedNatAddress());
                    break;

                case 1020:
                    flowRecords.add(readExtendedNatPort());
                    break;

                case 1013:
                    // Decodes an encapsulated frame into the same network record and list, and
                    // keeps the encapsulation value in subSampleState.
                    readNestedSample(createNetworkFlowRecord(), flowRecords, createNetworkFlowData());
                    break;            

                case 1014:
                    flowRecords.add(readWifiRx());
                    break;
            
                case 1015:
                    flowRecords.add(readWifiTx());
                    break;
            
                case 2206:
                    // Marks the sample as decoded with no further check; if a network record was
                    // already created in this sample, createHttpFlowRecord throws first.
                    readHttpRecord(createHttpFlowRecord(), createHttpFlowData());
                    flowRecordDecoded = true;
                    break;
            
                case 17612801:
                    // Assignment rather than OR, so the result of the last probe record in the
                    // sample decides whether the sample may be submitted.
                    decoded = readElbeNiaProbe();
                    break;
            
                case 2100:
                    flowRecords.add(readExtendedIpv4Socket());
                    break;            
            
                case 2101:
                    flowRecords.add(readExtendedIpv6Socket());
                    break;            
                            
                // known record types that are skipped without decoding
                case 1006:
                // Recognised types without a decoder are skipped by length, like unknown types,
                // but log a different message.
                case 1008:
                case 1009:
                case 1010:
                case 1011:
                case 1012:
                case 17612803:
                
                    if(log.isLoggable(Level.FINE)) log.fine(adapterId + ": No decode for flow sample type: " + recordType);
                    reader.skip(recordLength);
                    break;

                case 1030:
                    flowRecords.add(readExtendedVniIngress());
                    break;

                case 1029:
                    flowRecords.add(readExtendedVniEgress());
                    break;

                default:
                
                    if(log.isLoggable(Level.FINE)) log.fine(adapterId + ": Unknown flow sample type: " + recordType);
                    reader.skip(recordLength);
                    break;
            }
            // Verifies that the branch consumed exactly recordLength bytes from recordEnd, keeping
            // later records aligned.
            reader.checkRecordEnd("FlowSample record", recordEnd, recordLength);
        }

        // Checks the total bytes consumed since lengthStart against sampleLength.
        reader.checkSampleEnd("FlowSample", lengthStart, sampleLength);


        // Needs at least one record to have marked the flow decoded and no probe record to have
        // rejected it; otherwise nothing is registered or submitted.
        if(flowRecordDecoded && decoded) {
            com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor dsInstance = sampleRecord.getDatasrcDescriptor();
            // The data source is registered and the agent's sample time recorded only when the
            // record yields a descriptor.
            if(dsInstance != null) {
                counterSink.registerDatasrc(adapterId, dataSource, dsInstance);
                sampleTimes.put(adapterId, System.currentTimeMillis());
             }
             
            if(emitSample) {
             // The nested state goes last in the extended list, after the records gathered in wire
             // order.
             if(subSampleState != null) flowRecords.add(subSampleState);

                sampleRecord.setExtendedRecords(flowRecords);
               
                counterSink.submitFlowSample(dataSource, sampleRecord, flowData, samplePool);
            }
        }
        // True only when the sample was actually passed to submitFlowSample.
        return flowRecordDecoded && decoded && emitSample;
    }

    /**
     * sFlow v2-v4 flow sample decode.
     */
    public boolean readV2v4FlowSample(CounterSink counterSink, boolean emitSample, Map<com.elbenia.sflowtrend.decode.address.AgentAddress, Long> sampleTimes) throws DecodeException {
        // Starts at 1 and changes only when the output word encodes a port count; it is used only
        // in the log message.
        long inputNumOutputs = 1;
        int outputPortGt31 = 0;

        log.finest("v2v4 Flow Sample");        
        // Unlike v5, this layout has no sample length word, so there is no end-of-sample check.
        sequenceNumber = reader.readUInt32();
        readSourceId();
        
        long samplingRate = reader.readUInt32();
        long samplePool = reader.readUInt32();        
        long sampleDrops = reader.readUInt32();
        inputPort = reader.readUInt32();
        // v2-v4 has no format bits, so both id fields are zero and the ports are taken as whole
        // words.
        sourceIdType = 0;
        outputPort = reader.readUInt32();
        sourceIdIndex = 0;

        //
        // process the output port field. The same field encodes the number of
        // output ports when the high order bit is set.
        //
        if((outputPort & ~0x7fffffff) != 0) {
            // high order bit set, this must be an encoded number of outputs.
            outputPortGt31 = (int) (outputPort & 0x7fffffff);
            // When bit 31 of the output word is set, the low 31 bits are a count of output ports
            // rather than a port. For 0x80000003 the count is 3 and outputPort becomes 0.
            inputNumOutputs = outputPortGt31;
            outputPort = 0;
        }
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Flow sample \n"
                + "Sample sequence number: " + sequenceNumber + "\n"
                + "DS Class: " + dataSource.getDsClass() + "\n"
                + "DS Index: " + dataSource.getDsIndex() + "\n"
                + "Sampling rate: " +  samplingRate + "\n"
                + "Sample pool: " +  samplePool + "\n"
                + "Sample drops: " + sampleDrops + "\n"
                + "Input port: " + inputPort + "\n"
                + "Output port: " + outputPort + "\n"    
                + "Number of output ports: " + inputNumOutputs + "\n");
        }

        //
        // decode the flow data tag
        //
        int flowTag = (int) reader.readUInt32();
        reader.checkpoint("FlowSample.readV2v4FlowSample.flowTag");
        //
        // decode the flow data
        //

        boolean flowRecordAvail = false;
        List<ExtendedFlowRecord> flowRecords = new ArrayList<ExtendedFlowRecord>(2);

        // Only tag 1, the sampled header, is decoded; tags 2 and 3 and any other tag throw
        // DecodeException.
        switch(flowTag) {
            
            //
            // decode flows formatted using "sampled header" format
            //
            case 1:
           
                // In this layout the extended entries follow the header with no per-entry length,
                // so an unknown tag cannot be skipped, and the default branch throws.
                flowRecordAvail = readFlowSampleHeader(
                    createNetworkFlowRecord(), createNetworkFlowData(), flowRecords);
                //
                // get extended data
                //

                long count = reader.readUInt32();
                reader.checkpoint("FlowSample.readV2v4FlowSample.exTag");
                //
                // decode extended data
                //
                for(int ii = 0; ii < count; ii++) {
                    int exTag = (int) reader.readUInt32();
                               
                    switch(exTag) {
                        
                        case 1:
                        
                            readExtendedSwitch(createNetworkFlowRecord());
                            break;

                        case 2:
                        
                            ExtRouterFlowRecord erfr = readExtendedRouter();
                            flowRecords.add(erfr);

                            break;
                            
                        case 3:
                        
                            // The version 2 gateway layout is a flat AS list and is only read and
                            // logged; later versions produce a GatewayFlowRecord.
                            if(version == 2) {
                                readExtendedGatewayV2();
                            } 
                            else {
                                flowRecords.add(readExtendedGateway());
                            }                             
                            break;
                            
                        case 4:
                        
                            readExtendedUser();
                            break;
                            
                        case 5:
                        
                            readExtendedUrl();
                            break;
                            
                        default:
                        
                            throw new DecodeException(adapterId, "Unknown v2v4 extended flow tag: " + exTag);
                    }
                }
                break;
                
                case 2:
                case 3:
                    
                throw new DecodeException(adapterId, "no v2v4 flow decode: " + flowTag);

                default:
                
                throw new DecodeException(adapterId, "Unknown v2v4 flow tag: " + flowTag);
        }
        // Unlike the v5 path, the descriptor is registered without a null check, and the sample
        // time is recorded even when emitSample is false.
        if(flowRecordAvail) {
            com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor dsInstance = sampleRecord.getDatasrcDescriptor();
            
            counterSink.registerDatasrc(adapterId, dataSource, dsInstance);
            
            if(emitSample) {
                sampleRecord.setExtendedRecords(flowRecords);

                counterSink.submitFlowSample(dataSource, sampleRecord, flowData, samplePool);
            }
            sampleTimes.put(adapterId, System.currentTimeMillis());
        }
        // True only when a header protocol was decoded and the sample was emitted.
        return flowRecordAvail && emitSample;
    }

    /**
     * Read flow sample record
     */
    private boolean readEthernetFrameData(FlowRecord sampleFlowRecord, FlowSummary fd) throws DecodeException 
    {

        // The first word, held in delay, is stored as frame length only if a header record has not
        // already set a non-zero length.
        long delay = reader.readUInt32();
        sampleFlowRecord.setSrcMacAddr(reader.readMacAddress());

        // Each MAC is followed by padding bytes that must be skipped before the next field.
        reader.skipMacPadding();
        sampleFlowRecord.setDstMacAddr(reader.readMacAddress());

        reader.skipMacPadding();
        // The trailing type word is stored as the layer-2 value.
        sampleFlowRecord.setLayer2Value((int) reader.readUInt32()); 
        if(fd.getLength() == 0) fd.setLength(delay);
        return true;
    }

    /**
     * Read flow sample record
     */
    private boolean readIpv4Data(FlowRecord sampleFlowRecord, FlowSummary fd) throws DecodeException 
    {
        // As in the Ethernet record, the first word fills the frame length only while it is still
        // zero.
        long delay = reader.readUInt32();
        // 0x800 is the IPv4 EtherType, set because this record carries no layer-2 type of its own.
        sampleFlowRecord.setLayer2Value(0x800);
        sampleFlowRecord.setIpProtocol((int) reader.readUInt32());
        sampleFlowRecord.setSrcIpAddr(reader.readIpv4Address());
        sampleFlowRecord.setDstIpAddr(reader.readIpv4Address());
        sampleFlowRecord.setSrcPort((int) reader.readUInt32());
        sampleFlowRecord.setDstPort((int) reader.readUInt32());
        // Only the low 8 flag bits are kept.
        long tcpFlags = (0xFF & reader.readUInt32());
        sampleFlowRecord.setIpTos((int) reader.readUInt32());

         if(fd.getLength() == 0) fd.setLength(delay);
         
        // SYN is bit 0x02, and the FIN flag is set only when both 0x02 and 0x10 are set. For flags
        // 0x12 both are 1; for 0x02 SYN is 1 and FIN 0; for 0x10 both are 0.
        boolean synFlag = (tcpFlags & 0x0002) != 0;
        boolean finFlag = synFlag && ((tcpFlags & 0x0010) != 0);        
        fd.setSynFlag(synFlag ? 1 : 0);
        fd.setFinFlag(finFlag ? 1 : 0);
        return true;
    }

    /**
     * Read flow sample record 
     */
    private boolean readIpv6Data(FlowRecord sampleFlowRecord, FlowSummary fd) throws DecodeException 
    {
        // Same layout and flag rules as the IPv4 record, but with 16-byte addresses and layer-2
        // value 0x86DD.
        long delay = reader.readUInt32();
        sampleFlowRecord.setLayer2Value(0x86DD);
        sampleFlowRecord.setIpProtocol((int) reader.readUInt32());
        sampleFlowRecord.setSrcIpAddr(reader.readIpv6Address());
        sampleFlowRecord.setDstIpAddr(reader.readIpv6Address());
        sampleFlowRecord.setSrcPort((int) reader.readUInt32());
        sampleFlowRecord.setDstPort((int) reader.readUInt32());
        long tcpFlags = (0xFF & reader.readUInt32());
        sampleFlowRecord.setIpTos((int) reader.readUInt32());

         if(fd.getLength() == 0) fd.setLength(delay);
         
        boolean synFlag = (tcpFlags & 0x0002) != 0;
        boolean finFlag = synFlag && ((tcpFlags & 0x0010) != 0);        
        fd.setSynFlag(synFlag ? 1 : 0);
        fd.setFinFlag(finFlag ? 1 : 0);
        return true;
    }
 
    // sFlow v5 start 
    private boolean readFlowSampleHeader(FlowRecord sampleFlowRecord, FlowSummary fd, List<ExtendedFlowRecord> flowRecords) throws DecodeException 
    {
        reader.checkpoint("FlowSample.readFlowSampleHeader");
        // The stripped-bytes word exists only from version 5, so for earlier versions it stays 0
        // and is not read.
        int headerProtocol = (int) reader.readUInt32();
        long strippedBytes = 0;
        long frameLength = reader.readUInt32();
        if(version >= 5) strippedBytes = reader.readUInt32();
        // Set unconditionally, so a later Ethernet or IPv4/IPv6 record in the same sample does not
        // replace it.
        fd.setLength(frameLength);
        long headerLength = reader.readUInt32();
         // The decoders receive this start offset and headerLength through a HeaderDecodeContext;
         // the reader is advanced past the header by the skip at the end.
         int headerStart = reader.getOffset();
        
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Header protocol " + headerProtocol + "\n"
                    + "Frame length " + frameLength + "\n"
                    + "Stripped bytes " + strippedBytes + "\n"
                    + "Header Length " + headerLength);
        }
         boolean flowRecordAvail = true;
        //
        // decode the different protocols
        //
         switch(headerProtocol) {
            
            // Protocol 1 is decoded as Ethernet, 11 as IPv4, 12 as IPv6 and 15 through
            // ProtocolHeaderDecoder; the listed and any unlisted values return false.
            case 1:
                decodeEthernetHeader(headerStart, (int) headerLength, sampleFlowRecord, flowRecords, fd);
            break;
                  
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            log.finest(adapterId + ": No decode for headerProtocol=" + headerProtocol);
                flowRecordAvail = false;
            break;
            
            case 11:
                decodeIpv4Header(headerStart, (int) headerLength, sampleFlowRecord, flowRecords, fd);
            break;

            case 12:
                decodeIpv6Header(headerStart, (int) headerLength, sampleFlowRecord, flowRecords, fd);
            break;

            case 15:
                // Shares the same nested state object as record type 1013, creating it on first
                // use.
                if(subSampleState == null) subSampleState = new NestedFlowRecord();
                decodeProtocolHeader(headerStart, (int) headerLength, sampleFlowRecord, subSampleState, flowRecords, fd);
            break;

            default:
            log.finest(adapterId + ": Undefined headerProtocol=" + headerProtocol);
                flowRecordAvail = false;
            break;
         }

        //
        // skip over the header bytes
        //
        reader.skip(headerLength);
        return flowRecordAvail;
    }

    /**
     * Each decode helper wraps the header bytes in a context bounded by bufPos and bufLen, then
     * hands it to a protocol decoder.
     */
    private void decodeEthernetHeader(int bufPos, int bufLen, FlowRecord sampleFlowRecord, List<ExtendedFlowRecord> flowRecords, FlowSummary fd) throws DecodeException {
        //
        // decode the MAC header
        //
        HeaderDecodeContext context = new HeaderDecodeContext(reader, bufPos, bufLen);
        MacDecoder8023.decode(context, bufLen, sampleFlowRecord, flowRecords, fd);
    }

    private void decodeProtocolHeader(int bufPos, int bufLen, FlowRecord record, NestedFlowRecord subState, List<ExtendedFlowRecord> flowRecords, FlowSummary fd) throws DecodeException {
        HeaderDecodeContext context = new HeaderDecodeContext(reader, bufPos, bufLen);
        ProtocolHeaderDecoder.decode(context, bufLen, record, subState, flowRecords, fd);
    }

    private void decodeIpv4Header(int bufPos, int bufLen, FlowRecord sampleFlowRecord, List<ExtendedFlowRecord> flowRecords, FlowSummary fd) throws DecodeException {
        HeaderDecodeContext context = new HeaderDecodeContext(reader, bufPos, bufLen);
        IpDecoder.decodeIpv4(context, bufLen, sampleFlowRecord, flowRecords, fd);
        // Set after decoding, so it replaces any layer-2 value the IPv4 decoder stored.
        sampleFlowRecord.setLayer2Value(0x0800);
    }

    private void decodeIpv6Header(int bufPos, int bufLen, FlowRecord sampleRecord, List<ExtendedFlowRecord> flowRecords, FlowSummary fd) throws DecodeException {
        HeaderDecodeContext context = new HeaderDecodeContext(reader, bufPos, bufLen);
        IpDecoder.decodeIpv6(context, bufLen, sampleRecord, flowRecords, fd);
        // As with IPv4, the IPv6 EtherType is set after the decoder runs.
        sampleRecord.setLayer2Value(0x86dd);
    }

    //
    // extended switch data struct below
    //
    private void readExtendedSwitch(FlowRecord record) throws DecodeException {
        // Each 32-bit value is narrowed to short when stored, so only its low 16 bits reach the
        // record.
        reader.checkpoint("FlowSample.readExSwitch");
        long srcVlan = reader.readUInt32();
        record.setSrcVlan((short) srcVlan);
        
        long srcPriority = reader.readUInt32();
        record.setSrcPriority((short) srcPriority);
        
        long dstVlan = reader.readUInt32();
        record.setDstVlan((short) dstVlan);
        
        long dstPriority = reader.readUInt32();
        record.setDstPriority((short) dstPriority);
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended switch:\n"
                   + "In VLAN: "+ srcVlan + "\n"
                   + "In priority: "+ srcPriority + "\n"
                   + "Out VLAN: " + dstVlan + "\n"
                   + "Out priority: " + dstPriority);
        }
    }

    //
    // extended router data struct below
    //
    private ExtRouterFlowRecord readExtendedRouter() throws DecodeException {
        reader.checkpoint("FlowSample.readExRouter");
        // Mask lengths are narrowed to byte; the record keeps the next-hop address as read.
        com.elbenia.sflowtrend.decode.address.AgentAddress nextHop = reader.readAddress();

        long srcMaskLength = reader.readUInt32();
        long dstMaskLength = reader.readUInt32();
        ExtRouterFlowRecord result = new ExtRouterFlowRecord(nextHop, (byte) srcMaskLength, (byte) dstMaskLength);

        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended router:\n" + 
                    "Next hop: " + nextHop + "\n" + 
                    "Source subnet mask: " + srcMaskLength  + "\n" +
                    "Destination sunbet mask: " + dstMaskLength);
        }
        
        return result;
    }

    //
    // as above, extended gateway data struct below
    //
    
    private void readExtendedGatewayV2() throws DecodeException {
      long myAS = reader.readUInt32();
      long srcAS = reader.readUInt32();
      long srcPeerAS = reader.readUInt32();
      int numDstAS = (int) reader.readUInt32();
      long dstAS = 0;
      long dstPeerAS = 0;
      String asPathDisp = "";
      
      if(numDstAS > 0) {            
            // The long cast keeps the product from overflowing int; for example, 3 AS numbers need
            // 12 bytes. The check runs before the array is allocated.
            if((long) numDstAS * 4 > reader.remaining()) {
                throw new DecodeException(adapterId, "Truncated v2 extended gateway. AS path length: " + numDstAS + ", " + reader.remaining() + " bytes remaining");
            }
            long[] dstAs = new long[numDstAS];

            for(int ii = 0; ii < numDstAS; ii++) {
                dstAs[ii] = reader.readUInt32();
                asPathDisp += dstAs[ii];
                if(ii < (numDstAS - 1)) {
                    asPathDisp += '-';
                }
            }
            // The first AS is the peer and the last is the destination; path 100, 200, 300 gives
            // peer 100, destination 300 and display "100-200-300".
            dstPeerAS = dstAs[0];
            dstAS = dstAs[numDstAS - 1];
      }

      if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended gateway:\n"
               + "My AS: " + myAS + "\n"
               + "Source AS: " + srcAS + "\n"
               + "Source peer AS: " + srcPeerAS + "\n"
               + "Destination AS: " + dstAS + "\n"
               + "Source peer AS: " + dstPeerAS + "\n"
               + "Destination AS path length: " + numDstAS + "\n"
               + "Destination AS path: " + asPathDisp);
      }
    }

    /**
     * The next-hop address exists only from version 5, so earlier versions pass null to the
     * record.
     */
    private GatewayFlowRecord readExtendedGateway() throws DecodeException {
        com.elbenia.sflowtrend.decode.address.AgentAddress nextHop = null;
        if(version >= 5) {
            nextHop = reader.readAddress();
        }
        long myAS = reader.readUInt32();
        long srcAS = reader.readUInt32();
        long srcPeerAS = reader.readUInt32();
        
        int segments = (int) reader.readUInt32();
        long dstAS = 0;
        long dstPeerAS = 0;
        StringBuilder asPathDisp = new StringBuilder();

        // Segment type 1 is shown in parentheses, and only type 2 sets the peer and destination
        // AS. Segments [type 2: 65001, 65002] and [type 1: 7, 8] display "65001-65002-(7-8)", with
        // peer 65001 and destination 0, because the last segment is type 1.
        for(int ii = 0; ii < segments; ii++) {
            long type = reader.readUInt32();
            long length = reader.readUInt32();
            
            if(ii > 0) {
                asPathDisp.append('-');                
            }
            if(type == 1) {
                asPathDisp.append('(');
            }
            for(int jj = 0; jj < length; jj++) {
                long as = reader.readUInt32();

                if(type == 2) {
                    // path
                    if(ii == 0 && jj == 0) {
                        dstPeerAS = as;
                    }
                    if(ii == segments - 1 && jj == (length - 1)) {
                        dstAS = as;
                    }
                }
                if(jj > 0) {
                    asPathDisp.append('-');
                }
                asPathDisp.append(as);
            }
            if(type == 1) {
                asPathDisp.append(')');
            }
        }

        // Community values are joined with ':'; three values 1, 2 and 3 give "1:2:3".
        int numCC = (int) reader.readUInt32();
        String tmp = "";
        for(int ii = 0; ii < numCC; ii++) {
            if(ii != 0) {
                tmp += ':';
            }
            tmp += reader.readUInt32();
        }

        long localPref = reader.readUInt32();

        GatewayFlowRecord result = new GatewayFlowRecord(nextHop, myAS, srcAS, srcPeerAS, dstAS, dstPeerAS, asPathDisp.toString(), tmp, localPref);

      if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended gateway:\n"
               + "My AS: " + myAS + "\n"
               + "Source AS: " + srcAS + "\n"
               + "Source peer AS: " + srcPeerAS + "\n"
               + "Destination AS: " + dstAS + "\n"
               + "Destination peer AS: " + dstPeerAS + "\n"
               + "Destination AS path: " + asPathDisp + "\n"
               + "BGP next hop: " + (nextHop != null ? nextHop.toString() : "") + "\n"
               + "BGP communities: " + tmp +  "\n"
               + "Local preference: " + localPref);
      }
      return result;
    }


    //
    // as above, extended user data struct below
    //
    private void readExtendedUser() throws DecodeException {
        long srcChar = 0;
        long dstChar = 0;

        // The charset word exists only from version 5. Value 106 selects UTF-8, and anything else,
        // including the 0 used before version 5, selects US-ASCII.
        if(version >= 5) srcChar = reader.readUInt32();
        String srcCharSet = srcChar == 106 ? "UTF-8" : "US-ASCII"; 
        String srcUser = reader.readEncodedString(MAX_INT, srcCharSet);
        if(version >= 5) dstChar = reader.readUInt32();
        String dstCharSet = dstChar == 106 ? "UTF-8" : "US-ASCII"; 
        String dstUser = reader.readEncodedString(MAX_INT, dstCharSet);

      if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended user:\n"
               + "Source user char set: " + srcChar + "\n"
               + "Source user: " + srcUser + "\n"
               + "Destination user char set: " + dstChar + "\n"
               + "Destination user: " + dstUser);
      }
    }

    //
    // as above, extended url data struct below
    //
    private void readExtendedUrl() throws DecodeException {
        // The host string exists only from version 5; both strings are only logged.
        long direction = reader.readUInt32();
        String url = reader.readString(MAX_INT);
        String host = "";

        if(version >= 5) {
            host = reader.readString(MAX_INT);
        }

        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended URL:\n"
               + "URL direction: " + direction + "\n"
               + "URL: " + url + "\n"
               + "Host: " + host);
        }

    }

    /**
     * Two type-tagged addresses, source then destination, are wrapped without further checks.
     */
    private NatAddressFlowRecord readExtendedNatAddress() throws DecodeException {
        com.elbenia.sflowtrend.decode.address.AgentAddress srcAddress = reader.readAddress();
        com.elbenia.sflowtrend.decode.address.AgentAddress dstAddress = reader.readAddress();

        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended NAT address:\n"
               + "srcAddress: " + srcAddress + "\n"
               + "dstAddress: " + dstAddress + "\n");
        }
        return new NatAddressFlowRecord(srcAddress, dstAddress);
    }

    private NatPortFlowRecord readExtendedNatPort() throws DecodeException {
        int srcPort = (int) reader.readUInt32();
        int dstPort = (int) reader.readUInt32();

        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended NAT port:\n"
               + "srcPort: " + srcPort + "\n"
               + "dstPort: " + dstPort + "\n");
        }
        return new NatPortFlowRecord(srcPort, dstPort);
    }

    /**
     * The single VNI word is stored as read; the ingress reader below has the same layout.
     */
    private VniEgressFlowRecord readExtendedVniEgress() throws DecodeException {
        long vni = reader.readUInt32();
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended VNI Egress:\n"
               + "VNI: " + vni + "\n");
        }        
        return new VniEgressFlowRecord(vni);
    }

    private VniIngressFlowRecord readExtendedVniIngress() throws DecodeException {
        long vni = reader.readUInt32();
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended VNI Ingress:\n"
                    + "VNI: " + vni + "\n");
            }
        return new VniIngressFlowRecord(vni);
    }

    /**
     * The sampleRecord parameter hides the field of the same name inside this method.
     */
    private void readNestedSample(FlowRecord sampleRecord, List<ExtendedFlowRecord> flowRecords, FlowSummary fd) throws DecodeException {
        if(subSampleState == null) {
            subSampleState = new NestedFlowRecord();
        } 

        subSampleState.setEncapsulation(reader.readUInt32());

        // nested_len
        int nestedLen = (int) reader.readUInt32();

        // The LLC decoder gets a context over the nestedLen bytes at the current offset, and the
        // skip then moves the reader past them.
        LlcDecoder.decodeLlc(new HeaderDecodeContext(reader, reader.getOffset(), nestedLen), nestedLen, sampleRecord, flowRecords, fd, false);       
        reader.skip(nestedLen);
    }

    /**
     * The local version hides the inherited protocol version. The channel is narrowed to byte,
     * while speed is read as a 64-bit word.
     */
    private WifiRxFlowRecord readWifiRx() throws DecodeException {
        String ssid = reader.readString(SSID_MAX_LENGTH);
        AdapterId bssid = reader.readMacAddress();
        reader.skipMacPadding();
        long version = reader.readUInt32();
        long channel = reader.readUInt32();
        long speed = reader.readUInt64();
        long rsni = reader.readUInt32();
        long rcpi = reader.readUInt32();
        long packetDuration = reader.readUInt32();
        if(log.isLoggable(Level.FINEST)) {
            log.finest("802.11Rx extended flow record\n"
               + "ssid: " + ssid + "\n"
               + "bssid: " + bssid + "\n"
               + "version: " + version + "\n"
               + "channel: " + channel + "\n"
               + "rsni: " + rsni + "\n"
               + "rcpi: " + rcpi + "\n"
               + "packet duration: " + packetDuration);
        }
        return new WifiRxFlowRecord(ssid, bssid, (int)version, (byte)channel, speed, (int)rsni, (int)rcpi, packetDuration);
    }

    /**
     * The Tx field order differs from Rx: transmissions and durations come before channel and
     * speed, and power comes last.
     */
    private WifiTxFlowRecord readWifiTx() throws DecodeException {
        String ssid = reader.readString(SSID_MAX_LENGTH);
        AdapterId bssid = reader.readMacAddress();
        reader.skipMacPadding();
        long version = reader.readUInt32();
        long transmissions = reader.readUInt32();
        long packetDuration = reader.readUInt32();
        long retransDuration = reader.readUInt32();
        long channel = reader.readUInt32();
        long speed = reader.readUInt64();
        long power = reader.readUInt32();

        if(log.isLoggable(Level.FINEST)) {
            log.finest("802.11Tx extended flow record\n"
               + "ssid: " + ssid + "\n"
               + "bssid: " + bssid + "\n"
               + "version: " + version + "\n"
               + "transmissions: " + transmissions + "\n"
               + "packet duration: " + packetDuration + "\n"
               + "retrans duration: " + retransDuration + "\n"
               + "channel: " + channel + "\n"
               + "speed: " + speed + "\n"
               + "power: " + power);
        }
        return new WifiTxFlowRecord(ssid, bssid, (int)version, (int)transmissions, packetDuration, retransDuration, (byte)channel, speed, (int)power);
    }    

    private SocketFlowRecord readExtendedIpv4Socket() throws DecodeException {
        // Java evaluates arguments left to right, so the reads follow wire order: one word, two
        // IPv4 addresses, then two words.
        SocketFlowRecord result = new SocketFlowRecord((int)reader.readUInt32(), reader.readIpv4Address(), reader.readIpv4Address(), (int)reader.readUInt32(), (int)reader.readUInt32());
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended IPv4 socket:\n" + this);
       }
       return result;
    }

    private SocketFlowRecord readExtendedIpv6Socket() throws DecodeException {
        // Same wire order as the IPv4 socket record, with 16-byte addresses.
        SocketFlowRecord result = new SocketFlowRecord((int)reader.readUInt32(), reader.readIpv6Address(), reader.readIpv6Address(), (int)reader.readUInt32(), (int)reader.readUInt32());
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Extended IPv6 socket:\n" + this);
        }
        return result;
    }

    private boolean readElbeNiaProbe() throws DecodeException {
        boolean result = true;
        int addressType = (int) reader.readUInt32();
        com.elbenia.sflowtrend.decode.address.AgentAddress srcAddress = null;

        // Type 1 reads an IPv4 address and type 2 an IPv6 address; any other type reads no address
        // bytes and leaves srcAddress null.
        switch(addressType) {
            case 1:
                srcAddress = reader.readIpv4Address();
                break;
            case 2:
                srcAddress = reader.readIpv6Address();
                break;
        }

        long secondsAgo = reader.readUInt32();
        long multiplier = reader.readUInt32();
        long srcType = reader.readUInt32();

        if(log.isLoggable(Level.FINEST)) {
            log.finest("ElbeNia extended probe record\n"
               + "srcAddress: " + srcAddress + "\n"
               + "secondsAgo: " + secondsAgo + "\n"
               + "multiplier: " + multiplier + "\n"
               + "srcType: " + srcType);
        }

        // Only sources whose code matches sflow or sflowMib keep the sample; any other code
        // returns false, which blocks submission in readFlowSample.
        if((srcType == ProbeSource.Type.sflow.getCode()) || (srcType == ProbeSource.Type.sflowMib.getCode())) {
            // keep on going
        } else {                
            // discard
            log.finest(adapterId + ": Forwarded xrmon, netflow, lfap, counters not accepted");
            result = false;
        }

        return result;
    }

    private void readHttpRecord(HttpFlowRecord sampleRecord, HttpFlowData fd) throws DecodeException {
        // The method word is narrowed to byte. The strings must be read in this wire order, each
        // with its own cap.
        byte method = (byte) reader.readUInt32();
        int protocol = (int) reader.readUInt32();
        String uri = reader.readString(URI_MAX_LENGTH);
        String host = reader.readString(HOST_MAX_LENGTH);
        String referer = reader.readString(REFERER_MAX_LENGTH);
        String userAgent = reader.readString(USER_AGENT_MAX_LENGTH);
        String xff = reader.readString(XFF_MAX_LENGTH);
        String authUser = reader.readString(AUTH_USER_MAX_LENGTH);
        String mimeType = reader.readString(MIME_TYPE_MAX_LENGTH);
        long requestBytes = reader.readUInt64();
        long responseBytes = reader.readUInt64();
        long duration = reader.readUInt32();
        int status = (int) reader.readUInt32();

        if(log.isLoggable(Level.FINEST)) {
            log.finest("HTTP flow record\n"
                    + "    method: " + method + "\n"
                    + "    protocol: " + protocol + "\n"
                    + "    uri: " + uri + "\n"
                    + "    host: " + host + "\n"
                    + "    referer: " + referer + "\n"
                    + "    userAgent: " + userAgent + "\n"
                    + "    xff: " + xff + "\n"
                    + "    authUser: " + authUser + "\n"
                    + "    mimeType: " + mimeType + "\n"
                    + "    requestBytes: " + requestBytes + "\n"
                    + "    responseBytes: " + responseBytes + "\n"
                    + "    duration: " + duration + "\n"
                    + "    status: " + status);
            }
        
        // Request details go to the record, while byte counts and duration go to the data object
        // that is submitted with it.
        sampleRecord.setRequestInfo(method, protocol, uri, host, referer, userAgent, xff, authUser, mimeType, status);
        fd.setTransferInfo(requestBytes, responseBytes, duration);
    }        
  }
