/*
 * Holds one VNI from an sFlow extended ingress record and exposes it as the vniIngress counter.
 * The no-argument constructor builds the prototype that FlowRecord2 registers under CLASS_ID. read
 * decodes a 4-byte value into a new instance, and write emits the class id followed by the same 4
 * bytes.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.PersistentLoader;

/**
 * Extended VNI ingress flow record
 * 
 */
public class ExtVniIngressFlowRecord extends FlowRecord2 {
    private static final int CLASS_ID = 1030;
    private static final Set<SFlowField> COUNTER_TYPES = SFlowField.of(SFlowField.vniIngress);

    /**
     * Kept as a signed int, and vniValue masks it back to 0..4294967295, so 0xFFFFFFFF is stored
     * as -1 but reported as 4294967295, and write/read round-trip the full 32-bit range.
     */
    private int vni;

    ExtVniIngressFlowRecord() {}

    ExtVniIngressFlowRecord(long vni) {
        // The cast keeps only the low 32 bits of the argument.
        this.vni = (int)vni;
    }

    private final long vniValue() {
        return vni & 0xFFFFFFFFL;
    }

    @Override
    Object getCounter(SFlowField metric) {
        switch (metric) {
        case vniIngress:    return vniValue();
        // Any other metric gets the shared marker meaning the record holds no plain value for it.
        default:            return OPAQUE_MARKER;
        }
    }

    @Override
    Set<SFlowField> counterTypes() {
        return COUNTER_TYPES;
    }

    @Override
    public FlowRecord2 read(ByteBuffer input, int size, PersistentLoader<FlowRecord2> loader) throws BufferUnderflowException {
        // The check runs only when assertions are enabled; otherwise the size argument is not
        // examined.
        assert size == CLASS_ID : "ExtVNIIngressFlowRecord.loadFrom: unknown classID " + size;
        return new ExtVniIngressFlowRecord(input.getInt() & 0xFFFFFFFFL);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        PersistentLoader.writeId(output, this);
        // Method write(int i) takes int, not unsigned integer
        output.writeInt(this.vni);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExtVniIngressFlowRecord) {
            final ExtVniIngressFlowRecord other = (ExtVniIngressFlowRecord)obj;
            return this.vni == other.vni;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.vni;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended VNI Ingress").append('(');

        sb.append("VNI: ").append(vniValue());
        return sb.append(')');
    }
}
