/*
 * Event carrying an integer period progress and a double sample rate under "periodProgress" and
 * "sampleRate"; the creator's first parameter is named periodProgess but binds to the
 * periodProgress property.
 */
package com.elbenia.sflowtrend.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TickEvent implements Event
{
  private static final String PERIOD_PROGRESS_PROPERTY = "periodProgress";
  private static final String SAMPLE_RATE_PROPERTY = "sampleRate";

  @JsonProperty(PERIOD_PROGRESS_PROPERTY)
  private int periodProgress;
  @JsonProperty(SAMPLE_RATE_PROPERTY)
  private double sampleRate;

  @JsonCreator
  public TickEvent(@JsonProperty(PERIOD_PROGRESS_PROPERTY) int periodProgess, @JsonProperty(SAMPLE_RATE_PROPERTY) double sampleRate) {
    this.periodProgress = periodProgess;
    this.sampleRate = sampleRate;
  }
}
