/*
 * Event carrying a query UUID and two integers, progress and phase, under "queryId", "progress"
 * and "phase"; the creator stores them as given, with no range check, and no getters expose them.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class QueryProgressEvent implements Event
{
  private static final String QUERY_ID_PROPERTY = "queryId";
  private static final String PROGRESS_PROPERTY = "progress";
  private static final String PHASE_PROPERTY = "phase";

  @JsonProperty(QUERY_ID_PROPERTY)
  private UUID queryId;
  @JsonProperty(PROGRESS_PROPERTY)
  private int progress;
  @JsonProperty(PHASE_PROPERTY)
  private int phase;

  @JsonCreator
  public QueryProgressEvent(@JsonProperty(QUERY_ID_PROPERTY) UUID queryId, @JsonProperty(PROGRESS_PROPERTY) int progress, @JsonProperty(PHASE_PROPERTY) int phase) {
    this.queryId = queryId;
    this.progress = progress;
    this.phase = phase;
  }
}
