package com.elbenia.sflowtrend.discovery;

import com.elbenia.sflowtrend.ServerResource;

import java.util.EnumSet;
import java.util.HashMap;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;

/**
 * Enumerates SNMP errors
 * 
 * 
 */

public enum SnmpErrorStatus {
	/**
	 * Numeric codes are the SNMP error-status values. The SNMPv3 rows below are keyed by OID
	 * instead and have no code.
	 */
	authorisation(16, ServerResource.snmpErrorAuthorisation), //
	badValue(3, ServerResource.snmpErrorBadValue), //
	commitFailed(14, ServerResource.snmpErrorCommitFailed), //
	general(5, ServerResource.snmpErrorGeneral), //
	inconsistentName(18, ServerResource.snmpErrorInconsistentName), //
	inconsistentValue(12, ServerResource.snmpErrorInconsistentValue), //
	noAccess(6, ServerResource.snmpErrorNoAccess), //
	noCreation(11, ServerResource.snmpErrorNoCreation), //
	noSuchName(2, ServerResource.snmpErrorNoSuchName), //
	notWritable(17, ServerResource.snmpErrorNotWritable), //
	readOnly(4, ServerResource.snmpErrorReadOnly), //
	resourceUnavailable(13, ServerResource.snmpErrorResourceUnavailable), //
	tooBig(1, ServerResource.snmpErrorTooBig), //
	undoFailed(15, ServerResource.snmpErrorUndoFailed), //
	wrongEncoding(9, ServerResource.snmpErrorWrongEncoding), //
	wrongLength(8, ServerResource.snmpErrorWrongLength), //
	wrongType(7, ServerResource.snmpErrorWrongType), //
	wrongValue(10, ServerResource.snmpErrorWrongValue), //
	/**
	 * These use the OID constructor, so their code is null and they are reachable only through
	 * fromOid.
	 */
	decryption(SnmpConstants.usmStatsDecryptionErrors, ServerResource.snmpErrorDecryption), //
	timeWindow(SnmpConstants.usmStatsNotInTimeWindows, ServerResource.snmpErrorTimeWindow), //
	unknownEngineId(SnmpConstants.usmStatsUnknownEngineIDs, ServerResource.snmpErrorUnknownEngineId), //
	unknownUserName(SnmpConstants.usmStatsUnknownUserNames, ServerResource.snmpErrorUnknownUserName), //
	unsupportedSecLevel(SnmpConstants.usmStatsUnsupportedSecLevels, ServerResource.snmpErrorUnsupportedSecLevel), //
	wrongDigest(SnmpConstants.usmStatsWrongDigests, ServerResource.snmpErrorWrongDigest), //
	/**
	 * Negative codes are local markers for cases with no SNMP code. They are negative so they
	 * cannot clash with error-status values.
	 */
	other(-1, ServerResource.snmpErrorOther), //
	timedOut(-2, ServerResource.snmpErrorTimedOut);

	/**
	 * Looks up the status error by SNMP error code
	 */
	private static HashMap<Integer, SnmpErrorStatus> byCode = new HashMap<Integer, SnmpErrorStatus>();
	static {
		// Only entries with a numeric code are indexed. The OID-based ones are skipped.
		for (SnmpErrorStatus ses : values())
			if (ses.code != null)
				byCode.put(ses.code, ses);
	}
	/**
	 * The set searched by fromOid. A new OID-based constant must be added here as well, or it will
	 * never be returned.
	 */
	private static EnumSet<SnmpErrorStatus> usmErrors = EnumSet.of(decryption, timeWindow, unknownEngineId,
			unknownUserName, unsupportedSecLevel, wrongDigest);

	/**
	 * The SNMP error code associated with the error type
	 */
	private Integer code;

	/**
	 * The OID associated with the error type
	 */
	private OID oid;

	/**
	 * The Log event (ServerResource) associated with the error type
	 */
	private ServerResource logEvent;

	/**
	 * Looks up the status error by SNMP error code
	 */
	static SnmpErrorStatus fromCode(int code) {
		// Any unmapped code, including 0, yields other rather than null.
		SnmpErrorStatus ses = byCode.get(code);
		return ses == null ? other : ses;
	}

	/**
	 * Looks up the SNMPv3 status error by the reported OID
	 */
	static SnmpErrorStatus fromOid(OID oid) {
		// A prefix match is used, so a reported OID with an instance suffix still matches its
		// counter OID.
		for (SnmpErrorStatus ses : usmErrors)
			if (oid.startsWith(ses.oid))
				return ses;
		return other;
	}

	/**
	 * Defines an SNMP Error Status code
	 * 
	 * @param code the code associated with the SNMP Error Status
	 */
	SnmpErrorStatus(Integer code, ServerResource logEvent) {
		this.code = code;
		this.oid = null;
		this.logEvent = logEvent;
	}

	/**
	 * Defines an SNMPv3 Error Status code
	 * 
	 * @param oid the oid associated with the SNMPv3 Error Status
	 */
	SnmpErrorStatus(OID oid, ServerResource logEvent) {
		this.code = null;
		this.oid = oid;
		this.logEvent = logEvent;
	}

	/**
	 * @return the logEvent
	 */
	public ServerResource getLogEvent() {
		return logEvent;
	}

}
