/*
 * Jackson-mapped record pairing one agent interface with a set of per-metric magnitudes. The
 * interface is identified by agent address and ifIndex, and also carries its name, alias and
 * speed. The unset flag lets a caller store the interface with a null threshold, whatever
 * magnitudes it was given.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.device.identity.AgentAddress;

public class IfCountersThresholdEntry
{
    private static final String AGENT_KEY = "agent";
    private static final String IFINDEX_KEY = "ifIndex";
    private static final String IFNAME_KEY = "ifName";
    private static final String IFALIAS_KEY = "ifAlias";
    private static final String IFSPEED_KEY = "ifSpeed";
    private static final String THRESHOLD_VALUE_KEY = "thresholdValue";

    @JsonProperty(AGENT_KEY) private AgentAddress agent = null;
    @JsonProperty(IFINDEX_KEY) private long ifIndex = -1;
    @JsonProperty(IFNAME_KEY) private String ifName;
    @JsonProperty(IFALIAS_KEY) private String ifAlias;
    @JsonProperty(IFSPEED_KEY) private long ifSpeed;
    @JsonProperty(THRESHOLD_VALUE_KEY) private IfCountersMagnitudes threshold;

    /**
     * When unset is true the threshold argument is ignored and null is stored instead.
     */
    public IfCountersThresholdEntry(AgentAddress agent, long ifIndex,
                                    String ifName, String ifAlias,
                                    long ifSpeed,
                                    IfCountersMagnitudes threshold,
                                    boolean unset)
    {
        this.agent = agent;
        this.ifIndex = ifIndex;
        this.ifName = ifName;
        this.ifAlias = ifAlias;
        this.ifSpeed = ifSpeed;
        if (unset) {
            this.threshold = null;
        }
        else {
            this.threshold = threshold;
        }
    }

    /**
     * Always passes unset as false, so a deserialized entry keeps exactly the threshold value
     * found in the input, null included.
     */
    @JsonCreator
    private IfCountersThresholdEntry(
            @JsonProperty(AGENT_KEY) AgentAddress agent,
            @JsonProperty(IFINDEX_KEY) long ifIndex,
            @JsonProperty(IFNAME_KEY) String ifName,
            @JsonProperty(IFALIAS_KEY) String ifAlias,
            @JsonProperty(IFSPEED_KEY) long ifSpeed,
            @JsonProperty(THRESHOLD_VALUE_KEY) IfCountersMagnitudes value)
    {
        this(agent, ifIndex, ifName, ifAlias, ifSpeed, value, false);
    }

    public final AgentAddress getAgent()
    {
        return(agent);
    }

    public final long getIfIndex()
    {
        return(ifIndex);
    }

    /**
     * Returns the held magnitudes object itself, possibly null, not a copy.
     */
    public final IfCountersMagnitudes getThreshold()
    {
        return(threshold);
    }

    @Override
    public String toString()
    {
        return("IFCountersThresholdEntry(agent: " + agent +
               ", ifIndex: " + ifIndex +
               ", value: " + threshold);
    }
}
