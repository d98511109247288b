/*
 * Builds, for every report type, a descriptor naming the key columns and the counter groups its
 * query reads, and when run prints the whole set as JSON. Static tables of label pairs, time
 * fields and CounterSpec.CounterGroup arrays are made once at class load. keyFieldsFor picks the
 * key fields, countersFor picks counter groups per unit, and labelsFor picks the pair of series
 * labels; countersByMeasure joins the last two into one map per unit. queryDescriptors calls these
 * twice per report type, with succinctDimension false and then true, and packs the results into a
 * CounterReader.QueryDescriptor.
 */
package com.elbenia.sflowtrend.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.CounterReader;
import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.FieldKey;
import com.elbenia.sflowtrend.database.FunctionExpression;
import com.elbenia.sflowtrend.database.filter.fields.AgentInterfaceField;
import com.elbenia.sflowtrend.database.filter.fields.CombinedCounter;
import com.elbenia.sflowtrend.database.filter.fields.Column;
import com.elbenia.sflowtrend.database.filter.fields.CountryKeyField;
import com.elbenia.sflowtrend.database.filter.fields.CounterWrapper;
import com.elbenia.sflowtrend.database.filter.fields.DataField;
import com.elbenia.sflowtrend.database.filter.fields.FormatTimeField;
import com.elbenia.sflowtrend.database.filter.fields.Iso8601TimeField;
import com.elbenia.sflowtrend.database.filter.fields.KeyedCounter;
import com.elbenia.sflowtrend.database.filter.fields.QueryFieldException;
import com.elbenia.sflowtrend.database.filter.fields.ScaledCounter;
import com.elbenia.sflowtrend.database.filter.fields.SrcAddrKeyField;
import com.elbenia.sflowtrend.database.filter.fields.SrcSwitchKeyField;
import com.elbenia.sflowtrend.database.filter.fields.SwitchInterfaceField;
import com.elbenia.sflowtrend.database.filter.fields.TimestampField;

import java.io.IOException;
import java.util.EnumMap;

/**
 * mapping from anticipated queries to appropriate counters/keys etc.
 */
public class PredefinedQuery {
    /**
     * Localised labels for derived counters, looked up in CounterType.labelBundle by key. All but
     * httpDurationKey use literal keys; httpDurationKey takes its key from
     * CounterType.httpDuration, so it follows that constant if its key changes. They are handed to
     * ScaledCounter and KeyedCounter below as the display names of the values those counters
     * produce.
     */
    private static final LocalisedString
    bitsInKey =             LocalisedString.of(CounterType.labelBundle, "bitsIn"),
    bitsOutKey =            LocalisedString.of(CounterType.labelBundle, "bitsOut"),
    bitsTotalKey =          LocalisedString.of(CounterType.labelBundle, "bitsTotal"),
    bitsToServerKey =       LocalisedString.of(CounterType.labelBundle, "bitsToServer"),
    bitsFromServerKey =     LocalisedString.of(CounterType.labelBundle, "bitsFromServer"),
    countDestinationsKey =  LocalisedString.of(CounterType.labelBundle, "count.destinations"),
    countSourcesKey =       LocalisedString.of(CounterType.labelBundle, "count.sources"),
    countPairsKey =         LocalisedString.of(CounterType.labelBundle, "count.pairs"),
    httpDurationKey =       LocalisedString.of(CounterType.labelBundle, CounterType.httpDuration.getLabelKey());

    /**
     * Pairs of short labels for the two directions of a counter group. labelsFor returns one of
     * these, and countersByMeasure turns first() and second() into the two LocalisedStrings of a
     * QueryCounterSpec. No other code in this class reads them, so a pair added here has no effect
     * until labelsFor returns it.
     */
    private static final Pair<ServerResource, ServerResource>
    ingressEgressLabels =       new Pair<ServerResource, ServerResource>(ServerResource.shortLabelIngress, ServerResource.shortLabelEgress),
    receiveTransmitLabels =     new Pair<ServerResource, ServerResource>(ServerResource.shortLabelReceive, ServerResource.shortLabelTransmit),
    toFromServerLabels =        new Pair<ServerResource, ServerResource>(ServerResource.shortLabelToServer, ServerResource.shortLabelFromServer),
    readWriteLabels =           new Pair<ServerResource, ServerResource>(ServerResource.shortLabelRead, ServerResource.shortLabelWrite),
    hostInOutLabels =           new Pair<ServerResource, ServerResource>(ServerResource.shortLabelHostIn, ServerResource.shortLabelHostOut),
    requestResponseLabels =     new Pair<ServerResource, ServerResource>(ServerResource.shortLabelRequest, ServerResource.shortLabelResponse);

    /**
     * The three time columns carried by every descriptor. All are built on FunctionExpression.time
     * and differ only in field class and label key; queryDescriptors passes these same three
     * instances to each report type, so they are shared rather than built per report.
     */
    private static final DataField
    timestampField =            new TimestampField(LocalisedString.of(FunctionExpression.labelBundle, "timestamp"), FunctionExpression.time),
    formatTimeField =           new FormatTimeField(LocalisedString.of(FunctionExpression.labelBundle, "formatTime"), FunctionExpression.time),
    iso8601TimeField =          new Iso8601TimeField(LocalisedString.of(FunctionExpression.labelBundle, "iso8601FormatTime"), FunctionExpression.time);

    /**
     * Interface counter groups that countersFor picks for counters and countersSwitch. Each
     * CounterGroup is one row of the report; where two counters are given, they line up with the
     * two labels of ingressEgressLabels. The bits group wraps octet counters in ScaledCounter with
     * factor 8, the number of bits in an octet. allCounters repeats the octets and packet groups
     * as fresh instances instead of referring to the arrays above, so a change to one list is not
     * seen in the other.
     */
    private static final CounterSpec.CounterGroup
            octetsCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(new ScaledCounter(bitsInKey, CounterType.octetsIn, 8)),
                            new CounterWrapper(new ScaledCounter(bitsOutKey, CounterType.octetsOut, 8)))
            },
            packetCounters[] = {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.unicastsIn), new CounterWrapper(CounterType.unicastsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.multicastsIn), new CounterWrapper(CounterType.multicastsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.broadcastsIn), new CounterWrapper(CounterType.broadcastsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.discardsIn), new CounterWrapper(CounterType.discardsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.errorsIn), new CounterWrapper(CounterType.errorsOut))
            },
            utilCounters[] = {
                    new CounterSpec.CounterGroup(CounterType.utilIn, CounterType.utilOut)
            },
            allCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(new ScaledCounter(bitsInKey, CounterType.octetsIn, 8)),
                            new CounterWrapper(new ScaledCounter(bitsOutKey, CounterType.octetsOut, 8))),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.unicastsIn), new CounterWrapper(CounterType.unicastsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.multicastsIn), new CounterWrapper(CounterType.multicastsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.broadcastsIn), new CounterWrapper(CounterType.broadcastsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.discardsIn), new CounterWrapper(CounterType.discardsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.errorsIn), new CounterWrapper(CounterType.errorsOut))
            };

    /**
     * Total-only groups that topFlowsAndSubnets, topFlowsAndSwitches and topFlowsAndCountries use
     * for the frames and bytes units. Here framesTotal is passed as a bare CounterType, whereas
     * framesTotalQueryCounters further down, used by the HTTP top reports, wraps the same type in
     * a CounterWrapper; the two arrays are kept apart for that reason.
     */
    private static final CounterSpec.CounterGroup
            bytesTotalCounters[] = {
                    new CounterSpec.CounterGroup(CounterType.bytesTotal)
            },
            framesTotalCounters[] = {
                    new CounterSpec.CounterGroup(CounterType.framesTotal)
            };

    /**
     * Host, virtual-machine and HTTP counter groups. A group of one counter gives one row per
     * counter, while a group of two, such as pageIn with pageOut, puts both directions in one row
     * to match the two labels labelsFor gives those reports. Summary lists repeat counters that
     * the per-resource lists also use, each as its own instance, and a counter is wrapped or bare
     * the same way in both. httpDurationCounters scales httpDuration by 1e-6 under
     * httpDurationKey, and httpByteCounters is one group of three counters.
     */
    private static final CounterSpec.CounterGroup
            hostCpuCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.loadOne),
                    new CounterSpec.CounterGroup(CounterType.procRun),
                    new CounterSpec.CounterGroup(CounterType.cpuNum),
                    new CounterSpec.CounterGroup(CounterType.cpuUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuUserUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuSystemUtil),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.interrupts)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.contexts)),
                    new CounterSpec.CounterGroup(CounterType.vCpuNum),
                    new CounterSpec.CounterGroup(CounterType.vCpuTimeUtil)
            },
            hostCpuInterruptCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.interrupts)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.contexts))
            },
            hostCpuProcessCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.cpuNum),
                    new CounterSpec.CounterGroup(CounterType.procRun)
            },
            hostCpuLoadCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.loadOne),
                    new CounterSpec.CounterGroup(CounterType.loadFive),
                    new CounterSpec.CounterGroup(CounterType.loadFifteen)
            },
            hostCpuUtilCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.cpuUserUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuNiceUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuSystemUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuWIOUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuIntrUtil),
                    new CounterSpec.CounterGroup(CounterType.cpuSoftIntrUtil)
            },
            vCpuUtilCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.vCpuTimeUtil)
            },
            hostMemoryCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.memoryTotal),
                    new CounterSpec.CounterGroup(CounterType.memoryUsedUtil),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.pageIn)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.pageOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.swapIn)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.swapOut)),
                    new CounterSpec.CounterGroup(CounterType.vMemoryMax),
                    new CounterSpec.CounterGroup(CounterType.vMemoryUtil)
            },
            hostMemoryUtilCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.memoryUsed),
                    new CounterSpec.CounterGroup(CounterType.memoryShared),
                    new CounterSpec.CounterGroup(CounterType.memoryBuffers),
                    new CounterSpec.CounterGroup(CounterType.memoryCache),
                    new CounterSpec.CounterGroup(CounterType.memoryFree)
            },
            vMemoryCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.vMemory),
                    new CounterSpec.CounterGroup(CounterType.vMemoryFree)
            },
            hostMemoryPageCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.pageIn), new CounterWrapper(CounterType.pageOut))
            },
            hostMemorySwapCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.swapIn), new CounterWrapper(CounterType.swapOut))
            },
            hostDiskCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.diskTotal),
                    new CounterSpec.CounterGroup(CounterType.diskUsedUtil),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.diskReads)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.diskWrites)),
                    new CounterSpec.CounterGroup(CounterType.readTime),
                    new CounterSpec.CounterGroup(CounterType.writeTime),
                    new CounterSpec.CounterGroup(CounterType.vDiskAlloc),
                    new CounterSpec.CounterGroup(CounterType.vDiskAllocUtil),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vDiskReadReqs)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vDiskWriteReqs))
            },
            hostDiskSpaceCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.diskUsed),
                    new CounterSpec.CounterGroup(CounterType.diskFree)
            },
            vDiskCounters[] =
            {
                    new CounterSpec.CounterGroup(CounterType.vDiskAlloc),
                    new CounterSpec.CounterGroup(CounterType.vDiskAvail)
            },
            hostDiskBytesCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.bytesRead), new CounterWrapper(CounterType.bytesWritten))
            },
            vDiskBytesCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vDiskReadBytes), new CounterWrapper(CounterType.vDiskWriteBytes))
            },
            hostDiskOpsCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.diskReads), new CounterWrapper(CounterType.diskWrites))
            },
            vDiskOpsCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vDiskReadReqs), new CounterWrapper(CounterType.vDiskWriteReqs))
            },
            hostNetIOCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostBytesIn)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostBytesOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostPacketsIn)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostPacketsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostErrorsIn)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostErrorsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostDropsIn)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostDropsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxBytes)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetTxBytes)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxPackets)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetTxPackets)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxErrors)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetTxErrors)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxDrops)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetTxDrops))
            },
            hostNetBytesCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostBytesIn), new CounterWrapper(CounterType.hostBytesOut))
            },
            vNetBytesCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxBytes), new CounterWrapper(CounterType.vNetTxBytes))
            },
            hostNetPacketCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostPacketsIn), new CounterWrapper(CounterType.hostPacketsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostErrorsIn), new CounterWrapper(CounterType.hostErrorsOut)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.hostDropsIn), new CounterWrapper(CounterType.hostDropsOut))
            },
            vNetPacketCounters[] =
            {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxPackets), new CounterWrapper(CounterType.vNetTxPackets)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxErrors), new CounterWrapper(CounterType.vNetTxErrors)),
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.vNetRxDrops), new CounterWrapper(CounterType.vNetTxDrops))
            },

    httpMethodCounters[] =
    {
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodHeadCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodGetCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodPostCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodPutCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodDeleteCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodOptionCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodConnectCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodTraceCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpMethodOtherCount))
    },

    httpStatusCounters[] =
    {
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpStatus1xxCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpStatus2xxCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpStatus3xxCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpStatus4xxCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpStatus5xxCount)),
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpStatusOtherCount))
    },

    framesTotalQueryCounters[] =
    {
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.framesTotal))
    },

    httpByteCounters[] =
    {
            new CounterSpec.CounterGroup(new CounterWrapper(CounterType.httpTotalBytes), new CounterWrapper(CounterType.httpRequestBytes), new CounterWrapper(CounterType.httpResponseBytes))
    },

    httpDurationCounters[] =
    {
            new CounterSpec.CounterGroup(new ScaledCounter(httpDurationKey, CounterType.httpDuration, 1e-6))
    };

    // singleton each
    private static CounterSpec.CounterGroup framesSummaryCounters[], errorsSummaryCounters[], utilSummaryCounters[];

    static {
        // Built in a static block because the CombinedCounter constructor can throw the checked
        // QueryFieldException, which a plain field initialiser cannot catch.
        try {
            // CombinedCounter joins framesIn and framesOut into a single counter, so each summary
            // group holds one value per row rather than a pair.
            framesSummaryCounters = new CounterSpec.CounterGroup[] {
                    new CounterSpec.CounterGroup(new CounterWrapper(new CombinedCounter(CounterType.framesIn, CounterType.framesOut)))
            };
            errorsSummaryCounters = new CounterSpec.CounterGroup[] {
                    new CounterSpec.CounterGroup(new CounterWrapper(new CombinedCounter(CounterType.errorsAndDiscardsIn, CounterType.errorsAndDiscardsOut)))
            };
            // Unlike the two groups above, this CombinedCounter goes to CounterGroup directly,
            // without a CounterWrapper.
            utilSummaryCounters = new CounterSpec.CounterGroup[] {
                    new CounterSpec.CounterGroup(new CombinedCounter(CounterType.utilIn, CounterType.utilOut))
            };
        } catch (QueryFieldException ex) {
            // The error is reported and class loading carries on. The array being built and any
            // after it stay null, so countersFor returns null for that summary unit and
            // countersByMeasure leaves it out. For example, a throw while building
            // errorsSummaryCounters leaves it and utilSummaryCounters null while
            // framesSummaryCounters is set.
            Debugger.reportInternalError("PredefinedQuery.<static>",ex);
        }
    }

    /**
     * Groups for ranked top-N reports in three positions, labelled total, in and out.
     * topBitInCounters, topFrameCounters and airUtilCounters keep the first two positions of their
     * full counterparts and leave the third null; countersFor uses them when succinctDimension is
     * false. Server groups hold bytesToServer and bytesFromServer in positions two and three.
     * KeyedCounter groups count keys over the given attributes: topSrcByDestCounters and
     * topDestBySrcCounters differ only in label, and topPairCounters adds destPort. In the IEEE
     * 802.11 groups a null position leaves that direction empty for the row.
     */
    private static final CounterSpec.CounterGroup
            topBitInCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(new ScaledCounter(bitsTotalKey, CounterType.bytesTotal, 8)),
                            new CounterWrapper(new ScaledCounter(bitsInKey, CounterType.bytesIn, 8)), null)
            },
            topBitCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(new ScaledCounter(bitsTotalKey, CounterType.bytesTotal, 8)),
                            new CounterWrapper(new ScaledCounter(bitsInKey, CounterType.bytesIn, 8)),
                            new CounterWrapper(new ScaledCounter(bitsOutKey, CounterType.bytesOut, 8)))
            },
            topFrameCounters[] = {
                    new CounterSpec.CounterGroup(new CounterWrapper(CounterType.framesTotal), new CounterWrapper(CounterType.framesIn), null)
            },
            topFrameAndBitCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(CounterType.framesTotal),
                            new CounterWrapper(CounterType.framesIn),
                            new CounterWrapper(CounterType.framesOut))
            },
            airUtilCounters[] = {
                    new CounterSpec.CounterGroup(CounterType.ieee80211AirUtilTotal, CounterType.ieee80211AirUtilIn, null)
            },
            airUtilTotalCounters[] = {
                    new CounterSpec.CounterGroup(CounterType.ieee80211AirUtilTotal, CounterType.ieee80211AirUtilIn, CounterType.ieee80211AirUtilOut)
            },
            topServerBitCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(new ScaledCounter(bitsTotalKey, CounterType.bytesTotal, 8)),
                            new CounterWrapper(new ScaledCounter(bitsToServerKey, CounterType.bytesToServer, 8)),
                            new CounterWrapper(new ScaledCounter(bitsFromServerKey, CounterType.bytesFromServer, 8)))
            },
            topServerFrameCounters[] = {
                    new CounterSpec.CounterGroup(
                            new CounterWrapper(CounterType.framesTotal),
                            new CounterWrapper(CounterType.framesToServer),
                            new CounterWrapper(CounterType.framesFromServer))
            },
            topSrcByDestCounters[] = {
                    new CounterSpec.CounterGroup(new KeyedCounter(countDestinationsKey, Attribute2.srcAddr, Attribute2.destAddr))
            },
            topDestBySrcCounters[] = {
                    new CounterSpec.CounterGroup(new KeyedCounter(countSourcesKey, Attribute2.srcAddr, Attribute2.destAddr))
            },
            topPairCounters[] = {
                    new CounterSpec.CounterGroup(new KeyedCounter(countPairsKey, Attribute2.srcAddr, Attribute2.destAddr, Attribute2.destPort))
            },
    ieee80211FrameCounters[] = {
            new CounterSpec.CounterGroup(
                    new CounterWrapper(CounterType.ieee80211ReceivedFragments),
                    new CounterWrapper(CounterType.ieee80211TransmittedFragments)),
            new CounterSpec.CounterGroup(
                    new CounterWrapper(CounterType.ieee80211ReceivedMulticasts),
                    new CounterWrapper(CounterType.ieee80211TransmittedMulticasts))
    },
            ieee80211ControlCounters[] = {
                    new CounterSpec.CounterGroup(null, null, new CounterWrapper(CounterType.ieee80211RTSSuccesses)),
                    new CounterSpec.CounterGroup(null, null, new CounterWrapper(CounterType.ieee80211RTSFailures)),
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211AckFailure), null)
            },
            ieee80211ErrorCounters[] = {
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211FrameDuplicates), null),
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211FCSErrors), null),
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211WEPUndecryptables), null),
                    new CounterSpec.CounterGroup(null, null, new CounterWrapper(CounterType.ieee80211Failed)),
                    new CounterSpec.CounterGroup(null, null, new CounterWrapper(CounterType.ieee80211Retries)),
                    new CounterSpec.CounterGroup(null, null, new CounterWrapper(CounterType.ieee80211MultipleRetries))
            },
            ieee80211AssociationCounters[] = {
                    new CounterSpec.CounterGroup(CounterType.ieee80211AssociatedStations)
            },
            ieee80211QoSCounters[] = {
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211QoSCFPollsReceived), null),
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211QoSCFPollsUnused), null),
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211QoSCFPollsUnusable), null),
                    new CounterSpec.CounterGroup(null, null, new CounterWrapper(CounterType.ieee80211QoSCFPollsLost)),
                    new CounterSpec.CounterGroup(null, new CounterWrapper(CounterType.ieee80211QoSDiscards), null)
            };

    /**
     * Returns the varargs array itself, so the result is never null and is empty when no keys are
     * passed.
     */
    private static final CounterSpec.FieldSpec[]
    keyFieldsOf(CounterSpec.FieldSpec... keys) { return keys; }

    /**
     * Yields null in place of the keys when ranked is true. keyFieldsFor passes succinctDimension
     * as ranked, so these reports have key fields only in the detailed view. With no keys, as for
     * counters, the result is null when ranked and an empty array otherwise.
     */
    private static final CounterSpec.FieldSpec[]
    keyFieldsUnless(boolean ranked, CounterSpec.FieldSpec... keys) { if(ranked) return null; return keys; }

    /**
     * Derived key columns used only by the topFlowsAnd* cases of keyFieldsFor, each built with a
     * null label over one address attribute. Source and destination variants share a field class
     * and differ only in the attribute read.
     */
    private static final Column srcSubnetKeyField = new SrcAddrKeyField(null, Attribute2.srcAddr);
    private static final Column destSubnetKeyField = new SrcAddrKeyField(null, Attribute2.destAddr);
    private static final Column srcSwitchKeyField = new SrcSwitchKeyField(null, Attribute2.srcAddr);
    private static final Column destSwitchKeyField = new SrcSwitchKeyField(null, Attribute2.destAddr);
    /**
     * Country columns follow the same pattern, one per address attribute.
     */
    private static final Column srcCountryKeyField = new CountryKeyField(null, Attribute2.srcAddr);
    private static final Column destCountryKeyField = new CountryKeyField(null, Attribute2.destAddr);


    // mapping of report type to key fields
    // some query types return null if succinctDimension is true
    private static CounterSpec.FieldSpec[] keyFieldsFor(ReportType queryType, boolean succinctDimension) throws QueryException {
        // Every ReportType needs a case here. The default throws QueryException, and
        // queryDescriptors calls this for each ReportType, so one missing case aborts the whole
        // descriptor build. Cases built with keyFieldsOf keep their keys in both views and switch
        // only the address column through CounterReader.keyColumn; cases built with
        // keyFieldsUnless drop their keys when succinctDimension is true.
        switch(queryType) {
            case topFlowsAndSubnets:
            case topFlowsAndSwitches:
            case topFlowsAndCountries: {
                // Both start as null only for definite assignment. The outer cases restrict
                // queryType to the three inner ones, so one branch always sets both columns.
                Column fromColumn = null;
                Column toColumn = null;
                switch(queryType) {
                    case topFlowsAndSubnets:
                        fromColumn = srcSubnetKeyField;
                        toColumn = destSubnetKeyField;
                        break;
                    case topFlowsAndSwitches:
                        fromColumn = srcSwitchKeyField;
                        toColumn = destSwitchKeyField;
                        break;
                    case topFlowsAndCountries:
                        fromColumn = srcCountryKeyField;
                        toColumn = destCountryKeyField;
                        break;
                }
                // Six fields in order: source address, derived source column, source port, then
                // the same three for the destination. The derived FieldSpecs carry a null
                // attribute and only a column. The port columns ask keyColumn for its true form
                // whatever succinctDimension is.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.srcAddr, CounterReader.keyColumn(Attribute2.srcAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(null, fromColumn),
                        new CounterSpec.FieldSpec(Attribute2.srcPort, CounterReader.keyColumn(Attribute2.srcPort,true)),
                        new CounterSpec.FieldSpec(Attribute2.destAddr, CounterReader.keyColumn(Attribute2.destAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(null, toColumn),
                        new CounterSpec.FieldSpec(Attribute2.destPort, CounterReader.keyColumn(Attribute2.destPort,true))
                        );
            }
            case counters:
            case utilization:
            case ieee80211FramesCounters:
            case ieee80211ControlCounters:
            case ieee80211ErrorCounters:
            case ieee80211AssociationCounters:
            case ieee80211QoSCounters:
                // These reports have no key fields: null in the ranked view, an empty array in the
                // detailed one.
                return keyFieldsUnless(succinctDimension);

            // switch counters
            case countersSwitch:
                // Switch counters differ from counters only by this ifIndex key; countersFor gives
                // both the same counter lists.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.ifIndex)
                        );

            case countersSummary:
                // The interface key is the only FieldSpec in this method given an attribute plus
                // two columns, both built over agentInterface.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.agent),
                        new CounterSpec.FieldSpec(Attribute2.ifIndex,
                                new SwitchInterfaceField(null, Attribute2.agentInterface),
                                new AgentInterfaceField(null, Attribute2.agentInterface)
                        )
                );

            case hostCpuCountersSummary: // fall through
            case hostMemoryCountersSummary:
            case hostDiskCountersSummary:
            case hostNetIOCountersSummary:
                // The four host summaries share one six-attribute key, so a new host summary type
                // only needs adding to this case list.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.agent),
                        new CounterSpec.FieldSpec(Attribute2.datasource),
                        new CounterSpec.FieldSpec(Attribute2.isVirtual),
                        new CounterSpec.FieldSpec(Attribute2.hostname),
                        new CounterSpec.FieldSpec(Attribute2.uuid),
                        new CounterSpec.FieldSpec(Attribute2.parent)
                        );

            case hostCpuInterrupts:
            case hostCpuProcesses:
            case hostCpuUtil:
            case hostCpuLoad:
            case hostMemoryUtil:
            case hostMemoryPages:
            case hostMemorySwaps:
            case hostDiskIO:
            case hostDiskSpace:
            case hostNetIOBytes:
            case hostNetIOPackets:
            case vCpuUtil:
            case vMemoryUtil:
            case vDiskSpace:
            case vDiskIO:
            case vNetIOBytes:
            case vNetIOPackets:
            case httpMethodCounters:
            case httpStatusCounters:
                // Per-resource host, virtual and HTTP counter reports have no keys: null when
                // ranked, empty otherwise.
                return keyFieldsUnless(succinctDimension);

            // single address fields
            case topSources:
            // The count-by reports reuse the plain source key. Because keyFieldsOf is used, the
            // ranked view keeps the key, unlike the VLAN cases below.
            case topSrcsByNumDests:
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.srcAddr, CounterReader.keyColumn(Attribute2.srcAddr,succinctDimension))
                        );
            case topDestinations:
            case topDestsByNumSrcs:
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.destAddr, CounterReader.keyColumn(Attribute2.destAddr,succinctDimension))
                        );
            // VLAN keys go through keyFieldsUnless, so the ranked view has no key for these
            // reports.
            case topInputVLANs:
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.srcVLAN)
                        );
            case topOutputVLANs:
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.destVLAN)
                        );

            // src/dest address pair
            case topPairs:
                // Pairs keep both address keys in either view; only the column form follows
                // succinctDimension.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.srcAddr, CounterReader.keyColumn(Attribute2.srcAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.destAddr, CounterReader.keyColumn(Attribute2.destAddr,succinctDimension))
                        );

            // SrcAddr+SrcPort+DestAddr+DestPort
            case topFlows:
            case topL3Multicasts:
            case topL2Broadcasts:
                // These three reports share the four-field key, and the order given is the column
                // order.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.srcAddr,   CounterReader.keyColumn(Attribute2.srcAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.srcPort,   CounterReader.keyColumn(Attribute2.srcPort,true)), // NB: succinctDimension not used
                        new CounterSpec.FieldSpec(Attribute2.destAddr,  CounterReader.keyColumn(Attribute2.destAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.destPort,  CounterReader.keyColumn(Attribute2.destPort,true)) // NB: succinctDimension not used
                        );

            // inter-VLAN pair
            case topInterVLANPairs:
                // The VLAN pair is dropped entirely in the ranked view, as the single-VLAN reports
                // are.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.srcVLAN),
                        new CounterSpec.FieldSpec(Attribute2.destVLAN)
                );

            // client/server address + port
            case topConnections:
                // Connection keys put the server side first, and only the address columns follow
                // succinctDimension.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.serverAddr,   CounterReader.keyColumn(Attribute2.serverAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.serverPort,   CounterReader.keyColumn(Attribute2.serverPort,true)), // NB: succinctDimension not used
                        new CounterSpec.FieldSpec(Attribute2.clientAddr,  CounterReader.keyColumn(Attribute2.clientAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.clientPort,   CounterReader.keyColumn(Attribute2.clientPort,true)) // NB: succinctDimension not used
                        );

            case topServers:
                // topServers keys on server address and port in both views.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.serverAddr, CounterReader.keyColumn(Attribute2.serverAddr,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.serverPort, CounterReader.keyColumn(Attribute2.serverPort,true)) // NB: succinctDimension not used
                        );
            case topClients:
                // topClients puts the server port before the client address; this order is the
                // order of the key columns.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.serverPort, CounterReader.keyColumn(Attribute2.serverPort,true)), // NB: succinctDimension not used
                        new CounterSpec.FieldSpec(Attribute2.clientAddr, CounterReader.keyColumn(Attribute2.clientAddr,succinctDimension))
                        );
            case topProtocols:
                // topProtocols keys on the server port alone and has no key in the ranked view.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.serverPort, CounterReader.keyColumn(Attribute2.serverPort,true)) // NB: succinctDimension not used
                        );
            case topDestProtocolsByNumPairs:
                // Keyed by destination port alone, dropped in the ranked view, and paired in
                // countersFor with the KeyedCounter topPairCounters.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.destPort, CounterReader.keyColumn(Attribute2.destPort,true)) // NB: succinctDimension not used
                        );

            // single ID
            case topCipherSuites:
                // This FieldSpec takes two attributes, the formatted suite and its name, instead
                // of an attribute and a column.
                return keyFieldsUnless(succinctDimension,
                        new CounterSpec.FieldSpec(Attribute2.ieee80211CipherSuiteFormatted, Attribute2.ieee80211CipherSuiteName)
                        );
            case topSSIDs:
                // Wireless identifiers and the HTTP string keys below are single attributes
                // dropped in the ranked view.
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.ieee80211SSID));
            case topChannels:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.ieee80211Channel));
            case topIEEE80211Versions:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.ieee80211Version));

            // single string
            case httpTopMethods:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpMethod));
            case httpTopUris:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpURI));
            case httpTopUriPaths:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpURIPath));
            case httpTopUriFiles:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpURIFile));
            case httpTopUriExtns:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpURIExtn));
            case httpTopUriHosts:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpHost));
            case httpTopMimeTypes:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpMimeType));
            case httpTopUserAgents:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpUserAgent));
            case httpTopAuthUsers:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpAuthUser));
            case httpTopReferrers:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpReferrer));
            case httpTopXFF:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpXFF));
            case httpTopStatus:
                return keyFieldsUnless(succinctDimension, new CounterSpec.FieldSpec(Attribute2.httpStatus));

            // single address
            case httpTopServers:
                // HTTP server and client addresses keep their key in both views, like the flow
                // address keys.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.serverIP, CounterReader.keyColumn(Attribute2.serverIP,succinctDimension))
                        );
            case httpTopClients:
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.clientIP,CounterReader.keyColumn(Attribute2.clientIP,succinctDimension))
                        );

            // client address + server address + server port
            case httpTopConnections:
                // Unlike topConnections, serverPort here passes succinctDimension to keyColumn, so
                // the port column changes with the view as well.
                return keyFieldsOf(
                        new CounterSpec.FieldSpec(Attribute2.clientIP, CounterReader.keyColumn(Attribute2.clientIP,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.serverIP, CounterReader.keyColumn(Attribute2.serverIP,succinctDimension)),
                        new CounterSpec.FieldSpec(Attribute2.serverPort, CounterReader.keyColumn(Attribute2.serverPort,succinctDimension))
                        );

            // no dimensions
            case customTopFlows:
            case time:
                // customTopFlows and time return an empty, non-null array in both views, so they
                // have no key columns even in the detailed view.
                return new CounterSpec.FieldSpec[] {
                };

            default:
                // The unknown report type goes into the exception so the failing case can be named
                // when queryDescriptors aborts.
                throw new QueryException("PredefinedQuery.getKeyFields", ServerResource.queryUnknownQuery, queryType);
        }
    }

    /**
     * Compares enum constants by identity and returns the given array only for that one unit. For
     * example, utilization asked for bits gets null, so countersByMeasure records no bits entry
     * for it.
     */
    private static CounterSpec.CounterGroup[] countersIfUnit(FieldKey unit, FieldKey test, CounterSpec.CounterGroup[] counters) {
        return (unit == test) ? counters : null;
    }

    private static CounterSpec.CounterGroup[] countersFor(ReportType reportType, FieldKey unit, boolean succinctDimension) throws QueryException
    {
        // Returns null when a report has no counters for the unit. Inner switches that match no
        // unit fall to break and reach the final return. For example, counters with unit bytes
        // matches neither bits, frames nor all and yields null. The default throws for unlisted
        // report types. The arrays returned are the shared static ones, not copies, except for
        // time.
        switch(reportType) {
            case topFlowsAndSubnets:
            case topFlowsAndSwitches:
            case topFlowsAndCountries:
                // These three reports answer only frames and bytes, with total counters in both
                // views.
                switch(unit) {
                    case frames:
                        return framesTotalCounters;
                    case bytes:
                        return bytesTotalCounters;
                }
                break;
            case counters:
            case countersSwitch:
                // counters and countersSwitch share the same counter lists for bits, frames and
                // all.
                switch(unit) {
                    case bits:
                        return octetsCounters;
                    case frames:
                        return packetCounters;
                    case all:
                        return allCounters;
                }
                break;
            case utilization:
                return countersIfUnit(unit, FieldKey.utilization, utilCounters);
            case ieee80211FramesCounters:
                return countersIfUnit(unit, FieldKey.frames, ieee80211FrameCounters);
            case ieee80211ControlCounters:
                return countersIfUnit(unit, FieldKey.frames, ieee80211ControlCounters);
            case ieee80211ErrorCounters:
                return countersIfUnit(unit, FieldKey.frames, ieee80211ErrorCounters);
            case ieee80211AssociationCounters:
                return countersIfUnit(unit, FieldKey.count, ieee80211AssociationCounters);
            case ieee80211QoSCounters:
                return countersIfUnit(unit, FieldKey.frames, ieee80211QoSCounters);

            case countersSummary:
                // These return the arrays from the static block; if that block failed, the array
                // is null and the unit is treated as unmatched.
                switch(unit) {
                    case framesSummary:
                        return framesSummaryCounters;
                    case utilSummary:
                        return utilSummaryCounters;
                    case errorsSummary:
                        return errorsSummaryCounters;
                }
                break;

            // counters by host
            case hostCpuCountersSummary: return countersIfUnit(unit, FieldKey.all, hostCpuCounters);
            case hostMemoryCountersSummary: return countersIfUnit(unit, FieldKey.all, hostMemoryCounters);
            case hostDiskCountersSummary: return countersIfUnit(unit, FieldKey.all, hostDiskCounters);
            case hostNetIOCountersSummary: return countersIfUnit(unit, FieldKey.all, hostNetIOCounters);

            // counters by resource
            case hostCpuInterrupts: return countersIfUnit(unit, FieldKey.count, hostCpuInterruptCounters);
            case hostCpuProcesses: return countersIfUnit(unit, FieldKey.count, hostCpuProcessCounters);
            case hostCpuUtil: return countersIfUnit(unit, FieldKey.utilization, hostCpuUtilCounters);
            case hostCpuLoad: return countersIfUnit(unit, FieldKey.count, hostCpuLoadCounters);
            case hostMemoryUtil: return countersIfUnit(unit, FieldKey.bytes, hostMemoryUtilCounters);
            case hostMemoryPages: return countersIfUnit(unit, FieldKey.count, hostMemoryPageCounters);
            case hostMemorySwaps: return countersIfUnit(unit, FieldKey.count, hostMemorySwapCounters);

            // Disk IO has two units, operations and bytes, each a single read/write group.
            case hostDiskIO:
                switch(unit) {
                    case operations:
                        return hostDiskOpsCounters;
                    case bytes:
                        return hostDiskBytesCounters;
                }
                break;

            case hostDiskSpace: return countersIfUnit(unit, FieldKey.bytes, hostDiskSpaceCounters);
            case hostNetIOBytes: return countersIfUnit(unit, FieldKey.bytes, hostNetBytesCounters);
            case hostNetIOPackets: return countersIfUnit(unit, FieldKey.frames, hostNetPacketCounters);

            case vCpuUtil: return countersIfUnit(unit, FieldKey.utilization, vCpuUtilCounters);
            case vMemoryUtil: return countersIfUnit(unit, FieldKey.bytes, vMemoryCounters);
            case vDiskSpace: return countersIfUnit(unit, FieldKey.bytes, vDiskCounters);

            case vDiskIO:
                switch(unit) {
                    case operations:
                        return vDiskOpsCounters;
                    case bytes:
                        return vDiskBytesCounters;
                }
                break;

            case vNetIOBytes: return countersIfUnit(unit, FieldKey.bytes, vNetBytesCounters);
            case vNetIOPackets: return countersIfUnit(unit, FieldKey.frames, vNetPacketCounters);

            case httpMethodCounters: return countersIfUnit(unit, FieldKey.operations, httpMethodCounters);
            case httpStatusCounters: return countersIfUnit(unit, FieldKey.operations, httpStatusCounters);

            case topSources:
            case topDestinations:
            case topInputVLANs:
            case topOutputVLANs:
            case topPairs:
            case topFlows:
            case topL3Multicasts:
            case topL2Broadcasts:
            case topInterVLANPairs:
            case topCipherSuites:
            case customTopFlows:
                // The ranked view uses the three-position groups with a total and both directions;
                // the detailed view uses the groups whose third position is null. For example,
                // topSources with bits gets topBitCounters when succinctDimension is true and
                // topBitInCounters when false.
                if(succinctDimension) {
                    switch(unit) {
                        case bits:
                            return topBitCounters;
                        case frames:
                            return topFrameAndBitCounters;
                        case airUtilization:
                            return airUtilTotalCounters;
                    }
                }
                else {
                    switch(unit) {
                        case bits:
                            return topBitInCounters;
                        case frames:
                            return topFrameCounters;
                        case airUtilization:
                            return airUtilCounters;
                    }
                }
                break;

            // The count-by reports answer only FieldKey.count, with a KeyedCounter group.
            case topSrcsByNumDests:
                return countersIfUnit(unit, FieldKey.count, topSrcByDestCounters);
            case topDestsByNumSrcs:
                return countersIfUnit(unit, FieldKey.count, topDestBySrcCounters);

            case topConnections:
            case topServers:
            case topClients:
            case topProtocols:
                // In the ranked view these match the group above. The detailed view uses the
                // server-direction groups and has no airUtilization case, so that unit falls
                // through to null.
                if(succinctDimension) {
                    switch(unit) {
                        case bits:
                            return topBitCounters;
                        case frames:
                            return topFrameAndBitCounters;
                        case airUtilization:
                            return airUtilTotalCounters;
                    }
                }
                else {
                    switch(unit) {
                        case bits:
                            return topServerBitCounters;
                        case frames:
                            return topServerFrameCounters;
    
                    }
                }
                break;
    
            case topDestProtocolsByNumPairs: return countersIfUnit(unit, FieldKey.count, topPairCounters);

            case topSSIDs:
            case topChannels:
            case topIEEE80211Versions:
                // The wireless identifier reports use the same three-position groups in both
                // views, since succinctDimension is not read here.
                switch(unit) {
                    case bits:
                        return topBitCounters;
                    case frames:
                        return topFrameAndBitCounters;
                        case airUtilization:
                            return airUtilTotalCounters;
                }
                break;

            case httpTopMethods:
            case httpTopUris:
            case httpTopUriPaths:
            case httpTopUriFiles:
            case httpTopUriExtns:
            case httpTopUriHosts:
            case httpTopMimeTypes:
            case httpTopUserAgents:
            case httpTopAuthUsers:
            case httpTopReferrers:
            case httpTopXFF:
            case httpTopStatus:
            case httpTopServers:
            case httpTopClients:
            case httpTopConnections:
                // The HTTP top reports use framesTotal for operations, the three-counter byte
                // group for bytes and the scaled duration group for duration.
                switch(unit) {
                    case operations:
                        return framesTotalQueryCounters;
                    case bytes:
                        return httpByteCounters;
                    case duration:
                        return httpDurationCounters;
                }
                break;

            case time:
                // A new empty array is returned for every unit, never null, so countersByMeasure
                // gives time an entry for each FieldKey, each with no counters and null labels.
                return new CounterSpec.CounterGroup[] {
                };

            default:
                throw new QueryException("PredefinedQuery.getKeyFields", ServerResource.queryUnknownQuery, reportType);
        }
        // Reached only when an inner unit switch matched nothing and broke out.
        return null;
    }

    /**
     * Tries every FieldKey; units for which countersFor returns null get no entry. Other units get
     * their groups plus the two labels from labelsFor, or two nulls when labelsFor has none. For
     * example, hostDiskIO yields entries only for operations and bytes, both with readWriteLabels.
     * A QueryException from countersFor propagates unchanged. EnumMap keeps keys in FieldKey
     * declaration order.
     */
    private static EnumMap<FieldKey,CounterReader.QueryCounterSpec> countersByMeasure(ReportType queryType, boolean succinctDimension) throws QueryException {
        EnumMap<FieldKey,CounterReader.QueryCounterSpec> rc = new EnumMap<FieldKey,CounterReader.QueryCounterSpec>(FieldKey.class);
        for(FieldKey fieldKey : FieldKey.values()) {
            CounterSpec.CounterGroup[] counters = countersFor(queryType, fieldKey, succinctDimension);
            if(counters != null) {
                Pair<ServerResource, ServerResource> labelKeys = labelsFor(queryType, fieldKey, succinctDimension);
                if(labelKeys != null) {
                    rc.put(fieldKey, new CounterReader.QueryCounterSpec(counters,
                            new LocalisedString(labelKeys.first()), new LocalisedString(labelKeys.second())));
                }
                else rc.put(fieldKey, new CounterReader.QueryCounterSpec(counters, null, null ));
            }
        }
        return rc;
    }

    private static Pair<ServerResource, ServerResource> labelsFor(ReportType reportType, FieldKey unit, boolean succinctDimension)
    {
        // Returns a label pair or null. Its default returns null, so unlike keyFieldsFor and
        // countersFor an unlisted report type does not throw here. The unit is read only for the
        // HTTP top reports.
        switch(reportType) {
            case topFlowsAndSubnets:
            case topFlowsAndSwitches:
            case topFlowsAndCountries:
            case topSources:
            case topDestinations:
            case topInputVLANs:
            case topOutputVLANs:
            case topPairs:
            case topFlows:
            case topL3Multicasts:
            case topL2Broadcasts:
            case topInterVLANPairs:
            case customTopFlows:
                // ingress/egress view only if succinctDimension
                if(succinctDimension) return ingressEgressLabels;
                // Without succinctDimension these reports carry no direction labels.
                return null;

            case counters:
            case utilization:
            case ieee80211FramesCounters:
            case ieee80211ControlCounters:
            case ieee80211ErrorCounters:
            case ieee80211QoSCounters:
            case countersSummary:
                // These reports always get ingress/egress labels, in both views and for every unit
                // that has counters.
                return ingressEgressLabels;

            // not input/output viewed
            case ieee80211AssociationCounters:
            case hostCpuInterrupts:
            case hostCpuProcesses:
            case hostCpuUtil:
            case hostCpuLoad:
            case hostMemoryUtil:
            case hostDiskSpace:
            case vCpuUtil:
            case vMemoryUtil:
            case vDiskSpace:
            case httpMethodCounters:
            case httpStatusCounters:
            case topSrcsByNumDests:
            case topDestsByNumSrcs:
            case topDestProtocolsByNumPairs:
                // These reports get null labels; countersByMeasure then stores a spec with two
                // null labels.
                return null;

            // host view
            case hostCpuCountersSummary:
            case hostMemoryCountersSummary:
            case hostDiskCountersSummary:
            case hostNetIOCountersSummary:
            case hostMemoryPages:
            case hostMemorySwaps:
            case hostNetIOBytes:
            case hostNetIOPackets:
            case vNetIOBytes:
            case vNetIOPackets:
                // Host summaries and two-direction host and virtual network or memory reports use
                // the host in/out pair.
                return hostInOutLabels;

            case hostDiskIO:
            case vDiskIO:
                // Disk IO reports, host or virtual, use read/write labels for both their units.
                return readWriteLabels;

            case topConnections:
            case topServers:
            case topClients:
            case topProtocols:
                if(succinctDimension) return ingressEgressLabels;
                // The detailed view uses to/from server labels, matching the server groups
                // countersFor gives that view.
                return toFromServerLabels;

            case topCipherSuites:
                // received/transmitted view only if succinctDimension
                if(succinctDimension) return receiveTransmitLabels;
                // Without succinctDimension cipher suites carry no direction labels.
                return null;

            // received/transmitted view
            case topSSIDs:
            case topChannels:
            case topIEEE80211Versions:
                // Wireless identifier reports use received/transmitted labels in both views, as
                // their counters are the same in both.
                return receiveTransmitLabels;

            // request/response view if bytes
            case httpTopMethods:
            case httpTopUris:
            case httpTopUriPaths:
            case httpTopUriFiles:
            case httpTopUriExtns:
            case httpTopUriHosts:
            case httpTopMimeTypes:
            case httpTopUserAgents:
            case httpTopAuthUsers:
            case httpTopReferrers:
            case httpTopXFF:
            case httpTopStatus:
            case httpTopServers:
            case httpTopClients:
            case httpTopConnections:
                // Only the bytes unit gets request/response labels; operations and duration get
                // null.
                if(unit == FieldKey.bytes) return requestResponseLabels;
                return null;

            default:
                return null;
        }
    }

    /**
     * For each ReportType builds the detailed keys and counters with false and the ranked ones
     * with true. Any QueryException aborts the loop and no partial map is returned.
     */
    private static EnumMap<ReportType, CounterReader.QueryDescriptor> queryDescriptors() throws QueryException {
        EnumMap<ReportType,CounterReader.QueryDescriptor> rc = new EnumMap<ReportType,CounterReader.QueryDescriptor>(ReportType.class);
        for(ReportType reportType : ReportType.values()) {
            CounterSpec.FieldSpec[] keyFields = keyFieldsFor(reportType,false);
            CounterSpec.FieldSpec[] rankedKeyFields = keyFieldsFor(reportType,true);
            EnumMap<FieldKey,CounterReader.QueryCounterSpec> rankedCountersByUnit = countersByMeasure(reportType,true);
            EnumMap<FieldKey,CounterReader.QueryCounterSpec> countersByUnit = countersByMeasure(reportType,false);
            String dispatchOnPrefix = null;
            // dispatchOnPrefix stays null unless the report type has a filter.
            if(reportType.getFilter() != null) dispatchOnPrefix = AbstractFilter.prefixWithFilter(reportType, null);
            // The constructor takes positional arguments: keyFields, rankedKeyFields, then
            // rankedCountersByUnit before countersByUnit, so the ranked counters come first while
            // the ranked keys come second.
            rc.put(reportType, new CounterReader.QueryDescriptor(reportType.getCategory(),
                    timestampField, formatTimeField, iso8601TimeField, keyFields,
                    rankedKeyFields, rankedCountersByUnit, countersByUnit, dispatchOnPrefix));
        }
        return rc;
    }

    /**
     * Prints the full descriptor map as pretty-printed JSON on standard output; failures are
     * printed to standard error and main returns normally.
     */
    public static void main(String[] args) {
        new ServerResourceMapper();
        try {
            EnumMap<ReportType, CounterReader.QueryDescriptor> descriptors = queryDescriptors();
            // The mapper's default pretty printer writes the EnumMap in ReportType declaration
            // order.
            ServerResourceMapper.createMapper(null, false).writerWithDefaultPrettyPrinter()
                    .writeValue(System.out, descriptors);
        } catch (QueryException ex) {
            System.err.println("**Exception: "+ex);
            ex.printStackTrace();
        } catch (JsonProcessingException ex) {
            System.err.println("**Exception: "+ex);
            ex.printStackTrace();
        } catch (IOException ex) {
            System.err.println("**Exception: "+ex);
            ex.printStackTrace();
        }
    }
}
