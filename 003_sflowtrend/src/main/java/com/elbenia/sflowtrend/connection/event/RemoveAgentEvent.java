/*
 * Event naming one agent by its NetworkAddress, read from "agent"; accept passes that address to
 * the listener's onAgentRemoved.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;
import com.elbenia.sflowtrend.address.NetworkAddress;

public class RemoveAgentEvent implements ConnectionEvent {
    private static final String AGENT_KEY = "agent";

    @JsonProperty(AGENT_KEY)
    private NetworkAddress agent;

    @JsonCreator
    public RemoveAgentEvent(@JsonProperty(AGENT_KEY) NetworkAddress agent) {
        // Unlike the AgentInfo carried by AgentChangedEvent, only the address is available here.
        this.agent = agent;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onAgentRemoved(agent);
    }
}
