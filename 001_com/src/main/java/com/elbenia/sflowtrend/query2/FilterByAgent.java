/*
 * Restricts keys to one sFlow agent: matches reads each key's agent field and compares it with the
 * stored address, while matchesAgent lets callers test an agent directly without a key.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.records.FlowRecord;

public class FilterByAgent<KeyType extends ValueSource, ValueType> extends BaseFilter<KeyType, ValueType> {
	private NetworkAddress agent;
	
	public FilterByAgent(NetworkAddress agent) {
		super();
		this.agent = agent;
		// Marks this as an agent-level filter, as reported by isAgentLevel.
		agentLevel = true;
	}

	@Override
	public boolean matches(KeyType key) {
		try {
            // Flow records must also have a valid destination.
            if(key instanceof FlowRecord) {
                return ((FlowRecord) key).readValue(SFlowField.agent).equals(agent) && ((FlowRecord) key).isDstValid();
            }
            else {
                return key.readValue(SFlowField.agent).equals(agent);
            }
		}
		catch (QueryUnknownFieldException e) {
			// A key without an agent field cannot belong to this agent, so it is rejected rather
			// than failing the query.
			return false;
		}
	}
	
	@Override
	public boolean matchesAgent(NetworkAddress agent) {
		return agent.equals(this.agent);
	}

	@Override
	public NetworkAddress getAgent() {
		return agent;
	}

	@Override
	public long getInterval() {
		// -1 means no interval restriction, as Filterable defines it.
		return -1L;
	}

	@Override
	public String toString() {
		return FilterByAgent.class.getSimpleName() + "(" + agent + ")";
	}

}
