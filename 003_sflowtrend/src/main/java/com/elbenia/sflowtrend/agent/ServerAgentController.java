/*
 * Owns the server's set of sFlow agents, keyed by agent address in a synchronized map. It counts
 * enabled agents against a configurable limit. Agents are created from saved preferences
 * (loadSettings), from database table events, and from configuration updates. Each agent is
 * watched as an Observable, and its state and address changes are forwarded to the LocalServer
 * view and to the SFlowReceiver store. SNMP work runs on a fixed-size thread pool shared by all
 * agents. terminate disables every agent and uses a semaphore to wait for running SNMP walks to
 * end.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.agent.config.AgentInfo;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.config.AgentState.SummaryState;
import com.elbenia.sflowtrend.connection.event.AgentStateChangedEvent;
import com.elbenia.sflowtrend.core.ConfigPreferences;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.DatabaseEvent;
import com.elbenia.sflowtrend.database.StoreException;
import com.elbenia.sflowtrend.database.TableListener;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.SFlowReceiver;
import com.elbenia.sflowtrend.decode.source.AgentAddress;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.snmp.IfTable;
import com.elbenia.sflowtrend.snmp.SFlowConfig;
import com.elbenia.sflowtrend.ui.AppProps;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ServerAgentController implements Observer, TableListener {
	
	/** The logger for this package **/
	private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.server");
	
    private static final String AGENTS_NODE = "agents";
    private static final String SAVED_SWITCH_DNS_THREAD = "SavedSwitchDNS";
    private static final String SWITCH_DNS_THREAD = "SwitchDNS";
    private static final String SNMP_GROUP_NAME = "SNMPGroup";
    private static final String EXECUTOR_PREFIX = "SnmpExecutor-";
    /**
     * Used as both core and maximum size of the SNMP executor.
     */
    private static final int MAX_JOBS = AppProps.getInt("sflowtrend.snmp.maxJobs");

    final private ConfigPreferences dnsLookup;
    private SFlowReceiver settingsStore;
    /**
     * -1 means no limit (see canEnableAgent). Otherwise it is the maximum number of enabled
     * agents.
     */
    private int agentLimit = 1;
    private Map<AgentAddress, ServerSFlowAgent> agents;
    /**
     * Number of enabled agents. It is updated inside blocks synchronized on this controller so it
     * stays consistent with the limit checks.
     */
    private int activeCount = 0;
    private final Database networkConfig;
    private final LocalServer view;
    private boolean autoEnable = AppProps.getBoolean("sflowtrend.autoEnable");
    private Config options;
    private SFlowConfig defaultEndpoint;
    private Timer timer;
    private ThreadGroup threadGroup;
    private final DatagramSocket pingSocket;
	private final ThreadPoolExecutor executor;
	/**
	 * Starts with one permit. terminate drives it negative by one per running SNMP walk.
	 */
	private final SnmpPermits snmpPermits = new SnmpPermits(1);

    int getAgentLimit() {
        return agentLimit;
    }

    /**
     * Disables agents in map order until the count fits. Example: limit 2 with 4 active agents
     * disables the first two active ones found. Lowering to -1 disables nothing.
     */
    synchronized void setAgentLimit(int value) {
        agentLimit = value;
        if(agentLimit != -1 && activeCount > agentLimit) {
            Iterator<ServerSFlowAgent> iterator = getAgents().iterator();
            while(activeCount > agentLimit && iterator.hasNext()) {
                disableAgent(iterator.next());
            }
        }
    }

    ServerAgentController(LocalServer view, SFlowReceiver settingsStore,
        Database networkConfig, Timer timer, ConfigPreferences dnsLookup,
        Config options, SFlowConfig defaultEndpoint) {
    	threadGroup = new ThreadGroup(SNMP_GROUP_NAME);
        // Core and maximum sizes are equal and the queue is unbounded, so extra jobs wait in the
        // queue. With allowCoreThreadTimeOut, idle threads exit after 60 seconds.
        executor = new ThreadPoolExecutor(MAX_JOBS, MAX_JOBS, 60L, TimeUnit.SECONDS,
       		 new LinkedBlockingQueue<Runnable>(),
       		 new ThreadFactory() {
       			private int threadNumber = 0;
				@Override
				public Thread newThread(Runnable r) {
					// Threads are named SnmpExecutor-0, SnmpExecutor-1 and so on, in the SNMPGroup
					// thread group.
					return new Thread(threadGroup, r, EXECUTOR_PREFIX + threadNumber++);
				}
       				 
			});
        executor.allowCoreThreadTimeOut(true);
        this.view = view;
        this.networkConfig = networkConfig;
        this.timer = timer;
        this.networkConfig.registerAgent(this);
        this.dnsLookup = dnsLookup;
        this.settingsStore = settingsStore;
        agents = Collections
            .synchronizedMap(new HashMap<AgentAddress, ServerSFlowAgent>());
        // A single UDP socket with a 25 ms receive timeout is shared by all agents. If it cannot
        // be created, the warning is logged and null is passed to the agents.
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(25);
        } catch (SocketException e) {
        	LOG.warning("ServerAgentController ping socket initialisation: " + e);
        }
        this.pingSocket = socket;
        this.defaultEndpoint = defaultEndpoint;
        this.options = options;
    }

    /**
     * Must run after construction. Each child node under agents becomes an agent; a host that
     * cannot be resolved skips only that node. Saved agents are enabled only while the limit
     * allows. Example: with limit 1 and two saved enabled agents, the second is stored back as
     * disabled by the flush. Host names are then resolved on a low-priority background thread, and
     * the view is updated for each agent whose name resolved.
     */
    void loadSettings() {
        // load data
        try {
            Preferences persistentAgentsData = dnsLookup.getPreferences()
                .node(AGENTS_NODE);
            for(String key : persistentAgentsData.childrenNames()) {
                try {
                    Preferences agentSettings = persistentAgentsData.node(key);
                    AgentInfo settings
                        = new AgentInfo(agentSettings, options);
                    ServerSFlowAgent agent;
                    synchronized(this) {
                        if(settings.isEnabled() && canEnableAgent()) {
                            activeCount++;
                        }
                        else {
                            settings.setEnabled(false);
                        }
                        agent = new ServerSFlowAgent(settings, options, defaultEndpoint,
                                networkConfig, this, executor, pingSocket, timer);
                        agents.put(agent.getAddress(), agent);
                        // The receiver store is told only about agents that are active.
                        if (agent.isActive()) {
                            settingsStore.enableAgent(agent.getAddress());
                        }
                    }
                }
                catch(UnknownHostException uh) {
                    LOG.warning("ServerAgentController.loadSettings: cannot create agent "
                        + key + ": " + uh.getMessage());
                }
            }
            // put accounted values back into preferences
            persistentAgentsData.flush();
        }
        catch(BackingStoreException bse) {
            LOG.severe("Cannot read backing store: " + bse.getMessage());
        }
        networkConfig.resetAgents();
        final List<ServerSFlowAgent> agentList = getAgents();
        Thread reloadAgents = new Thread(SAVED_SWITCH_DNS_THREAD) {
            @Override
            public void run() {
                for (ServerSFlowAgent agent : agentList) {
                    if(agent.resolveHostName()) {
                        view.queueTask(agent.getSettings());
                    }
                }
            }
        };
        // NORM_PRIORITY minus 2 is 3, which stays above MIN_PRIORITY (1).
        reloadAgents.setPriority(Math.max(Thread.NORM_PRIORITY - 2, Thread.MIN_PRIORITY));
        reloadAgents.start();
    }
    
    public SFlowConfig getDefaultEndpoint() {
		return defaultEndpoint;
	}

	public Config getOptions() {
		return options;
	}
	
	/**
	 * A null value or the same instance does nothing. Only agents that use the default options are
	 * re-applied, each under its own lock.
	 */
	public void setOptions(Config options) {
		if(options != null && options != this.options) {
			this.options = options;
			for(ServerSFlowAgent agent : this.getAgents()) {
				synchronized(agent) {
					if(agent.usesDefaultOptions()) {
						updateAgent(agent.getSettings());
					}
				}
			}
		}
	}

	Preferences getAgentsPreferences() {
        return dnsLookup.getPreferences().node(AGENTS_NODE);
    }

    @Override
    public void update(Observable o, Object arg) {

        ServerSFlowAgent agent = (ServerSFlowAgent)o;
        AgentStateChangedEvent event = arg instanceof AgentStateChangedEvent
            ? (AgentStateChangedEvent)arg : null;
        AgentInfo settings = arg instanceof AgentInfo ? (AgentInfo)arg : null;
        
        // release means maybe delete
        AgentState state = event == null ? (settings == null ? null : settings.getState()) : event.getState();
        SummaryState summaryState = state != null ? state.getSummaryState() : null;

        AgentAddress settingsAddress = settings != null ? settings.getPreviousAddress() : null;

        // release agent for delete
        if(agent.isDeleted() &&
            (state != null && state.getResult() != null ||
            summaryState == SummaryState.released)) {
            cleanUpDeletedAgent(agent);
        }
        // else pass on the event
        else {
            if(event != null) {
                view.enqueue(event);
            }
            else if (settings != null && settingsAddress != null) {
                AgentAddress newAddress = settings.getAgentAddress();
                // update settings store entries of changed address
                settingsStore.disableAgent(settingsAddress);
                
                // The old key is removed before the new one is added, so the agent is never left
                // under its previous address.
                agents.remove(settingsAddress);
                if (agent.isActive()) {
                    settingsStore.enableAgent(newAddress);
                }
                agents.put(newAddress, agent);
                
                view.queueTask(settings);
                
                agent.addressChanged();
            }
            else {
                view.queueTask(settings);
            }
        }
    }

    void setDefaultAddress(InetAddress address, int port) {
        // Builds one new endpoint and pushes the same instance to every agent.
        defaultEndpoint = new SFlowConfig(address, port);
        for(ServerSFlowAgent agent : getAgents()) {
            agent.setDefaultAddress(defaultEndpoint);
        }
    }

    void setDefaultPort(int mode, int port) throws SocketException {
        // The receiver mode is set on every call. Agents are updated only when the port actually
        // differs, and the endpoint keeps its address.
        settingsStore.setReceiverMode(mode);
        if(defaultEndpoint.getPort() != port) {
            defaultEndpoint = new SFlowConfig(
                defaultEndpoint.getAgentAddress(),
                port);
            for(ServerSFlowAgent agent : getAgents()) {
                agent.setDefaultPort(defaultEndpoint);
            }
        }
    }

    /**
     * Create and initialise a new agent instance.
     */
    private void addAgent(AgentConfig config, boolean lookupDns) {
        final ServerSFlowAgent agent;
        synchronized (this) {
            if (config.isEnabled() && canEnableAgent()) {
                activeCount += 1;
            }
            else {
                config.setEnabled(false);
            }
            agent = new ServerSFlowAgent(config, options, defaultEndpoint, networkConfig, this, executor, pingSocket, timer, lookupDns);
            agents.put(agent.getAddress(), agent);
            if (agent.isActive()) {
                settingsStore.enableAgent(agent.getAddress());
            }
        }
        this.view.queueTask(agent.getSettings());
        // resolve the host name in the background
        Thread reloadAgents = new Thread(SWITCH_DNS_THREAD) {
            @Override
            public void run() {
                if(agent.resolveHostName()) {
                    view.queueTask(agent.getSettings());
                }
            }
        };
        reloadAgents.start();
    }

    private void ensureAgent(AgentAddress address) {
        // Addresses already in the map are left alone. New ones are created enabled only when the
        // sflowtrend.autoEnable property is set, and without a DNS lookup at creation.
        if(!agents.containsKey(address)) {
            addAgent(new AgentConfig(
                address, address, true, options, autoEnable, false), false);
        }
    }

    /**
     * Addresses with no agent are skipped. After refresh, inactive agents have their stored and
     * database data removed, and active ones are disabled.
     */
    void refreshAgents(Set<AgentAddress> toRefresh) {
        for (AgentAddress address : toRefresh) {
            ServerSFlowAgent agent = agents.get(address);
            if(agent != null) {
                agent.refresh();
                if(!agent.isActive()) {
                    cleanUpDeletedAgent(agent);
                }
                else {
                    //active agents only
                    disableAgent(agent);
                }
            }
        }
    }

    private void cleanUpDeletedAgent(ServerSFlowAgent agent) {
        // delete stored agent data
        AgentAddress address = agent.getAddress();
        // The agent is dropped from the receiver store before its observers and database entries
        // are removed.
        settingsStore.removeAgent(address);
        // delete database entries
        try {
            agent.deleteObservers();
            networkConfig.removeAgent(address);
        }
        catch(StoreException se) {
            // A StoreException here is only logged at fine level, and the cleanup is not retried.
            LOG.fine("ServerAgentController.cleanUpDeletedAgent: exception removing agent "
                + address + ": " + se);
        }
    }

    /**
     * Remove an agent and notify the view.
     */
    private void removeAgent(AgentAddress address) {
        // remove agent
        ServerSFlowAgent agent = agents.get(address);
        if(agent != null) {
            // Removal and shutdown happen under the agent's lock, so other blocks synchronized on
            // the agent cannot run between them. The view is notified after the lock is released.
            synchronized(agent) {
                agents.remove(address);
                agent.shutdown();
                agent.deleteObservers();
                
            }
            // notify and return
            view.enqueueNotification(address);
        }
    }

    /**
     * Update a running agent.
     */
    synchronized void updateAgent(AgentConfig config) {
        ServerSFlowAgent agent = agents.get(config.getAgentAddress());
        if(agent == null) {
            addAgent(config, true);
        }
        else {
            if(config.isEnabled() && !agent.isActive()) {
                if(canEnableAgent()) {
                    activeCount += 1;
                    settingsStore.enableAgent(agent.getAddress());
                }
                else {
                    config.setEnabled(false);
                }
            }
            else if(agent.isActive() && !config.isEnabled()) {
                activeCount -= 1;
                settingsStore.disableAgent(agent.getAddress());
            }
            agent.applySettings(config, options, defaultEndpoint, true);
            view.queueTask(agent.getSettings());
        }
    }

    public ServerSFlowAgent getAgent(AgentAddress address) {
        synchronized(agents) {
            return agents.get(address);
        }
    }

    /**
     * Returns a copy taken under the map lock, so callers can iterate while agents are added or
     * removed.
     */
    public List<ServerSFlowAgent> getAgents() {
        synchronized(agents) {
            return new ArrayList<ServerSFlowAgent>(agents.values());
        }
    }

    List<AgentInfo> getAgentSettingsList() {
        // The size is read outside the lock only to size the list. The copy itself happens under
        // the lock.
        List<AgentInfo> settings = new ArrayList<AgentInfo>(agents.size());
        synchronized(agents) {
            for(ServerSFlowAgent agent : agents.values()) {
                settings.add(agent.getSettings());
            }
        }
        return settings;
    }

    Set<AgentAddress> getAgentKeys() {
        return settingsStore.getAgentAddresses();
    }

    IfTable getAgentStats(AgentAddress agentAddress) {
        ServerSFlowAgent agent = agents.get(agentAddress);
        if (agent != null) {
            return agent.getIfTable();
        }
        else {
            return null;
        }
    }

    /**
     * Example: limit 3 with 3 active returns false, while limit -1 always returns true. Callers
     * hold this controller's lock so the check and the increment stay together.
     */
    private boolean canEnableAgent() {
        return activeCount < agentLimit || agentLimit == -1;
    }

    /**
     * Does nothing for null or inactive agents. Otherwise it removes the agent from the receiver
     * store, stores it as disabled, decrements the count and updates the view.
     */
    private synchronized void disableAgent(ServerSFlowAgent agent) {
        if (agent != null && agent.isActive()) {
            settingsStore.disableAgent(agent.getAddress());
            AgentInfo settings = agent.getSettings();
            settings.setEnabled(false);
            activeCount -= 1;
            view.queueTask(settings);
            agent.applySettings(settings, options, defaultEndpoint, false);
        }
    }

    /**
     * Disables all agents and waits for running SNMP walks to finish.
     */
    void terminate() {
    	// Releases one permit when an agent reports released, or when a walking agent's state has
    	// a result.
    	Observer observer = new Observer() {
			
			@Override
			public void update(Observable observable, Object arg) {
				AgentStateChangedEvent event = arg instanceof AgentStateChangedEvent
						? (AgentStateChangedEvent)arg : null;
				AgentInfo settings = arg instanceof AgentInfo ? (AgentInfo)arg : null;
				AgentState state = event == null ? (settings == null ? null : settings.getState()) : event.getState();
				SummaryState summary = state != null ? state.getSummaryState() : null;
				
				if((SummaryState.released == summary)
					|| (settings != null && settings.isWalking() && settings.getState().getResult() != null)) {
					ServerAgentController.this.snmpPermits.release();
				}
			}
		};
		
    	// The observer is attached before disabling, so the events caused by the disable are seen.
    	for (ServerSFlowAgent agent : this.getAgents()) {
    		agent.addObserver(observer);
    		//Count current SNMP walks.
    		if(agent.isActive() && agent.isWalking()) {
    			// Example: with 3 agents walking, permits go from 1 to -2. Three releases bring it
    			// back to 1, and then tryAcquire succeeds.
    			this.snmpPermits.reducePermits(1);
    		}
    		disableAgent(agent);
    	}

    	try {
			// The acquire result is ignored, so terminate returns after the
			// sflowtrend.snmpQuitTimeout seconds even if walks are still running.
			this.snmpPermits.tryAcquire(AppProps.getInt("sflowtrend.snmpQuitTimeout") , TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Debugger.reportInternalError("ServerAgentController.terminate", e);
		}
	}
    

    @Override
    public void onDatabaseEvent(DatabaseEvent e) {
        // An added event creates an agent if needed. Any other event removes the agent and
        // notifies the view.
        if(e.isAdded()) {
            ensureAgent(e.getAgentAddress());
        }
        else {
            removeAgent(e.getAgentAddress());
        }
    }

    @Override
    public void onRecordAdded(
            AgentAddress agentAddress, long recordAddress, int opCode) {
        // Opcode 'G' starts an SNMP gather. The pending flag is set under the agent's lock before
        // startGather, and agents already pending are skipped.
        if (opCode == 'G') {
            // start new SNMP gather
            final ServerSFlowAgent agent = agents.get(agentAddress);
            if(agent != null && !agent.isGatherPending()) {
                AgentInfo settings;
                synchronized(agent) {
                    agent.setGatherPending(true);
                    agent.startGather();
                    settings = agent.getSettings();
                }
                view.queueTask(settings);
            }
        }
    }

    @Override
    public void onRecordRemoved(AgentAddress agentAddress) {
        final ServerSFlowAgent agent = agents.get(agentAddress);
        if(agent != null) {
            // Reconfiguration runs on its own thread in the SNMP thread group, so the database
            // callback returns without waiting for it.
            new Thread(this.threadGroup, "updateAgentTask:" + agent.getAddress()) {
                @Override
                public void run() {
                    agent.reconfigure(defaultEndpoint);
                    view.queueTask(agent.getSettings());
                }
            }.start();
        }
    }

    @Override
    public void onRecordUpdated(AgentAddress agentAddress,
            Address bindAddress, AbstractDatasrcDescriptor template,
            com.elbenia.sflowtrend.database.AgentInfo proxy) {
        final ServerSFlowAgent agent = agents.get(agentAddress);
        if(agent != null) {
            new Thread(this.threadGroup, "updateAgentTask:" + agent.getAddress()) {
                @Override
                public void run() {
                    agent.setAgentConfig(proxy);
                    view.queueTask(agent.getSettings());
                }
            }.start();
        }
    }

    // Exposes the protected Semaphore.reducePermits
    class SnmpPermits extends Semaphore {
        private static final long serialVersionUID = 1L;

        public SnmpPermits(int permits) {
            super(permits);
        }

        @Override
        public void reducePermits(int reduction) {
            super.reducePermits(reduction);
        }
    }
}
