/*
 * Event with no fields; its type id SubnetsChanged is its only content.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;

public class SubnetsChangedEvent implements Event
{
  @JsonCreator
  public SubnetsChangedEvent() {
  }
}
