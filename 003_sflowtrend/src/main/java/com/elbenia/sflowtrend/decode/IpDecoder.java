package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.address.IpV4Address;
import com.elbenia.sflowtrend.decode.address.IpV6Address;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**IP Decoder class.
 * 
 *
 */
public class IpDecoder{
	private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.sflow");
	
	public static final int IPV4_HEADER_LEN = 20;
	public static final int IPV6_HEADER_LEN = 40;
	public static final int SHORT_LEN 		= 2;
	public static final int IP_ADDR_LEN 	= 16;
	
	private static final int VXLAN_PORT 	= 4789;
	private static final int GENEVE_PORT 	= 6081;
	private static final int BRIDGE_ETHERTYPE = 0x6558;
	
	private static final int PROTO_TCP 		= 6;
	private static final int PROTO_IPIP 	= 4;
	private static final int PROTO_IGMP 	= 2;
	private static final int PROTO_ICMP 	= 1;
	
	
	/**Decode the payload as IPv4.
	 * Updates the IP values in the FlowRecord and adds any GRE, VXLAN, Geneve or
	 * NVGRE tunnel records to the list of FlowRecord2's.
	 */
	public static void decodeIpv4(HeaderDecodeContext context, long decodeLen, FlowRecord record, List<FlowRecord2> others,
			FlowSummary summary) throws DecodeException {
		int startPos = context.position();
		// Since startPos equals the current position, this tests only whether decodeLen covers a
		// minimum 20-byte header.
		if((int)(startPos+decodeLen) - context.position() < IPV4_HEADER_LEN) {
			// not enough bytes to decode
			return;
		}
		
		short versionHL = context.readUnsignedByte();
		// IHL counts 32-bit words; values under 5 cannot hold the fixed header and are rejected
		// below.
		int headerLength = versionHL & 0x0f;
		
		int version = versionHL >>> 4;
		if(version != 4) 
			return;
		
		if(headerLength < 5) 
			return;
		
		// dscp, ecn
		short tos = context.readUnsignedByte();
		
		// total len
		context.readUnsignedShort();
		
		// identification
		context.skip(SHORT_LEN);
		
		// flags & frag offset
		int frag = context.readUnsignedShort();
		// Low 13 bits are the fragment offset; the top three are flags and are ignored.
		int ipFragmentOffset = frag & 0x1fff;
		
		// ttl, protocol
		short ttl = context.readUnsignedByte();
		short protocol = context.readUnsignedByte();
		
		// header checksum
		context.skip(SHORT_LEN);
		
		// IP addr
		IpV4Address srcAddr = context.readIpV4Address();
		IpV4Address dstAddr = context.readIpV4Address();
		
		if(log.isLoggable(Level.FINEST)) {
			log.finest("IPv4 header decode"
					+ "\nSource IP: " + srcAddr
					+ "\nDestination IP: " + dstAddr
					+ "\nIP Protocol: " + protocol
					+ "\nIP TOS: " + tos
					+ "\nTTL: " + ttl
			);
		}
		
		// Address, TOS, TTL and protocol are recorded even for non-initial fragments, which stop
		// before any transport decode.
		record.setSrcIpAddr(srcAddr);
		record.setDstIpAddr(dstAddr);
        record.setIpTos(tos);
        record.setIpTtl(ttl);
        record.setIpProtocol(protocol);
        
		if(ipFragmentOffset > 0) {
			// skip non-initial fragments
			if(log.isLoggable(Level.FINEST))
				log.finest("ipFragmentOffset: " + ipFragmentOffset);
			// Later fragments carry no transport header, so ports and tunnels are left unset.
			return;
		}

		// skip the IP options
		context.skip((headerLength * 4) - IPV4_HEADER_LEN);
		
        switch (protocol) {
		case PROTO_TCP:
			// TCP decode runs only if at least 20 more bytes lie within the sampled length from
			// startPos.
			if((context.position() + IPV4_HEADER_LEN) < (startPos+context.getLength())) {
				decodeTcp(context, record, summary);
			}
			
			break;
		case PROTO_IGMP:
			break;
		case PROTO_ICMP:
			decodeIcmp(context, record);
			break;
		case PROTO_IPIP:
			break;
				
		case 17:
		    /* UDP (for VXLAN) */
		    decodeUdp(context, record, others);
			break;

		case 47:
		    /* GRE (EXT_NVGRE) */
		    decodeGre(context, others);
			break;
	}

        
	}
	/**Decode the payload as IPv6.
	 * Updates the IP values in the FlowRecord and adds any GRE, VXLAN, Geneve or
	 * NVGRE tunnel records to the list of FlowRecord2's.
	 * @throws  DecodeException if the header is not IPv6 or is a jumbo packet
	 */
	public static void decodeIpv6(HeaderDecodeContext context, long decodeLen, FlowRecord record, List<FlowRecord2> others,
			FlowSummary summary) throws DecodeException {
		int startPos = context.position();
		// Since startPos equals the current position, this checks only that decodeLen covers the
		// 40-byte fixed header.
		if((int)(startPos+decodeLen) - context.position() < IPV6_HEADER_LEN) {
			// not enough bytes to decode
			return;
		}
		
		// 4 bit version = 6
		// 8 bit tc
		// 20 bit label
		short versionTCHigh = context.readUnsignedByte();
		int version = versionTCHigh >>> 4;
		
		if(version != 6) 
			throw new DecodeException(record.getAgent(), "Not IPv6");
		
		int tmp = context.readInt();
		// Traffic class spans the low nibble of the first byte and the top nibble of the next
		// word.
		int tc = ((versionTCHigh & 0x0f) << 4) | (tmp >>> 20);
		int label = tmp & 0xfffff;
		
		// A zero payload length signals a jumbo payload, which is rejected rather than decoded.
		if(context.readUnsignedShort() == 0)
			throw new DecodeException(record.getAgent(), "payloadLength=0 => jumbo packet. Not supported yet");
		short protocol = context.readUnsignedByte();
		short hopLimit = context.readUnsignedByte();
		
		// addresses
		IpV6Address srcAddr = context.readIpV6Address();
		IpV6Address dstAddr = context.readIpV6Address();
		
		record.setSrcIpAddr(srcAddr);
		record.setDstIpAddr(dstAddr);
        record.setIpTos(tc);
        record.setIpTtl(hopLimit);
        
        if(log.isLoggable(Level.FINEST)) {
			log.finest("IPv6 header decode"
					+ "\nSource IP: " + srcAddr
					+ "\nDestination IP: " + dstAddr
					+ "\nNext Header: " + protocol
					+ "\nIP TOS: " + tc
					+ "\nLabel: " + label
					+ "\nTTL: " + hopLimit
			);
		}
		
        // process options
        while(protocol == 0 ||		// Hop-by-Hop
        		protocol == 0x2b ||	// routing
        		protocol == 0x2c ||	// fragment
        		protocol == 0x32 ||	// ESP
        		protocol == 0x33 ||	// AH
        		protocol == 0x3c) {	// Destination
        	if(log.isLoggable(Level.FINEST)) 
        		log.fine("IPv6 options header:" + protocol);
        	// Each extension header starts with next-header and a length in 8-byte units excluding
        	// the first 8; e.g. len 1 spans 16 bytes.
        	protocol = context.readUnsignedByte();
        	int len = context.readUnsignedByte();
        	
        	// options are always multiples of 64 bits, this includes the 16 bits we just read
        	int bytes = 8 * (len + 1);
        	context.skip(bytes-2);
        	// Stops a malformed length from walking past the sampled data.
        	context.checkBounds("decodeIPv6 extension header");
        	// the options themselves are not decoded
        }
        switch (protocol) {
    	case PROTO_ICMP:
    		decodeIcmp(context, record);
    		break;
    	case PROTO_TCP:
			if((context.position() + IPV4_HEADER_LEN) < (startPos+context.getLength())) {
				decodeTcp(context, record, summary);
			}
			
			break;
    	case 58:
    		// ICMPv6
    		decodeIcmpv6(context, record);
    		break;

    	case 17:
    	    /* UDP (for VXLAN) */
    	    decodeUdp(context, record, others);
    		break;

    	case 47:
    	    /* GRE (EXT_NVGRE) */
    	    decodeGre(context, others);
    		break;
        }
        // Set after the options loop so the protocol recorded is the final next-header, not the
        // first.
        record.setIpProtocol(protocol);
	}
	private static void decodeIcmp(HeaderDecodeContext context, FlowRecord record) throws DecodeException {
		
		short type = context.readUnsignedByte();
		short code = context.readUnsignedByte();
		
		if(log.isLoggable(Level.FINEST))
			log.finest("ICMP Source type: " + type + "\n" + "ICMP Destination code: " + code);
		// ICMP type goes in both port fields; the code is only logged.
		record.setSrcPort(type);
		record.setDstPort(type);
				
	}
	private static void decodeTcp(HeaderDecodeContext context,
			FlowRecord record, FlowSummary summary) throws DecodeException {
		int srcPort = context.readUnsignedShort();
		int dstPort = context.readUnsignedShort();
		
		// skip seq & ack no
		context.skip(4);
		context.skip(4);
		// skip data offset, reserved and ecn and tcp control bits
		context.skip(1);
		short flags = context.readUnsignedByte();
		// skip window, checksum and urg ptr
		context.skip(2);
		context.skip(2);
		context.skip(2);
		
		if(log.isLoggable(Level.FINEST)) {
			log.finest("TCP Source port: " + srcPort + "\n" +
					"TCP Destination port: " + dstPort + "\n" +
					"TCP Flags: " + flags
			);
		}
		
		record.setSrcPort(srcPort);
		record.setDstPort(dstPort);

		// pick out the SYN and SYN-ACK flags
    	boolean tcpSynF			= (flags & 0x02) != 0;
    	// SYN-ACK is counted only when SYN is also set; ACK alone is not.
    	boolean tcpSynAckFlags  = tcpSynF && (flags & 0x10) != 0;
    	
    	summary.setTcpSyn(tcpSynF? 1 : 0);
    	summary.setTcpSynAck(tcpSynAckFlags? 1 : 0);
		
	}
	/**Decode the UDP payload.
	 * Only VXLAN and GENEVE tunneling information is extracted.
	 */
    private static void decodeUdp(HeaderDecodeContext context, FlowRecord record, List<FlowRecord2> others)
        throws DecodeException {
        int srcPort = context.readUnsignedShort();
        int dstPort = context.readUnsignedShort();
        // length
        context.readUnsignedShort();
        // skip checksum
        context.skip(SHORT_LEN);
        if(log.isLoggable(Level.FINEST)) {
			log.finest("UDP Source port: " + srcPort + "\n" +
					"UDP Destination port: " + dstPort
			);
		}
        record.setSrcPort(srcPort);
		record.setDstPort(dstPort);
		
        /* work out the UDP destination to see if it contains VXLAN or Geneve tunnelled traffic */
        if(dstPort == VXLAN_PORT) {
            int flags = context.readUnsignedByte();
            // Bit 3 is the VNI-valid flag; without it the VXLAN payload is not decoded.
            if((flags >>> 3 & 0x01) == 1) { 
                // skip 3 bytes of reserved
                context.skip(3);
                int vni = context.readInt();
                context.skip(1);
                // Inner frame is decoded into fresh objects so it cannot overwrite the outer
                // record or summary.
                FlowRecord innerRec= new FlowRecord(null, 0, (short)0, 0, (short)0);
                FlowSummary summary = new FlowSummary();
                List<FlowRecord2> innerOthers = new ArrayList<FlowRecord2>();
                int size = context.remaining();
				MacDecoder8023.decode(context, size, innerRec, innerOthers, summary);
                innerRec.setExtendedRecords(innerOthers);
                others.add(new SampledHeader(vni, innerRec));
            }
        } 
        else if (dstPort == GENEVE_PORT) {
            // 2 bits are version, 6 are length, 6 more are flags and highest bit of next byte too
            int x = context.readUnsignedByte();
            // Geneve option length is in 4-byte words; e.g. 3 skips 12 bytes.
            int optLen = x & 0x3f;
            // skip the flags (1 byte)
            context.skip(1);
            // protocol type
            int inner = context.readUnsignedShort();
            int vni = context.readInt();
            // skip one byte
            context.skip(1);
            // skip opt bytes
            int skip = 4 * optLen;
            context.skip(skip);
            FlowRecord innerRec = decodeInner(context, inner);
            if(innerRec != null)
                others.add(new VxlanRecord(vni, innerRec));
        }
    }

    private static void decodeGre(HeaderDecodeContext context, List<FlowRecord2> others)
        throws DecodeException {
        int x = context.readUnsignedByte();
        // flags are the upper four bits
        int flags = (x & 0xf0) >>> 4;
        // check for routing, if set we can't handle this.
        if((flags & 0x04) != 0)
            return;
        // Version occupies the low three bits of the second GRE byte; only two are kept here.
        int version = context.readUnsignedByte() & 0x03;
        int proto = context.readUnsignedShort();
        // NVGRE is recognised as key-present only with the bridged-Ethernet protocol type.
        if(flags == 0x02 &&
            proto == BRIDGE_ETHERTYPE) {
            // NVGRE
            int vni = context.readInt();
            FlowRecord innerRec = decodeInner(context, proto);
            // if we get null back it was not a protocol we could decode
            if(innerRec != null)
                others.add(new ExtNvgreRecord(vni, innerRec));
        }
        else {
            long key = 0;
            // Checksum or routing present means a 4-byte checksum/offset field precedes the key.
            if ((flags & 0x0c) != 0) 
                context.skip(4);
            if ((flags & 0x02) != 0)  
                key = context.readUnsignedInt();
            if ((flags & 0x01) != 0) 
                context.skip(4);
            FlowRecord innerRec = decodeInner(context, proto);
            // if we get null back it was not a protocol we could decode
            if(innerRec != null)
                others.add(new GreRecord(key, version, innerRec));

        }
    }

    /**
     * Returns null for EtherTypes other than IPv4, IPv6 or bridged Ethernet, so callers add no
     * tunnel record.
     */
    private static FlowRecord decodeInner(HeaderDecodeContext context, int etherType)
        throws DecodeException {
        int dlen = context.remaining();

        // examine the inner etherType and dispatch appropriately
        FlowRecord rec = new FlowRecord(null, 0, (short)0, 0, (short)0);
        List<FlowRecord2> others = new ArrayList<FlowRecord2>();
        FlowSummary summary = new FlowSummary();
        switch (etherType) {
        case 0x0800: 
            decodeIpv4(context, dlen, rec, others, summary);
            break;
        case 0x86dd:
            decodeIpv6(context, dlen, rec, others, summary);
            break;
        case BRIDGE_ETHERTYPE:
            MacDecoder8023.decode(context, dlen, rec, others, summary);
            break;
        default:
            // unknown protocol types are not decoded
            rec = null;
            break;
        }
        // Extended records are attached only when the inner decode produced some.
        if(rec != null && others.size() > 0) {
            rec.setExtendedRecords(others);
        }
        return rec;
    }
	private static void decodeIcmpv6(HeaderDecodeContext context, FlowRecord record) throws DecodeException {
			short type = context.readUnsignedByte();
			short code = context.readUnsignedByte();
			
			// skip the rest
			context.skip(2);
			
			if(log.isLoggable(Level.FINEST)) {
				log.finest("ICMP type: " + type + "\n" +
						"ICMP code: " + code
				);
			}
			record.setSrcPort(type);
			record.setDstPort(type);
					
	}

}
