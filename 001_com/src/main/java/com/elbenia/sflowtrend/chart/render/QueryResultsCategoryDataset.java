/*
 * Builds a category dataset from query rows, with either one series per label combination or one
 * series per value expression. Each row's category label, and in the first form its series label,
 * come from buildLabel. Rows that count as other are merged under the locale's "other" label.
 * Categories keep first-seen order in a LinkedHashSet. The CategoryDataset methods map rows to
 * series and columns to categories by delegating to the base class.
 */
package com.elbenia.sflowtrend.chart.render;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;

import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jfree.data.category.CategoryDataset;

public class QueryResultsCategoryDataset extends AbstractQueryResultsDataset<String> implements CategoryDataset {
    private static final long serialVersionUID = 1L;
    
    /**
     * If seriesKeys is given it defines the series order, and it must contain every series label
     * the rows produce or setSeriesKeys throws IllegalArgumentException; otherwise series are
     * sorted by decreasing total with other last.
     */
    public QueryResultsCategoryDataset(QueryResults results, List<String> seriesKeys,
            MetricDimension[] categoryDimensions, String categoryFormat, MetricDimension[] labelDimensions,
            String labelFormat, ValueExpression valueExpression, Locale locale) throws QueryUnknownFieldException,
            NumberFormatException, IllegalFormatException {
        Set<String> domainKeys = new LinkedHashSet<>();
        String other = ServerResource.chartOther.formatFor(locale);
        String categoryPattern = formatPattern(categoryFormat, categoryDimensions.length);
        String labelPattern = formatPattern(labelFormat, labelDimensions.length);
        // Without the isOther column, buildLabel treats a row as other only when all of its
        // dimension values are empty.
        boolean checkOther = results.hasField(MetadataField.isOther);

        for (QueryResults.Row row : results) {
            String category = buildLabel(row, categoryDimensions, categoryPattern, checkOther);
            // A null label from buildLabel marks the row as other for that axis.
            boolean isOtherDomain = category == null;
            if (isOtherDomain) {
                category = other;
            }
            String series = buildLabel(row, labelDimensions, labelPattern, checkOther);
            boolean isOtherSeries = series == null;
            if (isOtherSeries) {
                series = other;
            }
            Double value = row.getDouble(valueExpression);
            if (isOtherDomain || isOtherSeries) {
                // if either point is grouped into being "other", include it only if its value is non-zero
                if (value > 0D) {
                    domainKeys.add(category);
                    addValue(series, isOtherSeries, category, value);
                }
            } else {
                // Regular points are always added, even when their value is zero or negative.
                domainKeys.add(category);
                addValue(series, isOtherSeries, category, value);
            }
        }

        if (seriesKeys != null) {
            // use the given series keys
            setSeriesKeys(seriesKeys);
        } else {
            // --- order series by decreasing value;
            sortSeries(true);
        }
        // Categories are set after the series order, in order of first appearance across the rows.
        setDomainKeys(domainKeys);
    }

    /**
     * Each expression becomes a series named by its localized label, and every value is added as
     * non-other, so hasOtherSeries stays false here.
     */
    public QueryResultsCategoryDataset(QueryResults results, MetricDimension[] categoryDimensions,
            String categoryFormat, List<ValueExpression> expressions, Locale locale) throws QueryUnknownFieldException,
            NumberFormatException, IllegalFormatException {
        Set<String> domainKeys = new LinkedHashSet<>();
        String other = ServerResource.chartOther.formatFor(locale);
        String categoryPattern = formatPattern(categoryFormat, categoryDimensions.length);
        boolean checkOther = results.hasField(MetadataField.isOther);

        for (QueryResults.Row row : results) {
            // --- extract row data;
            String category = buildLabel(row, categoryDimensions, categoryPattern, checkOther);
            if (category == null) {
                category = other;
            }
            for (ValueExpression expression : expressions) {
                double value = row.getDouble(expression);
                // The reference comparison is true only for the instance assigned from the other
                // label above, so a built label whose text merely matches it counts as a regular
                // category.
                if (category != other || value > 0D) {
                    domainKeys.add(category);
                    // the "other" bucket only has an entry in cases where at least
                    // one expression has a non-zero value, thus we compare the category reference
                    addValue(expression.getLabel(locale), false, category, value);
                }
            }
        }

        // Series keep the order in which their expression labels were first added.
        sortSeries(false);
        setDomainKeys(domainKeys);
    }

    /**
     * Returns -1 for an unknown category.
     */
    @Override
    public int getColumnIndex(Comparable domain) {
        return domainIndex(domain);
    }
    
    @Override
    public String getColumnKey(int domain) {
        return getDomainKey(domain);
    }
    
    @Override
    public List<String> getColumnKeys() {
        return getDomainKeys();
    }
    
    @Override
    public int getColumnCount() {
        return getDomainCount();
    }
    
    @Override
    public int getRowIndex(Comparable seriesKey) {
        return seriesIndex(seriesKey);
    }
    
    @Override
    public Comparable<String> getRowKey(int series) {
        return getSeriesKey(series);
    }
    
    @Override
    public List<String> getRowKeys() {
        return getSeriesKeys();
    }
    @Override
    public int getRowCount() {
        return getSeriesCount();
    }
    
    /**
     * A category the series has no value for yields 0.0.
     */
    @Override
    public Number getValue(Comparable seriesKey, Comparable domain) {
        return valueFor(seriesKey, domain);
    }
    
    @Override
    public Number getValue(int series, int domain) {
        return valueAt(series, domain);
    }

    /**
     * Prints the categories, then the series keys, then one line of values per series in column
     * order.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("QueryResultsCategoryDataset").append("{\n");
        buf.append("    categories = ").append(getColumnKeys()).append("\n");
        buf.append("    series = ").append(getRowKeys()).append("\n");
        buf.append("    data = \n");
        for (int series = 0; series < getRowCount(); series++) {
            buf.append("        ");
            for (int domain = 0; domain < getColumnCount(); domain++) {
                if (domain > 0) {
                    buf.append(", ");
                }
                buf.append(getValue(series, domain));
            }
            buf.append("\n");
        }
        buf.append("\n}\n");
        return buf.toString();
    }

}
