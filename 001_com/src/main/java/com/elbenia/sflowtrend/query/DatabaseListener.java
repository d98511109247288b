package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;

/**
 * Told of changes to the agents held by the database.
 */
public interface DatabaseListener {

    /**
     * An agent was added to or removed from the database.
     */
    void onDatabaseEvent(DatabaseEvent event);

    /**
     * A sample was recorded for an agent.
     */
    void onSampleAdded(NetworkAddress agent, long timestamp, int sequenceNumber);

    /**
     * An agent's samples were dropped.
     */
    void onSampleRemoved(NetworkAddress agent);

    /**
     * The descriptor of one of an agent's data sources changed; old is the descriptor it replaced.
     */
    void onUpdate(NetworkAddress agent, Datasrc source, AbstractDatasrcDescriptor old, DataSources sources);
}
