/*
 * Carries every setting of one report query (table, minute-aligned time range, interval, filter,
 * Select executor and sort) and passes matching records to the executor. execute sets the index
 * range used for progress and hands the query to the table's runQuery, while this class's runQuery
 * applies the filter to one key and value pair at a time. Progress is mapped linearly from the
 * time range onto one slice of the index range; setPartitions and setCurrentStep pick that slice
 * and recompute the mapping.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.MultiAgentQueryCache;
import com.elbenia.sflowtrend.query.QueryCache;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.server.ReportJob;

import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Query with its time range, filter, selection and sort settings.
 *
 * @param <KeyType> Key type for Query
 * @param <ValueType> Value type for Query
 */
public class Query<KeyType extends ValueSource, ValueType extends Cursor> implements Cloneable {
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

    public static final double SPLIT_THRESHOLD = 0.7;

    private static final int MILLIS_PER_MINUTE = 60 * 1000;

    private Table<KeyType, ValueType> table;

    private MinuteDate from;
    private MinuteDate to;
    private long interval;
    private ReportFields.Aggregation aggregation;
    private MinuteDate lastTime;

    private AbstractFilter<KeyType, ValueType> filter;
    private Select executor;
    private Set<Set<FunctionArgument>> sortSets;
    private SortOn sort;

    private ReportJob monitor = null;

    private int count;

    private int startIndex = 0;
    private int endIndex = 100;

    private long spanMillis;
    private long offset;
    private int step;

    private boolean verbose;

    private boolean trackProgress;

    private int partitions;
    private int currentStep;

    public Query(Table<KeyType, ValueType> table, Date from, Date to,
            long interval, ReportFields.Aggregation aggregation, MinuteDate lastTime,
            AbstractFilter<KeyType, ValueType> filter,
            Select executor, SortOn sort, int n, boolean verbose, boolean isFull,
            Set<Set<FunctionArgument>> sortSets, ReportJob monitor) {
        this.table = table;
        this.from = MinuteDate.ceilingOf(from);
        this.to = new MinuteDate(to);
        // The stored interval is never below the value table.getCreationTime() returns.
        this.interval = Math.max(table.getCreationTime(), interval);
        this.aggregation = aggregation;
        this.lastTime = lastTime;
        this.filter = filter;
        this.executor = executor;
        this.sort = sort;
        this.monitor = monitor;
        this.count = n;
        this.verbose = verbose;
        trackProgress = isFull;
        this.sortSets = sortSets;

        // Must run before any progress reporting: partitions is 0 until here, and updateRange
        // divides by it.
        setPartitions(1);
    }

    public boolean isTrackProgress() {
        return trackProgress;
    }

    /**
     * Sets step, spanMillis and offset so reportProgress maps time linearly, with from mapping to
     * bottom and to mapping to top of the current slice. Example: indexes 0 to 100 in 2 partitions
     * give step 50; at currentStep 1, bottom is 50 and top is 100.
     */
    private void updateRange(int start, int end) {
        startIndex = start;
        endIndex = end;

        // Integer division, so 100 indexes over 3 partitions give step 33 and slices ending at 33,
        // 66 and 99.
        step = (endIndex - startIndex)/partitions;

        spanMillis = to.getTime() - from.getTime();

        int top = startIndex + step*currentStep + step;
        int bottom = startIndex + step*currentStep;

        // Folds from and to into one constant so that (t * step - offset) / spanMillis equals
        // bottom at t = from and top at t = to.
        offset = from.getTime() * top - to.getTime() * bottom;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
        setCurrentStep(0);
    }

    /**
     * Recomputes the mapping for the chosen slice with the current index range.
     */
    public void setCurrentStep(int step) {
        currentStep = step;
        updateRange(startIndex, endIndex);
    }

    public void close() {
        executor.reset();
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public void reportProgress(MinuteDate currentTime) {
        if (monitor != null) {
            if (spanMillis > 0) {
                // Example: from 0, to 60000 ms, step 100, bottom 0 make offset 0, so a time of
                // 30000 reports 50.
                int sfTime = (int) ((currentTime.getTime() * step - offset) / spanMillis);
                monitor.report(sfTime, 0);
            } else if (currentTime.equals(to)) {
                monitor.report(endIndex, 0);
            }
        }
    }

    public Table<ValueSource, Counter> execute(int startIndex, int endIndex) throws QueryException {
        // Keeps the partition count and current step but replaces the index range before reporting
        // the start.
        updateRange(startIndex, endIndex);

        if (monitor != null) {
            monitor.report(startIndex, 0);
        }

        return table.runQuery(this);
    }

    public final void runQuery(KeyType key, ValueType value, QueryCache cache, boolean sampleReceived)
            throws QueryException {
        try {
            if (monitor != null) {
                if (monitor.isTerminated()) {
                    throw new InterruptedQueryException("Query.runQuery");
                }
            }
            // Without a filter every record is selected; a static filter sends matches to select,
            // and a dynamic filter is tested once per flag value, so one record may reach
            // selectInto twice.
            if (filter == null || (!filter.isDynamic() && filter.matchesWithValue(key, value))) {
                executor.select(cache, key, value, sampleReceived);
            } else if (filter != null && filter.isDynamic()) {
                if (filter.matchesWithFlag(key, value, false)) {
                    executor.selectInto(cache, key, value, false, sampleReceived);
                }
                if (filter.matchesWithFlag(key, value, true)) {
                    executor.selectInto(cache, key, value, true, sampleReceived);
                }
            }
            // Verbose mode needs the cache to be a MultiAgentQueryCache; another cache fails the
            // cast, which the generic catch only logs.
            if (verbose) {
                ((MultiAgentQueryCache) cache).updateTrafficData(key, value);
            }
        } catch (QueryException e) {
            // QueryException must pass through before the generic catch, which logs any other
            // exception and returns so the caller can go on with the next record.
            throw e; // Re-throw
        } catch (Exception e) {
            LOG.severe("Query.runQuery: exception: " + e);
        }
    }

    public final MinuteDate getFrom() {
        return from;
    }

    public final MinuteDate getTo() {
        return to;
    }

    public final MinuteDate getLastTime() {
        return lastTime;
    }

    public final long getInterval() {
        return interval;
    }

    public final void setInterval(long i) {
        interval = i;
    }

    public final AbstractFilter<KeyType, ValueType> getFilter() {
        return filter;
    }

    public final Select getExecutor() {
        return executor;
    }

    public final Set<Set<FunctionArgument>> getSortSets() {
        return sortSets;
    }

    public final SortOn getSort() {
        return sort;
    }

    public final ReportJob getMonitor() {
        return monitor;
    }

    public final int getCount() {
        return count;
    }

    public QueryMetadata createSpec() {
        MinuteDate splitTime = null;
        if (to.after(from)) {
            // Split time is one interval after from, capped at to, and stays null when to is not
            // after from.
            splitTime = new MinuteDate(from.getTime() + interval);
            if (splitTime.after(to)) {
                splitTime = to;
            }
        }
        // The interval goes out in whole minutes, e.g. 300000 ms becomes 5; any remainder is
        // dropped.
        return new QueryMetadata(from, to, (int) (interval / MILLIS_PER_MINUTE), splitTime, aggregation);
    }

    /**
     * Clone a query.
     *
     * @return clone of the query
     */
    @Override
    @SuppressWarnings("unchecked")
    public Query<KeyType, ValueType> clone() {
        try {
            // Object.clone gives a shallow copy, so clones share table, filter, executor, monitor
            // and sortSets while holding their own range and partition fields.
            return (Query<KeyType, ValueType>) super.clone();
        } catch (CloneNotSupportedException e) {
            Debugger.reportInternalError("Query.clone", e);
            return null; // Impossible.
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("Query(");
        buffer.append("from = ").append(from).append(", to = ").append(to)
                .append(", interval = ").append(interval).append("\n      ");
        buffer.append(executor).append("\n      where ").append(filter)
                .append(", ").append("sort ").append(sort).append(", n = ")
                .append(count).append(")\n");
        return buffer.toString();
    }
}
