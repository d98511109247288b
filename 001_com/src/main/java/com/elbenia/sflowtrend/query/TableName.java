package com.elbenia.sflowtrend.query;

/**
 * The tables of the database; the names are also the names used in query specifications.
 */
public enum TableName {
    /**
     * Renaming a constant changes the table name that query specifications accept.
     */
    flows,
    counters,
    hostCounters,
    events,
    services,
    serviceCounters
}
