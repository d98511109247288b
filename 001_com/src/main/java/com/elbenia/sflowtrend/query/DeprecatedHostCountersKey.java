package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

/**
 * The host counters key of the deprecated host description record, stored under its own class ID
 * in the host counters table; its layout is that of HostCountersKey.
 */
public class DeprecatedHostCountersKey extends HostCountersKey {
    private static final int CLASS_ID = 1;

    @Override
    public void validate(PersistentLoader<HostCountersKey> loader) throws IllegalClassIDException {
        // Registers this key with the loader under its own CLASS_ID.
        loader.register(this, CLASS_ID);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }
}
