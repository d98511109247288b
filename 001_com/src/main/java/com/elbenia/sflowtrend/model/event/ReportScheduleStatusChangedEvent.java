/*
 * Event carrying one UUID under "uuid", written with type id ReportScheduleStatusChanged; it holds
 * no status value of its own.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class ReportScheduleStatusChangedEvent implements Event
{
  private static final String UUID_PROPERTY = "uuid";

  @JsonProperty(UUID_PROPERTY)
  private UUID uuid;

  @JsonCreator
  public ReportScheduleStatusChangedEvent(@JsonProperty(UUID_PROPERTY) UUID uuid) {
    this.uuid = uuid;
  }
}
