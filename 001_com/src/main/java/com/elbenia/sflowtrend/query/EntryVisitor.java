package com.elbenia.sflowtrend.query;

/**
 * Sees each entry added to a table, then a flush once the minute's entries are all in.
 */
public interface EntryVisitor<KeyType, ValueType> {

    /**
     * Called once for each entry, with the minute the entry belongs to.
     */
    void accept(MinuteDate timestamp, KeyType key, ValueType value);

    /**
     * Called after the minute's last entry.
     */
    void flush();
}
