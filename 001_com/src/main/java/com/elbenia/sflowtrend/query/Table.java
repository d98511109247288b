package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.query2.FieldMetadata;
import com.elbenia.sflowtrend.query2.InterruptedQueryException;
import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.Select;
import com.elbenia.sflowtrend.query2.SortOn;
import com.elbenia.sflowtrend.server.ReportJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A table of the database: key/value entries held in one period per minute. The latest minutes
 * are kept in memory; a persistent table also stores each complete minute to its storage, from
 * which older minutes are queried.
 * <p>
 * A query over a table gives a result table of the same class, whose periods are the query
 * intervals and hold the rows of each interval in sort order.
 */
public class Table<KeyType extends ValueSource, ValueType extends Cursor>
        implements Iterable<TablePeriod<KeyType, ValueType>> {

    private String name;
    private PersistentStorage<KeyType, ValueType> storage;
    private boolean persistent;
    private int shortInterval;
    private Set<SFlowField> filterKeyFields;
    private Set<ValueField> valueFields;
    private long timeDelay;

    // in-memory periods by end time
    private final TreeMap<Long, TablePeriod<KeyType, ValueType>> periods =
            new TreeMap<Long, TablePeriod<KeyType, ValueType>>();
    // end times of the periods already written to storage
    private final Set<Long> stored = new java.util.HashSet<Long>();

    // the query a result table was made by, null for a database table
    private Query<?, ?> query;
    /**
     * The intervals of a result table in time order; empty for a database table.
     */
    private final List<TablePeriod<KeyType, ValueType>> results = new ArrayList<TablePeriod<KeyType, ValueType>>();

    public Table(String name, PersistentStorage<KeyType, ValueType> storage, boolean persistent,
            int shortInterval, Set<SFlowField> filterKeyFields, Set<ValueField> valueFields,
            long timeDelay) {
        this.name = name;
        this.storage = storage;
        this.persistent = persistent;
        this.shortInterval = shortInterval;
        this.filterKeyFields = filterKeyFields;
        this.valueFields = valueFields;
        this.timeDelay = timeDelay;
    }

    // a result table of a query
    private Table(Query<?, ?> query) {
        this.name = "result";
        this.query = query;
    }

    public final String getName() {
        return name;
    }

    public final Set<SFlowField> getFilterKeyFields() {
        return filterKeyFields;
    }

    public final Set<ValueField> getValueFields() {
        return valueFields;
    }

    public final long getTimeDelay() {
        return timeDelay;
    }

    public synchronized void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * How long complete minutes are kept in memory, in milliseconds.
     */
    public long getRetentionWindow() {
        // Example: a shortInterval of 60 gives 3,600,000 ms, one hour.
        return (long) shortInterval * MinuteDate.minuteMillis();
    }

    /**
     * The time span of one period, in milliseconds: the shortest interval a query can have.
     */
    public long getCreationTime() {
        return MinuteDate.minuteMillis();
    }

    /**
     * Adds an entry to the minute that ends at the given time.
     */
    public void add(MinuteDate time, KeyType key, ValueType value) {
        TablePeriod<KeyType, ValueType> period;
        synchronized (this) {
            // Periods are keyed by end time, so time is the end of the minute and the period
            // covers the minute before it.
            period = periods.get(time.getTime());
            if (period == null) {
                period = new TablePeriod<KeyType, ValueType>(
                        new MinuteDate(time.getTime() - MinuteDate.minuteMillis()), new MinuteDate(time));
                periods.put(time.getTime(), period);
            }
        }
        // The table lock is released before adding, so adds to different minutes do not wait on
        // each other.
        period.add(key, value);
    }

    // the end of the last minute that can no longer change at the given time
    private long completeBefore(Date now) {
        // A negative delay counts as zero. Example: a delay of 120000 at 12:05:30 gives 12:03:30,
        // so the minute ending 12:03 is complete and the one ending 12:04 is not.
        return now.getTime() - Math.max(timeDelay, 0L);
    }

    /**
     * Freezes the minutes that are complete, before the tables are synced.
     */
    public synchronized void notifyFlush() {
        long limit = completeBefore(new Date());
        // Inclusive, so a minute ending exactly at the limit is frozen too.
        for (TablePeriod<KeyType, ValueType> period : periods.headMap(limit, true).values()) {
            period.freeze();
        }
    }

    /**
     * Freezes the minutes complete before the cutoff and, for a persistent table, stores those not
     * stored yet.
     *
     * @throws IOException if a period cannot be stored
     */
    public void trimBefore(MinuteDate cutoff) throws IOException {
        // Periods are gathered under the lock and stored after it is released, so slow storage
        // writes do not block add or queries.
        List<TablePeriod<KeyType, ValueType>> toStore = new ArrayList<TablePeriod<KeyType, ValueType>>();
        synchronized (this) {
            for (Map.Entry<Long, TablePeriod<KeyType, ValueType>> entry
                    : periods.headMap(completeBefore(cutoff), true).entrySet()) {
                entry.getValue().freeze();
                if (persistent && storage != null && !stored.contains(entry.getKey())) {
                    toStore.add(entry.getValue());
                }
            }
        }
        for (TablePeriod<KeyType, ValueType> period : toStore) {
            storage.storePeriod(period);
            synchronized (this) {
                // Marked only after storePeriod returns. If it throws, this and the remaining
                // periods stay unmarked and are stored on a later call.
                stored.add(period.getEnd().getTime());
            }
        }
    }

    /**
     * Drops from memory the minutes older than the retention window before the newest minute. A
     * persistent table keeps a minute until it has been stored.
     */
    public synchronized void trimToRetention() {
        if (!periods.isEmpty()) {
            // Example: with the newest minute ending 13:00 and a 60-minute window, the minutes
            // ending at or before 12:00 are dropped.
            long oldest = periods.lastKey() - getRetentionWindow();
            Iterator<Map.Entry<Long, TablePeriod<KeyType, ValueType>>> i =
                    periods.headMap(oldest, true).entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Long, TablePeriod<KeyType, ValueType>> entry = i.next();
                // A persistent minute that is not stored yet stays, even past the window, so
                // trimBefore can still store it.
                if (!persistent || stored.contains(entry.getKey())) {
                    i.remove();
                    // The minute has left periods, so its stored mark is no longer needed.
                    stored.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Deletes the stored minutes older than the given date.
     */
    public void persistUpTo(MinuteDate oldest) {
        if (storage != null) {
            storage.prune(oldest);
        }
    }

    /**
     * Deletes the oldest hour of stored minutes, to make room on disk.
     */
    public void flushStorage() {
        if (storage != null) {
            storage.pruneOldestHour();
        }
    }

    /**
     * Drops the oldest minute from memory if it has been stored.
     *
     * @return true if a minute was dropped
     */
    public synchronized boolean removeOldest() {
        // stored.remove both tests and clears the mark. An unstored oldest minute is kept, and no
        // newer minute is tried.
        if (!periods.isEmpty() && stored.remove(periods.firstKey())) {
            periods.pollFirstEntry();
            return true;
        }
        return false;
    }

    /**
     * Runs a query over the table. A query sorted over its whole time range, with a row limit, runs
     * twice: once over the whole range to rank the keys, then per interval over the top keys.
     *
     * @return the result table, with one period per query interval
     * @throws QueryException if the query fails
     */
    public Table<ValueSource, Counter> runQuery(Query<KeyType, ValueType> query) throws QueryException {
        SortOn sort = query.getSort();
        Map<ValueSource, Integer> topN = null;
        // Only a sort over the whole range with a row limit needs the ranking pass; a per-interval
        // sort ranks within each interval.
        if (sort != null && !sort.isPerInterval() && query.getCount() > 0) {
            query.setPartitions(2);
            // The ranking pass runs on a clone, so changing its interval leaves the caller's query
            // as it was.
            Query<KeyType, ValueType> ranking = query.clone();
            // A single interval from from to to, so the ranking covers the whole range.
            ranking.setInterval(query.getTo().getTime() - query.getFrom().getTime());
            Table<ValueSource, Counter> ranked = collect(ranking, null);
            topN = new HashMap<ValueSource, Integer>();
            for (TablePeriod<ValueSource, Counter> period : ranked.results) {
                for (KeyValuePair<ValueSource, Counter> entry : period) {
                    if (entry.getKey() != null) {
                        // Each key's value is its rank, 0 for the first, in the ranked order; the
                        // keyless overflow entry is skipped.
                        topN.put(entry.getKey(), topN.size());
                    }
                }
            }
            // The second pass of the two set by setPartitions.
            query.setCurrentStep(1);
        }
        return collect(query, topN);
    }

    // gathers the entries of the query's range into intervals
    private Table<ValueSource, Counter> collect(Query<KeyType, ValueType> query, Map<ValueSource, Integer> topN)
            throws QueryException {
        Table<ValueSource, Counter> result = new Table<ValueSource, Counter>(query);
        MinuteDate from = query.getFrom();
        MinuteDate to = query.getTo();
        QueryCache cache = query.isVerbose()
                ? new MultiAgentQueryCache(query, from, topN)
                : new QueryCache(query, from, true, topN);

        MinuteDate memoryStart;
        synchronized (this) {
            // With nothing in memory, the whole range up to to is read from storage.
            memoryStart = periods.isEmpty() ? to : periods.firstEntry().getValue().getStart();
        }
        MinuteDate start = from;
        if (persistent && storage != null && from.before(memoryStart)) {
            // Storage covers from up to the start of the first in-memory minute, or up to to if
            // that minute starts later.
            MinuteDate storageEnd = memoryStart.before(to) ? memoryStart : to;
            storage.loadDays(result, cache, from, storageEnd, query);
            start = storageEnd;
        }

        // Begins one minute after start because periods are keyed by end time: the first minute of
        // the range ends at start plus one minute.
        MinuteDate ts = new MinuteDate(start);
        ts.nextMinute();
        MinuteDate last = null;
        // to is inclusive: the minute ending at to is read.
        while (!ts.after(to)) {
            TablePeriod<KeyType, ValueType> period;
            synchronized (this) {
                period = periods.get(ts.getTime());
            }
            if (period != null) {
                // The period is locked while it is read, so adds to it wait until the query has
                // read it.
                synchronized (period) {
                    period.query(cache, query);
                }
            }
            query.reportProgress(ts);
            last = ts;
            // Example: with a 5-minute interval and the cache at 12:00, the minutes ending 12:01
            // to 12:05 fill one period, which is cut when ts reaches 12:05.
            if (ts.getTime() - cache.getTimestamp().getTime() >= query.getInterval()) {
                result.append2(cache.createTablePeriod(ts));
                cache.reset(ts);
            }
            // A new instance on each step, since last, the cache and the appended period may hold
            // the previous ts, so it is not advanced in place.
            ts = new MinuteDate(ts);
            ts.nextMinute();
        }
        // the last, partial interval
        if (last != null && last.after(cache.getTimestamp())) {
            result.append2(cache.createTablePeriod(last));
        }
        return result;
    }

    /**
     * Appends a period to a result table.
     */
    public synchronized void append2(TablePeriod<KeyType, ValueType> period) {
        results.add(period);
    }

    /**
     * Iterates the periods: the result periods of a result table, the in-memory minutes otherwise.
     */
    @Override
    public synchronized Iterator<TablePeriod<KeyType, ValueType>> iterator() {
        // Iterates a copy, so periods added during iteration cause no
        // ConcurrentModificationException.
        return query != null
                ? new ArrayList<TablePeriod<KeyType, ValueType>>(results).iterator()
                : new ArrayList<TablePeriod<KeyType, ValueType>>(periods.values()).iterator();
    }

    /**
     * The start of a result table's query.
     */
    public Date getStart() {
        return query != null ? query.getFrom() : null;
    }

    /**
     * The end of a result table's query.
     */
    public Date getEnd() {
        return query != null ? query.getTo() : null;
    }

    /**
     * The interval of a result table's query, in milliseconds.
     */
    public long getInterval() {
        // The interval of a database table is one minute.
        return query != null ? query.getInterval() : getCreationTime();
    }

    /**
     * Builds the rows of a result table.
     *
     * @throws QueryException if the rows cannot be built
     */
    public QueryResults build() throws QueryException {
        try {
            // No monitor is given, so progress is not reported and termination is not checked.
            return run(null, 0, 0, null);
        } catch (InterruptedException ex) {
            throw new InterruptedQueryException("Table.build");
        }
    }

    /**
     * Builds the rows of a result table, reporting progress from startPercent to endPercent to the
     * job. Rows of a query with groupings are given for each grouping, leaving out the groups whose
     * values equal those of a wider group.
     *
     * @throws QueryException if the rows cannot be built
     * @throws InterruptedException if the job is terminated
     */
    public QueryResults run(ReportJob monitor, int startPercent, int endPercent, FieldMetadata metadata)
            throws QueryException, InterruptedException {
        Select select = query.getExecutor();
        QueryResults queryResults = new QueryResults(select.getFields(), metadata, query.createSpec());
        Set<AbstractAddress> types = select.getTypes();
        // the fields whose row addresses the interface map resolves too (locate, MAC and vendor)
        Set<SFlowField> keyFields = select.getKeyFields();
        Set<Set<FunctionArgument>> groupings = query.getSortSets();
        List<TablePeriod<KeyType, ValueType>> all;
        // The results are copied under the lock and the rows are built outside it.
        synchronized (this) {
            all = new ArrayList<TablePeriod<KeyType, ValueType>>(results);
        }
        int done = 0;
        for (TablePeriod<KeyType, ValueType> period : all) {
            if (monitor != null) {
                if (monitor.isTerminated()) {
                    throw new InterruptedException("Table.run");
                }
                // Example: 10 to 90 percent over 4 periods reports 10, 30, 50 and 70, then 90
                // after the loop. Multiplying before dividing keeps integer division from rounding
                // each step to 0. With no periods the loop is skipped, so size is never 0 here.
                monitor.report(startPercent + (endPercent - startPercent) * done / all.size(), 0);
            }
            try {
                // Starts from the address types of the select, then adds every address held by a
                // key field of this period's rows, so that one interface map resolves them all.
                Set<AbstractAddress> addresses = new java.util.HashSet<AbstractAddress>(types);
                for (SFlowField field : keyFields) {
                    for (KeyValuePair<KeyType, ValueType> entry : period) {
                        // The overflow row has no key and is skipped.
                        if (entry.getKey() != null && entry.getKey().readValue(field) instanceof AbstractAddress address) {
                            addresses.add(address);
                        }
                    }
                }
                // No map is built when there are no addresses to resolve.
                AgentInterfaceMap map = addresses.isEmpty() ? null : select.createQuery(addresses, period);
                if (groupings == null || groupings.isEmpty()) {
                    for (KeyValuePair<KeyType, ValueType> entry : period) {
                        select.selectFields(period, entry.getKey(), entry.getValue(), queryResults, map, period.getEnd());
                    }
                } else {
                    PermutationGraph graph = new PermutationGraph(groupings);
                    for (Set<FunctionArgument> grouping : groupings) {
                        Select narrow = select.narrow(grouping);
                        Map<ValueSource, Counter> values = new HashMap<ValueSource, Counter>();
                        for (KeyValuePair<KeyType, ValueType> entry : period) {
                            // Rows without a key are left out of every grouping.
                            if (entry.getKey() != null) {
                                ValueSource key = narrow.wrapEntry(entry.getKey());
                                Counter value = values.get(key);
                                if (value == null) {
                                    // The first counter of a group is copied, so merging the rest
                                    // into it does not change the period's entry.
                                    values.put(key, ((Counter) entry.getValue()).copy());
                                } else {
                                    value.merge((Counter) entry.getValue());
                                }
                            }
                        }
                        graph.addNode(grouping, values, narrow);
                    }
                    graph.linkAll();
                    for (PermutationGraph.GraphNode node : graph.nodes()) {
                        for (Map.Entry<ValueSource, Counter> entry : node.getValues().entrySet()) {
                            node.getSelect().selectFields(period, entry.getKey(), entry.getValue(), queryResults, map, period.getEnd());
                        }
                    }
                }
            } catch (QueryUnknownFieldException ex) {
                // Reported as a query error that names the missing field.
                throw new QueryException("Table.run", ServerResource.queryRequiredFieldMissing,
                        ex.getUnknownField().getName());
            }
            done++;
        }
        if (monitor != null) {
            monitor.report(endPercent, 0);
        }
        return queryResults;
    }

    @Override
    public String toString() {
        return "Table(" + name + ")";
    }
}
