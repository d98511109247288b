/*
 * Holds a NAT source and destination port pair as 16-bit values. The getters widen each stored
 * short to an unsigned int, and field lookup answers the two NAT port fields from them.
 * Persistence writes the id and then the two shorts, and read rebuilds a new record from the same
 * order.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.SFlowField;

public class ExtNATPortFlowRecord extends FlowRecord2 {

    private static final int CLASS_ID = 1020;
    private static final Set<SFlowField> FIELDS = SFlowField.of(
            SFlowField.srcNATPort, SFlowField.destNATPort);

    /**
     * Stored as signed shorts, so port 65535 is held as -1; only the getters turn them back into 0
     * to 65535.
     */
    private short srcPort, destPort;

    ExtNATPortFlowRecord() {
    }

    ExtNATPortFlowRecord(int srcPort, int destPort) {
        // The cast keeps the low 16 bits, so 70000 would be stored as 4464.
        this.srcPort = (short) srcPort;
        this.destPort = (short) destPort;
    }

    private final int getSrcPort() {
        // The mask undoes sign extension: a stored -1 widens to the int -1, and masking gives
        // 65535.
        return ((int) srcPort) & 0xffff;
    }

    private final int getDestPort() {
        return ((int) destPort) & 0xffff;
    }

    @Override
    Object getCounter(SFlowField field) {
        switch (field) {
            case srcNATPort:
                return getSrcPort();
            case destNATPort:
                return getDestPort();
        }
        // Any field other than the two NAT ports gets OPAQUE_MARKER.
        return OPAQUE_MARKER;
    }

    @Override
    Set<SFlowField> counterTypes() {
        return FIELDS;
    }

    @Override
    public FlowRecord2 read(ByteBuffer buf, int classId, PersistentLoader<FlowRecord2> loader)
            throws BufferUnderflowException {
        assert classId == CLASS_ID :"ExtNATPortFlowRecord.loadFrom: unknown classID " + classId;
        // Java evaluates arguments left to right, so the first short read becomes the source port,
        // matching write.
        return new ExtNATPortFlowRecord(buf.getShort() & 0xffff, buf.getShort() & 0xffff);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PersistentLoader.writeId(out, this);
        // writeShort emits the low 16 bits, so the stored short round-trips exactly through read.
        out.writeShort((int) srcPort);
        out.writeShort((int) destPort);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtNATPortFlowRecord) {
            ExtNATPortFlowRecord x = (ExtNATPortFlowRecord) o;
            // Comparing the raw shorts gives the same result as comparing the unsigned port
            // values.
            return srcPort == x.srcPort && destPort == x.destPort;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return srcPort ^ destPort;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended NAT Port(source port: ").append(getSrcPort()).append(", destination port: ").append(getDestPort()).append(')');
        return sb;
    }
}
