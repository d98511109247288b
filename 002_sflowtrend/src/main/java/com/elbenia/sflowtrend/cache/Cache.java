package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.model.Accumulator;
import com.elbenia.sflowtrend.model.CounterRecord;
import com.elbenia.sflowtrend.model.Flow;
import com.elbenia.sflowtrend.model.FlowKey;
import com.elbenia.sflowtrend.model.Sample;
import com.elbenia.sflowtrend.model.agent.Agent;
import com.elbenia.sflowtrend.sink.DataContext;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recording of Flow and CounterStream Samples in per Agent caches.
 * Means for adding samples as they arrive from the sFlow receiver,
 * and for consolidating them at the end of each period.
 */
class Cache {
   private static final int BUILDER_CAPACITY = 250000;
   private Map<Agent,AgentCache> agentCaches = new HashMap<Agent, AgentCache>();

   /**
    * The check and the insert are separate locked steps, so two threads racing on a new agent may
    * each build a cache, and the second put replaces the first one's entry.
    */
   private AgentCache cacheFor(Agent agent) {
       AgentCache cache = null;
       synchronized (agentCaches) {
           cache = agentCaches.get(agent);
       }
       if (cache == null) {
            cache = new AgentCache(agent);
            synchronized (agentCaches) {
                agentCaches.put(agent, cache);
            }
       }
       return cache;
   }
    
    /**
     * Dropping the cache discards any samples from this agent that have not yet been consolidated.
     */
    public void removeAgent(Agent agent) {
        synchronized (agentCaches) {
            agentCaches.remove(agent);
        }
    }
    
    /**
     * A flow is normalized before it is cached, so its interning and aggregate lookup compare
     * normalized fields.
     */
    void addSample(DataContext cn, FlowKey key, Sample sample, Accumulator set, long timeSent) {
        if (sample instanceof Flow) {
            Flow flow = (Flow) sample;
            flow.normalize();
            cacheFor(sample.getAgent()).addFlow(cn, key, flow, set, timeSent);
        } else {
            cacheFor(sample.getAgent()).addSample(key, sample, set, timeSent);
        }
   }
   
    void addCounters(DataContext cn, Agent agent, FlowKey key, List<CounterRecord> counters, Date start) {
        cacheFor(agent).addCounters(cn, key, counters, start);
    }

    /**
     * Consolidates every AgentCache: each one swaps its raw cache for a
     * fresh copy, consolidates its counters and then the flow samples
     * of the previous period into cn.
     */
    void consolidate(Date stamp, DataContext cn) {
        synchronized (agentCaches) {
            for (AgentCache cache : agentCaches.values()) {
                cache.consolidate(stamp, cn);
            }
        }
    }
    
    public StringBuilder describe(StringBuilder buf) {
        synchronized (agentCaches) {
            buf.append("Cache\n").append(agentCaches);
            buf.append('\n');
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
}
