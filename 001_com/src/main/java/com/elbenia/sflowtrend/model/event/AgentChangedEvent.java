/*
 * Event carrying the changed agent's info under "agent", written with type id AgentChanged as
 * declared on Event.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.api.model.AgentInfo;

public class AgentChangedEvent implements Event
{
  private static final String AGENT_PROPERTY = "agent";

  @JsonProperty(AGENT_PROPERTY)
  private AgentInfo agent;

  @JsonCreator
  public AgentChangedEvent(@JsonProperty(AGENT_PROPERTY) AgentInfo agent) {
    this.agent = agent;
  }
}
