/*
 * Matches records whose agent field equals one agent address and whose datasource field equals one
 * Datasrc, and limits agent checks to that same address regardless of time.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.records.Datasrc;

/**
 * Filter that matches records of one datasource on one agent.
 *
 * @param <KeyType> Key type of filter parameter
 * @param <ValueType> Value type of filter parameter
 */
public class FilterByDatasrc<KeyType extends ValueSource, ValueType> extends BaseFilter<KeyType, ValueType> {
    private NetworkAddress agent;
    private Datasrc datasource;

    public FilterByDatasrc(NetworkAddress agent, Datasrc datasource) {
        this.agent = agent;
        this.datasource = datasource;
        agentLevel = true;
    }


    @Override
    public boolean matches(KeyType key) {
        try {
            // The agent test runs first, so the datasource field is read only for the right agent;
            // a key lacking either field does not match.
            return key.readValue(SFlowField.agent).equals(agent) &&
                    key.readValue(SFlowField.datasource).equals(datasource);
        } catch (QueryUnknownFieldException e) {
            return false;
        }
    }

    @Override
    public boolean matchesAgent(NetworkAddress agentAddress) {
        return agentAddress.equals(agent);
    }

    @Override
    public boolean matchesAgentAt(NetworkAddress agentAddress, long timestamp) {
        // The timestamp is not consulted, so the answer is the same as matchesAgent at any time.
        return agentAddress.equals(agent);
    }

    @Override
    public NetworkAddress getAgent() {
        return agent;
    }

    @Override
    public long getInterval() {
        // A fixed -1, independent of the agent and datasource.
        return -1;
    }

    @Override
    public String toString() {
        return "FilterByDatasrc(" + agent + ">" + datasource + ")";
    }
}
