/*
 * Collects flow records from several agents, keeping for each MAC pair a frame count per reporting
 * agent, and turns those counts into scaling rates when a period table is built. updateTrafficData
 * fills the pair map as records arrive. createTablePeriod sets each accumulator's rate from its
 * MAC pair, merges the accumulators by key, rescales them by IP pair and hands the result to a
 * plain Collector. MAC rates must be computed before IP rates, because computing them fills the
 * peak map that the IP step reads. resetPeriod clears both maps and restores the field sets for
 * the next period.
 */
package com.elbenia.sflowtrend.database;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.decode.values.AgentAddress;
import com.elbenia.sflowtrend.decode.values.AgentComponent;
import com.elbenia.sflowtrend.database.filter.Query;
import com.elbenia.sflowtrend.filter.QueryException;
import com.elbenia.sflowtrend.filter.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides a data structure for accumulating the traffic data (pair matrix
 * data) from multiple agents under filter and group keys. The composite of
 * data from all agents is used to scale the accumulated values.
 */
public class MultiAgentQueryCache extends Collector {
	private static final Set<Attribute2> macFields =
			Attribute2.setOf(Attribute2.srcMACAddr, Attribute2.destMACAddr);
	private static final Set<Attribute2> ipFields =
			Attribute2.setOf(Attribute2.srcIPAddr, Attribute2.destIPAddr);
	/**
	 * Largest single-agent frame count for each MAC pair, written by computeMacPairRate and read
	 * by computeIpPairRate.
	 */
	private Map<Pair<AgentComponent,AgentComponent>, Long> pairPeakTraffic =
			new HashMap<Pair<AgentComponent,AgentComponent>, Long>();
	private PairTrafficMap pairTraffic = new PairTrafficMap();
	private Map<FlowKey, Integer> agentIds;
	
	/**
	 * Passes false and null to the base Collector; agentIds is kept only for the Collector that
	 * createTablePeriod builds.
	 */
	MultiAgentQueryCache(Query<?,?> query, TimeMinute start, Map<FlowKey, Integer> agentIds) {
		super(query, start, false, null);
		this.agentIds = agentIds;
		
		registerFieldSets();
	}
	
	private void registerFieldSets() {
		Select select = query.newSelect();
		select.addFields(macFields);
		select.addFields(ipFields);
	}

	/**
	 * Process an entry into the traffic pairs data structure.
	 * @param key
	 * @param value
	 */
	public void updateTrafficData(FlowKey key, Metric value) {
		try {
			AgentComponent src = (AgentComponent)key.getField(Attribute2.srcMACAddr);
			AgentComponent dest = (AgentComponent)key.getField(Attribute2.destMACAddr);
			AgentAddress srcIP = (AgentAddress)key.getField(Attribute2.srcIPAddr);
			AgentAddress destIP = (AgentAddress)key.getField(Attribute2.destIPAddr);
			AgentAddress agent = (AgentAddress)key.getField(Attribute2.agent);
			// The frame count is added under the reporting agent, so pairTraffic ends up with a
			// separate total from each agent for every MAC pair.
			long ttl = value.getValue(CounterType.framesTotal, key);
			
			pairTraffic.registerPair(src, dest, srcIP, destIP);
			pairTraffic.addTraffic(agent, src, dest, ttl);
		} catch (UnknownFieldException e) {
			// A record missing any of these fields is reported and left out of the pair traffic.
			Debugger.reportInternalError("MultiAgentQueryCache.updateTrafficData", e);
		}
	}
	
	/**
	 * Generate a result.  Records are combined over the MAC fields and then
	 * over the IP fields, with the rates set from the pair traffic.
	 */
	@Override
	TopNResultTable<FlowKey> createTablePeriod(TimeMinute temp) throws QueryException {
		try {
			Select select = query.newSelect();
			Map<FlowKey, Accumulator> translated = new HashMap<FlowKey, Accumulator>();
			// The MAC field set is removed before merging and the IP set before the final
			// Collector, in that order; resetPeriod adds both sets back.
			select.removeFields(macFields);
			for (Map.Entry<FlowKey, Accumulator> entry : accumulators.entrySet()) {
				FlowKey key = entry.getKey();
				// Set the rate from the MAC pair traffic
				Accumulator value = entry.getValue();
				AgentComponent src = (AgentComponent) key.getField(Attribute2.srcMACAddr);
				AgentComponent dest = (AgentComponent) key.getField(Attribute2.destMACAddr);
				value.setRate(computeMacPairRate(src, dest));
				
				// Combine records over MAC fields
				Accumulator old = translated.get(key);
				if (old == null) {
					translated.put(key, value);
				} else {
					old.accumulate(value);
				}
			}
			select.removeFields(ipFields);
			Collector collector = new Collector(query, getStart(), true, agentIds);
			for (Map.Entry<FlowKey, Accumulator> entry : translated.entrySet()) {
				FlowKey key = entry.getKey();
				// Set the rate from the IP pair traffic
				Accumulator value = entry.getValue();
				AgentAddress srcIP = (AgentAddress) key.getField(Attribute2.srcIPAddr);
				AgentAddress destIP = (AgentAddress) key.getField(Attribute2.destIPAddr);
				// A key without both IP addresses keeps the MAC pair rate set in the first loop.
				if (srcIP != null && destIP != null) {
					value.setRate(computeIpPairRate(srcIP, destIP));
				}
				collector.addAccumulator(key, value);
			}
			// The Collector built with true and agentIds produces the table from the rescaled
			// accumulators.
			return collector.createTablePeriod(temp);
		} catch (UnknownFieldException e) {
			// A missing required field becomes a QueryException that names that field.
			throw new QueryException("MultiAgentQueryCache.createTablePeriod", 
					ServerResource.queryRequiredFieldMissing, e.getField().getName());
		}
	}
	
	/**
	 * The rate is the sum of all agents' frame counts divided by the busiest agent's count. For
	 * example, agents seeing 100, 80 and 100 frames give 280/100 = 2.8, and 100 is stored as the
	 * pair's peak.
	 */
	private double computeMacPairRate(AgentComponent src, AgentComponent dest) {
		Map<AgentComponent, Long> pairTraffic = this.pairTraffic.getTraffic(src, dest);
		long maxTraffic = 0;
		long totalTraffic = 0;
		
		for (Map.Entry<AgentComponent, Long> traffic : pairTraffic.entrySet()) {
			maxTraffic = Math.max(maxTraffic, traffic.getValue());
			totalTraffic += traffic.getValue();
		}
		pairPeakTraffic.put(new Pair<AgentComponent, AgentComponent>(src, dest), 
				Long.valueOf(maxTraffic));
		return ((double)totalTraffic) / maxTraffic;
	}
	
	/**
	 * Sums the peak of every MAC pair registered between the two IP addresses and divides by the
	 * largest of those peaks. For example, peaks of 100 and 50 give 150/100 = 1.5.
	 */
	private double computeIpPairRate(AgentAddress src, AgentAddress dest) {
		long maxTraffic = 0;
		long totalTraffic = 0;
		
		for (Pair<AgentComponent,AgentComponent> pair : 
				pairTraffic.getPairs(src, dest)) {
			Long pairMax = pairPeakTraffic.get(pair);
			// A pair whose MAC rate was never computed falls back to the maximum of its per-agent
			// traffic.
			if (pairMax == null) {
				pairMax = Collections.max(pairTraffic.getTraffic(
						pair.getFirst(), pair.getSecond()).values());
			}
			maxTraffic = Math.max(maxTraffic, pairMax);
			totalTraffic += pairMax;
		}
		return ((double)totalTraffic) / maxTraffic;
	}
	
	@Override
	void resetPeriod(TimeMinute size) {
		super.resetPeriod(size);
		// A fresh pair map and cleared peaks keep one period's traffic out of the next, and
		// re-registering restores the field sets that createTablePeriod removed.
		pairTraffic = new PairTrafficMap();
		pairPeakTraffic.clear();
		registerFieldSets();
	}
}
