/*
 * Defines four host statistic categories (cpu, memory, disk, network). Each one pairs a counter
 * report type with a host metric group and a virtual metric group, and with the chart types
 * available for each side. The constructor resolves a localised label and a description for every
 * metric once, at enum initialisation. Callers then read those cached arrays, the first chart type
 * of each set, and whether a chart type belongs to the category.
 */
package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.ui.ChartType;

import java.util.EnumSet;
import java.util.Locale;

public enum HostStatCategory {
    cpu(ReportType.hostCpuCountersSummary, MetricGroup.hostCpu, MetricGroup.vCpu,
            EnumSet.of(ChartType.hostCpuUtil,ChartType.hostCpuLoad,ChartType.hostCpuProcesses,ChartType.hostCpuInterrupts),
            EnumSet.of(ChartType.vCpuUtil)),
    memory(ReportType.hostMemoryCountersSummary, MetricGroup.hostMemory, MetricGroup.vMemory,
            EnumSet.of(ChartType.hostMemoryUtil,ChartType.hostMemoryPages,ChartType.hostMemorySwaps),
            EnumSet.of(ChartType.vMemoryUtil)),
    disk(ReportType.hostDiskCountersSummary, MetricGroup.hostDisk, MetricGroup.vDisk,
            EnumSet.of(ChartType.hostDiskIO,ChartType.hostDiskSpace),
            EnumSet.of(ChartType.vDiskIO,ChartType.vDiskSpace)),
    network(ReportType.hostNetIOCountersSummary, MetricGroup.hostNetwork, MetricGroup.vNetwork,
            EnumSet.of(ChartType.hostNetIOBytes,ChartType.hostNetIOPackets),
            EnumSet.of(ChartType.vNetIOBytes,ChartType.vNetIOPackets));

    /**
     * Key prefix for Localisation lookups, so the cpu constant's text is read from the key
     * "hostStats.cpu".
     */
    private final static String PREFIX = "hostStats.";

    final static SFlowField parentAttribute = SFlowField.parent;
    final static SFlowField agentAttribute = SFlowField.agent;
    final static SFlowField datasourceAttribute = SFlowField.datasource;
    final static SFlowField uuidAttribute = SFlowField.uuid;

    private ReportType counterGroup;
    private final MetricGroup hostMetrics;
    private final MetricGroup vMetrics;
    /**
     * Index i of hostLabels and hostDescriptions describes element i of hostMetrics.getMetrics(),
     * and the v arrays follow the same rule.
     */
    private final String[] hostLabels;
    private final String[] hostDescriptions;
    private final String[] vLabels;
    private final String[] vDescriptions;
    private final EnumSet<ChartType> hostFields;
    private final EnumSet<ChartType> vFields;

    HostStatCategory(ReportType counterGroup, MetricGroup hostMetrics, MetricGroup vMetrics,
            EnumSet<ChartType> hostFields, EnumSet<ChartType> vFields) {
        this.counterGroup = counterGroup;
        this.hostMetrics = hostMetrics;
        this.vMetrics = vMetrics;
        MetricDimension[] hostMetricList = hostMetrics.getMetrics();
        hostLabels = new String[hostMetricList.length];
        hostDescriptions = new String[hostMetricList.length];
        // These strings are built only once, when the enum class is initialised, so a later change
        // to the default locale or to the localisation text does not reach them.
        for(int i = 0; i < hostMetricList.length; i++) {
            // The key is the prefix followed by the metric's string form, while the description
            // comes from the metric's own label for the default locale.
            hostLabels[i] = Localisation.getText(PREFIX + hostMetricList[i]);
            hostDescriptions[i] = hostMetricList[i].getLabel(Locale.getDefault());
        }
        MetricDimension[] vMetricList = vMetrics.getMetrics();
        vLabels = new String[vMetricList.length];
        vDescriptions = new String[vMetricList.length];
        for(int i = 0; i < vMetricList.length; i++) {
            vLabels[i] = Localisation.getText(PREFIX + vMetricList[i]);
            vDescriptions[i] = vMetricList[i].getLabel(Locale.getDefault());
        }
        this.hostFields = hostFields;
        this.vFields = vFields;

    }

    ReportType getCounterGroup() {
        return counterGroup;
    }

    /**
     * Returns the query time delay that the reader holds for this category's report type, not a
     * counter reading.
     */
    long readValue(TableDefinitions counterReader) {
        return counterReader.getQueryTimeDelay(counterGroup);
    }

    String[] getHostLabels() {
        return hostLabels;
    }

    String[] getVLabels() {
        return vLabels;
    }

    String[] getHostDescriptions() {
        return hostDescriptions;
    }

    String[] getVDescriptions() {
        return vDescriptions;
    }

    MetricDimension[] getHostMetrics() {
        return hostMetrics.getMetrics();
    }

    MetricDimension[] getVMetrics() {
        return vMetrics.getMetrics();
    }

    /**
     * EnumSet iterates in ChartType declaration order, not in the order the constants above list
     * them; an empty set would throw NoSuchElementException.
     */
    ChartType firstHostField() {
        return hostFields.iterator().next();
    }

    ChartType firstVField() {
        return vFields.iterator().next();
    }

    boolean hasField(ChartType field) {
        return hostFields.contains(field) || vFields.contains(field);
    }

    /**
     * The display text is the localised category name, not the enum constant name.
     */
    @Override
    public String toString() {
        return Localisation.getText(PREFIX + name());
    }
}
