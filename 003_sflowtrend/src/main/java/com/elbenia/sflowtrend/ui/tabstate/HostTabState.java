/*
 * Holds the state of a host-charts tab: a host name, a UUID and a data source string on top of the
 * chart settings kept by ChartTabState. One constructor rebuilds the state from a Preferences node
 * in the layout writeState produces, where the parent's keys come first and this class adds its
 * own three. The other two build it from a selection or from explicit values, always with tab type
 * hostCharts, no interface, no denominator and denomAtomic false. toString gives the localised tab
 * label and describe a comma-separated text form.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;

import java.net.UnknownHostException;
import java.util.UUID;
import java.util.prefs.Preferences;

public class HostTabState extends ChartTabState {
    // persistence keys...
    private static final String HOSTNAME_KEY = "hostname";
    private static final String UUID_KEY = "uuid";
    private static final String DATASRC_KEY = "datasrc";
    private static final UUID NIL_UUID = new UUID(0 ,0);
    
    // immutable
    private final String hostname;
    private final UUID uuid;
    private final String datasrc;
    
    public HostTabState(Preferences prefs) throws UnknownHostException, IllegalArgumentException {
	super(prefs);
	String uuidStr = prefs.get(UUID_KEY, null);
	if (uuidStr == null) {
	    // handle pre-UUID prefs by using NIL UUID
	    this.uuid = NIL_UUID;
	} else {
	    // UUID.fromString throws IllegalArgumentException for malformed text, which this
	    // constructor passes on to its caller.
	    this.uuid = UUID.fromString(uuidStr);
	}
	this.hostname = prefs.get(HOSTNAME_KEY, null);
	this.datasrc = prefs.get(DATASRC_KEY, null);

    }

    public HostTabState(Selection selection, boolean secondary, ChartType ct, ChartColumn nc, String[] metricIds, TimeMode tm, TimePeriod tl) throws NullPointerException {
        // A null selection gives null for every host field; otherwise the label becomes the host
        // name, the key for the chosen side (secondary or not) becomes the agent address, and the
        // text of that side's value becomes the data source.
        this(
             selection == null ? null : selection.getLabel(), 
             selection == null ? null : selection.getUuid(),
             selection == null ? null : selection.getKey(secondary), 
             selection == null ? null : selection.getValue(secondary).toString(),
             ct, nc, metricIds,  tm, tl);
    }
    
    public HostTabState(String hostname, UUID uuid, NetworkAddress agent, String datasrc, ChartType ct, ChartColumn nc, String[] metricIds, TimeMode tm, TimePeriod tl) {
	super(SFlowTrendUI.TabId.hostCharts, agent, null, ct, nc, Boolean.FALSE, null, metricIds,tm, tl);
	this.uuid = uuid;
	this.hostname = hostname;
	this.datasrc = datasrc;
    }

    // accessors
    public String getHostname() {
	return hostname;
    }
    
    public UUID getUuid() {
    	return uuid;
        }

    public String getDatasrc() {
	return datasrc;
    }

    public String toString() {
	// return a message about describing us...
	return Localisation.getText("tab.state." + getTabType().name(), hostname == null ? getDisplayName() : hostname);
    }
    
    // required methods from abstract parent

    public void writeState(Preferences prefs) {
	super.writeState(prefs);
	// Each own key is written only when set, so a null uuid is not stored and reloads as NIL_UUID
	// instead of null.
	if (uuid != null) {
	    prefs.put(UUID_KEY, uuid.toString());
	}
	if (hostname != null ) {
	    prefs.put(HOSTNAME_KEY, hostname);
	}
	if (datasrc != null) {
	    prefs.put(DATASRC_KEY, datasrc);
	}
    }

    public String describe() {
	StringBuffer desc = new StringBuffer(super.describe());
	desc.append(',').append(hostname).append(',').append(uuid).append(',').append(datasrc);
	return desc.toString();
    }

    
}
