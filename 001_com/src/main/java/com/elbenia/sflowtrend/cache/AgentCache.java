/*
 * Collects one agent's flow and counters samples for a period and turns them into aggregator
 * entries at each rotation. addFlow and addPlainSample intern each record, note interface pairs
 * and next-hop MACs, and file volumes in a DatasrcCache per data source, while addCounters files
 * counters in a CountersCache per counters key. rotate must run between periods: it rebuilds the
 * confirmed-MAC set, moves the raw caches and pair trackers into their previous slots, flushes
 * counters, then has each previous DatasrcCache call back into emit. emit reads previousRawCache
 * and previousPairs, so it only works during that emitting pass.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.records.AbstractFlowData;
import com.elbenia.sflowtrend.records.AbstractFlowRecord;
import com.elbenia.sflowtrend.records.CountersEntry;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.records.FlowRecord;
import com.elbenia.sflowtrend.records.MulticastFlowRecord;
import com.elbenia.sflowtrend.support.Pair;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Collector for samples from one agent.
 */
class AgentCache {
    private static final int BUILDER_CAPACITY = 250000;
    private static final int WEAK_CACHE_CAPACITY = 128;
    private static final int CONTEXT_CAPACITY = 32;
    private static final float LOAD_FACTOR = 0.75f;
    private static final int SET_CAPACITY_SMALL = 2;
    /**
     * Number of rotations after which the multicast interning map is replaced.
     */
    private static final int ROTATION_PERIOD = 30;
    private static final int SET_CAPACITY = 64;
    /**
     * Confidence a MAC must reach in trackPeer before confirmPeers may confirm it.
     */
    private static final int MAX_CONFIDENCE = 10;
    
    private NetworkAddress flowManager;
    /**
     * Interns flow records; the weakly referenced value is the key itself, so an entry disappears
     * once nothing else holds the record.
     */
    private Map<AbstractFlowRecord,WeakReference<AbstractFlowRecord>> canonicalSamples =
        new WeakHashMap<AbstractFlowRecord,WeakReference<AbstractFlowRecord>>(WEAK_CACHE_CAPACITY);
    /**
     * Interns multicast records by equality; the stored instance collects the output interfaces of
     * every equal sample and is held strongly until rotate replaces the map.
     */
    private Map<MulticastFlowRecord,MulticastFlowRecord> canonicalCounters =
        new HashMap<MulticastFlowRecord,MulticastFlowRecord>(CONTEXT_CAPACITY);
    private Map<Datasrc,DatasrcCache> rawCache =
        new HashMap<Datasrc,DatasrcCache>();
    /**
     * The period being emitted; set by rotate and read by emit and rawFor.
     */
    private Map<Datasrc,DatasrcCache> previousRawCache;
    private Map<Object,CountersCache> counters =
        new HashMap<Object,CountersCache>();
    /**
     * MACs seen as a next hop; once here, a MAC can no longer gain confidence.
     */
    private Set<HardwareAddress> seenIndexes = new HashSet<HardwareAddress>(SET_CAPACITY);
    private Map<HardwareAddress,Integer> confidence = new HashMap<HardwareAddress,Integer>();
    /**
     * Rebuilt by confirmPeers at each rotation and read by isConfirmed when setting or
     * disambiguating flow direction.
     */
    private Set<HardwareAddress> confirmedIndexes = new HashSet<HardwareAddress>();
    /**
     * For each (input ifIndex, output ifIndex) pair, the data sources that reported it this
     * period; previousPairs holds the period being emitted.
     */
    private Map<Pair<Long,Long>,PairTracker> pairs = new HashMap<Pair<Long,Long>,PairTracker>();
    private Map<Pair<Long,Long>,PairTracker> previousPairs = null;
    /**
     * Rotations since canonicalCounters was last replaced; reset on reaching ROTATION_PERIOD.
     */
    int rotationCount = 0;
    
    /**
     * Counts samples per data source for one interface pair and picks the two data sources with
     * the highest counts.
     */
    private static class PairTracker {
        private Map<Datasrc,Integer> counts =
            new HashMap<Datasrc,Integer>(Math.round(SET_CAPACITY_SMALL / LOAD_FACTOR + 1), LOAD_FACTOR);
        private static final CountComparator ORDER = new CountComparator();
        
        private static class CountComparator implements Comparator<Map.Entry<Datasrc,Integer>> {

            @Override
            public int compare(Entry<Datasrc, Integer> o1,
                    Entry<Datasrc, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
            
        }
        
        private int maxCount;
        private Pair<Datasrc,Datasrc> topPair = null;
        
        void increment(Datasrc datasrc) {
            Integer entry = counts.get(datasrc);
            if (entry == null) {
                counts.put(datasrc, 1);
                this.maxCount = Math.max(this.maxCount, 1);
            }
            else {
                counts.put(datasrc, ++entry);
                this.maxCount = Math.max(this.maxCount, entry);
            }
            
        }
        
        /**
         * Computed once and cached; it trims counts down to two entries by dropping the lowest
         * each time, so later increments cannot change the result. Example: {A=5, B=3, C=1} drops
         * C and gives (A, B), with the two in the map's iteration order rather than by count. On a
         * tie for the lowest, whichever entry Collections.min returns is dropped.
         */
        Pair<Datasrc,Datasrc> getTopPair() {
            if (this.topPair == null) {
                // Keep the two most frequent data sources; an empty tracker
                // gives a pair of nulls.
                int unique = this.counts.size();
                while (unique > SET_CAPACITY_SMALL) {
                    Entry<Datasrc,Integer> entry = Collections.min(counts.entrySet(),
                                                                ORDER);
                    counts.remove(entry.getKey());
                    --unique;
                }
                if (unique == 1)
                    this.topPair = new Pair<Datasrc,Datasrc>(
                                        counts.keySet().iterator().next(), null);
                else if (unique == SET_CAPACITY_SMALL) {
                    Iterator<Datasrc> its = counts.keySet().iterator();
                    this.topPair = new Pair<Datasrc,Datasrc>(its.next(),
                                                    its.next());
                }
                else
                    this.topPair = new Pair<Datasrc,Datasrc>(null, null);
            }
            return topPair;
        }
        
        @Override
        public String toString() {
            return counts.toString();
        }
    }

    AgentCache(NetworkAddress mgr) {
        this.flowManager = mgr;
    }
    
    /**
     * Keys the cache by the first non-null source among the entries, falling back to the data
     * source when there is none, including for an empty list. Entries from different data sources
     * that name the same source therefore share one CountersCache.
     */
    private CountersCache getCounters(List<CountersEntry> upstreamCounters,
            Datasrc key) {
        Object countersCacheKey = null;
        for (CountersEntry upstreamCounter : upstreamCounters) {
            countersCacheKey = upstreamCounter.getSource();
            if (countersCacheKey != null)
                break;
        }
        if (countersCacheKey == null)
            countersCacheKey = key;
        CountersCache result;
        synchronized (counters) {
            result = counters.get(countersCacheKey);
            if (result == null) {
                result = new CountersCache(flowManager, key);
                counters.put(countersCacheKey, result);
            }
        }
        return result;
    }
    
    /**
     * Returns the stored instance equal to flow, or stores and returns flow itself when none is
     * stored or the stored reference has been cleared, so equal records share one object across
     * the raw caches.
     */
    private AbstractFlowRecord canonical(AbstractFlowRecord flow) {
        AbstractFlowRecord result = null;
        synchronized (canonicalSamples) {
            WeakReference<AbstractFlowRecord> canonicalFlow =
                canonicalSamples.get(flow);
            if (canonicalFlow != null)
                result = canonicalFlow.get();
            if (canonicalFlow == null || result == null) {
                canonicalFlow = new WeakReference<AbstractFlowRecord>(flow);
                canonicalSamples.put(flow, canonicalFlow);
                result = flow;
            }
        }
        return result;
    }
    
    /**
     * A zero index on either side is not tracked; emit then attributes such flows to their own
     * data source.
     */
    private synchronized void recordPair(Datasrc dataSource,
            long inputIndex, long outputIndex) {
        // Count the data sources reporting each (input, output) interface pair.
        if (inputIndex != 0 && outputIndex != 0) {
            Pair<Long,Long> p = new Pair<Long,Long>(inputIndex, outputIndex);
            PairTracker tracker = this.pairs.get(p);
            if (tracker == null) {
                tracker = new PairTracker();
                this.pairs.put(p, tracker);
            }
            tracker.increment(dataSource);
        }
    }
    
    /**
     * Direction comes from the MACs confirmed at the last rotation, so a newly confirmed MAC only
     * affects flows after the next rotate. Multicast flows merge into one stored record that
     * collects output interfaces and skip peer and pair tracking. Other flows are interned, their
     * host addresses registered and their peers and pair recorded. Either way the chosen instance
     * is filed under source.
     */
    void addFlow(AggregatorSpec aggregator, Datasrc source,
            FlowRecord flow,
            AbstractFlowData volume, long samplingRate, long samplePool) {
        FlowRecord flowToUse = null;
        
        flow.initDirection(isConfirmed(flow.getSrcMac()),
                isConfirmed(flow.getDstMac()));

        if (flow.isMulticastDest()) {
            // count interfaces separately for multicast flows.
            MulticastFlowRecord mcastFlow = new MulticastFlowRecord(flow);
            mcastFlow.applyIfIndex(source);
            synchronized (this) {
                MulticastFlowRecord existing = this.canonicalCounters.get(mcastFlow);
                if (existing == null) {
                    existing = mcastFlow;
                    // populate interfaces set
                    existing.ensureInterfaces();
                    this.canonicalCounters.put(existing, existing);
                }
                if (!mcastFlow.isPrimaryFlagSet())
                    existing.addInterface(mcastFlow.getRawDestIfIndex());
                aggregator.addHostAddress(existing.getSrcMac(), existing.getSrcIp());
                flowToUse = existing;
            }
        }
        else {
            flowToUse = (FlowRecord)canonical(flow);
            aggregator.addHostAddress(flowToUse.getSrcMac(), flowToUse.getSrcIp());
            aggregator.addHostAddress(flowToUse.getDstMac(), flowToUse.getDstIp());
            trackInterface(source, flowToUse);
            recordPair(source, flowToUse.getSrcIfIndex(), flowToUse.getDestIfIndex());
        }
        addRaw(source, flowToUse, volume, samplingRate, samplePool);
    }
    
    /**
     * Records that are not FlowRecords are only interned and filed, with no direction, host, peer
     * or pair tracking.
     */
    void addPlainSample(Datasrc source, AbstractFlowRecord flow, AbstractFlowData volume,
                long samplingRate, long samplePool) {
        flow = canonical(flow);
        addRaw(source, flow, volume, samplingRate, samplePool);
    }
    
    /**
     * Synchronized with rotate, so a sample lands wholly in either the old or the new map.
     */
    private synchronized void addRaw(Datasrc source, AbstractFlowRecord flow,
            AbstractFlowData volume, long samplingRate, long samplePool) {
        DatasrcCache c = this.rawCache.get(source);
        
        if (c == null) {
            c = new DatasrcCache(flowManager, source);
            this.rawCache.put(source, c);
        }
        c.addSample(flow, volume, samplingRate, samplePool);
}
    
    /**
     * Only ifIndex data sources are tracked. For a sample matching the source's input, the
     * destination MAC is the monitored interface and the source MAC the next hop; for output the
     * roles swap, and a sample matching neither is ignored.
     */
    private void trackInterface(Datasrc src, FlowRecord flow) {
        if (src.getDsClass() == Datasrc.DsClass.ifIndex) {
            // is this sample inbound or outbound?
            if (src.matchesInput(flow))
                trackPeer(flow.getDstMac(), flow.getSrcMac());
            else if (src.matchesOutput(flow))
                trackPeer(flow.getSrcMac(), flow.getDstMac());    
        }
    }
    
    /**
     * The next-hop MAC loses any confidence and can gain no more, while the monitored MAC gains
     * one point per sample up to MAX_CONFIDENCE. Example: ten samples naming MAC X as monitored
     * interface bring X to 10, but one sample with X as next hop removes its confidence for good.
     */
    private void trackPeer(HardwareAddress monitoredInterface, HardwareAddress nextHop) {
        if (monitoredInterface != null && nextHop != null) {
            synchronized (seenIndexes) {
                seenIndexes.add(nextHop);
                synchronized (confidence) {
                    confidence.remove(nextHop);
                    if (!seenIndexes.contains(monitoredInterface)
                            && !monitoredInterface.isBroadcast()
                            && !monitoredInterface.isMulticast()) {
                        // only boost confidence if the source is known to be an endpoint
                        // i.e. is not itself a port being monitored.
                        Integer interfaceConfidence = confidence.get(monitoredInterface);
                        if (interfaceConfidence == null)
                            confidence.put(monitoredInterface, 1);
                        else if (interfaceConfidence < MAX_CONFIDENCE)
                            confidence.put(monitoredInterface, interfaceConfidence + 1);
                    }
                }
            }    
        }
    }
    
    /**
     * Rebuilds the set from scratch, so a MAC whose confidence was removed since the last rotation
     * drops out; MACs the aggregator reports as having multiple addresses are left out even at
     * full confidence.
     */
    private void confirmPeers(AggregatorSpec aggregator) {
        synchronized (confidence) {
            synchronized (confirmedIndexes) {
                confirmedIndexes.clear();
                for (Entry<HardwareAddress,Integer> interfaceConfidence : confidence.entrySet()) {
                    if (interfaceConfidence.getValue() >= MAX_CONFIDENCE
                            && !aggregator.hasMultipleAddresses(interfaceConfidence.getKey()))
                        confirmedIndexes.add(interfaceConfidence.getKey());
                }
            }
        }
    }

    private boolean isConfirmed(HardwareAddress addr) {
        boolean result = false;
        if (addr != null) {
            synchronized (confirmedIndexes) {
                result = confirmedIndexes.contains(addr);
            }
        }
        return result;
    }
    
    /**
     * Locks this, then counters, the same order as rotate and appendTo, so a flush never splits a
     * batch. Dirty samples also send their ifIndex, ifSpeed and ifType to the aggregator; a
     * missing field is reported as an internal error and the rest of the batch still goes on.
     */
    void addCounters (AggregatorSpec aggregator,
                        Datasrc source,
                        List<CountersEntry> samples, Date time) {
        synchronized (this) {
            synchronized (counters) {
                CountersCache cache = getCounters(samples, source);
                for (CountersEntry sample : samples) {
                    cache.addSample(aggregator, sample, time);
                    if (sample.isDirty()) {
                        try {
                            long ifIndex = sample.getValue(ValueField.ifIndex);
                            aggregator.updateIfInfo(flowManager,
                                    ifIndex,
                                    sample.getValue(ValueField.ifSpeed),
                                    (int)sample.getValue(ValueField.ifType), null, null);
                        }
                        catch (QueryUnknownFieldException ex) {
                            Debugger.reportInternalError("AgentCache.add", ex);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * confirmPeers runs first so the emitting pass below and the next period both see the new
     * confirmed set. Under the lock the current maps become the previous ones; emission then runs
     * outside it, so new samples can be filed into the fresh maps meanwhile.
     */
    void rotate(Date time, AggregatorSpec aggregator) {
        confirmPeers(aggregator);
        synchronized (this) {
            previousRawCache = rawCache;
            rawCache = new HashMap<Datasrc,DatasrcCache>(
                    (int)((previousRawCache.size() + 1) / LOAD_FACTOR), LOAD_FACTOR);
            previousPairs = pairs;
            pairs = new HashMap<Pair<Long,Long>,PairTracker>();
            
            // Every known source gets an empty cache that carries over its lastSamplePool, so
            // sample-pool deltas keep working across periods.
            for (Map.Entry<Datasrc,DatasrcCache> sample : previousRawCache.entrySet())
                rawCache.put(sample.getKey(), new DatasrcCache(sample.getValue()));
            synchronized (counters) {
                for (CountersCache sample : this.counters.values())
                    sample.flush(time, aggregator);
            }
        }
        for (DatasrcCache sample : previousRawCache.values())
            sample.emit(this, time, aggregator);
        ++this.rotationCount;
        // Every 30 rotations the multicast interning map is dropped, so stored multicast records
        // and their interface sets start again.
        if (this.rotationCount == ROTATION_PERIOD) {
            synchronized (this) {
                this.canonicalCounters = new HashMap<MulticastFlowRecord,MulticastFlowRecord>(CONTEXT_CAPACITY);
            }
            this.rotationCount = 0;
        }
    }
    
    /**
     * The previous period's cache for the ifIndex-class data source of the given interface, or
     * null if that interface sent no samples in it.
     */
    private DatasrcCache rawFor(long ifIndex) {
        return previousRawCache.get(new Datasrc(ifIndex, Datasrc.DsClass.ifIndex));
    }
    
    /**
     * Called by DatasrcCache.emit for each sample of the previous period; datasrcScale is that
     * cache's sampleCount / samplePool, e.g. 20 samples over a pool of 40000 give 0.0005.
     * Non-ifIndex sources and records that are not FlowRecords are emitted with that scale. For
     * ifIndex flows the code picks one reporting source so each flow counts once.
     */
    void emit(AbstractFlowRecord flow, AbstractFlowData volume,
            Datasrc datasrc, double datasrcScale, Date time,
            AggregatorSpec aggregator) {
        AbstractFlowData emittedVolume = null;
        if (datasrc.getDsClass() == Datasrc.DsClass.ifIndex
          && flow instanceof FlowRecord) {
            if (flow instanceof MulticastFlowRecord) {
                DatasrcCache cache = rawFor(flow.getSrcIfIndex());
                Datasrc outDatasrc = null;
                if (cache != null)
                    outDatasrc = cache.getDataSource();
                // The volume is emitted only if the record's direction key accepts this source
                // together with the source of its input interface, which may be null.
                if (((MulticastFlowRecord)flow).checkDirectionKey(datasrc, outDatasrc)) {
                    emittedVolume = volume;
                    volume.setScale(datasrcScale);
                }
            }
            else {
                FlowRecord deambiguedFlow = null;
                FlowRecord unclonedFlow = (FlowRecord)flow;
                // The interned record is shared with the raw caches, so the direction bit is set
                // on a clone, which is then interned; the bit is true only when the source has not
                // seen both directions.
                if (isConfirmed(unclonedFlow.getSrcMac())) {
                    deambiguedFlow = unclonedFlow.clone();
                    deambiguedFlow.setSrcBit(!datasrc.isBothSeen());
                    flow = deambiguedFlow;
                    flow = canonical(flow);
                    emittedVolume = volume;
                    emittedVolume.setScale(datasrcScale);
                }
                else if (isConfirmed(unclonedFlow.getDstMac())) {
                    deambiguedFlow = unclonedFlow.clone();
                    deambiguedFlow.setDstBit(!datasrc.isBothSeen());
                    flow = deambiguedFlow;
                    flow = canonical(flow);
                    emittedVolume = volume;
                    emittedVolume.setScale(datasrcScale);

                }
                else {
                    Pair<Long,Long> flowPair = new Pair<Long,Long>(flow.getSrcIfIndex(),
                                                    flow.getDestIfIndex());
                    
                    Pair<Datasrc,Datasrc> candidates;
                    // A zero index on either side, or a pair not tracked last period, makes the
                    // current source the only candidate.
                    if (flowPair.getFirst() == 0 || flowPair.getSecond() == 0)
                        candidates = new Pair<Datasrc,Datasrc>(datasrc, null);
                    else {
                        PairTracker t = previousPairs.get(flowPair);
                        if (t != null) {
                            candidates = t.getTopPair();
                        }
                        else
                            candidates = new Pair<Datasrc,Datasrc>(datasrc, null);
                    }
                    // Only the pair's top two sources emit the flow; others emit nothing. Example:
                    // pair (3, 7) seen by A 5 times, B 3 and C 1 yields A and B, so C's copy is
                    // dropped, and whichever of A or B is emitted first takes the volumes from
                    // both caches.
                    if (datasrc.equals(candidates.getFirst())
                            || datasrc.equals(candidates.getSecond())) {
                        if (candidates.getFirst() != null) {
                            DatasrcCache c = previousRawCache.get(candidates.getFirst());
                            // Each candidate's volume is scaled by its own cache's ratio, not
                            // datasrcScale, since it may come from another source.
                            AbstractFlowData volumeWithSrc = c.getSample(flow);
                            if (volumeWithSrc != null) {
                                emittedVolume = volumeWithSrc;
                                volumeWithSrc.setScale(c.samplingRatio());
                                if (!candidates.getFirst().equals(datasrc))
                                    // suppress duplicate without src for flows where src is samplable
                                    c.removeSample(flow);
                            }
                        }
                        if (candidates.getSecond() != null) {
                            DatasrcCache c = previousRawCache.get(candidates.getSecond());
                            AbstractFlowData volumeToCombine = c.getSample(flow);
                            if (volumeToCombine != null) {
                                volumeToCombine.setScale(c.samplingRatio());
                                // Removing it stops the other source emitting the flow again; the
                                // emitting source's own cache is left alone because
                                // DatasrcCache.emit is iterating it.
                                if (!candidates.getSecond().equals(datasrc))
                                    c.removeSample(flow);
                                if (emittedVolume == null)
                                    emittedVolume = volumeToCombine;
                                else
                                    emittedVolume.copyFrom(volumeToCombine);
                            }
                            if (emittedVolume != null) {
                                // ensure result is inflated to account for
                                // duplicate sum 
                                emittedVolume.setScale(2);                            
                            }
                        }
                    }
                }
            }
        }
        else {
            emittedVolume = volume;
            volume.setScale(datasrcScale);
        }
        
        // No volume chosen means the sample was a duplicate or rejected, and nothing is added.
        if (emittedVolume != null)
            aggregator.add(flow.createAggregator(aggregator), time, flow, emittedVolume);
    }
        
    /**
     * Locks this, then counters, matching addCounters and rotate.
     */
    public StringBuilder appendTo(StringBuilder builder) {
        synchronized (this) {
            synchronized (counters) {
                builder.append("AgentCache(").append(this.flowManager).append(")\n")
                .append("rawCache:\n").append(this.rawCache).append("\ncounters:\n")
                .append(counters).append('\n');
            }
        }
        return builder;
    }

    @Override
    public String toString() {
        return appendTo(new StringBuilder(BUILDER_CAPACITY)).toString();
    }

}
