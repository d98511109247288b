/*
 * Event carrying the network address of one agent under "agent", written with type id RemoveAgent;
 * the creator stores it unchanged.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.NetworkAddress;

public class RemoveAgentEvent implements Event
{
  private static final String AGENT_PROPERTY = "agent";

  @JsonProperty(AGENT_PROPERTY)
  private NetworkAddress agent;

  @JsonCreator
  public RemoveAgentEvent(@JsonProperty(AGENT_PROPERTY) NetworkAddress agent) {
    this.agent = agent;
  }
}
