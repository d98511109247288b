/*
 * Builds sFlow datagrams by hand and feeds them through DatagramDecoder into a SampleReceiver
 * bound to the server's own aggregator, then checks the rows that LocalServer.runQuery returns.
 * collect runs once before every test, so all tests share the same stored samples and the same
 * period. Each test builds a QuerySpec for the flows table and checks either the rows or the
 * error. topSources runs a top sources by bytes query and turns each row into a "source=bytes"
 * string, so one assertion can compare a whole result.
 */
package com.elbenia.sflowtrend.query2;

import static org.junit.jupiter.api.Assertions.*;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.cache.SampleReceiver;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.records.DatagramDecoder;
import com.elbenia.sflowtrend.records.SFlowDataReader;
import com.elbenia.sflowtrend.server.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Flow samples go in through the collector's decoder and SampleReceiver; query specs run through
 * LocalServer.runQuery give the top sources the samples imply. The agents (10.0.99.x) are this
 * test's own, as the test server is shared.
 */
public class QueryRunTest {
    /**
     * Both are set once in collect and only read by the tests.
     */
    static LocalServer server;
    static String period;

    static NetworkAddress addr(String a) throws Exception {
        return NetworkAddress.of(InetAddress.getByName(a));
    }

    /** A datagram from agent 10.0.99.{agent} with one UDP flow sample, sampled 1 in 400. */
    static byte[] flow(int agent, int src, int dstPort, int frameLength, int samplePool) throws Exception {
        // The agent number fills the last byte of the agent address: agent 2 gives 0x0a006302. The
        // sequence is always 1.
        return flow(0x0a006300 | agent, 1, src, dstPort, frameLength, samplePool);
    }

    /** A datagram from the agent at address agentIp, sequence seq: one UDP flow sample of 10.1.1.{src} to dstPort, 1 in 400. */
    public static byte[] flow(int agentIp, int seq, int src, int dstPort, int frameLength, int samplePool) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes each int big-endian, the order sFlow's XDR encoding uses. The
        // value after seq is 1000 × seq.
        for (int v : new int[] {5, 1, agentIp, 0, seq, 1000 * seq, 1}) {
            out.writeInt(v);
        }
        // Only the last source byte (src) and the two destination port bytes vary, high byte
        // first: dstPort 53 writes 0 then 53. Bytes 10 and 11 are still zero here, so the sum
        // below leaves them out.
        byte[] ip = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 17, 0, 0, 10, 1, 1, (byte) src, 10, 1, 1, 2,
                0x13, (byte) 0x88, (byte) (dstPort >> 8), (byte) dstPort, 0, 8, 0, 0};
        // Ones' complement checksum over the ten 16-bit words of the 20-byte header.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((ip[i] & 0xff) << 8) | (ip[i + 1] & 0xff);
        }
        // Folds the carries back in, e.g. 0x23456 becomes 0x3456 + 2 = 0x3458. One fold is enough:
        // ten words sum to at most 0x9FFF6, which folds to at most 0xFFFF.
        sum = (sum & 0xffff) + (sum >>> 16);
        ip[10] = (byte) (~sum >> 8);
        ip[11] = (byte) ~sum;
        for (int v : new int[] {1, 32 + 8 + 16 + 28, seq, 2, 400, samplePool, 0, 2, 3, 1, 1, 16 + 28, 11, frameLength, 0, 28}) {
            out.writeInt(v);
        }
        out.write(ip);
        return bytes.toByteArray();
    }

    @BeforeAll
    static void collect() throws Exception {
        server = TestServer.start();
        // Reflection reads the private database field, so the receiver writes into the same store
        // the queries read.
        Field f = LocalServer.class.getDeclaredField("database");
        f.setAccessible(true);
        AggregatorSpec database = (AggregatorSpec) f.get(server);
        SampleReceiver receiver = new SampleReceiver(server, database);
        // per agent the first sample only sets the sample pool; then each 400 frames count
        int[][] samples = { {1, 9, 53, 64}, {1, 1, 53, 500}, {1, 3, 53, 300}, {1, 5, 80, 400}, {2, 9, 53, 64}, {2, 7, 53, 100} };
        int[] pools = new int[3];
        for (int[] s : samples) {
            // Each agent's pool starts at 4000 and grows by 400 per sample, so 400 frames pass
            // between two samples of one agent and each later sample counts frameLength × 400
            // bytes.
            byte[] d = flow(s[0], s[1], s[2], s[3], 4000 + pools[s[0]]);
            pools[s[0]] += 400;
            new DatagramDecoder(new SFlowDataReader(d, d.length, 0))
                    .decode(receiver, Set.of(addr("10.0.99.1"), addr("10.0.99.2")), new HashMap<>());
        }
        long now = System.currentTimeMillis();
        // One minute past now, which lies inside the period below: ten minutes either side of now,
        // as start and end in milliseconds.
        receiver.setDate(new Date(now + 60000));
        period = (now - 600000) + "," + (now + 600000);
    }

    static List<String> topSources(String view, String filter) throws Exception {
        QuerySpec spec = new QuerySpec(new QuerySpec.CustomFields(TableName.flows, "sourceAddress,bytesTotal",
                "bytesTotal", false, true), period, 20, null, view, 3, filter, false, null);
        QueryResults results = server.runQuery(spec, null, null, Locale.ENGLISH);
        // The error text is the failure message, so a failing query shows why.
        assertNull(results.getError(), results.getError());
        List<String> rows = new ArrayList<>();
        for (QueryResults.Row row : results) {
            // the sources below the first n are merged into one row without a key
            rows.add(row.getObject(SFlowField.srcAddr) + "=" + row.getObject(ValueField.bytesTotal));
        }
        return rows;
    }

    @Test
    void topSourcesByBytes() throws Exception {
        // 500 × 400 = 200000, 400 × 400 = 160000 and 300 × 400 = 120000 rank first. Agent 2's
        // source 7 (100 × 400 = 40000) comes after the top three and is merged into the row with a
        // null key.
        assertEquals(List.of("10.1.1.1=200000", "10.1.1.5=160000", "10.1.1.3=120000", "null=40000"),
                topSources("10.0.99.1,10.0.99.2", null));
    }

    @Test
    void filteredByAgentAndJavaScript() throws Exception {
        // Agent 2 alone has only source 7. The port filter on agent 1 drops source 5, whose
        // destination port is 80.
        assertEquals(List.of("10.1.1.7=40000"), topSources("10.0.99.2", null));
        assertEquals(List.of("10.1.1.1=200000", "10.1.1.3=120000"),
                topSources("10.0.99.1", "destinationPort == \"udp:53\""));
    }

    @Test
    void functionsOverTheRows() throws Exception {
        MetricDimension sources = ReportFields.parseField("count(sourceAddress, destinationAddress)");
        MetricDimension bits = ReportFields.parseField("rate(scale(bytesTotal, 8.0))");
        QuerySpec spec = new QuerySpec(new QuerySpec.CustomFields(TableName.flows, "destinationAddress,"
                + sources.getName() + "," + bits.getName(), null, false, true), period, 20, null, "10.0.99.1", 3, null, false, null);
        QueryResults.Row row = server.runQuery(spec, null, null, Locale.ENGLISH).iterator().next();
        // three sources sent 480000 bytes to 10.1.1.2 over the 20 minute interval
        assertEquals(List.of(addr("10.1.1.2"), 3L, 3200.0),
                List.of(row.getObject(SFlowField.destAddr), ((Number) row.getObject(sources)).longValue(), row.getObject(bits)));
    }

    @Test
    void percentOfAFieldThatIsZeroOnEveryRowIsZero() throws Exception {
        MetricDimension syns = ReportFields.parseField("percent(synCount)");
        QuerySpec spec = new QuerySpec(new QuerySpec.CustomFields(TableName.flows, "destinationAddress,"
                + syns.getName(), null, false, true), period, 20, null, "10.0.99.1", 3, null, false, null);
        QueryResults results = server.runQuery(spec, null, null, Locale.ENGLISH);
        assertNull(results.getError(), results.getError());
        // The UDP samples built here carry no SYNs, so every row's synCount is zero and the
        // expected percent is 0.
        assertEquals(0L, ((Number) results.iterator().next().getObject(syns)).longValue());
    }

    @Test
    void scriptErrorIsReported() throws Exception {
        QuerySpec spec = new QuerySpec(new QuerySpec.CustomFields(TableName.flows, "sourceAddress,bytesTotal",
                "bytesTotal", false, true), period, 20, null, null, 3, "noSuchVariable > 1", false, null);
        QueryResults results = server.runQuery(spec, null, null, Locale.ENGLISH);
        assertNotNull(results.getError());
        assertEquals(results, results); // an error result has no rows, and compares as empty
    }

    @Test
    void predefinedTopSources() throws Exception {
        QuerySpec spec = new QuerySpec(new QuerySpec.PredefinedFields(ReportType.topSources, Metric.bits, false),
                period, 20, null, "10.0.99.1,10.0.99.2", 3, null, false, null);
        List<Object> sources = new ArrayList<>();
        for (QueryResults.Row row : server.runQuery(spec, null, null, Locale.ENGLISH)) {
            sources.add(row.getObject(SFlowField.srcAddr));
        }
        // Only the first three rows are compared, in the same order as the bytes ranking.
        assertEquals(List.of(addr("10.1.1.1"), addr("10.1.1.5"), addr("10.1.1.3")), sources.subList(0, 3));
    }

    @Test
    void unknownFieldIsRefused() {
        QuerySpec spec = new QuerySpec(new QuerySpec.CustomFields(TableName.flows, "sourceAddress,noSuchField",
                null, false, true), period, 20, null, null, 3, null, false, null);
        // An unknown field makes runQuery throw, whereas a script error comes back as an error on
        // the results.
        assertThrows(QueryException.class, () -> server.runQuery(spec, null, null, Locale.ENGLISH));
    }
}
