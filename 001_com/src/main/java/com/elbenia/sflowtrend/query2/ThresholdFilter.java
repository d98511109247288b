/*
 * Filters records by the threshold state of the interface counters held in an AggregatorSpec. Both
 * match paths read the agent and an interface index from the key. meetsThreshold then looks up the
 * counter set for that pair and compares the chosen metric's magnitude with
 * IfCountersThresholdEvent.MARGINAL_THRESHOLD. An unknown agent or index, a missing field or a
 * value of the wrong type gives false rather than an exception. matchesAgentAt applies the same
 * test to an agent and interface given directly.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.event.IfCountersThresholdEvent;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;

/**
 * Matches records on interfaces whose counters of one kind have reached the marginal threshold,
 * optionally only where thresholds have been configured. The filter is dynamic: a flow is tested
 * on its input interface for ingress and on its output interface for egress.
 */
public class ThresholdFilter<KeyType extends ValueSource, ValueType> extends AbstractFilter<KeyType, ValueType> {

    /**
     * The counter kinds that can be thresholded.
     */
    public enum ThresholdMetric {
        utilization,
        unicasts,
        broadcasts,
        multicasts,
        errors,
        discards
    }

    private final AggregatorSpec source;
    private final ThresholdMetric metric;
    /**
     * When true, an interface without a configured threshold setting never matches, even if its
     * counters are high.
     */
    private final boolean customised;

    public ThresholdFilter(AggregatorSpec source, ThresholdMetric metric, boolean customised) {
        this.source = source;
        this.metric = metric;
        this.customised = customised;
        // Sets the inherited agentLevel flag for every instance of this filter.
        this.agentLevel = true;
    }

    /**
     * Returns false when customised is set and the setting is unconfigured, when no counter set
     * exists, or when the agent or index is unknown. Otherwise it is true once the metric's
     * magnitude is at least MARGINAL_THRESHOLD.
     */
    private boolean meetsThreshold(NetworkAddress agent, long ifIndex) {
        try {
            if (customised && !source.getThresholdSetting(agent, ifIndex).isConfigured()) {
                return false;
            }
            MagnitudeSet set = source.getCounters(agent, ifIndex);
            if (set == null) {
                return false;
            }
            int level;
            switch (metric) {
            case utilization: level = set.getUtilization().getMagnitude(); break;
            case unicasts:    level = set.getUnicasts().getMagnitude(); break;
            case broadcasts:  level = set.getBroadcasts().getMagnitude(); break;
            case multicasts:  level = set.getMulticasts().getMagnitude(); break;
            case errors:      level = set.getErrors().getMagnitude(); break;
            // The default branch covers discards, the last metric; a new metric added to the enum
            // would fall through to discards until it gets its own case.
            default:          level = set.getDiscards().getMagnitude(); break;
            }
            return level >= IfCountersThresholdEvent.MARGINAL_THRESHOLD;
        } catch (UnknownAgentException | UnknownIfIndexException e) {
            return false;
        }
    }

    /**
     * Tests one side of a key: it reads the agent and the given index field, and if either is
     * missing or of the wrong type the side does not match.
     */
    private boolean matchesSide(KeyType key, SFlowField ifIndexField) {
        try {
            Object agent = key.readValue(SFlowField.agent);
            Object ifIndex = key.readValue(ifIndexField);
            // Any Number is accepted for the index and widened to long, so an Integer or a Long
            // index both work.
            return agent instanceof NetworkAddress && ifIndex instanceof Number
                    && meetsThreshold((NetworkAddress) agent, ((Number) ifIndex).longValue());
        } catch (QueryUnknownFieldException e) {
            return false;
        }
    }

    @Override
    public boolean matches(KeyType key) {
        // Flow keys carry srcIfIndex and destIfIndex, and counter keys carry ifIndex; a key
        // matches when any one of the three interfaces meets the threshold.
        return matchesSide(key, SFlowField.srcIfIndex) || matchesSide(key, SFlowField.destIfIndex)
                || matchesSide(key, SFlowField.ifIndex);
    }

    /**
     * Tests the input interface for ingress, the output interface (or the counters' interface)
     * otherwise.
     */
    @Override
    public boolean matchesWithFlag(KeyType key, ValueType value, boolean ingress) {
        // For egress, ifIndex is also tried after destIfIndex, so counter records, which have no
        // destIfIndex, can still match through this path.
        return ingress ? matchesSide(key, SFlowField.srcIfIndex)
                : matchesSide(key, SFlowField.destIfIndex) || matchesSide(key, SFlowField.ifIndex);
    }

    @Override
    public boolean isDynamic() {
        // The result depends on the counters in source at the moment of the call, so the same key
        // can match at one time and not at another.
        return true;
    }

    @Override
    public boolean matchesAgentAt(NetworkAddress agent, long ifIndex) {
        return meetsThreshold(agent, ifIndex);
    }

    @Override
    public String toString() {
        return "ThresholdFilter(" + metric + ", customised: " + customised + ")";
    }
}
