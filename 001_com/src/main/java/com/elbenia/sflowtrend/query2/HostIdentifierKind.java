package com.elbenia.sflowtrend.query2;

/**
 * Kinds of host identifiers used in host data.
 */
public enum HostIdentifierKind {
    /** SNMP address. */
    snmpAddress,

    /** Agent address. */
    agentAddress,

    /** DNS name. */
    dnsName,

    /** System name. */
    sysName,
}
