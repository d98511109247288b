/*
 * Lists every report a query can ask for, pairing each with the Collector2 category it reads,
 * whether its results are ranked, and optionally a built-in filter.
 * AbstractFilter.prefixWithFilter turns that filter into a query header. Entries are grouped by
 * source: interface counters, flows, host counters, web server counters, web server samples, a
 * custom flow report, and the synthetic time entry, which has no category. Filters are attached
 * only to the inter-VLAN, L3 multicast and L2 broadcast reports and to the four wireless flow
 * reports.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.database.Collector2;
import com.elbenia.sflowtrend.database.FlowKey;
import com.elbenia.sflowtrend.database.Metric;

public enum ReportType {

    // interface counters
    counters(Collector2.counters,false),
    /**
     * Interface counter reports are unranked, except countersSummary.
     */
    utilization(Collector2.counters,false),
    countersSwitch(Collector2.counters,false),
    countersSummary(Collector2.counters,true),
    ieee80211FramesCounters(Collector2.counters,false),
    ieee80211ControlCounters(Collector2.counters,false),
    ieee80211ErrorCounters(Collector2.counters,false),
    ieee80211AssociationCounters(Collector2.counters,false),
    ieee80211QoSCounters(Collector2.counters,false),

    // flows
    topSources(Collector2.flows,true),
    /**
     * All flow reports are ranked; each entry built with a third argument gets its own new filter
     * instance, separate from the shared ones in the AbstractFilter registry.
     */
    topDestinations(Collector2.flows,true),
    topInputVLANs(Collector2.flows,true),
    topOutputVLANs(Collector2.flows,true),
    topPairs(Collector2.flows,true),
    topFlows(Collector2.flows,true),
    topInterVLANPairs(Collector2.flows,true,new InterVlanFilter()),
    topConnections(Collector2.flows,true),
    topServers(Collector2.flows,true),
    topClients(Collector2.flows,true),
    topProtocols(Collector2.flows,true),
    topL3Multicasts(Collector2.flows,true,new IpMulticastFilter()),
    topL2Broadcasts(Collector2.flows,true,new BroadcastFilter()),
    topSrcsByNumDests(Collector2.flows,true),
    topDestsByNumSrcs(Collector2.flows,true),
    topDestProtocolsByNumPairs(Collector2.flows,true),
    /**
     * The four wireless reports each construct a separate WirelessFilter, and all of them encode
     * the same '#ieee80211Flow,isWireless#' header.
     */
    topSSIDs(Collector2.flows,true,new WirelessFilter()),
    topChannels(Collector2.flows,true,new WirelessFilter()),
    topIEEE80211Versions(Collector2.flows,true,new WirelessFilter()),
    topCipherSuites(Collector2.flows,true,new WirelessFilter()),

    topFlowsAndSubnets(Collector2.flows,true),
    topFlowsAndCountries(Collector2.flows,true),
    topFlowsAndSwitches(Collector2.flows,true),

    // host counters
    hostCpuCountersSummary(Collector2.hostCounters,false),
    /**
     * Host counter reports, like most interface counter reports, are unranked.
     */
    hostCpuInterrupts(Collector2.hostCounters,false),
    hostCpuProcesses(Collector2.hostCounters,false),
    hostCpuUtil(Collector2.hostCounters,false),
    vCpuUtil(Collector2.hostCounters,false),
    hostCpuLoad(Collector2.hostCounters,false),
    hostMemoryCountersSummary(Collector2.hostCounters,false),
    hostMemoryUtil(Collector2.hostCounters,false),
    vMemoryUtil(Collector2.hostCounters,false),
    hostMemoryPages(Collector2.hostCounters,false),
    hostMemorySwaps(Collector2.hostCounters,false),
    hostDiskCountersSummary(Collector2.hostCounters,false),
    hostDiskSpace(Collector2.hostCounters,false),
    vDiskSpace(Collector2.hostCounters,false),
    hostDiskIO(Collector2.hostCounters,false),
    vDiskIO(Collector2.hostCounters,false),
    hostNetIOCountersSummary(Collector2.hostCounters,false),
    hostNetIOBytes(Collector2.hostCounters,false),
    vNetIOBytes(Collector2.hostCounters,false),
    hostNetIOPackets(Collector2.hostCounters,false),
    vNetIOPackets(Collector2.hostCounters,false),

    // web server counters
     httpMethodCounters(Collector2.serviceCounters,false),
     /**
      * Web server counter reports are unranked, while every web server sample report below is
      * ranked.
      */
     httpStatusCounters(Collector2.serviceCounters,false),

    // web server samples
    httpTopMethods(Collector2.services,true),
    httpTopUris(Collector2.services,true),
    httpTopUriPaths(Collector2.services,true),
    httpTopUriFiles(Collector2.services,true),
    httpTopUriExtns(Collector2.services,true),
    httpTopUriHosts(Collector2.services,true),
    httpTopMimeTypes(Collector2.services,true),
    httpTopAuthUsers(Collector2.services,true),
    httpTopUserAgents(Collector2.services,true),
    httpTopReferrers(Collector2.services,true),
    httpTopXFF(Collector2.services,true),
    httpTopStatus(Collector2.services,true),
    httpTopServers(Collector2.services,true),
    httpTopClients(Collector2.services,true),
    httpTopConnections(Collector2.services,true),

    // custom
    customTopFlows(Collector2.flows,true),

    // synthetic
    time(null,false)
    ;

    /**
     * Null only for time.
     */
    private Collector2 category;
    private boolean ranked;
    /**
     * Null for entries built with the two-argument constructor.
     */
    private AbstractFilter<? extends FlowKey,? extends Metric> filter;

    /**
     * Delegates to the three-argument constructor with a null filter.
     */
    ReportType(Collector2 category, boolean ranked)  {
        this(category,ranked,null);
    }
    ReportType(Collector2 category, boolean ranked, AbstractFilter<?  extends FlowKey,? extends Metric> filter)  {
        this.category = category;
        this.ranked = ranked;
        this.filter = filter;
    }

    /**
     * Package-private; prefixWithFilter reads it to decide whether a header is prepended.
     */
    AbstractFilter<? extends FlowKey,? extends Metric> getFilter() {
        return filter;
    }

    /**
     * Package-private; true for the flow, web server sample and countersSummary entries.
     */
    boolean isRanked() {
       return ranked;
    }

    /**
     * Returns null for time, the only entry built without a category.
     */
    public Collector2 getCategory() {
        return category;
    }
}
