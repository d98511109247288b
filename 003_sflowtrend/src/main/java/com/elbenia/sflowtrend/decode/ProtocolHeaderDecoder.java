/*
 * Parses the 802.11 MAC header at the context's read position. It fills a FlowRecord with the
 * logical source and destination MACs, and an Ext80211HeaderFlowRecord with the raw frame control
 * and the first two addresses. parseMacHeader reads the frame control, skips the duration, reads
 * address 1 and dispatches on the frame type to the management, control or data parser. Each of
 * these reads further addresses from the context in header order. Unprotected data frames of
 * subtype 0 or 8 go on into LlcDecoder with the same records.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.types.AdapterId;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolHeaderDecoder {

    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.sflow");
    
    static void parseMacHeader(HeaderDecodeContext context, long agentId,
            FlowRecord flowRecord, Ext80211HeaderFlowRecord extFlowRecord,
            List<FlowRecord2> customFlowRecords, FlowSummary flowSummary)
            throws DecodeException {
        // The first wire byte lands in the high byte of the short. For example, bytes 0x88 0x01
        // give frame control 0x88, type (0x88>>2)&3 = 2 (data), subtype 8 and flags 0x01 (to-DS).
        // The & 0xFF after the shift removes the sign extension from the short.
        short frameControlAndFlags = context.readShort();
        short frameControl = (short) ((frameControlAndFlags >> 8) & 0xFF);
        int frameType = (frameControl >> 2) & 0x03;
        int frameSubtype = (frameControl >> 4) & 0x0F;
        short flags = (short) (frameControlAndFlags & 0xFF);
        context.skip(2); // Skip duration

        // Mandatory address 1.
        AdapterId address1 = context.readAddress();
        // Rebuilds the 16-bit field as a non-negative int, for example 0x8801.
        extFlowRecord.setFrameControl((frameControl << 8) | flags);

        switch (frameType) {
            // Management
            case 0:
                parseManagementFrame(context, agentId, address1, flowRecord,
                        extFlowRecord);
                break;

            // Control
            case 1:
                parseControlFrame(context, agentId, frameSubtype, address1, flowRecord,
                        extFlowRecord);
                break;

            // Data
            case 2:
                parseDataFrame(context, agentId, frameSubtype, flags, address1, flowRecord,
                        extFlowRecord, customFlowRecords, flowSummary);
                break;

            // Type 3 reads nothing beyond address 1.
            default:
                break;
        }
        // The guard keeps the message from being concatenated unless FINEST logging is enabled.
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("802.11 MAC header\n" +
                    "type: " + frameType +
                    " subtype: " + frameSubtype + '\n' +
                    "flowRecord: " + flowRecord + '\n' +
                    "extFlowRecord: " + extFlowRecord);
        }
    }

    private static void parseDataFrame(HeaderDecodeContext context, long agentId,
            int subType, short flags, AdapterId address1,
            FlowRecord flowRecord, Ext80211HeaderFlowRecord extFlowRecord,
            List<FlowRecord2> customFlowRecords, FlowSummary flowSummary)
            throws DecodeException {

        AdapterId destMacAddress = null;
        AdapterId sourceMacAddress = null;

        boolean toDs = ((flags & 0x01) != 0);
        boolean fromDs = ((flags & 0x02) != 0);
        boolean packetIsProtected = ((flags & 0x40) != 0);

        // Address 2, address 3 and the 2-byte sequence control come before address 4 in the
        // header, so they must be consumed before address 4 is read.
        AdapterId address2 = context.readAddress();
        AdapterId address3 = context.readAddress();

        // skip sequence number
        context.skip(2);

        // Read the appropriate addresses
        if (toDs) {
            destMacAddress = address3;
            if (fromDs) {
                sourceMacAddress = context.readAddress();
            } else {
                sourceMacAddress = address2;
            }
        } else {
            destMacAddress = address1;
            if (fromDs) {
                sourceMacAddress = address3;
            } else {
                sourceMacAddress = address2;
            }
        }

        flowRecord.setSrcMacAddr(sourceMacAddress);
        flowRecord.setDstMacAddr(destMacAddress);

        // The extension record keeps addresses 1 and 2 exactly as they appear, whatever the DS
        // bits say.
        extFlowRecord.setDstMac(address1);
        extFlowRecord.setSrcMac(address2);

        if (!packetIsProtected) {
            // Only subtype 0 and subtype 8 payloads go on to LLC decoding. Subtype 8 carries a
            // 2-byte QoS control field, which is skipped first. Other subtypes stop after the
            // addresses.
            if (subType == 0) {
                LlcDecoder.decodeLlc(context, agentId, flowRecord,
                        customFlowRecords, flowSummary, false);
            }

            if (subType == 8) {
                context.skip(2); // skip QoS

                LlcDecoder.decodeLlc(context, agentId, flowRecord,
                        customFlowRecords, flowSummary, false);
            }
        }

        // else, the payload of protected frames is not decoded
    }

    private static void parseManagementFrame(HeaderDecodeContext context,
            long agentId, AdapterId address1,
            FlowRecord flowRecord, Ext80211HeaderFlowRecord extFlowRecord)
            throws DecodeException {
        // No flags parsed here.

        // Destination address
        flowRecord.setDstMacAddr(address1);

        // Only address 2 is consumed; the later management header fields stay unread in the
        // context.
        AdapterId address2 = context.readAddress();
        flowRecord.setSrcMacAddr(address2);

        extFlowRecord.setDstMac(address1);
        extFlowRecord.setSrcMac(address2);
    }

    private static void parseControlFrame(HeaderDecodeContext context,
            long agentId, int subType, AdapterId address1,
            FlowRecord flowRecord, Ext80211HeaderFlowRecord extFlowRecord)
            throws DecodeException {

        // No flags parsed here.

        // Destination address
        flowRecord.setDstMacAddr(address1);

        extFlowRecord.setDstMac(address1);

        // Not all (short) control frames have a second source address.. make sure
        // we're not parsing one of those.
        if (subType > 0x07 && subType != 0x0C && subType != 0x0D) {
            AdapterId address2 = context.readAddress();
            flowRecord.setSrcMacAddr(address2);

            extFlowRecord.setSrcMac(address2);
        }
    }
}
