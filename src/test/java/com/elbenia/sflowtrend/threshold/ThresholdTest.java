/*
 * Checks how a MagnitudeSet turns one-minute interface counter records into threshold magnitudes
 * and events. counters encodes and decodes a record, and minute applies it with fresh thresholds
 * and collects the events. Each test feeds one MagnitudeSet in order, because a crossing or a
 * repeat is judged against the minutes before it.
 */
package com.elbenia.sflowtrend.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.event.IfCountersThresholdEvent;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.records.InterfaceCountersFactory;
import com.elbenia.sflowtrend.records.SFlowDataReader;

/** Interface counters of one minute against the thresholds (marginal 70, critical 90 in config.prp). */
class ThresholdTest {

    static NetworkAddress agent;

    /** A generic interface counters record, as an agent sends it, on a 10 Mbit/s interface. */
    static CounterRecord counters(long octetsIn, long errorsIn) throws Exception {
        // Assigned here because minute reads it; the counters(...) argument is evaluated before
        // minute's body runs, so agent is set by then.
        agent = NetworkAddress.parse3("10.0.0.1");
        ByteBuffer b = ByteBuffer.allocate(128);
        // This follows the sFlow generic interface counters layout: ifIndex 1, ifType 6, speed
        // 10,000,000 bit/s, direction, then status. The input counters follow, with errorsIn in
        // the ifInErrors slot after four zeros.
        b.putInt(1).putInt(6).putLong(10000000L).putInt(1).putInt(3);
        b.putLong(octetsIn).putInt(0).putInt(0).putInt(0).putInt(0).putInt((int) errorsIn).putInt(0);
        b.putLong(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        // b.position() is the 88 bytes written (24 + 32 + 32), not the 128 allocated.
        return InterfaceCountersFactory.load(new SFlowDataReader(b.array(), b.position(), 0), agent);
    }

    static IfCountersThreshold thresholds() {
        IfCountersThreshold t = new IfCountersThreshold();
        t.setUtilization(new Threshold(80, 1, 1));          // percent, every minute counts
        t.setErrors(new Threshold(10, 4, 2));               // per second, 2 of the last 4 minutes
        // One instance serves four counter types and is set so high that none of them crosses in
        // these tests.
        Threshold never = new Threshold(1000000, 1, 1);
        t.setUnicasts(never);
        t.setBroadcasts(never);
        t.setMulticasts(never);
        t.setDiscards(never);
        return t;
    }

    static List<Event> minute(MagnitudeSet set, CounterRecord record) {
        List<Event> events = new ArrayList<>();
        set.update(new ThresholdEventFactory(agent, 1), new MinuteDate(), record, thresholds(), events);
        return events;
    }

    @Test
    void utilizationCrossingRaisesOneEventAndFallingBackAnother() throws Exception {
        MagnitudeSet set = new MagnitudeSet();
        // 10% of 75,000,000 octets a minute: under the threshold, no event
        assertTrue(minute(set, counters(7500000, 0)).isEmpty());

        // 75,000,000 octets a minute is 600,000,000 bits, or 10,000,000 bit/s: all of the 10
        // Mbit/s, so the critical level is reached.
        List<Event> events = minute(set, counters(75000000, 0));
        assertEquals(1, events.size());
        IfCountersThresholdEvent event = (IfCountersThresholdEvent) events.get(0);
        assertEquals(IfCountersThresholdType.utilization, event.getThresholdType());
        assertEquals(Severity.critical, event.getSeverity());
        assertEquals(1, event.getAgentInterface().getIfIndex());
        assertEquals(100, set.getUtilization().getMagnitude());

        // still over: the severity does not change, so no new event
        assertTrue(minute(set, counters(75000000, 0)).isEmpty());

        // Back at 10%, the severity falls, and the drop is reported once, as informational.
        events = minute(set, counters(7500000, 0));
        assertEquals(1, events.size());
        assertEquals(Severity.informational, events.get(0).getSeverity());
    }

    @Test
    void hitsOverThePeriodWindowRaiseTheSeverityStepByStep() throws Exception {
        MagnitudeSet set = new MagnitudeSet();
        // 600 errors a minute = 10 a second: value half (50) + one hit of two (25)
        List<Event> events = minute(set, counters(0, 600));
        assertEquals(75, set.getErrors().getMagnitude());
        assertEquals(Severity.warning, events.get(0).getSeverity());

        // A second hit inside the four-minute window completes the two required, so the hit share
        // is full and the magnitude reaches 100.
        events = minute(set, counters(0, 600));
        assertEquals(100, set.getErrors().getMagnitude());
        assertEquals(Severity.critical, events.get(0).getSeverity());
    }
}
