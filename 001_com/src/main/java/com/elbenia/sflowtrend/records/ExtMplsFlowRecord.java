/*
 * Carries two MPLS label stacks as strings and exposes them as the mplsLabelStackIn and
 * mplsLabelStackOut fields. After the class id, write stores the in stack and then the out stack
 * through StringIo. read builds a new record from the buffer in that same order.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;

/**
 * Extended MPLS data: the in and out label stacks, each as labels joined by '-'.
 */
public class ExtMplsFlowRecord extends FlowRecord2 {
    private static final int CLASS_ID = 1006;
    private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.mplsLabelStackIn,
            SFlowField.mplsLabelStackOut);

    private String inStack;
    private String outStack;

    /**
     * A record made with this constructor has null stacks until read produces a filled one.
     */
    ExtMplsFlowRecord() { }

    ExtMplsFlowRecord(String inStack, String outStack) {
        this.inStack = inStack;
        this.outStack = outStack;
    }

    @Override
    public int classId() { return CLASS_ID; }

    @Override
    Object getCounter(SFlowField field) {
        switch (field) {
            case mplsLabelStackIn:
                return inStack;
            case mplsLabelStackOut:
                return outStack;
            default:
                // Any field outside FIELDS returns OPAQUE_MARKER instead of throwing.
                return OPAQUE_MARKER;
        }
    }

    @Override
    Set<SFlowField> counterTypes() { return FIELDS; }

    @Override
    public FlowRecord2 read(ByteBuffer buffer, int classID, PersistentLoader<FlowRecord2> loader)
            throws BufferUnderflowException {
        // Java evaluates arguments left to right, so the first string read becomes inStack, which
        // matches the order in write. read returns a new record rather than filling the receiver.
        return new ExtMplsFlowRecord(StringIo.readString(buffer), StringIo.readString(buffer));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PersistentLoader.writeId(out, this);
        StringIo.writeString(out, inStack);
        StringIo.writeString(out, outStack);
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals lets either stack be null; two records that both have null stacks are
        // equal.
        return obj instanceof ExtMplsFlowRecord other && Objects.equals(inStack, other.inStack)
                && Objects.equals(outStack, other.outStack);
    }

    @Override
    public int hashCode() {
        // Uses the same two stacks as equals, so equal records hash alike.
        return Objects.hash(inStack, outStack);
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        return sb.append("Extended MPLS(in = ").append(inStack).append(", out = ").append(outStack).append(')');
    }
}
