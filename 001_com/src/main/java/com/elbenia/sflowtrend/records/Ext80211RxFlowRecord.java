package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extended 802.11 flow receiver record datatype handler.
 */
public class Ext80211RxFlowRecord extends FlowRecord2 {
    /**
     * Class id that write emits and read asserts.
     */
    private static final int FIELD_ID = 1014;

    /**
     * Maps the numeric 802.11 version codes to localised display names.
     */
    enum Ieee80211Version {
        unknown(0),
        ieee80211a(1),
        ieee80211b(2),
        ieee80211g(3),
        ieee80211n(4)
        ;

        /**
         * This map is initialised after the constants are built, so the constructor cannot use it;
         * the static block fills it afterwards.
         */
        private static Map<Integer, Ieee80211Version> byCode = new HashMap<Integer, Ieee80211Version>();

        private int code;
        private String versionName;

        static {
            for (Ieee80211Version version : Ieee80211Version.values()) {
                byCode.put(version.code, version);
            }
        }

        Ieee80211Version(int code) {
            this.code = code;
            // Each constant's localised name is looked up once, while the enum class is
            // initialised.
            this.versionName = ServerResource.ieeeVersion.localiseFromRoot(name());
        }

        /**
         * For example, code 3 gives ieee80211g's localised name, while code 0 or a code not
         * listed, such as 9, gives the localised unknown text with the code filled in.
         */
        static String nameOf(int code) {
            Ieee80211Version version = byCode.get(code);
            return (version == null || version == unknown) ? ServerResource.ieeeVersion.localiseFromRoot("unknown", code) : version.versionName;
        }
    }

    /**
     * The set of SFlowField which this Extended 802.11 flow reporet datatype
     * intances can provide.
     */
    private static final Set<SFlowField> SUPPORTED_ATTRIBUTES = SFlowField.of(
                                                                                 SFlowField.ieee80211SSID,
                                                                                 SFlowField.ieee80211RxSSID,
                                                                                 SFlowField.ieee80211BSSID,
                                                                                 SFlowField.ieee80211RxBSSID,
                                                                                 SFlowField.ieee80211Version,
                                                                                 SFlowField.ieee80211RxVersion,
                                                                                 SFlowField.ieee80211Channel,
                                                                                 SFlowField.ieee80211RxChannel,
                                                                                 SFlowField.ieee80211Speed,
                                                                                 SFlowField.ieee80211RxSpeed,
                                                                                 SFlowField.ieee80211Duration,
                                                                                 SFlowField.ieee80211RxDuration,
                                                                                 SFlowField.ieee80211RSNI,
                                                                                 SFlowField.ieee80211RCPI
                                                                            );

    /**
     * Stands in for an empty SSID when the value is handed out through getCounter.
     */
    private static final String UNKNOWN_SSID = ServerResource.ieeeUnknownSSID.format();

    private String ssid;
    private MacAddress bssid;
    private int version;
    /**
     * Held as a signed byte; getCounter reads it as unsigned.
     */
    private byte channel;
    private long speed;
    private int rsni;
    private int rcpi;
    /**
     * Holds 32 bits; getUnsignedPacketDuration gives the unsigned reading.
     */
    private int packetDuration;

    /**
     * Construct a default Extended 802.11 flow record.
     */
    public Ext80211RxFlowRecord() {
    }

    /**
     * Construct an Extended 802.11 flow record with the given parameters.
     */
    public Ext80211RxFlowRecord(String ssid, MacAddress bssid, int version, byte channel, long speedInKb, int rsni, int rcpi, long duration) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.version = version;
        this.channel = channel;
        this.speed = speedInKb;
        this.rsni = rsni;
        this.rcpi = rcpi;
        // The cast keeps only the low 32 bits of duration.
        this.packetDuration = (int)duration;
    }

    public final long getUnsignedPacketDuration() {
        // Masking after widening undoes the sign; for example a stored -1 reads as 4294967295.
        return (long) packetDuration & 0xFFFFFFFFL;
    }

    @Override
    public FlowRecord2 read(ByteBuffer buffer, int id, PersistentLoader<FlowRecord2> loader) throws BufferUnderflowException {
        // The id is checked only when assertions are on.
        assert id == FIELD_ID : "Ext80211RxFlowRecord.loadFrom: unknown classID " + id;
        Ext80211RxFlowRecord record = new Ext80211RxFlowRecord();
        // The fields are read in exactly the order write emits them; changing one side alone
        // breaks stored data.
        record.ssid = StringIo.readString(buffer);
        record.bssid = new MacAddress(buffer);
        record.version = buffer.getInt();
        record.channel = buffer.get();
        record.speed = buffer.getLong();
        record.rsni = buffer.getInt();
        record.rcpi = buffer.getInt();
        record.packetDuration = buffer.getInt();
        return record;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // Class id first, then the fields; bssid must be non-null because writeTo is called on it.
        PersistentLoader.writeId(output, this);
        StringIo.writeString(output, ssid);
        bssid.writeTo(output);
        output.writeInt(version);
        output.writeByte(channel);
        output.writeLong(speed);
        output.writeInt(rsni);
        output.writeInt(rcpi);
        output.writeInt(packetDuration);
    }

    @Override
    public int classId() {
        return FIELD_ID;
    }

    @Override
    Object getCounter(SFlowField attribute) {
        switch (attribute) {
            case ieee80211SSID:
            case ieee80211RxSSID:
                // An empty SSID maps to the shared placeholder; ssid must be non-null here.
                return ssid.length() > 0 ? ssid : UNKNOWN_SSID;
            case ieee80211BSSID:
            case ieee80211RxBSSID:
                return bssid;
            case ieee80211Version:
            case ieee80211RxVersion:
                return Ieee80211Version.nameOf(version);
            case ieee80211Duration:
            case ieee80211RxDuration:
                return getUnsignedPacketDuration();
            case ieee80211Channel:
            case ieee80211RxChannel:
                // Masks off the sign so, for example, a stored byte of -91 reads as channel 165.
                return channel & 0xff;
            case ieee80211Speed:
            case ieee80211RxSpeed:
                return speed;
            case ieee80211RSNI:
                return rsni;
            case ieee80211RCPI:
                return rcpi;
            default:
                // Attributes this record does not carry return the shared marker instead of a
                // value.
                return OPAQUE_MARKER;
        }
    }

    @Override
    public Set<SFlowField> counterTypes() {
        return SUPPORTED_ATTRIBUTES;
    }

    @Override
    boolean isExpanded() {
        return true;
    }

    @Override
    boolean filter(Set<SFlowField> interestedIn, Filterable filter, boolean perPacket, AbstractFlowRecord record) {
        // Non-per-packet queries are never claimed here.
        if (perPacket) {
            /*
             * An interval of -1 matches any source interface.
             */
            long iFindex = filter.getInterval();
            if (iFindex == -1 || (iFindex == record.getSrcIfIndex())) {
                // Removes every supported attribute from the request and returns true only if at
                // least one of them had been asked for.
                return interestedIn.removeAll(SUPPORTED_ATTRIBUTES);
            } else {
                /*
                 * Not interested.
                 */
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Ext80211RxFlowRecord) {
            Ext80211RxFlowRecord other = (Ext80211RxFlowRecord) obj;
            // SSID and BSSID are compared null-safely; the rest must match exactly.
            return ((ssid != null ? ssid.equals(other.ssid) : other.ssid == null) &&
                    (bssid != null ? bssid.equals(other.bssid) : other.bssid == null) &&
                    (version == other.version) &&
                    (channel == other.channel) &&
                    (speed == other.speed) &&
                    (rsni == other.rsni) &&
                    (rcpi == other.rcpi) &&
                    (packetDuration == other.packetDuration));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of speed; equal records still hash alike, since
        // equals compares every field used here.
        return (ssid != null ? ssid.hashCode() : 0) ^  (bssid != null ? bssid.hashCode() : 0) ^
               version ^ (int) channel ^ (int) speed ^ rcpi ^ rsni ^ packetDuration;
    }

    @Override
    public StringBuilder appendTo(StringBuilder description) {
        // Prints raw stored values: the numeric version code, the signed channel byte and the
        // signed duration, not the forms getCounter returns.
        description.append("Extended 802.11 RX");
        description.append('(').append("SSID").append(" = \"").append(ssid).append('"');
        description.append(", ").append("bssid").append(" = ").append(bssid);
        description.append(", ").append("version").append(" = ").append(version);
        description.append(", ").append("channel").append(" = ").append(channel);
        description.append(", ").append("speed").append(" = ").append(speed);
        description.append(", ").append("RSNI").append(" = ").append(rsni);
        description.append(", ").append("RCPI").append(" = ").append(rcpi);
        description.append(", ").append("packet duration").append(" = ").append(packetDuration);
        description.append(')');
        return description;
    }
}
