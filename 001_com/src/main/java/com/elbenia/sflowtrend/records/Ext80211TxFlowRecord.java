/*
 * Holds the transmit-side 802.11 extension of a sampled flow, and serializes it and exposes it to
 * queries. read builds a new record from a ByteBuffer in the same field order that write emits
 * after PersistentLoader.writeId, so the two methods must change together. getCounter maps each
 * field in FIELDS to a value, and the plain and Tx variants of a field return the same value.
 * filter removes all of these fields from a query's field set, but only when the query is not
 * time-aggregated and the filter's interval is -1 or equals the record's destination interface
 * index.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;

public class Ext80211TxFlowRecord extends FlowRecord2 {
    
    /**
     * Returned by classId and checked by the assertion in read.
     */
    private static final int             CLASS_ID  = 1015;
    private static final Set<SFlowField> FIELDS    = SFlowField.of(SFlowField.ieee80211SSID, SFlowField.ieee80211TxSSID,
        SFlowField.ieee80211BSSID, SFlowField.ieee80211TxBSSID, SFlowField.ieee80211Version,
        SFlowField.ieee80211TxVersion, SFlowField.ieee80211Channel, SFlowField.ieee80211TxChannel, 
        SFlowField.ieee80211Speed, SFlowField.ieee80211TxSpeed, SFlowField.ieee80211Duration,
        SFlowField.ieee80211TxDuration, SFlowField.ieee80211Transmissions,
        SFlowField.ieee80211RetransDuration, SFlowField.ieee80211Power);
    
    /**
     * Resolved once when the class loads, and reported by getCounter in place of an empty SSID.
     */
    private static final String DEFAULT_SSID = ServerResource.ieeeUnknownSSID.getString();
    private String      ssid;
    private MacAddress  bssid;
    private int         version;
    private int         transmissions;
    /**
     * The two duration fields hold unsigned 32-bit values in an int. For example, 4294967295L is
     * stored as -1 and read back as 4294967295 through the masking getters.
     */
    private int         packetDuration;
    private int         retransDuration;
    /**
     * Stored as a signed byte. getCounter masks it with 0xff, so channel 200 is stored as -56 and
     * still reported as 200.
     */
    private byte        channel;
    private long        speed;
    private int         power;
    
    public Ext80211TxFlowRecord() {} 
    /**
     * Both duration arguments are cast to int, which keeps only their low 32 bits. The ssid and
     * bssid references are stored as given.
     */
    public Ext80211TxFlowRecord(String ssid, MacAddress bssid, int version, int transmission,
        long packetDuration, long retransDuration, byte channel, long speed, int power) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.version = version;
        this.transmissions = transmission;
        this.packetDuration = (int) packetDuration;
        this.retransDuration = (int) retransDuration;
        this.channel = channel;
        this.speed = speed;
        this.power = power;
    }    
    
    public final long getPacketDuration() { return 0xffffffffL & packetDuration; }
    public final long getRetransDuration() { return 0xffffffffL & retransDuration; }

    @Override
    public FlowRecord2 read(ByteBuffer b, int classID, PersistentLoader<FlowRecord2> loader)
        throws BufferUnderflowException {
        // The assertion is checked only when assertions are enabled. Without them, any classID is
        // accepted.
        assert classID == CLASS_ID: "Ext80211TxFLowRecord.loadFrom: unknown classID " + classID;
        // The receiver and loader are not used, and a fresh instance is filled. If the buffer runs
        // short at any field, BufferUnderflowException is thrown part-way through.
        Ext80211TxFlowRecord r = new Ext80211TxFlowRecord();
        r.ssid = StringIo.readString(b);
        r.bssid = new MacAddress(b);
        r.version = b.getInt();
        r.transmissions = b.getInt();
        r.packetDuration = b.getInt();
        r.retransDuration = b.getInt();
        r.channel = b.get();
        r.speed = b.getLong();
        r.power = b.getInt();
        return r;
    }

    @Override
    public void write(DataOutput dout) throws IOException {
        // After the id, the order of fields below must match read exactly, or stored records
        // decode into the wrong fields.
        PersistentLoader.writeId(dout, this);
        StringIo.writeString(dout, ssid);
        bssid.writeTo(dout);
        dout.writeInt(version);
        dout.writeInt(transmissions);
        dout.writeInt(packetDuration);
        dout.writeInt(retransDuration);
        dout.writeByte(channel);
        dout.writeLong(speed);
        dout.writeInt(power);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    Object getCounter(SFlowField field) {
        switch(field) {
        case ieee80211SSID:
        case ieee80211TxSSID:
            // An empty SSID is replaced by the shared default text.
            return (ssid.length() > 0 ?  ssid : DEFAULT_SSID);
        case ieee80211BSSID:
        case ieee80211TxBSSID:
            return bssid;
        case ieee80211Version:
        case ieee80211TxVersion:
        	// The numeric version is turned into a name through the enum in Ext80211RxFlowRecord.
        	return Ext80211RxFlowRecord.Ieee80211Version.nameOf(version);
        case ieee80211Channel:
        case ieee80211TxChannel:
            return channel & 0xff;
        case ieee80211Speed:
        case ieee80211TxSpeed:
            return speed;
        case ieee80211Duration:
        case ieee80211TxDuration:
            return getPacketDuration();
        // Transmissions, retransmission duration and power have no Tx variant, so each of them has
        // a single case.
        case ieee80211Transmissions:
            return transmissions;
        case ieee80211RetransDuration:
            return getRetransDuration();
        case ieee80211Power:
            return power;
        // Any field outside FIELDS yields OPAQUE_MARKER instead of null.
        default: return OPAQUE_MARKER;
        }
    }
    
    @Override
    public Set<SFlowField> counterTypes() {
        return FIELDS;
    }
    @Override
    boolean isExpanded() {
        return true;
    }
    @Override
    boolean filter(Set<SFlowField> fields, Filterable filter, boolean isTimeAgg, 
        AbstractFlowRecord r) {
        // For time-aggregated queries this returns false and leaves fields unchanged. Otherwise
        // the result is whether removeAll actually removed something.
        if(!isTimeAgg) {
            long intf = filter.getInterval();
            if(intf == -1 || r.getDestIfIndex() == intf) return fields.removeAll(FIELDS);
        }
        return false;
    }    

    @Override
    public boolean equals(Object o) {
        if(o instanceof Ext80211TxFlowRecord) {
            Ext80211TxFlowRecord er = (Ext80211TxFlowRecord) o;
            return (ssid != null ? ssid.equals(er.ssid) : er.ssid == null) &&
                (bssid != null ? bssid.equals(er.bssid) : er.bssid == null) && 
                version == er.version && transmissions == er.transmissions &&
                packetDuration == er.packetDuration && retransDuration == er.retransDuration && channel == er.channel &&
                speed == er.speed && power == er.power;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // XOR of the field hashes, where (int) speed keeps the low 32 bits. The fields are the
        // same ones equals compares, so equal records hash alike.
        return (ssid != null ? ssid.hashCode() : 0) ^ (bssid != null ? bssid.hashCode() : 0) ^
             version ^ transmissions ^ packetDuration ^ retransDuration ^
            channel ^ (int) speed ^ power;
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("Extended 802.11 TX(SSID = \"").append(ssid).
            append("\", bssid = ").append(bssid).
            append(", version = ").append(version).
            append(", transmissions = ").append(transmissions).
            append(", packet duration = ").append(packetDuration).
            append(", retrans duration = ").append(retransDuration).
            append(", channel = ").append(channel).
            append(", speed = ").append(speed).
            append(", power = ").append(power).
            append(')');
        return sb;
    }
}
