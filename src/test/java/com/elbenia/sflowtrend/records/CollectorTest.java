/*
 * Builds sFlow datagrams, Ethernet/IPv4 headers and a pcap file in memory, then checks how they
 * decode: through a live FlowCollector on a loopback port, or directly through DatagramDecoder,
 * IpDecoder, MacHeaderParser and SFlowDataReader. One SampleListener per test instance records
 * every flow and counters callback in lists, which the assertions then read. The builders nest:
 * sample wraps a body with its type and length, and datagram puts the samples after a header. The
 * stored-record test writes each flow record and reads it back, and expects the two to be equal.
 */
package com.elbenia.sflowtrend.records;

import static org.junit.jupiter.api.Assertions.*;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.pcap.PcapSender;
import com.elbenia.sflowtrend.query.ValueField;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Datagrams replayed by PcapSender into a FlowCollector on 127.0.0.1, and decode rules. */
class CollectorTest {
    @BeforeAll
    static void localisation() {
        // SFlowTrend.localisation is static, so it is created once and then reused by later tests
        // in the same JVM.
        if (SFlowTrend.localisation == null) {
            SFlowTrend.createLocalisation();
        }
    }

    static final NetworkAddress AGENT_A = addr("10.0.0.1"), AGENT_B = addr("10.0.0.2");

    /**
     * The lists are synchronized because a running collector can call the listener while the test
     * thread reads them.
     */
    final List<FlowRecord> flows = Collections.synchronizedList(new ArrayList<>());
    final List<NetworkFlowData> volumes = Collections.synchronizedList(new ArrayList<>());
    final List<long[]> rates = Collections.synchronizedList(new ArrayList<>());
    final List<CountersEntry> counters = Collections.synchronizedList(new ArrayList<>());
    final List<NetworkAddress> counterAgents = Collections.synchronizedList(new ArrayList<>());

    /**
     * onFlowSample casts to FlowRecord and NetworkFlowData, so any other record type would fail
     * the test with ClassCastException. Each rates entry is the data source index, the sampling
     * rate and the sample pool.
     */
    final SampleListener listener = new SampleListener() {
        public void onAgentSeen(NetworkAddress agent) {}
        public void onCounters(NetworkAddress agent, Datasrc parent, AbstractDatasrcDescriptor d) {}
        public void onFlowSample(Datasrc parent, AbstractFlowRecord flow, AbstractFlowData data, long rate, long pool) {
            flows.add((FlowRecord) flow);
            volumes.add((NetworkFlowData) data);
            rates.add(new long[] {parent.getIndex(), rate, pool});
        }
        public void onCounterRecords(NetworkAddress agent, Datasrc src, List<CountersEntry> recs, Date date) {
            counterAgents.add(agent);
            counters.addAll(recs);
        }
        public void onOutOfMemory(OutOfMemoryError error) {}
    };

    static NetworkAddress addr(String a) {
        try {
            return NetworkAddress.of(InetAddress.getByName(a));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** sFlow v5 datagram header with the given samples (each: type, body). */
    static byte[] datagram(int agentLastByte, byte[]... samples) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(5);
        out.writeInt(1);
        out.write(new byte[] {10, 0, 0, (byte) agentLastByte});
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(1000);
        // The sample count comes from the samples given, so the header always matches them.
        out.writeInt(samples.length);
        for (byte[] s : samples) {
            out.write(s);
        }
        return bytes.toByteArray();
    }

    /** Compact flow sample (type 1) holding one sampled Ethernet/IPv4/TCP header. */
    static byte[] flowSample(int ifIndex, int rate, int srcPort, int dstPort, int frameLength, int outputPacked)
            throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        DataOutputStream hdr = new DataOutputStream(h);
        // Two six-byte MAC addresses, then 0x0800, the IPv4 EtherType.
        hdr.write(new byte[] {0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 1});
        hdr.writeShort(0x0800);
        byte[] ip = {0x45, 0, 0, 40, 0, 1, 0, 0, 64, 6, 0, 0, (byte) 192, (byte) 168, 1, 10, (byte) 192, (byte) 168, 1, 20};
        setChecksum(ip, 20);
        hdr.write(ip);
        hdr.writeShort(srcPort);
        hdr.writeShort(dstPort);
        // The rest of a 20-byte TCP header after the ports: 12 + 2 + 20 + 4 + 16 = 54 bytes.
        hdr.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0x50, 0x02, 0x10, 0, 0, 0, 0, 0});
        byte[] header = h.toByteArray(); // 54 bytes, padded to 56

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(7);            // sequence
        out.writeInt(ifIndex);      // source id: class 0, index
        out.writeInt(rate);
        // A pool of ten times the rate: rate 400 gives 4000, as pcapSenderReplaysToCollector
        // expects.
        out.writeInt(rate * 10);    // sample pool
        out.writeInt(0);            // drops
        out.writeInt(ifIndex);      // input
        out.writeInt(outputPacked); // output
        out.writeInt(1);            // one record
        out.writeInt(1);            // sampled header
        // The record's byte length: four ints (16 bytes) before the header, plus the header padded
        // to 56.
        out.writeInt(16 + 56);
        out.writeInt(1);            // Ethernet
        out.writeInt(frameLength);
        out.writeInt(4);            // stripped
        out.writeInt(header.length);
        out.write(header);
        // Two zero bytes pad the 54-byte header to a multiple of four, as XDR requires.
        out.write(new byte[2]);
        return sample(1, b.toByteArray());
    }

    /** Counters sample (type 2) holding one generic interface counters record. */
    static byte[] countersSample(int ifIndex, long octetsIn, long octetsOut) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(3);
        out.writeInt(ifIndex);
        out.writeInt(1);
        out.writeInt(1);            // generic interface counters
        // The byte length of what follows: 4 + 4 + 8 + 4 + 4 + 8 + 24 + 8 + 24 = 88.
        out.writeInt(88);
        out.writeInt(ifIndex);
        out.writeInt(6);            // ifType
        out.writeLong(1000000000L); // ifSpeed
        out.writeInt(1);
        out.writeInt(3);
        out.writeLong(octetsIn);
        out.write(new byte[24]);
        out.writeLong(octetsOut);
        out.write(new byte[24]);
        return sample(2, b.toByteArray());
    }

    static byte[] sample(int type, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(type);
        out.writeInt(body.length);
        out.write(body);
        return b.toByteArray();
    }

    /** A pcap file (Ethernet link type) of UDP frames carrying the given payloads. */
    static File pcap(File dir, byte[]... payloads) throws IOException {
        File file = new File(dir, "trace.pcap");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            // pcap global header: magic number, version 2.4, time zone 0, accuracy 0, snapshot
            // length 65535, link type 1.
            out.writeInt(0xa1b2c3d4);
            out.writeShort(2);
            out.writeShort(4);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(65535);
            out.writeInt(1);
            int micros = 0;
            for (byte[] p : payloads) {
                out.writeInt(1);
                // Each packet is one millisecond after the one before it.
                out.writeInt(micros += 1000);
                out.writeInt(42 + p.length);
                out.writeInt(42 + p.length);
                // 42 zero bytes come before each payload, the length of Ethernet, IPv4 and UDP
                // headers (14 + 20 + 8), which is why both packet lengths are 42 plus the payload.
                out.write(new byte[42]);
                out.write(p);
            }
        }
        return file;
    }

    int decode(byte[] datagram, Set<NetworkAddress> agents) throws SFlowDecodeException {
        return new DatagramDecoder(new SFlowDataReader(datagram, datagram.length, 0))
                .decode(listener, agents, new HashMap<>());
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. Closing the probe frees it so the collector
        // can bind it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    static void awaitCount(FlowCollector collector, int count) throws InterruptedException {
        // Polls getPort() until it reaches count, giving up after 100 × 50 ms = 5 seconds. It
        // returns quietly on time-out, so the assertion after it reports the shortfall.
        for (int i = 0; i < 100 && collector.getPort() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void pcapSenderReplaysToCollector(@TempDir File dir) throws Exception {
        int port = freePort();
        FlowCollector collector = new FlowCollector(listener);
        collector.setPort(port);
        collector.addFlow(AGENT_A);
        collector.addFlow(AGENT_B);
        collector.setFlag(true);
        collector.start();
        try {
            byte[] good1 = datagram(1, flowSample(3, 400, 40000, 80, 1000, 5));
            byte[] good2 = datagram(2, countersSample(7, 123456, 654321));
            // Dropping the last 20 bytes leaves the declared sample lengths running past the end
            // of the datagram.
            byte[] truncated = java.util.Arrays.copyOf(good1, good1.length - 20);
            byte[] good3 = datagram(2, flowSample(9, 100, 53000, 443, 1500, 2));
            File trace = pcap(dir, good1, good2, truncated, good3);
            new PcapSender(InetAddress.getByName("127.0.0.1"), port, 1, new RandomAccessFile(trace, "r")).run();
            awaitCount(collector, 3);
            assertEquals(3, collector.getPort(), "samples decoded; the truncated datagram is dropped");
        } finally {
            collector.stop();
        }
        // good1 and good3 give the two flows, and good2 gives the counters.
        assertEquals(2, flows.size());
        FlowRecord flow = flows.get(0);
        assertEquals(AGENT_A, flow.getAgent());
        assertEquals(addr("192.168.1.10"), flow.getSrcIp());
        assertEquals(addr("192.168.1.20"), flow.getDstIp());
        assertEquals(40000, flow.getSrcPort());
        assertEquals(80, flow.getDstPort());
        // The input and output fields of flowSample give the source and destination ifIndex: 3 and
        // 5.
        assertEquals(3, flow.getSrcIfIndex());
        assertEquals(5, flow.getDestIfIndex());
        assertEquals(1000, volumes.get(0).getBytes());
        // Index 3, rate 400, and the pool rate × 10 = 4000.
        assertArrayEquals(new long[] {3, 400, 4000}, rates.get(0));
        assertEquals(AGENT_B, flows.get(1).getAgent());
        assertEquals(443, flows.get(1).getDstPort());

        assertEquals(List.of(AGENT_B), counterAgents);
        CountersEntry ifCounters = counters.get(0);
        assertEquals(7, ifCounters.getValue(ValueField.ifIndex));
        assertEquals(123456, ifCounters.getValue(ValueField.octetsIn));
        assertEquals(654321, ifCounters.getValue(ValueField.octetsOut));
        assertEquals(1000000000L, ifCounters.getValue(ValueField.ifSpeed));
    }

    @Test
    void restartKeepsOnlyTheAcceptedAgents() throws Exception {
        int first = freePort(), second = freePort();
        FlowCollector collector = new FlowCollector(listener);
        collector.setPort(first);
        collector.addFlow(AGENT_A);
        collector.setFlag(true);
        collector.start();
        try (DatagramSocket agent = new DatagramSocket()) {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            byte[] fromA = datagram(1, flowSample(3, 400, 40000, 80, 1000, 5));
            byte[] fromB = datagram(2, flowSample(3, 400, 40000, 80, 1000, 5));
            agent.send(new java.net.DatagramPacket(fromB, fromB.length, local, first));
            agent.send(new java.net.DatagramPacket(fromA, fromA.length, local, first));
            awaitCount(collector, 1);
            collector.restart(second);    // B has been seen, but its samples are not accepted
            agent.send(new java.net.DatagramPacket(fromB, fromB.length, local, second));
            agent.send(new java.net.DatagramPacket(fromA, fromA.length, local, second));
            awaitCount(collector, 2);
        } finally {
            collector.stop();
        }
        assertEquals(2, collector.getPort());
        // B's datagrams reach both ports but give no flows, because only AGENT_A was added.
        assertEquals(List.of(AGENT_A, AGENT_A), flows.stream().map(FlowRecord::getAgent).toList());
        assertEquals(Set.of(AGENT_A), collector.getFlows());
    }

    @Test
    void malformedDatagramsAreRefused() throws Exception {
        byte[] good = datagram(1, flowSample(3, 400, 40000, 80, 1000, 5));
        assertThrows(SFlowDecodeException.class,
                () -> decode(java.util.Arrays.copyOf(good, good.length - 4), Set.of(AGENT_A)));
        // Byte 3 is the low byte of the version int written first, so the version becomes 3.
        byte[] v3 = good.clone();
        v3[3] = 3;
        assertThrows(SFlowDecodeException.class, () -> decode(v3, Set.of(AGENT_A)));
        byte[] badLength = good.clone();
        // The header is seven ints (28 bytes), and the sample type fills bytes 28 to 31, so byte
        // 35 is the low byte of the flow sample's length.
        badLength[35] += 4; // flow sample length no longer matches its records
        assertThrows(SFlowDecodeException.class, () -> decode(badLength, Set.of(AGENT_A)));
        // None of the refused datagrams reached onFlowSample.
        assertTrue(flows.isEmpty());
    }

    @Test
    void compactOutputFormatRules() throws Exception {
        // format 1 (discarded): the low 30 bits are kept; format 2 (multiple interfaces): none
        decode(datagram(1, flowSample(3, 400, 40000, 80, 1000, (1 << 30) | 5)), Set.of(AGENT_A));
        // 2 << 30 is 0x80000000, negative as an int, but writeInt writes the same 32 bits.
        decode(datagram(1, flowSample(3, 400, 40000, 80, 1000, (2 << 30) | 5)), Set.of(AGENT_A));
        assertEquals(5, flows.get(0).getRawDestIfIndex());
        assertEquals(0, flows.get(1).getRawDestIfIndex());
    }

    @Test
    void storedFlowRecordsReadBackEqual() throws Exception {
        decode(datagram(1, flowSample(3, 400, 40000, 80, 1000, 5)), Set.of(AGENT_A));
        FlowRecord inner = flows.get(0);
        com.elbenia.sflowtrend.address.MacAddress mac = com.elbenia.sflowtrend.address.MacAddress.intern(new byte[] {0, 0, 0, 0, 0, 9});
        Ieee80211FlowRecord wifi = new Ieee80211FlowRecord();
        wifi.setReceiverAddr(mac);
        wifi.setCipherSuite(4);
        // Several values sit at the top of their range (65535, 0xfffffffe, 4000000000), beyond
        // what a signed int or short holds, so the round trip covers the full width of each field.
        List<FlowRecord2> ext = List.of(
                new ExtRouterFlowRecord(addr("10.9.9.9"), (byte) 24, (byte) 16),
                new ExtGatewayFlowRecord(addr("10.9.9.8"), 65000, 65001, 65002, 65003, 65004, "65003-65004", "1:2", 100),
                new ExtMplsFlowRecord("16-17", "18"),
                new ExtNATAddrFlowRecord(addr("1.2.3.4"), addr("5.6.7.8")),
                new ExtNATPortFlowRecord(65535, 1024),
                new ExtSocketFlowRecord(6, addr("10.1.1.1"), addr("10.1.1.2"), 40000, 443),
                new Ext80211RxFlowRecord("ssid", mac, 3, (byte) 6, 54000, 10, 20, 300),
                new Ext80211TxFlowRecord("ssid", mac, 3, 2, 100, 50, (byte) 11, 54000, 15),
                new Ext8021adFlowRecord((short) 100, (short) 3, "100.200"),
                new Ext8021ahFlowRecord(77, (short) 2, mac, mac, (short) 10, (short) 1),
                new ExtVXLANFlowRecord(4096, inner),
                new ExtGreFlowRecord(0xfffffffeL, 1, inner),
                new ExtNvgreFlowRecord(5, inner),
                new ExtGeneveFlowRecord(6, inner),
                new ExtVniEgressFlowRecord(4000000000L),
                new ExtVniIngressFlowRecord(7),
                wifi);
        for (FlowRecord2 record : ext) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            record.write(new DataOutputStream(bytes));
            ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
            // Equality shows the fields survive the round trip. The empty buffer shows that read
            // consumes exactly what write produced.
            assertEquals(record, FlowRecord2.fromBuffer(buffer), record.toString());
            assertFalse(buffer.hasRemaining(), record.toString());
        }
        FlowRecord flow = inner.clone();
        flow.setExtendedRecords(ext);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        flow.write(new DataOutputStream(bytes));
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        // FlowRecord.read begins past the two bytes that write puts first, and takes the class id
        // as an argument.
        buffer.getShort();
        FlowRecord loaded = new FlowRecord().read(buffer, flow.classId(), null);
        assertEquals(flow, loaded);
        // The next hop comes from the ExtRouterFlowRecord among the extended records.
        assertEquals(addr("10.9.9.9"), loaded.readValue(com.elbenia.sflowtrend.query.SFlowField.nextHop));
        // the switch port data source an agent's stored sources hold
        bytes = new ByteArrayOutputStream();
        flow.getDescriptor().write(new DataOutputStream(bytes));
        assertEquals(flow.getDescriptor(), AbstractDatasrcDescriptor.readFrom(ByteBuffer.wrap(bytes.toByteArray())));
    }

    @Test
    void ipv4HeaderWithOptionsIsDecoded() throws Exception {
        // header length 6 words: the 20-byte header and 4 bytes of no-operation options, then UDP
        byte[] ip = {0x46, 0, 0, 40, 0, 1, 0, 0, 64, 17, 0, 0, (byte) 192, (byte) 168, 1, 10, (byte) 192, (byte) 168, 1, 20,
                1, 1, 1, 1, (byte) 0x9c, 0x40, 0, 53, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        setChecksum(ip, 24);
        FlowRecord flow = new FlowRecord();
        assertTrue(IpDecoder.decodeIpv4(new SFlowDataReader(ip, ip.length, 0), ip.length, flow, new ArrayList<>(), new NetworkFlowData()));
        assertEquals(addr("192.168.1.10"), flow.getSrcIp());
        assertEquals(40000, flow.getSrcPort());
        assertEquals(53, flow.getDstPort());
    }

    @Test
    void ieee80211QosDataFrameIsDecoded() throws Exception {
        // QoS data (subtype 8) to the DS: frame control, duration, three addresses, sequence, QoS control
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(new byte[] {(byte) 0x88, 1, 0, 0});
        h.write(new byte[18]);
        h.write(new byte[4]);
        // An LLC/SNAP header whose last two bytes give type 0x0800, so IPv4 follows.
        h.write(new byte[] {(byte) 0xaa, (byte) 0xaa, 3, 0, 0, 0, 8, 0});
        byte[] ip = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 17, 0, 0, (byte) 192, (byte) 168, 1, 10, (byte) 192, (byte) 168, 1, 20,
                (byte) 0x9c, 0x40, 0, 53, 0, 8, 0, 0};
        setChecksum(ip, 20);
        h.write(ip);
        byte[] header = h.toByteArray();
        FlowRecord flow = new FlowRecord();
        MacHeaderParser.parse(new SFlowDataReader(header, header.length, 0), header.length, flow,
                new Ieee80211FlowRecord(), new ArrayList<>(), new NetworkFlowData());
        assertEquals(addr("192.168.1.10"), flow.getSrcIp());
        assertEquals(53, flow.getDstPort());
    }

    @Test
    void httpRequestToAHostWithAPortHasItsUri() throws Exception {
        HttpFlowRecord request = new HttpFlowRecord();
        // The host keeps its port, and the URI puts the host before the path.
        request.setFields((byte) 2, 1001, "/a/b.html", "example.com:8080", "", "", "", "", "", 200);
        assertEquals("http://example.com:8080/a/b.html", request.readValue(com.elbenia.sflowtrend.query.SFlowField.httpURI));
        assertEquals("html", request.readValue(com.elbenia.sflowtrend.query.SFlowField.httpURIExtn));
    }

    @Test
    void readerChecksBoundsAndPadding() throws Exception {
        // A string of length 3, "abc" padded to four bytes, then the int 9.
        byte[] data = {0, 0, 0, 3, 'a', 'b', 'c', 0, 0, 0, 0, 9};
        SFlowDataReader reader = new SFlowDataReader(data, data.length, 0);
        // 10 is the longest string allowed. Reading the string also skips its padding byte, so the
        // int 9 comes next.
        assertEquals("abc", reader.readAsciiString(10));
        assertEquals(9, reader.readUnsignedInt());
        assertThrows(SFlowDecodeException.class, reader::readUnsignedInt);
        // A fresh reader finds length 3, over the limit of 2.
        assertThrows(SFlowDecodeException.class,
                () -> new SFlowDataReader(data, data.length, 0).readAsciiString(2));
        // A four-byte window from offset 4 holds 'a', 'b', 'c' and the pad byte, which read as the
        // int 0x61626300. Nothing is left after it.
        SFlowDataReader inner = new SFlowDataReader(new SFlowDataReader(data, data.length, 0), 4, 4);
        assertEquals(0x61626300L, inner.readUnsignedInt());
        assertThrows(SFlowDecodeException.class, inner::readUnsignedByte);
    }

    /** Writes the IPv4 header checksum over the header's first headerLength bytes. */
    static void setChecksum(byte[] ip, int headerLength) {
        // Callers leave bytes 10 and 11 at zero before calling, so the old checksum field adds
        // nothing to the sum.
        int sum = 0;
        for (int i = 0; i < headerLength; i += 2) {
            sum += ((ip[i] & 0xff) << 8) | (ip[i + 1] & 0xff);
        }
        // One fold is enough here: twelve words sum to at most 0xBFFF4, which folds to 0xFFF4 +
        // 0xB = 0xFFFF.
        sum = (sum & 0xffff) + (sum >>> 16);
        ip[10] = (byte) (~sum >> 8);
        ip[11] = (byte) ~sum;
    }
}
