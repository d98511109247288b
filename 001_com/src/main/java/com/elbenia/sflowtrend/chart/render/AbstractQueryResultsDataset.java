/*
 * Collects chart values per series and per domain key, then fixes the order of both so that
 * subclasses can answer lookups by key and by index. Subclasses feed every data point through
 * addValue. They then call sortSeries or setSeriesKeys, and finally setDomainKeys; the count and
 * index accessors need both lists to be set first. buildLabel turns a result row into a formatted
 * label, or into null when the row belongs to the "other" bucket, and formatPattern supplies a
 * default comma-joined pattern. A series with no value at a domain key reads as zero.
 */
package com.elbenia.sflowtrend.chart.render;

import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.general.AbstractDataset;

/**
 * Base class for creating datasets from a query that returns all regular rows and "other" rows.
 */
public abstract class AbstractQueryResultsDataset<DomainType extends Comparable<DomainType>> extends AbstractDataset {
    private static final long serialVersionUID = 1L;

    /**
     * Order of this list defines the series indices; it is filled by sortSeries or setSeriesKeys
     * and stays null until one of them runs.
     */
    private List<String> seriesKeys;
    /**
     * A LinkedHashMap keeps series in first-insertion order, which sortSeries(false) returns as is
     * and which the stable sort keeps for equal totals.
     */
    private Map<String,SeriesValues<DomainType>> seriesMap = new LinkedHashMap<>();
    private List<DomainType> domainKeys;
    /**
     * Becomes true as soon as any value is added with isOther set, and never goes back to false.
     */
    private boolean otherSeriesPresent = false;

    /**
     * The first call for a series key fixes its isOther flag; later calls with a different flag
     * only affect otherSeriesPresent. Repeated domain keys within a series are summed.
     */
    protected void addValue(String seriesKey, boolean isOther, DomainType domainKey, Double value) {
        SeriesValues<DomainType> series = seriesMap.get(seriesKey);
        if (series == null) {
            series = new SeriesValues<DomainType>(isOther);
            seriesMap.put(seriesKey, series);
        }
        series.add(domainKey, value);
        otherSeriesPresent |= isOther;
    }

    /**
     * Collections.sort is stable, so series with equal totals keep their insertion order. Example:
     * totals A=5, B=9 and an other series with 20 give B, A, other.
     */
    protected void sortSeries(boolean rows) {
        if (rows) {
            // "other" series go last, the rest by decreasing total
            List<Map.Entry<String, SeriesValues<DomainType>>> entries = new ArrayList<Map.Entry<String, SeriesValues<DomainType>>>(seriesMap.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<String, SeriesValues<DomainType>>>() {
                @Override
                public int compare(Map.Entry<String, SeriesValues<DomainType>> e1, Map.Entry<String, SeriesValues<DomainType>> e2) {
                    if (e1.getValue().isOther()) {
                        return e2.getValue().isOther() ? 0 : 1;
                    } else if (e2.getValue().isOther()) {
                        return -1;
                    }
                    // Negating the comparison puts larger totals first.
                    return -Double.compare(e1.getValue().getTotal(), e2.getValue().getTotal());
                }
            });
            this.seriesKeys = new ArrayList<>(entries.size());
            for (Map.Entry<String, SeriesValues<DomainType>> entry : entries) {
                this.seriesKeys.add(entry.getKey());
            }
        } else {
            // Without sorting, series keep the order they were first added.
            this.seriesKeys = new ArrayList<>(seriesMap.keySet());
        }
    }
    
    /**
     * The keys are copied in the iteration order of the given collection, which becomes the domain
     * index order.
     */
    protected void setDomainKeys(Collection<DomainType> domainKeys) {
        this.domainKeys = new ArrayList<>(domainKeys);
    }
    
    /**
     * When checkOther is set, the row's isOther flag decides, and the dimensions are not read for
     * other rows. Without it, a row counts as other only if every dimension value is an empty
     * string; with zero dimensions it always counts as other. Example: values "" and "x" with
     * "%s,%s" give ",x".
     */
    protected static String buildLabel(QueryResults.Row row, MetricDimension[] dimensions, String format, boolean checkOther)
            throws QueryUnknownFieldException, IllegalFormatException {
        String[] fields = new String[dimensions.length];
        boolean isOther = checkOther ? row.getBool(MetadataField.isOther) : true;

        if (!checkOther || !isOther) {
            for (int i = 0; i < dimensions.length; i++) {
                String dimensionValue = row.getString(dimensions[i]);
                fields[i] = dimensionValue;
                if (!checkOther) {
                    isOther &= dimensionValue.length() == 0;
                }
            }
        }

        if (isOther) {
            return null;
        } else {
            // The cast passes each field as a separate format argument.
            return String.format(format, (Object[]) fields);
        }
    }

    /**
     * A null or empty pattern yields one "%s" per dimension joined by commas, e.g. 3 gives
     * "%s,%s,%s" and 0 gives "".
     */
    public static String formatPattern(String pattern, int dimensionCount) {
        if (pattern != null && pattern.length() > 0) {
            // use the custom pattern
            return pattern;
        }

        // Three characters per dimension covers each "%s" plus its separator.
        StringBuilder formatBuilder = new StringBuilder(dimensionCount * 3);
        for (int i = 0; i < dimensionCount; i++) {
            if (i > 0) {
                formatBuilder.append(',');
            }
            formatBuilder.append("%s");
        }
        return formatBuilder.toString();
    }

    public int getSeriesCount() {
        return seriesKeys.size();
    }

    public List<String> getSeriesKeys() {
        return Collections.unmodifiableList(seriesKeys);
    }
    
    /**
     * Every series that received values must appear in the list, otherwise
     * IllegalArgumentException is thrown; extra keys are accepted, and the given list is stored
     * without copying.
     */
    protected void setSeriesKeys(List<String> seriesKeys) {
        // check that every series in the series map is present in the given keys
        Set<String> keysToTest = new HashSet<>(seriesKeys);
        for (String seriesKey : seriesMap.keySet()) {
            if (!keysToTest.contains(seriesKey)) {
                throw new IllegalArgumentException("AbstractQueryResultsDataset.setSeriesKeys: series " + seriesKey + " is missing in series keys");
            }
        }
        this.seriesKeys = seriesKeys;
    }

    public String getSeriesKey(int series) throws IndexOutOfBoundsException {
        return seriesKeys.get(series);
    }

    /**
     * Returns -1 for a key that is not in the list.
     */
    protected int seriesIndex(Comparable<?> seriesKey) {
        return seriesKeys.indexOf(seriesKey);
    }

    protected int getDomainCount() {
        return domainKeys.size();
    }

    protected List<DomainType> getDomainKeys() {
        return Collections.unmodifiableList(domainKeys);
    }

    protected DomainType getDomainKey(int domain) {
        return domainKeys.get(domain);
    }
    
    protected int domainIndex(Comparable<?> domainKey) {
        return domainKeys.indexOf(domainKey);
    }

    /**
     * A domain key missing from the series reads as 0.0 through SeriesValues.getValue.
     */
    protected Double valueFor(Comparable<String> seriesKey, Comparable<DomainType> domainKey) {
        return seriesMap.get(seriesKey).getValue(domainKey);
    }

    /**
     * Indices are first resolved to keys, so an out-of-range index throws
     * IndexOutOfBoundsException from the key lists.
     */
    protected Double valueAt(int series, int domain) {
        return seriesMap.get(getSeriesKey(series)).getValue(getDomainKey(domain));
    }

    public boolean hasOtherSeries() {
        return otherSeriesPresent;
    }

    /**
     * Holds one series' values by domain key, plus a running total of everything added.
     */
    private static class SeriesValues<DomainType> {
        private Map<DomainType, Double> values = new HashMap<>();
        double total;
        boolean other;
        
        SeriesValues(boolean other) {
            this.other = other;
        }

        /**
         * Example: adding 2.0 and then 3.0 for the same domain key stores 5.0 and raises the total
         * by 5.0.
         */
        void add(DomainType domainKey, Double value) {
            // values for a repeated domain key are summed
            Double at = values.get(domainKey);
            if (at == null) {
                values.put(domainKey, value);
            } else {
                values.put(domainKey, at + value);
            }
            // The total spans all domains and is what sortSeries orders by.
            total += value;
        }

        Double getValue(Comparable<DomainType> domain) {
            Double value = values.get(domain);
            if (value == null) {
                // not all domains exist for all series
                return 0.0;
            }
            return value;
        }

        final double getTotal() {
            return total;
        }

        boolean isOther() {
            return other;
        }
    }
}
