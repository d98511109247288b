/*
 * Carries an agent's runtime status as JSON: an enabled flag, a summary state, the detailed SNMP
 * state from the discovery package, the SNMP error and a list of other owners. The other-owners
 * list is returned and printed only while the SNMP state is noFreeRcvrEntries. In any other state
 * it reads as null, whatever was stored.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.discovery.SnmpErrorStatus;

import java.util.List;

public class AgentState {

	/* JSON keys */
	private static final String enabledKey = "enabled";
	private static final String summaryStateKey = "summaryState";
	private static final String snmpStateKey = "snmpState";
	private static final String snmpErrorKey = "snmpError";
	private static final String otherOwnersKey = "otherOwners";
	
	/**
	 * Summary of the agent state.
	 * @see com.elbenia.sflowtrend.discovery.AgentState
	 */
	public enum AgentSummaryState {
		snmpOK,
		configured,
		released
	}

	/* Public/private members */
	@JsonProperty(enabledKey)
	private boolean enabled;
	@JsonProperty(summaryStateKey)
	private  AgentSummaryState summaryState;
	@JsonProperty(snmpStateKey)
	private com.elbenia.sflowtrend.discovery.AgentState snmpState;
	@JsonProperty(snmpErrorKey)
	private  SnmpErrorStatus snmpError;
	@JsonProperty(otherOwnersKey)
	private List<String> otherOwners;

	/**
	 * Jackson fills every field from the matching key. otherOwners is stored even when the SNMP
	 * state makes getOtherOwners hide it.
	 */
	@JsonCreator
	public AgentState(@JsonProperty(enabledKey) boolean enabled,
					  @JsonProperty(summaryStateKey) AgentSummaryState summaryState,
					  @JsonProperty(snmpStateKey) com.elbenia.sflowtrend.discovery.AgentState snmpState,
					  @JsonProperty(snmpErrorKey) SnmpErrorStatus snmpError,
					  @JsonProperty(otherOwnersKey) List<String> otherOwners) {
		this.enabled = enabled;
		this.summaryState = summaryState;
		this.snmpState = snmpState;
		this.snmpError = snmpError;
		this.otherOwners = otherOwners;
	}

	/** Construct AgentState object corresponding to Disabled */
	public AgentState() {
		this.enabled = false;
		this.summaryState = null;
		this.snmpState = null;
		this.snmpError = null;
		this.otherOwners = null;
	}

	public final boolean isEnabled() { return enabled; }

	public final AgentSummaryState getSummaryState() { return summaryState; }

	public final com.elbenia.sflowtrend.discovery.AgentState getSnmpState() { return snmpState; }

	public final SnmpErrorStatus getSnmpError() { return snmpError; }
	
	/**
	 * Callers get null both when no list was stored and when the SNMP state is anything other than
	 * noFreeRcvrEntries, including a null state.
	 */
	public final List<String> getOtherOwners() {
		if (snmpState == com.elbenia.sflowtrend.discovery.AgentState.noFreeRcvrEntries) {
			return otherOwners;
		}
		else {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("State(enabled = ");
		sb.append(enabled).append(", summary = ");
		sb.append(summaryState).append(", snmp = ").append(snmpState);
		sb.append(", error = ").append(snmpError);
		// Uses the same condition as getOtherOwners, so the printed form and the getter agree.
		if (snmpState == com.elbenia.sflowtrend.discovery.AgentState.noFreeRcvrEntries) {
			sb.append(", other owners = ").append(otherOwners);
		}
		sb.append(')');

		return sb.toString();
	}

}
