/*
 * Event carrying one query UUID under "queryId", marked with type id QueryComplete when written;
 * the id is stored as given, null included.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class QueryCompleteEvent implements Event
{
  private static final String QUERY_ID_PROPERTY = "queryId";

  @JsonProperty(QUERY_ID_PROPERTY)
  private UUID queryId;

  @JsonCreator
  public QueryCompleteEvent(@JsonProperty(QUERY_ID_PROPERTY) UUID queryId) {
    this.queryId = queryId;
  }
}
