/*
 * Holds the BGP gateway extension of a flow: the next hop, five AS numbers, the destination AS
 * path and communities as strings, and the local preference. The public constructor takes longs
 * and keeps their low 32 bits in ints. The private getters widen those ints back to unsigned
 * values, and getCounter and appendTo use these getters. read and write use the same field order
 * after the id, and getCounter exposes each field listed in FIELDS.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;

public class ExtGatewayFlowRecord extends FlowRecord2 {
   
    private static final int      CLASS_ID = 1003;
    private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.bgpNextHop,
        SFlowField.bgpAS, SFlowField.bgpSrcAS, SFlowField.bgpSrcPeerAS, SFlowField.bgpDestAS,
        SFlowField.bgpDestPeerAS, SFlowField.bgpDestASPath, 
        SFlowField.bgpCommunities, SFlowField.bgpLocalPref);
    
    private NetworkAddress nextHop;
    private int as;
    private int srcAs;
    private int srcPeerAs;
    private int destAs;
    private int destPeerAs;
    private String destAsPath;
    private String communities;
    private int localPref;
    
    /**
     * Package-private no-argument constructor, which read uses before filling the fields directly.
     */
    ExtGatewayFlowRecord() {} 
    
    public ExtGatewayFlowRecord(NetworkAddress nextHop, long as, long srcAs, long srcPeerAs,
        long destAs, long destPeerAs, String destAsPath,
        String communities, long localPref) {
        this.nextHop = nextHop;
        // The casts keep the low 32 bits. For example, AS 4200000000 is stored as -94967296, and
        // getAs returns 4200000000 again.
        this.as = (int) as;
        this.srcAs = (int) srcAs;
        this.srcPeerAs = (int) srcPeerAs;
        this.destAs = (int) destAs;
        this.destPeerAs = (int) destPeerAs;
        this.destAsPath = destAsPath;
        this.communities = communities;
        this.localPref = (int) localPref;
    }
    
    // values are stored as ints and read back as unsigned 32-bit numbers
    private final long getAs() { return 0x00000000ffffffffl & as; }
    private final long getSrcAs() { return 0x00000000ffffffffl & srcAs; }
    private final long getSrcPeerAs() { return 0x00000000ffffffffl & srcPeerAs; }
    private final long getDestAs() { return 0x00000000ffffffffl & destAs; }
    private final long getDestPeerAs() { return 0x00000000ffffffffl & destPeerAs; }
    private final long getLocalPref() { return 0x00000000ffffffffl & localPref; }
    
    @Override
    public FlowRecord2 read(ByteBuffer b, int classID, PersistentLoader<FlowRecord2> loader) 
        throws BufferUnderflowException, IllegalClassIDException {
        // The assertion is checked only when assertions are enabled. Without them, any classID
        // passes.
        assert classID == CLASS_ID : "ExtGatewayFlowRecord.loadFrom: unknown classID " + classID;
        ExtGatewayFlowRecord egfr = new ExtGatewayFlowRecord();
        // The order is: next hop, five ints, two strings, then local preference. A short buffer
        // throws BufferUnderflowException part-way through.
        egfr.nextHop = NetworkAddress.readFrom(b);
        egfr.as     = b.getInt();
        egfr.srcAs = b.getInt();
        egfr.srcPeerAs = b.getInt();
        egfr.destAs = b.getInt(); 
        egfr.destPeerAs = b.getInt();
        egfr.destAsPath = StringIo.readString(b);
        egfr.communities = StringIo.readString(b);
        egfr.localPref = b.getInt();
        return egfr;
    }

    @Override
    public void write(DataOutput dout) throws IOException {
        // The sequence below must stay in step with read, field by field.
        PersistentLoader.writeId(dout, this);
        NetworkAddress.writeAddress(nextHop, dout);
        dout.writeInt(as);
        dout.writeInt(srcAs);
        dout.writeInt(srcPeerAs);
        dout.writeInt(destAs);
        dout.writeInt(destPeerAs);
        StringIo.writeString(dout, destAsPath);
        StringIo.writeString(dout, communities);
        dout.writeInt(localPref);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }
    
    @Override
    Object getCounter(SFlowField field) {
        // The numeric cases go through the unsigned getters, so a query never sees a negative AS
        // number or local preference.
        switch(field) {
        case bgpNextHop: return nextHop;
        case bgpAS: return getAs();
        case bgpSrcAS: return getSrcAs();
        case bgpSrcPeerAS: return getSrcPeerAs();
        case bgpDestAS: return getDestAs();
        case bgpDestPeerAS: return getDestPeerAs();
        case bgpDestASPath: return destAsPath;
        case bgpCommunities: return communities;
        case bgpLocalPref: return getLocalPref();
        // Fields outside FIELDS yield OPAQUE_MARKER rather than null.
        default: return OPAQUE_MARKER;
        }
    }
    
    @Override
    public Set<SFlowField> counterTypes() {
        return FIELDS;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ExtGatewayFlowRecord) {
            ExtGatewayFlowRecord egfr = (ExtGatewayFlowRecord) o;
            // Comparing the stored ints is equivalent to comparing the unsigned values, because
            // the widening is one-to-one.
            return (nextHop != null ? nextHop.equals(egfr.nextHop) : egfr.nextHop == null) &&
                as == egfr.as &&
                srcAs == egfr.srcAs && srcPeerAs == egfr.srcPeerAs &&
                destAs == egfr.destAs && destPeerAs == egfr.destPeerAs &&
                (destAsPath != null ? destAsPath.equals(egfr.destAsPath) : egfr.destAsPath == null) &&
                (communities != null ? communities.equals(egfr.communities) : egfr.communities == null) &&
                localPref == egfr.localPref;
            
        }
        return false;
    }
    @Override
    public int hashCode() {
        // XOR of the nullable object hashes, with 0 for null, and of the raw ints. This uses the
        // same fields as equals.
        return (nextHop != null ? nextHop.hashCode() : 0) ^
            as ^ srcAs ^ srcPeerAs ^ destAs ^ destPeerAs ^
            (destAsPath != null ? destAsPath.hashCode() : 0) ^
            (communities != null ? communities.hashCode() : 0) ^
            localPref;
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // Numbers are printed through the unsigned getters, so large AS numbers appear positive.
        sb.append("Extended gateway(next hop = ").append(nextHop).append("\n                 AS = ").
        append(getAs()).append(", source AS = ").append(getSrcAs()).
        append(", source peer AS = ").append(getSrcPeerAs()).
        append(", destinationAS = ").append(getDestAs()).append(", destination peer AS = ").
        append(getDestPeerAs()).append(",\n                 Dest AS Path = ").append(destAsPath).
        append(", communities = ").append(communities).append(", localPref = ").append(getLocalPref()).append(')');
        return sb;
    }
}
