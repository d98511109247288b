/*
 * State of the interfaces table for one agent: the agent address plus the table's sort column and
 * order. The preferences constructor and writeState use the same keys. resolve and getDisplayName
 * turn the address back into an agent through the controller, and they handle the agentAll and
 * wapAll placeholders directly.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

import javax.swing.SortOrder;

/**
 * Interfaces tab wrapper
 */
public class InterfacesTabState extends TabState {

	public static final TabId INTERFACES_TYPE = TabId.interfaces;
	private static final String interfacesMessageKey = TAB_STATE_PREFIX + "interfaces";
	private static final String agentAddressKey = "agentAddress";
	private static final String sortColumnKey = "sortColumn";
	private static final String sortOrderKey = "sortOrder";
	private NetworkAddress agentAddress;
	private int sortColumn;
	private SortOrder sortOrder;

	public InterfacesTabState(Preferences prefs) 
	throws UnknownHostException {
		String sAgentAddress = prefs.get(agentAddressKey, null);
		// The address is required when loading. Missing or blank text throws UnknownHostException,
		// which createState rethrows as IllegalArgumentException.
		if(sAgentAddress == null || sAgentAddress.trim().length() == 0) 
			throw new UnknownHostException(null);
		agentAddress = NetworkAddress.parse3(sAgentAddress);

		// Sort handling matches EventsTabState: -1 means no sort column, and a missing or unknown
		// order becomes UNSORTED.
		sortColumn = prefs.getInt(sortColumnKey, -1);
		sortOrder = null;
		if(sortColumn != -1) {
			try { sortOrder = SortOrder.valueOf(prefs.get(sortOrderKey, null)); }
			catch (Exception ex) { sortOrder = SortOrder.UNSORTED; }
		}
	}

	public InterfacesTabState(ClientSFlowAgent agent,
			int sortColumn, SortOrder sortOrder) {
		// With a null agent, agentAddress stays null, and writeState then omits the address key
		// that the preferences constructor requires.
		if(agent != null) {
			this.agentAddress = agent.getAgent();
		}

		this.sortColumn = sortColumn;
		this.sortOrder = sortOrder;
	}

	@Override
	public Object getTarget() { return this.agentAddress; }

	@Override
	public TabId getTabType() { return INTERFACES_TYPE; }

	@Override
	public boolean isDefault() { return false; }

	/**
	 * Returns the placeholder agents without a lookup; any other address gets the controller's
	 * result, which may be null.
	 */
	public ClientSFlowAgent resolve(ClientAgentController agentController) {
		if(this.agentAddress == null) return null;

		if(agentAddress.equals(ClientSFlowAgent.agentAll.getAgent())) return ClientSFlowAgent.agentAll;
		if(agentAddress.equals(ClientSFlowAgent.wapAll.getAgent())) return ClientSFlowAgent.wapAll;

		return agentController.getAgent(agentAddress);
	}
	public NetworkAddress getAgentAddress() { return agentAddress; }
	public int getSortColumn() { return sortColumn; }
	public SortOrder getSortOrder() { return sortOrder; }

	@Override
	public String getSaveError(){ return null; }

	@Override
	protected void writeState(Preferences prefs) { 
		if(agentAddress != null) prefs.put(agentAddressKey, agentAddress.toString());
		prefs.putInt(sortColumnKey, sortColumn);
		if(sortColumn != -1 && sortOrder != null) prefs.put(sortOrderKey, sortOrder.name());
	}

	public String getDisplayName() { 
		// A hostAll address is not checked here and goes through resolve and the controller. If
		// the agent cannot be resolved, the raw address text is used.
		if(agentAddress == null) return Localisation.getText(TAB_STATE_PREFIX + "none");
		else {
			ClientSFlowAgent agent = resolve(SFlowTrend.getInstance().getController().getAgentModel());
			if(agent == null) return agentAddress.toString();
			else return agent.toString();
		}
	}

	@Override
	public String describe() {
		StringBuilder triple = new StringBuilder(256);
		triple.append(" tab state: ").append(getTabType()).append(',');
		triple.append(agentAddress).append(',');
		triple.append(sortColumn).append(',');
		triple.append(sortOrder);
		return triple.toString();
	}

	@Override
	public String toString() { 
		// The localized interfaces label takes the display name as its argument.
		return Localisation.getText(interfacesMessageKey, getDisplayName()); 
	}
}
