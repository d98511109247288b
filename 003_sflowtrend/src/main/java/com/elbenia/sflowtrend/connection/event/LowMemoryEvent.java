/*
 * Event with two long memory figures read from "memoryUsed" and "memoryFree"; accept passes them,
 * used first and free second, to the listener's onRange.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;

public class LowMemoryEvent implements ConnectionEvent {
    private static final String MEMORY_USED_KEY = "memoryUsed";
    private static final String MEMORY_FREE_KEY = "memoryFree";

    @JsonProperty(MEMORY_USED_KEY)
    private long memoryUsed;

    @JsonProperty(MEMORY_FREE_KEY)
    private long memoryFree;

    @JsonCreator
    public LowMemoryEvent(@JsonProperty(MEMORY_USED_KEY) long memoryUsed, @JsonProperty(MEMORY_FREE_KEY) long memoryFree) {
        this.memoryUsed = memoryUsed;
        this.memoryFree = memoryFree;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onRange(memoryUsed, memoryFree);
    }
}
