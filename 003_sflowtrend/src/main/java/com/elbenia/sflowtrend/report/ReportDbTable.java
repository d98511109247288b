package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.support.ListUtil;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.Collector2;
import com.elbenia.sflowtrend.database.CounterReader;
import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.Localizable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The tables whose data is available to scheduled reports.
 *
 */
public enum ReportDbTable {

    /**
     * Line level traffic counters.
     */
    counters(Collector2.counters),

    /**
     * Flow data.
     */
    flows(Collector2.flows),

    /**
     * Host level counters.
     */
    hostCounters(Collector2.hostCounters),

    /**
     * Service level traffic counters
     */
    serviceCounters(Collector2.serviceCounters),

    /**
     * Services.
     */
    services(Collector2.services);

    /**
     * Prefix "reports.dbTable.".
     */
    private static final String PREFIX = "reports.dbTable.";

    /**
     * Map of tables keyed by data source.
     * @see #forDataSource(com.elbenia.sflowtrend.database.Collector2) 
     */
    private static final Map<Collector2, ReportDbTable> BY_DATA_SOURCE
            = new EnumMap<>(Collector2.class);

    /*
     * Initializes the lookup map.
     */
    static {
        // Runs after every constant is constructed. Each data source maps to one table; a second
        // table on the same source would replace the first.
        for (ReportDbTable rdt : values()) {
            BY_DATA_SOURCE.put(rdt.dataSource, rdt);
        }
    }

    /**
     * The corresponding data source.
     */
    private final Collector2 dataSource;

    /**
     * Add a table entry to the enum.
     * @param dataSource the corresponding data source
     */
    private ReportDbTable(Collector2 dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Get the number of recorded records for this table.
     * @param cr counter reader
     * @return size
     */
    public long getCount(CounterReader cr) {
        // The count comes straight from the reader for this table's data source.
        return cr.count(dataSource);
    }

    /**
     * Get data source name.
     * @return data source name
     */
    String getDataName() {
        return dataSource.name();
    }

    /**
     * Get names for the table columns.
     * @param db database reader
     * @return resource strings
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<String> getNames(CounterReader db) {
        List<String> names = new ArrayList<>();
        // Attribute names come first, then counter type names. The combined list is then reordered
        // by ListUtil.sort, so the source order is not kept.
        for (Attribute2<?> attr : db.getAttributes(dataSource))
            names.add(attr.getName());
        for (CounterType ct : db.getCounterTypes(dataSource))
            names.add(ct.getName());
        ListUtil.sort(names);
        return names;
    }

    /**
     * Get fields and counter types.
     * @param reader database reader
     * @return statically-typed model for columns
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList<Localizable> getItems(CounterReader reader) {
        // Fields first, then counter types, in reader order. Unlike getNames, this list is not
        // sorted.
        ArrayList<Localizable> items = new ArrayList<>();
        items.addAll(reader.getFields(dataSource));
        items.addAll(reader.getCounterTypes(dataSource));
        return items;
    }

    /**
     * Get the database table for a data source.
     * @param ds the data source
     * @return the corresponding table or <code>null</code>
     */
    static ReportDbTable forDataSource(Collector2 ds) {
        // Returns null for a data source that no constant uses.
        return BY_DATA_SOURCE.get(ds);
    }

    /**
     * Get the localized table name.
     * @return the corresponding full text name
     */
    @Override
    public String toString() {
        // Resource key is the prefix plus the constant name, e.g. "reports.dbTable.flows".
        return Localisation.getText(PREFIX + name());
    }
}
