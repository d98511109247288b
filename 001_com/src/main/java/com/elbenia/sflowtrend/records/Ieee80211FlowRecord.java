/*
 * Stores four 802.11 values from a sampled frame and makes them readable as query fields through
 * getCounter. The package-private setters fill them while the frame is parsed. After the class id,
 * write stores frame control, cipher suite, then the two hardware addresses through writeNullable.
 * read takes them back in that order into a new record.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;

/**
 * What a sampled IEEE 802.11 MAC header or an encapsulated sample tells: frame control, receiver
 * and transmitter addresses, and the cipher suite.
 */
public class Ieee80211FlowRecord extends FlowRecord2 {
    private static final int CLASS_ID = 2001;
    private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.ieee80211FrameControl,
            SFlowField.ieee80211ReceiverAddr, SFlowField.ieee80211TransmitterAddr, SFlowField.ieee80211CipherSuite);

    private int frameControl;
    private int cipherSuite;
    /**
     * Typed as HardwareAddress, so read can fill them straight from HardwareAddress.read, while
     * the setters take MacAddress.
     */
    private HardwareAddress receiverAddr;
    private HardwareAddress transmitterAddr;

    void setFrameControl(int frameControl) { this.frameControl = frameControl; }

    /**
     * Only the low 32 bits are kept, and getCounter and appendTo show the value as a signed int.
     */
    void setCipherSuite(long cipherSuite) { this.cipherSuite = (int) cipherSuite; }

    void setReceiverAddr(MacAddress addr) { receiverAddr = addr; }

    void setTransmitterAddr(MacAddress addr) { transmitterAddr = addr; }

    @Override
    public int classId() { return CLASS_ID; }

    @Override
    Object getCounter(SFlowField field) {
        switch (field) {
            case ieee80211FrameControl:
                return frameControl;
            case ieee80211ReceiverAddr:
                return receiverAddr;
            case ieee80211TransmitterAddr:
                return transmitterAddr;
            case ieee80211CipherSuite:
                return cipherSuite;
            default:
                // Any field outside FIELDS returns OPAQUE_MARKER instead of throwing.
                return OPAQUE_MARKER;
        }
    }

    @Override
    Set<SFlowField> counterTypes() { return FIELDS; }

    @Override
    public FlowRecord2 read(ByteBuffer buffer, int classID, PersistentLoader<FlowRecord2> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        Ieee80211FlowRecord record = new Ieee80211FlowRecord();
        // The read order (frame control, cipher suite, receiver, transmitter) must match write;
        // changing only one side misreads stored records.
        record.frameControl = buffer.getInt();
        record.cipherSuite = buffer.getInt();
        record.receiverAddr = HardwareAddress.read(buffer);
        record.transmitterAddr = HardwareAddress.read(buffer);
        return record;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PersistentLoader.writeId(out, this);
        out.writeInt(frameControl);
        out.writeInt(cipherSuite);
        HardwareAddress.writeNullable(receiverAddr, out);
        HardwareAddress.writeNullable(transmitterAddr, out);
    }

    @Override
    public boolean equals(Object obj) {
        // Addresses are compared with Objects.equals, so two records whose addresses are both
        // unset still count as equal.
        return obj instanceof Ieee80211FlowRecord other && frameControl == other.frameControl
                && cipherSuite == other.cipherSuite && Objects.equals(receiverAddr, other.receiverAddr)
                && Objects.equals(transmitterAddr, other.transmitterAddr);
    }

    @Override
    public int hashCode() {
        // XOR of the four values over the same fields as equals, so equal records hash alike; a
        // null address adds 0.
        return frameControl ^ cipherSuite ^ Objects.hashCode(receiverAddr) ^ Objects.hashCode(transmitterAddr);
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // Frame control is printed in hex: a value of 136 appears as 0x88.
        return sb.append("IEEE 802.11(frame control = 0x").append(Integer.toHexString(frameControl))
                .append(", receiver = ").append(receiverAddr).append(", transmitter = ").append(transmitterAddr)
                .append(", cipher suite = ").append(cipherSuite).append(')');
    }
}
