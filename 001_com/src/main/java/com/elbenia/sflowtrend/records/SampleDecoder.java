package com.elbenia.sflowtrend.records;

import java.util.List;

/**
 * Decodes an MPLS label stack in a sampled header (EtherType 0x8847/0x8848) and the IP packet
 * behind its bottom label.
 */
class SampleDecoder {

    /**
     * Reads label stack entries up to the one with the bottom-of-stack bit, records the labels
     * joined by '-', then hands the payload to the IPv4 or IPv6 decoder.
     */
    static void decode(SFlowDataReader is, long limit, FlowRecord frec, List<FlowRecord2> records,
            NetworkFlowData netflow) throws SFlowDecodeException {
        StringBuilder stack = new StringBuilder();
        long entry;
        do {
            // label (20 bits), traffic class (3), bottom of stack (1), TTL (8)
            entry = is.readUnsignedInt();
            if (stack.length() > 0) {
                stack.append('-');
            }
            // The shift keeps only the 20-bit label, e.g. entry 0x00064140 gives label 100 (bottom
            // bit 0x100 set, TTL 0x40).
            stack.append(entry >>> 12);
        } while ((entry & 0x100) == 0);
        records.add(new ExtMplsFlowRecord(stack.toString(), ""));

        int version = is.readUnsignedByte() >>> 4;
        // The version byte is put back, since the IP decoders read the header from its first byte.
        is.rewind(1);
        if (version == 4) {
            IpDecoder.decodeIpv4(is, limit, frec, records, netflow);
        } else if (version == 6) {
            IpDecoder.decodeIpv6(is, limit, frec, records, netflow);
        }
    }
}
