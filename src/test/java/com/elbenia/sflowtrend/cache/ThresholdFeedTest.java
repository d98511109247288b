package com.elbenia.sflowtrend.cache;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.event.IfCountersThresholdCriteria;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.records.DatagramDecoder;
import com.elbenia.sflowtrend.records.SFlowDataReader;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.Threshold;

/**
 * Interface counters decoded into the server's sample receiver (the path after the licence-gated
 * collector) reach the threshold handler through the database; a crossing is sent as syslog.
 */
public class ThresholdFeedTest {

    /** A threshold of 50% utilization; the other counters never cross theirs. */
    public static IfCountersThreshold utilizationOnly() {
        IfCountersThreshold threshold = new IfCountersThreshold();
        threshold.setUtilization(new Threshold(50, 1, 1));
        Threshold never = new Threshold(1000000, 1, 1);
        threshold.setUnicasts(never);
        threshold.setBroadcasts(never);
        threshold.setMulticasts(never);
        threshold.setErrors(never);
        threshold.setDiscards(never);
        return threshold;
    }

    /**
     * Reads a private field by name through reflection; getDeclaredField looks only at the runtime
     * class itself, so a field declared in a superclass throws NoSuchFieldException.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Unlike SampleReceiverTest.decode, the receiver itself is the decoder's listener here, so
     * every callback reaches it, onCounters included.
     */
    static void decode(SampleReceiver receiver, byte[] datagram) throws Exception {
        new DatagramDecoder(new SFlowDataReader(datagram, datagram.length, 0))
                .decode(receiver, Set.of(SampleReceiverTest.addr("10.0.0.2")), new HashMap<>());
    }

    @Test
    void countersOverTheInterfaceThresholdAreSentAsSyslog() throws Exception {
        LocalServer server = TestServer.start();
        // Both objects are private fields of the running server, so the samples take the server's
        // own path after the collector.
        AggregatorSpec database = (AggregatorSpec) field(server, "database");
        SampleReceiver receiver = (SampleReceiver) field(server, "receiver");
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            syslog.setSoTimeout(10000);
            server.deleteEvent(new EventAction("feed", new IfCountersThresholdCriteria(true, Severity.warning,
                    SampleReceiverTest.addr("10.0.0.2"), 7L, null),
                    new SyslogEventAction("127.0.0.1", syslog.getLocalPort(), SyslogFacility.local3)));

            decode(receiver, SampleReceiverTest.counters(1000));   // agent 10.0.0.2, ifIndex 7, 100 Mbit/s
            receiver.setDate(new Date());
            // 750,000,000 octets × 8 = 6,000,000,000 bits over 60 s is 100,000,000 bit/s, double
            // the 50% line; the threshold is set between the base sample and the one that crosses
            // it.
            database.setThreshold(SampleReceiverTest.addr("10.0.0.2"), 7, utilizationOnly());
            // 750,000,000 octets in the minute: all of 100 Mbit/s
            decode(receiver, SampleReceiverTest.counters(1000 + 750000000L));
            receiver.setDate(new Date(System.currentTimeMillis() + 60000));
            // the minute's end (AggregatorSpec's update task) flushes the threshold handler
            database.getListeners().forEach(listener -> listener.flush());

            // Reads one datagram into a 2048-byte buffer; any longer line would be cut to the
            // buffer before the UTF-8 decode.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // local3 (19) * 8 + critical (2)
            assertTrue(line.startsWith("<154>") && line.contains("interface 7"), line);
        }
    }
}
