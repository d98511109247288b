/*
 * Holds a GRE key and version together with an inner flow record. After the class id, the record
 * is serialised as a 4-byte key, one version byte, then the inner record through decodeInner and
 * writeInner. getCounter answers the two GRE fields and passes the rest to the inner record's
 * fields, which the static block adds to FIELDS.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.SFlowField;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * A GRE tunnel found in a sampled header: the key (call id), the GRE version and the inner flow.
 */
public class ExtGreFlowRecord extends InnerHeaderFlowRecord {
    private static final int CLASS_ID = 2005;
    /**
     * The static block adds the inner record's fields to this set, so counterTypes reports the GRE
     * fields and the inner fields together.
     */
    private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.greKey, SFlowField.greVersion);

    static {
        FIELDS.addAll(getInnerFields());
    }

    private int key;
    private int version;

    public ExtGreFlowRecord() { }

    public ExtGreFlowRecord(long key, int version, FlowRecord inner) {
        super(inner);
        // The key is kept in an int. Values above 2147483647 wrap to negative, and getCounter and
        // appendTo mask them back into the unsigned range.
        this.key = (int) key;
        this.version = version;
    }

    @Override
    public int classId() { return CLASS_ID; }

    @Override
    Object getCounter(SFlowField field) {
        switch (field) {
            case greKey:
                // Masking restores the unsigned value: a stored key of -1 is returned as
                // 4294967295L.
                return (long) key & 0xffffffffL;
            case greVersion:
                return version;
            default:
                return getField(field);
        }
    }

    @Override
    Set<SFlowField> counterTypes() { return FIELDS; }

    @Override
    public FlowRecord2 read(ByteBuffer buffer, int classID, PersistentLoader<FlowRecord2> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        ExtGreFlowRecord record = new ExtGreFlowRecord();
        // The read order (key, version byte, inner record) must match the write order below, or
        // stored records are misread.
        record.key = buffer.getInt();
        record.version = buffer.get();
        record.decodeInner(buffer);
        return record;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PersistentLoader.writeId(out, this);
        out.writeInt(key);
        out.writeByte(version);
        writeInner(out);
    }

    @Override
    public boolean equals(Object obj) {
        // Two records are equal only when the GRE key and version match and the superclass's
        // comparison also holds.
        return obj instanceof ExtGreFlowRecord other && key == other.key && version == other.version
                && super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal records always get equal hashes.
        return key ^ version ^ super.hashCode();
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended GRE(key = ").append((long) key & 0xffffffffL).append(", version = ").append(version).append(", ");
        return appendInner(sb).append(')');
    }
}
