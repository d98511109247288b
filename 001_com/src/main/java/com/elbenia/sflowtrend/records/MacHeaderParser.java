/*
 * Decodes the start of a sampled 802.11 MAC header and spreads its addresses over the generic flow
 * record and the 802.11 record. parse reads the frame control bytes, skips the duration, reads the
 * first address and dispatches by frame type to a data, control or management handler. Each
 * handler reads the further addresses it needs and sets source/destination MACs and
 * receiver/transmitter addresses. Unencrypted plain or QoS data frames are then passed to
 * LlcDecoder along with the record lists. The reader must sit at the first frame control byte on
 * entry, and the handlers consume bytes in header order.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.MacAddress;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacHeaderParser {
    
    // 802.11 frame type codes
    private static final int MANAGEMENT_FRAME = 0;
    private static final int CONTROL_FRAME = 1;
    private static final int DATA_FRAME = 2;

    /**
     * Frame details are logged at FINEST only.
     */
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.sflow");    

    static void parse(SFlowDataReader reader,
                      long sampleIndex,
                      FlowRecord flowRecord,
                      Ieee80211FlowRecord ieeeRecord,
                      List<FlowRecord2> records,
                      NetworkFlowData outRecordsList)
            throws SFlowDecodeException {
        // In the first frame control byte, bits 2–3 are the type and bits 4–7 the subtype, e.g.
        // 0x88 gives type 2 (data) and subtype 8.
        short b = reader.readUnsignedByte();
        int mac_frame_type = (b >> 2) & 0x03;
        int mac_frame_subtype = (b >> 4) & 0x0F;
        // In the second frame control byte, the low two bits are the to-DS/from-DS pair used by
        // parseDataFrame, and 0x40 marks a protected frame.
        short flags = reader.readUnsignedByte();

        // skip the duration/id
        reader.skipBytes(2);

        // extract common elements from MAC header
        MacAddress mac1 = reader.readMacAddress();

        // Packs both bytes back into the 16-bit frame control with the first byte high, e.g. 0x88
        // and 0x01 give 0x8801.
        ieeeRecord.setFrameControl(b << 8 | flags);

        // Type 3 has no case, so such frames get only their frame control set and no addresses.
        switch (mac_frame_type) {
            case CONTROL_FRAME: {
                parseControlFrame(reader, sampleIndex, mac_frame_subtype, mac1, flowRecord, ieeeRecord);
                break;
            }
            case DATA_FRAME: {
                parseDataFrame(reader, sampleIndex, mac_frame_subtype, flags, mac1, flowRecord, ieeeRecord, records, outRecordsList);
                break;
            }
            case MANAGEMENT_FRAME: {
                parseManagementFrame(reader, sampleIndex, mac1, flowRecord, ieeeRecord);
                break;
            }
        }

        // The guard avoids building the log string unless FINEST is enabled.
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("802.11 MAC header\ntype: " + mac_frame_type + " subtype: " + mac_frame_subtype + "\nflowRecord: " + flowRecord + "\nextFlowRecord: " + ieeeRecord);
        }
    }

    private static void parseDataFrame(SFlowDataReader reader,
                                       long sampleIndex,
                                       int mac_frame_subtype,
                                       short flags,
                                       MacAddress mac1,
                                       FlowRecord flowRecord,
                                       Ieee80211FlowRecord ieeeRecord,
                                       List<FlowRecord2> records,
                                       NetworkFlowData outRecordsList)
            throws SFlowDecodeException {
        MacAddress mac2 = null;
        MacAddress mac3 = null;
        MacAddress mac4 = null;
        
        // receiver and transmitter are always the first two addresses
        MacAddress rxMac = mac1;
        MacAddress txMac = null;
        MacAddress srcMac = null;
        MacAddress dstMac = null;

        // A protected frame's payload is encrypted, so no LLC decoding is attempted for it.
        final boolean encrypted = (flags & 0x40) != 0;

        // Data frames always carry a second and third address, followed by the sequence control; a
        // fourth address follows only when both DS bits are set, which is why mac4 is read inside
        // case 0x3.
        mac2 = reader.readMacAddress();
        mac3 = reader.readMacAddress();

        // skip the sequence control
        reader.skipBytes(2);

        switch (flags & 0x03) {
            // neither to-DS nor from-DS = ad hoc network
            case 0x0: {
                srcMac = mac2;
                dstMac = mac1;
                rxMac = mac1;
                txMac = mac2;
                break;
            }
            // To-DS only: the final destination is the third address.
            case 0x1: {
                srcMac = mac2;
                dstMac = mac3;
                rxMac = mac1;
                txMac = mac2;
                break;
            }
            // From-DS only: the original source is the third address.
            case 0x2: {
                srcMac = mac3;
                dstMac = mac1;
                rxMac = mac1;
                txMac = mac2;
                break;
            }
            // Both DS bits set: the fourth address, read after the sequence control, is the
            // original source.
            case 0x3: {
                mac4 = reader.readMacAddress();
                srcMac = mac4;
                dstMac = mac3;
                rxMac = mac1;
                txMac = mac2;
                break;
            }
        }

        flowRecord.setSrcMac(srcMac);
        flowRecord.setDstMac(dstMac);
        ieeeRecord.setReceiverAddr(rxMac);
        ieeeRecord.setTransmitterAddr(txMac);

        // not encrypted
        if (!encrypted) {
            // Only subtypes 0 (data) and 8 (QoS data) are decoded further; any other subtype stops
            // after the addresses.
            switch (mac_frame_subtype) {
                case 0: {
                    LlcDecoder.decode(reader, sampleIndex, flowRecord, records, outRecordsList, false);
                    break;
                }
                case 8: {
                    // Skips the two-byte QoS control field before the payload.
                    reader.skipBytes(2);
                    LlcDecoder.decode(reader, sampleIndex, flowRecord, records, outRecordsList, false);
                    break;
                }
            }
        }
    }

    /**
     * Management frames take the destination from the first address and the source from the
     * second; the reader is left right after the second address.
     */
    private static void parseManagementFrame(SFlowDataReader reader,
                                             long sampleIndex,
                                             MacAddress mac1,
                                             FlowRecord flowRecord,
                                             Ieee80211FlowRecord ieeeRecord)
            throws SFlowDecodeException {
        flowRecord.setDstMac(mac1);

        MacAddress rxMac = reader.readMacAddress();

        flowRecord.setSrcMac(rxMac);        
        ieeeRecord.setReceiverAddr(mac1);
        ieeeRecord.setTransmitterAddr(rxMac);
    }

    /**
     * Every control frame names its receiver in the first address. Subtypes 12 and 13 (CTS and ACK
     * in 802.11) carry no second address, and subtypes 0–7 are also given none here, so their
     * transmitter and source stay unset.
     */
    private static void parseControlFrame(SFlowDataReader reader,
                                          long sampleIndex,
                                          int mac_frame_subtype,
                                          MacAddress mac1,
                                          FlowRecord flowRecord,
                                          Ieee80211FlowRecord ieeeRecord)
            throws SFlowDecodeException {
        flowRecord.setDstMac(mac1);
        ieeeRecord.setReceiverAddr(mac1);
        if (mac_frame_subtype > 7) {
            if (mac_frame_subtype != 12 && mac_frame_subtype != 13) {
                MacAddress rxMac = reader.readMacAddress();

                flowRecord.setSrcMac(rxMac);
                ieeeRecord.setTransmitterAddr(rxMac);
            }
        }
    }
}
