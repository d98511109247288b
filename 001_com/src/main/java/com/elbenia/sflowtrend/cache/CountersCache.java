/*
 * Gathers one counters key's samples per class id during a period and, at each flush, passes the
 * drained classes to the aggregator as one record. addSample files samples and remembers the first
 * non-null entry key and its table; flush, called from AgentCache.rotate, drains every class,
 * emits under the previous flush time, then resets the key so the next period sets it afresh.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.records.CompoundCountersRecord;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.records.CountersEntry;
import com.elbenia.sflowtrend.records.Datasrc;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Collector for counters samples sharing one counters key, grouped by class.
 */
class CountersCache {
    
    private static final int MAP_CAPACITY = 2;
    private static final int BUILDER_CAPACITY = 25000;
    
    /**
     * One ClassCache per sample class id, created from the first sample of that class.
     */
    private Map<Integer,ClassCache> classCaches =
        new HashMap<Integer,ClassCache>(MAP_CAPACITY);
    /**
     * Time of the previous flush; null until the first flush, so the first period is drained
     * without being emitted.
     */
    private Date lastDate = null;
    private NetworkAddress flowManager;
    private Datasrc dataSource;
    private ValueSource sourceKey = null;
    private Table<ValueSource,CounterRecord> pendingCounters = null;
    
    CountersCache(NetworkAddress flowManager, Datasrc aDataSource) {
        this.flowManager = flowManager;
        this.dataSource = aDataSource;
    }
    
    synchronized void addSample(AggregatorSpec aggregator, CountersEntry sample,
                Date date) {
        ClassCache sampleCache = classCaches.get(sample.classId());
        if (sampleCache == null) {
            sampleCache = new ClassCache(sample);
            classCaches.put(sample.classId(), sampleCache);
        }
        sampleCache.add(sample, date);
        // Only the first sample in a period with a non-null entry key sets the key and table;
        // later samples leave them unchanged.
        if (sourceKey == null) {
            sourceKey = sample.getEntryKey(aggregator);
            if (sourceKey != null)
                pendingCounters = sample.getDbTable(aggregator);
        }
    }
    
    synchronized void flush(Date newDate, AggregatorSpec aggregator) {
        LinkedList<CounterRecord> flushedClassCaches = new LinkedList<CounterRecord>();
        for (ClassCache classCache : classCaches.values()) {
            CountersEntry flushedClassCache = classCache.drain(newDate);
            if (flushedClassCache != null)
                flushedClassCaches.add(flushedClassCache);
        }
        // Nothing is emitted when no class drained, before the first flush, or when no sample gave
        // a key or table; the class caches are drained anyway.
        if (!flushedClassCaches.isEmpty() 
                && lastDate != null
                && sourceKey != null
                && pendingCounters != null) {
            CounterRecord cacheContents;
            // A single drained class is passed as is; two or more are wrapped in one
            // CompoundCountersRecord.
            if (flushedClassCaches.size() == 1)
                cacheContents = flushedClassCaches.getFirst();
            else
                cacheContents =  new CompoundCountersRecord(flushedClassCaches);
            aggregator.add(
                        pendingCounters,
                        lastDate,
                        sourceKey, cacheContents);
        }
        lastDate = newDate;
        sourceKey = null;
        pendingCounters = null;
    }
    
    public synchronized StringBuilder appendTo(StringBuilder builder) {
        builder.append("CountersCache (").append(this.flowManager).append('-')
            .append(this.dataSource).append(") {\n");
        Set<Entry<Integer, ClassCache>> cacheEntries = classCaches.entrySet();
        for (Entry<Integer, ClassCache> sample : cacheEntries) {
            builder.append("Class ").append(sample.getKey()).append(": ");
            sample.getValue().appendTo(builder);
        }
        builder.append("}\n");
        return builder;
    }
    
    @Override
    public String toString() {
        return appendTo(new StringBuilder(BUILDER_CAPACITY)).toString();
    }
    
}
