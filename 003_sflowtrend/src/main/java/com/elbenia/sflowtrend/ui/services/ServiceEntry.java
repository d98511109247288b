/*
 * Represents an application protocol, optionally tied to one data-source index, as listed in the
 * services views, and chooses the charts offered for it. collectTypes returns one index-free entry
 * per distinct protocol across several hosts. collectTypesWithIndex lists each service data source
 * of one host, and for each protocol seen more than once it adds an index-free entry and flags all
 * entries of that protocol. Flagged entries get a suffix in toString. Entries order by localised
 * protocol name, then by index with no index first.
 */
package com.elbenia.sflowtrend.ui.services;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.ServiceDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.ServicesHost;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceEntry 
implements Comparable<ServiceEntry>
{
    private static final String SERVICE_TYPE_PREFIX = "serviceType.";

    /**
     * Null hosts are skipped, the EnumSet drops repeat protocols, and entries keep first-seen
     * order with a null index.
     */
    public static ArrayList<ServiceEntry> collectTypes(List<ServicesHost> hosts) {
	ArrayList<ServiceEntry> res = new ArrayList<ServiceEntry>();
	EnumSet<AppProtocol> types = EnumSet.noneOf(AppProtocol.class);

	for(ServicesHost host : hosts) {
	    if(host != null) {
		for(Datasrc ds : host.getDataSources()) {
		    AbstractDatasrcDescriptor desc = host.getAgent().getCounterMap().getSource(ds);
		    if(desc instanceof ServiceDatasrcDescriptor) {
			AppProtocol svc = ((ServiceDatasrcDescriptor)desc).getService();
			if(svc != null && types.add(svc)) {
			    res.add(new ServiceEntry(svc, null));
			}
		    }
		}
	    }
	}

	return res;
    }

    /**
     * For example, two http sources with indexes 1 and 2 give (http,1), (http,2) and (http,null),
     * all with allIndexes set; a single http source gives only (http,1), unflagged. Unlike
     * collectTypes, a null service is not filtered out here.
     */
    public static ArrayList<ServiceEntry> collectTypesWithIndex(ServicesHost host) {
	ArrayList<ServiceEntry> res = new ArrayList<ServiceEntry>();

	Map<AppProtocol, Integer> typeCounts = new HashMap<AppProtocol, Integer>();

	if(host != null) {
	    for(Datasrc ds : host.getDataSources()) {
		AbstractDatasrcDescriptor desc = host.getAgent().getCounterMap().getSource(ds);
		if(desc instanceof ServiceDatasrcDescriptor) {
		    AppProtocol svc = ((ServiceDatasrcDescriptor)desc).getService();
		    res.add(new ServiceEntry(svc, ds.getIndex()));
		    Integer count = typeCounts.get(svc);
		    typeCounts.put(svc, count == null ? 1 : count + 1); 
		}
	    }
	}

	for(AppProtocol svc : typeCounts.keySet()) {
	    if(typeCounts.get(svc) > 1) {
		res.add(new ServiceEntry(svc, null));

		// The new index-free entry is added before this loop, so it is flagged too.
		for(ServiceEntry entry : res) {
		    if(entry.serviceType == svc) {
			entry.allIndexes = true;
		    }
		}
	    }
	}

	return res;
    }

    private static final NumberFormat indexFormat = NumberFormat.getNumberInstance();

    static {
	// Grouping is turned off so an index of 1234 prints as "1234" rather than with separators.
	indexFormat.setGroupingUsed(false);
    }

    /**
     * The http charts offered on the services flows tab.
     */
    public static final ChartType[] topCharts = {
	ChartType.httpTopMethods,
	ChartType.httpTopUris,
	ChartType.httpTopUriPaths,
	ChartType.httpTopUriFiles,
	ChartType.httpTopUriExtns,
	ChartType.httpTopUriHosts,
	ChartType.httpTopMimeTypes,
	ChartType.httpTopAuthUsers,
	ChartType.httpTopUserAgents,
	ChartType.httpTopReferrers,
	ChartType.httpTopXFF,
	ChartType.httpTopServers,
	ChartType.httpTopClients,
	ChartType.httpTopConnections,
    };

    /**
     * The http charts offered on every other tab.
     */
    public static final ChartType[] counterCharts = {
	ChartType.httpMethodCounters,
	ChartType.httpStatusCounters,
    };

    private final AppProtocol serviceType;
    private final Long dsIndex;
    /**
     * Set only by collectTypesWithIndex, and not used by equals or hashCode.
     */
    private boolean allIndexes = false;

    /** The charts of the service for the services counters or flows view. */
    public ChartType[] getCharts(SFlowTrendUI.TabId view) {
        return chartsFor(view);
    }

    /** The flows chart a drill-down into the service opens. */
    public ChartType getDefaultChart() {
        return defaultChart();
    }

    public ServiceEntry(AppProtocol serviceType, Long dsIndex) {
	this.serviceType = serviceType;
	this.dsIndex = dsIndex;
    }

    public AppProtocol getServiceType() {
	return serviceType;
    }

    public Long getDsIndex() {
	return dsIndex;
    }

    /**
     * For http, the servicesFlows tab gets topCharts and every other tab gets counterCharts. The
     * shared static array is returned, not a copy. A null or non-http service gets an empty array.
     */
    ChartType[] chartsFor(TabId tab) {
	if(serviceType == null) {
	    return new ChartType[]{};
	}

	switch (serviceType) {
	case http:
	    return tab == TabId.servicesFlows ? topCharts : counterCharts;
	default:
	    return new ChartType[]{};
	}
    }

    ChartType defaultChart() {
	if(serviceType == null) {
	    return null;
	}

	switch (serviceType) {
	case http:
	    return ChartType.httpTopUris;

	default:
	    return null;
	}
    }


    /**
     * With the same service type, an entry with no index sorts before any indexed entry, and
     * indexes compare numerically. With different types, the localised names are compared, so the
     * order depends on the current locale.
     */
    @Override
    public int compareTo(ServiceEntry other) {
	if(serviceType == other.serviceType) {
	    return dsIndex == null ? (other.dsIndex == null ? 0 : -1) :
		(other.dsIndex == null ? 1 : dsIndex.compareTo(other.dsIndex));
	}
	String thisServiceTypeKey = SERVICE_TYPE_PREFIX + serviceType;
	String otherServiceTypeKey = SERVICE_TYPE_PREFIX + other.serviceType;

	return Localisation.getText(thisServiceTypeKey).compareTo(Localisation.getText(otherServiceTypeKey));
    }

    /**
     * serviceType must not be null here; equal entries share type and index, so their hashes
     * match.
     */
    @Override
    public int hashCode() {
	return serviceType.hashCode() ^ (dsIndex != null ? dsIndex.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
	if(other == null || !(other instanceof ServiceEntry)) {
	    return false;
	}

	ServiceEntry otherEntry = (ServiceEntry) other;

	return this.serviceType == otherEntry.serviceType &&
	(dsIndex != null ? dsIndex.equals(otherEntry.dsIndex) : otherEntry.dsIndex == null);
    }

    @Override
    public String toString() {
	String suffix = "";

	// Only flagged entries get a suffix: the "all" text for the index-free entry, or the formatted
	// index.
	if(allIndexes) { 
	    suffix = dsIndex == null ? Localisation.getText("serviceType.all") :
		Localisation.getText("serviceType.dsIndex", indexFormat.format(dsIndex));
	}

	return Localisation.getText(SERVICE_TYPE_PREFIX + serviceType.name()) + suffix;
    }

    /**
     * Built from the service type's string form and the index, which prints as null when absent.
     */
    public String toKeyString() {
	return "Service(" + serviceType + "," + dsIndex + ")";
    }
}
