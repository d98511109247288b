/*
 * Event read from JSON with an "agent" member holding AgentInfo; dispatching it through accept
 * hands that agent to the listener's onAgentChanged.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.ApiListener;

public class AgentChangedEvent implements ConnectionEvent {
    private static final String AGENT_KEY = "agent";

    @JsonProperty(AGENT_KEY)
    private AgentInfo agent;

    @JsonCreator
    public AgentChangedEvent(@JsonProperty(AGENT_KEY) AgentInfo agent) {
        // A JSON event without an "agent" member leaves this null, and it is passed on as is.
        this.agent = agent;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onAgentChanged(agent);
    }
}
