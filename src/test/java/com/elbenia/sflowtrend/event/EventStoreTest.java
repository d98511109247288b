/*
 * Writes events into a byte stream and reads them back through a PersistentLoader whose class-id
 * registry is filled by calling validate on an empty instance of each event type. The first test
 * writes a threshold event and a system event back to back into one buffer and loads them in the
 * same order. It checks their fields and that nothing is left over. The second test builds a
 * record by hand in an older layout, loads it, writes it again in the current form, and loads that
 * copy back.
 */
package com.elbenia.sflowtrend.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.DateSerialization;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;
import com.elbenia.sflowtrend.support.UuidCodec;
import com.elbenia.sflowtrend.threshold.IfCountersThresholdType;

/** Events as the event table stores them: written, then read back through the class-id registry. */
class EventStoreTest {

    @Test
    void thresholdAndSystemEventsReadBackAsWritten() throws Exception {
        // Registration has to come before any load, since load looks up the type from the class id
        // at the head of each record.
        PersistentLoader<Event> loader = new PersistentLoader<>();
        new IfCountersThresholdEvent().validate(loader);
        new SystemEvent().validate(loader);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        AgentInterface port = new AgentInterface(NetworkAddress.parse3("10.0.0.9"), 12L);
        // The assertions below expect this event to come back as not rising and with informational
        // severity.
        new IfCountersThresholdEvent(new Date(60000), port, IfCountersThresholdType.errors, (byte) 80, (byte) 20).write(out);
        new SystemEvent(new Date(120000), Severity.warning, ServerResource.eventUserDisconnected, "alice", "ui").write(out);

        // Both records share one buffer, so the first load must consume exactly its own bytes for
        // the second to start in the right place; the remaining count of zero at the end checks
        // that the second did too.
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        IfCountersThresholdEvent threshold = (IfCountersThresholdEvent) loader.load(buffer);
        assertEquals(port.getAddress(), threshold.getAgentInterface().getAddress());
        assertEquals(12, threshold.getAgentInterface().getIfIndex());
        assertEquals(IfCountersThresholdType.errors, threshold.getThresholdType());
        assertFalse(threshold.isRising());
        assertEquals(Severity.informational, threshold.getSeverity());

        Event system = loader.load(buffer);
        assertTrue(system instanceof SystemEvent);
        assertEquals(Severity.warning, system.getSeverity());
        assertEquals(0, buffer.remaining());
    }

    @Test
    void aScheduledReportEventOfAnOlderRecordIsWrittenAgain() throws Exception {
        PersistentLoader<Event> loader = new PersistentLoader<>();
        new ScheduledReportEvent().validate(loader);

        // a record as older versions stored it: class id 3, and no state after the two times
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // load picks the type from this leading short, so 3 has to be the id that
        // ScheduledReportEvent registered above.
        out.writeShort(3);
        // The common event fields come from a SystemEvent's writeFields, ahead of the fields of
        // the scheduled report itself.
        new SystemEvent(new Date(60000), Severity.informational, ServerResource.eventUserDisconnected, "alice", "ui").writeFields(out);
        StringIo.writeString(out, "report1");
        UuidCodec.writeUuid(out, UUID.randomUUID());
        DateSerialization.writeDate(out, new Date(0));
        DateSerialization.writeDate(out, new Date(60000));
        // The record ends right after the second date, so load must accept a record without the
        // trailing state.
        Event old = loader.load(ByteBuffer.wrap(bytes.toByteArray()));

        // Resetting reuses the stream that out still wraps, so the next buffer holds only the
        // rewritten record.
        bytes.reset();
        old.write(out);
        Event again = loader.load(ByteBuffer.wrap(bytes.toByteArray()));
        assertTrue(again instanceof ScheduledReportEvent);
        assertEquals(Severity.informational, again.getSeverity());
    }
}
