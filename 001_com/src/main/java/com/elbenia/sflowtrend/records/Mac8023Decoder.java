/*
 * Parses an Ethernet header out of a sampled packet header. It stores the MAC addresses, the outer
 * VLAN and any QinQ or MAC-in-MAC records on the flow, then passes the rest of the packet on by
 * EtherType. decodeVlanTags strips any chain of VLAN and 802.1ah tags and returns the EtherType
 * that follows them. decode then checks for raw 802.3 IPX, and sends the packet to the LLC, IPv4,
 * IPv6 or MPLS decoders. VlanInfo carries the tag results from decodeVlanTags back to decode.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.support.TextUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decodes an 802.3 MAC header, including VLAN tags and 802.3 raw IPX.
 */
public class Mac8023Decoder {
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.sflow");

    static final int ETH_HEADER_LENGTH = 14; // DST 6 bytes, SRC 6 bytes, EtherType or typeLen 2 bytes

    private static final int RAW_IPX_MAX_LENGTH = 546;

    static final int MAX_802_3_LENGTH = 1500;

    private static final int MIN_IPX_LENGTH = 30;

    /**
     * Headers shorter than this are only decoded as far as the MAC addresses and VLAN tags. No
     * payload decoding is tried.
     */
    private static final int MIN_FRAME_LENGTH = 34;

    /**
     * Any of these type values starts another VLAN tag, whether it is a C-tag, an S-tag or one of
     * the older QinQ values.
     */
    private static final Integer[] VLAN_TYPES = { 0x8100, 0x88a8, 0x9100, 0x9200, 0x9300 };

    private static final Set<Integer> VLAN_TYPE_SET = new HashSet<>(Arrays.asList(VLAN_TYPES));

    private static final String SEPARATOR = ":";

    /**
     * Decodes the 802.3 header and the payload it carries.
     * @param reader
     * @param headerLength
     * @param flowRecord
     * @param flowRecords
     * @param networkFlowData
     * @throws SFlowDecodeException
     */
    public static void decode(SFlowDataReader reader, long headerLength,
                              FlowRecord flowRecord, List<FlowRecord2> flowRecords,
                              NetworkFlowData networkFlowData) throws SFlowDecodeException {
        boolean decodedRawIPX = false;
        // A header shorter than the 14-byte Ethernet header is rejected before any byte is read.
        if (headerLength < ETH_HEADER_LENGTH)
            throw new SFlowDecodeException(flowRecord.getAgent(),
                    "MAC8023Decoder - header too short");

        MacAddress dstMac, srcMac;
        int typeLength;

        dstMac = reader.readMacAddress();
        srcMac = reader.readMacAddress();
        typeLength = reader.readUnsignedShort();

        flowRecord.setDstMac(dstMac);
        flowRecord.setSrcMac(srcMac);
        if(LOG.isLoggable(Level.FINEST)) {
            LOG.finest("802.3 header\nSource MAC: " +
                    srcMac + "\nDestination MAC: " +
                    dstMac + "\ntypeLength: 0x" + Integer.toHexString(typeLength));
        }

        var vlanInfo = new VlanInfo();
        // Decode and strip VLAN tags if present
        typeLength = decodeVlanTags(reader, typeLength, vlanInfo);
        // The outer tag's ID and priority become the flow's default source VLAN and destination
        // priority. The QinQ and MAC-in-MAC records are added as separate flow records only when
        // they were built.
        if(vlanInfo.hasVlan) {
            flowRecord.setSrcVlanDefault((short)vlanInfo.vlanId);
            flowRecord.setDstPriorityDefault((short)vlanInfo.priority);
            var vlanFlowRecord = vlanInfo.qinqTag;
            if(vlanFlowRecord != null) {
                flowRecords.add(vlanFlowRecord);
            }
            var macInMac = vlanInfo.macInMacTag;
            if(macInMac != null) {
                flowRecords.add(macInMac);
            }
        }

        if (headerLength < MIN_FRAME_LENGTH) {
            return;
        } else if (headerLength >= MIN_FRAME_LENGTH) {

            // These type values may hide raw 802.3 IPX, which starts with a 0xFFFF checksum and
            // then an IPX length.
            if ((typeLength == 0x200) || (typeLength == 0x201) || (typeLength == 0x600)) {
                // likely IPX
                boolean rawIPX = (reader.readUnsignedByte() == 0xff)
                        & (reader.readUnsignedByte() == 0xff);

                int ipxLength = reader.readUnsignedShort();
                // Both bytes are always read because & does not short-circuit. This keeps the read
                // count at four, which is what rewind(4) undoes. A length from 30 to 576 together
                // with the 0xFFFF marker is taken as raw IPX, and the type becomes the IPX
                // EtherType 0x8137.
                if (rawIPX
                        && (ipxLength >= MIN_IPX_LENGTH && ipxLength <= 576)) {

                    typeLength = 0x8137;
                    decodedRawIPX = true;
                    if(LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("Decoded IPX (802.3 Raw)");
                    }
                } else {
                    // Gives back the four bytes read as a possible IPX header, so the LLC or
                    // EtherType decoders see the payload from its start.
                    reader.rewind(4);
                }

            }

            // A type value of 1500 or less is an 802.3 length, so an LLC header follows. For
            // example, 0x200 without the IPX marker goes to LLC, while 0x600 without it is handled
            // as an EtherType.
            if ((typeLength <= MAX_802_3_LENGTH) && !decodedRawIPX) {
                // LLC header and possibly SNAP header present
                LlcDecoder.decode(reader, headerLength, flowRecord,
                        flowRecords, networkFlowData, vlanInfo.hasVlan);
                return;
            } else {
                // packet is EtherType
                int etherType = typeLength;
                // Only IPv4, IPv6 and MPLS payloads are decoded further. Any other EtherType is
                // only recorded.
                if (etherType == 0x0800) {
                    IpDecoder.decodeIpv4(reader, headerLength,
                            flowRecord, flowRecords, networkFlowData);
                } else if (etherType == 0x86DD) {
                    IpDecoder.decodeIpv6(reader, headerLength,
                            flowRecord, flowRecords, networkFlowData);
                } else if (etherType == 0x8847 || etherType == 0x8848) /* MPLS unicast & multicast */ {
                    SampleDecoder.decode(reader, headerLength, flowRecord, flowRecords,
                            networkFlowData);
                }
                if(LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("Ethertype: 0x" + Integer.toHexString(etherType));
                }
                // The recorded value is the EtherType after any VLAN tags, so raw IPX is stored as
                // 0x8137.
                flowRecord.setLayer2Sap(etherType);
            }
        }
    }

    /**
     * Decodes VLAN tags and returns the EtherType that follows them.
     */
    static int decodeVlanTags(SFlowDataReader reader, int typeLength, VlanInfo vlanInfo)
    throws SFlowDecodeException {
        int etherType = typeLength;
        // When no VLAN type is found, the input value is returned unchanged and vlanInfo stays
        // empty.
        if(VLAN_TYPE_SET.contains(etherType)) {
            final var vlanTag = new VlanTag(reader);
            vlanInfo.vlanId = vlanTag.vlanId;
            vlanInfo.priority = vlanTag.priority;
            vlanInfo.hasVlan = true;
            ArrayList<Integer> vlanTags = new ArrayList<>();
            vlanTags.add(vlanTag.vlanId);

            // This reads the type that follows the first tag. It may start MAC-in-MAC, start
            // another VLAN tag, or be the payload EtherType.
            etherType = reader.readUnsignedShort();

            //
            // Decode MAC in MAC addresses
            //
            if(etherType == 0x88E7) {
                // Reads the 802.1ah I-tag. The top three bits of its first byte are the priority
                // and the next 24 bits are the service identifier. The backbone destination and
                // source MACs follow.
                int priority = reader.readUnsignedByte() >>> 5;
                int iServIdentifier = reader.readUnsigned24();
                MacAddress backbone_dst = reader.readMacAddress();
                MacAddress backbone_src = reader.readMacAddress();
                vlanTags.clear(); // clear the tags as these must be a part of backbone
                etherType = reader.readUnsignedShort();
                //
                // decode inner VLAN
                //
                int vlanId = 0;
                int vlanPriority = 0;

                // read the inner tag to see if a vlan is present
                if(VLAN_TYPE_SET.contains(etherType)) {
                    // Reads a tag after the MAC-in-MAC header together with the type after it.
                    VlanTag innerVlan = new VlanTag(reader);
                    int innerEtherType = reader.readUnsignedShort();
                    // rewind unless it is an S-tag or another VLAN tag follows
                    if(etherType != 0x88a8 && ! VLAN_TYPE_SET.contains(innerEtherType)) {
                        // For a tag that is not an S-tag and is followed by a payload type, both
                        // reads are undone. The type stays a VLAN type, so the QinQ loop below
                        // reads the same tag again.
                        reader.rewind(4);
                    } else {
                        // Otherwise the tag becomes the inner VLAN of the 802.1ah record. Its ID
                        // starts a new tag list, and the next type may continue the QinQ loop.
                        vlanId = innerVlan.vlanId;
                        vlanPriority = innerVlan.priority;
                        vlanTags.add(innerVlan.vlanId);
                        etherType = innerEtherType;
                    }
                }
                // The 802.1ah record is built even when no inner VLAN is present, with VLAN ID and
                // priority left at 0.
                vlanInfo.macInMacTag = new Ext8021ahFlowRecord(
                    iServIdentifier, (short)priority,
                        backbone_src, backbone_dst,
                    (short)vlanId, (short)vlanPriority);
                if(LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("802.3 decode: MAC-in-MAC: " + vlanInfo + " ethType: 0x" +
                            Integer.toHexString(etherType));
                }
            }
            //
            // decode multiple VLANs as QinQ
            //
            Boolean hasQinQ = false;
            int lastVlanId = 0;
            int lastPriority = 0;
            // Each further tag is added to the list, so the last tag read, the innermost one,
            // supplies lastVlanId and lastPriority. For example, tags 100 then 200 give VLAN 200
            // and the list "100:200".
            while(VLAN_TYPE_SET.contains(etherType)) {
                hasQinQ = true;
                final var loopVlanTag = new VlanTag(reader);
                lastVlanId = loopVlanTag.vlanId;
                lastPriority = loopVlanTag.priority;
                vlanTags.add(loopVlanTag.vlanId);
                etherType = reader.readUnsignedShort();
            }
            if(hasQinQ) {
                // A QinQ record is built only when at least one tag follows the first one, or
                // follows the MAC-in-MAC header.
                vlanInfo.qinqTag = new Ext8021adFlowRecord((short)lastVlanId, (short)lastPriority,
                    TextUtils2.join(vlanTags, SEPARATOR));
                if(LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("802.3 decode: QinQ: " + vlanInfo);
                }
            }
        }
        return etherType;
    }

    private static class VlanTag {
        int vlanId;
        int priority;

        VlanTag(SFlowDataReader reader)
        throws SFlowDecodeException {
            // The 16-bit tag control field keeps the VLAN ID in its low 12 bits and the priority
            // in its top 3 bits. For example, bytes 0xA0 0x64 give 0xA064, which is VLAN 100 with
            // priority 5.
            int vlanTag = (reader.readUnsignedByte() << 8) + reader.readUnsignedByte();
            vlanId = vlanTag & 4095;
            priority =  vlanTag >>> 13;
        }
    }

    /**
     * Carries the results of decodeVlanTags back to decode. vlanId and priority are those of the
     * first tag read.
     */
    static class VlanInfo {
        boolean hasVlan = false;
        int vlanId = 0;
        int priority = 0;
        Ext8021adFlowRecord qinqTag = null;
        Ext8021ahFlowRecord macInMacTag = null;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("VLAN data vlan: ").append(vlanId).append(", priority: ").append(priority);
            if(qinqTag != null) {
                sb.append(", ");
                qinqTag.appendTo(sb);
            }
            if(macInMacTag != null) {
                sb.append(", ");
                macInMacTag.appendTo(sb);
            }
            return sb.toString();
        }
    }
}
