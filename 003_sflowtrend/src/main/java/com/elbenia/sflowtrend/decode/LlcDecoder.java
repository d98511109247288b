package com.elbenia.sflowtrend.decode;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**LLC (802.2) Decoder class.
 * 
 *
 */
public class LlcDecoder {
	private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.sflow");
	
	/**Decodes the IEEE 802.2 LLC header
	 * @param context -- the HeaderDecodeContext, which has context pertaining
	 * to the sFlow Record, Datagram and Header.
	 * @param decodeLen -- the amount of bytes to be decoded
	 * @param record -- the object that contains the information of the MAC Layer 2 record
	 * @param summary -- the Flow Summary
	 * 
	 * @throws DecodeException thrown in case any abnormal values are encountered while parsing
	 */
	public static void decodeLlc(HeaderDecodeContext context, long decodeLen, FlowRecord record, List<FlowRecord2> others,
	        FlowSummary summary, boolean inVlanTag) throws DecodeException{

		int decodeBytesCount;

		short dsap = context.readUnsignedByte();
		short ssap = context.readUnsignedByte();
		short ctrl = context.readUnsignedByte();
		
		if(log.isLoggable(Level.FINEST)) {
			log.finest("LLC Decoder: DSAP: 0x" + Integer.toHexString(dsap) + "\n" +
					"SSAP: 0x" + Integer.toHexString(ssap) + "\n" +
					"Ctrl: 0x" + Integer.toHexString(ctrl)
			);
		}
		
		// AA-AA-03 marks SNAP; a non-zero OUI means a vendor protocol, recorded as a SAP value
		// without further decode.
		if(dsap == 0xaa && ssap == 0xaa && ctrl == 0x03) {
			// SNAP
			int sap = context.readUnsignedByte() << 16 | context.readUnsignedByte() << 8 | context.readUnsignedByte();
			if(sap != 0) {
				record.setLayer2SapValue(sap);
				return;
			}
			record.clearLayer2Sap();
			// get the ethertype
			decodeBytesCount = context.readUnsignedShort();
		}
		else if(dsap == 0x06 && ssap == 0x06 && (ctrl & 0x01) == 0x01) {
			decodeBytesCount = 0x800;
		}
		else {
			// 802.2 LLC header or 802.3 frame
			record.setLayer2SapParts(dsap, ssap);
			return;
		}
		
		MacDecoder8023.DecodeResult vlans = new MacDecoder8023.DecodeResult();
		// Any VLAN tags after the EtherType are consumed, returning the EtherType that follows
		// them.
		decodeBytesCount = MacDecoder8023.decodeVlanTags(context, decodeBytesCount, vlans);
		if(vlans.vlanTagged) {
		    // don't overwrite the vlan and priority when under an outer vlan tag
            if(!inVlanTag) {
                record.setSrcVlanIfUnlocked( (short)vlans.vlan);
                record.setSrcPriorityIfUnlocked( (short)vlans.priority);
            }
	        if(log.isLoggable(Level.FINEST)) 
	            log.finest("LLC decode: VLAN tag: " 
                    	 + Integer.toHexString(decodeBytesCount) + " + vlan: " + vlans.vlan 
	                     + " priority: " + vlans.priority);
			if(vlans.qinq != null)
				others.add(vlans.qinq);
			if(vlans.macInMac != null)
				others.add(vlans.macInMac);
		}
		// Only IPv4 and IPv6 payloads are decoded further; others just record the EtherType.
		if(decodeBytesCount == 0x0800) {
			IpDecoder.decodeIpv4(context, decodeLen, record, others,  summary);
		}
		else if(decodeBytesCount == 0x86dd) {
			IpDecoder.decodeIpv6(context, decodeLen, record, others, summary);
		}
		// note the ethertype of the payload
		if(log.isLoggable(Level.FINEST)) {
			log.finest("Ethertype: 0x" + Integer.toHexString(decodeBytesCount));
		}
		record.setLayer2Value( decodeBytesCount );
	}
}
