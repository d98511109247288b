/*
 * State of the circles tab: an agent tab state plus optional cluster and label modes of the
 * circles panel. Each mode is saved under its own key after the parent's keys.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.circles.CirclesPanel;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.layout.TimeMode;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

public class ClusterTabState extends AgentTabState {

	private static final String clusterKey = "cluster";
	private static final String labelKey = "label";
	private CirclesPanel.ClusterMode cluster = null;
	private CirclesPanel.LabelMode label = null;

	public ClusterTabState(Preferences prefs) 
	throws UnknownHostException {
		super(prefs);			
		
		// A missing or unknown mode name is swallowed and leaves the mode null; the label below is
		// handled the same way.
		try { cluster = CirclesPanel.ClusterMode.valueOf(prefs.get(clusterKey, null)); }
		catch (Exception ex) { }		
		
		try { label = CirclesPanel.LabelMode.valueOf(prefs.get(labelKey, null)); }
		catch (Exception ex) { }
	}

	public ClusterTabState(ClientSFlowAgent agent, Interface iface, 
			ChartColumn units, Boolean showFilter, 
			String filter, TimeMode timeMode, TimePeriod period, 
			CirclesPanel.ClusterMode cluster, CirclesPanel.LabelMode label) {
		// Passes the agent's address and the interface index, or null for either when it is
		// absent.
		super(agent == null ? null : agent.getAgent(), iface == null ? null : iface.getIndex(), 
				units, showFilter, filter, timeMode, period);
		this.cluster = cluster;
		this.label = label;		
	}

	public CirclesPanel.ClusterMode getCluster() { return cluster; }
	public CirclesPanel.LabelMode getLabel() { return label; }

	/**
	 * The tab type is fixed, so this class reads no type key on load; savePreferences still
	 * records the type under the tab key.
	 */
	@Override
	public TabId getTabType() { return TabId.circles; }

	@Override
	protected void writeState(Preferences prefs) {
		super.writeState(prefs);
		// Null modes are not written, so reloading gives null again.
		if(cluster != null) prefs.put(clusterKey, cluster.name());
		if(label != null) prefs.put(labelKey, label.name());
	}

	@Override
	public String toString() { return Localisation.getText(TAB_STATE_PREFIX + getTabType().name(), getDisplayName()); }			

	@Override
	public String describe() {
		// Either mode may be null here, as toString and writeState also allow.
		return super.describe() + "," + String.valueOf(cluster) + ", " + String.valueOf(label);
	}			
}
