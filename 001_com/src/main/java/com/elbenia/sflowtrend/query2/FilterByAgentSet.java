/*
 * Restricts keys to a set of sFlow agents by checking each key's agent field against the set; a
 * null set accepts every agent, though flow records must still have a valid destination.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.records.FlowRecord;

import java.util.Set;

public class FilterByAgentSet<KeyType extends ValueSource, ValueType> extends BaseFilter<KeyType, ValueType> {
	private Set<NetworkAddress> agents;

	public FilterByAgentSet(Set<NetworkAddress> agents) {
		super();
		this.agents = agents;
		agentLevel = true;
	}

    @Override
	public boolean matches(KeyType key) {
		try {
            // Flow records pass only with a valid destination as well as an accepted agent.
            if(key instanceof FlowRecord) {
                return (agents == null || agents.contains(key.readValue(SFlowField.agent)))
                        && ((FlowRecord)key).isDstValid();
            }
            else {
                return agents == null || agents.contains(key.readValue(SFlowField.agent));
            }
		}
		catch (QueryUnknownFieldException e) {
			return false;
		}
    }

	@Override
	public boolean matchesAgent(NetworkAddress agent) {
		return (agents == null || agents.contains(agent));
    }

	@Override
	public NetworkAddress getAgent() {
		// There is no single agent limit to report, so null is returned even though the filter is
		// agent-level.
		return null;
	}

    @Override
	public long getInterval() {
        return -1L;
	}

	@Override
	public String toString() {
		return "FilterByAgentSet(" + agents + ")";
	}

}
