package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Decodes Extended NAT address flow records
 */
public class ExtNATAddrFlowRecord extends FlowRecord2 {

    private static final int classId = 1007;
    /**
     * This record answers only the two NAT address fields; fieldValue returns OPAQUE_MARKER for any other
     * field.
     */
    private static final Set<SFlowField> natFields = SFlowField.of(SFlowField.srcNATAddr, SFlowField.destNATAddr);

    private NetworkAddress srcAddr;
    private NetworkAddress destAddr;

    /**
     * ExtNATAddrFlowRecord default constructor
     */
    ExtNATAddrFlowRecord() {
    }

    /**
     * ExtNATAddrFlowRecord constructor initialized with addresses
     *
     * @param srcAddr source network address
     * @param destAddr destination network address
     */
    ExtNATAddrFlowRecord(NetworkAddress srcAddr, NetworkAddress destAddr) {
        this.srcAddr = srcAddr;
        this.destAddr = destAddr;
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
            case destNATAddr:
                return destAddr;
            case srcNATAddr:
                return srcAddr;
            default:
                break;
        }

        return OPAQUE_MARKER;
    }

    /**
     * Gets the set of fields supported by this record.
     *
     * @return The set of sFlow flow record fields
     */
    @Override
    Set<SFlowField> counterTypes() {
        return natFields;
    }

    /**
     * Loads an Extended NAT Address record from a ByteBuffer.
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
        // The assertion runs only when assertions are enabled; otherwise any class id is decoded
        // as a NAT record.
        assert classId == ExtNATAddrFlowRecord.classId : "ExtNATAddrFlowRecord.loadFrom: unknown classID " + classId;
        // Java evaluates arguments from left to right, so the source address is read before the
        // destination, matching the order used by write.
        return new ExtNATAddrFlowRecord(NetworkAddress.readFrom(in), NetworkAddress.readFrom(in));
    }

    /**
     * Serializes the record to a byte output stream.
     *
     * @param out the {@code ByteOutputStream} to store the serialized
     * representation
     * @throws IOException I/O error writing encoded values.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        // The class id comes first so that the loader can choose this decoder when reading the
        // record back.
        PersistentLoader.writeId(out, this);
        NetworkAddress.writeAddress(srcAddr, out);
        NetworkAddress.writeAddress(destAddr, out);
    }

    /**
     * Gets the class id identifying this record to the persistent loader
     * utility.
     *
     * @return The class id for an Extended NAT Address record
     */
    @Override
    public int classId() {
        return classId;
    }

    /**
     * returns true if and only if this Extended NAT Addr flow record is the same
     * as another.
     *
     * @param obj Object to test for identity.
     * @return {@code true} if this object is the same as obj {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExtNATAddrFlowRecord) {
            ExtNATAddrFlowRecord rec = (ExtNATAddrFlowRecord) obj;

            // Null addresses are equal only to null, and each address is compared field by field.
            return (srcAddr != null ? srcAddr.equals(rec.srcAddr) : rec.srcAddr == null)
                    && (destAddr != null ? destAddr.equals(rec.destAddr) : rec.destAddr == null);
        }
        return false;
    }

    /**
     * Gets the hash code for this object.
     *
     * @return Hash code value for this Extended NAT Address record.
     */
    @Override
    public int hashCode() {
        // XOR of the two hashes means that swapping the source and destination addresses gives the
        // same hash; equals still tells them apart.
        return (srcAddr != null ? srcAddr.hashCode() : 0)
                ^ (destAddr != null ? destAddr.hashCode() : 0);
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended NAT Address")
                .append("(source address: ").append(srcAddr)
                .append(", destination address: ").append(destAddr)
                .append(')');
        return sb;
    }

}
