/*
 * Holds the extended router data of an sFlow flow sample: the next-hop address and the source and
 * destination mask lengths. It can be serialised to a DataOutput and rebuilt from a ByteBuffer
 * under class ID 1002. Query code reads the three values as the nextHop, srcMaskLength and
 * destMaskLength fields.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

public class ExtRouterFlowRecord extends FlowRecord2 {
    /**
     * write puts this ID in the stream. The loader uses it to route the bytes back to read.
     */
    private static final int CLASS_ID = 1002;
    private static final Set<SFlowField> FIELDS = SFlowField.of(
        SFlowField.nextHop,
        SFlowField.srcMaskLength,
        SFlowField.destMaskLength
    );

    //================================================================================
    // fields
    //================================================================================
    private NetworkAddress nextHop;
    private byte srcMaskLength;
    private byte destMaskLength;

    ExtRouterFlowRecord() {} // for loadFrom

    public ExtRouterFlowRecord(NetworkAddress nextHop, byte srcMaskLength, byte destMaskLength) {
        this.nextHop = nextHop;
        this.srcMaskLength = srcMaskLength;
        this.destMaskLength = destMaskLength;
    }

    /**
     * read is called on an existing instance and returns a new record, so the receiver's own
     * fields are never changed. The assert only runs when assertions are enabled.
     */
    @Override
    public FlowRecord2 read(ByteBuffer bb, int classId, PersistentLoader<FlowRecord2> loader) 
    throws BufferUnderflowException, IllegalClassIDException {
        assert(classId == CLASS_ID) : "ExtRouterFlowRecord.loadFrom: unknown classID " + classId;
        var me = new ExtRouterFlowRecord();
        // The read order must match write exactly: address, source mask byte, destination mask
        // byte.
        me.nextHop = NetworkAddress.readFrom(bb);
        me.srcMaskLength = bb.get();
        me.destMaskLength = bb.get();
        return me;
    }

    /** 
     *  Writes the class ID and this record to output.
     * @param output
     * @throws IOException
     */
    @Override
    public void write(DataOutput output) throws IOException {
        // The class ID comes first so the loader can find this record type again before it reads
        // the body.
        PersistentLoader.writeId(output, this);
        NetworkAddress.writeAddress(nextHop, output);
        output.writeByte(srcMaskLength);
        output.writeByte(destMaskLength);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    Object getCounter(SFlowField field) {
        // Asking for any field outside FIELDS returns OPAQUE_MARKER instead of throwing.
        switch (field) {
            case nextHop:
                return nextHop;
            case srcMaskLength:
                return srcMaskLength;
            case destMaskLength:
                return destMaskLength;
            default:
                return OPAQUE_MARKER;
        }
    }

    @Override
    public Set<SFlowField> counterTypes() {
        return FIELDS;
    }

    @Override
    public boolean equals(Object o) {
        // The next hop is compared null-safely: two null next hops count as equal. After that,
        // both mask lengths must match.
        if(o instanceof ExtRouterFlowRecord orfr) {
            var tmpNextHop = nextHop;
            if(tmpNextHop != null && !tmpNextHop.equals(orfr.nextHop)) {
                return false;
            } else if(tmpNextHop == null && orfr.nextHop != null) {
                return false;
            }
            return destMaskLength == orfr.destMaskLength
                    && srcMaskLength == orfr.srcMaskLength;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null next hop adds 0 to the hash. Equal records hash the same because the same three
        // values are combined.
        int tmpHash = 0;
        if(nextHop != null) {
            tmpHash = nextHop.hashCode();
        }
        return tmpHash ^ srcMaskLength ^ destMaskLength;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended router(next hop = ").append(nextHop);
        sb.append("\n         source mask length = ").append(srcMaskLength);
        sb.append(", dest mask length = ").append(destMaskLength);
        sb.append(')');
        return sb;
    }
}
