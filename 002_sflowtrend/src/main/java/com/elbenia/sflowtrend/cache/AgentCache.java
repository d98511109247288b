package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.model.Accumulator;
import com.elbenia.sflowtrend.model.AggregateFlow;
import com.elbenia.sflowtrend.model.CounterRecord;
import com.elbenia.sflowtrend.model.Flow;
import com.elbenia.sflowtrend.model.FlowKey;
import com.elbenia.sflowtrend.model.Sample;
import com.elbenia.sflowtrend.model.agent.Agent;
import com.elbenia.sflowtrend.model.agent.Interface;
import com.elbenia.sflowtrend.sink.DataContext;
import com.elbenia.sflowtrend.sink.DataItem;
import com.elbenia.sflowtrend.sink.SinkException;
import com.elbenia.sflowtrend.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A cache of Flow and Counter Samples for a single Agent
 */
class AgentCache {
   /**
    * Initial capacity of the StringBuilder used by toString(), sized so large caches can be
    * described without repeated growth.
    */
   private static final int BUILDER_CAPACITY = 250000;
   private static final int WEAK_CACHE_CAPACITY = 128;
   private static final int FLOW_CACHE_CAPACITY = 32;
   private static final float LOAD_FACTOR = 0.75f;
   private static final int SAMPLE_SET_CAPACITY = 64;
   /**
    * A port needs this many nextHop hits before refreshHotPorts() may promote it to hot; the count
    * stops rising once it gets here.
    */
   private static final int MAX_PORT_HITS = 10;
   /**
    * At most this many FlowKeys are kept as top keys for each ifIndex pair, and a flow built from
    * two top keys has its data scaled by this factor.
    */
   private static final int MIN_TOP_PAIRS = 2;
   /**
    * Number of consolidate() calls between purges of the aggregate flow map.
    */
   private static final int CONSOLIDATION_PERIODS = 30;
   
   private Agent agent;
   /**
    * Weak keys let interned samples be dropped once nothing outside this map refers to them, so
    * the map never keeps a sample alive by itself.
    */
   private Map<Sample,WeakReference<Sample>> interned = new WeakHashMap<Sample, WeakReference<Sample>>(WEAK_CACHE_CAPACITY);
   private Map<AggregateFlow,AggregateFlow> flows = new HashMap<AggregateFlow, AggregateFlow>(FLOW_CACHE_CAPACITY);
   private Map<FlowKey,FlowCache> rawCache = new HashMap<FlowKey,FlowCache>();
   /**
    * Holds the raw cache of the period now being consolidated; emit() reads it while rawCache
    * collects the next period.
    */
   private Map<FlowKey, FlowCache> previousRawCache;
   private Map<Object,CounterSet> counters = new HashMap<Object, CounterSet>();
   private Set<Interface> seenPorts = new HashSet<Interface>(SAMPLE_SET_CAPACITY);
   private Map<Interface,Integer> portHits = new HashMap<Interface, Integer>();
   private Set<Interface> hotPorts = new HashSet<Interface>();
   private Map<Pair<Long,Long>,PairCounter> pendingPairs = new HashMap<Pair<Long,Long>,PairCounter>();
   /**
    * Pair counts of the previous period, swapped in by consolidate(); still null until the first
    * consolidation.
    */
   private Map<Pair<Long,Long>,PairCounter> previousPairs = null;
   int periodCount = 0;
   
   AgentCache(Agent agent) {
      this.agent = agent;
   }
   
    /**
     * Several FlowKeys whose records carry the same source id share one CounterSet. Only the first
     * non-null source id in the list is used.
     */
    private CounterSet counterFor(List<CounterRecord> counters, FlowKey key) {       
        Object id = null;
        for (CounterRecord ctr : counters) {
            id = ctr.getSourceId();
            if (id != null) {
                break;
            }
        }
       
        // Try to choose a strong id for this counter. If we can't find
        // a decent, unique id then use the FlowKey.
        if (id == null) {
            id = key;
        }
        
        synchronized (this.counters) {
            CounterSet set = this.counters.get(id);
            if (set == null) {
                set = new CounterSet(agent, key);
                this.counters.put(id, set);
            }
            return set;
        }
    }
    
   /**
    * Returns the one shared instance equal to sample, so equal samples share one key in the
    * FlowCache maps. It takes the AgentCache lock, because WeakHashMap is not thread safe.
    */
   private synchronized Sample intern(Sample sample) {
       Sample result = null;
       WeakReference<Sample> wr = this.interned.get(sample);
       if (wr != null)
           result = wr.get();
       
       // If result is null, we either didn't have an entry for sample,
       // or it existed but garbage collection has cleared it. In either
       // case, stash the new sample in a new WeakReference and make it
       // the interned representative.
       if (wr == null || result == null) {
           wr = new WeakReference<Sample>(sample);
           this.interned.put(sample, wr);
           result = sample;
       }
       return result;
   }
   
   /**
    * Ports of 0 are skipped, so unknown ifIndexes never build pairs. Each (input, output) pair
    * counts which FlowKeys reported it, and emit() later uses those counts.
    */
   private synchronized void recordPairCount(FlowKey key,
            long agentPort, long peerPort) {
       if (agentPort != 0 && peerPort != 0) {
           Pair<Long,Long> lalt = new Pair<Long,Long>(agentPort, peerPort);
           PairCounter pairs = pendingPairs.get(lalt);
           if (pairs == null) {
               pairs = new PairCounter();
               pendingPairs.put(lalt, pairs);
           }
        pairs.count(key);
        }
    }

    /**
     * Edge flags are set from the hot ports of the last refresh, before the flow is interned or
     * merged, so they become part of its identity.
     */
    void addFlow(DataContext cn, FlowKey key, Flow flow, Accumulator data, long timeSent) {
        Flow cooked = null;
        boolean hotLocal = isHotPort(flow.getInputInterface());
        boolean hotPeer = isHotPort(flow.getOutputInterface());
        flow.setEdgeFlags(hotLocal, hotPeer);
        if (flow.isAggregate()) {
            AggregateFlow aFlow = new AggregateFlow(flow);
            aFlow.setFlowKey(key);
            synchronized (this) {
                AggregateFlow fptr = this.flows.get(aFlow);
                // The first aggregate with a given identity becomes the stored one; later equal
                // ones only add their hits to it.
                if (fptr == null) {
                    aFlow.initialize();
                    fptr = aFlow;
                    this.flows.put(fptr, fptr);
                }
                if (!aFlow.isEmpty())
                    fptr.adjustHits(aFlow.getHits());
                cn.addInterfaceAddress(fptr.getInputInterface(), fptr.getInputAddress());
                cooked = fptr;
            }
        } else {
            // Intern flows that are not aggregates
            cooked = (Flow) intern(flow);
            cn.addInterfaceAddress(cooked.getInputInterface(), cooked.getInputAddress());
            cn.addInterfaceAddress(cooked.getOutputInterface(), cooked.getOutputAddress());
            trackIfIndex(key, cooked);
            recordPairCount(key, cooked.getInputIfIndex(), cooked.getOutputIfIndex());            
        }
 
        accumulate(key, cooked, data, timeSent);
    }

    void addSample(FlowKey key, Sample sample, Accumulator data, long timeSent) {
        accumulate(key, intern(sample), data, timeSent);
    }
    
    /**
     * Creates the FlowCache for a key the first time that key is seen in this period.
     */
    private synchronized void accumulate(FlowKey key, Sample sample, Accumulator data, long timeSent) {
        FlowCache cache = rawCache.get(key);
        if (cache == null) {
            cache = new FlowCache(agent, key);
            rawCache.put(key, cache);
        }
        cache.add(sample, data, timeSent);
    }

    /**
     * Only ifIndex keys take part in port linking. The interface matching the key counts as seen,
     * and the one on the far side is the possible next hop.
     */
    private void trackIfIndex(FlowKey key, Flow flow) {
        if (key.getType() == FlowKey.Type.ifIndex) {
            // see if the input or output interface matches the key and use
            // the pair to call linkPorts()
            if (key.matchesInput(flow)) {
                linkPorts(flow.getOutputInterface(), flow.getInputInterface());
            } else if (key.matchesOutput(flow)) {
                linkPorts(flow.getInputInterface(), flow.getOutputInterface());
            }           
        }
    }

    /**
     * A port seen as egress on this agent is never hot: its hit count is dropped, and later links
     * leave it alone. Virtual and trunk ports never collect hits.
     */
    private void linkPorts(Interface nextHop, Interface egress) {
        if (nextHop != null && egress != null) {
            synchronized (seenPorts) {
                seenPorts.add(egress);
                
                // Port egress has been seen on this agent's side,
                // so remove it from portHits.
                synchronized (portHits) {
                    portHits.remove(egress);
                    
                    // If port nextHop has not been seen on this side,
                    // count the hit towards elevating its status to "hot".
                    if (!seenPorts.contains(nextHop)) {
                        if (! nextHop.isVirtual() && !nextHop.isTrunk()) {
                            Integer hits = portHits.get(nextHop);
                            if (hits == null) {
                                portHits.put(nextHop, 1);
                            } else if (hits < MAX_PORT_HITS) {
                                portHits.put(nextHop, hits + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Go through the set of frequently seen ports, and mark
     * them "hot" if the data context considers them edge ports.
     * 
     * @param cn
     *                data context used to determine which ports are hot.
     */
    private void refreshHotPorts(DataContext cn) {
        synchronized (portHits) {
            synchronized (hotPorts) {
                hotPorts.clear();
                for (Map.Entry<Interface, Integer> pair : portHits.entrySet()) {
                    // Only ports that reached the hit cap and that the context marks as edge ports
                    // become hot. The set is rebuilt from scratch each period.
                    if (pair.getValue() >= MAX_PORT_HITS) {
                        if (cn.isEdgePort(pair.getKey())) {
                            hotPorts.add(pair.getKey());
                        }
                    }
                }
            }
        }
    }
    
    private boolean isHotPort(Interface x) {
        if (x != null) {
            synchronized (hotPorts) {
                return hotPorts.contains(x);
            }
        } else {
            return false;
        }
    }
            
   /**
    * Locks this cache and then counters, the same order as consolidate() and describe(), so the
    * two locks are always taken in one order.
    */
   void addCounters(DataContext cn, FlowKey key, List<CounterRecord> counters, Date start) {
       synchronized (this) {
           synchronized (this.counters) {
               CounterSet set = counterFor(counters, key);
               for (CounterRecord ctr : counters) {
                   set.add(cn, ctr, start);
                   // For interface counter blocks, the index, speed and type are also passed to
                   // the context. A SinkException is reported, and the remaining records are still
                   // added.
                   if (ctr.isInterfaceCounters() == true) {
                        try {
                           // ctr is an interface counter block
                           long index = ctr.getValue(DataItem.ifIndex);
                           long speed = ctr.getValue(DataItem.ifSpeed);
                           int  ifType= (int) ctr.getValue(DataItem.ifType);
                           cn.updateInterface(agent, index, speed, ifType);
                        } catch (SinkException ex) {
                            Debugger.reportInternalError("AgentCache.add", ex);
                        }
                    }        
               }
           }
       }
   }

    /**
     * Process the contents of the cache and record it in the
     * given data context.
     * 
     * @param stamp
     *            timestamp of the end of the period
     * @param cn
     *            consolidation for data being output
     */
    void consolidate(Date stamp, DataContext cn) {
        // Update this table's set of hot edge ports.
        refreshHotPorts(cn);
        synchronized (this) {
            // Step 1: Save pointer to the old rawCache
            // and create a new one in its place.
            previousRawCache = rawCache;
            // Sized so the expected number of keys fits without a rehash. For example, 14 old keys
            // give (14+1)/0.75 = 20.
            rawCache = new HashMap<FlowKey, FlowCache>((int) ((previousRawCache.size() + 1) / LOAD_FACTOR), LOAD_FACTOR);
            
            previousPairs = pendingPairs;
            pendingPairs = new HashMap<Pair<Long, Long>, PairCounter>();
            
            // Step 2: Copy each old flow cache into the new raw cache.
            for (Map.Entry<FlowKey, FlowCache> kv : previousRawCache.entrySet()) {
                // Each key starts the new period with a copy made from its old cache, so sampling
                // state carries across periods.
                rawCache.put(kv.getKey(), new FlowCache(kv.getValue()));
            }
            
            // Step 3: Consolidate all of the current counters
            synchronized (counters) {
                for (CounterSet set : counters.values()) {
                    set.consolidate(stamp, cn);
                }
            }
        }
        
        // Runs outside the lock, so new samples can be added to the fresh rawCache while the
        // previous period is emitted.
        for (FlowCache set : previousRawCache.values()) {
           // Consolidate the samples of the previous interval.
           set.consolidate(this, stamp, cn);
        }
        
        // Purge the set of aggregate flows every
        // CONSOLIDATION_PERIODS consolidations
        if (++periodCount == CONSOLIDATION_PERIODS) {
            synchronized (this) {
                flows = new HashMap<AggregateFlow, AggregateFlow>(FLOW_CACHE_CAPACITY);
            }
            periodCount = 0;
        }
    }
    
    private FlowCache previousByIfIndex(long ifIndex) {
        FlowKey key = new FlowKey(ifIndex, FlowKey.Type.ifIndex);
        return previousRawCache.get(key);
    }
 
    /**
     * Decides whether this key should record the sample, so a flow seen through several ifIndex
     * keys is not counted more than once. Non-flow samples and keys that are not ifIndex are
     * always recorded, scaled by clear.
     */
    void emit(Sample sample, Accumulator data, FlowKey key, double clear, Date stamp, DataContext cn) {
        Accumulator emitted = null;
        if (key.getType() == FlowKey.Type.ifIndex && sample instanceof Flow) {
            if (sample instanceof AggregateFlow) {
                FlowKey spiker = null;
                FlowCache fc = previousByIfIndex(sample.getInputIfIndex());
                if (fc != null) {
                    spiker = fc.getDominantKey();
                }
                // An aggregate is recorded only when it matches this key together with the
                // dominant key of its input port's previous cache.
                if (((AggregateFlow) sample).matches(key, spiker)) {
                    emitted = data;
                    emitted.scale(clear);
                }
            } else {
                Flow flow = (Flow) sample;
                FlowCache cache = null;
                
                // A flow touching a hot port gets an edge flag and is recorded from every key. Its
                // clone is interned so equal clones share one instance.
                if (isHotPort(flow.getInputInterface())) {
                    flow = flow.clone();
                    flow.setInputEdge(!key.isInbound());
                    sample = intern(flow);
                    emitted = data;
                    emitted.scale(clear);
                } else if (isHotPort(flow.getOutputInterface())) {
                    flow = flow.clone();
                    flow.setOutputEdge(!key.isInbound());
                    sample = intern(flow);
                    emitted = data;
                    emitted.scale(clear);
                } else {
                    Pair<Long,Long> lalt = new Pair<Long,Long>(flow.getInputIfIndex(), flow.getOutputIfIndex());
                    Pair<FlowKey,FlowKey> envelope;
                    if (lalt.getFirst() == 0 || lalt.getSecond() == 0) {
                        envelope = new Pair<FlowKey,FlowKey>(key,null);
                    } else {
                        // Without a count for this pair, the key alone counts as the envelope.
                        PairCounter counter = previousPairs.get(lalt);
                        if (counter != null) {
                            envelope = counter.top();
                        } else {
                            envelope = new Pair<FlowKey,FlowKey>(key,null);
                        }
                    }
                    
                    // Only a key that is one of the top keys for this
                    // ifIndex pair emits the flow, using the data held in
                    // the FlowCaches of those top keys.
                    if (key.equals(envelope.getFirst()) || key.equals(envelope.getSecond())) {
                        if (envelope.getFirst() != null) {
                            cache = previousRawCache.get(envelope.getFirst());
                            Accumulator clonedSet = cache.extractData(sample);
                            if (clonedSet != null) {
                                emitted = clonedSet;
                                emitted.scale(cache.getScale());
                                if (!envelope.getFirst().equals(key))
                                   cache.discard(sample);
                            }
                        }
                        if (envelope.getSecond() != null) {
                            cache = previousRawCache.get(envelope.getSecond());
                            Accumulator clonedSet = cache.extractData(sample);
                            if (clonedSet != null) {
                                clonedSet.scale(cache.getScale());
                                if (!envelope.getSecond().equals(key))
                                   cache.discard(sample);
                                if (emitted == null) {
                                    emitted = clonedSet;
                                } else {
                                    emitted.merge(clonedSet);
                                }
                            }
                            // Only a flow with two top keys reaches this point, and the factor of
                            // 2 makes up for taking its data from just those keys.
                            if (emitted != null)
                                emitted.scale(MIN_TOP_PAIRS);
                        }
                    }
                }
            }
        } else {           
            emitted = data;
            emitted.scale(clear);
        }
        
        if (emitted != null) {
            cn.record(sample.resolveTarget(cn), stamp, sample, emitted);
        }
    }

    /**
     * Dump a textual representation of this AgentCache to the output describer buf.
     * Good for debugging, not for processing.
     * 
     * @param buf
     *            accumulator for result.
     * @return describer buf
     */
    public StringBuilder describe(StringBuilder buf) {
        synchronized (this) {
            synchronized (counters) {
                buf.append("AgentCache(").append(agent);
                buf.append(")\nrawCache:\n").append(rawCache);
                buf.append("\ncounters:\n").append(counters);
                buf.append('\n');
            }
        }
        return buf;
    }
    
    /**
     * Return a textual representation of this cache. For documentation and use
     * in debugging only. Exact format should not be relied upon.
     * 
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(BUILDER_CAPACITY);
        describe(buf);
        return buf.toString();
    }
    
    /**
     * Counts how often each FlowKey reported a given pair of ifIndexes.
     */
    private static class PairCounter {
        private static final EntryComparator ORDER = new EntryComparator();
        /**
         * Room for MIN_TOP_PAIRS entries plus one: round(1 + 2/0.75) = 4.
         */
        private Map<FlowKey,Integer> counts = new HashMap<FlowKey,Integer>(Math.round(1 + MIN_TOP_PAIRS / LOAD_FACTOR), LOAD_FACTOR);
        private int maxCount;
        private Pair<FlowKey,FlowKey> topPair = null;
        
        void count(FlowKey id) {
            Integer i = counts.get(id);
            if (i == null) {
                counts.put(id, 1);
                maxCount = Math.max(maxCount, 1);
            } else {
               i += 1;
               counts.put(id, i);
               maxCount = Math.max(maxCount, i);
            }
        }
    
        Pair<FlowKey,FlowKey> top() {
            if (topPair == null) {
                int size = counts.size();
                while (size > MIN_TOP_PAIRS) {
                    // Drop the key seen the least times, keeping only
                    // the most frequently counted ones.
                    counts.remove(Collections.min(counts.entrySet(), ORDER).getKey());
                    size--;
                }
                if (size == 1) {
                    topPair = new Pair<FlowKey, FlowKey>(counts.keySet().iterator().next(), null);
                } else if (size == 2) {
                    Iterator<FlowKey> iter = counts.keySet().iterator();
                    topPair = new Pair<FlowKey, FlowKey>(iter.next(), iter.next());
                } else {
                    // Reached only when no key was ever counted, and then the pair holds two
                    // nulls, so no key matches.
                    topPair = new Pair<FlowKey, FlowKey>(null, null);
                }
            }
            return topPair;
        }
        
        public String toString() {
            return counts.toString();
        }
        
        private static class EntryComparator implements Comparator<Map.Entry<FlowKey,Integer>> {
            @Override
            public int compare(Map.Entry<FlowKey, Integer> o1, Map.Entry<FlowKey, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        }
    }
}
