/*
 * Decodes the Ethernet header of a sampled packet: MAC addresses, any VLAN, QinQ or MAC-in-MAC
 * tags, then the type/length field. That field decides whether decoding continues into LLC, IPv4
 * or IPv6. decode fills the FlowRecord's MAC, VLAN and layer 2 fields, appends QinQ and MAC-in-MAC
 * records to recs, and passes the context on, positioned after the tags. decodeVlanTags reports
 * tag data through a DecodeResult and returns the ethertype found after the last tag.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.core.TextUtil;
import com.elbenia.sflowtrend.decode.address.AdapterId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the decoder for the MAC 802.3 header portion of a decode packet
  */
public class MacDecoder8023 {
    static private Logger log = Logger.getLogger("com.elbenia.sflowtrend.sflow");
    
    /**
     * Two 6-byte MAC addresses plus the 2-byte type/length field.
     */
    final static int HEADER_LENGTH = 14;

    /**
     * Type/length values up to this size are frame lengths rather than ethertypes, which sends
     * decoding to LLC.
     */
    final static int MTU = 1500;
    /**
     * Headers shorter than this stop after the MAC and tag fields, with no further layer decoded.
     */
    private final static int MIN_IPX_CHECK_LENGTH = 34;
    private final static int MIN_IPX_LENGTH = 30;
    private final static int MAX_IPX_LENGTH = 546;

    // 802.1Q, 802.1ad, 0x9100, 0x9200, 0x9300
    private final static Integer[] VLAN_ETHERTYPES = { 0x8100,
                                              0x88A8,
                                              0x9100,
                                              0x9200,
                                              0x9300};

    /**
     * Tag ethertypes are looked up in this set at every tag level.
     */
    private final static Set<Integer> vlanEthertypes = new HashSet<Integer>(Arrays.asList(VLAN_ETHERTYPES)) ;

    private final static String SEPARATOR = ":";

    private static class VlanTag{
        int vlanId ;
        int priority ;

        /**
         * Reads the 16-bit tag control word big-endian. For example, 0xA064 gives priority 5 and
         * VLAN 100.
         */
        VlanTag(HeaderDecodeContext hdc) throws DecodeException {
            int tag = (hdc.readUInt8() << 8) + hdc.readUInt8() ;
            /*
            0-2 priority
            3 cfi
            4-15 vlan id
             */
            vlanId = tag & 0xFFF ;
            priority = tag >>> 13 ;
        }
    }

    /**
     * Carries the outer VLAN and any QinQ or MAC-in-MAC records back from decodeVlanTags. vlan and
     * priority mean something only when vlanTagged is true.
     */
    static class DecodeResult{
        boolean vlanTagged = false ;
        int vlan = 0 ;
        int priority = 0 ;
        QinQFlowRecord qinq = null ;
        MacInMacFlowRecord macInMac = null ;

        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder() ;
            sb.append("VLAN data vlan: ").append(vlan).append(", priority: ").append(priority);
            if (qinq != null){
                sb.append(", ") ;
                qinq.appendTo(sb);
            }

            if (macInMac != null){
                sb.append(", ") ;
                macInMac.appendTo(sb);
            }

            return sb.toString() ;
        }
    }

    /**
     * length is the captured header length; below HEADER_LENGTH a DecodeException is thrown before
     * any byte is read.
     */
    public static void decode(HeaderDecodeContext hdc, long length, FlowRecord fr, List<FlowRecord2> recs, FlowSummary summary) throws DecodeException {

        if ( length < HEADER_LENGTH){
            throw new DecodeException(fr.getAgent(),  "MAC8023Decoder - header too short");
        }

        AdapterId dstMac = hdc.readMac();
        AdapterId srcMac = hdc.readMac();
        int typeLength = hdc.readUInt16();

        fr.setDstMacAddr(dstMac);
        fr.setSrcMacAddr(srcMac);

        if(log.isLoggable(Level.FINEST))
            log.finest("802.3 header\n" +
                        "Source MAC: " + srcMac + "\n" +
                        "Destination MAC: " + dstMac + "\n" +
                        "typeLength: 0x" + Integer.toHexString(typeLength)) ;

        int ethType ;


        DecodeResult vlanData = new DecodeResult();
        ethType = decodeVlanTags(hdc, typeLength, vlanData);

        // Only the outermost tag's VLAN and priority go onto the flow record; deeper tags reach
        // recs through the qinq and macInMac records.
        if (vlanData.vlanTagged){
            fr.setSrcVlanIfUnlocked((short)vlanData.vlan);
            fr.setSrcPriorityIfUnlocked((short)vlanData.priority);
            if (vlanData.qinq != null) {
                recs.add(vlanData.qinq);
            }

            if (vlanData.macInMac != null){
                recs.add(vlanData.macInMac);
            }
        }

        // Returns before setLayer2Value, so short headers record no ethertype.
        if ( length < MIN_IPX_CHECK_LENGTH){
            return ;
        }

        /*
        Decode IPX
         */
        boolean foundIPX = false;
        // Type/length values 512, 513 and 1536 trigger a probe of the next 4 bytes for raw 802.3
        // IPX. The probe requires a 0xFFFF checksum and a length from 30 to 576.
        if ((length >= MIN_IPX_CHECK_LENGTH)
                && ((ethType == 512)
                    || (ethType == 513)
                    || (ethType == 1536))) {
            // Uses the non-short-circuit & so both bytes are always read, which keeps the
            // rewind(4) below correct when the probe fails.
            boolean ipxCheckSum = ((hdc.readUInt8() == 0xff) & (hdc.readUInt8() == 0xff)) ;
            int lengthIPX = hdc.readUInt16();
            foundIPX = ipxCheckSum && (lengthIPX >= 30) && (lengthIPX <= 576);

            if(foundIPX) {
                ethType = 0x8137;
                if(log.isLoggable(Level.FINEST))
                    log.finest("Decoded IPX (802.3 Raw)") ;
            }else {
                //not IPX, go back over the bytes read for the check
                hdc.rewind(4);
            }
        }

        // A value at or below MTU is a length, so LLC follows. Otherwise it is an ethertype:
        // 0x0800 (2048) goes to IPv4 and 0x86DD to IPv6, and any other ethertype is only recorded
        // through setLayer2Value.
        if((ethType <= MTU) && !foundIPX) {
            LlcDecoder.decodeLlc(hdc, length, fr, recs, summary, vlanData.vlanTagged);
        }else {
            if(ethType == 0x0800) // IPv4
                IpDecoder.decodeIpv4(hdc, length, fr, recs, summary);
            else if (ethType == 0x86DD) // IPv6
                IpDecoder.decodeIpv6(hdc, length, fr, recs, summary);
            if(log.isLoggable(Level.FINEST))
                log.finest("Ethertype: 0x" + Integer.toHexString(ethType)) ;
            fr.setLayer2Value(ethType);
        }
    }

    /**
     * An untagged frame returns the given type unchanged and leaves dr untouched.
     */
    static int decodeVlanTags(HeaderDecodeContext hdc, int etherType, DecodeResult dr) throws DecodeException {
        int ethertype = etherType ;

        if (vlanEthertypes.contains(ethertype)){
            VlanTag vlanTag = new VlanTag(hdc) ;
            dr.vlan = vlanTag.vlanId ;
            dr.priority = vlanTag.priority ;
            dr.vlanTagged = true ;

            List<Integer> vlanIds = new ArrayList<Integer>() ;
            vlanIds.add(vlanTag.vlanId) ;

            ethertype = hdc.readUInt16() ;

            // 802.1ah MAC-in-MAC
            if (ethertype == 0x88E7){
                // Keeps the top 3 bits of the flags byte; for example, 0xA0 >>> 5 gives priority
                // 5.
                int priority = hdc.readUInt8() ;
                priority >>>= 5 ; //sort off cfi

                // The 24-bit I-SID is followed by the inner destination and source MACs.
                int isid = hdc.readUInt24() ;
                AdapterId dstMac = hdc.readMac() ;
                AdapterId srcMac = hdc.readMac() ;

                /*
                No inner dot1q tag
                 */
                vlanIds.clear() ;

                // After the inner MACs, a tag counts as the MAC-in-MAC VLAN only if it is 0x88A8
                // or is followed by another tag. Otherwise rewind(4) returns over its tag word and
                // next ethertype, and the loop below reads it as an ordinary QinQ tag.
                int b_vlanId = 0 ;
                int b_vlanPriority = 0 ;
                ethertype = hdc.readUInt16() ;

                if ( vlanEthertypes.contains(ethertype)){
                    VlanTag bvlan = new VlanTag(hdc) ;
                    int nextEthertype = hdc.readUInt16() ;
                    if ((ethertype == 0x88A8) || (vlanEthertypes.contains(nextEthertype))) {
                        b_vlanId = bvlan.vlanId ;
                        b_vlanPriority = bvlan.priority ;
                        vlanIds.add(bvlan.vlanId) ;
                        ethertype = nextEthertype ;
                    } else{
                        hdc.rewind(4) ;
                    }
                }


                dr.macInMac = new MacInMacFlowRecord(isid, (short)priority, srcMac, dstMac, (short)b_vlanId, (short)b_vlanPriority) ;

                if(log.isLoggable(Level.FINEST)){
                        log.finest("802.3 decode: MAC-in-MAC: " + dr + " ethType: 0x" + Integer.toHexString(ethertype)) ;
                }
            }

            /*continue, might be QinQ (not valid if mac-in-mac) */
            Boolean qinq = false ;
            int qinqId = 0 ;
            int qinqPriorityCode = 0 ;

            // Each further tag is appended to vlanIds, and qinqId and qinqPriorityCode end up
            // holding the innermost tag. For example, 0x8100 VLAN 10, then 0x8100 VLAN 20, then
            // 0x0800 gives "10:20" and qinqId 20. After MAC-in-MAC the outer VLAN is not in the
            // list, because vlanIds was cleared.
            while(vlanEthertypes.contains(ethertype)) {
                qinq = true ;
                VlanTag innerVlan = new VlanTag(hdc) ;
                vlanIds.add(innerVlan.vlanId) ;

                qinqId = innerVlan.vlanId ;
                qinqPriorityCode = innerVlan.priority ;

                ethertype = hdc.readUInt16();
            }

            if ( qinq){
                dr.qinq = new QinQFlowRecord((short)qinqId, (short)qinqPriorityCode, TextUtil.join(vlanIds, ":")) ;

                if(log.isLoggable(Level.FINEST))
                    log.finest("802.3 decode: QinQ: " + dr) ;
            }
        }

        return ethertype;
    }
}
