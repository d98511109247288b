/*
 * Holds and persists the state of a tab tied to one agent and optionally one interface: units,
 * filter visibility and text, and a time mode with an optional custom period. One constructor
 * rebuilds the state from a Preferences node, and the other takes the values directly. writeState
 * writes the same keys back, so a saved node can be reloaded. resolve and resolveInterface turn
 * the stored address and index back into live objects. They check the shared placeholder agents
 * and special interfaces before asking the controller or the agent. Subclasses add their own keys
 * around these.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;

import java.util.Date;
import java.net.UnknownHostException;
import java.util.prefs.Preferences;

/**
 * Single Agent tab states - may have a single Interface selected
 */
public abstract class AgentTabState extends TabState {

	private static final String agentAddressKey = "agentAddress";
	private static final String ifIndexKey = "ifIndex";
	private static final String unitsKey = "units";
	private static final String showFilterKey = "showFilter";
	private static final String filterKey = "filter";
	private static final String timeModeKey = "timeMode";
	private static final String startTimeKey = "startTime";
	private static final String endTimeKey = "endTime";
	private static final String intervalSizeKey = "intervalSize";
	private NetworkAddress agentAddress;
	private Long ifIndex;
	private ChartColumn units;
	private Boolean showFilter;
	private String filter;
	private TimeMode timeMode;
	private TimePeriod period;

	public AgentTabState(Preferences prefs) 
	throws UnknownHostException,
	IllegalArgumentException {
		// The agent address is the one required key. A missing or blank value throws
		// UnknownHostException, which TabState.createState turns into an IllegalArgumentException.
		String sAgentAddress = prefs.get(agentAddressKey, null);
		if(sAgentAddress == null || sAgentAddress.trim().length() == 0) 
			throw new UnknownHostException(sAgentAddress);
		agentAddress = NetworkAddress.parse3(sAgentAddress);

		// A missing index loads as -1 rather than null, so a state read from preferences always
		// has a non-null ifIndex.
		ifIndex = prefs.getLong(ifIndexKey, -1);

		units = null;
		// A missing key (valueOf on null) or an unknown name makes valueOf throw; the exception is
		// swallowed, so units stays null.
		try { units = ChartColumn.valueOf(prefs.get(unitsKey, null)); }
		catch (Exception ex) { }

		timeMode = null;
		period = null;
		try { timeMode = TimeMode.valueOf(prefs.get(timeModeKey, null)); }
		catch (Exception ex) { }
		// Only custom mode carries a stored period, and it needs all three of start, end and
		// interval, else loading fails with IllegalArgumentException. Every other mode, or an
		// unreadable one, leaves period null.
		if(timeMode == TimeMode.custom) {
			long start = prefs.getLong(startTimeKey, -1); 
			long length = prefs.getLong(endTimeKey, -1);
			int interval = prefs.getInt(intervalSizeKey, -1);
			if(start != -1 && length != -1 && interval != -1)
				period = new TimePeriod(new Date(start),new Date(length),
						0, interval, timeMode.isLive());
			else throw new IllegalArgumentException(
					"Missing time period start time, end time, or interval size");
		}

		// showFilter defaults to false when the key is absent.
		showFilter = prefs.getBoolean(showFilterKey, false);

		filter = prefs.get(filterKey, null);
	}

	public AgentTabState(NetworkAddress agentAddress, Long ifIndex,
			ChartColumn units, Boolean showFilter, 
			String filter, TimeMode timeMode, TimePeriod period) {
		this.agentAddress = agentAddress;
		this.ifIndex = ifIndex;
		this.units = units;
		this.showFilter = showFilter;
		this.filter = filter;
		this.timeMode = timeMode;
		this.period = period;
	}

	@Override
	public Object getTarget() { return this.agentAddress; }

	@Override
	public boolean isDefault() { return false; }

	public NetworkAddress getAgentAddress() { return agentAddress; }

	/**
	 * Returns the shared agentAll or wapAll entry when the address matches its placeholder agent,
	 * so those never reach the controller. Otherwise it returns the controller's lookup result,
	 * which may be null.
	 */
	public ClientSFlowAgent resolve(ClientAgentController agentController) {
		if(this.agentAddress == null) return null;

		if(agentAddress.equals(ClientSFlowAgent.agentAll.getAgent())) return ClientSFlowAgent.agentAll;
		if(agentAddress.equals(ClientSFlowAgent.wapAll.getAgent())) return ClientSFlowAgent.wapAll;

		return agentController.getAgent(agentAddress);
	}

	public String getDisplayName() { 
		// Adds hostAll to the placeholders checked in resolve. A real agent is resolved through
		// the application's global controller, and its raw address text is used when the
		// controller does not know it.
		if(agentAddress == null) return Localisation.getText(TAB_STATE_PREFIX + "none");
		else if(agentAddress.equals(ClientSFlowAgent.agentAll.getAgent()))
			return ClientSFlowAgent.agentAll.toString();
		else if(agentAddress.equals(ClientSFlowAgent.wapAll.getAgent()))
			return ClientSFlowAgent.wapAll.toString();
		else if(agentAddress.equals(ClientSFlowAgent.hostAll.getAgent()))
			return ClientSFlowAgent.hostAll.toString();
		else {
			ClientSFlowAgent agent = resolve(SFlowTrend.getInstance().getController().getAgentModel());
			if(agent == null) return agentAddress.toString();
			else return agent.toString();
		}
	}

	public Long getIfIndex() { return ifIndex; }

	/**
	 * Special interfaces are matched by index before the agent is consulted, so they resolve even
	 * when agent is null.
	 */
	public Interface resolveInterface(ClientSFlowAgent agent) {
		if(ifIndex == null) return null;

		if(Interface.ALL.getIndex().equals(ifIndex)) return Interface.ALL;
		if(Interface.UNKNOWN.getIndex().equals(ifIndex)) return Interface.UNKNOWN;
		if(Interface.INTERNAL.getIndex().equals(ifIndex)) return Interface.INTERNAL;

		if(agent == null) return null;
		else return agent.getInterfaceInfo(ifIndex);
	}

	public ChartColumn getUnits() { return units; }
	public Boolean getShowFilter() { return showFilter; }
	public String getFilter() { return filter; }
	public TimeMode getTimeMode() { return timeMode; }
	public TimePeriod getPeriod() { return period; }

	@Override
	public String getSaveError() {
		// Filters longer than 8192 characters block saving. For example, an 8193-character filter
		// yields the localized error with 8192 as its argument, while a null or shorter filter
		// gives null.
		if(filter == null || filter.length() <= 8192) return null;
		else return Localisation.getText(TAB_STATE_PREFIX + "chart.saveError.filter", 8192);
	}

	@Override
	protected void writeState(Preferences prefs) {
		// Null fields are skipped, so reloading falls back to the constructor's defaults. The
		// period is written only in custom mode, which matches what the loader reads.
		if(agentAddress != null) prefs.put(agentAddressKey, agentAddress.toString());
		if(ifIndex != null) prefs.putLong(ifIndexKey, ifIndex);
		if(units != null) prefs.put(unitsKey, units.name());
		prefs.putBoolean(showFilterKey, showFilter);
		if(filter != null) prefs.put(filterKey, filter);
		if(timeMode != null) {
			prefs.put(timeModeKey, timeMode.name());
			if(period != null && timeMode == TimeMode.custom) {
				prefs.putLong(startTimeKey, period.getStart().getTime());
				prefs.putLong(endTimeKey, period.getEnd().getTime());
				prefs.putInt(intervalSizeKey, period.getIntervalMinutes());
			}
		}
	}
	@Override
	public String describe() {
		// Joins the tab type and every field with commas; null fields appear as the text null.
		StringBuilder triple = new StringBuilder(256);
		triple.append(" tab state: ").append(getTabType()).append(',');
		triple.append(agentAddress).append(',');
		triple.append(ifIndex).append(',');
		triple.append(units).append(',');
		triple.append(showFilter).append(',');
		triple.append(filter).append(',');
		triple.append(timeMode).append(',');
		triple.append(period);
		return triple.toString();
	}
}
