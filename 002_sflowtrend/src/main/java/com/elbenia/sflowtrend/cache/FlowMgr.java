/*
 * Receives flow and counter samples from the sFlow side and hands them, together with the sink
 * data context, to a per-agent Cache. At the end of each period it consolidates that cache into
 * the sink and then has the host publish the timestamp. A one-permit semaphore keeps consolidation
 * to one run at a time. The static block turns off tracking for Node, Link and Host before any
 * instance is built.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.model.Accumulator;
import com.elbenia.sflowtrend.model.CounterRecord;
import com.elbenia.sflowtrend.model.FlowKey;
import com.elbenia.sflowtrend.model.Sample;
import com.elbenia.sflowtrend.model.SampleListener;
import com.elbenia.sflowtrend.model.agent.Agent;
import com.elbenia.sflowtrend.model.agent.Host;
import com.elbenia.sflowtrend.model.agent.Link;
import com.elbenia.sflowtrend.model.agent.Node;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.sink.DataContext;
import com.elbenia.sflowtrend.sink.PeriodListener;
import com.elbenia.sflowtrend.sink.meta.FlowType;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Top Level Flow processing class.
 */
public class FlowMgr implements SampleListener, PeriodListener {
   private static final int BUILDER_CAPACITY = 250000;

   private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.flowmgr");
   
   private LocalServer host;
   private Cache agentCaches = new Cache();
   /**
    * One permit. endOfPeriod only tries for it without waiting, so a period that ends while
    * another consolidation runs is skipped and logged, not queued. lockConsolidation waits for it
    * instead.
    */
   private Semaphore consolidationLock = new Semaphore(1);
   private DataContext sink;
   private Sampler sampler;
   
   public FlowMgr(LocalServer host, DataContext cn) {
      this.host = host;
      this.sink = cn;
      sampler = new Sampler(cn, host);
   }
   
    static {
        Node.setTracking(false);
        Link.setTracking(false);
        Host.setTracking(false);
    }

    @Override
    public void removeAgent(Agent agent) {
        agentCaches.removeAgent(agent);
    }
        
   @Override
   public void registerFlowType(Agent agent, FlowKey key, FlowType type) {
       sink.registerFlowType(agent, key, type);
   }
   
   @Override
   public void addFlowSample(FlowKey key, Sample sample, Accumulator set, long timeSent) {
       if (LOG.isLoggable(Level.FINE)) {
           LOG.fine("FlowMgr.addSample(flow): " + key
                   + " adding:\n" + sample + "\n  Data: " + set + "\n");
        }
        // Cache normalizes flows and routes each sample to its agent's cache. The sink is passed
        // so interface addresses reach the data context as samples arrive, not only at
        // consolidation.
        agentCaches.addSample(sink, key, sample, set, timeSent); 
   }
   
   @Override
   public void addCounterSample(Agent agent, FlowKey key, List<CounterRecord> counters, Date start) {
       if (LOG.isLoggable(Level.FINE)) {
           LOG.fine("FlowMgr.addSample(counter):\n" + counters);
       }
       agentCaches.addCounters(sink, agent, key, counters, start);
   }

   @Override
   public void onOutOfMemory(OutOfMemoryError err) {
       host.onOutOfMemory(err);
   }

   /**
    * Perform a periodic consolidation of the current contents of the cache,
    * then have the host publish the timestamp.
    */
    @Override
    public void endOfPeriod(Date eop) {
        // Make sure only one consolidation thread runs at a time.
        // We don't do concurrent consolidation.
        if (consolidationLock.tryAcquire()) {
            LOG.finer("FlowMgr.endOfperiod: consolidation started");
            try {
                // Holds the Cache's agent-map lock for the whole run, so samples from an agent
                // with no cache yet wait until it finishes.
                agentCaches.consolidate(eop, sink);
            } finally {
                // Released in finally so an exception cannot block every later period. The
                // timestamp is published only when consolidation returns normally.
                consolidationLock.release();
            }
            host.publishTimestamp();
            LOG.finer("FlowMgr.endOfPeriod: consolidation complete\n");
        } else {
            Debugger.logWarning(LOG, "FlowMgr.endOfPeriod", ServerResource.consolidationInsufficientTime);
        }
    }

    /**
     * Takes the permit and keeps it, so later endOfPeriod calls skip consolidation while it is
     * held. If interrupted while waiting, it returns without the permit.
     */
    public synchronized void lockConsolidation() {
        try {
           consolidationLock.acquire();
        } catch (InterruptedException ie) {}
    }

    public StringBuilder describe(StringBuilder buf) {
        buf.append("FlowMgr {\n");
        agentCaches.describe(buf).append("}\n");
        return buf;
    }
    
    public String toString() {
        StringBuilder buf = new StringBuilder(BUILDER_CAPACITY);
        describe(buf);
        return buf.toString();
    }
}
