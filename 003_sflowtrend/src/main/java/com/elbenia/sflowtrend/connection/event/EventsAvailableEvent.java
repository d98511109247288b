/*
 * Event carrying a server timestamp read from "serverTime"; accept hands that Date to the
 * listener's onLastUpdate, while the formatted copy serves only the JSON form.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.config.ApiListener;

import java.util.Date;

public class EventsAvailableEvent implements ConnectionEvent {
    private static final String SERVER_TIME_KEY = "serverTime";
    private static final String SERVER_ISO_TIME_KEY = "serverISOTime";

    @JsonProperty(SERVER_TIME_KEY)
    private Date serverTime;

    @JsonProperty(SERVER_ISO_TIME_KEY)
    private String serverIsoTime;

    @JsonCreator
    public EventsAvailableEvent(@JsonProperty(SERVER_TIME_KEY) Date serverTime) {
        this.serverTime = serverTime;
        // formatDate runs at construction, so a null serverTime reaches it directly, and whatever
        // it returns is stored under "serverISOTime".
        this.serverIsoTime = LocalServer.formatDate(serverTime);
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onLastUpdate(serverTime);
    }
}
