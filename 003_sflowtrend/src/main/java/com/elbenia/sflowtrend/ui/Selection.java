/*
 * Holds a labelled host selection identified by a UUID, with up to two address/datasource pairs
 * called primary and secondary. The isPrimary flag on each accessor and mutator picks which pair
 * is read or written. A pair counts as present only when its key is non-null. When showDetail is
 * set, toString looks up the agent for the present key through the application controller. Sorting
 * compares those strings, so ordering can change with showDetail and with the agent model.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.report.ClientHostDescriptor;

import java.util.Collection;
import java.util.UUID;

/**
 * A named selection with a UUID, a label and primary and secondary agent key/value pairs.
 */
public class Selection implements Comparable<Selection> {
	private String label;
	private UUID uuid;

	private NetworkAddress primaryKey;
	private Datasrc primaryValue;

	private NetworkAddress secondaryKey;
	private Datasrc secondaryValue;
	
	private Collection<Long> members = null;
	private boolean showDetail = false;

	/**
	 * Fills only one pair; the other stays null, so hasPrimary or hasSecondary reports it as
	 * absent.
	 */
	public Selection(UUID uuid, String label, NetworkAddress key, Datasrc value, boolean isPrimary) {
		this.uuid = uuid;
		this.label = label;
		if (isPrimary) {
		this.primaryKey = key;
		this.primaryValue = value;
		} else {
			this.secondaryKey = key;
			this.secondaryValue = value;			
		}
	}

	/**
	 * Copies the hostname, UUID and both agent/datasource pairs from the descriptor; either pair
	 * may come back null.
	 */
	public Selection(ClientHostDescriptor record) {
		this.label = record.getHostname();
		this.uuid = record.getUuid();

		this.primaryKey = record.getAgent( true );
		this.primaryValue = record.getDatasource( true );

		this.secondaryKey = record.getAgent( false );
		this.secondaryValue = record.getDatasource( false );
		
	}

	public boolean hasUuid() {
		// A null UUID, or one whose two 64-bit halves are both zero, is reported as having no
		// UUID.
		return (uuid == null ? 
				false :
					(uuid.getLeastSignificantBits() != 0L || uuid.getMostSignificantBits() != 0L));
	}

	public UUID getUuid() {
		return uuid;
	}
	
	public boolean hasSecondary() {
		return this.secondaryKey != null;
	}
	
	public boolean hasPrimary() {
		return this.primaryKey != null;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Calls for the secondary side are ignored, because one label is shared by both pairs.
	 */
	public void setLabel(String label, boolean isPrimary) {
		if (isPrimary) {
			this.label = label;
		}
	}

	public NetworkAddress getKey(boolean isPrimary) {
		return isPrimary ? primaryKey : secondaryKey;
	}

	public Datasrc getValue(boolean isPrimary) {
		return isPrimary ? primaryValue : secondaryValue;
	}
	
	public String describe(boolean isPrimary) {
		// Yields "key>value" for the chosen side, or null when that side has no key; the value is
		// dereferenced, so a present key needs a non-null value.
		return isPrimary ? (primaryKey == null ? null : primaryKey.toString() + '>' + primaryValue.toString()) :
			(secondaryKey == null ? null : secondaryKey.toString() + '>' + secondaryValue.toString());
	}
	
	public void set(NetworkAddress key, Datasrc value, boolean isPrimary) {
		if (isPrimary) {
		primaryKey = key;
		primaryValue = value;
		} else {
			secondaryKey = key;
			secondaryValue = value;
		}
	}
		
	public void setMembers(Collection<Long> members) {
		// Stores the given collection itself, so later changes the caller makes to it are seen by
		// containsMember, which returns false until this is called.
		this.members = members;
	}
	
	public boolean containsMember(Long member) {
		return members == null ? false : members.contains(member);
	}
	
	public void setShowDetail(boolean flag) {
		this.showDetail = flag;
	}

	public String debugString() {
		return this.toString() + '[' + uuid + ',' + primaryKey + ',' + primaryValue + ',' + secondaryKey + ',' + secondaryValue + ']';
	}
	
	public String toString() {
		if (showDetail) {
			ClientSFlowAgent agent = null;
			
			// The primary key is searched first and the secondary key only when there is no
			// primary; if no agent is found, the plain label is returned.
			if (hasPrimary()) {
				agent = SFlowTrend.getInstance().getController().getAgentModel().findAgent(primaryKey);
			} else if (hasSecondary()) {
				agent = SFlowTrend.getInstance().getController().getAgentModel().findAgent(secondaryKey);
			}
			
			return agent == null ? label : label + " (" + agent.toString() + ')';
		}
		return label;
	}
	
	@Override
	public int hashCode() {
		// Equality and hashing cover the UUID, the label and both pairs, but not members or
		// showDetail, so two selections that differ only in those are equal.
		return (uuid != null ? uuid.hashCode() : 0) ^
		(label == null ? 0 : label.hashCode()) ^
		(primaryKey == null ? 0 : primaryKey.hashCode()) ^
		(primaryValue == null ? 0 : primaryValue.hashCode()) ^
		(secondaryKey == null ? 0 : secondaryKey.hashCode()) ^
		(secondaryValue == null ? 0 : secondaryValue.hashCode());		
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Selection) {
			Selection cp = (Selection) o;
			return
			(uuid == null ? cp.uuid == null : uuid.equals(cp.uuid)) &&
			(label == null ? cp.label == null : label.equals( cp.label )) &&
			(primaryKey == null ? cp.primaryKey == null : primaryKey.equals( cp.primaryKey )) &&
			(primaryValue == null ? cp.primaryValue == null : primaryValue.equals( cp.primaryValue )) &&
			(secondaryKey == null ? cp.secondaryKey == null : secondaryKey.equals( cp.secondaryKey )) &&
			(secondaryValue == null ? cp.secondaryValue == null : secondaryValue.equals( cp.secondaryValue ));
		} else {
			return false;
		}
	}
	
	@Override
	public int compareTo( Selection o ) {
		// Case-insensitive comparison of toString output, so the detail suffix takes part in
		// ordering when showDetail is on.
		return this.toString().compareToIgnoreCase( o.toString() );
	}
}
