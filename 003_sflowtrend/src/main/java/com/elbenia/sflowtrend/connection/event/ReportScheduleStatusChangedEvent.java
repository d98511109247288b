package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;

import java.util.UUID;

/**
 * A scheduled report changed state on the server. The server's update stream carries it; the
 * desktop shows no report schedules, so it reads the event and has nothing to update.
 */
public class ReportScheduleStatusChangedEvent implements ConnectionEvent {

    @JsonProperty("uuid")
    private UUID uuid;

    @JsonCreator
    public ReportScheduleStatusChangedEvent(@JsonProperty("uuid") UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Calls nothing on the listener, so receiving this event changes no client state.
     */
    @Override
    public void accept(ApiListener listener) {
    }
}
