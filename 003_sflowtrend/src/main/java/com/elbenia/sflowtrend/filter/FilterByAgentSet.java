/*
 * Restricts keys and agents to a set of agent addresses, where a null set accepts every agent.
 * matches looks up the key's agent attribute in the set and, for FlowRecord keys, also requires
 * isDstAllowed(); keys without an agent field never match. The filter is marked agent-scoped, but
 * getAgent returns null because the set names no single agent.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.FlowKey;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

import java.util.Set;

/**
 * Returns only flows and counter samples from particular agent(s)
 */

public class FilterByAgentSet<KeyType extends FlowKey,ValueType> extends AbstractAgentFilter<KeyType,ValueType> {

    private Set<AgentAddress> agents;

    public FilterByAgentSet(Set<AgentAddress> agents) {
        this.agents = agents;
        agentScoped = true;
    }

    @Override
    public boolean matches(KeyType key) {
        try {
            if (key instanceof FlowRecord) {
                // Example: with agents null, a FlowRecord matches exactly when isDstAllowed() is
                // true, and any other key always matches.
                return (agents == null ||
                    agents.contains(
                        key.getValue(Attribute2.agent)
                        )
                    ) &&
                    ((FlowRecord)key).isDstAllowed();
            }
            else return agents == null || agents.contains(
                key.getValue(Attribute2.agent)
                );
        }  catch (UnknownFieldException ex) {
           return false;
        }
    }

    @Override
    public boolean acceptsAgent(AgentAddress candidate) {
       return agents == null || agents.contains(candidate);
    }

    @Override
    public AgentAddress getAgent() {
        return null;
    }

    @Override
    public long getLimit() { return -1; }

    @Override
    public String toString() {
        return "FilterByAgentSet("+agents +')';
    }
}
