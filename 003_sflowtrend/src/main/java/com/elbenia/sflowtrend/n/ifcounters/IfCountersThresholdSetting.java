/*
 * Jackson-mapped pair of a threshold set and a configured flag; with only getters, it cannot
 * change after construction.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IfCountersThresholdSetting
{
    private static final String THRESHOLD_KEY = "threshold";
    private static final String CONFIGURED_KEY = "configured";

    @JsonProperty(THRESHOLD_KEY) private IfCountersThreshold threshold;
    /**
     * Stored apart from threshold, so a setting can carry threshold values while reporting that it
     * is not configured.
     */
    @JsonProperty(CONFIGURED_KEY) private boolean configured;

    @JsonCreator
    public IfCountersThresholdSetting(
            @JsonProperty(THRESHOLD_KEY) IfCountersThreshold threshold,
            @JsonProperty(CONFIGURED_KEY) boolean configured)
    {
        this.threshold = threshold;
        this.configured = configured;
    }

    public IfCountersThreshold getThreshold()
    {
        return(threshold);
    }

    public boolean isConfigured()
    {
        return(configured);
    }

    @Override
    public String toString()
    {
        return("IFCountersThresholdSetting{" + threshold +
                ", configured: " + configured + '}');
    }
}
