/*
 * Holds the state of a service chart tab: host name, application protocol and data source index on
 * top of the ChartTabState chart settings. The prefs constructor reads what writeState writes,
 * parent keys first; the explicit constructor takes the tab type from the caller and always uses
 * Interface.ALL. Missing or unreadable own values become null rather than failing the load.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.ServicesHost;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

public class ServiceTabState extends ChartTabState {
    // persistence keys...
    private static final String SERVICE_KEY = "service";
    private static final String HOSTNAME_KEY = "hostname";
    private static final String DS_INDEX_KEY = "dsIndex";
    // immutable
	private final AppProtocol service;
    private final Long dsIndex;
    private final String hostname;
    
    public ServiceTabState(Preferences prefs) throws UnknownHostException, IllegalArgumentException {
	super(prefs);
	this.hostname = prefs.get(HOSTNAME_KEY, null);
	// getLong returns -1 when the key is absent, and -1 is mapped to null, so a dsIndex of 7
	// reloads as 7 while a stored -1 reloads as null just like a missing one.
	Long tmpDsIndex = prefs.getLong(DS_INDEX_KEY, -1L);
	this.dsIndex = (tmpDsIndex == -1) ? null : tmpDsIndex;
	AppProtocol tmpService = null;
	try {
	    // A missing key makes valueOf fail on null and an unknown name makes it throw
	    // IllegalArgumentException; both are caught, leaving the service null.
	    tmpService = AppProtocol.valueOf(prefs.get(SERVICE_KEY, null));
	} catch (Exception invalidProtocol) {
	    // not serious - just use default
	} finally {
	    // Assigning the final field in finally gives it exactly one value on every path through
	    // the try.
	    this.service = tmpService;
	}		
    }
    
    public ServiceTabState(SFlowTrendUI.TabId tabType, ServicesHost host, AppProtocol service, Long dsIndex, ChartType chartType, ChartColumn chartColumn,  Boolean denomAtomic, String denom, String[] metricIds, TimeMode timeMode, TimePeriod timeLength) {
        super(tabType, host == null ? null : host.getAgent(), Interface.ALL, chartType, chartColumn, denomAtomic, denom, metricIds, timeMode, timeLength);
        this.hostname = host == null ? null : host.getName();
        this.service = service;
        this.dsIndex = dsIndex;
    }

    // accessors
    public String getHostname() {
	return hostname;
    }
    
    public AppProtocol getService() {
	return service;
    }
    
    public Long getDsIndex() {
	return dsIndex;
    }
    
    // required methods from abstract parent

    protected void writeState(Preferences prefs) {
	super.writeState(prefs);        
	if (service != null) {
	    prefs.put(SERVICE_KEY, service.name());
	}
	if (hostname != null ) {
	    prefs.put(HOSTNAME_KEY, hostname);
	}
        // Null fields are left out, which the reading side turns back into null through its
        // defaults.
        if (dsIndex != null ) {
	    prefs.putLong(DS_INDEX_KEY, dsIndex);
	}
    }

    public String toString() {
	// return a message about describing us...
	return Localisation.getText("tab.state." + getTabType().name(), hostname == null ? getDisplayName() : hostname);
    }
    
    public String describe() {
	StringBuffer desc = new StringBuffer(super.describe());
	desc.append(',').append(hostname).append(',').append(service).append(',').append(dsIndex);
	return desc.toString();
    }
}
