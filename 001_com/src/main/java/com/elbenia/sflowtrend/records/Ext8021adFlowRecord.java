/*
 * Holds the 802.1ad customer VLAN, customer priority and VLAN stack text of a flow, with VLAN and
 * priority packed into one short. write emits the id, the packed short and then the stack string,
 * and read takes the short and the string back in that same order. validate registers this type
 * with the loader under CLASS_ID, and getCounter unpacks the short when a query asks for the VLAN
 * or the priority.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;

public class Ext8021adFlowRecord extends FlowRecord2 {
   
    private static final int      CLASS_ID = 2002;
    private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.cVLAN, SFlowField.cPriority,
        SFlowField.vlanStack);
    
    // cVLAN in bits 0-11, cPriority in bits 13-15
    private short   vlanAndPriority;
    private String  vlanStack;
    
    public Ext8021adFlowRecord() {} 
    public Ext8021adFlowRecord(short cVlan, short cPriority, String vlanStack) {
        // There is no masking here. A cVlan above 4095 spills into bit 12 or into the priority
        // bits. Example: cVlan 100 and cPriority 5 give 5<<13 | 100 = 41060, which is stored as
        // the short -24476.
        vlanAndPriority = (short) (cPriority << 13 | cVlan);
        this.vlanStack = vlanStack;
    } 
    /**
     * Keeps the low 12 bits. For the packed value above, 41060 & 0xfff = 100.
     */
    private short getCVlan() { return (short) (vlanAndPriority & 0x00000fff); }
    /**
     * The short is sign-extended when it is promoted, so the mask strips the upper bits before the
     * unsigned shift. Example: -24476 & 0xe000 = 0xA000, and 0xA000 >>> 13 = 5, which lies in the
     * range 0 to 7.
     */
    private byte getCPriority() { return (byte) ((vlanAndPriority & 0x0000e000)>>>13 & 0x000000ff); }
    @Override
    public FlowRecord2 read(ByteBuffer b, int classID, PersistentLoader<FlowRecord2> loader) 
        throws BufferUnderflowException {
        assert classID == CLASS_ID : "Ext8021adFlowRecord.loadFrom: unknown classID " + classID;
        Ext8021adFlowRecord ifr = new Ext8021adFlowRecord();
        // The packed short is read raw, and no unpacking happens until getCounter or appendTo is
        // called.
        ifr.vlanAndPriority = b.getShort();
        ifr.vlanStack = StringIo.readString(b);
        return ifr;
    }

    @Override
    public void write(DataOutput dout) throws IOException {
        PersistentLoader.writeId(dout, this);
        dout.writeShort(vlanAndPriority);
        StringIo.writeString(dout, vlanStack);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public void validate(PersistentLoader<FlowRecord2> loader) throws IllegalClassIDException {
        loader.register(this, CLASS_ID);
    }

    @Override
    Object getCounter(SFlowField field) {
        switch(field) {
        case cVLAN: return getCVlan();
        case cPriority: return getCPriority();
        case vlanStack: return vlanStack;
        default: return OPAQUE_MARKER;
        }
    }
    
    @Override
    public Set<SFlowField> counterTypes() {
        return FIELDS;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Ext8021adFlowRecord) {
            Ext8021adFlowRecord ifr = (Ext8021adFlowRecord) o;
            // vlanStack is dereferenced directly here and in hashCode, so both require it to be
            // non-null.
            return vlanAndPriority == ifr.vlanAndPriority &&
                vlanStack.equals(ifr.vlanStack);
        }
        return false;
    }
    @Override
    public int hashCode() {
        return vlanAndPriority ^ vlanStack.hashCode();
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended 802.1ad(cVLAN = ").append(getCVlan()).
            append(", cPriority = ").append(getCPriority()).append(", VLAN stack = ").
            append(vlanStack).append(')');
        return sb;
    }
}
