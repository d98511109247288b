/*
 * Lists the predefined reports and binds each one to the table it queries, a ranked flag and, for
 * a few flow reports, a filter object. Each constant builds its filter once, when the enum is
 * loaded, and every query of that report shares it. Callers read the table through getGroup and
 * the flag through isRanked. getFilter is package-private, so only code in query2 sees the filter.
 * The synthetic constant time has a null table, so any code that uses getGroup must handle null
 * for that report.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueSource;

/**
 * The predefined reports. Each names the table it queries, whether its results are ranked, and an
 * optional filter that prependFilter puts ahead of the query's filter expression.
 */
public enum ReportType {

    // interface counters
    counters(TableName.counters, false),
    utilization(TableName.counters, false),
    countersSwitch(TableName.counters, false),
    /**
     * countersSummary is the only counters report marked ranked; every other report in this group
     * is unranked.
     */
    countersSummary(TableName.counters, true),
    ieee80211FramesCounters(TableName.counters, false),
    ieee80211ControlCounters(TableName.counters, false),
    ieee80211ErrorCounters(TableName.counters, false),
    ieee80211AssociationCounters(TableName.counters, false),
    ieee80211QoSCounters(TableName.counters, false),

    // flows
    topSources(TableName.flows, true),
    /**
     * Every flow report below is ranked and reads the flows table; the constructor's third
     * argument is the only thing that sets them apart.
     */
    topDestinations(TableName.flows, true),
    topInputVLANs(TableName.flows, true),
    topOutputVLANs(TableName.flows, true),
    topPairs(TableName.flows, true),
    topFlows(TableName.flows, true),
    /**
     * topInterVLANPairs, topL3Multicasts and topL2Broadcasts each pass their own filter, so only
     * matching flows reach those reports.
     */
    topInterVLANPairs(TableName.flows, true, new InterVlanFilter<>()),
    topConnections(TableName.flows, true),
    topServers(TableName.flows, true),
    topClients(TableName.flows, true),
    topProtocols(TableName.flows, true),
    topL3Multicasts(TableName.flows, true, new MulticastFilter<>()),
    topL2Broadcasts(TableName.flows, true, new BroadcastFilter<>()),
    topSrcsByNumDests(TableName.flows, true),
    topDestsByNumSrcs(TableName.flows, true),
    topDestProtocolsByNumPairs(TableName.flows, true),
    /**
     * The four wireless reports each get a separate WirelessFlowFilter instance, which limits them
     * to flows whose record reports a wireless interface.
     */
    topSSIDs(TableName.flows, true, new WirelessFlowFilter<>()),
    topChannels(TableName.flows, true, new WirelessFlowFilter<>()),
    topIEEE80211Versions(TableName.flows, true, new WirelessFlowFilter<>()),
    topCipherSuites(TableName.flows, true, new WirelessFlowFilter<>()),

    /**
     * These three combined reports read flows and are ranked, but they take no built-in filter.
     */
    topFlowsAndSubnets(TableName.flows, true),
    topFlowsAndCountries(TableName.flows, true),
    topFlowsAndSwitches(TableName.flows, true),

    // host counters
    hostCpuCountersSummary(TableName.hostCounters, false),
    /**
     * Every host-counter report reads hostCounters, is unranked and has no filter.
     */
    hostCpuInterrupts(TableName.hostCounters, false),
    hostCpuProcesses(TableName.hostCounters, false),
    hostCpuUtil(TableName.hostCounters, false),
    vCpuUtil(TableName.hostCounters, false),
    hostCpuLoad(TableName.hostCounters, false),
    hostMemoryCountersSummary(TableName.hostCounters, false),
    hostMemoryUtil(TableName.hostCounters, false),
    vMemoryUtil(TableName.hostCounters, false),
    hostMemoryPages(TableName.hostCounters, false),
    hostMemorySwaps(TableName.hostCounters, false),
    hostDiskCountersSummary(TableName.hostCounters, false),
    hostDiskSpace(TableName.hostCounters, false),
    vDiskSpace(TableName.hostCounters, false),
    hostDiskIO(TableName.hostCounters, false),
    vDiskIO(TableName.hostCounters, false),
    hostNetIOCountersSummary(TableName.hostCounters, false),
    hostNetIOBytes(TableName.hostCounters, false),
    vNetIOBytes(TableName.hostCounters, false),
    hostNetIOPackets(TableName.hostCounters, false),
    vNetIOPackets(TableName.hostCounters, false),

    // web server counters
    httpMethodCounters(TableName.serviceCounters, false),
    httpStatusCounters(TableName.serviceCounters, false),

    // web server samples
    httpTopMethods(TableName.services, true),
    /**
     * Each web sample report reads the services table and is ranked; the two web counter reports
     * above read serviceCounters and are unranked.
     */
    httpTopUris(TableName.services, true),
    httpTopUriPaths(TableName.services, true),
    httpTopUriFiles(TableName.services, true),
    httpTopUriExtns(TableName.services, true),
    httpTopUriHosts(TableName.services, true),
    httpTopMimeTypes(TableName.services, true),
    httpTopAuthUsers(TableName.services, true),
    httpTopUserAgents(TableName.services, true),
    httpTopReferrers(TableName.services, true),
    httpTopXFF(TableName.services, true),
    httpTopStatus(TableName.services, true),
    httpTopServers(TableName.services, true),
    httpTopClients(TableName.services, true),
    httpTopConnections(TableName.services, true),

    // custom
    customTopFlows(TableName.flows, true),

    // synthetic: no table
    time(null, false);

    /**
     * Holds the table the report queries; it is null only for time.
     */
    private final TableName group;
    private final boolean ranked;
    /**
     * Null for every constant built with the two-argument constructor.
     */
    private final AbstractFilter<? extends ValueSource, ? extends Cursor> filter;

    /**
     * Delegates with a null filter, which is how most constants end up with no filter.
     */
    ReportType(TableName group, boolean ranked) {
        this(group, ranked, null);
    }

    ReportType(TableName group, boolean ranked, AbstractFilter<? extends ValueSource, ? extends Cursor> filter) {
        this.group = group;
        this.ranked = ranked;
        this.filter = filter;
    }

    /**
     * Returns null for time, so callers must check before using it as a table.
     */
    public TableName getGroup() {
        return group;
    }

    public boolean isRanked() {
        return ranked;
    }

    /**
     * Package-private: the filter can be null and is only reachable from query2, where it is
     * placed ahead of the query's filter expression.
     */
    AbstractFilter<? extends ValueSource, ? extends Cursor> getFilter() {
        return filter;
    }
}
