/*
 * Sends one SNMP GET for the seven scalar objects of the MIB-II system group to a single agent and
 * copies the answers into a new SystemGroup. walk performs the request and returns systemDone or
 * snmpError, after which getSystemInfo exposes the result; the session, target and logger come
 * from AbstractOIDGroupWalker.
 */
package com.elbenia.sflowtrend.discovery;

import java.io.IOException;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * class SystemGroupWalker queries the system group 1.3.6.1.2.1.1 and fills a container with the returned values
 * 
 */
public class SysQuery extends AbstractOIDGroupWalker {

    /**
     * Each OID ends in .0, the instance suffix SNMP uses for scalar objects.
     */
    static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
    static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    static final OID SYS_UPTIME = new OID("1.3.6.1.2.1.1.3.0");
    static final OID SYS_CONTACT = new OID("1.3.6.1.2.1.1.4.0");
    static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
    static final OID SYS_LOCATION = new OID("1.3.6.1.2.1.1.6.0");
    static final OID SYS_SERVICES = new OID("1.3.6.1.2.1.1.7.0");
	
	/**
	 * Replaced only after a response passes the error check, so after a failed walk it still holds
	 * the earlier result, or null if there was none.
	 */
	private SystemGroup systemInfo = null;
	
	/**
	 * Constructor for SysQuery
	 * @param snmp
	 * @param target
	 */
	public SysQuery(Snmp snmp, Target<UdpAddress> target) {
		super(snmp,target);
	}
	/**
	 * @return the system information of the last successful query, or null
	 */
	public SystemGroup getSystemInfo() { return systemInfo; }
	/**
	 * send the snmp get
	 * @return systemDone if a response was received, snmpError otherwise
	 * @throws IOException if the request could not be send
	 */
	public AgentState walk() throws IOException {
        Object pdu;
                
        // SNMPv3 requires a ScopedPDU, which carries the context fields; v1 and v2c use a plain
        // PDU.
        if (target.getVersion() == 3)
            pdu = new ScopedPDU();
        else
            pdu = new PDU();
       
        ((PDU)pdu).addOID(new VariableBinding(SYS_DESCR));
        ((PDU)pdu).addOID(new VariableBinding(SYS_OBJECT_ID));
        ((PDU)pdu).addOID(new VariableBinding(SYS_UPTIME));
        ((PDU)pdu).addOID(new VariableBinding(SYS_CONTACT));
        ((PDU)pdu).addOID(new VariableBinding(SYS_NAME));
        ((PDU)pdu).addOID(new VariableBinding(SYS_LOCATION));
        ((PDU)pdu).addOID(new VariableBinding(SYS_SERVICES));
                 
        // Snmp.send without a listener blocks until a response arrives or the target's timeout and
        // retries run out.
        ResponseEvent event = snmp.send((PDU)pdu, target);
		// On error systemInfo is left untouched and the base class's handleSnmpError deals with
		// the event.
		if (isErrorResponse(event)) {
			handleSnmpError(event);
			return AgentState.snmpError;
		}
		systemInfo = new SystemGroup();
    	PDU response = event.getResponse();
	    int size = response.size();
	    for (int i = 0; i < size; i++) {
	    	VariableBinding vb = response.get(i);
	        OID oid = vb.getOid();
	        Variable variable = vb.getVariable();
	        // An agent may answer a single object with an exception value such as noSuchObject;
	        // that binding is logged and skipped while the others are still stored.
	        if (variable.isException()) {
	            logger.warning(String.valueOf(event.getPeerAddress()) + ": " + variable.getSyntaxString() + " when accessing oid " + oid);
	            
	        } else if (SYS_DESCR.equals(oid)) {
	            systemInfo.setDescr(variable.toString());
	        } else if (SYS_OBJECT_ID.equals(oid)) {
	            systemInfo.setObjectId(variable.toString());
	        } else if (SYS_UPTIME.equals(oid)){
	            // sysUpTime is TimeTicks, so the stored long counts hundredths of a second.
	            systemInfo.setUpTime(variable.toLong());
	        } else if (SYS_CONTACT.equals(oid)) {
	            systemInfo.setContact(variable.toString());
	        } else if (SYS_NAME.equals(oid)) {
	            systemInfo.setSysName(variable.toString());
	        } else if (SYS_LOCATION.equals(oid)) {
	            systemInfo.setLocation(variable.toString());
	        } else if (SYS_SERVICES.equals(oid)) {
	        	systemInfo.setServices(variable.toString());
	        } else// we are not adding any data
	            return AgentState.systemDone;
	    }
        return AgentState.systemDone;
	}
		
	@Override
	public String toString() {
		// identityHashCode tells walker instances apart when they share an address.
		return "SystemGroupWalker (" + System.identityHashCode(this) + "): " + String.valueOf(target.getAddress());
	}

}
