/*
 * Builds sFlow version 5 datagrams by hand, one flow sample and one interface counters sample, and
 * decodes them with DatagramDecoder into a SampleReceiver. The receiver writes into a private
 * AggregatorSpec in a temporary directory. The test then advances the receiver's date by a minute
 * and reads the flow and counter tables back. ThresholdFeedTest and SnmpDiscoveryTest reuse addr
 * and counters from here.
 */
package com.elbenia.sflowtrend.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.KeyValuePair;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.records.AbstractFlowData;
import com.elbenia.sflowtrend.records.AbstractFlowRecord;
import com.elbenia.sflowtrend.records.CountersEntry;
import com.elbenia.sflowtrend.records.DatagramDecoder;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.records.SampleListener;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.records.FlowRecord;
import com.elbenia.sflowtrend.records.SFlowDataReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Decoded samples go through SampleReceiver into the caches, which emit them into the tables. */
class SampleReceiverTest {


    static NetworkAddress addr(String a) throws IOException {
        return NetworkAddress.of(InetAddress.getByName(a));
    }

    /**
     * Writes the sFlow v5 datagram header: version 5, agent address type IPv4, agent 10.0.0.x with
     * x the given last byte, sub-agent 0, sequence 1, uptime 1000 and one sample; the stream stays
     * open over bytes for the sample that follows.
     */
    static DataOutputStream header(ByteArrayOutputStream bytes, int agentLastByte) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {5, 1, 0x0a000000 | agentLastByte, 0, 1, 1000, 1}) {
            out.writeInt(v);
        }
        return out;
    }

    /** One flow sample of a sampled IPv4 header (10.1.1.1 to 10.1.1.2, UDP 5000 to 53). */
    static byte[] flow(long samplePool) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, 1);
        // A 20-byte IPv4 header with total length 28 and protocol 17, then the 8-byte UDP header;
        // the checksum at bytes 10 and 11 stays zero until it is filled in below.
        byte[] ip = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 17, 0, 0, 10, 1, 1, 1, 10, 1, 1, 2, 0x13, (byte) 0x88, 0, 53, 0, 8, 0, 0};
        // IPv4 header checksum: sum the ten 16-bit words of the header, fold the carry back in
        // once, and store the one's complement big-endian at bytes 10 and 11.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((ip[i] & 0xff) << 8) | (ip[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >>> 16);
        ip[10] = (byte) (~sum >> 8);
        ip[11] = (byte) ~sum;
        // Flow sample fields: type 1, length 84 (32 bytes of sample fields, 8 of record type and
        // length, 16 of raw-header fields, 28 of header), sequence 1, source id 2, sampling rate
        // 400, the given pool, drops 0, input 2, output 3 and one record. The record is of type 1
        // (raw packet header) with length 44, header protocol 11 (IPv4), frame length 500,
        // stripped 0 and header length 28.
        for (int v : new int[] {1, 32 + 8 + 16 + 28, 1, 2, 400, (int) samplePool, 0, 2, 3, 1, 1, 16 + 28, 11, 500, 0, 28}) {
            out.writeInt(v);
        }
        out.write(ip);
        return bytes.toByteArray();
    }

    /** One counters sample of generic interface counters for ifIndex 7. */
    static byte[] counters(long octetsIn) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, 2);
        // Counters sample: type 2, length 108 (12 bytes of sequence, source id and record count, 8
        // of record type and length, 88 of record), sequence 1, source id 7 and one record of type
        // 1 (generic interface counters) with length 88, then ifIndex 7 and ifType 6.
        for (int v : new int[] {2, 12 + 8 + 88, 1, 7, 1, 1, 88, 7, 6}) {
            out.writeInt(v);
        }
        // ifSpeed of 100,000,000 bit/s, then ifDirection 1 and ifStatus 1 before ifInOctets.
        out.writeLong(100000000L);
        out.writeInt(1);
        out.writeInt(1);
        out.writeLong(octetsIn);
        // 32 of the record's 88 bytes are written above (ifIndex, ifType, speed, direction,
        // status, in-octets), so the remaining 56 are zero.
        out.write(new byte[24 + 8 + 24]);
        return bytes.toByteArray();
    }

    /** Decodes into the receiver; onCounters (agent data, which needs the agent controller) is left out. */
    static void decode(SampleReceiver receiver, byte[] datagram) throws Exception {
        // Only flow samples and counter records are forwarded to the receiver; agent sightings and
        // out-of-memory reports are dropped.
        SampleListener samples = new SampleListener() {
            public void onAgentSeen(NetworkAddress agent) {}
            public void onCounters(NetworkAddress agent, Datasrc parent, AbstractDatasrcDescriptor d) {}
            public void onFlowSample(Datasrc parent, AbstractFlowRecord flow, AbstractFlowData data, long rate, long pool) {
                receiver.onFlowSample(parent, flow, data, rate, pool);
            }
            public void onCounterRecords(NetworkAddress agent, Datasrc src, List<CountersEntry> recs, Date date) {
                receiver.onCounterRecords(agent, src, recs, date);
            }
            public void onOutOfMemory(OutOfMemoryError error) {}
        };
        new DatagramDecoder(new SFlowDataReader(datagram, datagram.length, 0))
                .decode(samples, Set.of(addr("10.0.0.1"), addr("10.0.0.2")), new HashMap<>());
    }

    /**
     * Flattens every period of a table into one list of key-value rows, in the table's iteration
     * order.
     */
    static <K extends ValueSource, V extends Cursor> List<KeyValuePair<K, V>> rows(Table<K, V> table) {
        List<KeyValuePair<K, V>> rows = new ArrayList<>();
        for (TablePeriod<K, V> period : table) {
            period.forEach(rows::add);
        }
        return rows;
    }

    @Test
    void samplesReachTheTables(@TempDir File dir) throws Exception {
        LocalServer server = TestServer.start();
        AggregatorSpec database = new AggregatorSpec(server, false, dir, false, 60, 1, null);
        try {
            SampleReceiver receiver = new SampleReceiver(server, database);
            decode(receiver, flow(4000));    // first sample only sets the sample pool
            decode(receiver, flow(4400));
            // Counters are kept as differences: this 1000 is the base, and the next sample's 5000
            // gives the 4000 octets in asserted below.
            decode(receiver, counters(1000));
            receiver.setDate(new Date());
            decode(receiver, counters(5000));
            receiver.setDate(new Date(System.currentTimeMillis() + 60000));

            var flows = rows(database.getFlowTable());
            // Both flow samples describe the same flow, and they yield a single row.
            assertEquals(1, flows.size());
            FlowRecord flow = flows.get(0).getKey();
            assertEquals(addr("10.0.0.1"), flow.getAgent());
            assertEquals(addr("10.1.1.2"), flow.getDstIp());
            assertEquals(53, flow.getDstPort());
            // 500 bytes sampled 1 in 400
            assertEquals(200000, flows.get(0).getValue().getRawField(ValueField.bytesTotal, flow));

            var ifCounters = rows(database.getCounterTable());
            assertEquals(1, ifCounters.size());
            assertEquals(4000, ifCounters.get(0).getValue().getRawField(ValueField.octetsIn, null));
        } finally {
            // The database built by this test is stopped in finally, so a failed assertion does
            // not leave it running.
            database.stop();
        }
    }
}
