/*
 * Event with no payload; the constructor exists so Jackson can create it, and accept calls the
 * listener's onDisconnect.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.elbenia.sflowtrend.config.ApiListener;

public class NotificationAvailableEvent implements ConnectionEvent {
    @JsonCreator
    public NotificationAvailableEvent() {
        // empty
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onDisconnect();
    }
}
