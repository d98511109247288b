/*
 * Keeps a synchronized map from agent address to ClientSFlowAgent and tells registered UI
 * listeners when that set of agents changes. loadAgents fills the map once and sets the loaded
 * flag. updateAgent, setAgentState and removeAgent do nothing until that flag is set; after it,
 * they post their map changes to the event thread. After each change, the code works out which
 * views are affected and fires only those notifications. There are four kinds, all kept in one
 * EventListenerList: the polled-agent list, the services selection list, the services table and
 * per-agent state. The class also drives the agent configuration dialog and the enable switches,
 * which limit enabled agents to maxActive.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerOptions;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.DataSources;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.HostDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.snmp.SFlowConfig;
import com.elbenia.sflowtrend.chartcontrols.EnableAgentCheckBox;
import com.elbenia.sflowtrend.ui.dialogs.AgentConfigDialog;
import com.elbenia.sflowtrend.ui.dialogs.AgentEntry;
import com.elbenia.sflowtrend.ui.dialogs.ConfirmDialog;
import com.elbenia.sflowtrend.ui.events.ColumnsEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateListener;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.ListListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

/**
 * Manage the list of known sFlow agents.
 *
 */
public class ClientAgentController implements ActionListener
{
	private EventListenerList listeners;
	private Frame frame;
	private AgentConfigDialog agentTable;
	/**
	 * Keyed by agent address; updateAgent re-keys an existing entry when an agent reports a new
	 * address, so listeners keep the same ClientSFlowAgent object.
	 */
	private Map<NetworkAddress, ClientSFlowAgent> agents;
	private LocalClient model;
	private boolean loaded = false;
	/**
	 * Upper bound on simultaneously enabled agents checked by actionPerformed; -1 means no limit.
	 */
	private int maxActive = 1;
	private int pollInterval = SFlowConfig.defaultPort();
	/**
	 * Holds the size of the last services list built by getServices, not the number of agents in
	 * the map.
	 */
	private int agentCount = 0;

	public ClientAgentController(LocalClient model) {
		this.model = model;
		this.agents = Collections.synchronizedMap(new HashMap<NetworkAddress, ClientSFlowAgent>());
		this.agentTable = new AgentConfigDialog();
		this.listeners = new EventListenerList();
		ClientSFlowAgent.init(this);
	}

	public void setMaxActive(int max) {
		maxActive = max;
		agentTable.setMaxAgents(max);
	}

	/**
	 * Blocks until the event thread has built every agent, so the map and the first notifications
	 * are complete before loaded is set and later updates are let through.
	 */
	public synchronized void loadAgents() throws ConnectionException {
		// process the agent list on the event thread
		try {
			final List<AgentInfo> agentList = model.getAgentList();
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					for (AgentInfo e : agentList) {
						NetworkAddress addr = e.getAgentAddress();
						ClientSFlowAgent agent = new ClientSFlowAgent(ClientAgentController.this, e);
						agents.put(addr, agent);
					}

					// if agents were found, notify listeners
					if (!agentList.isEmpty()) {
						// Listeners are notified only when the server returned at least one agent;
						// an empty list still marks the controller as loaded.
						agentCount = getServices().size();
						fireAgentsChanged();
						fireServicesChanged();
						fireTableChanged();
					}
				}
			});
		} catch (InvocationTargetException ex) {
			Debugger.reportInternalError("ClientAgentController.loadAgents", ex.getCause());
		} catch (InterruptedException ex) {
			Debugger.reportInternalError("ClientAgentController.loadAgents", ex);
		}
		// Set even if the event-thread work failed, so updates are accepted from here on.
		loaded = true;
	}

	public void setFrame(Frame frame) {
		agentTable.setOwner(frame);
		this.frame = frame;
	}

	/**
	 * Fires only the notifications the new agent affects; for example, an agent with host counters
	 * but no agent counters triggers a services event and no table event.
	 */
	private ClientSFlowAgent addAgent(AgentInfo agentInfo) {
		ClientSFlowAgent newAgent = new ClientSFlowAgent(this, agentInfo);
		agents.put(agentInfo.getAgentAddress(), newAgent);
		if (newAgent.isPolled())
			fireAgentsChanged();
		if (newAgent.hasHostCounters())
			fireServicesChanged();
		if (newAgent.hasAgentCounters())
			fireTableChanged();
		return newAgent;
	}

	/**
	 * Create or update the sFlow agent (run in UI thread).
	 *
	 * @param item
	 */
	public synchronized void updateAgent(AgentInfo item) {
		// Updates that arrive before loadAgents completes are dropped.
		if (loaded) {
			final NetworkAddress address = item.getAgentAddress();
			final AgentInfo agentInfo = item;
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					ClientSFlowAgent oldAgent = null;
					// When the agent's address has changed, the old entry is moved under the new
					// key before the update is applied, so it is updated rather than duplicated.
					NetworkAddress oldAddress = agentInfo.getOldAgentAddress();
					if (oldAddress != null) {
						oldAgent = agents.get(oldAddress);
						agents.remove(oldAddress);
						if (oldAgent != null) {
							agents.put(address, oldAgent);
						}
					} else {
						oldAgent = agents.get(address);
					}
					// update or create?
					if (oldAgent == null)
						addAgent(item);
					else {
						// The change checks and update() run under the agent's lock, so the flags
						// describe exactly this update.
						synchronized (oldAgent) {
							// check for changes in polled, counters, host and identity
							boolean wasPolled = (oldAgent.isFlowOnly() != agentInfo.isWap());
							ClientSFlowAgent.PendingChanges changes = oldAgent.update(agentInfo);
							if (wasPolled || changes.isPolledChanged()
								|| (oldAgent.isPolled() && changes.isEnabledChanged())) {
								fireAgentsChanged();
							}
							if (changes.isCountersChanged())
								fireServicesChanged();
							if (changes.isHostChanged())
								fireTableChanged();
							if (changes.isIdentityChanged()
								|| changes.isSamplingChanged() || changes.isEnabledChanged()) {
								// Identity changes are passed on so state listeners can refresh
								// displayed names.
								fireAgentState(oldAgent, changes.isIdentityChanged());
							}
						}
					}
				}
			});
		}
	}

	/**
	 * The status is applied on the caller's thread at once; only the notifications are deferred to
	 * the event thread.
	 */
	public synchronized void setAgentState(NetworkAddress addr, AgentState state) {
		if (loaded) {
			final ClientSFlowAgent agent = agents.get(addr);
			if (agent != null) {
				// True when the enabled flag is about to change, not when the agent was previously
				// enabled.
				final boolean wasEnabled = (agent.isEnabled() != state.isEnabled());
				agent.setStatus(state);
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// A name refresh is signalled only when names come from sysName and the
						// agent has reached an SNMP-ready or configured state.
						boolean nameChanged = ((state.getSummaryState() == AgentState.SummaryState.snmpOK
							|| state.getSummaryState() == AgentState.SummaryState.configured)
							&& Options.getInstance().getAgentNamePolicy() == Options.AgentNamePolicy.sysName);
						// notify subscribers as appropriate
						if (wasEnabled)
							fireAgentsChanged();
						fireAgentState(agent, nameChanged);
					}
				});
			}
		}
	}

	public IfTable getAgentDetails(NetworkAddress agent) throws ConnectionException {
		return model.getIfTable(agent);
	}

	public synchronized void removeAgent(final NetworkAddress who) {
		if (loaded) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// The flags are read before removal so the right views are refreshed; an
					// unknown address removes nothing and fires nothing.
					boolean host = false;
					boolean poll = false;
					boolean agent = false;
					ClientSFlowAgent a = agents.get(who);
					if (a != null) {
						host = a.hasHostCounters();
						poll = a.isPolled();
						agent = a.hasAgentCounters();
					}
					agents.remove(who);
					if (poll)
						fireAgentsChanged();
					if (host)
						fireServicesChanged();
					if (agent)
						fireTableChanged();
				}
			});
		}
	}

	public int size2() {
		return agents.size();
	}

	/**
	 * Returns a new list, so callers can iterate or change it without touching the map.
	 */
	public ArrayList<ClientSFlowAgent> getAgents() {
		return new ArrayList<ClientSFlowAgent>(agents.values());
	}

	/**
	 * Keeps only polled agents; this is the list carried by agents-changed events.
	 */
	public ArrayList<ClientSFlowAgent> getEnabledAgents() {
		ArrayList<ClientSFlowAgent> items = new ArrayList<ClientSFlowAgent>();
		for (ClientSFlowAgent item : agents.values()) {
			if (item.isPolled()) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Compares each agent's own address rather than the map key, unlike getAgent.
	 */
	public ClientSFlowAgent findAgent(NetworkAddress who) {
		for (ClientSFlowAgent item : getAgents()) {
			if (item.getAddress().equals(who))
				return item;
		}
		return null;
	}

	public ClientSFlowAgent getAgent(NetworkAddress address) {
		return agents.get(address);
	}

	public int getAgentCount() {
		return this.agentCount;
	}

	/**
	 * Builds the service selections from the physical and logical entity data sources that have
	 * host descriptors. Entries with a UUID are merged across agents: the first one found is kept,
	 * and later agents add their label and data source to it. Entries without a UUID stay
	 * separate. Finally, any label shared by two or more selections turns on the detail flag for
	 * all of them. For example, two agents reporting hostname "web1" under different UUIDs give
	 * two selections, both flagged.
	 */
	public List<Selection> getServices() {
		HashMap<UUID, Selection> b = new HashMap<UUID, Selection>();
		ArrayList<Selection> a = new ArrayList<Selection>();
		// add each host and service to the list
		for (ClientSFlowAgent item : agents.values()) {
			DataSources map = item.getCounterMap();
			for (Datasrc dsi : map.getSourceKeys()) {
				AbstractDatasrcDescriptor desc = map.getSource(dsi);
				boolean logicalServices = (dsi.getDsClass() == Datasrc.DsClass.entLogicalEntity);
				boolean physicalServices = (dsi.getDsClass() == Datasrc.DsClass.entPhysicalEntity);
				if ((logicalServices || physicalServices)
					&& desc instanceof HostDatasrcDescriptor) {
					HostDatasrcDescriptor hd = (HostDatasrcDescriptor) desc;
					Selection n = new Selection(hd.getUuid(), hd.getHostname(), item.getAgent(), dsi, physicalServices);
					if (logicalServices) {
						// set the adapters values for a logical network services item
						n.setMembers(hd.getAdapterCounts());
					}
					if (n.hasUuid()) {
						Selection s = b.get(hd.getUuid());
						if (s == null) {
							b.put(n.getUuid(), n);
						} else {
							// add the agent and labelName to the combined Selection record
							// note: need only combine physical or logical entities
							s.setLabel(hd.getHostname(), physicalServices);
							s.set(item.getAgent(), dsi, physicalServices);
						}
					} else {
						a.add(n);
					}
				}
			}
		}
		HashMap<String, Selection> sorter = new HashMap<String, Selection>();
		ArrayList<Selection> s = new ArrayList(a);
		s.addAll(b.values());
		// if duplicate name, switch both to show IP detail (using Selection flag)
		for (Selection item : s) {
			Selection s2 = sorter.get(item.getLabel());
			if (s2 == null) {
				sorter.put(item.getLabel(), item);
			} else {
				item.setShowDetail(true);
				s2.setShowDetail(true);
			}
		}

		return s;
	}

	public void setPollInterval(int interval) {
		pollInterval = interval;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	/**
	 * Load agent table with data from the Server data model and display it.
	 *
	 */
	void refreshAgentTable() {
		// The dialog receives the current agents, the addresses that are sending data and the
		// global SNMP parameters; changes are written back only when showDialog returns true.
		Set<NetworkAddress> sendingAgents = new HashSet<NetworkAddress>();
		try {
			sendingAgents = model.getSendingAgents();
			ServerOptions opt = model.getServerOptions();
			if (agentTable.showDialog(getAgents(), sendingAgents, opt.getGlobalSnmpParams()))
				applyAgentTable();
		} catch (ConnectionException ex) {
			model.handleConnectionException("showAgentTable", ex);
		}
	}

	/**
	 * Process a changed AgentEntry and save to server if appropriate.
	 *
	 * @param entry a changed agent entry.
	 * @throws ConnectionException
	 */
	private void saveAgentRow(AgentEntry entry) throws ConnectionException {
		// Builds the server-side configuration from the dialog row and sends it as a single
		// update.
		AgentConfig config = new AgentConfig(entry.getAgentAddress(),
			entry.getSnmpAddress(), entry.getUseParentParams(), entry.getSnmpParams(),
			entry.getEnabled(), entry.getSnmpConfig());
		model.updateAgent(config);
	}

	/**
	 * Update changes made to agent. configuration and close the dialog.
	 * (may or may not have config values that were changed)
	 *
	 */
	private void applyAgentTable() {
		// The window stays busy until done() runs, and done() runs whether the saves succeeded or
		// a ConnectionException stopped them.
		model.getMainWindow().setBusy(true);
		SwingWorker task = new SwingWorker<Boolean, Object>() {
			public Boolean doInBackground() {
				boolean ok = false;
				try {
					// Remove rows in one batch
					model.removeAgents(agentTable.getAgents());
					// Update each row in the table...
					List<AgentEntry> rows = agentTable.getRows();
					// Update existing enabled agents first
					for (Iterator<AgentEntry> it = rows.iterator(); it.hasNext();) {
						AgentEntry row = it.next();
						if (row.getSource() != null
							&& row.getSource().isEnabled()) {
							saveAgentRow(row);
							// Dropping the row here keeps the second loop from saving it again.
							it.remove();	// Not needed later
						}
					}
					// Update NEW agents next
					for (AgentEntry row : rows) {
						// Existing rows that are neither enabled nor pending are not saved in
						// either loop.
						if (row.getSource() == null || row.isPending()) {
							saveAgentRow(row);
						}
					}
					ok = true;
				} catch (ConnectionException ex) {
					model.handleConnectionException("ClientAgentController.processAgentTable", ex);
				}
				return ok;
			}

			public void done() {
				agentTable.release();
				model.getMainWindow().setBusy(false);
			}
		};
		task.execute();
	}

	/**
	 * Register a listener to monitor agent changes.
	 *
	 * @param listener the listener to subscribe.
	 */
	public void addAgentListener(ItemStateListener listener) {
		listeners.add(ItemStateListener.class, listener);
	}

	/**
	 * Cancel agent changes for a listener.
	 *
	 * @param listener
	 */
	public void removeAgentListener(ItemStateListener listener) {
		listeners.remove(ItemStateListener.class, listener);
	}

	/**
	 * Called when the agent has been enabled or disabled.
	 *
	 * @param agent
	 */
	private void fireAgentState(ClientSFlowAgent agent, boolean nameChanged) {
		// EventListenerList stores class and listener in pairs, so the loop steps by two from the
		// end. Listeners are called newest first, and the event is built only if at least one
		// listener matches.
		Object[] listeners = this.listeners.getListenerList();
		ItemStateEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ItemStateListener.class) {
				if (e == null) {
					e = new ItemStateEvent(this, agent, nameChanged);
				}
				((ItemStateListener) listeners[i + 1]).onItemState(e);
			}
		}
	}

	/**
	 * Register a listener to monitor sFlow service changes.
	 *
	 * @param listener
	 */
	public void addServiceListener(RowsListener listener) {
		listeners.add(RowsListener.class, listener);
	}

	/**
	 * Stop monitoring sFlow service changes.
	 *
	 * @param listener
	 */
	public void removeServiceListener(RowsListener listener) {
		listeners.remove(RowsListener.class, listener);
	}

	/**
	 * Called when an sFlow service is added or removed.
	 *
	 */
	private void fireServicesChanged() {
		// Recomputes the service list and refreshes agentCount before passing the same list to
		// every services listener.
		List<Selection> services = getServices();
		this.agentCount = services.size();
		notifyServices(services);
	}

	private void notifyServices(List<Selection> services) {
		Object[] listeners = this.listeners.getListenerList();
		RowsEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == RowsListener.class) {
				if (e == null) {
					e = new RowsEvent(this, services);
				}
				((RowsListener) listeners[i + 1]).onRows(e);
			}
		}
	}

	/**
	 * Register a listener to monitor sFlow table changes.
	 *
	 * @param listener
	 */
	public void addTableListener(ListListener listener) {
		listeners.add(ListListener.class, listener);
	}

	/**
	 * Stop monitoring sFlow table changes.
	 *
	 * @param listener
	 */
	public void removeTableListener(ListListener listener) {
		listeners.remove(ListListener.class, listener);
	}

	/**
	 * Called when the featured table changes.
	 *
	 */
	private void fireTableChanged() {
		Object[] listeners = this.listeners.getListenerList();
		ColumnsEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ListListener.class) {
				if (e == null) {
					// The table event carries the ServicesHost rows collected from a fresh
					// snapshot of all agents.
					e = new ColumnsEvent(this, ServicesHost.collectServices(getAgents()));
				}
				((ListListener) listeners[i + 1]).onListChanged(e);
			}
		}
	}

	/**
	 * Register a listener to monitor sFlow traffic changes.
	 *
	 * @param listener
	 */
	public void addDataListener(ItemsListener listener) {
		listeners.add(ItemsListener.class, listener);
	}

	/**
	 * Stop monitoring sFlow traffic changes.
	 *
	 * @param listener
	 */
	public void removeDataListener(ItemsListener listener) {
		listeners.remove(ItemsListener.class, listener);
	}

	/**
	 * Called when the agent tree changes.
	 *
	 */
	private void fireAgentsChanged() {
		Object[] listeners = this.listeners.getListenerList();
		ItemsEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ItemsListener.class) {
				if (e == null) {
					// The event carries only polled agents, taken when the first matching listener
					// is found.
					e = new ItemsEvent(this, getEnabledAgents());
				}
				((ItemsListener) listeners[i + 1]).onItemsChanged(e);
			}
		}
	}

	/**
	 * Called when an agent enable switch changes state.
	 *
	 * @param ev
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			// Only the enable switch command is handled; other action commands are ignored.
			if (ev.getActionCommand().equals("enableSwitch")) {
				EnableAgentCheckBox switchButton = (EnableAgentCheckBox) ev.getSource();
				ClientSFlowAgent agent = switchButton.getAgent();
				if (switchButton.isSelected() && agent != null) {
					// The count includes this agent if it is already enabled. otherAgent is the
					// first enabled agent other than this one.
					ArrayList<ClientSFlowAgent> agents = getAgents();
					// Count how many agents are enabled and find "other" enabled agent
					int enabledCount = 0;
					ClientSFlowAgent otherAgent = null;
					for (ClientSFlowAgent tester : agents) {
						if (tester.isEnabled()) {
							enabledCount++;
							if (otherAgent == null && !tester.equals(agent)) {
								otherAgent = tester;
							}
						}
					}
					// For example, with maxActive 1 and one other agent enabled, enabledCount is
					// 1, which is not below 1, so the code swaps agents instead of simply enabling
					// this one.
					if (maxActive == -1 || enabledCount < maxActive) {
						model.setAgentEnabled(agent, true);
					} else {
						boolean confirmed = true;
						Query query = Query.disableAgent;
						// When the user has turned this warning off, the swap happens without
						// asking.
						if (Options.getInstance().isWarningEnabled(query)) {
							// need to turn off one of the enabled agents
							String title = Localisation.getText("agentConfig.title", SFlowTrendUI.getHomeName());
							ConfirmDialog dialog = new ConfirmDialog(frame, title, query,
								agent.toString(), String.valueOf(maxActive), otherAgent.toString());
							dialog.setVisible(true);
							// apply the option settings
							if (dialog.isChecked()) {
								Options.getInstance().setWarningEnabled(query, false);
							}
							if (!dialog.isConfirmed()) {
								// If the user declines, the checkbox is unselected again and no
								// enabled state changes.
								switchButton.setSelected(false);
								confirmed = false;
							}
						}
						if (confirmed) {
							// The other agent is disabled before this one is enabled, so the limit
							// is not exceeded in between.
							model.setAgentEnabled(otherAgent, false);
							model.setAgentEnabled(agent, true);
						}
					}
				} else if (!switchButton.isSelected() && agent != null) {
					model.setAgentEnabled(agent, false);
				}
			}
		} catch (ConnectionException ex) {
			model.handleConnectionException("actionPerformed", ex);
		}
	}
}
