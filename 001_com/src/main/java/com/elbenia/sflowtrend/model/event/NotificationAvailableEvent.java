/*
 * Event with no fields; its type id NotificationAvailable is its only content.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;

public class NotificationAvailableEvent implements Event
{
  @JsonCreator
  public NotificationAvailableEvent() {

  }
}
