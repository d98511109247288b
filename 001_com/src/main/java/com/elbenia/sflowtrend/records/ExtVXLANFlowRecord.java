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
 * Decodes Extended VXLAN flow records
 */
public class ExtVXLANFlowRecord extends InnerHeaderFlowRecord {

    private static final int classId = 2004;

    /**
     * The set returned by SFlowField.of is changed in place, so it must be mutable.
     */
    private static final Set<SFlowField> vxlanFields = SFlowField.of(SFlowField.vni);
    static {
        // This adds the inner fields to the set; because getInnerFields returns the shared set
        // itself, the shared inner set is not changed.
        vxlanFields.addAll(InnerHeaderFlowRecord.getInnerFields());
    }

    private int vni;

    public ExtVXLANFlowRecord() {
    }

    public ExtVXLANFlowRecord(int vni, FlowRecord inner) {
        super(inner);
        this.vni = vni;
    }

    /**
     * Gets the class id identifying this record to the persistent loader utility.
     *
     * @return The class id for an Extended VXLAN record
     */
    @Override
    public int classId() {
        return classId;
    }

    /**
     * Gets the value of an SFlowField
     *
     * @param fld A sFlow field
     * @return The flow record value for the field
     */
    @Override
    Object getCounter(SFlowField fld) {
        switch (fld) {
            case vni:
                return vni;
            default:
                // Any field other than vni goes to the inner record, which returns none for fields
                // it does not hold.
                return getField(fld);
        }
    }

    /**
     * Gets the set of fields supported by this record.
     *
     * @return The set of sFlow flow record fields
     */
    @Override
    Set<SFlowField> counterTypes() {
        return vxlanFields;
    }

    /**
     * Loads an Extended VXLAN record from a ByteBuffer.
     *
     * @param in An {@code ByteBuffer} containing encoded value.
     * @param classId The class id for the persisted record
     * @param handler A PersistenceHandler for deserializing any parent
     * records
     * @return The decoded FlowRecord
     * @throws BufferUnderflowException Problem reading encoded values
     * @throws IllegalClassIDException Unsupported base record class ID
     */
    @Override
    public FlowRecord2 read(ByteBuffer in, int classId, PersistentLoader<FlowRecord2> handler) throws BufferUnderflowException, IllegalClassIDException {
        assert classId == ExtVXLANFlowRecord.classId :
                "ExtVXLANFlowRecord.loadFrom: unknown classID " + classId;

        ExtVXLANFlowRecord rec = new ExtVXLANFlowRecord();

        // The vni must be read before the inner record, matching the order used by write.
        rec.vni = in.getInt();
        rec.decodeInner(in);

        return rec;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PersistentLoader.writeId(out, this);
        out.writeInt(vni);
        writeInner(out);
    }

    /**
     * Tests an Extended VXLAN entry for equality with another object.
     * @param obj Object to test for identity.
     * @return {@code true} if this object is the same as obj {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExtVXLANFlowRecord) {
            ExtVXLANFlowRecord rec = (ExtVXLANFlowRecord) obj;
            // super.equals checks only that the inner records are equal, so the vni comparison
            // here is needed.
            return vni == rec.vni
                    && super.equals(obj);
        }
        return false;
    }

    /**
     * Gets the hash code for this object.
     * @return Hash code value for this Extended VXLAN record.
     */
    @Override
    public int hashCode() {
        // Combines the vni with the hash of the inner record, which is 0 when there is no inner
        // record.
        return vni ^ super.hashCode();
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended VXLAN").append("(vni = ").append(vni).append(", ");
        appendInner(sb).append(')');
        return sb;
    }

}
