/*
 * Holds a source and destination interface index and an enabled flag, written after type code 1 as
 * two longs and a boolean byte and read back in that order. The single-index constructor gives a
 * destination of 0 and disabled.
 */
package com.elbenia.sflowtrend.datasrc;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Data source for a switch interface pair. It has a type code but no JSON subtype entry.
 */
public class SwitchDatasrcDescriptor extends AbstractDatasrcDescriptor
{ 	
    protected static final short TYPE_CODE = 1;

    /**
     * Package-private and non-final, so code in this package can change them after construction.
     */
    long srcIfIndex;
    long destIfIndex;
    boolean enabled;

    public SwitchDatasrcDescriptor(long srcIfIndex, long destIfIndex, boolean enabled) {
        this.srcIfIndex = srcIfIndex;
        this.destIfIndex = destIfIndex;
        this.enabled = enabled;
    }

    public SwitchDatasrcDescriptor(long srcIfIndex) {
        // For example, new SwitchDatasrcDescriptor(7) equals new SwitchDatasrcDescriptor(7, 0,
        // false).
        this(srcIfIndex, 0, false);
    }

    public final long getSrcIfIndex() {
        return srcIfIndex;
    }

    public final long getDestIfIndex() {
        return destIfIndex;
    }

    public final boolean isEnabled() {
        return enabled;
    }

	 @Override
    protected short getTypeCode() {
        return TYPE_CODE;
    }

	 @Override
    public int hashCode() {
        // XORs the two longs and keeps the low 32 bits. Source 3 with destination 5 gives 6, as
        // does source 5 with destination 3, and the enabled flag plays no part.
        return (int) (srcIfIndex ^ destIfIndex);
    }

    SwitchDatasrcDescriptor(ByteBuffer buffer) throws BufferUnderflowException {
        srcIfIndex = buffer.getLong();
        destIfIndex = buffer.getLong();
        // Any nonzero byte is read as enabled.
        enabled = buffer.get() != 0;
    }

	 @Override
	 protected void writeBody(DataOutput output) throws IOException {
        output.writeLong(srcIfIndex);
        output.writeLong(destIfIndex);
        output.writeBoolean(enabled);
    }

	 @Override
	 public boolean equals(Object o) {
        if (o instanceof SwitchDatasrcDescriptor) {
            SwitchDatasrcDescriptor other = (SwitchDatasrcDescriptor) o;
            return this.srcIfIndex == other.srcIfIndex
                   && this.destIfIndex == other.destIfIndex
                   && this.enabled == other.enabled;
        }
        return false;
    }

	 @Override
	 public StringBuilder appendTo(StringBuilder builder) {
        builder.append("Switch {srcIfIndex = ").append(srcIfIndex)
               .append(", destIfIndex = ").append(destIfIndex);
        // Disabled pairs print as, for example, "Switch {srcIfIndex = 3, destIfIndex = 0
        // (ignored)}".
        if (!enabled)
            builder.append(" (ignored)");
        return builder.append('}');
    }
}
