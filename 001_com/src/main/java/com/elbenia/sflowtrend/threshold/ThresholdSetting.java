/*
 * Pairs an interface counter threshold with a flag saying whether it was configured; the annotated
 * constructor and fields map both to and from JSON.
 */
package com.elbenia.sflowtrend.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ThresholdSetting {

    private static final String THRESHOLD_KEY = "threshold";

    private static final String CONFIGURED_KEY = "configured";

    @JsonProperty(THRESHOLD_KEY)
    private IfCountersThreshold threshold;

    @JsonProperty(CONFIGURED_KEY)
    private boolean configured;

    @JsonCreator
    public ThresholdSetting(@JsonProperty(THRESHOLD_KEY) IfCountersThreshold threshold, @JsonProperty(CONFIGURED_KEY) boolean configured) {
        this.threshold = threshold;
        this.configured = configured;
    }

    public IfCountersThreshold getThreshold() {
        return threshold;
    }

    public boolean isConfigured() {
        return configured;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "IFCountersThresholdSetting{" + threshold + ", configured: " + configured + "}";
    }
}
