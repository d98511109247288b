package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.CounterSample;
import com.elbenia.sflowtrend.decode.FlowContext;
import com.elbenia.sflowtrend.decode.FlowData;
import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.agent.AgentAddress;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class CounterCache
 * 
 * Maintains one PerFlowCounters per agent address.
 * Calls the insert methods of the matching PerFlowCounters to insert data.
 *
 */
class CounterCache {
	private static final int INITIAL_CAPACITY = 250000;
	
	// Map<AgentAddress, PerFlowCounters> entries
	private Map<AgentAddress, PerFlowCounters> entries = new HashMap<>();
	
	/**
	 * Lookup and insert take the lock separately, so two threads missing the same agent can each
	 * create a PerFlowCounters and the later put replaces the earlier one.
	 */
	private PerFlowCounters getOrCreate(final AgentAddress collector) {
		PerFlowCounters pfc;
		synchronized (entries) {
			pfc = entries.get(collector);
		}
		if (pfc == null) {
			pfc = new PerFlowCounters(collector);
			synchronized (entries) {
				entries.put(collector, pfc);
			}
		}
		return pfc;
	}
	
	/**
	 *  Remove the entry for the specified AgentAddress from the cache.
	 * @param collector - the AgentAddress of the entry to be removed.
	 */
	public void remove(final AgentAddress collector) {
		synchronized (entries) {
			entries.remove(collector);
		}
	}
	
	/**
	 * Calls insertFlowRecord or insertFlow of the matching PerFlowCounters to insert data.
	 */
	void recordFlow(final Database database, final Address collector, final FlowContext context, final FlowData flowData, final long intervalMillis) {
		// A FlowRecord gets its egress computed first, then goes to insertFlowRecord, which takes
		// the database; any other context goes to insertFlow without one.
		if (context instanceof FlowRecord) {
			final FlowRecord flowRecord = (FlowRecord) context;
			flowRecord.computeEgress();
			final PerFlowCounters perFlowCounter = this.getOrCreate(context.getAgentAddress());
			perFlowCounter.insertFlowRecord(database, collector, flowRecord, flowData, intervalMillis);
			
		} else {
			final PerFlowCounters perFlowCounter = this.getOrCreate(context.getAgentAddress());
			perFlowCounter.insertFlow(collector, context, flowData, intervalMillis);
		}
	}
	
	/**
	 * Passes counter samples to the PerFlowCounters of the given agent.
	 * @param database - database to use for operation.
	 * @param agent - AgentAddress of PerFlowCounters set to be written.
	 * @param collector - address of the collector.
	 * @param samples - counter samples to be stored.
	 * @param now - current time.
	 */
	void recordCounters(final Database database, final AgentAddress agent, final Address collector, final List<CounterSample> samples, final Date now) {
		this.getOrCreate(agent).insertCounters(database, collector, samples, now);
	}
	
	/**
	 * Calls expire on every PerFlowCounters in the cache.
	 * @param rollbackTime - time passed on to each entry.
	 * @param database - database to use for operation.
	 */
	void expireEntries(final Date rollbackTime, final Database database) {
		// The lock is held for the whole pass, so no entry can be added or removed while expire
		// runs on each one.
		synchronized (entries) {
			for (final PerFlowCounters flowCache : entries.values()) {
				flowCache.expire(rollbackTime, database);
			}
		}
	}
	
	public StringBuilder appendTo(final StringBuilder sb) {
		synchronized (entries) {
			sb.append("Cache\n").append(entries).append('\n');
		}
		return sb;
	}

	@Override
	public String toString() {
		// The large initial capacity fits the text of every per-agent entry, which can be long.
		return appendTo(new StringBuilder(INITIAL_CAPACITY)).toString();
	}
}

// End of CounterCache.java
