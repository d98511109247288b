package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.records.AbstractFlowData;
import com.elbenia.sflowtrend.records.AbstractFlowRecord;
import com.elbenia.sflowtrend.records.Datasrc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collector for samples from a single data source ("port")
 */
class DatasrcCache {
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.flowmgr");
    private static final int DUMP_CAPACITY = 512;
    private static final int MAP_CAPACITY = 64;
    /**
     * Sample pool increments of this size or more are treated as a wrap or a reset, not as real
     * growth.
     */
    private static final long SAMPLE_POOL_INCREMENT =
        Configuration2.validSamplePoolIncrement.getInt();  
    private static final boolean SYNTHESISE_SAMPLE_RATE =
        Configuration2.synthesiseSampleRate.getBoolean();
    
    private Datasrc dataSource;
    private NetworkAddress flowManager;
    private long samplePool = 0;
    /**
     * -1 means no sample pool has been seen yet.
     */
    private long lastSamplePool = -1;
    private long sampleCount = 0;
    
    private Map<AbstractFlowRecord,AbstractFlowData> samples =
        new HashMap<AbstractFlowRecord, AbstractFlowData>(MAP_CAPACITY);

    DatasrcCache(NetworkAddress source, Datasrc aSource) {
        this.flowManager = source;
        this.dataSource = aSource;
    }
    
    /**
     * Make an empty cache for the same data source, continuing the sample
     * pool tracking of the given cache.
     */
    DatasrcCache(DatasrcCache other) {
        this.flowManager = other.flowManager;
        this.dataSource = other.dataSource;
        this.lastSamplePool = other.lastSamplePool;
    }
    
    /**
     * Update the sample number.
     * 
     * @param samplingRate the configured sampling rate for this source 
     * @param currentSamplePool the (possibly stale) sample number
     * @return true if sample number was valid, false otherwise
     */
    private boolean updateSamplePool(long samplingRate, long currentSamplePool) {
        // A zero sample pool leaves the counters unchanged and is accepted only after some
        // non-zero pool has been seen.
        boolean result = false;
        if (currentSamplePool == 0)
            result = this.lastSamplePool != -1;
        else {
            if (this.lastSamplePool == -1) {
                // starting up somewhere in the sequence - next time we expect
                // to be able to track incoming sample numbers.
                this.samplePool = 0;
            }
            else {
                // An unchanged pool, when synthesis is enabled, is counted as one configured
                // sampling interval. For example, rate 512 adds 512.
                if (currentSamplePool == this.lastSamplePool
                        && SYNTHESISE_SAMPLE_RATE) {
                    this.samplePool += samplingRate;
                    result = true;
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("DatasrcCache.updateSamplePool: sample pool"
                            + " static, using configured sample rate for datasource "
                            + dataSource + ", samplePool: " +  this.lastSamplePool
                            + ", configured rate = " + samplingRate);
                }
                else if (currentSamplePool > this.lastSamplePool
                        && currentSamplePool - this.lastSamplePool
                        < SAMPLE_POOL_INCREMENT) {
                    this.samplePool += currentSamplePool - this.lastSamplePool;
                    result = true;
                }
                else {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("DatasrcCache.updateSamplePool: sample pool"
                                + " wrapped or excessive for datasource " + dataSource
                                + ", lastSamplePool: " +  this.lastSamplePool
                                + ", newSamplePool: " + currentSamplePool);
                }
            }
            // Every non-zero pool becomes the new baseline, even a rejected one, so tracking
            // resumes with the next sample.
            this.lastSamplePool = currentSamplePool;
        }
        return result;
    }

    void addSample(AbstractFlowRecord newSample,
                    AbstractFlowData newVolumeSample,
                    long samplingRate, long currentSamplePool) {
        // Samples with an invalid pool are dropped entirely and do not raise sampleCount.
        if (updateSamplePool(samplingRate, currentSamplePool)) {
            AbstractFlowData currentVolume = samples.get(newSample);
            if (currentVolume == null) {
                samples.put(newSample, newVolumeSample);
            }
            else {
                // A flow already cached has the new volume merged into its existing volume object.
                currentVolume.copyFrom(newVolumeSample);
            }
            ++sampleCount;
            // Only flows whose input and output interfaces differ record those interfaces on the
            // data source.
            if (newSample.getSrcIfIndex() != newSample.getRawDestIfIndex()) {
                // record input and output indexes seen on this data source.
                dataSource.markInput(newSample.getSrcIfIndex());
                dataSource.markOutput(newSample.getRawDestIfIndex());
            }
        }
    }
    
    void removeSample(AbstractFlowRecord toRemove) {
        samples.remove(toRemove);
    }

    /**
     * A cache with no counted pool has no ratio; emit skips it to avoid dividing by zero.
     */
    final boolean hasSamples() {
        return samplePool > 0;
    }
    
    final double samplingRatio() {
        // For example, 10 samples over a pool of 5120 gives about 0.00195.
        return (double)sampleCount / samplePool;
    }
    
    public final Datasrc getDataSource() {
        return dataSource;
    }
    
    /**
     * Get a sample from the list, if present.
     * @param key the flow data key
     */
    AbstractFlowData getSample(AbstractFlowRecord key) {
        return samples.get(key);
    }
    
    /**
     * Push samples out through the given agent cache.
     *
     * Iterate through samples emitting each of the flow samples.
     * @param agentCache the agent cache that exports each sample
     */
    void emit(AgentCache agentCache, Date time, AggregatorSpec aggregator) {
        if (hasSamples()) {
            double datasrcScale = samplingRatio();
            for (Map.Entry<AbstractFlowRecord,AbstractFlowData> sample : this.samples.entrySet()) {
                agentCache.emit(sample.getKey(), sample.getValue(), dataSource,
                                datasrcScale, time, aggregator);                
            }
        }
    }
    
    public StringBuilder appendTo(StringBuilder builder) {
        builder.append("DatasrcCache(").append(flowManager).append('[');
        dataSource.appendTo(builder).append("], samplePool = ").append(samplePool)
            .append(", lastSamplePool = ").append(lastSamplePool)
            .append(")\n").append(samples).append('\n');
        return builder;
    }

    @Override
    public String toString() {
        return appendTo(new StringBuilder(DUMP_CAPACITY)).toString();
    }

}
