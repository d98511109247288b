/*
 * Payload-free event that Jackson builds through the empty constructor; dispatching it calls the
 * listener's onRefreshDone.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.elbenia.sflowtrend.config.ApiListener;

public class OutOfMemoryEvent implements ConnectionEvent {
    @JsonCreator
    public OutOfMemoryEvent() {
        // empty
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onRefreshDone();
    }
}
