/*
 * Event pairing an agent's network address with an AgentState, built by Jackson from "agent" and
 * "state"; accept passes both to onAgentStateChanged, and getState lets callers read the state
 * without a listener.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.config.ApiListener;
import com.elbenia.sflowtrend.address.NetworkAddress;

public class AgentStateChangedEvent implements ConnectionEvent {
    private static final String AGENT_KEY = "agent";
    private static final String STATE_KEY = "state";

    @JsonProperty(AGENT_KEY)
    private NetworkAddress agent;

    @JsonProperty(STATE_KEY)
    private AgentState state;

    @JsonCreator
    public AgentStateChangedEvent(@JsonProperty(AGENT_KEY) NetworkAddress agent, @JsonProperty(STATE_KEY) AgentState state) {
        this.agent = agent;
        this.state = state;
    }

    /**
     * Only the state is exposed; the address is reachable solely through accept.
     */
    public AgentState getState() {
        return state;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onAgentStateChanged(agent, state);
    }
}
