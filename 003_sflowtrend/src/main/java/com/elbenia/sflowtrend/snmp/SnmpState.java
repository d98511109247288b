package com.elbenia.sflowtrend.snmp;

/**
 * States of the SNMP exchange with an agent, each flagged as terminal or not and mapped to a
 * localisation key such as snmpState.sampling. IfTableWalker.walk returns ifTableDone, which is
 * non-terminal, or snmpError, which is terminal.
 */
public enum SnmpState {
    init(false),
    noSnmp(true),
    noSFlow(true),
    systemDone(false),
    ifTableDone(false),
    updateSFlowRcvrAddr(false),
    updateSFlowRcvrPort(false),
    refreshSFlowCredit(false),
    updateSFlowRcvrDone(true),
    sFlowSetFailed(true),
    noFreeRcvrEntries(true),
    sampling(true),
    lostRcvrSlot(true),
    startRelease(false),
    releaseSFlowRcvrDone(false),
    sFlowDisabled(true),
    snmpError(true),
    badPort(true);

    private final static String keyPrefix = "snmpState.";

    private boolean terminal;

    SnmpState(boolean terminal) {
        this.terminal = terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public String getKey() {
        return keyPrefix + name();
    }
}
