/*
 * Holds a pair of interface indexes and an active flag, stored in binary as two longs and a
 * boolean byte after the base type code. The buffer constructor reads the fields in the same order
 * writeFields writes them.
 */
package com.elbenia.sflowtrend.datasrc;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Descriptor for switch data.
 */
public class SwitchDatasrcDescriptor extends AbstractDatasrcDescriptor {
    /**
     * Code 1, distinct from the host (2) and service (3) descriptors, so readFrom can dispatch on
     * it.
     */
    protected static final short TYPE_CODE = 1;

    long srcIfIndex;

    long destIfIndex;

    boolean active;

    public SwitchDatasrcDescriptor(long srcIfIndex, long destIfIndex, boolean active) {
        this.srcIfIndex = srcIfIndex;
        this.destIfIndex = destIfIndex;
        this.active = active;
    }

    /**
     * Destination index 0 and inactive, which appendTo shows as ignored.
     */
    public SwitchDatasrcDescriptor(long srcIfIndex) {
        this(srcIfIndex, 0L, false);
    }

    public final long getSrcIfIndex() {
        return srcIfIndex;
    }

    public final long getDestIfIndex() {
        return destIfIndex;
    }

    public final boolean isActive() {
        return active;
    }

    SwitchDatasrcDescriptor(ByteBuffer buffer) throws BufferUnderflowException {
        srcIfIndex = buffer.getLong();
        destIfIndex = buffer.getLong();
        // Any nonzero byte reads as active.
        active = buffer.get() != 0;
    }

    @Override
    protected void writeFields(DataOutput out) throws IOException {
        out.writeLong(srcIfIndex);
        out.writeLong(destIfIndex);
        out.writeBoolean(active);
    }

    @Override
    protected short typeCode() {
        return TYPE_CODE;
    }

    @Override
    public int hashCode() {
        // XOR of the two indexes truncated to the low 32 bits, e.g. 3 and 5 give 6; active is left
        // out, which still agrees with equals.
        return (int) (srcIfIndex ^ destIfIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SwitchDatasrcDescriptor) {
            SwitchDatasrcDescriptor other = (SwitchDatasrcDescriptor) o;
            return srcIfIndex == other.srcIfIndex && destIfIndex == other.destIfIndex &&
                    active == other.active;
        } else {
            return false;
        }
    }

    @Override
    public StringBuilder appendTo(StringBuilder buffer) {
        buffer.append("Switch {srcIfIndex = ").append(srcIfIndex)
                .append(", destIfIndex = ").append(destIfIndex);
        if (!active) {
            buffer.append(" (ignored)");
        }
        buffer.append('}');
        return buffer;
    }
}
