package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A stored key that applies a query filter while it is read, so that entries the filter rejects
 * need not be loaded.
 */
public interface KeyLoader<KeyType> extends BinaryValue<KeyType> {

    /**
     * Reads a key, or returns null when the filter rejects it.
     */
    <ValueType> KeyType loadFiltered(ByteBuffer buffer, int classID, AbstractFilter<KeyType, ValueType> filter,
            PersistentLoader<KeyType> loader) throws BufferUnderflowException, IllegalClassIDException;
}
