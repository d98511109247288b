package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Base class for flow records that carry an inner flow record.
 */
abstract class InnerHeaderFlowRecord extends FlowRecord2 {

    private static final Set<SFlowField> innerFields = SFlowField.of(
            SFlowField.innerClientAddr,
            SFlowField.innerClientIP,
            SFlowField.innerClientMAC,
            SFlowField.innerClientPort,
            SFlowField.innerClientPriority,
            SFlowField.innerClientTCPPort,
            SFlowField.innerClientUDPPort,
            SFlowField.innerClientVLAN,
            SFlowField.innerDestAddr,
            SFlowField.innerDestIPAddr,
            SFlowField.innerDestMACAddr,
            SFlowField.innerDestPort,
            SFlowField.innerDestPriority,
            SFlowField.innerDestTCPPort,
            SFlowField.innerDestUDPPort,
            SFlowField.innerDestVLAN,
            SFlowField.innerIcmpType,
            SFlowField.innerIeee802SAP,
            SFlowField.innerIpTTL,
            SFlowField.innerIpTOS,
            SFlowField.innerIpProtocol,
            SFlowField.innerIsBroadcast,
            SFlowField.innerIsMulticast,
            SFlowField.innerIsL3Multicast,
            SFlowField.innerIsUnicast,
            SFlowField.innerServerAddr,
            SFlowField.innerServerIP,
            SFlowField.innerServerMAC,
            SFlowField.innerServerPort,
            SFlowField.innerServerPriority,
            SFlowField.innerServerTCPPort,
            SFlowField.innerServerUDPPort,
            SFlowField.innerServerVLAN,
            SFlowField.innerSrcAddr,
            SFlowField.innerSrcIPAddr,
            SFlowField.innerSrcMACAddr,
            SFlowField.innerSrcPriority,
            SFlowField.innerSrcPort,
            SFlowField.innerSrcTCPPort,
            SFlowField.innerSrcUDPPort,
            SFlowField.innerSrcVLAN);
    /**
     * A single shared codec instance is used only to decode inner records; it carries no
     * per-record state.
     */
    private static final FlowRecord innerCodec = new FlowRecord();

    private FlowRecord inner;

    /**
     * Protected default constructor.
     */
    protected InnerHeaderFlowRecord() {
    }

    /**
     * Protected constructor initialized with an inner flow record.
     */
    protected InnerHeaderFlowRecord(FlowRecord rec) {
        inner = rec;
    }

    /**
     * Decodes the inner record from a {@code ByteBuffer}.
     *
     * @param buf A byte buffer containing encoded values.
     * @throws BufferUnderflowException On error decoding values from the byte buffer
     * @throws IllegalClassIDException On unknown flow record class id
     */
    protected void decodeInner(final ByteBuffer buf) throws BufferUnderflowException, IllegalClassIDException {
        // The inner record is stored with its own class id first, which selects the decoder that
        // loadFrom uses.
        int classID = PersistentLoader.readId(buf);
        inner = innerCodec.read(buf, classID, null);
    }

    /**
     * Writes the inner flow record into an sFlow stream.
     *
     * @param out An {@code DataOutput} for writing encoded values
     * @throws IOException On error writing encoded sFlow values
     */
    protected void writeInner(DataOutput out) throws IOException {
        // This throws if no inner record was set, for example after the default constructor when
        // decodeInner was never called.
        inner.write(out);
    }

    /**
     * Only inner-prefixed fields are answered, and each is mapped through getParentField to the
     * matching field of the inner record.
     */
    protected Object getField(SFlowField fld) {
        if (innerFields.contains(fld)) {
            try {
                return inner.readValue(fld.getParentField());
            } catch (QueryUnknownFieldException ex) {
                // A field that the inner record cannot supply reads as OPAQUE_MARKER instead of failing the
                // query.
                return OPAQUE_MARKER;
            }
        }

        return OPAQUE_MARKER;
    }

    /**
     * This returns the shared set itself, so a subclass that adds to it changes the set for every
     * caller.
     */
    protected static Set<SFlowField> getInnerFields() {
        return innerFields;
    }

    /**
     * Compares this inner header record with another.
     *
     * @param obj Object to test for identity.
     * @return {@code true} if this object is the same as obj {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the inner records are compared here; subclasses add their own fields and then call
        // this method.
        if (obj instanceof InnerHeaderFlowRecord) {
            InnerHeaderFlowRecord rec = (InnerHeaderFlowRecord) obj;

            return inner != null
                    ? inner.equals(rec.inner)
                    : null == rec.inner;
        }

        return false;
    }

    /**
     * Gets the hash code for this inner header record.
     *
     * @return Hash code value for this inner header record.
     */
    @Override
    public int hashCode() {
        return inner != null
                ? inner.hashCode()
                : 0;
    }

    /**
     * Appends a string representing this inner flow record to a {@code StringBuilder}.
     *
     * @param sb A StringBuilder.
     * @return The StringBuilder
     */
    protected StringBuilder appendInner(StringBuilder sb) {
        sb.append("inner: ");
        if (inner != null) {
            inner.appendTo(sb);
        } else {
            sb.append("(null)");
        }
        return sb;
    }

}
