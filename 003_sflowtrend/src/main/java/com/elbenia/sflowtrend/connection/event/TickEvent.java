/*
 * Periodic event with an int "periodProgress" and a double "sampleRate"; accept passes both, in
 * that order, to the listener's onValue.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;

public class TickEvent implements ConnectionEvent {
    private static final String PERIOD_PROGRESS_KEY = "periodProgress";
    private static final String SAMPLE_RATE_KEY = "sampleRate";

    @JsonProperty(PERIOD_PROGRESS_KEY)
    private int periodProgress;

    @JsonProperty(SAMPLE_RATE_KEY)
    private double sampleRate;

    @JsonCreator
    public TickEvent(@JsonProperty(PERIOD_PROGRESS_KEY) int periodProgress, @JsonProperty(SAMPLE_RATE_KEY) double sampleRate) {
        // Both are primitives, so a missing member becomes 0 or 0.0, and the pair is stored
        // without any range check.
        this.periodProgress = periodProgress;
        this.sampleRate = sampleRate;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onValue(periodProgress, sampleRate);
    }
}
