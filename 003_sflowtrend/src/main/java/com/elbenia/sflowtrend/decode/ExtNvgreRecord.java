/*
 * Adds a flow's NVGRE virtual subnet id to the shared extended flow fields and round-trips both
 * through the registry's binary format. writeTo emits the class id, the vsid as a 4-byte int, then
 * the extended fields. loadFrom reads vsid and the extended fields back in that same order, so the
 * two methods must change together.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.database.Attribute2;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

public class ExtNvgreRecord extends ExtendedFlowRecord{
    /**
     * Class id under which the registry writes this record; loadFrom asserts it on read.
     */
    private static final int classId = 2006 ;
    
    private int vsid ;

    public ExtNvgreRecord(){
    }

    public ExtNvgreRecord(int vsid, FlowRecord fr) {
        super(fr);
        this.vsid = vsid ;
    }

    @Override
    public int getClassId() {
        return classId ;
    }

    /**
     * Answers vsid directly and passes every other attribute to the extended base fields.
     */
    @Override
    Object getAttribute(Attribute2 attId) {
        switch(attId){
            case vsid:
                return vsid ;
            default:
                return getExtendedAttribute(attId);
        }
    }

    @Override
    Set<Attribute2> getFieldSet() {
        return fieldSet ;
    }

    @Override
    public FlowRecord2 loadFrom(ByteBuffer bb, int classId, RecordRegistry<FlowRecord2> registry) throws BufferUnderflowException, RegistryException{
        assert classId == ExtNvgreRecord.classId : "ExtNVGREFlowRecord.loadFrom: unknown classID " + classId ;
        ExtNvgreRecord rec = new ExtNvgreRecord();
        rec.vsid = bb.getInt();
        rec.loadExtended(bb);
        return rec ;
    }

    @Override
    public void writeTo(DataOutput dos) throws IOException {
        RecordRegistry.writeClassId(dos, this);
        dos.writeInt(vsid);
        writeExtended(dos);
    }

    /**
     * Requires an equal vsid and equal base state. hashCode XORs vsid into the base hash, so equal
     * records hash alike.
     */
    @Override
    public boolean equals(Object oth) {
        if (oth instanceof ExtNvgreRecord){
            ExtNvgreRecord that = (ExtNvgreRecord)oth ;
            return this.vsid == that.vsid
                    && super.equals(oth);
        }else{
            return false ;
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ vsid ;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb){
        sb.append("Extended NVGRE(vsid = ").append(vsid).append(", ") ;
        appendExtended(sb);
        return sb ;
    }

    /**
     * vsid plus the extended field set, which is added in the static block. getFieldSet returns
     * this one shared set.
     */
    private static final Set<Attribute2> fieldSet = Attribute2.setOf(Attribute2.vsid) ;
    static{
        fieldSet.addAll(ExtendedFlowRecord.getExtendedFieldSet());
    }
}
