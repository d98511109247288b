/*
 * Restricts keys and agents to one agent address. matches compares a key's agent attribute with
 * that address and, for FlowRecord keys, also requires isDstAllowed(). The constructor marks the
 * filter agent-scoped, and getAgent exposes the address.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.FlowKey;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

/**
 * Returns only flows and counter samples from a particular agent
 */

public class FilterByAgent<KeyType extends FlowKey,ValueType> extends AbstractAgentFilter<KeyType,ValueType> {

    private AgentAddress agent;

    public FilterByAgent(AgentAddress agent) {
        this.agent = agent;
        agentScoped = true;
    }

    @Override
    public boolean matches(KeyType key) {
        try {
            if (key instanceof FlowRecord) {
                FlowRecord record = (FlowRecord) key;
                return record.getValue(Attribute2.agent).equals(agent) && record.isDstAllowed();
            } else return key.getValue(Attribute2.agent).equals(agent);
        } catch (UnknownFieldException ex) {
           // A key lacking the agent field counts as no match rather than an error.
           return false;
        }
    }

    @Override
    public boolean acceptsAgent(AgentAddress candidate) {
        // Uses the same equality test as matches, so agent selection and key selection agree.
        return candidate.equals(agent);
    }
    @Override
    public AgentAddress getAgent() {
        return agent;

    }

    @Override
    public long getLimit() {
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FilterByAgent(").append(agent).append(')');
        return sb.toString();
    }
}
