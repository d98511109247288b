/*
 * Event with no fields; its type id OutOfMemory is its only content.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;

public class OutOfMemoryEvent implements Event
{
  @JsonCreator
  public OutOfMemoryEvent() {
  }
}
