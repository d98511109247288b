/*
 * Event pairing an agent's network address with its new state under "agent" and "state"; Jackson
 * builds it through the annotated constructor, and only the state has a getter.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentState;

public class AgentStateChangedEvent implements Event
{
  private static final String AGENT_PROPERTY = "agent";
  private static final String STATE_PROPERTY = "state";

  @JsonProperty(AGENT_PROPERTY)
  private NetworkAddress agent;
  @JsonProperty(STATE_PROPERTY)
  private AgentState state;

  @JsonCreator
  public AgentStateChangedEvent(@JsonProperty(AGENT_PROPERTY) NetworkAddress agent, @JsonProperty(STATE_PROPERTY) AgentState state) {
    this.agent = agent;
    this.state = state;
  }

  public AgentState getState() {
    return state;
  }
}
