/*
 * Extends a flow record for multicast traffic, where one sampled flow can leave through several
 * interfaces, so the destination side is kept as a set of interface indexes rather than a single
 * index. Callers must create the set with ensureInterfaces before addInterface and the other
 * readers of the set are used; loadFields creates it when reading from a buffer. Persistence
 * writes the base record followed by the set, and loadFiltered reads either of the two header
 * layouts registered by validate. Most methods that touch the set synchronize on the record, so
 * additions, copies and serialization see a consistent set.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class MulticastFlowRecord extends FlowRecord {
    private static final int OTHER_CLASS_ID = 2;
    private static final int CLASS_ID      = 5;
    
    /**
     * Null until ensureInterfaces or loadFields runs. Values are interface indexes narrowed to int
     * and shown as unsigned by masking with 0xFFFFFFFFL.
     */
    private HashSet<Integer> ifIndexes = null;
    /**
     * Set by checkDirectionKey as the one datasource against which later sources are compared.
     */
    private Datasrc directionKey = null;

    public MulticastFlowRecord() {
        super();
    }
    
    public MulticastFlowRecord(FlowRecord fr) {
        super(fr);
        // Clears bit 1 of the copied flags; bit 2 is managed by addInterface.
        flags &= ~1;
    }

    @Override
    public ValueField.Direction getDirectionFor(Filterable filter) {
        // An interval of -1 means no interface was chosen. The source interface is tested before
        // the destination set, so a record whose source also appears in the set reports ingress.
        long interval = filter.getInterval();
        if (interval == -1) {
            return ValueField.Direction.nonDirectional;
        }
        else if (getSrcIfIndex() == interval) {
            return ValueField.Direction.ingress;
        }
        else if (matchesDstIfIndex(interval)) {
            return ValueField.Direction.egress;
        }
        else {
            return ValueField.Direction.nonDirectional;
        }
    }
    
    public synchronized void ensureInterfaces() {
        if (ifIndexes == null) {
            ifIndexes = new HashSet<Integer>();
        }
    }
    
    public synchronized void addInterface(long _if) {
        // Duplicates leave the size unchanged, so adding 3, then 3, then 7 keeps bit 2 clear until
        // 7 arrives. Nothing here removes entries, so once set the bit stays set through later
        // additions.
        ifIndexes.add((int)_if);
        // flag bit 2 is set while more than one destination interface is known
        if (ifIndexes.size() == 1)
            flags &= ~2;
        else
            flags |= 2;
    }
    
    @Override
    public synchronized boolean matchesDstIfIndex(long _if) {
        return ifIndexes.contains((int)_if);
    }
    
    public void applyIfIndex(Datasrc src) {
        // Only interface-class datasources are applied, and only while the base destIfIndex is
        // still 0 and the index differs from the source interface. The first qualifying index
        // therefore wins and later ones are ignored.
        if (src.getDsClass() == Datasrc.DsClass.ifIndex) {
            if (srcIfIndex != (int)src.getIndex() && destIfIndex == 0) {
                destIfIndex = (int)src.getIndex();
            }
        }
    }

    /**
     * A non-null newKey always replaces the key; otherwise the first src seen becomes it. Example:
     * (A, null) stores A and returns true, (B, null) then returns false, and (B, B) switches the
     * key to B and returns true.
     */
    public boolean checkDirectionKey(Datasrc src, Datasrc newKey) {
        if (newKey != null) { directionKey = newKey; }
        else if (directionKey == null) {
            directionKey = src;
        }
        return directionKey.equals(src);
    }
            
    public final synchronized Set<Integer> getInterfaces() {
        // Returns a copy made under the lock, so callers can iterate it without holding the lock
        // while addInterface continues.
        return (Set<Integer>)ifIndexes.clone();
    }
    
    @Override
    public final synchronized long getDestIfIndex() {
        // A single known interface is reported as an unsigned value, so a stored -1 becomes
        // 4294967295. With zero or several interfaces the result is 0, and the base destIfIndex
        // field is not consulted.
        return (ifIndexes.size() == 1) ?
            ifIndexes.iterator().next().intValue() & 0xFFFFFFFFL :
            0;
    }
            
    @Override
    public int classId() {
        return MulticastFlowRecord.CLASS_ID;
    }
    
    @Override
    public void validate(PersistentLoader<FlowRecord> loader) throws IllegalClassIDException {
        // Both ids map to this class, so the loader sends records in either header layout to
        // loadFiltered.
        loader.register(this, MulticastFlowRecord.CLASS_ID);
        loader.register(this, MulticastFlowRecord.OTHER_CLASS_ID);
    }
    
    @Override
    public synchronized void write(DataOutput buf) throws IOException {
        super.write(buf);
        // The count and the indexes follow the base record and are read back in the same order by
        // loadFields.
        buf.writeInt(ifIndexes.size());
        for (Integer i : ifIndexes) {
            buf.writeInt(i);
        }
    }    
    
    @Override
    protected void loadFields(ByteBuffer buf, NetworkAddress a, int _if, byte _iftype, int _dst, byte _fl) 
            throws BufferUnderflowException, IllegalClassIDException {
        super.loadFields(buf, a, _if, _iftype, _dst, _fl);
        
        ifIndexes = new HashSet<Integer>();
        int n = buf.getInt();
        for (int i = 0; i < n; ++i) {
            ifIndexes.add(buf.getInt());
        }
    }
    
    @Override
    public <ValueType> FlowRecord loadFiltered(ByteBuffer buf, int classID, AbstractFilter<FlowRecord, ValueType> filter, PersistentLoader<FlowRecord> loader) 
            throws BufferUnderflowException, IllegalClassIDException {

        assert classID == MulticastFlowRecord.CLASS_ID || classID == MulticastFlowRecord.OTHER_CLASS_ID:
            "MulticastFlowRecord.loadFrom: unknown classID " + classID;
        
        NetworkAddress agent = NetworkAddress.readFrom(buf);

        // A rejected agent returns null before any later header field is read or any record is
        // built.
        if (filter != null) {
            if (!filter.matchesAgent(agent)) {
                return null;  // agent doesn't match filter
            }
        }
        
        int _if = 0;
        int _dst = 0;
        byte _status = 0;
        byte _flags = 0;
        
        // Under CLASS_ID the interface, status, destination and flags are stored as separate ints
        // and bytes.
        if (classID == MulticastFlowRecord.CLASS_ID) {
            _if = buf.getInt();
            _status = buf.get();
            _dst = buf.getInt();
            _flags = buf.get();
        }
        else {
            _if = buf.getInt();
            // The other layout packs a 2-bit value into the top bits of each 32-bit word. For
            // example, 0x80000005 yields status 2 and interface 5, and the destination word yields
            // flags the same way.
            _status = (byte)((_if & 0xC0000000 ) >>> 30 & 0xFF);
            _if = _if &  0x3FFFFFFF;
            _dst = buf.getInt();
            _flags = (byte)((_dst & 0xC0000000 ) >>> 30 & 0xFF);
            _dst = _dst &  0x3FFFFFFF;
        }

        MulticastFlowRecord fr = new MulticastFlowRecord();
        fr.loadFields(buf, agent, _if, _status, _dst, _flags);
        
        return fr;        
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof MulticastFlowRecord) {
            MulticastFlowRecord o = (MulticastFlowRecord)other;
            // The destination interface set, destIfIndex and flags are not compared, so records
            // that differ only in where they were sent are equal. hashCode XORs the same fields,
            // which keeps it consistent with this.
            return (this.agent != null ? this.agent.equals(o.agent) : o.agent == null) &&
                   this.srcIfIndex == o.srcIfIndex                    &&
                   this.srcIfType == o.srcIfType                      &&
                   this.srcVlanTag == o.srcVlanTag                    &&
                   this.dstVlanTag == o.dstVlanTag                    &&
                   (this.srcMacAddr != null ? this.srcMacAddr.equals(o.srcMacAddr) : o.srcMacAddr == null) &&
                   (this.dstMacAddr != null ? this.dstMacAddr.equals(o.dstMacAddr) : o.dstMacAddr == null) &&
                   this.layer2Sap == o.layer2Sap                      &&
                   (this.srcIpAddr != null ? this.srcIpAddr.equals(o.srcIpAddr) : o.srcIpAddr == null)      &&
                   (this.dstIpAddr != null ? this.dstIpAddr.equals(o.dstIpAddr) : o.dstIpAddr == null)      &&
                   this.ipTos == o.ipTos                              &&
                   (this.ipTtl == o.ipTtl & this.ipProtocol == o.ipProtocol)   &&
                   this.srcPort == o.srcPort                          &&
                   this.dstPort == o.dstPort                          &&
                   extendedRecordsEqual(o.extendedRecords);
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return (agent != null ? agent.hashCode() : 0)               ^
               srcIfIndex                           ^
               srcIfType                            ^
               srcVlanTag                           ^
               dstVlanTag                           ^
               (srcMacAddr != null ? srcMacAddr.hashCode() : 0)     ^
               (dstMacAddr != null ? dstMacAddr.hashCode() : 0)     ^
               layer2Sap                            ^
               (srcIpAddr != null ? srcIpAddr.hashCode() : 0)       ^
               (dstIpAddr != null ? dstIpAddr.hashCode() : 0)       ^
               ipTos                                ^
               ipTtl                                ^
               ipProtocol                           ^
               srcPort                              ^
               dstPort                              ^
               extendedRecordsHash();
    }
       
    private synchronized StringBuilder appendInterfaces(StringBuilder sb) {
        sb.append('{');
        // A record whose set was never created prints as {}.
        if (ifIndexes != null) {
            boolean first = true;
            for (Integer i : ifIndexes) {
                if (! first) {
                    sb.append(',');
                }
                sb.append(i.intValue() & 0xFFFFFFFFL);
                first = false;
            }
        }
        sb.append('}');
        return sb;
    }
    
    @Override
    public synchronized StringBuilder appendTo(StringBuilder sb){
        sb.append("MulticastFlowRecord: flow from ").append(this.agent); 
        
        int etherType = getEtherType();

        if (etherType != 0) {
            sb.append(": EtherType ").append(etherType);
        }
        else {
            sb.append(": layer2SAP ").append(Integer.toHexString(this.layer2Sap));
        }

        appendIfNonZero(sb, ", ToS ", getIpTos());
        appendIfNonZero(sb, ", TTL ", getIpTtl());
        appendIfNonZero(sb, ", proto ", this.ipProtocol & 0xFF);
        sb.append(":\n    (if ")
          .append(this.srcIfIndex & 0xFFFFFFFFL)
          .append(':').append(this.srcIfType & 0xFF);
        
        appendIfNonZero(sb, "/VLAN:", getSrcVlan());
        appendIfNonZero(sb, "/Pri:", getSrcPriority());
        
        appendIfNotNull(sb, "/", this.srcMacAddr);
        appendIfNotNull(sb, "/", this.srcIpAddr);
        appendIfNonZero(sb, "/port ", this.srcPort & 0xFFFF);
        
        sb.append(")->\n    (if ");
        // The destination side prints the whole interface set followed by the flags byte, instead
        // of a single index.
        appendInterfaces(sb);
        sb.append(':').append(this.flags & 0xFF);
        appendIfNonZero(sb, "/VLAN:", getDstVlan());
        appendIfNonZero(sb, "/Pri:", getDstPriority());
        appendIfNotNull(sb, "/", this.dstMacAddr);
        appendIfNotNull(sb, "/", this.dstIpAddr);
        
        appendIfNonZero(sb, "/port ", this.dstPort & 0xFFFF);

        sb.append(')');
        
        appendExtendedRecords(sb);
        
        return sb;
    }

}
