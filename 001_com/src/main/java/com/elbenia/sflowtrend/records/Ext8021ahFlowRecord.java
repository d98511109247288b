/*
 * Carries one 802.1ah provider backbone flow sample in packed form: the I-SID and its 3-bit
 * priority share one int, the outer VLAN id and its 3-bit priority share one short, and the
 * customer source and destination hardware addresses are kept as they are. The private getters
 * unpack those bit fields, getCounter hands them out for the six supported attributes, and
 * appendTo prints the unpacked values. write emits the class id, the packed int, both addresses
 * and the packed short, and read restores them in that same order into a new instance.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Concrete implementation of an extended 802.1ah header flow record.
 */
public class Ext8021ahFlowRecord extends FlowRecord2 {
    /**
     * Class id that write emits, read asserts and validate registers.
     */
    private static final int CLASS_ID = 2003;

    /**
     * The set of SFlowField which this Extended 802.1ah Flow datatype
     * intances can provide.
     */
    private static final Set<SFlowField> COUNTER_SET = SFlowField.of(
                                                                       SFlowField.iSID,
                                                                       SFlowField.iPriority,
                                                                       SFlowField.cSrcMACAddr,
                                                                       SFlowField.cDestMACAddr,
                                                                       SFlowField.sVLAN,
                                                                       SFlowField.sPriority
                                                                    );


    /**
     * Bit mask to extract providerBackboneID (I-SID)
     */
    static final int ISID_MASK = 0x00FFFFFF;

    /**
     * Bit mask to extract Provider Backbone Priority (iPri)
     */
    static final int PRIORITY_MASK = 0xE0000000;

    /**
     * Number of bits for iPri shift
     */
    static final int PRIORITY_SHIFT = 29;

    /**
     * Bits 29-31 hold the priority and bits 0-23 the I-SID; bits 24-28 are not read back by any
     * getter.
     */
    private int packed;
    private HardwareAddress srcMac;
    private HardwareAddress destMac;
    /**
     * Bits 0-11 hold the VLAN id and bits 13-15 its priority; bit 12 is not read back.
     */
    private short vlanPacked;

    /**
     * Construct a default Extended 802.1ah flow record.
     */
    public Ext8021ahFlowRecord() {
    }

    /**
     * Construct an extended 802.1ah record with the given parameters.
     */
    public Ext8021ahFlowRecord(int iSID, short priority, HardwareAddress srcMac, HardwareAddress destMac, short vlan, short outerVlanPriority) {
        // Values are combined without masking, so the getters return them unchanged only if iSID
        // fits in 24 bits and priority in 3; for example priority 5 with iSID 0x000123 packs to
        // 0xA0000123.
        this.packed = (priority << PRIORITY_SHIFT) | iSID;
        this.srcMac = srcMac;
        this.destMac = destMac;
        // VLAN id in the low 12 bits, priority in the top 3 bits
        this.vlanPacked = (short) ((outerVlanPriority << 13) | vlan);
    }

    private int getISID() {
        return (packed & ISID_MASK);
    }

    private byte getPriority() {
        // The unsigned shift avoids sign extension from the top bit; for example 0xA0000123 gives
        // 5.
        return (byte) (((packed & PRIORITY_MASK) >>> PRIORITY_SHIFT) & 0xFF);
    }

    private short getVlan() {
        // Keeps the low 12 bits; for example (short) 0xA064 gives VLAN 100.
        return (short) (vlanPacked & 0xFFF);
    }

    private byte getVlanPriority() {
        // The short is sign-extended when widened, but the 0xE000 mask keeps only bits 13-15;
        // (short) 0xA064 gives 5.
        return (byte) (((vlanPacked & 0xE000) >>> 13) & 0xFF);
    }

    @Override
    public FlowRecord2 read(ByteBuffer buffer, int id, PersistentLoader<FlowRecord2> loader) throws BufferUnderflowException {
        // The id is checked only when assertions are on.
        assert id == CLASS_ID : "Ext8021ahFlowRecord.loadFrom: unknown classID " + id;
        Ext8021ahFlowRecord record = new Ext8021ahFlowRecord();
        // The read order must match the write order exactly.
        record.packed = buffer.getInt();
        record.srcMac = HardwareAddress.read(buffer);
        record.destMac = HardwareAddress.read(buffer);
        record.vlanPacked = buffer.getShort();
        return record;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        PersistentLoader.writeId(output, this);
        output.writeInt(packed);
        srcMac.writeTo(output);
        destMac.writeTo(output);
        output.writeShort(vlanPacked);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public void validate(PersistentLoader<FlowRecord2> loader) throws IllegalClassIDException {
        // Registers this record with the loader under its class id.
        loader.register(this, CLASS_ID);
    }

    @Override
    Object getCounter(SFlowField attribute) {
        switch (attribute) {
            case iSID:
                return getISID();
            case iPriority:
                return getPriority();
            case cSrcMACAddr:
                return srcMac;
            case cDestMACAddr:
                return  destMac;
            case sVLAN:
                return getVlan();
            case sPriority:
                return getVlanPriority();
            default:
                return OPAQUE_MARKER;
        }
    }

    @Override
    public Set<SFlowField> counterTypes() {
        return COUNTER_SET;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Ext8021ahFlowRecord) {
            Ext8021ahFlowRecord other = (Ext8021ahFlowRecord) obj;
            // Both addresses must be non-null, since equals is called on them directly.
            return (packed == other.packed) && (srcMac.equals(other.srcMac)) && (destMac.equals(other.destMac)) && (vlanPacked == other.vlanPacked);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal records share a hash.
        return packed ^ srcMac.hashCode() ^ destMac.hashCode() ^ vlanPacked;
    }

    @Override
    public StringBuilder appendTo(StringBuilder description) {
        description.append("Extended 802.1ah");
        description.append('(').append("iSID").append(" = ").append(getISID());
        description.append(", ").append("iPriority").append(" = ").append(getPriority());
        description.append(", ").append("cMacSrc").append(" = ").append(srcMac);
        description.append(", ").append("cMacDest").append(" = ").append(destMac);
        description.append(", ").append("sVLAN").append(" = ").append(getVlan());
        description.append(", ").append("sPriority").append(" = ").append(getVlanPriority());
        description.append(')');
        return description;
    }
}
