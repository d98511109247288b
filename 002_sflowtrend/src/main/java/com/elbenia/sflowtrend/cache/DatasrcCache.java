/*
 * Accumulates flow samples from one data source, merging accumulators that share a Sample key. It
 * also tracks a sample pool so that emitted counters can be scaled by the share of the pool that
 * was sampled. putCounters accepts a sample only when updateSamplePool sees the pool advance by a
 * plausible step. emitCounters then hands every accumulator to the AgentCache with the ratio
 * sampleCount / samplePool. The copy constructor keeps only owner, data source and lastSamplePool,
 * giving an empty cache that continues the pool sequence.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.data.Accumulator;
import com.elbenia.sflowtrend.data.FlowKey;
import com.elbenia.sflowtrend.data.Sample;
import com.elbenia.sflowtrend.data.agent.Agent;
import com.elbenia.sflowtrend.store.DataContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cache of flow samples from an sFlow data source.
 */

class DatasrcCache {

    private static final int initialMapSize = 64;
    private static final int builderCapacity = 512;

    /**
     * Largest forward step in the pool sequence that is still accepted; steps at or above it are
     * treated as a wrap or a jump.
     */
    private static final long maxPoolIncrement = Configuration2.validSamplePoolIncrement.getLong();
    private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.flowmgr");

    private Agent owner;
    private FlowKey dataSource;
    /**
     * Running total of accepted pool growth; lastSamplePool holds the last raw value received,
     * with -1 meaning none yet.
     */
    private long samplePool = 0;
    private long lastSamplePool = -1;
    private long sampleCount = 0;

    private Map<Sample, Accumulator> samplesByKey = new HashMap<>(initialMapSize);

    DatasrcCache(Agent owner, FlowKey dataSource) {
        this.owner = owner;
        this.dataSource = dataSource;
    }

    DatasrcCache(DatasrcCache other) {
        this.owner = other.owner;
        this.dataSource = other.dataSource;
        lastSamplePool = other.lastSamplePool;
    }

    private boolean updateSamplePool(long newSamplePool) {

        // samplePool is a sequence number, and in an ideal world we add the
        // difference between the last received pool and the current pool
        // to our current pool of samples
        boolean updated = false;
        // Returns true only when the pool moved forward by less than maxPoolIncrement. For
        // example, last 1000 and new 1250 adds 250 to samplePool and accepts the sample, while a
        // first pool, a drop or an oversized step only moves lastSamplePool and rejects it.
        if (newSamplePool == 0) {
            // a zero pool leaves the last pool unchanged; the sample is
            // accepted only once a pool has been seen
            return lastSamplePool != -1;
        } else if (lastSamplePool == -1) {
            // The first pool seen only sets the baseline, and its sample is not counted.
            samplePool = 0;
        } else if (newSamplePool > lastSamplePool && newSamplePool - lastSamplePool < maxPoolIncrement) {
            samplePool += (newSamplePool - lastSamplePool);
            updated = true;
        } else if (log.isLoggable(Level.FINE)) {
            // we've either wrapped the sequence, or it jumped by a huge amount
            log.fine("sample pool wrapped or excessive for datasource " + dataSource
                    + " lastSamplePool: " + lastSamplePool + " newSamplePool: " + newSamplePool);
        }

        lastSamplePool = newSamplePool;
        return updated;
    }

    void putCounters(Sample key, Accumulator value, long newSamplePool) {

        if(updateSamplePool(newSamplePool)) {
            Accumulator counters = samplesByKey.get(key);
            if(counters == null) {
                // The first accumulator for a key is stored by reference, so later merges change
                // that same object.
                samplesByKey.put(key, value);
            } else {
                counters.merge(value);
            }
            sampleCount++;

            // Only samples whose input and output indexes differ record those interfaces on the
            // data source.
            if (key.getInputIndex() != key.getOutputIndex()) {
                dataSource.recordInputIndex(key.getInputIndex());
                dataSource.recordOutputIndex(key.getOutputIndex());
            }
        }
    }

    void removeCounter(Sample key) {
        samplesByKey.remove(key);
    }

    /**
     * False until at least one pool step has been accepted, which keeps emitCounters from dividing
     * by a zero pool.
     */
    final boolean hasSamples() {
        return samplePool > 0;
    }

    /**
     * For example, 50 accepted samples over a pool of 5000 give 0.01.
     */
    final double samplesPerPool() {
        return (double)sampleCount / samplePool;
    }

    public final FlowKey getDataSource() {
        return dataSource;
    }

    Accumulator getCounters(Sample sample) {
        return samplesByKey.get(sample);
    }

    void emitCounters(AgentCache agentCache, Date now, DataContext cacheManager) {

        if (!hasSamples()) {
            return;
        }

        // ratio of actual samples to the sample pool
        final double ratio = samplesPerPool();

        for (Map.Entry<Sample, Accumulator> me : samplesByKey.entrySet()) {
            agentCache.emit(me.getKey(), me.getValue(), dataSource, ratio, now, cacheManager);
        }
    }

    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("DatasrcCache(").append(owner).append('[');
        dataSource.appendTo(sb).append("], ")
                .append("samplePool = ").append(samplePool)
                .append(", lastSamplePool = ").append(lastSamplePool).append(')')
                .append('\n').append(samplesByKey).append('\n');
        return sb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(builderCapacity);
        return appendTo(sb).toString();
    }
}
