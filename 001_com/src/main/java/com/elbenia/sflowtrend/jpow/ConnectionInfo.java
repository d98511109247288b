/*
 * Holds the connection UUID and the last server update time, read from the JSON properties
 * "connection" and "lastServerUpdate". It can only be built by Jackson through the private
 * creator, and its package-private getters feed EventStreamResponder.startStream.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

public class ConnectionInfo
{
  private static final String CONNECTION_PROPERTY = "connection";
  private static final String LAST_SERVER_UPDATE_PROPERTY = "lastServerUpdate";

  @JsonProperty(CONNECTION_PROPERTY)
  private UUID connectionId;
  @JsonProperty(LAST_SERVER_UPDATE_PROPERTY)
  private Date lastServerUpdate;

  @JsonCreator
  private ConnectionInfo(@JsonProperty(CONNECTION_PROPERTY) UUID connectionId, @JsonProperty(LAST_SERVER_UPDATE_PROPERTY) Date lastServerUpdate) {
    this.connectionId = connectionId;
    this.lastServerUpdate = lastServerUpdate;
  }

  UUID getConnectionId() {
    return connectionId;
  }

  Date getLastServerUpdate() {
    return lastServerUpdate;
  }
}
