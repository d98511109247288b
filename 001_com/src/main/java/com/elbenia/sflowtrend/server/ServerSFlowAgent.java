/*
 * Keeps the server-side state of one sFlow agent and drives an SNMP state machine against the
 * device. The constructors and reconfigure record configuration and persist it through
 * saveSettings, then call applyState, which decides whether to queue discovery (submitSnmpInit),
 * queue sFlow configuration (submitSampling) or queue a release, and whether to start or cancel
 * the timer tasks. SNMP work is queued on a SerialExecutor wrapping the supplied executor and goes
 * through runSnmp, which shares snmpState, samplingSlot, ifTable and receiverList across jobs.
 * Every step calls notifyTransition, which rebuilds lastStatus and hands an AgentStateChangedEvent
 * to the registered TransitionListeners. Three Timer tasks (echo pings, periodic SNMP refresh and
 * sFlow lease renewal) feed work back into that same executor.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.NamePair;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.discovery.EngineIdException;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.discovery.IfTableWalker;
import com.elbenia.sflowtrend.discovery.SFlowAgentInfo;
import com.elbenia.sflowtrend.discovery.SFlowConfig;
import com.elbenia.sflowtrend.discovery.SFlowWalker;
import com.elbenia.sflowtrend.discovery.SnmpErrorStatus;
import com.elbenia.sflowtrend.discovery.SnmpParams;
import com.elbenia.sflowtrend.discovery.AgentState;
import com.elbenia.sflowtrend.discovery.SysQuery;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.DataSources;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.api.model.AgentInfo;
import com.elbenia.sflowtrend.api.model.AgentState.AgentSummaryState;
import com.elbenia.sflowtrend.model.event.AgentStateChangedEvent;
import com.elbenia.sflowtrend.support.SerialExecutor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.UdpAddress;

/**
 * A server-side representation of an sFlow agent. It tracks the agent's
 * SNMP and sFlow state on the server.
 */
public class ServerSFlowAgent {
    /**
     * Server events (engine-ID failures, interface loading, settings store, ping errors) go to
     * serverLogger; SNMP step warnings and transition traces go to snmpLogger.
     */
    private static final Logger serverLogger = Logger.getLogger("com.elbenia.sflowtrend.server");
    private static final Logger snmpLogger = Logger.getLogger("com.elbenia.sflowtrend.snmp");

    /**
     * Payload of every UDP echo datagram sent by PingTask; nothing here reads a reply.
     */
    private final static byte[] echoPayload = "sFlowTrend echo".getBytes();
    /**
     * Both intervals are configured in seconds and converted to milliseconds once, at class load;
     * a value of zero or less turns the matching task off, because startPing and startRefreshTask
     * schedule only when the interval is positive.
     */
    private final static int pingIntervalMs = Configuration2.sftPingInterval.getInt() * 1000;
    private final static int snmpRefreshIntervalMs = Configuration2.snmpRefreshInterval.getInt() * 1000;

    /**
     * Controller for this agent: it supplies the preferences node used by saveSettings and
     * removeSettings and the current SFlowConfig through getPingTarget, and both constructors
     * register it as the first transition listener.
     */
    private final ServerAgentController settings;

    /**
     * Guarded by its own monitor rather than by this; fireTransition copies it under that lock and
     * calls the listeners outside it.
     */
    private final ArrayList<TransitionListener> transitionListeners = new ArrayList<TransitionListener>();

    /**
     * May be null; then updateTarget does nothing and runSnmp skips its query loop, so only its
     * opening notifications are sent.
     */
    private final Snmp snmp;

    /**
     * Rebuilt by updateTarget at the start of every runSnmp call; the previous value is handed to
     * configureUsm alongside the new one.
     */
    private Target<UdpAddress> snmpTarget;

    private final Executor executor;
    private final DatagramSocket pingSocket;
    private final Timer timer;

    /**
     * Null means the task is not scheduled; each cancel method resets its field to null so the
     * matching start method can schedule again.
     */
    private TimerTask pingTask = null;
    private TimerTask refreshTask = null;
    private TimerTask creditTask;

    /**
     * SNMP address used for queries, pings and as the fallback label; agentId, by contrast, keys
     * equality, hashing, the interface database and stored settings, and changeAgentId replaces it
     * when the device reports a different sFlow agent address.
     */
    private NetworkAddress address;
    private NetworkAddress agentId;
    /**
     * Null means there is no distinct name (the lookup failed or returned the address text), and
     * getHostLabel then shows the address instead.
     */
    private String resolvedHostName;
    /**
     * Null makes getAgentName fall back to the address text; the first constructor starts it as an
     * empty string, which is returned as it is.
     */
    private String agentName;

    // true if sFlow is enabled for this agent
    private boolean sFlowEnabled = false;

    // if true, use the center's sFlow collectors
    private boolean autoReceiver = true;
    // if true, sFlow instance not yet configured
    private boolean rcvrNotSet = true;
    // if true, connected with SNMP
    private boolean snmpPolled = false;

    // false if this agent has been excluded
    private boolean running = false;

    /**
     * Set by markClosed; hostnameChanged checks it so that a slow DNS result arriving afterwards
     * is discarded.
     */
    private boolean closed = false;
    /**
     * Holds the replaced id after changeAgentId until clearPrevious is called, and is included in
     * every snapshot.
     */
    private NetworkAddress previousAgentId = null;

    // return value for getState API method
    private com.elbenia.sflowtrend.api.model.AgentState lastStatus = new com.elbenia.sflowtrend.api.model.AgentState();

    /**
     * ifInfoLoaded turns true on the first SNMP interface walk, and until then updateIfEntry does
     * nothing; ifTableValid stays false until the database update succeeds, so the next walk
     * counts as a change.
     */
    private boolean ifInfoLoaded = false;
    private IfTable ifTable;
    private boolean ifTableValid = false;

    // collector SNMP parameters in effect for this agent
    private SnmpParams receiver;

    // latest SNMP state
    private AgentState snmpState;

    // slot for sFlow configuration (if != -1)
    private int samplingSlot = -1;

    /**
     * Interface store keyed by agentId: the constructors read ifConfig from it, updateIfTable and
     * updateIfEntry push SNMP interface data into it, and buildIfTable reads that data back.
     */
    private AggregatorSpec ifDatabase;

    /**
     * Other receivers reported by SFlowWalker during the ifTableDone step; it stays null until
     * that step succeeds and is passed into every AgentState that notifyTransition builds.
     */
    private List<String> receiverList = null;

    // interface data sources configured for this agent
    private DataSources ifConfig;

    /**
     * Construct a server side representation of an sFlow agent from
     * an AgentConfigInfo instance.
     *
     * @param config config parameters from the UI
     * @param defaultReceiver default collector SNMP params
     * @param sFlowConfig default sFlow configuration
     * @param snmp SNMP session
     * @param dbAccess interface data source
     * @param sa the model element associated with this agent
     * @param executor background thread executor
     * @param pingSocket socket for sending ping (echo) datagrams
     * @param timer timer for scheduling tasks
     * @param running if true this agent will be run
     */
    public ServerSFlowAgent(AgentConfigInfo config, 
        SnmpParams defaultReceiver,
        SFlowConfig sFlowConfig,
        Snmp snmp,
        AggregatorSpec dbAccess,
        ServerAgentController sa,
        Executor executor,
        DatagramSocket pingSocket,
        Timer timer,
        boolean running) {

        this.ifDatabase = dbAccess;
        this.settings = sa;
        // All SNMP jobs and ping sends for this agent are queued on this one wrapper, never on the
        // raw executor.
        this.executor = new SerialExecutor(executor);
        this.pingSocket = pingSocket;
        this.timer = timer;
        this.snmp = snmp;

        // Registered before applyState runs, so the controller sees the first transitions queued
        // by this constructor.
        this.addTransitionListener(sa);

        agentId = config.getAgentAddress();

        address = config.getSnmpAddress();
        resolvedHostName = "";

        autoReceiver = config.isUseParentParams();
        SnmpParams configReceiverParams = config.getSnmpParams();
        // Per-agent SNMP parameters apply only when the config does not ask for the parent's and
        // actually carries some; with useParentParams false but null params, defaultReceiver is
        // still used.
        receiver = (autoReceiver || (configReceiverParams == null)) ? defaultReceiver : configReceiverParams ;
        
        agentName = "";

        // if true, sFlow is configured for this agent
        sFlowEnabled = config.isEnabled();
        // Stored inverted: snapshot passes !rcvrNotSet back as isSnmpConfig, which applyState uses
        // to choose between sampling and plain discovery.
        rcvrNotSet = !config.isSnmpConfig();

        // SNMP state
        snmpPolled = false;
        this.running = running;

        // An agent the database does not know is not an error; an empty DataSources for this id is
        // used instead.
        try {
            this.ifConfig = dbAccess.getDetails(this.agentId);
        } catch (UnknownAgentException ex) {
            ifConfig = new DataSources(this.agentId);
        }

        // Settings are persisted before any SNMP work is queued, so the stored configuration does
        // not depend on whether the device answers.
        saveSettings();

        // Only the enabled flag is replaced; summary, SNMP state, error and other owners are
        // copied from the default-constructed status.
        lastStatus = new com.elbenia.sflowtrend.api.model.AgentState(sFlowEnabled, lastStatus.getSummaryState(), 
                lastStatus.getSnmpState(), lastStatus.getSnmpError(), 
                lastStatus.getOtherOwners());

        // Passing true takes applyState's full branch: an enabled, running agent gets sampling or
        // discovery plus the refresh task, an enabled but stopped one only pings, and a disabled
        // one queues a release.
        applyState(this.snapshot(), sFlowConfig, true);
    }

    /**
     * Construct a server side representation of an sFlow agent from
     * an AgentInfo snapshot.
     *
     * @param aiTemplate snapshot that defines the initial state
     * @param defaultReceiver default collector SNMP params
     * @param sFlowConfig default sFlow configuration
     * @param snmp SNMP session
     * @param dbAccess interface data source
     * @param settings the model element associated with this agent
     * @param executor background thread executor
     * @param pingSocket socket for sending ping (echo) datagrams
     * @param timer timer for scheduling tasks
     */
    public ServerSFlowAgent(AgentInfo aiTemplate, 
        SnmpParams defaultReceiver,
        SFlowConfig sFlowConfig,
        Snmp snmp,
        AggregatorSpec dbAccess,
        ServerAgentController settings,
        Executor executor,
        DatagramSocket pingSocket,
        Timer timer) {

        this.ifDatabase = dbAccess;
        this.settings = settings;
        this.executor = new SerialExecutor(executor);
        this.pingSocket = pingSocket;
        this.timer = timer;
        this.snmp = snmp;

        this.addTransitionListener(settings);

        this.agentId = aiTemplate.getAgentAddress();

        address = aiTemplate.getSnmpAddress();
        // Unlike the config constructor, this one restores the resolved DNS name and sysName from
        // the snapshot instead of starting them empty.
        resolvedHostName = aiTemplate.getDnsName();

        autoReceiver = aiTemplate.isUseParentParams();
        SnmpParams configReceiverParams = aiTemplate.getSnmpParams();
        this.receiver = (autoReceiver || (configReceiverParams == null)) ? defaultReceiver : configReceiverParams ;
        
        agentName = aiTemplate.getSysName();

        // if true, sFlow is configured for this agent
        sFlowEnabled = aiTemplate.isEnabled();
        rcvrNotSet = !aiTemplate.isSnmpConfig();

        // SNMP state
        snmpPolled = aiTemplate.isWap();

        this.running = aiTemplate.isSwitch();
        
        try {
            this.ifConfig = dbAccess.getDetails(this.agentId);
        } catch (UnknownAgentException ex) {
            ifConfig = new DataSources(this.agentId);
        }

        saveSettings();

        lastStatus = new com.elbenia.sflowtrend.api.model.AgentState(sFlowEnabled, lastStatus.getSummaryState(), 
                lastStatus.getSnmpState(), lastStatus.getSnmpError(), 
                lastStatus.getOtherOwners());

        applyState(this.snapshot(), sFlowConfig, true);
    }

    /**
     * Builds a new target from the snapshot's params and SNMP address, using isSnmpConfig as the
     * force flag, then lets the params configure USM from the old and new targets; runSnmp turns
     * an EngineIdException from here into snmpError with unknownEngineId.
     */
    private void updateTarget(AgentInfo ai) throws EngineIdException{
        if(snmp != null) {
            boolean useForce = ai.isSnmpConfig();
            Target<UdpAddress> oldTarget = snmpTarget;
            snmpTarget = ai.getSnmpParams().createTarget(ai.getSnmpAddress(), useForce, snmp);

            ai.getSnmpParams().configureUsm(snmp, snmpTarget, oldTarget);
        }
    }

    /**
     * Start the SNMP work and timer tasks that match the agent's state.
     * @param ai source info
     * @param sFlowConfig sFlow configuration
     * @param f if true, the enabled state is new or has changed
     */
    private void applyState(AgentInfo ai, SFlowConfig sFlowConfig, boolean f) {
        // f is true when the enabled flag is new or has changed; only then are pinging and the
        // periodic tasks started or stopped.
        if(f) {
            if(ai.isEnabled()) {            // initial sFlow enabled state

                if(ai.isSwitch()) {        // initial running state
                    // With sFlow already configured, the agent goes straight to sampling setup and
                    // stops pinging; otherwise it is discovered first and pinged meanwhile.
                    if(ai.isSnmpConfig()) {    // sFlow already configured

                        submitSampling(ai, sFlowConfig);
                        cancelPing();

                    } else {

                        submitSnmpInit(ai);
                        startPing();

                    }

                    // The refresh task belongs only to running agents; it later calls refreshSnmp
                    // with this same snapshot.
                    startRefreshTask(ai);

                } else {
                    // Enabled but not running: only echo pings are sent and no SNMP work is
                    // queued.
                    startPing();

                }
            } else {        // sFlow disabled
                // The release job also cancels lease renewal, so together with the two cancels
                // below every periodic task stops.
                submitRelease(ai, sFlowConfig);
                cancelPing();
                cancelRefresh();
            }
        } else {
            // Without a change of the enabled flag, nothing happens unless the agent is both
            // enabled and running, and pinging is left as it is.
            if(ai.isEnabled() && this.isRunning()) {
                if(ai.isSnmpConfig()) {

                    // set options
                    submitSampling(ai, sFlowConfig);

                } else {
                    // sFlow not polled, restart
                    submitSnmpInit(ai);
                }
                // startRefreshTask cancels any existing refresh task, so each such call
                // reschedules it with a fresh random delay and the new snapshot.
                startRefreshTask(ai);
            }
        }
    }

    /**
     * Function to update the agent's configuration parameters.
     * @param config the new config parameters
     * @param defaultReceiver default SNMP params for collector
     * @param sFlowConfig default sFlow config
     * @param saveSettings if true save settings
     */
    void reconfigure(AgentConfigInfo config, SnmpParams defaultReceiver, 
            SFlowConfig sFlowConfig, boolean saveSettings) {
        
        boolean enabledChanged;
        AgentInfo ai;

        // Fields and the snapshot are updated together under the lock; applyState runs after the
        // lock is released, so submissions and timer scheduling happen outside this monitor.
        synchronized(this) {
            address = config.getSnmpAddress();

            autoReceiver = config.isUseParentParams();
            SnmpParams configReceiverParams = config.getSnmpParams();
            receiver = (autoReceiver || (configReceiverParams == null)) ? defaultReceiver : configReceiverParams ;
            
            rcvrNotSet = !config.isSnmpConfig();

            // Example: stored true and config false gives enabledChanged true, so applyState takes
            // the full branch and queues a release.
            enabledChanged = sFlowEnabled != config.isEnabled();
            sFlowEnabled = config.isEnabled();

            if(saveSettings) saveSettings();

            lastStatus = new com.elbenia.sflowtrend.api.model.AgentState(sFlowEnabled, lastStatus.getSummaryState(), 
                    lastStatus.getSnmpState(), lastStatus.getSnmpError(), 
                    lastStatus.getOtherOwners());

            ai = this.snapshot();
        }

        applyState(ai, sFlowConfig, enabledChanged);
    }

    /**
     * Function to start this agent running.
     * 
     * @param sFlowConfig default sFlow configuration
     */
    synchronized void startRunning(SFlowConfig sFlowConfig) {
        // The old value is captured first, so only a false-to-true change calls applyState and
        // repeated calls queue nothing new.
        boolean running = this.isRunning();
        this.running = true;
        saveSettings();

        if(!running) {
            applyState(this.snapshot(), sFlowConfig, false);
        }
    }

    /**
     * Function to set the data sources configured for this agent.
     * @param ifConfig current interface data sources
     */
    synchronized void setIfConfig(DataSources ifConfig) {
        // Replaces the data sources included in later snapshots; the change is not saved here.
        this.ifConfig = ifConfig;
    }

    /**
     * Configure SNMP for this agent. This function runs on
     * the SNMP executor.
     *
     * @param fromState do configuration starting from this state
     * @param toState do configuration up to this state
     * @param ai agent information snapshot, used to tailor SNMP queries
     * @param sfc SFlow configuration (e.g. sFlow collector parameters)
     */
    private void runSnmp(AgentState fromState, AgentState toState, AgentInfo ai, SFlowConfig sfc) {

        // Announces the starting state before any query, so listeners see for example init or
        // startRelease at once.
        snmpState = fromState;
        notifyTransition(null);
        
        // Steps that configure, update or release the collector need an SFlowConfig with an
        // address; without one the state becomes snmpError before the loop starts.
        if(((null == sfc) || (null == sfc.getAddress()))
            && ((toState == AgentState.sampling)
               || (toState == AgentState.updateSFlowRcvrDone)
               || (toState == AgentState.sFlowDisabled))) {
            // we need a valid sfc at this point
            snmpState = AgentState.snmpError;
            snmpLogger.warning(this + " runSnmp: invalid sFlow parameters");
            notifyTransition(null);
        }
        
        if(snmp != null) {
            boolean updated;
            // ses is not reset between iterations, so once a step sets it, later notifications in
            // the same run still carry it.
            SnmpErrorStatus ses = null;

            try {
                this.updateTarget(ai);

                // Each pass performs one step and stores the state it returns; the loop ends on
                // reaching toState or a terminal state. Example: discovery with toState
                // ifTableDone runs init, then systemDone, and stops before the sFlow walk.
                while(snmpState != toState && !snmpState.isTerminal()) {
                    updated = false;

                    switch(snmpState) {
                        // System walk; on success the sysName is stored and counts as an update
                        // only if it differs from the current name.
                        case init:
                            SysQuery sq = new SysQuery(snmp, snmpTarget);
                            snmpState = sq.walk();
                            if(AgentState.systemDone == snmpState) {
                                updated = setAgentName(sq.getSystemInfo().getSysName());
                            } else {
                                ses = sq.getErrorStatus();
                                if(SnmpErrorStatus.timedOut == ses) {
                                    // ensures agentState is different from init
                                    snmpState = AgentState.noSnmp;
                                }
                            }
                            break;

                        // Interface walk; a changed table is pushed into the interface database by
                        // updateIfTable.
                        case systemDone:
                            IfTableWalker itw = new IfTableWalker(snmp, snmpTarget);
                            snmpState = itw.walkIfTable();
                            if(AgentState.ifTableDone == snmpState) {
                                IfTable newList = itw.getIfTable();
                                updated = this.updateIfTable(newList);
                            } else {
                                ses = itw.getErrorStatus();
                            }
                            break;

                        // sFlow walk against the discovered interfaces; unless the device lacks
                        // sFlow, a different receiver list or reported agent address counts as an
                        // update.
                        case ifTableDone:
                            SFlowWalker sFlowWalker = new SFlowWalker(snmp, snmpTarget);

                            snmpState = sFlowWalker.startPolling(sfc, ifTable);
                            if(snmpState != AgentState.noSFlow) {
                                List<String> newList = sFlowWalker.getOtherReceivers();
                                updated = !newList.equals(receiverList);
                                receiverList = newList;

                                SFlowAgentInfo sai = sFlowWalker.getAgentInfo();
                                if(sai != null) {
                                    updated |= updateAgentId(sai.getAgent());
                                }
                            }
                            // The receiver slot is remembered only when sampling is reached; lease
                            // renewal, receiver updates and release all act on it.
                            if(snmpState == AgentState.sampling) {
                                samplingSlot = sFlowWalker.getReceiverIndex();
                            } else if(AgentState.snmpError == snmpState) {
                                ses = sFlowWalker.getErrorStatus();
                            }

                            break;

                        // Renews the lease on the stored slot; the receiver update and release
                        // cases below follow the same one-call pattern.
                        case refreshSFlowCredit:
                            sFlowWalker = new SFlowWalker(snmp, snmpTarget);
                            snmpState = sFlowWalker.renewLease(samplingSlot, sfc);
                            ses = sFlowWalker.getErrorStatus();
                            break;

                        case updateSFlowRcvrAddr:
                            sFlowWalker = new SFlowWalker(snmp, snmpTarget);
                            snmpState = sFlowWalker.changeReceiverAddress(samplingSlot, sfc);
                            ses = sFlowWalker.getErrorStatus();
                            break;

                        case updateSFlowRcvrPort:
                            sFlowWalker = new SFlowWalker(snmp, snmpTarget);
                            snmpState = sFlowWalker.changeReceiverPort(samplingSlot, sfc);
                            ses = sFlowWalker.getErrorStatus();
                            break;

                        case startRelease:
                            sFlowWalker = new SFlowWalker(snmp, snmpTarget);
                            snmpState = sFlowWalker.releaseReceiver(samplingSlot);
                            ses = sFlowWalker.getErrorStatus();
                            break;

                        default:
                            break;
                    }
                    // Every step is announced; a changed name, interface table, receiver list or
                    // agent id also sends a full snapshot through notifyStateChange.
                    notifyTransition(ses);
                    if(updated) {
                        notifyStateChange();
                    }
                }

                // Once SNMP fails, lease renewal stops; a later successful configuration starts it
                // again.
                if(AgentState.snmpError == snmpState) {
                    this.cancelCreditRefresh();
                }
            } catch(IOException e) {
                this.snmpState = AgentState.snmpError;
                snmpLogger.warning(this + " runSnmp: " + e.getMessage());
                notifyTransition(null);
            } catch(IllegalArgumentException e) {
                this.snmpState = AgentState.snmpError;
                Debugger.logWarning(snmpLogger, "ServerSFlowAgent.runSnmp", ServerResource.snmpInvalidParams, getAddress().toString(), e.getLocalizedMessage());
                notifyTransition(null);
            } catch(EngineIdException e) {
                this.snmpState = AgentState.snmpError;
                if(serverLogger.isLoggable(Level.FINE)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(this).append(" runSnmp: ").append(e.getLocalizedMessage());
                    serverLogger.fine(sb.toString());
                }
                notifyTransition(SnmpErrorStatus.unknownEngineId);
            } catch(Exception e) {
                this.snmpState = AgentState.snmpError;
                Debugger.reportInternalError(this + " runSnmp", e);
                notifyTransition(null);
            }
        }
    }

    /**
     * Run SNMP asynchronously to do initial device discovery.
     * @param ai agent information snapshot
     */
    private void submitSnmpInit(final AgentInfo ai) {
        // A null SFlowConfig is acceptable here because the target ifTableDone is not one of the
        // states that needs collector parameters.
        executor.execute(new Runnable() { public void run() {
            // discover system, interfaces, and sFlow configuration
            runSnmp(AgentState.init, AgentState.ifTableDone, ai, null);
        }});
    }

    /**
     * Run SNMP to configure sFlow, optionally cancelling the credit refresh task,
     * and start the credit refresh task once sampling is configured.
     *
     * @param ai agent information snapshot
     * @param sFlowCfg sFlow configuration
     * @param refreshSnmpTask if true, cancel the credit refresh task first
     */
    private void runSnmpSampling(AgentInfo ai, SFlowConfig sFlowCfg, boolean refreshSnmpTask) {
        if(refreshSnmpTask) {
            cancelCreditRefresh();
        }

        // A port of -1 starts the machine at badPort instead of init, so the device is not queried
        // with an unusable port.
        if(sFlowCfg.getPort() == -1) {
            // invalid receiver port
            runSnmp(AgentState.badPort, AgentState.sampling, ai, sFlowCfg);
        } else {
            // discover system, interfaces, and sFlow configuration
            runSnmp(AgentState.init, AgentState.sampling, ai, sFlowCfg);
        }
        // startCreditTask does nothing while a credit task exists, so callers that want a fresh
        // schedule cancel it first.
        if(AgentState.sampling == snmpState) {
            startCreditTask(ai);
        }
    }

    /**
     * Queues full sampling setup and cancels lease renewal first, so a credit task is rescheduled
     * with the new snapshot once sampling is reached.
     */
    private void submitSampling(final AgentInfo ai, final SFlowConfig sFlowCfg) {
        executor.execute(new Runnable() { public void run() {
            runSnmpSampling(ai, sFlowCfg, true);
        }});
    }

    /** 
     * Run SNMP to release the sFlow slot (if any).
     *
     * @param ai agent information snapshot
     * @param sFlowCfg sFlow configuration
     */
    public void submitRelease(final AgentInfo ai, final SFlowConfig sFlowCfg) {

        // Runs on the executor after any queued SNMP job, so it sees the state those jobs left
        // behind.
        executor.execute(new Runnable() { public void run() {
            cancelCreditRefresh();
            // The device is contacted only if sampling is active on a known slot; otherwise the
            // state goes straight to sFlowDisabled, whose summary is released.
            if(AgentState.sampling == snmpState
                && samplingSlot != -1) {

                // attempt SNMP release
                runSnmp(AgentState.startRelease, AgentState.sFlowDisabled, ai, sFlowCfg);

            } else {
                // nothing to release
                snmpState = AgentState.sFlowDisabled;
                notifyTransition(null);
            }
        }});
    }

    public void submitUpdateAddress(final AgentInfo ai, final SFlowConfig sFlowCfg) {
        executor.execute(new Runnable() { public void run() {

            // A previous badPort result means sampling was never reached, so the new address
            // triggers a full configuration attempt instead of an in-place update.
            if(snmpState == AgentState.badPort) {

                runSnmpSampling(ai, sFlowCfg, false);
            } else if(snmpState == AgentState.sampling) {

                // In-place change of the collector address on the current slot; in any state other
                // than badPort or sampling nothing is done.
                runSnmp(AgentState.updateSFlowRcvrAddr, AgentState.updateSFlowRcvrDone, ai, sFlowCfg);
                // updateSFlowRcvrDone is only a step marker and is mapped back to sampling; a lost
                // slot leads to full reconfiguration with a new credit task.
                if(AgentState.updateSFlowRcvrDone == snmpState) {
                    // restore
                    snmpState = AgentState.sampling;
                    notifyTransition(null);
                } else if(AgentState.lostRcvrSlot == snmpState) {
                    runSnmpSampling(ai, sFlowCfg, true);
                }
            }
        }});
    }

    public void submitUpdatePort(final AgentInfo ai, final SFlowConfig sFlowCfg) {
        executor.execute(new Runnable() { public void run() {

            // Same flow as submitUpdateAddress, except that the in-place step changes the receiver
            // port.
            if(snmpState == AgentState.badPort) {

                runSnmpSampling(ai, sFlowCfg, false);
            } else if(snmpState == AgentState.sampling) {

                runSnmp(AgentState.updateSFlowRcvrPort, AgentState.updateSFlowRcvrDone, ai, sFlowCfg);
                if(AgentState.updateSFlowRcvrDone == snmpState) {
                    // restore
                    snmpState = AgentState.sampling;
                    notifyTransition(null);
                } else if(AgentState.lostRcvrSlot == snmpState) {
                    runSnmpSampling(ai, sFlowCfg, true);
                }
            }
        }});
    }

    private void submitRefreshCredit(final AgentInfo ai, final SFlowConfig sFlowCfg) {
        executor.execute(new Runnable() { public void run() {

            // Renewal is only meaningful while sampling; in any other state the credit task
            // cancels itself below.
            if(snmpState == AgentState.sampling) {

                // try again to refresh credit lease
                runSnmp(AgentState.refreshSFlowCredit, AgentState.updateSFlowRcvrDone, ai, sFlowCfg);
                if(AgentState.updateSFlowRcvrDone == snmpState) {
                    // restore
                    snmpState = AgentState.sampling;
                    notifyTransition(null);
                } else if(AgentState.lostRcvrSlot == snmpState) {

                    // The credit task is not cancelled here because it is what queued this job;
                    // startCreditTask then sees it still set and keeps its existing schedule.
                    runSnmpSampling(ai, sFlowCfg, false);
                }
            } else {
                // stop the timer task
                cancelCreditRefresh();
            }
        }});
    }

    /**
     * Attempt SNMP (re)discovery in a background thread. 
     * @param ai agent information snapshot
     * @param sFlowCfg sFlow configuration
     */
    public void refreshSnmp(final AgentInfo ai, SFlowConfig sFlowCfg) {
        // Disabled agents are ignored; configured agents get full sampling setup, unconfigured
        // ones only discovery.
        if(ai.isEnabled()) {
            if(ai.isSnmpConfig()) {
                submitSampling(ai, sFlowCfg);
            } else  {
                submitSnmpInit(ai);
            }
        }
    }

    /**
     * create an immutable agent snapshot
     * @return the snapshot
     */
    public synchronized AgentInfo snapshot() {
        // The host label falls back to the address text, and isSnmpConfig is rebuilt from
        // !rcvrNotSet.
        AgentInfo rc = new AgentInfo(
                agentId, address, this.getHostLabel(), this.getAgentName(),
                autoReceiver, receiver, sFlowEnabled, !rcvrNotSet, snmpPolled,
                running, previousAgentId, lastStatus, ifConfig);
        
        return rc;
    }

    /**
     * Reverse-resolve the agent address and update the stored hostname.
     * @return true if hostname changed
     */
    boolean hostnameChanged() {
        // The reverse lookup runs outside the lock because it can block; only the update and the
        // comparison are synchronized.
        boolean rc;
        String oldHostname = resolvedHostName;

        try {
            InetAddress inetAddr = this.address.toInetAddress();
            // For an address without a reverse name this returns the address text, which
            // setResolvedHostName then clears to null.
            String newHostname = inetAddr.getCanonicalHostName();

            /* Ignore if agent is closed */
            synchronized(this) {
                if(this.isClosed()) {
                    return false;
                }

                this.setResolvedHostName(newHostname);

                // Returns true for any difference, including a change from a name to null, as when
                // the lookup now returns only the address.
                if (oldHostname == null) {
                    rc = resolvedHostName != null;
                } else {
                    rc = !oldHostname.equals(resolvedHostName);
                }
            }

        } catch (UnknownHostException ex) {
            // If the address cannot be turned into an InetAddress, the name is cleared, and the
            // result is true exactly when a name was set before.
            resolvedHostName = null;
            rc = resolvedHostName != oldHostname;
        }

        return rc;
    }

    public final NetworkAddress getAddress() { return address; }
    public final NetworkAddress getAgentId() { return agentId; }

    public NetworkAddress getPreviousAgentId() {
        return previousAgentId;
    }

    synchronized void clearPrevious() {
        previousAgentId = null;
    }

    /**
     * Settings stored under the old id are removed before the new id is saved, so the backing
     * store never holds both; the old id stays available through getPreviousAgentId.
     */
    private synchronized boolean changeAgentId(NetworkAddress newId) {
        boolean rc = false; 

        if(!agentId.equals(newId)) {
            removeSettings();

            // save old ID
            previousAgentId = agentId;
            agentId = newId;

            // store the updated agent ID
            saveSettings();
            rc = true;
        }

        return rc;
    }

    private synchronized boolean updateAgentId(NetworkAddress agentId) {
        // A device that reports no sFlow agent address is identified by its SNMP address.
        return changeAgentId(agentId == null ? this.address : agentId);
    }

    private synchronized String getHostLabel() {
        String rc = (resolvedHostName == null) ? 
                this.address.toString() : resolvedHostName;

        return rc;
    }

    /**
     * update resolvedHostName; it is cleared when it equals the address.
     * @param newHostname new resolved hostname
     */
    private synchronized void setResolvedHostName(String newHostname) {
        // IDN.toUnicode turns punycode labels back into Unicode; a result equal to the address
        // text clears the name, and settings are saved on every call, changed or not.
        String unicodeVersion = IDN.toUnicode(newHostname);
        if(!this.address.toString().equals(unicodeVersion)) {
            resolvedHostName = unicodeVersion;
        } else {
            resolvedHostName = null;
        }
        saveSettings();
    }

    public synchronized String getAgentName() {
        String rc = (this.agentName == null) ? 
            address.toString() : 
            agentName;
        return rc;
    }

    private synchronized boolean setAgentName(String agentName) {
        boolean rc = false;

        // Null-safe change test: null to null is no change, while a null name replacing a set name
        // is one; settings are saved only on a change.
        if((agentName == null && this.agentName != null)
            || (agentName != null && !agentName.equals(this.agentName))) {

            this.agentName = agentName;
            saveSettings();
            rc = true;
        }

        return rc;
    }

    private synchronized boolean updateIfTable(IfTable ifTable) {
        boolean rc;

        // Marked loaded even when nothing changed, so updateIfEntry can use the table from now on.
        this.ifInfoLoaded = true;
        // Example: on the first walk ifTableValid is false, so the table is taken and pushed even
        // if it equals the stored one.
        rc = !ifTableValid 
            || (this.ifTable != null && !this.ifTable.equals(ifTable))
            || (this.ifTable == null && ifTable != null);

        if(rc) {
            this.ifTable = ifTable;
            try {
                // Only interface indexes the database already knows are pushed; indexes found only
                // by SNMP are left for later updateIfEntry calls.
                Set<Long> currentList = ifDatabase.getTimestamps(agentId);

                for(Long ifIndex : currentList) {
                    updateIfEntry(ifIndex);
                }
                ifTableValid = true;
            } catch (UnknownAgentException ex) {
                serverLogger.fine(this + " updateIfInfo: exception getting interfaces: " + ex);
                rc = false;
                ifTableValid = false;
            }
        }
        return rc;
    }

    // push the SNMP interface entry to the database
    public synchronized void updateIfEntry(long ifIndex) {
        // Before the first SNMP interface walk there is nothing to push, and indexes missing from
        // the SNMP table are skipped.
        if(this.ifInfoLoaded) {
            IfTable.IfEntry ife = this.ifTable.getEntry(ifIndex);
            if(ife != null) {
                ifDatabase.updateIfInfo(agentId, ifIndex, ife.getSpeed(), ife.getType(), ife.getName(), ife.getAlias());
            }
        }
    }

    boolean isSnmpPolled() { return snmpPolled; }
    synchronized void setSnmpPolled(boolean snmpPolled) { this.snmpPolled = snmpPolled; }

    synchronized boolean isAutoReceiver() { return autoReceiver; }

    boolean isRcvrSet() { return !rcvrNotSet; }

    boolean isSFlowEnabled() { return sFlowEnabled; }

    boolean isRunning() { return running; }

    synchronized void markClosed() { closed = true; }

    boolean isClosed() { return closed; }
    
    public void updateReceiverAddress(SFlowConfig sfc) {
        // The snapshot is taken on the caller's thread, so the queued job works with the state as
        // it was at this call.
        submitUpdateAddress(snapshot(), sfc);
    }

    public void updateReceiverPort(SFlowConfig sfc) {
        submitUpdatePort(snapshot(), sfc);
    }

    /**
     * Builds an interface table from stored database data rather than from SNMP, with fallbacks
     * for missing names.
     */
    IfTable buildIfTable() {
        IfTable rc = new IfTable();

        try {
            Set<Long> ifIndexList = ifDatabase.getTimestamps(agentId);

            for(long ifIndex : ifIndexList) {
                // Speed is read from getIfCount and the type from getIfIndex, as the database
                // calls stand.
                long speed = ifDatabase.getIfCount(agentId, ifIndex);
                int ifType = ifDatabase.getIfIndex(agentId, ifIndex);
                String indexString = String.valueOf(ifIndex);

                String name = ifDatabase.getIfName(agentId, ifIndex);
                String defaultName = null;
                // An empty name falls back to the description, and NamePair.orDefault is then
                // given the index number as text as the last default.
                if(name == null || name.length() == 0) {
                    defaultName = name = ifDatabase.getIfDescription(agentId, ifIndex);
                }
                name = NamePair.orDefault(name, indexString);

                String alias = ifDatabase.getIfAlias(agentId, ifIndex);
                // An empty alias reuses the description already fetched for the name, or fetches
                // it, again with the index text as the final default.
                if(alias == null || alias.length() == 0) {
                    if(defaultName != null) {
                        alias = defaultName;
                    } else {
                        alias = ifDatabase.getIfDescription(agentId, ifIndex);
                    }
                }
                alias = NamePair.orDefault(alias, indexString);

                rc.addEntry(ifIndex, name, alias, speed, ifType);
            }

        } catch (UnknownAgentException ex) {
            serverLogger.fine(this + " getIfTable: exception getting interfaces: " + ex);
        } catch (UnknownIfIndexException ex) {
            Debugger.reportInternalError(this + " getIfTable", ex);
        }
        
        return rc;
    }

    /**
     * Function to notify the listeners that the agent's state changed.
     * No state transition took place and no error.
     */
    public void notifyStateChange() {
        // Listeners get a full snapshot and no event, which tells them the agent's data changed
        // without any SNMP transition.
        fireTransition(this.snapshot(), null);
    }

    /**
     * Function to notify the listener of an agent SNMP State
     * transition.
     * @param snmpError if anything went wrong
     */
    public void notifyTransition(SnmpErrorStatus snmpError) {
        AgentSummaryState summaryState = null;

        // Terminal states other than noSnmp and snmpError count as snmpOK; the switch below then
        // overrides specific states, so sampling becomes configured and noSnmp leaves the summary
        // null.
        if(snmpState != null
            && snmpState.isTerminal()
            && snmpState != AgentState.noSnmp
            && snmpState != AgentState.snmpError) {
            summaryState = AgentSummaryState.snmpOK;
        }

        switch(snmpState) {
            case systemDone: summaryState = AgentSummaryState.snmpOK; break;
            case ifTableDone: summaryState = AgentSummaryState.snmpOK; break;
            case sampling: summaryState = AgentSummaryState.configured; break;
            case updateSFlowRcvrDone: summaryState = AgentSummaryState.configured; break;
            case sFlowDisabled: summaryState = AgentSummaryState.released; break;
            default: break;
        }

        // The receiver list is passed as the other-owners field, so listeners see which other
        // collectors hold slots.
        com.elbenia.sflowtrend.api.model.AgentState ns = new com.elbenia.sflowtrend.api.model.AgentState(sFlowEnabled,
                summaryState,
                snmpState,
                snmpError,
                this.receiverList);

        AgentStateChangedEvent event = null;
        // lastStatus is replaced and the event is built from one snapshot under the lock;
        // listeners are called after the lock is released.
        synchronized(this) {
            lastStatus = ns;
            AgentInfo ai = this.snapshot();
            event = new AgentStateChangedEvent(ai.getAgentAddress(), ai.getState());
        }

        if(snmpLogger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(" notifyTransition: ").append(snmpState);
            snmpLogger.fine(sb.toString());
        }
        fireTransition(null, event);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity rests only on agentId, which changeAgentId can replace.
        boolean rc = false;
        if(obj instanceof ServerSFlowAgent) {
            rc = this.getAgentId().equals(((ServerSFlowAgent) obj).getAgentId());
        }
        return rc;
    }

    @Override
    public int hashCode() {
        return agentId.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(128);
        // identityHashCode tells apart log lines from different instances that share an agent id
        // and address.
        stringBuilder.append("ServerSFlowAgent(").append(System.identityHashCode(this)).append(',').append(this.agentId)
                     .append(',').append(this.address).append(')');
        return stringBuilder.toString();
    }

    void removeSettings() {
        try {
            // Backing-store failures here are logged, not thrown; saveSettings does not catch
            // them.
            this.snapshot().removeSettings(settings.getAgentsPreferences());
        } catch (BackingStoreException ex) {
            serverLogger.severe(this + " removeSettings: cannot access backing store: " + ex.getMessage());
        }
    }

    /**
     * Function to save agent settings in the backing store.
     */
    synchronized void saveSettings() {
        this.snapshot().saveSettings(settings.getAgentsPreferences());
    }

    /**
     * Cancel all active tasks.
     */
    protected void cancelTasks() {
        // Lease renewal is also cancelled, which otherwise happens only inside executor jobs.
        cancelPing();
        cancelRefresh();
        cancelCreditRefresh();
    }

    private void startPing() {
        // Example: a 60000 ms interval gives a first delay between 30000 and 60000 ms, so agents
        // created together do not ping at the same moment.
        if(pingTask == null && pingIntervalMs > 0) {
            pingTask = new PingTask();
            int delay = (pingIntervalMs/2) + (int)(Math.random() * ((pingIntervalMs/2) + 1));
            // Timer.schedule with a period repeats at a fixed delay after each run.
            timer.schedule(pingTask, delay, pingIntervalMs);
        }
    }

    private void cancelPing() {
        if(this.pingTask != null) {
            this.pingTask.cancel();
            this.pingTask = null;
        }
    }

    private void startRefreshTask(final AgentInfo ai) {
        // Stopped agents get no refresh task; an existing task is cancelled before the new
        // snapshot is scheduled.
        if(snmpRefreshIntervalMs > 0 && this.isRunning()) {
            if(refreshTask != null) cancelRefresh();

            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // The captured snapshot is reused on every tick, while the SFlowConfig is read
                    // from the controller each time.
                    refreshSnmp(ai, settings.getPingTarget());
                }
            };

            int delay = snmpRefreshIntervalMs / 2 + (int)(Math.random() * (snmpRefreshIntervalMs/2 + 1));
            try {
                // Timer throws IllegalStateException when it has been cancelled or the task was
                // already scheduled; the error is reported and no refresh task runs.
                timer.schedule(refreshTask, delay, snmpRefreshIntervalMs);
            } catch(IllegalStateException e) {
                Debugger.reportInternalError("ServerSFlowAgent.startRefreshSnmpTask", e);
            }
        }
    }

    /**
     * Cancel the SNMP refresh task if active.
     */
    private void cancelRefresh() {
        if(refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Start renewing the sFlow lease periodically
     */
    private void startCreditTask(final AgentInfo ai) {
        // Does nothing while a credit task exists; runSnmpSampling and submitRelease cancel it
        // when a new one is needed.
        if(this.creditTask == null) {
            creditTask = new TimerTask() {
                @Override
                public void run() {
                    // The collector configuration is read again on every tick, so renewals use the
                    // current parameters.
                    final SFlowConfig current = settings.getPingTarget();
                    submitRefreshCredit(ai, current);
                }
            };

            int termS = settings.getPingTarget().getReceiverTimeout();
            // The lease is renewed at one third of the receiver timeout; for example 60 s gives
            // 20000 ms for both the first delay and the period.
            int termMS = (termS * 1000) / 3;
            timer.schedule(creditTask, termMS, termMS);
        }
    }

    /**
     * Cancel the sFlow lease refresh task if active.
     */
    private void cancelCreditRefresh() {
        if(this.creditTask != null) {
            creditTask.cancel();
            creditTask = null;
        }
    }

    void addTransitionListener(TransitionListener l) {
        synchronized(this.transitionListeners) {
            this.transitionListeners.add(l);
        }
    }

    void clearTransitionListeners() {
        synchronized(this.transitionListeners) {
            this.transitionListeners.clear();
        }
    }

    private void fireTransition(AgentInfo ai, AgentStateChangedEvent event) {
        // The list is copied under its lock so that listeners may add or clear listeners during
        // their callbacks without disturbing this loop.
        TransitionListener[] listeners = new TransitionListener[transitionListeners.size()];
        synchronized(this.transitionListeners) {
            listeners = transitionListeners.toArray(listeners);
        }
        for(TransitionListener l : listeners) {
            l.onTransition(this, ai, event);
        }
    }
    
    /**
     * A model event listener for agent state transitions.
     */
    interface TransitionListener {
        /**
         * Called with ai set and ev null from notifyStateChange, and with ai null and ev set from
         * notifyTransition.
         */
        void onTransition(ServerSFlowAgent source, AgentInfo ai, AgentStateChangedEvent ev);
    }

    private class PingTask extends TimerTask {
        /**
         * 7 is the standard UDP echo service port.
         */
        private final static int echoPort = 7;

        @Override
        public void run() {
            // The timer thread only queues the send, so a slow send cannot delay the shared
            // Timer's other tasks.
            executor.execute(new Runnable() { public void run() { sendPing(); } });
        }

        private void sendPing() {
            try {
                // The address is read at send time, so a reconfigured SNMP address is pinged from
                // the next tick onwards.
                DatagramPacket pkt = new DatagramPacket(echoPayload, echoPayload.length, getAddress().toInetAddress(), echoPort);
                pingSocket.send(pkt);
            } catch (IOException ex) {
                // Send failures are only logged; the task keeps its schedule.
                serverLogger.warning(ServerSFlowAgent.this + " PingTask.run: " + ex.getMessage());
            }
        }
    }
}
