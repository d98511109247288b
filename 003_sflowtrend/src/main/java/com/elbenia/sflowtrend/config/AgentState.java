/*
 * Holds the status reported for one agent, read and written as JSON through the annotated creator
 * and the matching keys. The list of other owners is exposed only while snmpState is
 * noFreeRcvrEntries: getOtherOwners returns null in any other state and toString leaves it out,
 * even when a list was stored.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.snmp.SnmpErrorStatus;
import com.elbenia.sflowtrend.snmp.SnmpState;

import java.util.List;

public class AgentState {
    
    private static final String ENABLED_KEY = "enabled";
    private static final String SUMMARY_STATE_KEY = "summaryState";
    private static final String SNMP_STATE_KEY = "snmpState";
    private static final String SNMP_ERROR_KEY = "snmpError";
    private static final String OTHER_OWNERS_KEY = "otherOwners";

    public enum SummaryState {
        snmpOK,
        configured,
        released
    }

    @JsonProperty(ENABLED_KEY)
    private boolean enabled;
    @JsonProperty(SUMMARY_STATE_KEY)
    private SummaryState summaryState;
    @JsonProperty(SNMP_STATE_KEY)
    private SnmpState snmpState;
    @JsonProperty(SNMP_ERROR_KEY)
    private SnmpErrorStatus snmpError;
    @JsonProperty(OTHER_OWNERS_KEY)
    private List<String> otherOwners;

    @JsonCreator
    public AgentState(
            @JsonProperty(ENABLED_KEY) boolean enabled,
            @JsonProperty(SUMMARY_STATE_KEY) SummaryState summaryState,
            @JsonProperty(SNMP_STATE_KEY) SnmpState snmpState, 
            @JsonProperty(SNMP_ERROR_KEY) SnmpErrorStatus snmpError, 
            @JsonProperty(OTHER_OWNERS_KEY) List<String> otherOwners) {
        this.enabled = enabled;
        this.summaryState = summaryState;
        this.snmpState = snmpState;
        this.snmpError = snmpError;
        this.otherOwners = otherOwners;
    }
    
    /**
     * Default state: not enabled, with every other field null.
     */
    public AgentState() {
        this.enabled = false;
        this.summaryState = null;
        this.snmpState = null;
        this.snmpError = null;
        this.otherOwners = null;
    }
    
    public final boolean isEnabled() {
        return enabled;
    }

    public final SummaryState getSummaryState() {
        return summaryState;
    }

    public final SnmpState getSnmpState() {
        return snmpState;
    }

    public final SnmpErrorStatus getSnmpError() {
        return snmpError;
    }

    public final List<String> getOtherOwners() {
        // A null result means either that the state is not noFreeRcvrEntries or that no list was
        // stored in that state.
        if (snmpState == SnmpState.noFreeRcvrEntries)
            return otherOwners;
        return null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("State(enabled = ");
        sb.append(enabled).append(", summary = ");
        sb.append(summaryState).append(", snmp = ").append(snmpState);
        sb.append(", error = ").append(snmpError);
        // Same gate as getOtherOwners; with state noFreeRcvrEntries and owners [a, b], the text
        // gains ", other owners = [a, b]" before the closing parenthesis.
        if (snmpState == SnmpState.noFreeRcvrEntries)
            sb.append(", other owners = ").append(otherOwners);
        sb.append(')');
        return sb.toString();
    }
}
