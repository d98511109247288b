/*
 * Event carrying a ServerInfo object under "serverInfo", written with type id ServerInfoChanged;
 * the creator keeps the reference it is given.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.api.model.ServerInfo;

public class ServerInfoChangedEvent implements Event
{
  private static final String SERVER_INFO_PROPERTY = "serverInfo";

  @JsonProperty(SERVER_INFO_PROPERTY)
  private ServerInfo serverInfo;

  @JsonCreator
  public ServerInfoChangedEvent(@JsonProperty(SERVER_INFO_PROPERTY) ServerInfo serverInfo) {
    this.serverInfo = serverInfo;
  }
}
