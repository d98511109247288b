/*
 * Holds the router data of a sampled flow: next-hop address and source and destination mask
 * lengths. A record is written as its registry class id, the address, then two single bytes.
 * loadFrom reads them back in the same order into a new instance. Equality, hashing and
 * getAttribute all cover exactly these three fields.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

public class ExtRouterFlowRecord extends FlowRecord2 {

    private static final int classId = 1002 ;

    private AgentAddress nextHop ;
    private byte srcMaskLength ;
    private byte destMaskLength ;

    /**
     * Leaves every field unset; loadFrom builds records this way before filling them from the
     * buffer.
     */
    ExtRouterFlowRecord(){       
    }

    public ExtRouterFlowRecord(AgentAddress nextHop, byte srcMaskLength, byte destMaskLength) {
        this.nextHop = nextHop;
        this.srcMaskLength = srcMaskLength;
        this.destMaskLength = destMaskLength;
    }

    /**
     * Ignores the receiver's own fields and returns a fresh record. A buffer that is too short
     * throws BufferUnderflowException.
     */
    @Override
    public FlowRecord2 loadFrom(ByteBuffer bb, int classId, RecordRegistry<FlowRecord2> registry) throws BufferUnderflowException, RegistryException {
        assert classId == ExtRouterFlowRecord.classId : "ExtRouterFlowRecord.loadFrom: unknown classID " + classId ;

        ExtRouterFlowRecord erfr = new ExtRouterFlowRecord() ;
        erfr.nextHop = AgentAddress.read(bb) ;
        erfr.srcMaskLength = bb.get() ;
        erfr.destMaskLength = bb.get() ;
        return erfr ;
    }

    /**
     * Field order must match loadFrom exactly: class id, next hop, source mask byte, destination
     * mask byte.
     */
    @Override
    public void writeTo(DataOutput dos) throws IOException {
        RecordRegistry.writeClassId(dos, this) ;

        AgentAddress.write(nextHop, dos) ;
        dos.writeByte(srcMaskLength) ;
        dos.writeByte(destMaskLength) ;
    }

    @Override
    public int getClassId() {
        return classId ;
    }

    /**
     * Attributes other than the three router fields return null instead of throwing.
     */
    @Override
    Object getAttribute(Attribute2 attId) {
        switch(attId){
            case nextHop:
                return nextHop ;

            case srcMaskLength:
                return srcMaskLength ;

            case destMaskLength:
                return destMaskLength ;

            default:
                return null ;
        }
    }

    @Override
    public Set<Attribute2> getFieldSet() {
        return fieldSet ;
    }

    /**
     * nextHop is compared null-safely, so two records with null next hops and equal masks are
     * equal.
     */
    @Override
    public boolean equals(Object oth) {
        if (oth instanceof ExtRouterFlowRecord){
            ExtRouterFlowRecord that = (ExtRouterFlowRecord)oth ;
            return (this.nextHop != null ? this.nextHop.equals(that.nextHop) : that.nextHop == null)
                    && this.destMaskLength == that.destMaskLength
                    && this.srcMaskLength == that.srcMaskLength ;
        }else{
            return false ;
        }
    }

    /**
     * A null next hop contributes 0. Mask bytes are widened to int before the XOR, so a mask of 24
     * contributes 24.
     */
    @Override
    public int hashCode() {
        return (nextHop != null ? nextHop.hashCode() : 0)
                ^ srcMaskLength
                ^ destMaskLength ;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended router(next hop = ").append(nextHop)
                .append("\n         source mask length = ").append(srcMaskLength)
                .append(", dest mask length = ").append(destMaskLength).append(')') ;
        return sb ;
    }

    /**
     * The only attributes this record exposes.
     */
    private static final Set<Attribute2> fieldSet = Attribute2.setOf(Attribute2.nextHop, Attribute2.srcMaskLength, Attribute2.destMaskLength) ;
}
