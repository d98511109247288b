/*
 * Event carrying a server time as a Date and as text from LocalServer.formatDate, plus a second
 * text taken from the clock at construction. Its fields match ChartDataAvailableEvent, but it
 * travels under the type id EventsAvailable.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.Date;

public class ServerTimeEvent implements Event
{
  private static final String SERVER_TIME_PROPERTY = "serverTime";
  private static final String SERVER_ISO_TIME_PROPERTY = "serverISOTime";
  private static final String SERVER_REAL_TIME_PROPERTY = "serverRealTime";

  @JsonProperty(SERVER_TIME_PROPERTY)
  private Date serverTime;
  @JsonProperty(SERVER_ISO_TIME_PROPERTY)
  private String serverIsoTime;
  @JsonProperty(SERVER_REAL_TIME_PROPERTY)
  private String serverRealTime;

  @JsonCreator
  public ServerTimeEvent(@JsonProperty(SERVER_TIME_PROPERTY) Date serverTime) {
    this.serverTime = serverTime;
    this.serverIsoTime = LocalServer.formatDate(serverTime);
    serverRealTime = LocalServer.formatDate(new Date());
  }
}
