/*
 * Adds a virtual subnet id to the inner-header data that InnerHeaderFlowRecord handles. write
 * emits the class id, then the vsid as a 4-byte int, then the inner fields, and read decodes them
 * back in the same order. getCounter answers vsid itself and hands every other field to the base
 * class.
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
 * Represents the enterprise specific NVGRE data structure.
 */
public class ExtNvgreFlowRecord extends InnerHeaderFlowRecord {
    private final static int classId = 2006;
    private final static Set<SFlowField> extendedFields = SFlowField.of(SFlowField.vsid);

    private int virtualSubnetId;

    static {
        // Adds the inner-header fields to the same static set that counterTypes returns, so vsid
        // and the inner fields are reported together.
        extendedFields.addAll(getInnerFields());
    }

    public ExtNvgreFlowRecord() { }
    public ExtNvgreFlowRecord(int virtualSubnetId, FlowRecord flow) {
        super(flow);
        this.virtualSubnetId = virtualSubnetId;
    }

    @Override
    public int classId() { return classId; }

    @Override
    Object getCounter(final SFlowField field) {
        switch(field) {
            case vsid:
                return virtualSubnetId;
            default:
                return super.getField(field);   // base class processes its fields
        }
    }

    @Override
    Set<SFlowField> counterTypes() { return extendedFields; }

    @Override
    public FlowRecord2 read(final ByteBuffer buffer, int classID, final PersistentLoader<FlowRecord2> loader) throws BufferUnderflowException, IllegalClassIDException {
        // Decoding starts at the vsid, so the class id that write puts first must already have
        // been consumed before this is called.
        assert classID == classId : "ExtNVGREFlowRecord.loadFrom: unknown classID " + classID;
        ExtNvgreFlowRecord record = new ExtNvgreFlowRecord();
        record.virtualSubnetId = buffer.getInt();

        record.decodeInner(buffer); // inner record fields

        return record;
    }

    @Override
    public void write(DataOutput data) throws IOException {
        PersistentLoader.writeId(data, this);
        data.writeInt(virtualSubnetId);
        writeInner(data);
    }

    public boolean equals(Object that) {
        if(that instanceof ExtNvgreFlowRecord) {
            ExtNvgreFlowRecord thatFlow = (ExtNvgreFlowRecord) that;

            // Equal only to another ExtNvgreFlowRecord with the same vsid and equal base-class
            // state.
            return virtualSubnetId == thatFlow.virtualSubnetId &&
                    super.equals(that); // InnerHeader/FlowRecord/etc. handle rest
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // XORs the vsid into the base hash, in step with equals comparing both parts.
        return virtualSubnetId ^ super.hashCode();
    }

    @Override
    public StringBuilder appendTo(final StringBuilder builder) {
        builder.append("Extended NVGRE(vsid = ").append(virtualSubnetId).append(", ");
        appendInner(builder);
        builder.append(')');
        return builder;
    }
}
