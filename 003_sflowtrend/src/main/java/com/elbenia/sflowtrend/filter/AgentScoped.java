package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.decode.address.AgentAddress;

/**
 * Implemented by filters that can be scoped to an agent.
 * getAgent() returns null when the filter is not limited to a single agent.
 */

public interface AgentScoped {
    /**
     * Null when the filter is not limited to a single agent.
     */
    AgentAddress getAgent();
    /**
     * The agent filters shown here all return -1.
     */
    long getLimit();
}
