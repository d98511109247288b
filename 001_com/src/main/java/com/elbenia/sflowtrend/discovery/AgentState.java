package com.elbenia.sflowtrend.discovery;

/**
 * Enumerates the possible states of auto-discovery
 * 
 * 
 */
public enum AgentState {
	// @formatter:off
	init(false),
	/**
	 * Terminal states end discovery for an agent. Non-terminal states mean more steps follow.
	 */
	noSnmp(true),
	noSFlow(true),
	systemDone(false),
	ifTableDone(false), 
	updateSFlowRcvrAddr(false),
	updateSFlowRcvrPort(false),
	refreshSFlowCredit(false),
	/**
	 * Finishing receiver setup is terminal. The release states after it are not.
	 */
	updateSFlowRcvrDone(true),
	sFlowSetFailed(true), 
	noFreeRcvrEntries(true), 
	sampling(true), 
	lostRcvrSlot(true), 
	startRelease(false),
	releaseSFlowRcvrDone(false),
	sFlowDisabled(true), 
	/**
	 * Set by walks such as walkIfTable when a required SNMP retrieval fails.
	 */
	snmpError(true), 
	badPort(true);
	// @formatter:on

	/**
	 * A boolean indicator to record if this is a terminal state
	 */
	private boolean terminal;

	/**
	 * Constructs an agent state
	 * 
	 * @param terminal a boolean indicator to record if this is a terminal state
	 */
	private AgentState(boolean terminal) {
		this.terminal = terminal;
	}

	/*
	 * Returns a boolean indicator to record if this is a terminal state
	 */
	public boolean isTerminal() {
		return terminal;
	}

}
