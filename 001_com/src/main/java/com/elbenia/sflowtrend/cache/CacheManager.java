/*
 * Routes samples to one AgentCache per agent address, creating caches on first use, and rotates
 * them all together. Flow records get their direction resolved before AgentCache.addFlow; other
 * records go to addPlainSample.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.records.AbstractFlowData;
import com.elbenia.sflowtrend.records.AbstractFlowRecord;
import com.elbenia.sflowtrend.records.CountersEntry;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.records.FlowRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for all known flows.
 */
class CacheManager {
    
    private static final int LOAD_CAPACITY = 250000;

    private Map<NetworkAddress,AgentCache> agentCaches =
        new HashMap<NetworkAddress,AgentCache>();
    
    /**
     * Lookup and insert each take the map lock separately, and the new cache is built outside it.
     */
    private AgentCache agentCacheFor(NetworkAddress agent) {
        AgentCache result;
        synchronized (agentCaches) {
            result = agentCaches.get(agent);
        }
        if (result == null) {
            result = new AgentCache(agent);
            synchronized (agentCaches) {
                agentCaches.put(agent, result);
            }
        }
        return result;
    }
    
    /**
     * Drops the agent's cache along with its unflushed samples; a later sample for that agent
     * starts a fresh one.
     */
    public void remove(NetworkAddress agent) {
        synchronized (agentCaches) {
            agentCaches.remove(agent);
        }
    }
    
    void add(AggregatorSpec aggregator, Datasrc source, AbstractFlowRecord flow,
            AbstractFlowData volume, long samplingRate, long samplePool) {
        if (flow instanceof FlowRecord) {
            ((FlowRecord)flow).resolveDirection();
            this.agentCacheFor(flow.getAgent()).addFlow(aggregator, source, (FlowRecord)flow,
                    volume, samplingRate, samplePool);
        }
        else
            this.agentCacheFor(flow.getAgent()).addPlainSample(source, flow,
                            volume, samplingRate, samplePool);
    }

    void addCounters(AggregatorSpec aggregator, NetworkAddress agent,
                        Datasrc source, List<CountersEntry> samples,
                        Date time) {
        this.agentCacheFor(agent).addCounters(aggregator, source, samples, time);
    }
    
    /**
     * The map lock is held across every agent's rotation, so agentCacheFor, remove and appendTo
     * block until all agents have rotated.
     */
    void rotate(Date when, AggregatorSpec aggregator) {
        synchronized (agentCaches) {
            for (AgentCache a : agentCaches.values())
                a.rotate(when, aggregator);
        }

    }
    
    public StringBuilder appendTo(StringBuilder builder) {
        synchronized (agentCaches) {
            builder.append("Cache\n").append(agentCaches).append('\n');
        }
        return builder;
    }

    @Override
    public String toString() {
        return appendTo(new StringBuilder(LOAD_CAPACITY)).toString();
    }

}
