/*
 * Decodes IPv4 and IPv6 headers from a sampled packet, fills the address, TOS, TTL, protocol and
 * port fields of a FlowRecord, and follows TCP, UDP, ICMP, ICMPv6 and GRE payloads. UDP on the
 * VXLAN or Geneve port and GRE payloads are decoded again as inner packets into fresh FlowRecords,
 * which are wrapped in tunnel records and appended to the caller's list. decodeInnerPacket picks
 * the IPv4, IPv6 or Ethernet decoder from the carried ethertype, so nested tunnels recurse. All
 * methods consume bytes from the shared reader in header order, so every read must stay in step
 * with the wire layout.
 */
package com.elbenia.sflowtrend.records;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.elbenia.sflowtrend.address.IPv4Address;
import com.elbenia.sflowtrend.address.Ipv6Address;

public class IpDecoder {
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.sflow");

    public static final int IPV4_HEADER_LEN = 20;
    public static final int IPV6_HEADER_LEN = 40;
    public static final int ICMP_HEADER_LEN = 2;
    public static final int UDP_HEADER_LEN = 16;
    private static final int VXLAN_PORT     = 4789;
    private static final int GENEVE_PORT    = 6081;
    private static final int SFLOW_PORT     = 25944;

    private static final int TCP_PROTOCOL    = 0x06;
    private static final int IPV4_VERSION    = 0x04;
    private static final int GRE_PROTOCOL    = 0x02;
    private static final int ICMP_PROTOCOL    = 0x01;

    /**
     * Sums the 16-bit words of the whole header, including any IPv4 options, on a separate
     * reader.
     */
    private static boolean isValidIpv4Checksum(SFlowDataReader is, int startPos)
            throws SFlowDecodeException {

        // The header length nibble is read through a one-byte reader at startPos, and values below
        // 5 words are raised to 20 bytes; IHL 6 gives 24 bytes, so 12 words are summed.
        SFlowDataReader lenReader = new SFlowDataReader(is, startPos, 1);
        int headerLen = Math.max(IPV4_HEADER_LEN, (lenReader.readUnsignedByte() & 0x0f) * 4);
        SFlowDataReader checksumReader =
                new SFlowDataReader(is, startPos, headerLen);
        int sum = 0;
        int words = headerLen / 2;

        for (int i = 0; i < words; i ++) {
            int nums = checksumReader.readUnsignedShort();
            sum += nums;
        }

        // One's complement
        sum = (sum & 0xffff) + ((sum >>> 16) & 0xffff);
        // Folding the carry into the low 16 bits gives 0xFFFF for a correct header, e.g. 0x2FFFD
        // becomes 0xFFFD + 2 = 0xFFFF. Its bit length is 16, so XOR with 0xFFFF leaves 0.
        int position = (int)(Math.log(sum) / Math.log(2)) + 1;
        int carry = (1 << position) - 1;
        int complement = sum ^ carry;

        return complement == 0;
    }

    public static boolean decodeIpv4(SFlowDataReader is, long limit,
            FlowRecord flow, List<FlowRecord2> records, NetworkFlowData netflow) 
                    throws SFlowDecodeException {

        // Returns false without touching the flow when fewer than 20 bytes are available, or when
        // the checksum, version, IHL or total length is rejected. Returns true once the addresses
        // are stored, even if the transport header is not decoded.
        int startPos = is.getPosition();
        // startPos was just taken from the reader, so this test reduces to limit < 20.
        if (((int) (startPos + limit)) - is.getPosition() < IPV4_HEADER_LEN) {
            return false;
        }

        if (!isValidIpv4Checksum(is, startPos)) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("IPv4 header decode: checksum verification failed");
            }
            return false;
        }

        short verAndLen = is.readUnsignedByte();
        // The low nibble is the header length in 32-bit words and the high nibble is the version;
        // 0x45 gives version 4 and 5 words.
        int ipHeaderLen = verAndLen & 0x0f;
        int ipVersion = verAndLen >>> 4;

        if (ipVersion != IPV4_VERSION) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("IPv4 header decode: not IPv4, ipVer="
                        + ipVersion);
            }
            return false;
        }

        // IP header length must be valid (>= 5 32-bit words)
        if (ipHeaderLen < 5) {
            return false;
        }

        short ipTos = is.readUnsignedByte();
        int ipLength = is.readUnsignedShort();

        if (ipLength < UDP_HEADER_LEN + 5) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("IPv4 header decode: ipLength=" + ipLength
                        + " expected >=" + (UDP_HEADER_LEN + 5));
            }
            return false;
        }

        // identification, not used
        is.skipBytes(2);
        // The mask drops the three flag bits and keeps the 13-bit fragment offset.
        int ipFragmentOffset = is.readUnsignedShort();
        ipFragmentOffset = (ipFragmentOffset & 0x1FFF);
        short ttl = is.readUnsignedByte();
        short ipProtocol = is.readUnsignedByte();
        // IP checksum of header
        is.skipBytes(2);
        IPv4Address src = is.readIPv4Address();
        IPv4Address dst = is.readIPv4Address();

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("IPv4 header decode\n"+"Source IP: " + src
                    + "\nDestination IP: " + dst + "\nIP Protocol: "
                    + ipProtocol + "\nIP TOS: " + ipTos
                    + "\nTTL: " + ttl);
        }
        flow.setSrcIp(src);
        flow.setDstIp(dst);
        flow.setIpTos(ipTos);
        flow.setIpTtl(ttl);
        flow.setIpProtocol(ipProtocol);
        // Only the fragment at offset 0 carries the transport header, so later fragments stop
        // after the IP fields.
        if (ipFragmentOffset > 0) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("ipFragmentOffset: " + ipFragmentOffset);
            }
        } else {
            // Skips IPv4 options so the reader sits on the transport header; IHL 6 skips 24 - 20 =
            // 4 bytes.
            is.skipBytes(ipHeaderLen*4 - IPV4_HEADER_LEN);

            switch (ipProtocol) {
            case TCP_PROTOCOL:
                // If there are no TCP options, TCP header
                // will be at least 20 bytes.
                if (is.getPosition() + 20 >= startPos + is.limit()) {
                    // Don't bother decoding as TCP
                    break;
                }
                decodeTcp(is, flow, netflow);
                break;
            case 17: // UDP
                decodeUdp(is, flow, records);
                break;
            case ICMP_PROTOCOL:
                decodeIcmp(is, flow);
                break;
            case 47: // GRE
                decodeGre(is, records);
                break;
            default:
                break;
            }
        }

        return true;
    }

    public static boolean decodeIpv6(SFlowDataReader is, long limit,
            FlowRecord flow, List<FlowRecord2> records, NetworkFlowData netflow) 
                    throws SFlowDecodeException {

        // Same return rule as decodeIpv4, except that the protocol is stored only after extension
        // headers are walked, so it holds the final next-header value.
        int startPos = is.getPosition();
        if (((int)(startPos + limit)) - is.getPosition() < IPV6_HEADER_LEN) {
            return false;
        }

        short verPrioVers = is.readUnsignedByte();
        int version = verPrioVers >>> 4;

        if (version != 6) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("IPv6 header decode: not IPv6, ipVer="
                        + version);
            }
            return false;
        }

        // Class + label
        int tmp = is.readUnsigned24();
        // Traffic class spans the low nibble of the first byte and the top 4 bits of the next
        // three bytes; with 0x6A then 0xB12345, tc is 0xAB and the flow label is 0x12345.
        int tc = ((verPrioVers & 0x0F) << 4) | (tmp >>> 20);
        int label = tmp & 0x000FFFFF;

        // Payload length
        int len =  is.readUnsignedShort();
        // A zero payload length marks a jumbogram, whose real length sits in an extension header,
        // so the packet is rejected.
        if (len == 0) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("payloadLength=0 => jumbo packet. Not supported yet");
            }
            return false;
        }

        short nxt = is.readUnsignedByte();// Next header
        short hopLim = is.readUnsignedByte();// Hop limit

        Ipv6Address src = is.readIPv6Address();
        Ipv6Address dst = is.readIPv6Address();
        flow.setSrcIp(src);
        flow.setDstIp(dst);
        flow.setIpTos(tc);
        flow.setIpTtl(hopLim);

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("IPv6 header decode\n"+"Source IP: " + src
                    + "\nDestination IP: " + dst
                    + "\nNext Header: " + nxt
                    + "\nIP TOS: " + tc
                    + "\nLabel: " + label
                    + "\nTTL: " + hopLim);
        }

        // Each listed value is handled as an extension header whose first two bytes are the
        // following next-header value and a length in 8-byte units that does not count the first
        // 8.
        while (nxt == 0 || nxt == 43 || nxt == 44 || nxt == 50 || nxt == 51 
                || nxt == 60) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.fine("IPv6 options header:" + nxt);
            }
            nxt = is.readUnsignedByte();
            int occLen = is.readUnsignedByte();
            // Total size is 8*(len+1) bytes, less the 2 already read, so len 0 skips 6 more.
            is.skipBytes(8*(occLen+1) - 2);
            is.checkPosition("decodeIPv6 extension header");
        }

        short nextHdr = nxt;

        switch (nextHdr) {
        case 17: // UDP
            decodeUdp(is, flow, records);
            break;
        case TCP_PROTOCOL:
            // If there are no TCP options, TCP header
            // will be at least 20 bytes.
            if (is.getPosition() + 20 >= startPos + is.limit()) {
                // Don't bother decoding as TCP
                break;
            }
            decodeTcp(is, flow, netflow);
            break;
        case ICMP_PROTOCOL:
            decodeIcmp(is, flow);
            break;
        case 47: // GRE
            decodeGre(is, records);
            break;
        case 58:
            // ICMPv6
            decodeIcmpv6(is, flow);
            break;
        default:
            break;
        }

        flow.setIpProtocol(nextHdr);
        return true;
    }

    private static void decodeIcmp(SFlowDataReader is, FlowRecord flow)
            throws SFlowDecodeException {
        short sourceType = is.readUnsignedByte();
        short destCode = is.readUnsignedByte();

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("ICMP Source type: " + sourceType
                    + "\nICMP Destination code: " + destCode);
        }
        flow.setSrcPort(sourceType);
        flow.setDstPort(sourceType);
    }

    private static void decodeTcp(SFlowDataReader is, FlowRecord flow,
            NetworkFlowData netflow) throws SFlowDecodeException {

        // Consumes exactly the 20 fixed header bytes; the flags byte is the 14th, after the ports,
        // the sequence and acknowledgement numbers and the data offset byte.
        int srcPort = is.readUnsignedShort();
        int dstPort = is.readUnsignedShort();
        // Fields below are not used
        is.skipBytes(4); // sequence number
        is.skipBytes(4); // ack number
        is.skipBytes(1); // data offset
        short flags = is.readUnsignedByte();
        is.skipBytes(2); // window
        is.skipBytes(2); // checksum
        is.skipBytes(2); // urgent ptr

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("TCP Source port: " + srcPort
                    + "\nTCP Destination port: " + dstPort
                    + "\nTCP Flags: " + flags);
        }
        flow.setSrcPort(srcPort);
        flow.setDstPort(dstPort);

        // SYN is bit 0x02 and ACK is bit 0x10. ack is true only alongside SYN, so SynAcks counts
        // SYN+ACK segments and a plain ACK counts as neither.
        boolean syn = (flags & 0x02) != 0;
        boolean ack = syn && (flags & 0x10) != 0;

        netflow.setSyns(syn ? 1 : 0);
        netflow.setSynAcks(ack ? 1 : 0);
    }

    private static void decodeUdp(SFlowDataReader is, FlowRecord frec,
            List<FlowRecord2> extendedFlows) throws SFlowDecodeException {
        // Consumes the 8-byte UDP header, then reads past it only for the VXLAN and Geneve
        // destination ports; other ports stop here.
        int srcPort = is.readUnsignedShort();
        int dstPort = is.readUnsignedShort();
        // Fields below are not used
        int headerLength = is.readUnsignedShort();
        is.skipBytes(2); // Checksum

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("UDP Source port: " + srcPort
                    + "\nUDP Destination port: " + dstPort);
        }
        frec.setSrcPort(srcPort);
        frec.setDstPort(dstPort);

        if (dstPort == VXLAN_PORT) {
            int vxLanFlag = (is.readUnsignedByte() >>> 3) & 0x01;

            if (vxLanFlag == 1) {
                is.skipBytes(3); // reserved
                int vxlanVni = is.readUnsigned24();
                is.skipBytes(1); // reserved

                // The inner Ethernet frame is decoded into its own flow and record list, using all
                // remaining bytes, so inner fields never overwrite the outer flow.
                FlowRecord innerFlow = new FlowRecord(null, 0, (short) 0, 0, (short) 0);
                NetworkFlowData innerNetflow = new NetworkFlowData();
                List<FlowRecord2> innerRecords = new ArrayList<FlowRecord2>();
                Mac8023Decoder.decode(is, is.remaining(), innerFlow, innerRecords, innerNetflow);
                innerFlow.setExtendedRecords(innerRecords);
                extendedFlows.add(new ExtVXLANFlowRecord(vxlanVni, innerFlow));
            }
        } else if (dstPort == GENEVE_PORT) {
            // The low 6 bits of the first Geneve byte give the option length in 4-byte words; for
            // example, 2 means 8 option bytes are skipped before the inner packet.
            int optionsLength = (is.readUnsignedByte() & 0x3f);
            // O and C flags, not decoded
            is.skipBytes(1);
            // This ethertype later selects the IPv4, IPv6 or Ethernet path in decodeInnerPacket.
            int protocolType = is.readUnsignedShort();
            int vni = is.readUnsigned24();
            // reserved
            is.skipBytes(1);
            is.skipBytes(4 * optionsLength);

            // A null result means the inner header was unsupported or rejected, and then no Geneve
            // record is added.
            FlowRecord innerFlow = decodeInnerPacket(is, protocolType);
            if (innerFlow != null) {
                extendedFlows.add(new ExtGeneveFlowRecord(vni, innerFlow));
            }
        }
    }

    private static void decodeGre(SFlowDataReader is,
            List<FlowRecord2> extendedFlows) throws SFlowDecodeException {
        int flags = is.readUnsignedByte();
        // Keeps the top nibble: checksum 0x8, routing 0x4, key 0x2, sequence 0x1.
        flags = (flags & 0xF0) >>> 4;

        // With routing present the header has a variable part, so decoding stops and no record is
        // added.
        if ((flags & 0x4) != 0) {
            // Routing field present; we don't currently handle this.
            return;
        }

        int version = is.readUnsignedByte() & 0x03;

        int protocolType = is.readUnsignedShort();

        // Only the key bit set together with a protocol type equal to SFLOW_PORT selects NVGRE,
        // whose 32-bit key splits into a 24-bit VSID and a flow-id byte.
        if (flags == 0x2 && protocolType == SFLOW_PORT) {
            // NVGRE header
            int vsid = is.readUnsigned24();
            is.skipBytes(1); // flow id

            FlowRecord innerFlow = decodeInnerPacket(is, protocolType);

            if (innerFlow != null) {
                extendedFlows.add(new ExtNvgreFlowRecord(vsid, innerFlow));
            }

        } else {
            long callId = 0;

            // Routing has already returned, so this skips the 4 checksum and reserved bytes only
            // when the checksum bit is set. The optional fields follow in checksum, key, sequence
            // order, and these reads must keep that order.
            if ((flags & 0xC) != 0) {
                // Checksum or offset present; we don't currently decode this.
                is.skipBytes(4); // Checksum & offset
            }

            if ((flags & 0x2) != 0) {
                // The 32-bit key is stored as the call id; it stays 0 when no key is present.
                callId = is.readUnsignedInt();

            }

            if ((flags & 0x1) != 0) {
                // Sequence number present; we don't currently decode this.
                is.skipBytes(4); // Sequence number
            }

            FlowRecord innerFlow = decodeInnerPacket(is, protocolType);

            if (innerFlow != null) {
                extendedFlows
                .add(new ExtGreFlowRecord(callId, version, innerFlow));
            }
        }
    }

    private static FlowRecord decodeInnerPacket(SFlowDataReader is, int protocolType)
            throws SFlowDecodeException {
        // All remaining bytes are handed to the inner decoder as its limit.
        int len = is.remaining();
        FlowRecord innerFlow = new FlowRecord(null, 0, (short) 0, 0, (short) 0);
        List<FlowRecord2> extendedFlows = new ArrayList<FlowRecord2>();
        NetworkFlowData flowData = new NetworkFlowData();

        // Chooses by ethertype: 2048 is IPv4 and 34525 is IPv6, and an unlisted type returns null.
        switch (protocolType) {
        case 2048: // IPv4
            if (!decodeIpv4(is, len, innerFlow, extendedFlows, flowData)) {
                // Invalid header, discard packet
                innerFlow = null;
            }
            break;
        case 34525: // IPv6
            if (!decodeIpv6(is, len, innerFlow, extendedFlows, flowData)) {
                // Invalid header, discard packet
                innerFlow = null;
            }
            break;
        case 25944:
            // Transparent Ethernet Bridging
            Mac8023Decoder.decode(is, len, innerFlow, extendedFlows, flowData);
            break;
        default:
            innerFlow = null;
            break;
        }

        // Extended records are attached only when some were produced.
        if (innerFlow != null && extendedFlows.size() > 0) {
            innerFlow.setExtendedRecords(extendedFlows);
        }

        return innerFlow;
    }

    private static void decodeIcmpv6(SFlowDataReader is, FlowRecord frec) 
            throws SFlowDecodeException {
        short type = is.readUnsignedByte();
        short code = is.readUnsignedByte();
        is.skipBytes(2); //checksum
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("ICMP type: " + type + "\nICMP code: " + code);
        }
        frec.setSrcPort(type);
        frec.setDstPort(type);
    }
}
