/*
 * Catalogue of chart kinds, each binding a ReportType query to the ChartColumn lists used as chart
 * keys and values, plus wireless and enabled flags. Answers that depend on the table (kind, flow
 * or service basis, time delay, field metadata) are delegated to one static TableDefinitions, so
 * setDataSource must run before any of those methods is called. formatKeyFields builds a key-label
 * format from fetchResult's metadata. For pair and connection charts, it splits that format into
 * two halves around an arrow. A static map, built once every constant exists, lets fromQuery find
 * the chart for a ReportType. Display names and legends are looked up through Localisation by
 * constant name.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.TableDefinitions;

import java.awt.Font;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Each constant passes, in order, its query, its key columns, its value columns, whether it is
 * wireless and whether it is enabled.
 */
public enum ChartType {
    /**
     * utilization and counters both use ReportType.counters; the static block below skips
     * utilization, so fromQuery(ReportType.counters) yields counters.
     */
    utilization(ReportType.counters, EnumSet.of(ChartColumn.bits),
                EnumSet.of(ChartColumn.bits), false, true),
    counters(ReportType.counters, EnumSet.of(ChartColumn.frames),
             EnumSet.of(ChartColumn.frames), false, true),
    reportUtilization(ReportType.utilization, EnumSet.of(ChartColumn.utilization),
                      EnumSet.of(ChartColumn.utilization), false, true),

    /**
     * From here through topL3Multicasts the key columns are bits and frames, and airUtil appears
     * only among the value columns.
     */
    topSources(ReportType.topSources,
               EnumSet.of(ChartColumn.bits, ChartColumn.frames),
               EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),
    topDestinations(ReportType.topDestinations,
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    topInputVLANs(ReportType.topInputVLANs,
                  EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                  EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),
    topOutputVLANs(ReportType.topOutputVLANs,
                   EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                   EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    topPairs(ReportType.topPairs,
             EnumSet.of(ChartColumn.bits, ChartColumn.frames),
             EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),
    topFlows(ReportType.topFlows,
             EnumSet.of(ChartColumn.bits, ChartColumn.frames),
             EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    topInterVLANPairs(ReportType.topInterVLANPairs,
                      EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                      EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),
    topConnections(ReportType.topConnections,
                   EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                   EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    topServers(ReportType.topServers,
               EnumSet.of(ChartColumn.bits, ChartColumn.frames),
               EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),
    topClients(ReportType.topClients,
               EnumSet.of(ChartColumn.bits, ChartColumn.frames),
               EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    topProtocols(ReportType.topProtocols,
                 EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                 EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    topL2Broadcasts(ReportType.topL2Broadcasts,
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),
    topL3Multicasts(ReportType.topL3Multicasts,
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), false, true),

    /**
     * These three use the count column and are all listed by isCountBased, together with
     * ieee80211AssociationCounters.
     */
    topSrcsByNumDests(ReportType.topSrcsByNumDests,
                      EnumSet.of(ChartColumn.count), EnumSet.of(ChartColumn.count), false, true),
    topDestsByNumSrcs(ReportType.topDestsByNumSrcs,
                      EnumSet.of(ChartColumn.count), EnumSet.of(ChartColumn.count), false, true),
    topDestProtocolsByNumPairs(ReportType.topDestProtocolsByNumPairs,
                               EnumSet.of(ChartColumn.count), EnumSet.of(ChartColumn.count), false, true),

    /**
     * topSSIDs through ieee80211QoSCounters are the only constants passed wireless = true.
     */
    topSSIDs(ReportType.topSSIDs,
                 EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                 EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), true, true),
    topChannels(ReportType.topChannels,
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                    EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), true, true),
    topIEEE80211Versions(ReportType.topIEEE80211Versions,
                             EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                             EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), true, true),
    topCipherSuites(ReportType.topCipherSuites,
                        EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                        EnumSet.of(ChartColumn.bits, ChartColumn.frames, ChartColumn.airUtil), true, true),

    ieee80211FramesCounters(ReportType.ieee80211FramesCounters,
                          EnumSet.of(ChartColumn.frames),
                          EnumSet.of(ChartColumn.frames), true, true),
    ieee80211ControlCounters(ReportType.ieee80211ControlCounters,
                          EnumSet.of(ChartColumn.frames),
                          EnumSet.of(ChartColumn.frames), true, true),
    ieee80211ErrorCounters(ReportType.ieee80211ErrorCounters,
                          EnumSet.of(ChartColumn.frames),
                          EnumSet.of(ChartColumn.frames), true, true),
    ieee80211AssociationCounters(ReportType.ieee80211AssociationCounters,
                          EnumSet.of(ChartColumn.count),
                          EnumSet.of(ChartColumn.count), true, true),
    ieee80211QoSCounters(ReportType.ieee80211QoSCounters,
                                EnumSet.of(ChartColumn.frames),
                                EnumSet.of(ChartColumn.frames), true, true),

    hostCpuUtil(ReportType.hostCpuUtil,
                EnumSet.of(ChartColumn.cpuUtil),
                EnumSet.of(ChartColumn.cpuUtil), false, true),
    /**
     * hostCpuLoad, hostCpuProcesses and hostCpuInterrupts are the only constants passed enabled =
     * false.
     */
    hostCpuLoad(ReportType.hostCpuLoad,
                EnumSet.of(ChartColumn.count),
                EnumSet.of(ChartColumn.count), false, false),
    hostCpuProcesses(ReportType.hostCpuProcesses,
                     EnumSet.of(ChartColumn.count),
                     EnumSet.of(ChartColumn.count), false, false),
    hostCpuInterrupts(ReportType.hostCpuInterrupts,
                      EnumSet.of(ChartColumn.events),
                      EnumSet.of(ChartColumn.events), false, false),
    hostMemoryUtil(ReportType.hostMemoryUtil,
                   EnumSet.of(ChartColumn.bytesTotal),
                   EnumSet.of(ChartColumn.bytesTotal), false, true),
    hostMemoryPages(ReportType.hostMemoryPages,
                    EnumSet.of(ChartColumn.pages),
                    EnumSet.of(ChartColumn.pages), false, true),
    hostMemorySwaps(ReportType.hostMemorySwaps,
                    EnumSet.of(ChartColumn.pages),
                    EnumSet.of(ChartColumn.pages), false, true),

    hostDiskIO(ReportType.hostDiskIO,
               EnumSet.of(ChartColumn.bytes, ChartColumn.operations),
               EnumSet.of(ChartColumn.bytes, ChartColumn.operations), false, true),
    hostDiskSpace(ReportType.hostDiskSpace,
                  EnumSet.of(ChartColumn.bytesTotal),
                  EnumSet.of(ChartColumn.bytesTotal), false, true),
    hostNetIOBytes(ReportType.hostNetIOBytes,
                   EnumSet.of(ChartColumn.bytes),
                   EnumSet.of(ChartColumn.bytes), false, true),
    hostNetIOPackets(ReportType.hostNetIOPackets,
                     EnumSet.of(ChartColumn.packets),
                     EnumSet.of(ChartColumn.packets), false, true),
    vCpuUtil(ReportType.vCpuUtil,
             EnumSet.of(ChartColumn.cpuUtil),
             EnumSet.of(ChartColumn.cpuUtil), false, true),
    vMemoryUtil(ReportType.vMemoryUtil,
                EnumSet.of(ChartColumn.bytesTotal),
                EnumSet.of(ChartColumn.bytesTotal), false, true),
    vDiskIO(ReportType.vDiskIO,
            EnumSet.of(ChartColumn.bytes, ChartColumn.operations),
            EnumSet.of(ChartColumn.bytes, ChartColumn.operations), false, true),
    vDiskSpace(ReportType.vDiskSpace,
               EnumSet.of(ChartColumn.bytesTotal),
               EnumSet.of(ChartColumn.bytesTotal), false, true),
    vNetIOBytes(ReportType.vNetIOBytes,
                EnumSet.of(ChartColumn.bytes),
                EnumSet.of(ChartColumn.bytes), false, true),
    vNetIOPackets(ReportType.vNetIOPackets,
                  EnumSet.of(ChartColumn.packets),
                  EnumSet.of(ChartColumn.packets), false, true),

    httpMethodCounters(ReportType.httpMethodCounters,
                       EnumSet.of(ChartColumn.operations),
                       EnumSet.of(ChartColumn.operations), false, true),
    httpStatusCounters(ReportType.httpStatusCounters,
                       EnumSet.of(ChartColumn.operations),
                       EnumSet.of(ChartColumn.operations), false, true),

    httpTopMethods(ReportType.httpTopMethods,
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopUris(ReportType.httpTopUris,
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopUriPaths(ReportType.httpTopUriPaths,
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopUriFiles(ReportType.httpTopUriFiles,
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopUriExtns(ReportType.httpTopUriExtns,
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopUriHosts(ReportType.httpTopUriHosts,
                    EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                    EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopMimeTypes(ReportType.httpTopMimeTypes,
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopAuthUsers(ReportType.httpTopAuthUsers,
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopUserAgents(ReportType.httpTopUserAgents,
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopReferrers(ReportType.httpTopReferrers,
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                     EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopXFF(ReportType.httpTopXFF,
               EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
               EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopStatus(ReportType.httpTopStatus,
                  EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                  EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopServers(ReportType.httpTopServers,
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopClients(ReportType.httpTopClients,
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),
    httpTopConnections(ReportType.httpTopConnections,
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration),
                   EnumSet.of(ChartColumn.operations, ChartColumn.bytes, ChartColumn.duration), false, true),

    /**
     * The constant name differs from its query, ReportType.customTopFlows, and like time it offers
     * no airUtil column.
     */
    customFlows(ReportType.customTopFlows,
            EnumSet.of(ChartColumn.bits, ChartColumn.frames),
            EnumSet.of(ChartColumn.bits, ChartColumn.frames), false, true),

    time(ReportType.time,
                EnumSet.of(ChartColumn.bits, ChartColumn.frames),
                EnumSet.of(ChartColumn.bits, ChartColumn.frames), false, true)

    ;
    /**
     * chartPrefix and legendPrefix are joined with the constant name; for example, toString on
     * topFlows looks up the text key chart.topFlows. The two key prefixes are returned whole by
     * getKeyPrefix.
     */
    private static final String chartPrefix = "chart.";
    public static final String legendPrefix = "legend.";
    private static final String topnKeyPrefix = "charts.charts.topn";
    private static final String countersKeyPrefix = "charts.charts.counters";

    /**
     * One value is shared by every constant and stays null until setDataSource runs. Each method
     * that reads it throws NullPointerException if called earlier.
     */
    private static TableDefinitions dataSource;

    public static void setDataSource(TableDefinitions dataSource) {
        ChartType.dataSource = dataSource;
    }

    /**
     * The result is whatever the data source reports as the query time delay for this chart's
     * ReportType.
     */
    public final long getTotal() { return dataSource.getQueryTimeDelay(query); }
    /**
     * Flow-based means the query reads the flows or services table; getKeyPrefix uses this to
     * choose between the topn and counters text keys.
     */
    public final boolean isFlowBased() {
        TableName kind = dataSource.getQueryTable(query);
        return kind == TableName.flows || kind
                == TableName.services;
    }
    public final boolean isWireless() { return wireless; }
    /**
     * The predicates overlap: a flows-table chart is both flow-based and counters-or-flows, and a
     * services-table chart is both flow-based and service-based.
     */
    public final boolean isCountersOrFlows() { TableName kind = getKind();
        return kind == TableName.counters || kind == TableName.flows;
    }
    public final boolean isServiceBased() { TableName kind = getKind();
        return kind == TableName.serviceCounters || kind == TableName.services;
    }
    /**
     * The data source is asked again on every call rather than cached, so calling setDataSource
     * again changes the answers of all table-based methods.
     */
    public final TableName getKind() { return dataSource.getQueryTable(query); }

    /**
     * This is a fixed list of four constants and does not depend on which table the query reads.
     */
    public final boolean isEndpointRanking() {
        switch (this) {
            case topConnections:
            case topServers:
            case topClients:
            case topProtocols:
                return true;
            default:
                return false;
        }
    }

    /**
     * hostCpuLoad and hostCpuProcesses also use the count column but are not listed, so this is
     * not the same as testing for ChartColumn.count.
     */
    public final boolean isCountBased() {
        switch (this) {
            case topSrcsByNumDests:
            case topDestsByNumSrcs:
            case topDestProtocolsByNumPairs:
            case ieee80211AssociationCounters:
                return true;
            default:
                return false;
        }
    }

    public final boolean isEnabled() { return enabled; }

    public final String getKeyPrefix() {
        return isFlowBased()
            ? topnKeyPrefix
            : countersKeyPrefix;
    }

    public ReportType getQuery() { return query; }
    /**
     * Returns the constant's own list rather than a copy, so a caller that adds or removes columns
     * changes them for every later use of this chart.
     */
    public ArrayList<ChartColumn> getFields(boolean valueFields) {
        return valueFields ? this.valueFields : this.keyFields;
    }

    public String formatKeyFields(final ChartColumn column,
                                  final boolean invertAddresses,
                                  final boolean ignoreSynops,
                                  final Font font) {
        try {
            String forwardSeparator = null;
            String bidirectional = null;
            // Each arrow character is used when the font can render it; otherwise the ASCII form
            // is used. The %n is left unexpanded here and becomes a line separator only if the
            // caller uses the result as a Formatter pattern.
            char c2rightArrow = 8594;
            char c2bidirectional = 8596;
            if (font.canDisplay(c2rightArrow)) {
                forwardSeparator = c2rightArrow + "%n ";
            } else {
                forwardSeparator = "->%n ";
            }
            if (font.canDisplay(c2bidirectional)) {
                bidirectional = c2bidirectional + "%n ";
            } else {
                bidirectional = "<->%n ";
            }
            // A QueryException from here is caught below. The font checks above run first, so a
            // null font fails with an uncaught NullPointerException before any query is made.
            String keyLabels = fetchResult(column, invertAddresses, ignoreSynops).buildFormat();

            String separator = null;
            // Directed pair charts get the one-way arrow and topConnections gets the two-way
            // arrow. Every other chart returns the labels unchanged and untrimmed.
            switch (this) {
                case topFlows:
                case topPairs:
                case topInterVLANPairs:
                case topL2Broadcasts:
                case topL3Multicasts:
                    separator = forwardSeparator;
                    break;
                case topConnections:
                    separator = bidirectional;
                    break;
                default:
                    break;
            }
            if(separator == null) return keyLabels;
            // insert the separator between the first and second half of the key labels
            keyLabels = keyLabels.trim();
            // Labels are split on single whitespace characters, and the separator goes after the
            // first half; with an odd count the extra label goes to the second half. For example,
            // a b c d gives "a b ->%n c d " and a b c gives "a ->%n b c ". An empty label string
            // still yields the separator.
            String[] labels = keyLabels.split("\\s");
            int numLabels = labels.length;
            int middle = numLabels / 2;
            // 56 is only the starting capacity; the buffer grows as needed.
            StringBuffer sb = new StringBuffer(56);
            for (int i1 = 0; i1 < middle; i1++)
                sb.append(labels[i1]).append(' ');
            sb.append(separator);
            for (int i1 = middle; i1 < numLabels; i1++)
                sb.append(labels[i1]).append(' ');
            return sb.toString();
        }
        catch(QueryException qe) {
            // The failure is reported and an empty format is returned, so callers never see the
            // QueryException.
            Debugger.reportInternalError("Charts.getKeyFieldsFormatString", qe);
            return "";
        }
    }

    /**
     * The metadata call takes ignoreSynops before invertAddresses, the reverse of this method's
     * parameter order. The column contributes only its unit type.
     */
    public ConfigSnapshot fetchResult(final ChartColumn column, final boolean invertAddresses, final boolean ignoreSynops) throws QueryException {
        return new ConfigSnapshot(
                dataSource.getDefaultFieldMetadata(
                        query, column.getUnitType(), ignoreSynops, invertAddresses));
    }

    public String[] getLegend() {
        // super.toString() gives the raw constant name, so the key is legend.<name>, e.g.
        // legend.hostDiskIO.
        String legend = Localisation.getText(legendPrefix + super.toString());
        // A value without commas comes back as a one-element array; otherwise there is one entry
        // per comma-separated part, for example "A,B" giving {"A", "B"}.
        if(legend.indexOf(',') == -1) return new String[] {legend};
        return legend.split(",");
    }

    /**
     * This map is declared after the constants but filled by the static block below, which runs
     * once all constants and this map are initialised.
     */
    private static final Map<ReportType,ChartType> byQueryType = new EnumMap<ReportType,ChartType>(ReportType.class);

    static {
        // map each query type to its chart, reporting duplicates
        for(ChartType chart : values()) {
            // Without this skip, counters, declared later, would still end up mapped, but its put
            // would return utilization and log a duplicate.
            if(chart == utilization) continue; // unfortunately, both counters and utilization reports use the same query type
            // Map.put returns the chart already stored for this query, if any. The later constant
            // in declaration order wins, and the clash is only logged.
            ChartType prev = byQueryType.put(chart.getQuery(), chart);
            if(prev != null)
                Debugger.reportInternalErrorMessage("Charts.<static>", "Duplicate chart found for query " + chart.getQuery() + ": " + chart + " and " + prev);
        }
    }

    /**
     * Returns null for any ReportType that no mapped chart uses.
     */
    public static ChartType fromQuery(ReportType queryType) {
        return byQueryType.get(queryType);
    }

    /**
     * Key columns are checked before value columns, and the first column whose unit type matches
     * wins. Returns null if neither list has one.
     */
    public ChartColumn findField(Metric search) {
        for(ChartColumn col : keyFields) {
            if(col.getUnitType() == search) return col;
        }
        for(ChartColumn col : valueFields) {
            if(col.getUnitType() == search) return col;
        }
        return null;
    }

    @Override
    public String toString() {
        // This is the localised display name under chart.<name>. Code that needs the constant name
        // must use getRawName or name() instead.
        return Localisation.getText(chartPrefix + super.toString());
    }

    public String getRawName() {
        // Enum's own toString returns the declared constant name, bypassing the localised override
        // above.
        return super.toString();
    }

    private final ReportType query;
    private final ArrayList<ChartColumn> keyFields, valueFields;
    private final boolean wireless;
    private final boolean enabled;

    ChartType(final ReportType query,
              final EnumSet<ChartColumn> keyFields,
              final EnumSet<ChartColumn> valueFields,
              final boolean wireless,
              final boolean enabled) {
        this.query = query;
        // Copying each EnumSet into an ArrayList fixes the column order to ChartColumn's
        // declaration order, not the order written in the constant's arguments.
        this.keyFields = new ArrayList<ChartColumn>(keyFields);
        this.valueFields = new ArrayList<ChartColumn>(valueFields);
        this.wireless = wireless;
        this.enabled = enabled;
    }
}
