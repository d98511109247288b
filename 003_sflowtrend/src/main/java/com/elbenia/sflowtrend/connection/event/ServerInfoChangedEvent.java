/*
 * Event wrapping a ServerInfo object read from the "serverInfo" member; accept delivers it as is
 * to the listener's onServerInfo.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;
import com.elbenia.sflowtrend.config.ServerInfo;

public class ServerInfoChangedEvent implements ConnectionEvent {
    private static final String SERVER_INFO_KEY = "serverInfo";

    @JsonProperty(SERVER_INFO_KEY)
    private ServerInfo serverInfo;

    @JsonCreator
    public ServerInfoChangedEvent(@JsonProperty(SERVER_INFO_KEY) ServerInfo serverInfo) {
        // The object is kept by reference, so the listener receives the same instance the event
        // holds.
        this.serverInfo = serverInfo;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onServerInfo(serverInfo);
    }
}
