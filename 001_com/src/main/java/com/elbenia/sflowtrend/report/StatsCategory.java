package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.support.ListUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Mappings from the table categories used by the main statistics UI
 * to the data kinds used by the query system.
 */
public enum StatsCategory {
    /** traffic counters. */
    counters(TableName.counters),
    /** sampled flows. */
    flows(TableName.flows),
    /** counters for hosts. */
    hostCounters(TableName.hostCounters),
    /** service counters. */
    serviceCounters(TableName.serviceCounters),
    /** service traffic. */
    services(TableName.services);

    /**
     * Built once after all constants exist. Each TableName maps to one category; if two categories
     * used the same table, the later one would overwrite the earlier.
     */
    private static final Map<TableName, StatsCategory> BY_DATA_KIND;
    static {
        BY_DATA_KIND= new EnumMap<TableName, StatsCategory>(TableName.class);
        for (StatsCategory category : StatsCategory.values()) {
            BY_DATA_KIND.put(category.dataKind, category);
        }
    }

    private final TableName dataKind;

    /**
     * Define a mapping from a main UI table category to a data kind used in
     * the main sFlow table.
     * @param dataKind the Data table used to hold the collected data
     */
    StatsCategory(TableName dataKind) {
        this.dataKind= dataKind;
    }

    /**
     * Get the time delay of this category's table.
     * 
     * @param tables the database table definitions
     * @return the time delay of this category's table
     */
    public long getValue(TableDefinitions tables) {
        // Returns the time delay that tables gives for this category's table.
        return tables.getTimeDelay(dataKind);
    }

    /**
     * Get the data kind corresponding to this UI category.
     * 
     * @return the data kind corresponding to this UI category
     */
    String getDataName() {
        // The enum constant name of the table, e.g. "flows" for flows.
        return dataKind.name();
    }

    /**
     * Get the list of sources that comprise this category's key and value fields.
     * 
     * @param tables the database table definitions
     * @return the list of sources that comprise this category's key and value fields
     */
    public List<String> getSourceNames(TableDefinitions tables) {
        // Filter key fields first, then value fields, then sorted by ListUtil.sort. Duplicate
        // names are kept.
        List<String> sources= new ArrayList<String>();
        for (SFlowField field : tables.getFilterKeyFields(dataKind)) {
            sources.add(field.getName());
        }
        for (ValueField value : tables.getValueFields(dataKind)) {
            sources.add(value.getName());
        }
        ListUtil.sort(sources);
        return sources;
    }

    /**
     * Get the series of keys and values for this category. The series is the fully qualified
     * names of the columns of the summary tables used for the query.
     * 
     * @param tables the database table definitions
     * @return the series of keys and values for this category
     */
    public ArrayList<MetricDimension> getSeries(TableDefinitions tables) {
        // Uses key fields, not the filter key fields of getSourceNames, then value fields,
        // unsorted. A new list is built on each call.
        ArrayList<MetricDimension> series= new ArrayList<MetricDimension>();
        series.addAll(tables.getKeyFields(dataKind));
        series.addAll(tables.getValueFields(dataKind));
        return series;
    }

    /**
     * Map a table name to its corresponding category, if any.
     * @param dataKind the name of the table
     * @return the corresponding category
     */
    static StatsCategory fromDataKind(TableName dataKind) {
        // Returns null for a table with no category.
        return BY_DATA_KIND.get(dataKind);
    }

}
