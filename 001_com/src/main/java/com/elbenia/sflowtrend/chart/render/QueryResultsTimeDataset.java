/*
 * Turns the rows of a QueryResults into a table of time-keyed series that JFreeChart can draw as
 * interval bars or stacked areas. Each constructor walks the rows once. For each row it parses the
 * timestamp, widens the domain range, measures the smallest gap between consecutive distinct
 * timestamps and passes the value to addValue under a series name. It then sets the series order
 * and domain keys in the parent class and calls updateOffsets. The interval getters widen each
 * time point into a bar sized from minInterval, halfWidth and seriesOffset, so calling
 * updateOffsets(false) switches from overlaid bars to side-by-side bars.
 */
package com.elbenia.sflowtrend.chart.render;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.TimestampFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryResults.Row;

import java.util.Date;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jfree.data.DomainInfo;
import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.TableXYDataset;

/**
 * An implementation of {@link IntervalXYDataset} and {@link TableXYDataset} and
 * {@link DomainInfo} that gets the time data from a parent query
 */
public class QueryResultsTimeDataset
    extends AbstractQueryResultsDataset<Long>
    implements IntervalXYDataset, TableXYDataset, DomainInfo
{
    private static final long                serialVersionUID = 1L;

    /**
     * Shared column selector that reads each row's timestamp as a string, which is then parsed
     * with Long.valueOf; a non-numeric value throws NumberFormatException out of the constructor.
     */
    @SuppressWarnings("unchecked")
    private static final AbstractTimeFunction TIME_KEY =
        new TimestampFunction(null, TimeField.time);

    // ------------------------------------------------------------------------
    // Implementation fields
    //
    /** domain range */
    private Range  range;
    /**
     * Shift in x, in timestamp units, applied per series index so that unstacked series sit side
     * by side; it is 0 when stacked.
     */
    private double seriesOffset;
    /**
     * Half the width of each bar around its shifted timestamp.
     */
    private double halfWidth;
    /**
     * Smallest gap seen between consecutive rows whose timestamps differ. It stays at
     * Long.MAX_VALUE until two distinct times have been seen, and the constructors then replace
     * that value with a default.
     */
    private long   minInterval = Long.MAX_VALUE;

    /**
     * Creates a new instance of <code>QueryResultsTimeDataset</code>
     * @throws QueryUnknownFieldException
     * @throws NumberFormatException
     * @throws IllegalFormatException
     */
    public QueryResultsTimeDataset(
                                   QueryResults                      parent,
                                   List<String>                      seriesKeys,
                                   MetricDimension[]                 metricSpec,
                                   String                            seriesFormat,
                                   ValueExpression                   value,
                                   Locale                            locale)
        throws QueryUnknownFieldException, NumberFormatException,
            IllegalFormatException
    {
        // Keeps each timestamp once, in the order the rows first present it, and is handed to
        // setDomainKeys, so item indexes follow that key list.
        Set<Long> rangeKeys = new LinkedHashSet<Long>();

        // Localized name used in place of a null label from buildLabel, so all rows without their
        // own label share one series name.
        String otherLabel = ServerResource.chartOther.formatFor(locale);
        long rangeStart = Long.MAX_VALUE;
        // rangeEnd starts at 0, so timestamps are taken to be non-negative; with no rows the range
        // is the single point 0 (JFreeChart's Range rejects a lower bound above the upper one).
        long rangeEnd = 0L;
        String seriesNameFormat = formatPattern(seriesFormat,
            metricSpec.length);
        // Whether the results carry the isOther field; this is passed to buildLabel for every row.
        boolean isOther = parent.hasField(MetadataField.isOther);
        // The first row has no earlier row, so no gap is measured for it.
        long lastTime = 0L;
        for (Row row : parent) {
            Long time = Long.valueOf(row.getString(TIME_KEY));
            rangeStart = Math.min(rangeStart, time.longValue());
            rangeEnd = Math.max(rangeEnd, time.longValue());
            // Rows that share a timestamp, such as one row per series, give no gap. For rows at 0,
            // 0, 60000, 60000 the only gap measured is 60000, so minInterval becomes 60000.
            if (!rangeKeys.isEmpty() && time.longValue() != lastTime) {
                minInterval = Math.min(minInterval,
                    time.longValue() - lastTime);
            }
            lastTime = time.longValue();
            rangeKeys.add(time);

            String seriesName = buildLabel(row, metricSpec, seriesNameFormat,
                isOther);
            boolean otherSeries = (seriesName == null);
            if (otherSeries) {
                seriesName = otherLabel;
            }

            Double y = row.getDouble(value);
            // The negated comparison also catches NaN, which fails y > 0, so NaN catch-all rows
            // are dropped along with zero and negative ones.
            if (otherSeries && !(y.doubleValue() > 0)) {
                // skip "other" rows without a positive value
                continue;
            }

            addValue(seriesName, otherSeries, time, y);
        }

        // A caller-supplied key list fixes the series order; otherwise sortSeries decides it.
        if (seriesKeys != null) {
            setSeriesKeys(seriesKeys);
        } else {
            sortSeries(true);
        }
        setDomainKeys(rangeKeys);

        range = new Range(Math.min(rangeStart, rangeEnd), rangeEnd);
        // With fewer than two distinct timestamps no gap was measured, so the bar width falls back
        // to MinuteDate.minuteMillis().
        if (minInterval == Long.MAX_VALUE) {
            minInterval = MinuteDate.minuteMillis();
        }

        // Starts in stacked layout: every series shares one bar centred on its timestamp, with no
        // shift.
        updateOffsets(true);
    }

    /**
     * Builds one series per value expression, named by its localized label, and every row adds a
     * point to every series. Unlike the other constructor, there is no catch-all series and no
     * value is filtered out.
     */
    @SuppressWarnings("unchecked")
    public QueryResultsTimeDataset(
        QueryResults parent, List<ValueExpression> values, Locale locale)
        throws QueryUnknownFieldException, NumberFormatException
    {
        Set<Long> rangeKeys = new LinkedHashSet<Long>();

        long rangeStart = Long.MAX_VALUE;
        long rangeEnd = 0L;
        long lastTime = 0L;
        for (Row row : parent) {
            Long time = Long.valueOf(row.getString(TIME_KEY));
            rangeStart = Math.min(rangeStart, time.longValue());
            rangeEnd = Math.max(rangeEnd, time.longValue());
            if (!rangeKeys.isEmpty() && time.longValue() != lastTime) {
                minInterval = Math.min(minInterval,
                    time.longValue() - lastTime);
            }
            lastTime = time.longValue();
            rangeKeys.add(time);

            for (ValueExpression value : values) {
                Double y = row.getDouble(value);
                addValue(value.getLabel(locale), false, time, y);
            }
        }

        sortSeries(false);
        setDomainKeys(rangeKeys);

        range = new Range(Math.min(rangeStart, rangeEnd), rangeEnd);
        if (minInterval == Long.MAX_VALUE) {
            minInterval = MinuteDate.minuteMillis();
        }

        updateOffsets(true);
    }

    /**
     * Recomputes bar geometry from minInterval. Unstacked, the interval is split among the series
     * by long division before halving. With minInterval 60000 and 3 series, seriesOffset is 20000
     * and halfWidth is 10000, so series 2 at time t spans t+30000 to t+50000. Stacked, all series
     * share one bar of width minInterval. Unstacked mode needs at least one series, because long
     * division by zero throws ArithmeticException.
     */
    public void updateOffsets(boolean stacked) {
        if (!stacked) {
            halfWidth = minInterval / getSeriesCount() / 2.0;
            seriesOffset = minInterval / getSeriesCount();
        } else {
            halfWidth = minInterval / 2.0;
            seriesOffset = 0.0;
        }
    }

    @Override
    public int getItemCount() {
        return getDomainCount();
    }

    @Override
    public int getItemCount(int s) {
        // Every series has one item per distinct timestamp, as a TableXYDataset requires, so the
        // series argument is ignored.
        return getItemCount();
    }

    @Override
    public int indexOf(Comparable seriesKey) {
        return seriesIndex(seriesKey);
    }

    @Override
    public Number getX(int series, int item) {
        // The item index maps straight into the domain key list; the series plays no part in x.
        return getDomainKey(item);
    }

    @Override
    public double getXValue(int series, int item) {
        return getDomainKey(item).longValue();
    }

    @Override
    public Number getY(int series, int item) {
        return getYValue(series, item);
    }

    @Override
    public double getYValue(int series, int item) {
        return valueAt(series, item);
    }

    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.ASCENDING;
    }

    @Override
    public double getDomainLowerBound(boolean includeInterval) {
        if (includeInterval) {
            // Series 0 has no shift and sits leftmost, so the lower bound subtracts only
            // halfWidth.
            return range.getLowerBound() - halfWidth;
        } else {
            return range.getLowerBound();
        }
    }

    @Override
    public double getDomainUpperBound(boolean includeInterval) {
        if (includeInterval) {
            // Adds the shift of the last series so that its bar at the latest timestamp fits. With
            // 3 unstacked series and minInterval 60000, this is the upper bound + 40000 + 10000.
            return range.getUpperBound() +
                (seriesOffset * (getSeriesCount() - 1)) + halfWidth;
        } else {
            return range.getUpperBound();
        }
    }

    @Override
    public Range getDomainBounds(boolean includeInterval) {
        if (includeInterval) {
            return new Range(getDomainLowerBound(true),
                getDomainUpperBound(true));
        } else {
            return range;
        }
    }

    @Override
    public Number getStartX(int series, int item) {
        return getStartXValue(series, item);
    }

    @Override
    public double getStartXValue(int series, int item) {
        // A bar starts at its timestamp, shifted by the series index, minus halfWidth;
        // getEndXValue mirrors this with plus halfWidth, so each bar is 2 * halfWidth wide.
        return getXValue(series, item) + (seriesOffset * series) - halfWidth;
    }

    @Override
    public Number getEndX(int series, int item) {
        return getEndXValue(series, item);
    }

    @Override
    public double getEndXValue(int series, int item) {
        return getXValue(series, item) + (seriesOffset * series) + halfWidth;
    }

    @Override
    public Number getStartY(int series, int item) {
        // Bars have no vertical extent of their own, so the start and end y both equal the value.
        return getY(series, item);
    }

    @Override
    public double getStartYValue(int series, int item) {
        return getYValue(series, item);
    }

    @Override
    public Number getEndY(int series, int item) {
        return getY(series, item);
    }

    @Override
    public double getEndYValue(int series, int item) {
        return getYValue(series, item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        // Prints the first and last domain keys as Dates, then one line of y values per series
        // across all items.
        StringBuilder buffer = new StringBuilder("QueryResultsTimeDataset{\n");
        List<Long> range = getDomainKeys();
        if (range.size() > 0) {
            buffer.append("    start = ")
                .append(new Date(range.get(0)))
                .append(", end = ")
                .append(new Date(range.get(range.size() - 1)))
                .append('\n');
        }
        buffer.append("\n    series = ")
            .append(getSeriesKeys())
            .append("\n    data = \n");

        for (int series = 0; series < getSeriesCount(); series++) {
            buffer.append("        ");
            for (int i = 0; i < getItemCount(); i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(getYValue(series, i));
            }
            buffer.append('\n');
        }
        buffer.append("\n}\n");
        return buffer.toString();
    }
}
