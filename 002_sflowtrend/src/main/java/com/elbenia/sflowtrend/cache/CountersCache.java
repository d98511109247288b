/*
 * Buffers counter records from one data source, grouped by counter class, between flushes.
 * addSample passes each record to a per-class ClassCache and takes the sink key and sink from the
 * first record of a batch that yields a non-null key. flushCounters takes each class's counters
 * for the interval and stores them as one CounterData through the DataContext, then clears the key
 * and sink for the next batch. The sample, flush and dump methods are synchronized on the
 * instance, so a flush cannot interleave with a sample.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.data.agent.Agent;
import com.elbenia.sflowtrend.data.CounterData;
import com.elbenia.sflowtrend.data.CounterList;
import com.elbenia.sflowtrend.data.CounterRecord;
import com.elbenia.sflowtrend.data.FlowKey;
import com.elbenia.sflowtrend.store.DataContext;
import com.elbenia.sflowtrend.store.Sink;
import com.elbenia.sflowtrend.store.SinkKey;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds received counters from a single data source.
 * <p/>
 */

class CountersCache {

    private static final int initialMapSize = 2;
    private static final int builderCapacity = 25000;

    private Agent owner;
    private FlowKey dataSource;

    /**
     * Time of the previous flush, used as the timestamp for the next store; it is null until the
     * first flush, so the first interval is never stored.
     */
    private Date lastTime = null;

    // counters grouped by counter class
    private Map<Integer, ClassCache> countersByClass = new HashMap<>(initialMapSize);

    /**
     * Sink key and sink taken from the current batch; both are cleared at every flush.
     */
    private SinkKey currentKey = null;
    private Sink<SinkKey, CounterData> currentSink = null;

    CountersCache(Agent owner, FlowKey key) {
        this.owner = owner;
        dataSource = key;
    }

    synchronized void addSample(DataContext flowmgr, CounterRecord counterRecord, Date now) {

        ClassCache classCache;
        // A record with an unseen class id creates its ClassCache from that record, and later
        // records of the same class reuse it.
        if ((classCache = countersByClass.get(counterRecord.getClassId())) == null) {
            classCache = new ClassCache(counterRecord);
            countersByClass.put(counterRecord.getClassId(), classCache);
        }

        classCache.addSample(counterRecord, now);

        // there is only one sinkKey used for a batch of counters
        if (currentKey == null
                && (currentKey = counterRecord.sinkKey(flowmgr)) != null) {
            currentSink = counterRecord.sink(flowmgr);
        }
    }

    synchronized void flushCounters(Date flushTime, DataContext cacheManager) {

        // collect the counters of each class for this interval;
        // these will be sent forward.
        LinkedList<CounterData> toSend = new LinkedList<>();
        for (ClassCache ccache : countersByClass.values()) {
            CounterRecord cc = ccache.takeCounters(flushTime);
            if (cc != null) {
                toSend.add(cc);
            }
        }

        // don't send an empty array of counters, make sure we have actually
        // stored some data before storing counter data
        if (!toSend.isEmpty()
                && lastTime != null
                && currentKey != null
                && currentSink != null) {

            CounterData forwardData;
            // A single class is forwarded as the record itself, and two or more are wrapped in a
            // CounterList.
            if (toSend.size() == 1) {
                forwardData = toSend.getFirst();
            } else {
                forwardData = new CounterList(toSend);
            }

            // Data is stored under lastTime, the start of the interval, not under flushTime.
            cacheManager.store(currentSink, lastTime, currentKey, forwardData);
        }

        // These resets run even when nothing was stored, so the interval boundary always advances
        // and each batch picks its own key.
        lastTime = flushTime;
        currentKey = null;
        currentSink = null;
    }

    public synchronized StringBuilder appendTo(StringBuilder sb) {
        sb.append("CountersCache (").append(owner).append('-').append(dataSource).append(") {\n");
        for (Map.Entry<Integer, ClassCache> me : countersByClass.entrySet()) {
            sb.append("Class ").append(me.getKey()).append(": ");
            me.getValue().appendTo(sb);
        }
        sb.append("}\n");
        return sb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(builderCapacity);
        return appendTo(sb).toString();
    }

}
