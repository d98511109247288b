package com.elbenia.sflowtrend.discovery;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.util.RetrievalEvent;

/**
 * Base class for walks of specific groups of OIDs.
 * 
 * 
 * 
 */
public abstract class AbstractOIDGroupWalker {
	/**
	 * Event logger
	 */
	protected static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.snmp");

	/**
	 * SNMP object to perform SNMP transactions
	 */
	protected Snmp snmp;

	/**
	 * SNMP target on which to perform the OID group walk.
	 */
	protected Target<UdpAddress> target;

	/**
	 * The current state of the agent autodiscovery (if incomplete)
	 */
	protected AgentState status;

	/**
	 * The error status (if walker incomplete for SNMP error reasons).
	 */
	private SnmpErrorStatus errorStatus = null;

	/**
	 * Constructs a walker for the specified SNMP object and target.
	 */
	AbstractOIDGroupWalker(Snmp snmp, Target<UdpAddress> target) {
		// Both fields are assigned before logging, because toString in subclasses may read the
		// target.
		this.snmp = snmp;
		this.target = target;
		if (logger.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			sb.append(this).append(": initialising (").append(target.toString()).append(')');
			logger.fine(sb.toString());
		}

	}

	public SnmpErrorStatus getErrorStatus() {
		return errorStatus;
	}

	/**
	 * Sets the SNMP error status.
	 *
	 * @param errorStatus the SNMP error status to set
	 */
	protected void setErrorStatus(SnmpErrorStatus errorStatus) {
		this.errorStatus = errorStatus;
	}

	/**
	 * Checks and returns a boolean indicating if there is an error or a report in the specified response.
	 * 
	 * @param event contains the response to check for an error.
	 * 
	 * @return true if no response was returned or the response contained an error or a report.
	 */
	protected boolean isErrorResponse(ResponseEvent<UdpAddress> event) {

		// A missing event or missing response counts as an error, as do a nonzero error status and
		// a report PDU.
		return event == null || event.getResponse() == null || event.getResponse().getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS
				|| event.getResponse().getType() == PDU.REPORT;
	}

	/**
	 * Handles a response error. Errors can include a PDU that contains an error reporting a reason for failure or
	 * nothing because the agent is offline.
	 * 
	 * @param event the response event.
	 */
	protected void handleSnmpError(ResponseEvent<UdpAddress> event) {
		// Get details about the object from the target
		String peerName = (target.getAddress()).toString();

		String logicalName = "(unknown)";

		// No response PDU is treated as a timeout. It is logged only at FINE, not as a warning.
		if (event == null || event.getResponse() == null) {
			errorStatus = SnmpErrorStatus.timedOut;
			if (logger.isLoggable(Level.FINE)) {
				StringBuilder sb = new StringBuilder();
				sb.append(this).append(" handleSnmpError: SNMP error: status=").append(errorStatus);
				logger.fine(sb.toString());
			}

		} else if (event.getResponse() != null) {
			PDU response = event.getResponse();

			// Get the OID and status text
			String statusText = "(unknown)";
			if (response.getErrorStatus() != 0) {
				// The SNMP error-index is 1-based and 0 means no particular varbind, so it is
				// shifted and range-checked before use.
				int index = response.getErrorIndex() - 1;
				int status = response.getErrorStatus();
				if (index >= 0 && index < response.size())
					logicalName = response.get(index).getOid().toString();
				statusText = response.getErrorStatusText();
				errorStatus = SnmpErrorStatus.fromCode(status);
			} else if (response.getType() == PDU.REPORT && response.size() > 0) {
				logicalName = response.get(0).getOid().toString();
				statusText = "Report";
				errorStatus = SnmpErrorStatus.fromOid(response.get(0).getOid());
			}

			// Log the warning with the peer, oid and status details
			Debugger.logWarning(logger, "AbstractOIDGroupWalker.handleSnmpError", ServerResource.snmpError,
					peerName.toString(), errorStatus.getLogEvent().format(), statusText, logicalName);
		}

	}

	/**
	 * Records the outcome of a table-walk event. A non-error event clears any earlier error
	 * status.
	 */
	protected void handleRetrievalError(RetrievalEvent event) {
		if (event.isError()) {
			// Get details about the object from the target
			String peerName = (target.getAddress()).toString();

			// Timeouts are logged only at FINE. Other errors raise a warning.
			if (event.getStatus() == RetrievalEvent.STATUS_TIMEOUT) {
				errorStatus = SnmpErrorStatus.timedOut;
				if (logger.isLoggable(Level.FINE)) {
					StringBuilder sb = new StringBuilder();
					sb.append(this).append(" handleRetrievalError: SNMP error: status=").append(errorStatus);
					logger.fine(sb.toString());
				}
			} else {
				if (event.getStatus() == RetrievalEvent.STATUS_REPORT) {
					// Report PDU: look up the SNMPv3 error by its OID
					PDU response = event.getReportPDU();
					// An empty report gives no OID to match against, so it falls back to other.
					if (response.size() > 0)
						errorStatus = SnmpErrorStatus.fromOid(response.get(0).getOid());
					else
						errorStatus = SnmpErrorStatus.other;
				} else
					// Lookup the error status in the SNMP standard errors
					errorStatus = SnmpErrorStatus.fromCode(event.getStatus());

				// Log the warning with the peer, oid and status details
				Debugger.logWarning(logger, "AbstractOIDGroupWalker.handleRetrievalError", ServerResource.snmpError,
						peerName.toString(), errorStatus.getLogEvent().format(), event.getErrorMessage());
			}
		} else
			errorStatus = null;

	}
}
