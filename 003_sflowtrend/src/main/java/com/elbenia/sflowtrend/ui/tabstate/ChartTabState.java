/*
 * Extends the agent tab state with a tab type, a chart type, an optional custom chart definition
 * and a column list kept only at runtime, for the flows and counters tabs that
 * TabState.createState builds. Loading reads the agent fields first, then the tab type and chart.
 * writeState mirrors this by writing the parent keys before its own.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.layout.TimeMode;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * Charts, Counters and Flows tab wrapper
 */
public class ChartTabState extends AgentTabState {

	protected static final String typeKey = "type";
    private static final String chartKey = "chart";
    private static final String customKey = "custom";
	private TabId tabType;
	private ChartType chart;
	private String custom;
	private String[] columns;

	public ChartTabState(Preferences prefs) 
	throws UnknownHostException,
	IllegalArgumentException {
		super(prefs);
		// The type key must be present and valid. A missing or unknown value throws from valueOf
		// and is not caught here.
		tabType = TabId.valueOf(prefs.get(typeKey, null));	

		chart = null;
		try { 
			chart = ChartType.valueOf(prefs.get(chartKey, null));
			// A counters or flows chart decides the tab type, overriding the stored one, and the
			// corrected type is written straight back to the preferences node. A missing or
			// unknown chart name is swallowed and leaves chart null.
			if(chart.isCountersOrFlows()) {
				tabType = chart.isFlowBased() ? TabId.flows 
						: TabId.counters;
				prefs.put(typeKey, tabType.name());
			} 
		}
		catch (Exception ex) { }
		// Only a customFlows chart reads the custom definition, and for that chart the definition
		// must exist.
		if(chart == ChartType.customFlows)  {
			custom = prefs.get(customKey, null);
			if(custom == null) throw new IllegalArgumentException("Custom chart cannot be null");
		}
		
		// Columns are never read from or written to preferences.
		columns = null;  // only changed at runtime 
	}

	public ChartTabState(TabId tabType, 
			ClientSFlowAgent agent, Interface iface, ChartType chart,
			ChartColumn units, Boolean showFilter, 
			String filter, String[] columns, 
			TimeMode timeMode, TimePeriod period) {
		// Converts the agent and interface to their address and index, passing null for either
		// when absent. This form leaves custom null, unlike the next constructor.
		this(tabType, 
				agent == null ? null : agent.getAgent(), 
						iface == null ? null : iface.getIndex(), 
								chart, units, showFilter, filter, columns, 
								timeMode, period);
	}
	
    public ChartTabState(TabId tabType, 
            ClientSFlowAgent agent, Interface iface, ChartType chart,
            String custom, ChartColumn units, Boolean showFilter, 
            String filter, String[] columns, 
            TimeMode timeMode, TimePeriod period) {
        this(tabType, 
                agent == null ? null : agent.getAgent(), 
                iface == null ? null : iface.getIndex(), 
                                chart, units, showFilter, filter, columns, 
                                timeMode, period);
        this.custom = custom;
    }       

	public ChartTabState(TabId tabType, NetworkAddress agentAddress, Long ifIndex, ChartType chart,
			ChartColumn units, Boolean showFilter, String filter, String[] columns,
			TimeMode timeMode, TimePeriod period) {
		super(agentAddress, ifIndex, units, showFilter, filter, timeMode, period);
		this.tabType = tabType;
		this.chart = chart;
		this.columns = columns;
	}

	@Override
	public TabId getTabType() { return tabType; }
	
	@Override
	protected void writeState(Preferences prefs) {
		super.writeState(prefs);
		prefs.put(typeKey, tabType.name());

		if(chart != null) prefs.put(chartKey, chart.name());
        if(custom != null) prefs.put(customKey, custom);
	}
	
	public ChartType getChart() { return chart; }
	
	public String getCustom() { return custom; }
	
	public String[] getColumns() { return columns; }
	
	@Override
	public String toString() { return Localisation.getText(TAB_STATE_PREFIX + tabType.name(), getDisplayName()); }
	
	public void setColumns(String[] columns) { this.columns = columns; }
	
	@Override
	public String describe() { 
		// Arrays.toString lists the elements; a null array shows as the text null.
		String column = ""+columns;
		if(columns != null) column = Arrays.toString(columns);
		return super.describe() + "," + chart + "," + column; 
	}
}
