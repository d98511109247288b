/*
 * Event reporting memory used and free as long values under "memoryUsed" and "memoryFree"; the
 * creator stores both unchanged, with no unit or check applied.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LowMemoryEvent implements Event
{
  private static final String MEMORY_USED_PROPERTY = "memoryUsed";
  private static final String MEMORY_FREE_PROPERTY = "memoryFree";

  @JsonProperty(MEMORY_USED_PROPERTY)
  private long memoryUsed;
  @JsonProperty(MEMORY_FREE_PROPERTY)
  private long memoryFree;

  @JsonCreator
  public LowMemoryEvent(@JsonProperty(MEMORY_USED_PROPERTY) long memoryUsed, @JsonProperty(MEMORY_FREE_PROPERTY) long memoryFree) {
    this.memoryUsed = memoryUsed;
    this.memoryFree = memoryFree;
  }
}
