/*
 * Carries one change to the database's agent set: the agent's address and whether it was added
 * (true) or removed (false), both fixed at construction.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * An agent added to or removed from the database.
 */
public class DatabaseEvent {
    private final NetworkAddress location;
    private final boolean added;

    public DatabaseEvent(NetworkAddress location, boolean added) {
        this.location = location;
        this.added = added;
    }

    public NetworkAddress getLocation() {
        return location;
    }

    public boolean isAdded() {
        return added;
    }
}
