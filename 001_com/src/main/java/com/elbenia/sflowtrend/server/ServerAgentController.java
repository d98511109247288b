/*
 * Keeps a map of sFlow agents, keyed by network address, in step with the settings saved under the
 * "agents" preferences node, with database events that report agent locations appearing or
 * disappearing, and with the transitions the agents report back. It limits how many agents have
 * sFlow enabled to maxAgents, registering each enabled agent's address with the flow collector and
 * removing it when the agent is disabled. All agents share one SNMP session, one thread pool for
 * SNMP work, one ping socket, the timer and the receiver target held here. Changes reach the event
 * sink as agent snapshots or events. terminate disables the agents and waits, up to a configured
 * timeout, for them to release before closing SNMP.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.api.model.AgentInfo;
import com.elbenia.sflowtrend.api.model.AgentState;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.discovery.SFlowConfig;
import com.elbenia.sflowtrend.discovery.SnmpParams;
import com.elbenia.sflowtrend.model.event.AgentStateChangedEvent;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.DataSources;
import com.elbenia.sflowtrend.query.DatabaseEvent;
import com.elbenia.sflowtrend.query.DatabaseListener;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.records.FlowCollector;
import com.elbenia.sflowtrend.support.JsonPreferencesFactory;

import java.io.IOException;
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

import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class ServerAgentController implements ServerSFlowAgent.TransitionListener, DatabaseListener {

    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.server");
    private static final String AGENTS_NODE = "agents";
    private static final String SAVED_SWITCH_DNS_THREAD = "SavedSwitchDNS";
    private static final String SWITCH_DNS_THREAD = "SwitchDNS";
    private static final String SNMP_GROUP_NAME = "SNMPGroup";
    private static final String SNMP_EXECUTOR_PREFIX = "SnmpExecutor-";
    /**
     * Both the core and the maximum size of the SNMP thread pool, read once from configuration.
     */
    private static final int MAX_JOBS = Configuration2.snmpMaxJobs.getInt();
    /**
     * The job id that onSampleAdded matches; samples from other jobs are ignored there.
     */
    private static final int POLL_JOB = 71;
    /**
     * Limit on agents with sFlow enabled; -1 means no limit, as hasCapacity shows.
     */
    private int maxAgents = 1;
    private final JsonPreferencesFactory configStore;
    private FlowCollector agentStore;
    /**
     * The constructor wraps this in Collections.synchronizedMap. Code that iterates its values
     * locks the map itself, and getAgents hands out a copy for iteration.
     */
    private Map<NetworkAddress, ServerSFlowAgent> agentsByKey;
    /**
     * Count of agents with sFlow enabled, changed only while this object's monitor is held.
     */
    private int activeAgents = 0;
    private final AggregatorSpec agentManager;
    private final LocalServer eventSink;
    private boolean autoEnable = Configuration2.autoEnable.getBoolean();
    private SnmpParams settings;
    private SFlowConfig pingTarget;
    private Timer timer;
    private ThreadGroup threadGroup = new ThreadGroup(SNMP_GROUP_NAME);
    private final DatagramSocket pingSocket;
    private final ThreadPoolExecutor executor;
    /**
     * Starts with one permit. terminate lowers it by one per agent it waits for, and each release
     * adds one back, so acquiring succeeds only after all of them have released. For example,
     * three agents take it to -2, and the third release brings it back to 1.
     */
    private final AgentSemaphore shutdownPermits = new AgentSemaphore(1);

    private Snmp snmp;

    /**
     * Exposes Semaphore's protected reducePermits.
     */
    class AgentSemaphore extends Semaphore {
        private static final long serialVersionUID = 1L;

        public AgentSemaphore(int permits) {
            super(permits);
        }

        @Override
        public void reducePermits(int reduction) {
            super.reducePermits(reduction);
        }
    }

    int getMaxAgents() {
        return maxAgents;
    }

    /**
     * Disables agents in the copied list's order until the active count fits the new limit, and a
     * limit of -1 disables none. For example, 7 active agents and a limit of 5 disable the first
     * two enabled agents met.
     */
    synchronized void setMaxAgents(int maxAgents) {
        this.maxAgents = maxAgents;
        if (this.maxAgents != -1 && this.activeAgents > this.maxAgents) {
            Iterator<ServerSFlowAgent> i = getAgents().iterator();
            while (this.activeAgents > this.maxAgents && i.hasNext()) {
                disableAgent(i.next());
            }
        }
    }

    ServerAgentController(LocalServer eventSink, FlowCollector agentStore, AggregatorSpec agentManager, Timer timer, JsonPreferencesFactory configStore,  SnmpParams settings, SFlowConfig pingTarget) {
        // Core and maximum size are equal and the queue is unbounded, so extra SNMP jobs wait
        // instead of adding threads. allowCoreThreadTimeOut lets idle threads end after 60
        // seconds.
        this.executor = new ThreadPoolExecutor(MAX_JOBS, MAX_JOBS,
                                               60, TimeUnit.SECONDS,
                                               new LinkedBlockingQueue<Runnable>(),
                                               new ThreadFactory() {
            private int threadNumber = 0;
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(threadGroup, r, SNMP_EXECUTOR_PREFIX
                        + threadNumber++);
            }
        });
        this.executor.allowCoreThreadTimeOut(true);

        try {
            // One UDP SNMP session is shared by all agents, and a user-based security model with a
            // fresh local engine ID is registered globally for SNMPv3. If any step fails, snmp
            // stays null and the agents receive null.
            DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
            this.snmp = new Snmp(transport);
            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);
            this.snmp.listen();
        } catch (IOException e) {
            this.snmp = null;
            LOG.severe("ServerAgentController.ServerAgentController: could not start SNMP: " + e.getLocalizedMessage());
        }
        this.eventSink = eventSink;
        this.agentManager = agentManager;
        this.timer = timer;
        this.agentManager.addListener(this);
        this.configStore = configStore;
        this.agentStore = agentStore;
        this.agentsByKey = Collections.synchronizedMap(new HashMap<NetworkAddress, ServerSFlowAgent>());
        DatagramSocket pingSocket = null;
        try {
            pingSocket = new DatagramSocket();
            // A 25 ms receive timeout on the shared ping socket. If creating the socket fails, the
            // field and every agent get null.
            pingSocket.setSoTimeout(25);
        } catch (SocketException e) {
            LOG.warning("ServerAgentController ping socket initialisation: " + e);
        }
        this.pingSocket = pingSocket;
        this.pingTarget = pingTarget;
        this.settings = settings;
    }

    void loadSettings() {
        try {
            Preferences agentsNode = configStore.getRootNode().node(AGENTS_NODE);
            // Each child node is one saved agent. It is enabled only if it was saved enabled and
            // the limit still has room; otherwise its settings are switched to disabled.
            for (String key : agentsNode.childrenNames()) {
                try {
                    Preferences agentNode = agentsNode.node(key);
                    AgentInfo agentSettings = new AgentInfo(agentNode, settings);
                    // The capacity check, the increment and the map insertion stay together under
                    // the same monitor that guards every other change to activeAgents.
                    synchronized (this) {
                        if (agentSettings.isEnabled() && hasCapacity()) {
                            this.activeAgents++;
                        } else {
                            agentSettings.setEnabled(false);
                        }
                        ServerSFlowAgent agent = new ServerSFlowAgent(agentSettings, settings, this.pingTarget, snmp, this.agentManager, this, executor, pingSocket, this.timer);
                        this.agentsByKey.put(agent.getAgentId(), agent);
                        if (agent.isSFlowEnabled()) {
                            this.agentStore.addFlow(agent.getAgentId());
                        }
                    }
                } catch (UnknownHostException e) {
                    LOG.warning("ServerAgentController.loadSettings: cannot create agent " + key + ": " + e.getMessage());
                }
            }
            agentsNode.flush();
        } catch (BackingStoreException e) {
            LOG.severe("Cannot read backing store: " + e.getMessage());
        }
        this.agentManager.checkAgents();
        // The list is copied before the thread starts, so agents added later are not looked up by
        // this thread.
        final List<ServerSFlowAgent> agents = getAgents();
        // resolve the saved agents' host names in the background
        Thread resolveDnsThread = new Thread(SAVED_SWITCH_DNS_THREAD) {

            @Override
            public void run() {
                for (ServerSFlowAgent agent : agents) {
                    if (agent.hostnameChanged()) {
                        eventSink.sendEventNotification(agent.snapshot());
                    }
                }
            }
        };
        // NORM_PRIORITY - 2 is 3, which is above MIN_PRIORITY of 1, so the lookup thread runs at
        // priority 3.
        resolveDnsThread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2));
        resolveDnsThread.start();
    }

    public SFlowConfig getPingTarget() {
        return pingTarget;
    }

    public SnmpParams getSettings() {
        return settings;
    }

    public void setSettings(SnmpParams newSettings) {
        // Null or identical settings are ignored; a different object replaces the stored one even
        // if its contents are equal.
        if (newSettings != null && newSettings != this.settings) {
            this.settings = newSettings;
            /*
             * Only update agents that derive their settings
             */
            Iterator<ServerSFlowAgent> i = getAgents().iterator();
            while (i.hasNext()) {
                ServerSFlowAgent a = i.next();
                // Each agent is locked while isAutoReceiver is checked, then reconfigured through
                // updateAgent with its own snapshot, so reconfigure receives the new
                // this.settings.
                synchronized (a) {
                    if (a.isAutoReceiver()) {
                        updateAgent(a.snapshot());
                    }
                }
            }
        }
    }

    Preferences getAgentsPreferences() {
        return this.configStore.getRootNode().node(AGENTS_NODE);
    }

    @Override
    public void onTransition(ServerSFlowAgent source, AgentInfo agentInfo, AgentStateChangedEvent event) {

        // Prefers the event's state and falls back to the settings' state; both may be absent.
        AgentState agentState = event == null ? (agentInfo == null ? null : agentInfo.getState()) : event.getState();
        AgentState.AgentSummaryState summaryState = agentState == null ? null : agentState.getSummaryState();
        NetworkAddress oldAddr = agentInfo == null ? null : agentInfo.getOldAgentAddress();
        // Because && binds tighter than ||, a closed agent is cleaned up when it reports an SNMP
        // error or its summary state is released.
        if (source.isClosed() && (agentState != null && agentState.getSnmpError() != null || summaryState == AgentState.AgentSummaryState.released)) {
            cleanUpAgent(source);
        } else if (event != null) {
            this.eventSink.sendNotification(event);
        } else if (agentInfo != null && oldAddr != null) {
            // change IP address
            NetworkAddress newAddr = agentInfo.getAgentAddress();
            // An old address means the agent moved. Its flow and map entry are re-keyed to the new
            // address, with the flow added only if sFlow is enabled, and clearPrevious runs after
            // the sink is notified.
            this.agentStore.removeFlow(oldAddr);
            this.agentsByKey.remove(oldAddr);
            if (source.isSFlowEnabled()) {
                this.agentStore.addFlow(newAddr);
            }
            this.agentsByKey.put(newAddr, source);
            this.eventSink.sendEventNotification(agentInfo);
            source.clearPrevious();
        } else {
            this.eventSink.sendEventNotification(agentInfo);
        }
    }

    void setPingTarget(InetAddress target, int port) {
        this.pingTarget = new SFlowConfig(target, port);
        Iterator<ServerSFlowAgent> i = getAgents().iterator();
        while (i.hasNext()) {
            ServerSFlowAgent a = i.next();
            a.updateReceiverAddress(this.pingTarget);
        }
    }

    void updatePort(int timeout, int port) throws SocketException {
        // The collector restarts first, so a SocketException there leaves the port and the agents
        // unchanged. Agents are updated only when the port actually differs, and the target keeps
        // its address.
        this.agentStore.restart(timeout);
        if (this.pingTarget.getPort() != port) {
            this.pingTarget = new SFlowConfig(this.pingTarget.getAddress(), port);
            Iterator<ServerSFlowAgent> i = getAgents().iterator();
            while (i.hasNext()) {
                ServerSFlowAgent a = i.next();
                a.updateReceiverPort(this.pingTarget);
            }
        }
    }

    /**
     * verify is passed through to the agent: updateAgent passes true and addAgentIfMissing passes
     * false.
     */
    private void createAgent(AgentConfigInfo cfg, boolean verify) {
        ServerSFlowAgent agent;
        // The capacity check, count, map entry and flow registration are made together under the
        // monitor; the notification and the DNS lookup happen after it is released.
        synchronized (this) {
            if (cfg.isEnabled() && hasCapacity()) {
                this.activeAgents++;
            } else {
                cfg.setEnabled(false);
            }
            agent = new ServerSFlowAgent(cfg, this.settings, this.pingTarget, snmp, this.agentManager, this, executor, pingSocket, timer, verify);
            this.agentsByKey.put(agent.getAgentId(), agent);
            if (agent.isSFlowEnabled()) {
                this.agentStore.addFlow(agent.getAgentId());
            }
        }
        this.eventSink.sendEventNotification(agent.snapshot());
        // Host-name lookup runs on its own thread, so creation does not wait for it, and a second
        // snapshot is sent only if the name changed.
        Thread resolveDnsThread = new Thread(SWITCH_DNS_THREAD) {

            @Override
            public void run() {
                if (agent.hostnameChanged()) {
                    eventSink.sendEventNotification(agent.snapshot());
                }
            }
        };
        resolveDnsThread.start();
    }

    private void addAgentIfMissing(NetworkAddress locn) {
        if (!this.agentsByKey.containsKey(locn)) {
            // An agent known only by its location uses that address for both address fields, and
            // it is enabled only when autoEnable is configured and there is room.
            AgentConfigInfo cfg = new AgentConfigInfo(
                    locn, locn,
                    true,
                    this.settings,
                    this.autoEnable,
                    false);
            createAgent(cfg, false);
        }
    }

    void pollAgents(Set<NetworkAddress> inactiveLocalAgents) {
        Iterator<NetworkAddress> iter = inactiveLocalAgents.iterator();
        // Each listed address's agent is marked closed. Agents without sFlow are cleaned up at
        // once, enabled ones are disabled, and addresses with no agent are skipped.
        while (iter.hasNext()) {
            NetworkAddress locn = iter.next();
            ServerSFlowAgent agent = this.agentsByKey.get(locn);
            if (agent != null) {
                agent.markClosed();
                if (!agent.isSFlowEnabled()) {
                    this.cleanUpAgent(agent);
                } else {
                    this.disableAgent(agent);
                }
            }
        }
    }

    /**
     * Drops the agent's flow and unregisters it from the aggregator; an unknown agent there is
     * logged only at fine level.
     */
    private void cleanUpAgent(ServerSFlowAgent agent) {
        NetworkAddress key = agent.getAgentId();
        this.agentStore.dropFlow(key);
        try {
            agent.clearTransitionListeners();
            this.agentManager.removeAgent(key);
        } catch (UnknownAgentException e) {
            LOG.fine("ServerAgentController.cleanUpDeletedAgent: exception removing agent "  + key + ": "+ e);
        }
    }

    private void removeAgent(NetworkAddress locn) {
        ServerSFlowAgent agent = this.agentsByKey.get(locn);
        if (agent != null) {
            // Removal, settings deletion, listener clearing and task cancelling all happen under
            // the agent's lock, so they do not interleave with other code that locks the agent,
            // such as onSampleAdded.
            synchronized (agent) {
                this.agentsByKey.remove(locn);
                agent.removeSettings();
                agent.clearTransitionListeners();
                agent.cancelTasks();
            }
            this.eventSink.notifyAgentStatus(locn);
        }
    }

    /**
     * Synchronized because it changes activeAgents. An address not in the map creates a new agent.
     * Otherwise enabling needs room and disabling frees a slot: with a limit of 5 and 5 active,
     * enabling a sixth leaves cfg disabled but still applies the rest of it.
     */
    private synchronized void updateAgent(AgentConfigInfo cfg) {
        ServerSFlowAgent agent =  this.agentsByKey.get(cfg.getAgentAddress());
        if (agent == null) {
            createAgent(cfg, true);
        } else {
            if (cfg.isEnabled() && !agent.isSFlowEnabled()) {
                if (hasCapacity()) {
                    this.activeAgents++;
                    this.agentStore.addFlow(agent.getAgentId());
                } else {
                    cfg.setEnabled(false);
                }
            } else if (agent.isSFlowEnabled() && !cfg.isEnabled()) {
                this.activeAgents--;
                this.agentStore.removeFlow(agent.getAgentId());
            }
            agent.reconfigure(cfg, this.settings, this.pingTarget, true);
            this.eventSink.sendEventNotification(agent.snapshot());
        }
    }

    void updateAgents(List<AgentConfigInfo> agentsInfo) {
        Iterator<AgentConfigInfo> iter = agentsInfo.iterator();
        while (iter.hasNext()) {
            AgentConfigInfo agentFields = iter.next();
            updateAgent(agentFields);
            // Posted settings start an agent found from its traffic, as one added here starts.
            ServerSFlowAgent agent = getAgent(agentFields.getAgentAddress());
            if (agent != null) {
                // Runs after updateAgent, so an agent that was just created is already in the map.
                agent.startRunning(this.pingTarget);
            }
        }
    }

    public ServerSFlowAgent getAgent(NetworkAddress agentAddress) {
        synchronized(this.agentsByKey) {
            return this.agentsByKey.get(agentAddress);
        }
    }

    public List<ServerSFlowAgent> getAgents() {
        synchronized(this.agentsByKey) {
            // The copy is taken under the map's lock, so callers can iterate it while agents are
            // added or removed.
            return new ArrayList<ServerSFlowAgent>(this.agentsByKey.values());
        }
    }

    List<AgentInfo> getAgentSettings() {
        // The size is only a capacity hint; the values are read under the map's lock, as
        // synchronizedMap requires for iteration.
        List<AgentInfo> agents = new ArrayList<AgentInfo>(this.agentsByKey.size());
        synchronized(this.agentsByKey) {
            for (ServerSFlowAgent a : this.agentsByKey.values()) {
                agents.add(a.snapshot());
            }
        }
        return agents;
    }

    Set<NetworkAddress> getAgentKeys() {
        // Returns the collector's flows, which this class adds only for agents with sFlow enabled.
        return this.agentStore.getFlows();
    }

    IfTable getAgentStats(NetworkAddress agentAddress) {
        ServerSFlowAgent agent = this.agentsByKey.get(agentAddress);
        if (agent != null) {
            return agent.buildIfTable();
        }
        return null;
    }

    private boolean hasCapacity() {
        // Callers hold this object's monitor. With a limit of 5 and 5 active this gives false, and
        // a limit of -1 always gives true.
        return this.activeAgents < this.maxAgents || this.maxAgents == -1;
    }

    private synchronized void disableAgent(ServerSFlowAgent agent) {
        // Null or already disabled agents are ignored, so the count drops only once per agent. The
        // disabled snapshot is sent before the agent is reconfigured with it.
        if (agent != null && agent.isSFlowEnabled()) {
            this.agentStore.removeFlow(agent.getAgentId());
            AgentInfo settings = agent.snapshot();
            settings.setEnabled(false);
            this.activeAgents--;
            this.eventSink.sendEventNotification(settings);
            agent.reconfigure(settings, this.settings, this.pingTarget, false);
        }
    }

    void terminate() {
        // Releases one shutdown permit when an agent reaches the released state, or when it is
        // closed with an SNMP error.
        ServerSFlowAgent.TransitionListener listener = new ServerSFlowAgent.TransitionListener() {

            @Override
            public void onTransition(ServerSFlowAgent agent, AgentInfo settings, AgentStateChangedEvent event) {
                AgentState agentState = event == null ? (settings == null ? null : settings.getState()) : event.getState();
                AgentState.AgentSummaryState summaryState = agentState == null ? null : agentState.getSummaryState();
                if (AgentState.AgentSummaryState.released == summaryState || settings != null && agent.isClosed() && settings.getState().getSnmpError() != null) {
                    shutdownPermits.release();
                }
            }
        };
        // The listener is added before disabling so no transition is missed. Permits are reduced
        // only for agents that are enabled and have a receiver set.
        for (ServerSFlowAgent a : getAgents()) {
            a.addTransitionListener(listener);
            if (a.isSFlowEnabled() && a.isRcvrSet()) {
                this.shutdownPermits.reducePermits(1);
            }
            disableAgent(a);
        }
        try {
            // Waits at most the configured number of seconds; SNMP is closed whether or not every
            // agent released in time.
            this.shutdownPermits.tryAcquire(Configuration2.snmpQuitTimeout.getInt(), TimeUnit.SECONDS);
            if (this.snmp != null) {
                this.snmp.close();
            }
        } catch (InterruptedException e) {
            Debugger.reportInternalError("ServerAgentController.terminate", e);
        } catch (IOException e) {
            Debugger.reportInternalError("ServerAgentController.terminate", e);
        }
    }

    @Override
    public void onDatabaseEvent(DatabaseEvent event) {
        // An added location gains an agent only if none exists, and any other event removes the
        // agent for that location.
        if (event.isAdded()) {
            addAgentIfMissing(event.getLocation());
        } else {
            removeAgent(event.getLocation());
        }
    }

    @Override
    public void onSampleAdded(NetworkAddress location, long start, int jobId) {
        // Acts only on POLL_JOB samples, and only on the first one per agent, because the polled
        // flag stops later ones.
        if (jobId == POLL_JOB) {
            ServerSFlowAgent agent = agentsByKey.get(location);
            if (agent != null && !agent.isSnmpPolled()) {
                AgentInfo snapshot;
                // The flag, the save and the snapshot happen together under the agent's lock, and
                // the notification is sent after it is released.
                synchronized (agent) {
                    agent.setSnmpPolled(true);
                    agent.saveSettings();
                    snapshot = agent.snapshot();
                }
                eventSink.sendEventNotification(snapshot);
            }
        }
    }

    @Override
    public void onSampleRemoved(NetworkAddress location) {
        final ServerSFlowAgent agent = agentsByKey.get(location);
        if (agent != null) {
            // Refreshing SNMP and notifying run on a new thread in the SNMP thread group rather
            // than on the calling thread.
            new Thread(threadGroup, "updateAgentTask:" + agent.getAgentId()) {
                @Override
                public void run() {
                    agent.refreshSnmp(agent.snapshot(), pingTarget);
                    eventSink.sendEventNotification(agent.snapshot());
                }
            }.start();
        }
    }

    @Override
    public void onUpdate(final NetworkAddress location, final Datasrc ds, final AbstractDatasrcDescriptor desc, final DataSources dataSources) {
        final ServerSFlowAgent agent = agentsByKey.get(location);
        // The if covers the whole thread creation, so an unknown location starts no thread.
        if (agent != null)
            new Thread(threadGroup, "updateAgentTask:" + agent.getAgentId()) {
            @Override
            public void run() {
                agent.setIfConfig(dataSources);
                eventSink.sendEventNotification(agent.snapshot());
            }
        }.start();
    }

}
