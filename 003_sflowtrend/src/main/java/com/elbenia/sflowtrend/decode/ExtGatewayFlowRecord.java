/*
 * Holds a decoded extended gateway record: the BGP next hop, five AS numbers, the destination AS
 * path, the communities and the local preference. decode reads these from a ByteBuffer in the same
 * order that encode writes them after the class id. getCounter serves the nine BGP attributes, and
 * the private getters turn the int-stored AS numbers and local preference into unsigned longs for
 * counters and text output.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.types.AgentAddress;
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
 * Class representing the extended gateway flow record.
 */
public class ExtGatewayFlowRecord extends FlowRecord2 {

    private static final int CLASS_ID = 1003;
            
    /**
     * getCounter's switch covers exactly these nine attributes, and requiredCounters hands back
     * this same set.
     */
    private static final Set<Attribute2> ATTRIBUTES = Attribute2.setOf(
            Attribute2.bgpNextHop, Attribute2.bgpAS, 
            Attribute2.bgpSrcAS, Attribute2.bgpSrcPeerAS, Attribute2.bgpDestAS, 
            Attribute2.bgpDestPeerAS, Attribute2.bgpDestASPath, 
            Attribute2.bgpCommunities, Attribute2.bgpLocalPref);

    private AgentAddress nextHop;

    /**
     * The AS numbers and local preference are unsigned 32-bit values kept in ints, and getCounter
     * and appendTo read them only through the masking getters.
     */
    private int asNumber;

    private int sourceAs;

    private int sourcePeerAs;

    private int destAs;

    private int destPeerAs;

    private String destAsPath;

    private String communities;

    private int localPref;
    
    /**
     * Package-private; decode fills a fresh instance made with this constructor.
     */
    ExtGatewayFlowRecord() {
    }

    /**
     * Each long is cast to int, which keeps the low 32 bits: AS 4200000000L is stored as
     * -94967296, and getAsNumber returns 4200000000 again.
     */
    public ExtGatewayFlowRecord(AgentAddress nextHop, long asNumber, long sourceAs, 
            long sourcePeerAs, long destAs, long destPeerAs,
            String destAsPath, String communities, long localPref) {
        this.nextHop = nextHop;
        this.asNumber = (int) asNumber;
        this.sourceAs = (int) sourceAs;
        this.sourcePeerAs = (int) sourcePeerAs;
        this.destAs = (int) destAs;
        this.destPeerAs = (int) destPeerAs;
        this.destAsPath = destAsPath;
        this.communities = communities;
        this.localPref = (int) localPref;
    }
            
    /**
     * Returns the AS number.
     *
     * @return A long representing the unsigned int AS.
     */
    private final long getAsNumber() {
        // Masking the widened int with 0xffffffff removes the sign extension, which gives a value
        // in 0..4294967295.
        return asNumber & 0x0ffffffffL;
    }

    /**
     * Returns the source AS.
     *
     * @return A long representing the unsigned int AS.
     */
    private final long getSourceAs() {
        return sourceAs & 0x0ffffffffL;
    }

    /**
     * Returns the source peer AS.
     *
     * @return A long representing the unsigned int AS.
     */
    private final long getSourcePeerAs() {
        return sourcePeerAs & 0x0ffffffffL;
    }

    /**
     * Returns the Dest AS.
     *
     * @return A long representing the unsigned int AS.
     */
    private final long getDestAs() {
        return destAs & 0x0ffffffffL;
    }
    
    /**
     * Returns the DEST Peer AS.
     *
     * @return A long representing the unsigned int AS.
     */
    private final long getDestPeerAs() {
        return destPeerAs & 0x0ffffffffL;
    }

    /**
     * Returns the Local preference.
     *
     * @return A long representing the unsigned int local preference.
     */
    private final long getLocalPref() {
        return localPref & 0x0ffffffffL;
    }
    
    @Override
    public FlowRecord2 decode(ByteBuffer buffer, int classId, RecordRegistry<FlowRecord2> registry)
            throws BufferUnderflowException, RegistryException {

        // decode reads no class id itself, and this assertion is checked only when assertions are
        // enabled.
        assert classId == CLASS_ID : "ExtGatewayFlowRecord.loadFrom: unknown classID " + classId;

        ExtGatewayFlowRecord record = new ExtGatewayFlowRecord();

        // The read order is the next-hop address, five ints, the AS path and communities strings,
        // and then the local preference; this must stay in step with encode.
        record.nextHop      = AgentAddress.read(buffer);
        record.asNumber     = buffer.getInt();
        record.sourceAs     = buffer.getInt();
        record.sourcePeerAs = buffer.getInt();
        record.destAs       = buffer.getInt();
        record.destPeerAs   = buffer.getInt();
        record.destAsPath   = PrefixedStrings.readString(buffer);
        record.communities  = PrefixedStrings.readString(buffer);
        record.localPref    = buffer.getInt();
        
        return record;
    }

    @Override
    public void encode(DataOutput output) throws IOException {
        // The class id is written first, followed by the fields in exactly the order that decode
        // reads them.
        RecordRegistry.writeClassId(output, this);
        AgentAddress.write(this.nextHop, output);
        output.writeInt(this.asNumber);
        output.writeInt(this.sourceAs);
        output.writeInt(this.sourcePeerAs);
        output.writeInt(this.destAs);
        output.writeInt(this.destPeerAs);
        PrefixedStrings.writeString(output, this.destAsPath);
        PrefixedStrings.writeString(output, this.communities);
        output.writeInt(this.localPref);
    }
    
    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    Object getCounter(Attribute2 attribute) {
        // Numeric attributes go through the unsigned getters, so a counter never sees a negative
        // AS or local preference; attributes outside the set return null.
        switch (attribute) {
            case bgpNextHop:
                return this.nextHop;
            case bgpAS:
                return getAsNumber();
            case bgpSrcAS:
                return getSourceAs();
            case bgpSrcPeerAS:
                return getSourcePeerAs();
            case bgpDestAS:
                return getDestAs();
            case bgpDestPeerAS:
                return getDestPeerAs();
            case bgpDestASPath:
                return this.destAsPath;
            case bgpCommunities:
                return this.communities;
            case bgpLocalPref:
                return getLocalPref();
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
        if (o instanceof ExtGatewayFlowRecord) {
            ExtGatewayFlowRecord that = (ExtGatewayFlowRecord) o;
            // The next hop and both strings are compared null-safely; the ints compare their raw
            // bits, which is equivalent to comparing the unsigned values.
            return (this.nextHop != null ? this.nextHop.equals(that.nextHop) : (that.nextHop == null))
                    && this.asNumber == that.asNumber
                    && this.sourceAs == that.sourceAs
                    && this.sourcePeerAs == that.sourcePeerAs
                    && this.destAs == that.destAs
                    && this.destPeerAs == that.destPeerAs
                    && (this.destAsPath != null ? 
                        this.destAsPath.equals(that.destAsPath) : (that.destAsPath) == null)
                    && (this.communities != null ?
                        this.communities.equals(that.communities) : (that.communities == null))
                    && this.localPref == that.localPref;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR over the same fields that equals compares, with null references contributing 0.
        return (nextHop != null ? nextHop.hashCode() : 0)
                ^ asNumber
                ^ sourceAs
                ^ sourcePeerAs
                ^ destAs
                ^ destPeerAs
                ^ (destAsPath != null ? destAsPath.hashCode() : 0)
                ^ (communities != null ? communities.hashCode() : 0)
                ^ localPref;
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // Values are printed through the unsigned getters, so a four-byte AS shows its full
        // positive value; the embedded newlines and padding spread the text over several lines.
        sb.append("Extended gateway(next hop = ").append(this.nextHop).
                append("\n                 AS = ").append(getAsNumber()).
                append(", source AS = ").append(getSourceAs()).
                append(", source peer AS = ").append(getSourcePeerAs()).
                append(", destinationAS = ").append(getDestAs()).
                append(", destination peer AS = ").append(getDestPeerAs()).
                append(",\n                 Dest AS Path = ").append(this.destAsPath).
                append(", communities = ").append(this.communities).
                append(", localPref = ").append(getLocalPref()).
                append(')');
        return sb;
    }
}
