/*
 * Event with no fields, created by Jackson through the empty constructor; accept calls the
 * listener's onReportClosed.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.elbenia.sflowtrend.config.ApiListener;

public class SubnetsChangedEvent implements ConnectionEvent {
    @JsonCreator
    public SubnetsChangedEvent() {
        //empty
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onReportClosed();
    }
}
