package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;

import java.util.Set;
import java.util.UUID;

/**
 * Used to create a filter based on the hostnames and/or UUIDs of multiple 
 * hosts. If neither set has entries, every item matches.
 */
public class FilterByHostSet<KeyType extends ValueSource, ValueType> extends BaseFilter<KeyType, ValueType> {
	
	/**
	 * Either set may be null; a null or empty set means no filtering on that attribute.
	 */
	private Set<String> hostnames;
	private Set<UUID> uuids;
	private boolean matchAll;
	
	public FilterByHostSet(Set<String> hostnames, Set<UUID> uuids) {
		this.hostnames = hostnames;
		this.uuids = uuids;
		// Computed once, so later changes to the sets do not update it.
		matchAll = ((hostnames == null || hostnames.isEmpty()) && (uuids == null || uuids.isEmpty()));
	}

    @Override
    public boolean matches(KeyType item) {
    	try {
    		// An item passes if either its hostname or its UUID is listed, or if both sets were
    		// empty.
    		if (matchAll) {
    			return true;
    		}
    		try {
    			if (hostnames != null && hostnames.contains(item.readValue(SFlowField.hostname))) {
    				return true;
    			}
    		}
    		catch (QueryUnknownFieldException e) {
    			// No hostname field; the UUID may still match.
    		}
    		return (uuids != null && uuids.contains(item.readValue(SFlowField.uuid)));
    	}
    	catch (QueryUnknownFieldException e) { 
    		// An item whose hostname is not listed and that has no UUID field is rejected.
    		return false; 
    	}
    }

	@Override
	public NetworkAddress getAgent() { return null; }
	@Override
	public long getInterval() { return -1L; }
	
	@Override
	public String toString() {
		return "FilterByHostSet(hostnames = " + hostnames + ", UUIDs = " + uuids + ")";
	}
}
