/*
 * Maps source addresses seen in flows to the interface they came from, over a fixed time range.
 * The builder runs two passes over the flow table: first each filtered network address is mapped
 * to a MAC address. Then each MAC, whether filtered directly or picked in the first pass, is
 * mapped to an interface. In each pass, a key seen with several values keeps the value that is
 * counted least across the range. Once built, resolveSource chains both maps and toInterface uses
 * only the first.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.database.query.function.CountFunction;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgentInterfaceMap {
	
	private Map<NetworkAddress, HardwareAddress> agentInterfaces;
	private Map<HardwareAddress, AgentInterface> interfaceSources;
	
	/**
	 * All querying happens here, so query errors propagate from the constructor and no partly
	 * built map is handed out.
	 */
	AgentInterfaceMap(AggregatorSpec context, Set<AbstractAddress> filterKeys, Date startTime, Date endTime)
			throws QueryException, QueryUnknownFieldException {
		InterfaceMapBuilder builder = new InterfaceMapBuilder(context, filterKeys, startTime, endTime);
		agentInterfaces = builder.getAgentInterfaces();
		interfaceSources = builder.getInterfaceSources();
	}
	
	/**
	 * A MAC is looked up directly; any other address is first translated through the
	 * address-to-MAC map, and that result is looked up in turn.
	 */
	public AgentInterface resolveSource(AbstractAddress origin) {
		if (origin instanceof HardwareAddress) {
			return interfaceSources.get(origin);
		} else {
			return interfaceSources.get(agentInterfaces.get(origin));
		}
	}
	
	/**
	 * MAC addresses pass through unchanged; others use the first-pass mapping, giving null when
	 * none was recorded.
	 */
	public HardwareAddress toInterface(AbstractAddress origin) {
		if (origin instanceof HardwareAddress) {
			return (HardwareAddress) origin;
		} else {
			return agentInterfaces.get(origin);
		}
	}

	private static class InterfaceMapBuilder {
		
		private AggregatorSpec context;
		private Date start;
		private Date end;
		
		private Map<NetworkAddress, HardwareAddress> agentInterfaces;
		private Map<HardwareAddress, AgentInterface> interfaceSources;
		
		InterfaceMapBuilder(AggregatorSpec context, Set<AbstractAddress> filterKeys, Date startTime, Date endTime)
				throws QueryException, QueryUnknownFieldException {
			this.context = context;
			this.start = startTime;
			this.end = endTime;
			
			// Filter keys are split by type and pre-entered with null values, so each appears in
			// its map even if no flow matches it.
			agentInterfaces = new HashMap<NetworkAddress, HardwareAddress>(filterKeys.size());
			interfaceSources = new HashMap<HardwareAddress, AgentInterface>(filterKeys.size());
			
			for (AbstractAddress target : filterKeys) {
				if (target instanceof NetworkAddress) {
					agentInterfaces.put((NetworkAddress) target, null);
				} else if (target instanceof HardwareAddress) {
					interfaceSources.put((HardwareAddress) target, null);
				}
			}
			
			// First pass: source IP address to source MAC.
			mapLowestValues(SFlowField.srcIPAddr, SFlowField.srcMACAddr, agentInterfaces);
			
			// MACs chosen in the first pass join the second pass's keys, so an address can be
			// followed through to an interface.
			for (HardwareAddress suspectInterface : agentInterfaces.values()) {
				interfaceSources.put(suspectInterface, null);
			}
			
			// Second pass: source MAC to source interface.
			mapLowestValues(SFlowField.srcMACAddr, SFlowField.srcInterface, interfaceSources);
		}
		
		/**
		 * For each key, picks the value seen with it that occurs least often overall.
		 */
		private <KeyType extends AbstractAddress, ValueType> void mapLowestValues(SFlowField keyField, SFlowField valueField, Map<KeyType, ValueType> values)
				throws QueryException, QueryUnknownFieldException {
			Map<KeyType, Set<Object>> potentialValues = new HashMap<KeyType, Set<Object>>();
			Set<Object> allValues = new HashSet<Object>();
			
			// Collects, for each key, every distinct value seen with it in rows whose keyField is
			// among the map's current keys. Keys that produce no rows never enter potentialValues
			// and keep their pre-entered value.
			QueryResults addressToMac = runQuery(new FilterByFieldInValues(values.keySet(), keyField), keyField, valueField);
			for (QueryResults.Row result : addressToMac) {
				@SuppressWarnings("unchecked")
				KeyType key = (KeyType) result.getObject(keyField);
				Object value = result.getObject(valueField);
				
				Set<Object> choices = potentialValues.get(key);
				if (choices == null) {
					choices = new HashSet<Object>();
					potentialValues.put(key, choices);
				}
				
				choices.add(value);
				allValues.add(value);
			}
			
			Map<Object, Long> lowestValues = new HashMap<Object, Long>();
			CountFunction count = new CountFunction(null, keyField);
			// Counts keyField for each candidate value over the same range. For example, if
			// address A appeared with MAC m1 (count 5) and m2 (count 1), A maps to m2. The strict
			// less-than keeps the first of equally counted values met in set iteration order.
			QueryResults countResults = runQuery(new FilterByFieldInValues(allValues, valueField), valueField, count);
			for (QueryResults.Row result : countResults) {
				lowestValues.put(result.getObject(valueField), ((Number) result.getObject(count)).longValue());
			}

			for (Map.Entry<KeyType, Set<Object>> input : potentialValues.entrySet()) {
				Object bestChoice = null;
				long bestCount = Long.MAX_VALUE;
				
				for (Object choice : input.getValue()) {
					long choiceCount = lowestValues.get(choice);
					if (choiceCount < bestCount) {
						bestChoice = choice;
						bestCount = choiceCount;
					}
				}
				
				values.put(input.getKey(), (ValueType) bestChoice);
			}
		}
		
		private QueryResults runQuery(FilterByFieldInValues filter, MetricDimension... dimensions)
				throws QueryException {
			// Groups by the given dimensions; the same filter goes to both the select and the
			// query.
			Select query = new Select(context, filter, null, false, dimensions);
			
			// The query spans the whole time range.
			long elapsedMillis = end.getTime() - start.getTime();
		
			return new Query<>(context.getFlowTable(),
					start, end, elapsedMillis,
					ReportFields.Aggregation.none, null, filter,
					query, null, 0, false, false, null, null).execute(0, 0).build();
		}

		final Map<NetworkAddress, HardwareAddress> getAgentInterfaces() {
			return agentInterfaces;
		}

		final Map<HardwareAddress, AgentInterface> getInterfaceSources() {
			return interfaceSources;
		}
	}

}
