package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdEventFactory;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.StringIo;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Utility class for storing interface information.
 *
 */
class InterfaceInfo {
    /**
     * ifType used when the stored record has no ifType field (addifType false).
     */
    private static final int DEFAULT_IF_TYPE = 6;
    //  Descriptor for events raised on this interface.
    private ThresholdEventFactory source;

    //  Interface attributes.
    private long speed;
    private int ifType;
    private String ifName = "";
    private String ifAlias = "";

    //  Any IF_COUNTERS thresholds applying to this interface.
    private IfCountersThreshold extra;

    //  Statistics describe the throughput for this interface.  Calls to
    //  {@link #fillStats} update these statistic accumulators.
    private MagnitudeSet stats = new MagnitudeSet();
    private String ifDescr = "";

    /**
     * Create an interface information record.
     *
     * @param address the address of the agent owning this interface.
     * @param ifIndex the interface index, unique within the scope of
     * each agent.
     * @param speed the speed of the interface, in bits per second.
     */
    InterfaceInfo(final NetworkAddress address, final long ifIndex,
            final long speed, final int ifType, final String ifName,
            final String ifAlias) {
        this.source = new ThresholdEventFactory(address, ifIndex);
        this.speed = speed;
        this.ifType = ifType;
        // Null names and aliases are stored as "" so that getters and nameOrDefault never see null
        // from this constructor.
        setIfName(ifName);
        setIfAlias(ifAlias);
    }

    /**
     * Reads fields in a fixed order: speed, then ifType if addifType, then ifDescr if
     * harnessExtras, then the threshold. write always emits ifType and ifDescr, so data it
     * produced must be read with both flags true or the threshold is read from the wrong offset.
     */
    InterfaceInfo(final NetworkAddress address,
            final long ifIndex, final ByteBuffer bb,
            final boolean addifType, final boolean harnessExtras)
            throws IllegalClassIDException {
        source = new ThresholdEventFactory(address, ifIndex);
        this.speed = bb.getLong();
        if (addifType) {
            this.ifType = bb.getInt();
        } else {
            this.ifType = DEFAULT_IF_TYPE;
        }
        if (harnessExtras) {
            this.ifDescr = StringIo.readString(bb);
        }
        // The threshold is read last, after the optional fields, matching the order in write.
        this.extra = IfCountersThreshold.read(bb);
    }

    /**
     * Sets the speed for this interface.
     *
     * @param speed the speed, in bits per second.
     */
    void setSpeed(final long speed) {
        this.speed = speed;
    }

    /**
     * Returns the speed for this interface, in bits per second.
     *
     * @return the speed.
     */
    final long getSpeed() {
        return speed;
    }

    void setIfType(final int ifType) {
        this.ifType = ifType;
    }

    final int getIfType() {
        return ifType;
    }

    void setIfName(final String ifName) {
        if (ifName == null) {
            this.ifName = "";
        } else {
            this.ifName = ifName;
        }
    }

    /**
     * @return the ifName
     */
    final String getIfName() {
        return ifName;
    }

    void setIfAlias(final String ifAlias) {
        if (ifAlias == null) {
            this.ifAlias = "";
        } else {
            this.ifAlias = ifAlias;
        }
    }

    /**
     * @return the ifAlias
     */
    final String getIfAlias() {
        return ifAlias;
    }

    final void setIfDescr(final String ifDescr) {
        this.ifDescr = ifDescr;
    }

    final String getIfDescr() {
        return ifDescr;
    }

    /**
     * Adds counters to the statistics maintained for this interface.
     *
     * @param minute the minute containing the update time.
     * @param counters the interface counters.
     * @return a {@link MagnitudeSet} reflecting the most recent IF_COUNTERS
     * update to be applied to the agent's interface table.
     */
    final MagnitudeSet fillStats(final MinuteDate minute,
            final CounterRecord counters, final IfCountersThreshold lt,
            final List<Event> prioq) {
        // A threshold attached to this interface overrides the one passed in by the caller.
        IfCountersThreshold threshold = lt;
        if (this.extra != null) {
            threshold = this.extra;
        }
        // The same MagnitudeSet is updated in place and returned, so callers share this
        // interface's accumulators rather than getting a snapshot.
        stats.update(this.source, minute, counters, threshold, prioq);
        return stats;
    }

    /**
     * Returns statistics for the most recent IF_COUNTERS
     * update to be applied to the agent's interface table.
     *
     * @return the reflected {@link MagnitudeSet}.
     */
    final MagnitudeSet getStats() {
        return stats;
    }

    //  Falls back to the VM name derived from ifDescr when the name is empty.
    private final String nameOrDefault(final String name) {
        // A non-empty name is returned as is. An empty name is kept only when ifDescr gives
        // nothing to derive from. A null name always goes to the extractor, even when ifDescr is
        // null or empty.
        if (name != null && (!name.isEmpty() || ifDescr == null || ifDescr.isEmpty())) {
            return name;
        }
        return ServerResource.interfaceVmName.format(ifDescr);
    }

    final void addRecord(List<ThresholdEntry> ents,
            final NetworkAddress addr, final long ifIndex,
            final boolean ifaliasVm, final boolean ifdescrVm) {
        // With ifaliasVm set, only interfaces that carry their own threshold produce an entry.
        // Otherwise every interface does.
        if (!ifaliasVm || extra != null) {
            ents.add(new ThresholdEntry(addr, ifIndex,
                    nameOrDefault(ifName), nameOrDefault(ifAlias), speed, stats, ifdescrVm));
        }
    }

    final IfCountersThreshold getExtra() {
        return extra;
    }

    final void setExtra(IfCountersThreshold extra) {
        this.extra = extra;
    }

    /**
     * Writes this object to a DataOutput.
     *
     * @param os the DataOutput for the stream to be written.
     * @throws IOException if a write cannot be completed.
     */
    void write(final DataOutput os)
            throws IOException {
        // The field order must match the ByteBuffer constructor: speed, ifType, ifDescr, then the
        // threshold.
        os.writeLong(speed);
        os.writeInt(ifType);
        StringIo.writeString(os, ifDescr);

        IfCountersThreshold.write(this.extra, os);
    }

    @Override
    public String toString() {
        return "speed = " + speed + "bps, ifType = " + ifType;
    }
}
