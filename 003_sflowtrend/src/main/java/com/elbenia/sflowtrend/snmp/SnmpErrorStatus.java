/*
 * Classifies SNMP failures either by numeric error-status code or by the OID of a USM statistics
 * counter returned in a REPORT PDU, plus the local cases other and timedOut. getKey builds the
 * localisation key, for example snmpError.tooBig.
 */
package com.elbenia.sflowtrend.snmp;

import java.util.EnumSet;
import java.util.HashMap;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;

public enum SnmpErrorStatus {
    authorisation(new Integer(16)),
    badValue(new Integer(3)),
    commitFailed(new Integer(14)),
    general(new Integer(5)),
    inconsistentName(new Integer(18)),
    inconsistentValue(new Integer(12)),
    noAccess(new Integer(6)),
    noCreation(new Integer(11)),
    noSuchName(new Integer(2)),
    notWritable(new Integer(17)),
    readOnly(new Integer(4)),
    resourceUnavailable(new Integer(13)),
    tooBig(new Integer(1)),
    undoFailed(new Integer(15)),
    wrongEncoding(new Integer(9)),
    wrongLength(new Integer(8)),
    wrongType(new Integer(7)),
    wrongValue(new Integer(10)),

    decryption(SnmpConstants.usmStatsDecryptionErrors),
    timeWindow(SnmpConstants.usmStatsNotInTimeWindows),
    unknownEngineId(SnmpConstants.usmStatsUnknownEngineIDs),
    unknownUserName(SnmpConstants.usmStatsUnknownUserNames),
    unsupportedSecLevel(SnmpConstants.usmStatsUnsupportedSecLevels),
    wrongDigest(SnmpConstants.usmStatsWrongDigests),

    other(-1),
    timedOut(-2);

    private static final String keyPrefix = "snmpError.";

    private static HashMap<Integer, SnmpErrorStatus> byCode = new HashMap<Integer, SnmpErrorStatus>();
    private static EnumSet<SnmpErrorStatus> usmErrors;

    static {
        // Only constants built with a code enter byCode, including other and timedOut, so
        // fromCode(-2) yields timedOut; the OID-based constants are reachable only through
        // fromOid.
        for (SnmpErrorStatus st : SnmpErrorStatus.values()) {
            if (st.code != null)
                byCode.put(st.code, st);
        }

        usmErrors = EnumSet.of(
                decryption,
                timeWindow,
                unknownEngineId,
                unknownUserName,
                unsupportedSecLevel,
                wrongDigest
        );
    }

    private Integer code;
    private OID oid;

    SnmpErrorStatus(Integer code) {
        this.code = code;
        this.oid = null;
    }

    SnmpErrorStatus(OID oid) {
        this.code = null;
        this.oid = oid;
    }

    /**
     * Unknown codes, such as 99, map to other rather than null, so the result always has a key.
     */
    static SnmpErrorStatus fromCode(int code) {
        SnmpErrorStatus st = byCode.get(code);
        if (st == null)
            st = SnmpErrorStatus.other;
        return st;
    }

    static SnmpErrorStatus fromOid(OID oid) {
        // The match is by prefix, so an OID that extends a counter's OID, for instance with an
        // instance suffix, still matches; no match gives other.
        for (SnmpErrorStatus st : usmErrors) {
            if (oid.startsWith(st.oid))
                return st;
        }

        return SnmpErrorStatus.other;
    }

    public String getKey() {
        return keyPrefix + name();
    }
}
