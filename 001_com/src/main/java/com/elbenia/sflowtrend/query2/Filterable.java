package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 *
 * Implemented by objects that can be filtered by agent and interval.
 */
public interface Filterable {

    /**
     * Get the agent limit. Agent filters implement this.
     *
     * @return the agent limit, or null if there isn't one
     */
    NetworkAddress getAgent();

    /**
     * Gets the interval restriction.
     *
     * @return the interval, or -1 if there is no interval restriction
     */
    long getInterval();
}
