/*
 * Event reporting that chart data is available for a server time, carrying that time both as a
 * Date and as a string from LocalServer.formatDate.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.Date;

public class ChartDataAvailableEvent implements Event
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
  public ChartDataAvailableEvent(@JsonProperty(SERVER_TIME_PROPERTY) Date serverTime) {
    this.serverTime = serverTime;
    this.serverIsoTime = LocalServer.formatDate(serverTime);
    // Taken from the current clock at construction rather than from serverTime, so the two strings
    // can differ.
    serverRealTime = LocalServer.formatDate(new Date());
  }
}
