package com.elbenia.sflowtrend.discovery;

import com.elbenia.sflowtrend.discovery.IfTable.IfEntry;

import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Searches through an SNMP Interfaces table (IF-MIB, RFC 1213).
 * 
 * 
 * 
 */
public class IfTableWalker extends AbstractOIDGroupWalker {

	/**
	 * Object identifier to specify the interface index; a number which uniquely identifies a particular network
	 * interface.
	 */
	static final OID ifIndexOid = new OID("1.3.6.1.2.1.2.2.1.1");

	/**
	 * Object identifier to specify the interface description.
	 */
	static final OID ifDescrOid = new OID("1.3.6.1.2.1.2.2.1.2");

	/**
	 * Object identifier to specify the interface type.
	 */
	static final OID ifTypeOid = new OID("1.3.6.1.2.1.2.2.1.3");

	/**
	 * Object identifier to specify the 32-bit interface bandwidth value.
	 */
	static final OID ifSpeedOid = new OID("1.3.6.1.2.1.2.2.1.5");

	/**
	 * Object identifier to specify the interface name.
	 */
	static final OID ifNameOid = new OID("1.3.6.1.2.1.31.1.1.1.1");

	/**
	 * Object identifier to specify the interface bandwidth in units of 1,000,000 bits per second.
	 */
	static final OID ifHighSpeedOid = new OID("1.3.6.1.2.1.31.1.1.1.15");

	/**
	 * Object identifier to specify the interface alias.
	 */
	static final OID ifAliasOid = new OID("1.3.6.1.2.1.31.1.1.1.18");

	/**
	 * The maximum value for an unsigned 32 bit integer, used to flag over-flowed values of ifSpeed
	 */
	static final long UINT32_MAX = 0xFFFFFFFFL;

	/**
	 * The walker's interface table (or null if not yet populated)
	 */
	private IfTable ifTable = null;

	/**
	 * Defines an SNMP walker to search an interfaces table.
	 * 
	 * @param snmp   SNMP object to perform SNMP transactions on which to walk the interfaces table.
	 * @param target SNMP target on which to walk the interfaces table.
	 */
	public IfTableWalker(Snmp snmp, Target<UdpAddress> target) {
		// The base constructor logs using toString, which reads the target. This works because the
		// base class assigns target before logging.
		super(snmp, target);
	}

	/**
	 * @return the ifTable
	 */
	public IfTable getIfTable() {
		return ifTable;
	}

	/**
	 * Walks the interfaces table to extract interface details.
	 * 
	 * @return the agent state
	 */
	public AgentState walkIfTable() {
		// Walk the ifIndex, ifDescr, ifType and ifSpeed tree
		final OID[] oidGroup1 = { ifIndexOid, ifDescrOid, ifTypeOid, ifSpeedOid };
		// The table walk fetches the listed columns row by row. Each TableEvent is one row, with
		// columns in the order of the OID array.
		TableUtils tutils = new TableUtils(snmp, new DefaultPDUFactory(PDU.GET));

		@SuppressWarnings("unchecked")
		List<TableEvent> group1 = tutils.getTable(target, oidGroup1, null, null);

		// A fresh table replaces any earlier result, even if this walk later fails.
		ifTable = new IfTable();
		for (TableEvent item : group1) {
			// Check for an error
			if (item.isError()) {
				// An error in the first group aborts the whole walk, because without indexes there
				// are no rows to fill.
				handleRetrievalError(item);
				return AgentState.snmpError;
			}

			VariableBinding[] vbs = item.getColumns();

			// Get interface index
			if (vbs.length <= 0 || vbs[0] == null)
				continue;

			// The index is read as a signed int and masked back to unsigned. For example, -1
			// becomes 4294967295.
			Long ifIdx = 0xFFFFFFFFL & vbs[0].getVariable().toInt();
			// Create ifEntry in the ifTable row
			ifTable.addEntry(ifIdx, "", "", -1, 1);

			// define reference to ifEntry row
			IfEntry ifEntry = ifTable.getEntry(ifIdx);

			// Extract each entry
			for (int i = 1; i < vbs.length; i++) {
				if (vbs[i] == null)
					continue;

				OID oid = vbs[i].getOid();
				Variable var = vbs[i].getVariable();

				// The index column is skipped by starting at 1. ifDescr is fetched but ignored.
				if (oid.startsWith(ifDescrOid)) {
					// ifDescr is not used
					continue;
				} else if (oid.startsWith(ifTypeOid))
					ifEntry.setType(var.toInt());
				else if (oid.startsWith(ifSpeedOid)) {
					// ifSpeed is an unsigned 32-bit gauge. An agent reports 4294967295 when the
					// real speed does not fit, so that value is stored as -1 to let ifHighSpeed
					// supply it.
					Long s = 0xFFFFFFFFL & var.toInt();
					if (s == UINT32_MAX)
						ifEntry.setSpeed(-1);
					else
						ifEntry.setSpeed(s);
				}
			}
		}

		// Walk the ifName, ifHighSpeed and ifAlias tree
		final OID[] oidGroup2 = { ifNameOid, ifHighSpeedOid, ifAliasOid };

		// Extract interface details if no error.
		@SuppressWarnings("unchecked")
		List<TableEvent> group2 = tutils.getTable(target, oidGroup2, null, null);

		for (TableEvent item : group2) {
			// Check for an error
			if (item.isError()) {
				// Errors in the second group are logged but not fatal. Rows keep the placeholder
				// name, alias and speed.
				handleRetrievalError(item);
				continue;
			}

			VariableBinding[] vbs = item.getColumns();

			// Extract remaining Oids
			for (int i = 0; i < vbs.length; i++) {
				if (vbs[i] == null)
					continue;
				OID oid = vbs[i].getOid();
				// The last sub-identifier of a column instance OID is the ifIndex. It is used to
				// find the row made in the first group.
				Long ifIdx = oid.lastUnsigned();

				// The interface index is the last sub-identifier of the OID
				IfEntry ifEntry = ifTable.getEntry(ifIdx);
				// Rows that appear only in the second group are dropped.
				if (ifEntry == null)
					continue;

				Variable var = vbs[i].getVariable();
				if (oid.startsWith(ifNameOid))
					ifEntry.setName(var.toString());
				else if (oid.startsWith(ifHighSpeedOid)) {
					// ifHighSpeed is in Mbit/s, so 10000 becomes 10,000,000,000 bit/s. The long
					// multiply avoids int overflow.
					Long speed = (0xFFFFFFFFL & var.toInt());
					// Only use speeds reported by ifHighSpeed if it is not
					// reported by
					// ifSpeed (ie. to allow for bad agents)
					if (ifEntry.getSpeed() == -1)
						ifEntry.setSpeed(speed.intValue() * 1000000L);
				} else if (oid.startsWith(ifAliasOid))
					ifEntry.setAlias(var.toString());
			}
		}

		// Reached even when second-group rows failed, since those errors only skip rows.
		return AgentState.ifTableDone;
	}

	@Override
	public String toString() {
		return "IfTableWalker (" + System.identityHashCode(this) + "): " + target.getAddress();
	}
}
