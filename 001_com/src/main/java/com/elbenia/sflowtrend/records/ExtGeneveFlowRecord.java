/*
 * Holds a Geneve VNI together with an inner flow record, whose storage, field lookup, encoding and
 * description come from InnerHeaderFlowRecord. Field queries return the VNI directly and pass any
 * other field to the inner record's lookup. Persistence writes the id, a 4-byte VNI, then the
 * inner record, and read consumes the same order into a fresh instance.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.SFlowField;

public class ExtGeneveFlowRecord extends InnerHeaderFlowRecord {

    private static final int CLASS_ID = 2007;
    private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.vni);

    static {
        // The inner fields are added to the set built from vni, so addAll here relies on
        // SFlowField.of returning a modifiable set.
        FIELDS.addAll(InnerHeaderFlowRecord.getInnerFields());
    }

    private int vni;

    /**
     * Used by read, which fills vni and the inner record after construction.
     */
    public ExtGeneveFlowRecord() {}

    public ExtGeneveFlowRecord(int vni, FlowRecord inner) {
        super(inner);
        this.vni = vni;
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    Object getCounter(SFlowField field) {
        switch (field) {
            case vni:
                return vni;
            default:
                // Every field other than vni is answered from the inner record through getField.
                return getField(field);
        }
    }

    @Override
    Set<SFlowField> counterTypes() {
        return FIELDS;
    }

    @Override
    public FlowRecord2 read(ByteBuffer buf, int classId, PersistentLoader<FlowRecord2> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        assert classId == CLASS_ID :"ExtGeneveFlowRecord.loadFrom: unknown classID " + classId;
        ExtGeneveFlowRecord result = new ExtGeneveFlowRecord();
        // Read order must match write: the 4-byte VNI first, then the inner record.
        result.vni = buf.getInt();
        result.decodeInner(buf);
        return result;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PersistentLoader.writeId(out, this);
        out.writeInt(vni);
        writeInner(out);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtGeneveFlowRecord) {
            ExtGeneveFlowRecord x = (ExtGeneveFlowRecord) o;
            // The VNI is compared here, and the superclass's equals compares the rest.
            return vni == x.vni && super.equals(o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal VNIs and equal inner parts give equal hashes, as long as the superclass's hashCode
        // agrees with its equals.
        return vni ^ super.hashCode();
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended Geneve(vni = ").append(vni).append(", ");
        appendInner(sb);
        sb.append(')');
        return sb;
    }
}
