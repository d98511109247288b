/*
 * Holds a decoded 802.1ad flow record: a customer VLAN id and priority packed into one 16-bit
 * value, plus a VLAN stack string. decode reads the short and then the prefixed string, in the
 * same order that encode writes them after the class id, and getCounter unpacks the short into the
 * cVLAN and cPriority attributes.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.core.PrefixedStrings;
import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Extended 802.1ad flow record.
 */
public class Ext8021adFlowRecord extends FlowRecord2 {

    private static final int CLASS_ID = 2002;
            
    private static final Set<Attribute2> ATTRIBUTES = Attribute2.setOf(
            Attribute2.cVLAN, Attribute2.cPriority, Attribute2.vlanStack);
    
    // priority in the top 3 bits, VLAN in the low 12 bits
    private short vlanAndPriority;

    private String vlanStack;

    public Ext8021adFlowRecord() {
    }

    /**
     * The two values are ORed without masking, so cVlan must fit in 12 bits and cPriority in 3.
     * For example, priority 5 and VLAN 100 give 0xA064, which is stored as the short -24476.
     */
    public Ext8021adFlowRecord(short cVlan, short cPriority, String vlanStack) {
        this.vlanAndPriority = (short) ((cPriority << 13) | cVlan);
        this.vlanStack = vlanStack;
    }

    private short getCVlan() {
        // Keeps only the low 12 bits, so the stored -24476 yields 100.
        return (short)(vlanAndPriority & 0x0fff);
    }

    private byte getCPriority() {
        // The short is sign-extended to int, but masking with 0xe000 first drops the extended
        // bits, so 0xA000 shifted right by 13 gives 5. Bit 12 is read by neither getter.
        return (byte) ((vlanAndPriority & 0xe000) >>> 13 & 0xFF);
    }

    @Override
    public FlowRecord2 decode(ByteBuffer buffer, int classId, RecordRegistry<FlowRecord2> registry)
            throws BufferUnderflowException {

        assert classId == CLASS_ID : "Ext8021adFlowRecord.loadFrom: unknown classID " + classId;

        Ext8021adFlowRecord record = new Ext8021adFlowRecord();

        record.vlanAndPriority = buffer.getShort();
        record.vlanStack       = PrefixedStrings.readString(buffer);
        
        return record;
    }

    @Override
    public void encode(DataOutput output) throws IOException {
        RecordRegistry.writeClassId(output, this);
        output.writeShort(this.vlanAndPriority);
        PrefixedStrings.writeString(output, this.vlanStack);
    }
        
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    
    @Override
    public void validate(RecordRegistry<FlowRecord2> registry)
            throws RegistryException {
        // Registers this instance with the registry under CLASS_ID; any RegistryException from
        // register goes straight to the caller.
        registry.register(this, CLASS_ID);
    }

    @Override
    Object getCounter(Attribute2 attribute) {
        switch (attribute) {
            case cVLAN:
                return getCVlan();
            case cPriority:
                return getCPriority();
            case vlanStack:
                return this.vlanStack;
            default:
                return null;
        }
    }

    @Override
    public Set<Attribute2> requiredCounters() {
        return ATTRIBUTES;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Ext8021adFlowRecord) {
            Ext8021adFlowRecord that = (Ext8021adFlowRecord) o;
            return this.vlanAndPriority == that.vlanAndPriority
                && this.vlanStack.equals(that.vlanStack);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The packed short is sign-extended before the XOR and is the same value that equals
        // compares, so equal records hash alike.
        return vlanAndPriority ^ vlanStack.hashCode();
    }
            
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended 802.1ad(").
                append("cVLAN = ").append(getCVlan()).
                append(", cPriority = ").append(getCPriority()).
                append(", VLAN stack = ").append(this.vlanStack).
                append(')');
        return sb;
    }
}
