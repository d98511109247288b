/*
 * Lists every timeseries value field the query layer understands, and lets each one act as a value
 * expression. Each constant carries a wire name, a traffic direction and a unit descriptor, all
 * fixed when the constant is built. After the constants are built, a static map is filled from
 * wire name to constant, and fromWireName resolves external names through it. The expression
 * methods give the same fixed answers for every constant. The exceptions are getFlags, which adds
 * numSamples when the unit is a mean, and getScale, which takes its decimal count from the unit.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.ValueUnit.BaseUnit;
import com.elbenia.sflowtrend.database.query.function.AccumulatorFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Supported timeseries values
 * 
 */
public enum ValueField implements ValueExpression {
	
	/**
	 * Each constant is given (wire name, direction, base unit), and the wire name may differ from
	 * the constant name: broadcastsIn is stored and looked up as "ifInBroadcasts", so
	 * fromWireName("broadcastsIn") returns null.
	 */
	broadcastsIn("ifInBroadcasts", Direction.ingress, BaseUnit.frames),
	broadcastsOut("ifOutBroadcasts", Direction.egress, BaseUnit.frames),
	bytesFromServer("bytesFromServer", Direction.egress, BaseUnit.bytes),
	bytesIn("bytesIn", Direction.ingress, BaseUnit.bytes),
	bytesOut("bytesOut", Direction.egress, BaseUnit.bytes),
	bytesRead("bytesRead", Direction.nonDirectional, BaseUnit.bytes),
    bytesToServer("bytesToServer", Direction.ingress, BaseUnit.bytes),
	bytesTotal("bytesTotal", Direction.nonDirectional, BaseUnit.bytes),
	bytesWritten("bytesWritten", Direction.nonDirectional, BaseUnit.bytes),
	contexts("contexts", Direction.nonDirectional, BaseUnit.count),
	cpuIdle("cpuIdle", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuIdleUtil("cpuIdleUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuIntr("cpuIntr", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuIntrUtil("cpuIntrUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuNice("cpuNice", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuNiceUtil("cpuNiceUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuNum("cpuNum", Direction.nonDirectional, BaseUnit.countGauge),
	cpuSoftIntr("cpuSoftIntr", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuSoftIntrUtil("cpuSoftIntrUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuSpeed("cpuSpeed", Direction.nonDirectional, BaseUnit.megahertz),
	cpuSystem("cpuSystem", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuSystemUtil("cpuSystemUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuTotal("cpuTotal", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuUser("cpuUser", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuUserUtil("cpuUserUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuUtil("cpuUtil", Direction.nonDirectional, BaseUnit.percent),
	cpuWIO("cpuWIO", Direction.nonDirectional, BaseUnit.milliseconds),
	cpuWIOUtil("cpuWIOUtil", Direction.nonDirectional, BaseUnit.percent),
	/**
	 * Discard and error counters are keyed by their interface-counter wire names ("ifInDiscards",
	 * "ifOutErrors"). The combined errors-and-discards pair is a separate field with its own wire
	 * name, not something derived from the two.
	 */
	discardsIn("ifInDiscards", Direction.ingress, BaseUnit.frames),
	discardsOut("ifOutDiscards", Direction.egress, BaseUnit.frames),
	diskFree("diskFree", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	diskFreeUtil("diskFreeUtil", Direction.nonDirectional, BaseUnit.percent),
	diskReads("diskReads", Direction.nonDirectional, BaseUnit.count),
	diskTotal("diskTotal", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	diskUsed("diskUsed", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	diskUsedUtil("diskUsedUtil", Direction.nonDirectional, BaseUnit.percent),
	diskWrites("diskWrites", Direction.nonDirectional, BaseUnit.count),
	errorsIn("ifInErrors", Direction.ingress, BaseUnit.frames),
	errorsOut("ifOutErrors", Direction.egress, BaseUnit.frames),
	errorsAndDiscardsIn("ifInErrorsAndDiscards", Direction.ingress, BaseUnit.frames),
	errorsAndDiscardsOut("ifOutErrorsAndDiscards", Direction.egress, BaseUnit.frames),
	framesFromServer("framesFromServer", Direction.egress, BaseUnit.frames),
	framesIn("framesIn", Direction.ingress, BaseUnit.frames),
	framesOut("framesOut", Direction.egress, BaseUnit.frames),
    framesToServer("framesToServer", Direction.ingress, BaseUnit.frames),
	framesTotal("framesTotal", Direction.nonDirectional, BaseUnit.frames),
	hostBytesIn("hostBytesIn", Direction.ingress, BaseUnit.bytes),
	hostDropsIn("hostDropsIn", Direction.ingress, BaseUnit.frames),
	hostErrorsIn("hostErrorsIn", Direction.ingress, BaseUnit.frames),
	hostPacketsIn("hostPacketsIn", Direction.ingress, BaseUnit.frames),
	hostBytesOut("hostBytesOut", Direction.egress, BaseUnit.bytes),
	hostDropsOut("hostDropsOut", Direction.egress, BaseUnit.frames),
	hostErrorsOut("hostErrorsOut", Direction.egress, BaseUnit.frames),
	hostPacketsOut("hostPacketsOut", Direction.egress, BaseUnit.frames),
	httpDuration("httpDuration", Direction.nonDirectional, BaseUnit.microseconds),
    /**
     * The HTTP method and status counters use BaseUnit.frames, so their scale and their mean-unit
     * handling in getFlags follow whatever the frames unit reports.
     */
    httpMethodOptionCount("httpMethodOptionCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodGetCount("httpMethodGetCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodHeadCount("httpMethodHeadCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodPostCount("httpMethodPostCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodPutCount("httpMethodPutCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodDeleteCount("httpMethodDeleteCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodTraceCount("httpMethodTraceCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodConnectCount("httpMethodConnectCount", Direction.nonDirectional, BaseUnit.frames),
    httpMethodOtherCount("httpMethodOtherCount", Direction.nonDirectional, BaseUnit.frames),
	httpRequestBytes("httpRequestBytes", Direction.ingress, BaseUnit.bytes),
	httpResponseBytes("httpResponseBytes", Direction.egress, BaseUnit.bytes),
	httpTotalBytes("httpTotalBytes", Direction.nonDirectional, BaseUnit.bytes),
    httpStatus1xxCount("httpStatus1xxCount", Direction.nonDirectional, BaseUnit.frames),
    httpStatus2xxCount("httpStatus2xxCount", Direction.nonDirectional, BaseUnit.frames),
    httpStatus3xxCount("httpStatus3xxCount", Direction.nonDirectional, BaseUnit.frames),
    httpStatus4xxCount("httpStatus4xxCount", Direction.nonDirectional, BaseUnit.frames),
    httpStatus5xxCount("httpStatus5xxCount", Direction.nonDirectional, BaseUnit.frames),
    httpStatusOtherCount("httpStatusOtherCount", Direction.nonDirectional, BaseUnit.frames),
	/**
	 * Every ieee80211 constant has a wire name beginning with "wifi". For example,
	 * fromWireName("wifiAckFailures") yields ieee80211AckFailure, and the label resource must be
	 * keyed by that "wifi" name.
	 */
	ieee80211AckFailure("wifiAckFailures", Direction.ingress, BaseUnit.frames),
	ieee80211AirUtilIn("wifiAirUtilizationIn", Direction.ingress, BaseUnit.percent),
	ieee80211AirUtilOut("wifiAirUtilizationOut", Direction.egress, BaseUnit.percent),
	ieee80211AirUtilTotal("wifiAirUtilizationTotal", Direction.nonDirectional, BaseUnit.percent),
	ieee80211AssociatedStations("wifiAssociated", Direction.nonDirectional, BaseUnit.countGauge),
	ieee80211ElapsedTime("wifiElapsedTime", Direction.nonDirectional, BaseUnit.milliseconds),
	ieee80211Failed("wifiFailures", Direction.egress, BaseUnit.frames),
	ieee80211FCSErrors("wifiFCSErrors", Direction.ingress, BaseUnit.frames),
	ieee80211FrameDuplicates("wifiDuplicates", Direction.ingress, BaseUnit.frames),
	ieee80211MultipleRetries("wifiMultiRetries", Direction.egress, BaseUnit.frames),
	ieee80211OnChannelBusyTime("wifiOnChannelBusyTime", Direction.nonDirectional, BaseUnit.milliseconds),
	ieee80211OnChannelTime("wifiOnChannelTime", Direction.nonDirectional, BaseUnit.milliseconds),
	ieee80211QoSCFPollsLost("wifiQoSCFLost", Direction.egress, BaseUnit.frames),
	ieee80211QoSCFPollsReceived("wifiQoSCFRx", Direction.ingress, BaseUnit.frames),
	ieee80211QoSCFPollsUnusable("wifiQoSCFUnusable", Direction.ingress, BaseUnit.frames),
	ieee80211QoSCFPollsUnused("wifiQoSCFUnused", Direction.ingress, BaseUnit.frames),
	ieee80211QoSDiscards("wifiQoSDiscards", Direction.ingress, BaseUnit.frames),
	ieee80211ReceivedFragments("wifiRxFragments", Direction.ingress, BaseUnit.frames),
	ieee80211ReceivedMulticasts("wifiRxMulticasts", Direction.ingress, BaseUnit.frames),
	ieee80211Retries("wifiRetries", Direction.egress, BaseUnit.frames),
	ieee80211RTSFailures("wifiRTSFailures", Direction.egress, BaseUnit.frames),
	ieee80211RTSSuccesses("wifiRTSSuccesses", Direction.egress, BaseUnit.frames),
	ieee80211TransmittedFragments("wifiTxFragments", Direction.egress, BaseUnit.frames),
	ieee80211TransmittedFrames("wifiTxFrames", Direction.egress, BaseUnit.frames),
	ieee80211TransmittedMulticasts("wifiTxMulticasts", Direction.egress, BaseUnit.frames),
	ieee80211WEPUndecryptables("wifiWEPUndecryptable", Direction.ingress, BaseUnit.frames),
	/**
	 * These interface attributes use dedicated units (direction, ifIndex, status, ifType) rather
	 * than a traffic unit, so their scale comes from those units' decimal counts.
	 */
	ifDirection("ifDirection", Direction.nonDirectional, BaseUnit.direction),
	ifIndex("ifIndex", Direction.nonDirectional, BaseUnit.ifIndex),
	ifSpeed("ifSpeed", Direction.nonDirectional, BaseUnit.bitsPerSecond),
	ifStatus("ifStatus", Direction.nonDirectional, BaseUnit.status),
	ifType("ifType", Direction.nonDirectional, BaseUnit.ifType),
	interrupts("interrupts", Direction.nonDirectional, BaseUnit.count),
	
	/**
	 * The three load averages share BaseUnit.loadAverage, so whether getFlags pairs them with
	 * numSamples depends only on that unit's isMean answer.
	 */
	loadOne("loadOne", Direction.nonDirectional, BaseUnit.loadAverage),
	loadFive("loadFive", Direction.nonDirectional, BaseUnit.loadAverage),
	loadFifteen("loadFifteen", Direction.nonDirectional, BaseUnit.loadAverage),
	memoryBuffers("memoryBuffers", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memoryBuffersUtil("memoryBuffersUtil", Direction.nonDirectional, BaseUnit.percent),
	memoryCache("memoryCache", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memoryCacheUtil("memoryCacheUtil", Direction.nonDirectional, BaseUnit.percent),
	memoryFree("memoryFree", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memoryFreeUtil("memoryFreeUtil", Direction.nonDirectional, BaseUnit.percent),
	memoryShared("memoryShared", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memorySharedUtil("memorySharedUtil", Direction.nonDirectional, BaseUnit.percent),
	memoryTotal("memoryTotal", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memoryUsed("memoryUsed", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memoryUsedUtil("memoryUsedUtil", Direction.nonDirectional, BaseUnit.percent),
	memoryUsedTotal("memoryUsedTotal", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	memoryUsedTotalUtil("memoryUsedTotalUtil", Direction.nonDirectional, BaseUnit.percent),
	multicastsIn("ifInMulticasts", Direction.ingress, BaseUnit.frames),
	multicastsOut("ifOutMulticasts", Direction.egress, BaseUnit.frames),
	/**
	 * numSamples is the field that getFlags adds beside any field with a mean unit. Because the
	 * result is an EnumSet, asking numSamples for its own flags never yields a duplicate.
	 */
	numSamples("numSamples", Direction.nonDirectional, BaseUnit.samples),
	octetsIn("ifInOctets", Direction.ingress, BaseUnit.bytes),
	octetsOut("ifOutOctets", Direction.egress, BaseUnit.bytes),
	pageIn("pageIn", Direction.nonDirectional, BaseUnit.pages),
	pageOut("pageOut", Direction.nonDirectional, BaseUnit.pages),
	partitionMaxUsed("partitionMaxUsed", Direction.nonDirectional, BaseUnit.percent),
	procRun("procRun", Direction.nonDirectional, BaseUnit.countGauge),
	procTotal("procTotal", Direction.nonDirectional, BaseUnit.countGauge),
	promiscuousMode("ifPromiscuousMode", Direction.nonDirectional, BaseUnit.booleanUnit),
	readTime("readTime", Direction.nonDirectional, BaseUnit.milliseconds),
	swapFree("swapFree", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	swapFreeUtil("swapFreeUtil", Direction.nonDirectional, BaseUnit.percent),
	swapIn("swapIn", Direction.nonDirectional, BaseUnit.pages),
	swapOut("swapOut", Direction.nonDirectional, BaseUnit.pages),
	swapTotal("swapTotal", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	swapUsed("swapUsed", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	swapUsedUtil("swapUsedUtil", Direction.nonDirectional, BaseUnit.percent),
	synAckCount("synAckCount", Direction.nonDirectional, BaseUnit.frames),
	synCount("synCount", Direction.nonDirectional, BaseUnit.frames),
	unicastsIn("ifInUcasts", Direction.ingress, BaseUnit.frames),
	unicastsOut("ifOutUcasts", Direction.egress, BaseUnit.frames),
	unknownProtocols("ifUnknownProtos", Direction.ingress, BaseUnit.frames),
	uptime("uptime", Direction.nonDirectional, BaseUnit.seconds),
    utilIn("utilizationIn", Direction.ingress, BaseUnit.percent),
    utilOut("utilizationOut", Direction.egress, BaseUnit.percent),

	/**
	 * All virtual-node and virtual-domain fields are nonDirectional, including the Rx/Tx network
	 * counters, so getDirection cannot separate vNetRxBytes from vNetTxBytes.
	 */
	vNodeCpuNum("vNodeCpuNum", Direction.nonDirectional, BaseUnit.countGauge),
	vNodeCpuSpeed("vNodeCpuSpeed", Direction.nonDirectional, BaseUnit.megahertz),
    virtualDomains("virtualDomains", Direction.nonDirectional, BaseUnit.countGauge),
	vCpuNum("vCpuNum", Direction.nonDirectional, BaseUnit.countGauge),
	vCpuTime("vCpuTime", Direction.nonDirectional, BaseUnit.milliseconds),
	vCpuTimeUtil("vCpuTimeUtil", Direction.nonDirectional, BaseUnit.percent),
	vDiskAlloc("vDiskAlloc", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vDiskAllocUtil("vDiskAllocUtil", Direction.nonDirectional, BaseUnit.percent),
	vDiskAvail("vDiskAvail", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vDiskAvailUtil("vDiskAvailUtil", Direction.nonDirectional, BaseUnit.percent),
	vDiskCapacity("vDiskCapacity", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vDiskErrors("vDiskErrors", Direction.nonDirectional, BaseUnit.count),
	vDiskReadReqs("vDiskReadReqs", Direction.nonDirectional, BaseUnit.count),
	vDiskReadBytes("vDiskReadBytes", Direction.nonDirectional, BaseUnit.bytes),
	vDiskWriteReqs("vDiskWriteReqs", Direction.nonDirectional, BaseUnit.count),
	vDiskWriteBytes("vDiskWriteBytes", Direction.nonDirectional, BaseUnit.bytes),
	vMemoryMax("vMemoryMax", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vMemory("vMemory", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vMemoryFree("vMemoryFree", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vMemoryFreeUtil("vMemoryFreeUtil", Direction.nonDirectional, BaseUnit.percent),
	vMemoryUtil("vMemoryUtil", Direction.nonDirectional, BaseUnit.percent),
	vNetRxBytes("vNetRxBytes", Direction.nonDirectional, BaseUnit.bytes),
	vNetRxPackets("vNetRxPackets", Direction.nonDirectional, BaseUnit.frames),
	vNetRxErrors("vNetRxErrors", Direction.nonDirectional, BaseUnit.frames),
	vNetRxDrops("vNetRxDrops", Direction.nonDirectional, BaseUnit.frames),
	vNetTxBytes("vNetTxBytes", Direction.nonDirectional, BaseUnit.bytes),
	vNetTxPackets("vNetTxPackets", Direction.nonDirectional, BaseUnit.frames),
	vNetTxErrors("vNetTxErrors", Direction.nonDirectional, BaseUnit.frames),
	vNetTxDrops("vNetTxDrops", Direction.nonDirectional, BaseUnit.frames),
	vNodeMemFree("vNodeMemFree", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vNodeMemFreeUtil("vNodeMemFreeUtil", Direction.nonDirectional, BaseUnit.percent),
	vNodeMemTotal("vNodeMemTotal", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vNodeMemUsed("vNodeMemUsed", Direction.nonDirectional, BaseUnit.storageBytesGauge),
	vNodeMemUsedUtil("vNodeMemUsedUtil", Direction.nonDirectional, BaseUnit.percent),
	vState("vState", Direction.nonDirectional, BaseUnit.domainState),

	writeTime("writeTime", Direction.nonDirectional, BaseUnit.milliseconds),

    /**
     * The semicolon after this constant ends the constant list. Anything added after it becomes an
     * ordinary member, not a constant.
     */
    deprecatedOsName("deprecatedOsName", Direction.nonDirectional, BaseUnit.osName),
    deprecatedMachineType("deprecatedMachineType", Direction.nonDirectional, BaseUnit.machineType);

	/**
	 * Directions are given relative to the measured entity. Fields that count both ways or have no
	 * direction use nonDirectional.
	 */
	public enum Direction {
		ingress,
		egress,
		nonDirectional
	}

	/**
	 * Resource bundle that getShortLabel reads localized texts from, keyed by wire name.
	 */
	public static final ServerResource labels = ServerResource.valueFieldLabel;
	public static final String id = "ValueField";

	/**
	 * Filled once during class initialization and only read afterwards, through fromWireName.
	 */
	private static final Map<String,ValueField> byWireName;
	
	static {
		// Java builds all enum constants before running this block, so getName already returns
		// each wire name here. If two constants ever shared a wire name, the one declared later
		// would overwrite the earlier entry.
		byWireName = new HashMap<String,ValueField>();
		for(ValueField field : ValueField.values()) {
			byWireName.put(field.getName(), field);
		}
	}

	/**
	 * EnumSet.copyOf throws IllegalArgumentException for an empty collection because it cannot
	 * infer the enum type, so the empty case goes to noneOf instead. For example, enumSetOf()
	 * gives an empty set, and enumSetOf(bytesIn, bytesIn) gives {bytesIn}.
	 */
	public static EnumSet<ValueField> enumSetOf(ValueField...values) {
		if(values.length > 0) {
			return EnumSet.copyOf(Arrays.asList(values));
		} else {
			return EnumSet.noneOf(ValueField.class);
		}
	}

	/**
	 * Set only by the constructor, so each constant keeps its wire name, direction and unit for
	 * the life of the program.
	 */
	private String wireName;
	private Direction direction;
	private ValueUnit descriptor;
	/**
	 * A single immutable empty set is shared by every constant, so callers of getSources cannot
	 * add to it.
	 */
	private static final Set<AccumulatorFunction> aliases = Collections.emptySet();

	/**
	 * Each constant wraps its BaseUnit in its own ValueUnit, which getUnit, getScale and getFlags
	 * all read later.
	 */
	private ValueField(final String name, final Direction direction, final BaseUnit unit) {
		this.wireName = name;
		this.direction = direction;
		this.descriptor = new ValueUnit(unit);
	}

	/**
	 * The value returned here is also the key used by byWireName, so name lookups and this method
	 * always agree.
	 */
	@Override
	public String getName() {
		return wireName;
	}

    /**
     * Returns the wire name unchanged for every locale. Only getShortLabel goes through the label
     * resource.
     */
    @Override
    public String getLabel(final Locale locale) {
        return wireName;
    }

    /**
     * The wire name, not the constant name, is the resource key. For example, the short label for
     * ieee80211AckFailure is looked up under "wifiAckFailures".
     */
    @Override
	public String getShortLabel(final Locale locale) {
        return labels.formatKey(locale, wireName);
    }

	/**
	 * Look up a ValueField by its wire name; null if there is none.
	 */
	public static ValueField fromWireName(final String wireName) {
		// The match is exact and case-sensitive. For example, "ifinoctets" returns null, while
		// "ifInOctets" returns octetsIn.
		return byWireName.get(wireName);
	}

	/**
	 * The fixed answers below describe a plain stored field. It is aggregate, and it is not a
	 * summary, a cumulative counter, a rate, a function or a long value. This holds for every
	 * constant, whatever its unit.
	 */
	@Override
    public boolean isSummary() { return false; }

	@Override
    public boolean isAggregate() { return true; }

    @Override
    public boolean isCumulative() { return false; }

    @Override
    public boolean isRate() { return false; }
    
    @Override
    public boolean isFunction() { return false; }

	@Override
	public boolean isLongValued() { return false; }

	/**
	 * A new empty set is created on each call, so a caller that modifies it affects no other
	 * caller.
	 */
	@Override
	public Set<SFlowField> getKeys() { return EnumSet.noneOf(SFlowField.class); }

    /**
     * Builds a new set on each call. For a field whose base unit reports isMean, the result is
     * {field, numSamples}, presumably so the sample count is available when the mean is computed.
     * Otherwise the result is just {field}.
     */
    @Override
    public Set<ValueField> getFlags() {
		EnumSet<ValueField> flags = EnumSet.of(this);
        if(this.getUnit().getBaseUnit().isMean()) {
        	flags.add(ValueField.numSamples);
		}
		return flags;
	}

    /**
     * Returns the same shared empty set for every constant, so no constant has accumulator
     * sources.
     */
    @Override
    public Set<AccumulatorFunction> getSources() {
    	return ValueField.aliases;
	}

	/**
	 * The direction is fixed at declaration. For example, bytesToServer is ingress and
	 * bytesFromServer is egress.
	 */
	public final Direction getDirection() { return direction; }

	/**
	 * Every caller gets the same ValueUnit instance that the constructor created for this
	 * constant.
	 */
	@Override
	public ValueUnit getUnit() { return descriptor; }

	/**
	 * The scale is the decimal count of the base unit, so all fields sharing a base unit, such as
	 * every percent field, report the same scale.
	 */
	@Override
	public int getScale() { return descriptor.getBaseUnit().getDecimals(); }

}
