package com.elbenia.sflowtrend.discovery;

/**
 * Holds the system group information, which includes details on the system description, object ID for the system,
 * system services, system contact information, system name, system up time and system location.
 * 
 * 
 * 
 */
public class SystemGroup {
	/**
	 * The vendor's authoritative identification of the network management subsystem contained in the entity.
	 */
	private String objectId;

	/**
	 * Object identifier value for a string that identifies the supplied contact information for the managed object or
	 * person to contact about the managed node.
	 */
	private String contact;

	/**
	 * Object identifier value for the time (in hundredths of a second) since the network management portion of the
	 * system was last re-initialised.
	 */
	private Long upTime;

	/**
	 * Object identifier value for a string that identifies the supplied location information for the managed node.
	 */
	private String location;

	/**
	 * Object identifier value for a string that contains the full name and version identification of the device's
	 * hardware type, software operating system, and network software.
	 */
	private String descr;

	/**
	 * Object identifier for an administratively-assigned name for the managed node, which is the node's fully qualified
	 * domain name or a DNS subdomain.
	 */
	private String sysName;

	/**
	 * A value which indicates the set of services that this entity primarily offers.
	 */
	private String services;

	/**
	 * Returns the value of the object identifier (vendor's authoritative identification of the network managed
	 * subsystem contained in the entity).
	 * 
	 * @return the objectId The vendor's authoritative identification.
	 */
	public final String getObjectId() {
		return objectId;
	}

	/**
	 * Sets the object identifier (vendor's authoritative identification of the network managed subsystem contained in
	 * the entity).
	 * 
	 * @param objectId The vendor's authoritative identification.
	 */
	public final void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * Returns the value of the object identifier (information for the managed object or to contact about the managed
	 * node).
	 * 
	 * @return the contact the information for the person to contact
	 */
	public final String getContact() {
		return contact;
	}

	/**
	 * Sets the object identifier (information for the managed object or to contact about the managed node).
	 * 
	 * @param contact the information for the person to contact
	 */
	public final void setContact(String contact) {
		this.contact = contact;
	}

	/**
	 * Returns the value of the object identifier (time since the agent was started).
	 * 
	 * @return the upTime time in hundredths of a second since the agent was started
	 */
	public final Long getUpTime() {
		// Boxed so that null can mean the uptime was not retrieved.
		return upTime;
	}

	/**
	 * Sets the object identifier (time since the agent was started).
	 * 
	 * @param upTime the upTime to set. Set in hundredths of a second since the agent was started.
	 */
	public final void setUpTime(Long upTime) {
		this.upTime = upTime;
	}

	/**
	 * Returns the value of the object identifier (identifies the supplied location information for the managed node).
	 * 
	 * @return the location for the managed node.
	 */
	public final String getLocation() {
		return location;
	}

	/**
	 * Sets the object identifier (identifies the supplied location information for the managed node).
	 * 
	 * @param location the managed node's location
	 */
	public final void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the value of the object identifier (full name and version identification of the device's hardware type,
	 * software operating system, and network software).
	 * 
	 * @return the descr current description for this agent's device and version.
	 */
	public final String getDescr() {
		return descr;
	}

	/**
	 * Sets the object identifier (full name and version identification of the device's hardware type, software
	 * operating system, and network software).
	 * 
	 * @param descr the managed device and version description for this agent
	 */
	public final void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * Returns the value of the object identifier (Agent's device name)
	 * 
	 * @return the name the managed device name
	 */
	public final String getSysName() {
		return sysName;
	}

	/**
	 * Sets the object identifier (Agent's device name)
	 * 
	 * @param name the managed device name
	 */
	public final void setSysName(String name) {
		this.sysName = name;
	}

	/**
	 * Returns the value of the object identifier (snmp service that are available from this agent)
	 * 
	 * @return the services a String list of snmp services
	 */
	public final String getServices() {
		return services;
	}

	/**
	 * Sets the object identifier snmp services supplied by this agent.
	 * 
	 * @param services snmp services that are available from this agent
	 */
	public final void setServices(String services) {
		this.services = services;
	}

	/**
	 * Lists fields in the fixed order descr, objectId, sysName, services, contact, upTime,
	 * location. Null fields print as "null", and each field is followed by a comma, including the
	 * last.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		// The array order fixes the output order. It differs from the field declaration order.
		Object[] vars = { descr, objectId, sysName, services, contact, upTime, location };
		buf.append("SystemGroup{");
		for (Object obj : vars) {
			buf.append(obj);
			buf.append(",");
		}
		buf.append("}");

		return buf.toString();
	}

}
