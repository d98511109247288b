/*
 * Joins two filters with AND for every match test. It counts as dynamic or agent-level when either
 * part is.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Compound filter. Records are only selected if they match both sub-filters.
 *
 */
public class CompositeFilter<KeyType, ValueType> extends AbstractFilter<KeyType, ValueType> {
	
	private AbstractFilter<KeyType, ValueType> first;
	private AbstractFilter<KeyType, ValueType> second;
	private boolean indexed = false;

	/**
	 * Combines two filters into one.
	 * 
	 * @param first
	 * @param second
	 */
	public CompositeFilter(AbstractFilter<KeyType, ValueType> first, AbstractFilter<KeyType, ValueType> second) {
		this.first = first;
		this.second = second;
		
		// If either of the wrappers are dynamic, then this must be.
		indexed = first.isDynamic() || second.isDynamic();
		// agentLevel is inherited from AbstractFilter. Both flags are copied from the parts once,
		// at construction.
		agentLevel = first.isAgentLevel() || second.isAgentLevel();
	}

	@Override
	public final boolean matchesWithValue(KeyType key, ValueType value) throws QueryException {
		// Each test short-circuits, so second is not consulted once first rejects; putting the
		// more selective filter first saves calls.
		if (!first.matchesWithValue(key, value)) {
			return false;
		}
		
		return second.matchesWithValue(key, value);
	}
	
	@Override
	public final boolean matches(KeyType key) throws QueryException {
		if (!first.matches(key)) {
			return false;
		}
		
		return second.matches(key);
	}

	@Override
	public boolean matchesWithFlag(KeyType key, ValueType flag, boolean value) throws QueryException {
		if (!first.matchesWithFlag(key, flag, value)) {
			return false;
		}
		
		return second.matchesWithFlag(key, flag, value);
	}

	@Override
	public boolean matchesAgent(NetworkAddress agent) {
		if (!first.matchesAgent(agent)) {
			return false;
		}
		
		return second.matchesAgent(agent);
	}

	@Override
	public boolean matchesAgentAt(NetworkAddress agent, long ifIndex) {
		if (!first.matchesAgentAt(agent, ifIndex)) {
			return false;
		}
		
		return second.matchesAgentAt(agent, ifIndex);
	}

	@Override
	public boolean isDynamic() {
		// Returns the flag cached at construction rather than asking the parts again.
		return indexed;
	}
	
}
