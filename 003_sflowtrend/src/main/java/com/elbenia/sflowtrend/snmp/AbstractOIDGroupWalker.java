/*
 * Base for classes that query one SNMP agent through an SNMP4J session and target, and that turn
 * failed requests into an SnmpErrorStatus. Subclasses test a single response with isErrorResponse
 * and pass failures to handleSnmpError, or pass table retrieval events to handleRetrievalError.
 * Both handlers write the one errorStatus field, which getErrorStatus2 exposes, and they log a
 * localised warning except on timeouts, which are logged only at FINE level. The status therefore
 * reflects the latest handled failure rather than a history.
 */
package com.elbenia.sflowtrend.snmp;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.Localisation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.util.RetrievalEvent;

public abstract class AbstractOIDGroupWalker {
    /**
     * One logger shared by every walker in the package; its fine-level messages use each
     * instance's toString as a prefix.
     */
    protected static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.snmp");

    protected Snmp snmp;
    protected Target target;
    protected SnmpState state;
    /**
     * Null until a handler records a failure; handleRetrievalError resets it to null when it is
     * given a non-error event.
     */
    private SnmpErrorStatus errorStatus = null;

    AbstractOIDGroupWalker(Snmp snmp, Target target) {
        this.snmp = snmp;
        this.target = target;

        if (LOG.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(": initialising (").append(target.toString()).append(')');
            LOG.fine(sb.toString());
        }
    }

    public SnmpErrorStatus getErrorStatus2() {
        return errorStatus;
    }

    protected void setErrorStatus(SnmpErrorStatus status) {
        this.errorStatus = status;
    }

    /**
     * True on a missing event or PDU (SNMP4J signals a timeout this way), on any non-zero error
     * status, or on a REPORT PDU, whose first binding handleSnmpError matches against the USM
     * statistics OIDs.
     */
    protected boolean isErrorResponse(ResponseEvent response)
    {
        return response == null
                || response.getResponse() == null
                || response.getResponse().getErrorStatus() != PDU.noError
                || response.getResponse().getType() == PDU.REPORT;
    }

    protected void handleSnmpError(ResponseEvent response) {
        String ipAddress = target.getAddress().toString();

        // With no response PDU there is nothing to read, so the failure is recorded as a timeout
        // and no warning is raised.
        if (response == null || response.getResponse() == null) {
            errorStatus = SnmpErrorStatus.timedOut;
            if (LOG.isLoggable(Level.FINE)) {
                StringBuilder sb = new StringBuilder();
                sb.append(this).append(" handleSnmpError: SNMP error: status=").append(errorStatus);
                LOG.fine(sb.toString());
            }
        }
        else {
            PDU responsePdu = response.getResponse();

            String oid = "(unknown)";
            String errorText = "(unknown)";

            if (responsePdu != null) {
                if (responsePdu.getErrorStatus() != PDU.noError) {
                    // The PDU error index counts from 1, with 0 meaning no binding, so index 1
                    // reads the OID from binding 0, while index 0 gives -1 and leaves the OID as
                    // "(unknown)".
                    int errorIndex = responsePdu.getErrorIndex() - 1;
                    int errorCode = responsePdu.getErrorStatus();
                    if ((errorIndex >= 0) && (errorIndex < responsePdu.size())) {
                        oid = responsePdu.get(errorIndex).getOid().toString();
                    }
                    errorText = responsePdu.getErrorStatusText();
                    errorStatus = SnmpErrorStatus.fromCode(errorCode);
                }
                else if (responsePdu.getType() == PDU.REPORT && responsePdu.size() > 0) {
                    oid = responsePdu.get(0).getOid().toString();
                    errorText = "Report";
                    errorStatus = SnmpErrorStatus.fromOid(responsePdu.get(0).getOid());
                }

                Debugger.logWarning(LOG, "AbstractOIDGroupWalker.handleSnmpError", ServerResource.snmpError, ipAddress.toString(),
                        Localisation.getText(errorStatus.getKey()), errorText, oid);
            }
        }
    }

    protected void handleRetrievalError(RetrievalEvent event) {
        if (event.isError()) {
            String ipAddress = target.getAddress().toString();

            // Status -1 is handled as a timeout and -3 as a report whose PDU holds the reason; any
            // other status is looked up as an SNMP error code, falling back to other.
            if (event.getStatus() == -1) {
                errorStatus = SnmpErrorStatus.timedOut;
                if (LOG.isLoggable(Level.FINE)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(this).append(" handleRetrievalError: SNMP error: status=").
                            append(errorStatus);
                    LOG.fine(sb.toString());
                }
            }
            else {
                if (event.getStatus() == -3) {
                    PDU reportPDU = event.getReportPDU();
                    if (reportPDU.size() > 0) {
                        errorStatus = SnmpErrorStatus.fromOid(reportPDU.get(0).getOid());
                    }
                    else
                        errorStatus = SnmpErrorStatus.other;
                } else
                    errorStatus = SnmpErrorStatus.fromCode(event.getStatus());

                Debugger.logWarning(LOG, "AbstractOIDGroupWalker.handleRetrievalError", ServerResource.snmpError,
                        ipAddress.toString(), Localisation.getText(errorStatus.getKey()), event.getErrorMessage());
            }
        }
        else {
            errorStatus = null;
        }
    }
}
