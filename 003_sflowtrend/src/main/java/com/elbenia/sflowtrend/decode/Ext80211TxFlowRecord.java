/*
 * Holds one decoded 802.11 transmit flow record and moves it between a ByteBuffer and a
 * DataOutput. decode builds a fresh record by reading the fields in the same order that encode
 * writes them after the class id. getCounter maps each attribute in ATTRIBUTES to a field value,
 * with each plain and Tx attribute pair sharing one field. removeCounters strips the whole
 * attribute set from a caller's set when the scope's agent matches. The unsigned 32-bit durations
 * are kept in int fields and widened by masking getters.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.types.AdapterId;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.AgentScoped;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.PrefixedStrings;
import com.elbenia.sflowtrend.core.RecordRegistry;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Extended 802.11 transmit flow record.
 */
public class Ext80211TxFlowRecord extends FlowRecord2 {

    private static final int CLASS_ID = 1015;
    
    /**
     * The attributes this record answers: requiredCounters returns this set and removeCounters
     * removes it as a whole, and getCounter's switch covers exactly these fifteen values.
     */
    private static final Set<Attribute2> ATTRIBUTES = Attribute2.setOf(
            Attribute2.ieee80211SSID,
            Attribute2.ieee80211TxSSID,
            Attribute2.ieee80211BSSID,
            Attribute2.ieee80211TxBSSID,
            Attribute2.ieee80211Version,
            Attribute2.ieee80211TxVersion,
            Attribute2.ieee80211Channel,
            Attribute2.ieee80211TxChannel,
            Attribute2.ieee80211Speed,
            Attribute2.ieee80211TxSpeed,
            Attribute2.ieee80211Duration,
            Attribute2.ieee80211TxDuration,
            Attribute2.ieee80211Transmissions,
            Attribute2.ieee80211RetransDuration,
            Attribute2.ieee80211Power);

    /**
     * getCounter returns this localised text instead of an empty SSID, so the SSID attributes
     * never report a blank string.
     */
    private static final String UNKNOWN_SSID = Localisation.getText("ieee80211.unknownSSID");
    
    private String ssid;
    private AdapterId bssid;
    private int version;
    private int transmissions;
    /**
     * The packet and retransmission durations hold unsigned 32-bit values in signed ints, so read
     * them through getPacketDuration and getRetransDuration to get the intended magnitude.
     */
    private int packetDuration;
    private int retransDuration;
    /**
     * Channel is kept as a signed byte, and getCounter masks it to 0..255, so a stored -1 reports
     * channel 255.
     */
    private byte channel;
    private long speed;
    private int power;

    public Ext80211TxFlowRecord() {
    }

    /**
     * The long durations are cast to int, which keeps the low 32 bits: 4294967295L is stored as -1
     * and getPacketDuration gives 4294967295 back, while any bits above 32 are dropped.
     */
    public Ext80211TxFlowRecord(String ssid, AdapterId bssid, int version, 
            int transmissions, long packetDuration,
            long retransDuration, byte channel, long speed, int power) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.version = version;
        this.transmissions = transmissions;
        this.packetDuration = (int)packetDuration;
        this.retransDuration = (int)retransDuration;
        this.channel = channel;
        this.speed = speed;
        this.power = power;
    }

    /**
     * Returns the packet duration.
     *
     * @return A long representing the unsigned int packet duration.
     */
    public final long getPacketDuration() {
        // Masking after widening to long removes the sign extension, so a stored -2 becomes
        // 4294967294.
        return this.packetDuration & 0x0ffffffffL;
    }

    /**
     * Returns the retransmission duration.
     *
     * @return A long representing the unsigned int retransmission
     * duration.
     */
    public final long getRetransDuration() {
        return this.retransDuration  & 0x0ffffffffL;
    }
    
    @Override
    public FlowRecord2 decode(ByteBuffer buffer, int classId, RecordRegistry<FlowRecord2> registry)
            throws BufferUnderflowException {

        // decode reads no class id itself, and this check runs only when assertions are enabled.
        assert classId == CLASS_ID : "Ext80211TxFLowRecord.loadFrom: unknown classID " + classId;

        // A new record is filled and returned, and the instance that decode is called on is left
        // unchanged.
        Ext80211TxFlowRecord record = new Ext80211TxFlowRecord();

        // The read order is a string, the BSSID, four ints, one byte, a long and an int, and it
        // must stay in step with encode; a buffer that runs short makes the get calls throw
        // BufferUnderflowException.
        record.ssid             = PrefixedStrings.readString(buffer);
        record.bssid            = new AdapterId(buffer);
        record.version          = buffer.getInt();
        record.transmissions    = buffer.getInt();
        record.packetDuration   = buffer.getInt();
        record.retransDuration  = buffer.getInt();
        record.channel          = buffer.get();
        record.speed            = buffer.getLong();
        record.power            = buffer.getInt();
        return record;
    }

    @Override
    public void encode(DataOutput output) throws IOException {
        // The class id is written ahead of the fields, so the field sequence that follows is laid
        // out exactly as decode reads it.
        RecordRegistry.writeClassId(output, this);
        PrefixedStrings.writeString(output, this.ssid);
        this.bssid.write(output);
        output.writeInt(this.version);
        output.writeInt(this.transmissions);
        output.writeInt(this.packetDuration);
        output.writeInt(this.retransDuration);
        output.writeByte(this.channel);
        output.writeLong(this.speed);
        output.writeInt(this.power);
    }


    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    Object getCounter(Attribute2 attribute) {
        switch (attribute) {
            case ieee80211SSID:
            case ieee80211TxSSID:
                // Both SSID attributes report the same field, and an empty SSID is replaced by
                // UNKNOWN_SSID.
                return this.ssid.length() > 0 ? this.ssid : UNKNOWN_SSID;
            case ieee80211BSSID:
            case ieee80211TxBSSID:
                return this.bssid;
            case ieee80211Version:
            case ieee80211TxVersion:
                return Ieee80211Codes.Version.fromCode(this.version);
            case ieee80211Channel:
            case ieee80211TxChannel:
                return this.channel & 0xff;
            case ieee80211Speed:
            case ieee80211TxSpeed:
                return this.speed;
            case ieee80211Duration:
            case ieee80211TxDuration:
                return getPacketDuration();
            case ieee80211Transmissions:
                return this.transmissions;
            case ieee80211RetransDuration:
                return getRetransDuration();
            case ieee80211Power:
                return this.power;
            default:
                // Attributes outside ATTRIBUTES yield null.
                return null;
        }
    }

    @Override
    public Set<Attribute2> requiredCounters() {
        return ATTRIBUTES;
    }
            
    @Override
    boolean isPartial() {
        return true;
    }
    
    @Override
    boolean removeCounters(Set<Attribute2> attributes,
            AgentScoped scope, boolean mustMatchScope,
            FlowContext context) {
        // Only a call with mustMatchScope false can remove anything. A scope limit of -1 matches
        // every agent; any other limit must equal the context's agent id. For example, limit 7
        // with context agent 7 removes all fifteen attributes from the caller's set and returns
        // true if any were present, while limit 7 with agent 9 returns false and leaves the set
        // untouched.
        boolean removed;
        if (!mustMatchScope) {
            long agentId = scope.getLimit();
            if (agentId == -1 || context.agentId() == agentId) {
                // All of this record's counters are removed
                removed = attributes.removeAll(ATTRIBUTES);
            } else {
                // Scope refers to another agent
                removed = false;
            }
        } else {
            removed = false;
        }
        return removed;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Ext80211TxFlowRecord) {
            Ext80211TxFlowRecord that = (Ext80211TxFlowRecord) o;
            // ssid and bssid are compared null-safely; the numeric fields compare their raw stored
            // bits, which is the same as comparing their unsigned values.
            return (this.ssid != null ? 
                    this.ssid.equals(that.ssid) : (that.ssid == null))
                    && (this.bssid != null ? 
                            this.bssid.equals(that.bssid) : (that.bssid == null))
                    && this.version == that.version
                    && this.transmissions == that.transmissions
                    && this.packetDuration == that.packetDuration
                    && this.retransDuration == that.retransDuration
                    && this.channel == that.channel
                    && this.speed == that.speed
                    && this.power == that.power;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are combined with XOR over the same fields that equals compares, and speed
        // contributes only its low 32 bits through the int cast.
        return (ssid != null ? ssid.hashCode() : 0)
                ^ (bssid != null ? bssid.hashCode() : 0)
                ^ version
                ^ transmissions
                ^ packetDuration
                ^ retransDuration
                ^ channel
                ^ (int)speed
                ^ power;
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // Durations and channel are printed from the raw fields, so values beyond the signed range
        // show as negative here, unlike the values the getters return.
        sb.append("Extended 802.11 TX(SSID = \"").append(this.ssid).
                append("\", bssid = ").append(this.bssid).
                append(", version = ").append(this.version).
                append(", transmissions = ").append(this.transmissions).
                append(", packet duration = ").append(this.packetDuration).
                append(", retrans duration = ").append(this.retransDuration).
                append(", channel = ").append(this.channel).
                append(", speed = ").append(this.speed).
                append(", power = ").append(this.power).
                append(')');
        return sb;
    }
}
