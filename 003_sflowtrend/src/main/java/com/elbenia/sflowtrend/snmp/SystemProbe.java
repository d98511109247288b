/*
 * Queries an SNMP agent once for the seven scalar objects of the standard system group and turns
 * the reply into a SystemGroup. walk builds one request, sends it synchronously over the inherited
 * session and target, then either passes the failure to the inherited error handler or fills a
 * fresh SystemGroup that getInfo returns. getInfo returns null until a walk has succeeded, and
 * each successful walk replaces the previous result.
 */
package com.elbenia.sflowtrend.snmp;

import java.io.IOException;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Detector for basic SNMP system group data.  Content is as standard which is 
 * defined in 'SNMPv2-MIB'.  This uses a basic GET operation to retrieve things 
 * and does not support any kind of walk operation.  The retrieved data is in 
 * the form of an instance of {@link SystemGroup}.
 */
public class SystemProbe extends AbstractOIDGroupWalker {
    /**
     * Each OID ends in .0, the instance suffix for the single value of an SNMPv2-MIB scalar
     * object, so a plain GET can fetch it without a walk.
     */
    final static OID SYS_DESCR_OID = new OID("1.3.6.1.2.1.1.1.0");
    final static OID SYS_OBJECT_ID_OID = new OID("1.3.6.1.2.1.1.2.0");
    final static OID SYS_UPTIME_OID = new OID("1.3.6.1.2.1.1.3.0");
    final static OID SYS_CONTACT_OID = new OID("1.3.6.1.2.1.1.4.0");
    final static OID SYS_NAME_OID    = new OID("1.3.6.1.2.1.1.5.0");
    final static OID SYS_LOCATION_OID = new OID("1.3.6.1.2.1.1.6.0");
    final static OID SYS_SERVICES_OID = new OID("1.3.6.1.2.1.1.7.0");
    
    /** Last retrieved system group; <code>null</code> until a response is processed. */
    private SystemGroup  info  = null;

    
    public SystemProbe(Snmp snmp, Target target) {
        super(snmp, target);
    }
    
    /**
     * @return  system group set; may be <code>null</code>.
     */
    public SystemGroup getInfo() {
        return info;
    }
    
    public SnmpState walk() throws IOException {
        // SNMPv3 messages need a ScopedPDU to carry context fields, while v2c takes a plain PDU;
        // the version comes from the target the caller supplied.
        PDU  cmd  = target.getVersion() == SnmpConstants.version3
                    ? new ScopedPDU()
                    : new PDU();
        cmd.addOID(new VariableBinding(SYS_DESCR_OID));
        cmd.addOID(new VariableBinding(SYS_OBJECT_ID_OID));
        cmd.addOID(new VariableBinding(SYS_UPTIME_OID));
        cmd.addOID(new VariableBinding(SYS_CONTACT_OID));
        cmd.addOID(new VariableBinding(SYS_NAME_OID));
        cmd.addOID(new VariableBinding(SYS_LOCATION_OID));
        cmd.addOID(new VariableBinding(SYS_SERVICES_OID));
        ResponseEvent  event  = snmp.send(cmd, target);
        // On an error the earlier info is kept, so getInfo may still return the result of a
        // previous successful walk.
        if (isErrorResponse(event)) {
            handleSnmpError(event);
            return SnmpState.snmpError;
        }
        
        // A fresh group is built only after a good response, so any binding that is skipped or
        // never reached leaves its setter uncalled on this instance.
        info = new SystemGroup();
        PDU  response  = event.getResponse();
        int i = 0;
        for (int n = response.size(); i < n; ++i) {
            VariableBinding  binding  = response.get(i);
            OID  oid  = binding.getOid();
            Variable  var  = binding.getVariable();
            // An agent that lacks an object answers with an exception value such as noSuchObject;
            // it is logged and the remaining bindings are still read.
            if (var.isException()) {
                LOG.warning(event.getPeerAddress() + ": " + var.getSyntaxString() + " when accessing oid " + oid);
                continue;
            }
            if (SYS_DESCR_OID.equals(oid)) {
                info.setDescription(var.toString());
            } else if (SYS_OBJECT_ID_OID.equals(oid)) {
                info.setObjectId(var.toString());
            } else if (SYS_UPTIME_OID.equals(oid)) {
                // sysUpTime is a TimeTicks count of hundredths of a second, stored here as a long.
                info.setUpTime(var.toLong());
            } else if (SYS_CONTACT_OID.equals(oid)) {
                info.setContact(var.toString());
            } else if (SYS_NAME_OID.equals(oid)) {
                info.setName(var.toString());
            } else if (SYS_LOCATION_OID.equals(oid)) {
                info.setLocation(var.toString());
            } else if (SYS_SERVICES_OID.equals(oid)) {
                info.setServices(var.toString());
            } else {
                // stop processing response
                break;
            }
        }
        
        return SnmpState.systemDone;
    }
    
    @Override
    public String toString() {
        // The identity hash tells apart probes aimed at the same agent address in logs.
        return "SystemGroupWalker (" + System.identityHashCode(this) + "): " + target.getAddress();
    }
}
