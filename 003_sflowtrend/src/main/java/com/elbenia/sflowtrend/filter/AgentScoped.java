package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Implemented by filters that can be scoped to an agent.
 * getAgent() returns null when the filter is not limited to a single agent.
 */

public interface AgentScoped {
    /**
     * Null when the filter is not limited to a single agent.
     */
    NetworkAddress getAgent();
    /**
     * The agent filters shown here all return -1.
     */
    long getLimit();
}
