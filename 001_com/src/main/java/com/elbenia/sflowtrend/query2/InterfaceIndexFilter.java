package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.records.FlowRecord;
import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * 
 * Filters flows based on the interface index.
 *
 */
public class InterfaceIndexFilter<KeyType extends ValueSource, ValueType> extends BaseFilter<KeyType, ValueType> {

	/**
	 * Agent on which the interface is located.
	 * 
	 */
	private NetworkAddress agent;
	
	/**
	 * ifIndex value.
	 * 
	 */
	private long ifIndex;

	private final boolean wildcardIndex;
	
	/**
	 * Construct an interface filter for the specified agent and the specified
	 * interface.
	 * 
	 * @param agent address of the agent
	 * @param ifIndex  SNMP ifIndex for the interface
	 */
	public InterfaceIndexFilter(NetworkAddress agent, long ifIndex) {
		this.agent = agent;
		this.ifIndex = ifIndex;
		this.agentLevel = true;
		// With ifIndex 0 or 1073741823, a record matches by ifIndex even when the source or
		// destination validity flag is false.
		this.wildcardIndex = ifIndex == 0 || ifIndex == 1073741823L;
	}

	@Override
	public boolean matches(KeyType key) {
		try {
			if (key instanceof FlowRecord) {
				// Handle cases where ifIndex is invalid...
				FlowRecord record = (FlowRecord) key;
				// A flow matches on the agent plus either the source or the destination interface.
				// A side only counts if its index is marked valid, unless the ifIndex is a
				// wildcard.
				return record.readValue(SFlowField.agent).equals(agent) &&
						(record.getSrcIfIndex() == ifIndex && (record.isSrcValid() || wildcardIndex)||
							record.matchesDstIfIndex (ifIndex)&& (record.isDstValid() || wildcardIndex));
			}
			
			// Other record kinds compare the ifIndex field by equals, so the stored value must box
			// to Long for a match.
			return key.readValue(SFlowField.agent).equals(agent) &&
					(key.readValue(SFlowField.ifIndex).equals(ifIndex));
		} catch (QueryUnknownFieldException ignore) {
			return false;
		}
	}
	
	@Override
	public boolean matchesAgent(NetworkAddress forAgent) {
		return forAgent.equals(agent);
	}

	@Override
	public boolean matchesAgentAt(NetworkAddress forAgent, long ifIndex) {
		return forAgent.equals(agent) && ifIndex == this.ifIndex;
	}

	@Override
	public NetworkAddress getAgent() {
		return agent;
	}

	/**
	 * Returns the ifIndex, not a time interval.
	 */
	@Override
	public long getInterval() {
		return ifIndex;
	}
	
	@Override
	public String toString() {
		return "FilterByIfIndex(" + agent + ">" + ifIndex + ")";
	}	

}
