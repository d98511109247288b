/*
 * Represents one sFlow agent on the collector side and drives SNMP work against its device:
 * probing the system, walking the ifTable, claiming an sFlow receiver slot, refreshing its credit
 * and releasing it. The constructors and reconfigure set the flags, then pass an AgentInfo
 * snapshot to applyState, which starts or stops pings, SNMP refresh and sampling. SNMP work is
 * posted to a SerialExecutor wrapping the given executor and runs through runSnmp, a state loop
 * that updates snmpState at each step and posts an AgentStateChangedEvent to observers. The first
 * observer is the ServerAgentController. A shared Timer drives UDP echo pings, periodic SNMP
 * refresh and credit refresh, and buildSnapshot feeds both notifications and the persisted
 * preferences.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.agent.config.AgentInfo;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.connection.event.AgentStateChangedEvent;
import com.elbenia.sflowtrend.support.SerialExecutor;
import com.elbenia.sflowtrend.database.AgentDetails;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.StoreException;
import com.elbenia.sflowtrend.database.UnknownIfIndexException;
import com.elbenia.sflowtrend.model.net.AgentAddress;
import com.elbenia.sflowtrend.model.net.InterfaceNames;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.snmp.IfTable;
import com.elbenia.sflowtrend.snmp.IfTableWalker;
import com.elbenia.sflowtrend.snmp.SFlowAgentInfo;
import com.elbenia.sflowtrend.snmp.SFlowConfig;
import com.elbenia.sflowtrend.snmp.SFlowConfigurator;
import com.elbenia.sflowtrend.snmp.SnmpErrorStatus;
import com.elbenia.sflowtrend.snmp.SnmpState;
import com.elbenia.sflowtrend.snmp.SystemProbe;
import com.elbenia.sflowtrend.ui.AppProps;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.snmp4j.Snmp;
import org.snmp4j.Target;

/*
 * This class represents an sflow agent, as matched by an sflow transmitter. 
 * It is also used to dispatch requests to an actual agent.
 */
public class ServerSFlowAgent extends Observable {

    static final private Logger serverLogger = Logger.getLogger("com.elbenia.sflowtrend.server");
    static final private Logger snmpLogger = Logger.getLogger("com.elbenia.sflowtrend.snmp");
    /**
     * Payload sent in every echo datagram; getBytes encodes it with the platform default charset.
     */
    static final private byte[] pingPayload = "sFlowTrend echo".getBytes();
    static final private int pingInterval;
    static final private int snmpInterval;
    static {
        // The property is in seconds and Timer wants milliseconds; startPing schedules nothing
        // when the result is zero or less.
        pingInterval = AppProps.getInt("sflowtrend.pingInterval") * 1000;
        // Also converted to milliseconds; startSnmpRefresh schedules nothing unless this is
        // positive.
        snmpInterval = AppProps.getInt("sflowtrend.snmpInterval") * 1000;
    }
    
    // App's persistent settings for all agents go here
    private final ServerAgentController settings;
    /**
     * All SNMP runs and ping sends are posted here rather than run on the caller or timer thread.
     */
    private final Executor executor;
    /**
     * Shared socket that PingTask uses to send its echo datagrams.
     */
    private final DatagramSocket socket;
    /**
     * Shared timer; the stop methods cancel only this agent's tasks, never the timer itself.
     */
    private final Timer timer;

    // Timers for ping, SNMP, credit refresh
    private TimerTask pingTask = null;
    /**
     * Non-null while a periodic refresh is scheduled; startSnmpRefresh cancels and replaces it.
     */
    private TimerTask snmpRefreshTask = null;
    /**
     * Non-null while a credit refresh is scheduled; startCreditRefresh does nothing while it is
     * set.
     */
    private TimerTask creditTask;
    
    // address of the agent's host, used for SNMP and ping
    private AgentAddress hostAddress;
    // sFlow agent address
    private AgentAddress agentAddress;
    // DNS name of agent
    private String resolvedHost;
    
    // agent's self-reported name (from SNMP)
    private String agentName;

    private boolean agentEnabled = false;
    private boolean autoDiscover = true;

    // SNMP configuration not enabled
    private boolean suspended = true;
    /**
     * Restored from AgentInfo.isWap in the AgentInfo constructor, and always false from the
     * AgentConfig constructor.
     */
    private boolean fixed = false;
    /**
     * Reported as AgentInfo.isSwitch; applyState uses it to decide whether any SNMP work is
     * scheduled.
     */
    private boolean snmpEnabled = false;
    /**
     * Set by markShutdown; refreshHostname then discards lookup results.
     */
    private boolean shutdown = false;
    /**
     * Set by changeAddress to the address the agent had before the device reported a different
     * one.
     */
    private AgentAddress previousAddress = null;
    /**
     * Replaced as a whole, never mutated, so an AgentInfo built from it keeps a stable view.
     */
    private AgentState snapshot = new AgentState();
    private Database interfaceStore;

    /**
     * Becomes true on the first successful ifTable walk; updateInterface writes nothing before
     * then.
     */
    private boolean ifInfoLoaded = false;
    private IfTable ifInfo;
    /**
     * Stays false until a full relabelling pass has succeeded, which makes updateIfInfo treat even
     * an equal table as changed.
     */
    private boolean ifInfoValid = false;
    /**
     * SNMP parameters used by this agent: the application-wide ones when autoDiscover is set or
     * the agent has none of its own.
     */
    private Config defaultSource;

    // snmp state
    private SnmpState snmpState;
    /**
     * -1 means no receiver slot is held; it is set when a run reaches sampling and is used for
     * refresh, updates and release.
     */
    private int receiverSlot = -1;
    /**
     * Interface names reported by the last sFlow configuration; compared in runSnmp to detect a
     * change.
     */
    private List<String> interfaceNames = null;
    private AgentDetails agentConfig;

    /**
     * Builds the agent from persisted configuration; the SNMP-enabled flag comes from the caller
     * and fixed always starts false.
     */
    public ServerSFlowAgent(AgentConfig persisted,
            Config appSNMPParams, SFlowConfig defaultEndpoint,
            Database interfaceStore, ServerAgentController settings,
            Executor executor, DatagramSocket socket, Timer timer,
            boolean snmpEnabled) {

        this.interfaceStore = interfaceStore;
        this.settings = settings;
        this.executor = new SerialExecutor(executor);
        this.socket = socket;
        this.timer = timer;

        // The controller is registered before applyState, so it receives the initial state events.
        addObserver(settings);

        agentAddress = persisted.getAgentAddress();
        hostAddress = persisted.getSnmpAddress();
        // An empty string, not null, so getDisplayName shows nothing until refreshHostname
        // resolves a name.
        resolvedHost = "";

        autoDiscover = persisted.isUseParentParams();	// use config from parent agent?
        Config myparams = persisted.getSnmpParams();
        // For example, with autoDiscover true the application parameters are used even if the
        // agent has its own.
        defaultSource = (autoDiscover || myparams == null ? appSNMPParams : myparams);

        agentName = "";
        agentEnabled = persisted.isEnabled();
        // suspended is the inverse of the SNMP-config flag; isActive reports it inverted back.
        suspended = !persisted.isSnmpConfig();
        fixed = false;
        this.snmpEnabled = snmpEnabled;

        // If the store cannot supply details, a fresh AgentDetails for the same address is used
        // instead.
        try {
            agentConfig = interfaceStore.getDetails(agentAddress);
        } catch (StoreException e) {
            agentConfig = new AgentDetails(agentAddress);
        }

        // update our persisted settings
        saveSettings();
        // Rebuilds the state with the current enabled flag while keeping the other parts of the
        // default AgentState.
        snapshot = new AgentState(agentEnabled, snapshot.getSummaryState(),
                snapshot.getSnmpState(), snapshot.getSnmpError(), snapshot.getOtherOwners());

        // apply the initial state.
        applyState(buildSnapshot(), defaultEndpoint, true);
    }

    /**
     * Builds the agent from a full AgentInfo, also restoring the DNS name, sysName and the fixed
     * and SNMP-enabled flags.
     */
    public ServerSFlowAgent(AgentInfo info,
            Config appSNMPParams, SFlowConfig defaultEndpoint,
            Database interfaceStore, ServerAgentController settings,
            Executor executor, DatagramSocket socket, Timer timer) {
        this.interfaceStore = interfaceStore;
        this.settings = settings;
        this.executor = new SerialExecutor(executor);
        this.socket = socket;
        this.timer = timer;

        addObserver(settings);

        agentAddress = info.getAgentAddress();
        hostAddress = info.getSnmpAddress();
        resolvedHost = info.getDnsName();

        autoDiscover = info.isUseParentParams(); // use config from parent agent?
        Config myparams = info.getSnmpParams();
        defaultSource = (autoDiscover || myparams == null ? appSNMPParams : myparams);

        agentName = info.getSysName();
        agentEnabled = info.isEnabled();
        suspended = !info.isSnmpConfig();
        fixed = info.isWap();
        // The switch flag in AgentInfo is the one stored in snmpEnabled.
        snmpEnabled = info.isSwitch();
        
        try {
            agentConfig = interfaceStore.getDetails(agentAddress);
        } catch (StoreException e) {
            agentConfig = new AgentDetails(agentAddress);
        }

        // update our persisted settings
        saveSettings();
        snapshot = new AgentState(agentEnabled, snapshot.getSummaryState(),
                snapshot.getSnmpState(), snapshot.getSnmpError(), snapshot.getOtherOwners());

        // apply the initial state.
        applyState(buildSnapshot(), defaultEndpoint, true);
    }

    /*
    * When the enabled state changed:
    *  disabled: release sFlow, stop ping and SNMP refresh.
    *  enabled, SNMP not enabled: start ping.
    *  enabled, SNMP enabled, SNMP config off: fetch ifTable, start ping and SNMP refresh.
    *  enabled, SNMP enabled, SNMP config on: configure sampling, stop ping, start SNMP refresh.
    * Otherwise, if enabled and SNMP enabled, configure sampling or fetch ifTable,
    * and restart SNMP refresh.
    */
    private void applyState(AgentInfo info, SFlowConfig endpoint, boolean hasStopped) {

        // The constructors always pass true; reconfigure passes true only when the enabled flag
        // changed.
        if (hasStopped) {
            // disabled
            if (!info.isEnabled()) {
                // The release is queued on the executor, while the two timer tasks below are
                // cancelled at once on the calling thread.
                disableSFlow(info, endpoint);
                stopPing();
                stopSnmpRefresh();

            } else {
                // enabled, SNMP not enabled
                if (!info.isSwitch()) {
                    startPing();	// we will collect packet stats for this agent

                } else {
                    // enabled, SNMP enabled, SNMP config off
                    if (!info.isSnmpConfig()) {
                        // Only the ifTable walk is queued here; no sFlow receiver slot is claimed
                        // in this case.
                        scheduleIfTable(info);
                        startPing();
                        // enabled, SNMP enabled, SNMP config on
                    } else // start SNMP config
                    {
                        // Sampling setup is queued; once it reaches sampling, runSampling also
                        // starts the credit refresh.
                        startSampling(info, endpoint);
                        // no longer need to ping
                        stopPing();
                    }

                    // start periodic refresh - keeps packet rate, etc. up to date
                    startSnmpRefresh(info);
                }
            }
        } else if (info.isEnabled() && isSnmpEnabled()) {
            // With the enabled flag unchanged, nothing happens for a disabled or non-SNMP agent,
            // and pings are left as they are.
            if (!info.isSnmpConfig()) {
                scheduleIfTable(info);
            } else
            {
                startSampling(info, endpoint);
            }
            // start periodic refresh - keeps packet rate, etc. up to date
            startSnmpRefresh(info);
        }
    }

    /*
    * ASYNCH - can be called from other threads
    *
    */
    void reconfigure(AgentConfig persisted, Config appSNMPParams,
            SFlowConfig defaultEndpoint, boolean changelistener) {

        // Snapshot and change flag are computed under the lock and then used after it is released.
        AgentInfo info;
        boolean hasStopped;
        // Field writes happen together under the lock so that buildSnapshot, which is
        // synchronized, never sees a partial update.
        synchronized (this) {

            // get internal settings
            hostAddress = persisted.getSnmpAddress();
            autoDiscover = persisted.isUseParentParams();
            Config myparams = persisted.getSnmpParams();
            defaultSource = (autoDiscover || myparams == null ? appSNMPParams : myparams);
            // calculated changes that we react to after the mutation point
            hasStopped = (agentEnabled != persisted.isEnabled());
            // Recorded after hasStopped is computed, because that comparison needs the old enabled
            // value.
            this.suspended = !persisted.isSnmpConfig();
            this.agentEnabled = persisted.isEnabled();

            // update our persisted settings
            if (changelistener == true) {
                // Persistence is skipped when the caller passes false.
                saveSettings();
            }

            // update observable snapshot. Change of enabled state forces a change
            snapshot = new AgentState(agentEnabled, snapshot.getSummaryState(),
                    snapshot.getSnmpState(), snapshot.getSnmpError(), snapshot.getOtherOwners());

            // recollect state, initialize
            info = buildSnapshot();
            // handle changes outside the monitor.
        }
        // Called outside the lock; applyState queues executor work and starts or cancels timer
        // tasks.
        applyState(info, defaultEndpoint, hasStopped);
    }

    /**
     * Marks SNMP as enabled and saves it. Only when it was previously off does applyState run on
     * its unchanged-enabled branch; for example, an enabled agent with SNMP config off gets an
     * ifTable walk and a refresh timer.
     */
    synchronized void retrySnmp(SFlowConfig defaultEndpoint) {
        boolean hasStopped = isSnmpEnabled();
        this.snmpEnabled = true;
        saveSettings();
        if (!hasStopped) {
            applyState(buildSnapshot(), defaultEndpoint, false);
        }
    }

    /**
     * Replaces the details included in later snapshots.
     */
    synchronized void setAgentConfig(AgentDetails agentConfig) {
        this.agentConfig = agentConfig;
    }

    //////////////////////////////////////////////////////////////
    //
    // Snmp state mgmt logic, assumes hostAddress is current
    // 
    //
    private void runSnmp(SnmpState initialState, SnmpState finalState,
            boolean sameHost, AgentInfo info, SFlowConfig endpoint) {
        // Steps from initialState until snmpState equals finalState or a terminal state. Each case
        // runs one SNMP operation and sets the next state, and every step publishes a transition
        // event.
        Snmp snmp;
        Target solo;

        // we will notify the user interface that a state change is occurring
        snmpState = initialState;
        // Publishes the starting state before any network traffic.
        notifyTransition(null);

        // Only targets that configure or release sFlow need an endpoint. scheduleIfTable passes
        // null with target ifTableDone, so it is not caught here.
        if (endpoint == null || endpoint.getAgentAddress() == null) {
            if ((finalState == SnmpState.sampling) || (finalState == SnmpState.updateSFlowRcvrDone) || (finalState == SnmpState.sFlowDisabled)) {
                snmpState = SnmpState.snmpError;
                snmpLogger.warning(this + " runSnmp: invalid sFlow parameters");
                notifyTransition(null);
            }
        }
        snmp = null;
        solo = null;
        SnmpErrorStatus snmpError = null;
        try {
            // The loop re-checks after every step, so a step that sets a terminal state, such as
            // noSnmp on timeout, ends the run.
            while ((snmpState != finalState) && !snmpState.isTerminal()) {
                boolean hasChanged = false;
                // The session and target are created once per run and shared by all steps; the
                // session is closed in finally.
                if (snmp == null) {
                    snmp = info.getSnmpParams().createSnmp();

                }
                if (solo == null) {
                    // sameHost is false for the ifTable-only run and true for every
                    // sampling-related run.
                    solo = info.getSnmpParams().createTarget(info.getSnmpAddress(), sameHost);
                }

                final SystemProbe sys;
                IfTableWalker ifw;
                SFlowConfigurator sfc;
                switch(snmpState) {
                    // On success the sysName is recorded; a timeout becomes noSnmp, and other
                    // failures keep the probe's state and error.
                    case init:
                        sys = new SystemProbe(snmp, solo);
                        snmpState = sys.probe();
                        if (SnmpState.systemDone == snmpState) {
                            hasChanged = setAgentName(sys.getSystemInfo().getSysName());
                        } else {
                            snmpError = sys.getErrorStatus();
                            if (SnmpErrorStatus.timedOut == snmpError) {
                                snmpState = SnmpState.noSnmp;
                            }
                        }
                        break;
                    // A successful walk stores the new table and relabels the stored interfaces.
                    case systemDone:
                        ifw = new IfTableWalker(snmp, solo);
                        snmpState = ifw.walk();
                        if (SnmpState.ifTableDone == snmpState) {
                            hasChanged = updateIfInfo(ifw.getIfTable());
                        } else {
                            snmpError = ifw.getErrorStatus();
                        }
                        break;
                    // Configures the receiver using the table just walked, so this case relies on
                    // a preceding ifTableDone.
                    case ifTableDone:
                        sfc = new SFlowConfigurator(snmp, solo);
                        snmpState = sfc.configure(endpoint, ifInfo);
                        if (snmpState != SnmpState.noSFlow) {
                            List<String> names = sfc.getInterfaceNames();
                            // Any difference from the previous names, including the first non-null
                            // list, counts as a change.
                            hasChanged = !names.equals(interfaceNames);
                            interfaceNames = names;
                            // the agent may report a different agent address
                            SFlowAgentInfo newinfo = sfc.getSFlowAgentInfo();
                            if (newinfo != null) {
                                // Combined with |= so that a name change or an address change each
                                // trigger notifyChanged.
                                hasChanged |= switchAddress(newinfo.getAgentAddress());
                            }
                        }
                        // The slot is kept for later refresh, update and release steps.
                        if (snmpState == SnmpState.sampling) {
                            // hang onto the slot, we will need it for future updates
                            receiverSlot = sfc.getReceiverSlot();
                        } else if (SnmpState.snmpError == snmpState) {
                            snmpError = sfc.getErrorStatus();
                        }
                        break;
                    // Each remaining case is a single operation on the held receiverSlot, followed
                    // by whatever state the configurator returns.
                    case refreshSFlowCredit:
                        sfc = new SFlowConfigurator(snmp, solo);
                        snmpState = sfc.refreshCredit(receiverSlot, endpoint);
                        snmpError = sfc.getErrorStatus();
                        break;
                    case updateSFlowRcvrAddr:
                        sfc = new SFlowConfigurator(snmp, solo);
                        snmpState = sfc.updateReceiverAddress(receiverSlot, endpoint);
                        snmpError = sfc.getErrorStatus();
                        break;
                    case updateSFlowRcvrPort:
                        sfc = new SFlowConfigurator(snmp, solo);
                        snmpState = sfc.updateReceiverPort(receiverSlot, endpoint);
                        snmpError = sfc.getErrorStatus();
                        break;
                    case startRelease:
                        sfc = new SFlowConfigurator(snmp, solo);
                        snmpState = sfc.release(receiverSlot);
                        snmpError = sfc.getErrorStatus();
                        break;

                }

                // snapshot and make available for
                // future queries and post a notification
                notifyTransition(snmpError);

                // Besides the state event, a changed name, table or address also posts a full
                // AgentInfo snapshot.
                if (hasChanged) {
                    this.notifyChanged();
                }
            }

            // Once the run ends in error, the credit timer is cancelled because there is no
            // working slot to refresh.
            if (SnmpState.snmpError == snmpState) {
                stopCreditRefresh();
            }

        } catch (IOException ie) {
            // Network errors end the run in snmpError, and the event carries no error status.
            this.snmpState = SnmpState.snmpError;
            snmpLogger.warning(this + " runSnmp: " + ie.getMessage());
            notifyTransition(null);
        } catch (IllegalArgumentException iae) {
            // Invalid SNMP parameters are logged against the host address before the error state
            // is published.
            this.snmpState = SnmpState.snmpError;
            Debugger.logWarning(snmpLogger,
                    "ServerSFlowAgent.runSnmp",
                    ServerResource.snmpInvalidParams,
                    getHostAddress().toString(),
                    iae.getLocalizedMessage()
                    );
            notifyTransition(null);
        } catch (Exception e) {
            this.snmpState = SnmpState.snmpError;
            Debugger.reportInternalError(this + " runSnmp", e);
            notifyTransition(null);
        } finally {
            // The session is closed whether the run succeeded, failed or threw.
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ie) {
                    snmpLogger.warning(this + " runSnmp: " + ie.getMessage());
                }
            }
        }
    }

    /*
     * Proactively get ifTable SNMP data - before an sFlow configuration has been applied
     */
    private void scheduleIfTable(final AgentInfo info) {
        // Runs init through ifTableDone with no endpoint, so it stops before the sFlow
        // configuration step.
        executor.execute(new Runnable() {

            public void run() {
                runSnmp(SnmpState.init, SnmpState.ifTableDone, false, info, null);
            }
        });
    }

    /**
     * Runs on the executor. When restart is true, any existing credit task is cancelled first, so
     * a new one is created below with the current info.
     */
    private void runSampling(AgentInfo info, SFlowConfig endpoint, boolean restart) {
        if (restart) {
            stopCreditRefresh();
        }
        // A port of -1 starts the run at badPort instead of probing from init.
        if (endpoint.getPort() == -1) {
            runSnmp(SnmpState.badPort, SnmpState.sampling, true, info, endpoint);
        } else {
            runSnmp(SnmpState.init, SnmpState.sampling, true, info, endpoint);
        }
        // Credit refresh starts only when the run actually ended in sampling.
        if (SnmpState.sampling == snmpState) {
            startCreditRefresh(info);
        }
    }

    private void startSampling(final AgentInfo info, final SFlowConfig endpoint) {
        executor.execute(new Runnable() {

            public void run() {
                runSampling(info, endpoint, true);
            }
        });
    }

    /**
     * Queued on the executor, so it runs after any SNMP work already queued.
     */
    public void disableSFlow(AgentInfo info, SFlowConfig sFlowConfig) {
        final AgentInfo agentData = info;
        final SFlowConfig endpoint = sFlowConfig;
        executor.execute(new Runnable() {

            public void run() {
                stopCreditRefresh();
                // The slot is released over SNMP only if it is held; otherwise the state is set to
                // sFlowDisabled directly and published.
                if (SnmpState.sampling == snmpState && receiverSlot != -1) {
                    // stop sflow, give up receiver slot
                    runSnmp(SnmpState.startRelease, SnmpState.sFlowDisabled, true, agentData, endpoint);
                } else {
                    snmpState = SnmpState.sFlowDisabled;
                    notifyTransition(null);
                }

            }
        });
    }

    /**
     * From badPort the whole setup is retried; while sampling, only the receiver address is
     * rewritten. In any other state nothing is done.
     */
    public void updateReceiverAddr(AgentInfo info, SFlowConfig sflowconfig) {
        final AgentInfo agentData = info;
        final SFlowConfig endpoint = sflowconfig;
         executor.execute(new Runnable() {

                public void run() {
                    if (snmpState == SnmpState.badPort) {
                        // retry the sampling setup
                        ServerSFlowAgent.this.runSampling(agentData, endpoint, false);
                    } else if (snmpState == SnmpState.sampling) {
                        runSnmp(SnmpState.updateSFlowRcvrAddr, SnmpState.updateSFlowRcvrDone, true, agentData, endpoint);
                        // updateSFlowRcvrDone is folded back to sampling, so refresh and later
                        // updates still find the sampling state.
                        if (SnmpState.updateSFlowRcvrDone == snmpState) {
                            // update done, back to sampling
                            snmpState = SnmpState.sampling;
                            notifyTransition(null);
                        } else if (SnmpState.lostRcvrSlot == snmpState) {
                            // receiver slot lost, re-establish sampling
                            runSampling(agentData, endpoint, true);
                        }
                    }

                }
        });
    }

    /**
     * Same flow as updateReceiverAddr, but it rewrites the receiver port.
     */
    public void updateReceiverPort(final AgentInfo info, final SFlowConfig sflowconfig) {
        final AgentInfo agentData = info;
        final SFlowConfig endpoint = sflowconfig;
         executor.execute(new Runnable() {

                public void run() {
                    if (snmpState == SnmpState.badPort) {
                        // retry the sampling setup
                        ServerSFlowAgent.this.runSampling(agentData, endpoint, false);
                    } else if (snmpState == SnmpState.sampling) {
                        runSnmp(SnmpState.updateSFlowRcvrPort, SnmpState.updateSFlowRcvrDone, true, agentData, endpoint);
                        if (SnmpState.updateSFlowRcvrDone == snmpState) {
                            // update done, back to sampling
                            snmpState = SnmpState.sampling;
                            notifyTransition(null);
                        } else if (SnmpState.lostRcvrSlot == snmpState) {
                            // receiver slot lost, re-establish sampling
                            runSampling(agentData, endpoint, true);
                        }
                    }
                }
        });
    }

    /*
     * called as part of credit refresh
     */
    private void refreshCredit(final AgentInfo info, final SFlowConfig sflowconfig) {
        // Called from the credit timer; the work is queued so it does not overlap other SNMP runs
        // on this agent's executor.
        executor.execute(new Runnable() {

            public void run() {
                if (snmpState == SnmpState.sampling) {

                    runSnmp(SnmpState.refreshSFlowCredit, SnmpState.updateSFlowRcvrDone,
                            true, info, sflowconfig);

                    if (SnmpState.updateSFlowRcvrDone == snmpState) {
                        snmpState = SnmpState.sampling;
                        notifyTransition(null);
                    } else if (SnmpState.lostRcvrSlot == snmpState) {
                        // re-establish ourselves, if we can
                        runSampling(info, sflowconfig, false);
                    }
                } else {
                    // not sampling, stop refreshing
                    stopCreditRefresh();
                }
            }
        });
    }

    // called on the SNMP refresh timer, so that we can do credit refreshes, get interface names, etc.
    public void refreshSnmp(AgentInfo info, SFlowConfig sflowConfig) {
        // Runs on the timer thread. The info was captured when the task was scheduled, so these
        // flags are the ones in force at that time.
        if (info.isEnabled()) {
            if (info.isSnmpConfig()) {
                startSampling(info, sflowConfig);
            } else {
                scheduleIfTable(info);
            }
        }
    }

    /*
    * SYNCH - but need to be careful not to get locks in the wrong order
     */
    public synchronized AgentInfo buildSnapshot() {
        // Synchronized so that all fields are read as one consistent set; the synchronized getters
        // it calls re-enter the same lock.
        return new AgentInfo(agentAddress, hostAddress, getDisplayName(), 
                getAgentName(), autoDiscover, defaultSource, agentEnabled, !suspended, 
                fixed, snmpEnabled, previousAddress, snapshot, agentConfig);
    }

    /*
     * Perform an expensive DNS lookup
     */
    boolean refreshHostname() {
        // The DNS lookup runs without the lock. Its result is applied under the lock only if the
        // agent is not shut down, and the method returns true when the stored name changed.
        String oldHost = resolvedHost;
        try {
            /*
            * This may be a slow network operation. 
            */
            String hostname = hostAddress.getInetAddress().getCanonicalHostName();
            synchronized (ServerSFlowAgent.this) {
                // After markShutdown the lookup result is dropped and the method returns false.
                if (!isShutdown()) {
                    setResolvedHost(hostname);
                    /*
                    * If either the name was, or is, non-null and/or the value has changed, 
                    * we have a change worth telling the event listener about.
                    */
                    return (oldHost == null ? resolvedHost != null : !oldHost.equals(resolvedHost));
                }
            }
        } catch (UnknownHostException uhe1) {
            // the host address could not be resolved
            this.resolvedHost = null;
            return resolvedHost != oldHost;
        }
        return false;
    }

    public final AgentAddress getHostAddress() {
        return hostAddress;
    }

    public final AgentAddress getAgentAddress() {
        return agentAddress;
    }

    /*
     * Previous address is set when the agent changed from another agent address.
     */
    public AgentAddress getPreviousAddress() {
        return previousAddress;
    }

    synchronized void clearPreviousAddress() {
        this.previousAddress = null;
    }

    /*
    * We have previously probed out our agent to configure sFlow. It may have responded with
    * a different address
     */
    private synchronized boolean changeAddress(AgentAddress agent) {
        // Settings are removed under the old address before the address changes, then saved again
        // under the new one.
        if (!agentAddress.equals(agent)) {
            // remove persistence for the original address
            removeSettings();
            // keep track of old address so we can do move of history
            previousAddress = agentAddress;
            agentAddress = agent;
            // save settings again with updated agent address
            saveSettings();

            return true;
        }
        return false;
    }

    private synchronized boolean switchAddress(AgentAddress updated) {
        // A null reported address falls back to the host address, which may itself trigger a
        // change.
        return changeAddress(updated == null ? hostAddress : updated);
    }

    private synchronized String getDisplayName() {
        // A null resolvedHost means the host has no distinct name, so the address string is shown.
        return (resolvedHost == null ? hostAddress.toString() : resolvedHost);
    }

    private synchronized void setResolvedHost(String canonicalName) {
        // IDN.toUnicode turns ASCII-encoded internationalised labels into Unicode for display.
        String decoded = IDN.toUnicode(canonicalName);
        // If the lookup returns just the address, for example when no name exists, resolvedHost
        // becomes null and the address is displayed.
        if (!hostAddress.toString().equals(decoded)) {
            resolvedHost = decoded;
        } else {
            resolvedHost = null;
        }
        // update our persisted name
        saveSettings();
    }

    public synchronized String getAgentName() {
        // A null agentName falls back to the host address string.
        return (agentName == null ? hostAddress.toString() : agentName);
    }

    /*
     * Sets the agentName field; returns true if it changed.
     */
    private synchronized boolean setAgentName(String name) {
        // we are non-null if it is a new name.
        // or null, if the previous name was non-null
        if ((name == null && agentName != null) || (name != null && !name.equals(agentName))) {
            agentName = name;
            // update our persisted agent name
            saveSettings();
            return true;
        }
        return false;
    }

    /*
     * called from ASYNCH worker thread.
     * Returns false if nothing changed.
     * Updates the sflow agent's ifTable metadata.
     */
    private synchronized boolean updateIfInfo(IfTable newInfo) {
        // A change is reported if labels were never written successfully, or if the new table
        // differs from the stored one.
        boolean hasChanged = false;
        ifInfoLoaded = true;
        hasChanged = (!ifInfoValid ||
                (ifInfo != null && !ifInfo.equals(newInfo)) ||
                (ifInfo == null && newInfo != null));

        if (hasChanged) {
            ifInfo = newInfo;
            try {
                // Every interface the store knows for this agent is relabelled from the new table.
                for (Long index : interfaceStore.getKeys(agentAddress)) {
                    updateInterface(index);
                }
                // at this point in the code we got updates without encountering an exception
                ifInfoValid = true;
            } catch (StoreException se) {
                serverLogger.fine(this + " updateIfInfo: exception getting interfaces: " + se);
                // A store failure reports no change and leaves the table invalid, so the next walk
                // relabels again.
                hasChanged = false;
                ifInfoValid = false;
            }
        }
        return hasChanged;
    }

    /*
     * Updates the sflow analytics datastore labels for the sflow agent at a single location
     */
    public synchronized void updateInterface(long index) {
        // Does nothing before the first walk, and does nothing for an index missing from the
        // walked table.
        if (ifInfoLoaded) {
            IfTable.IfEntry entry = ifInfo.getEntry(index);
            if (entry != null) {
                interfaceStore.recordLabeled(agentAddress, index, entry.getSpeed(), 
                        entry.getType(), entry.getName(), entry.getAlias());
            }
        }
    }

    boolean isFixed() {
        return fixed;
    }

    synchronized void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    synchronized boolean isAutoDiscover() {
        return autoDiscover;
    }

    /**
     * Active means SNMP configuration of sFlow is switched on for this agent.
     */
    boolean isActive() {
        return !suspended;
    }

    boolean isAgentEnabled() {
        return agentEnabled;
    }

    boolean isSnmpEnabled() {
        return snmpEnabled;
    }

    /**
     * Cancels all three timer tasks; queued executor work is not removed.
     */
    synchronized void markShutdown() {
        shutdown = true;
        stopPing();
        stopSnmpRefresh();
        stopCreditRefresh();
    }

    boolean isShutdown() {
        return shutdown;
    }

    /*
    * Updates the agent with changed receiver parameters
     */
    public void onReceiverAddrChanged(SFlowConfig endpoint) {
        // The snapshot is taken on the calling thread; the update itself is queued.
        updateReceiverAddr(buildSnapshot(), endpoint);
    }

    public void onReceiverPortChanged(SFlowConfig endpoint) {
        updateReceiverPort(buildSnapshot(), endpoint);
    }

    /*
     * Builds an ifTable from the interface data in the persistent datastore.
     * The stored name is used, falling back to the ASCII name.
     * In the absence of the alias, the ASCII name is used likewise.
     *        
     */
    IfTable readIfTable() {
        // Rebuilds the table from stored values alone, with no SNMP traffic, using the index as
        // text as the fallback label.
        IfTable table = new IfTable();

        try {
            for (Long iface : interfaceStore.getKeys(agentAddress)) {
                long ifIndex = iface.longValue();
                long ifSpeed = interfaceStore.getLongValue(agentAddress, ifIndex);
                int type = interfaceStore.getIntValue(agentAddress, ifIndex);
                String label = String.valueOf(ifIndex);
                String cli = interfaceStore.getStringValue(agentAddress, ifIndex);
                String asciiName = null;
                // An empty stored name is replaced by the store's ASCII display name, which is
                // kept for the alias below.
                if ((cli == null || cli.length() == 0)) {
                    // pick up the ascii name, whatever name we stored
                    asciiName = interfaceStore.getDisplayName(agentAddress, ifIndex, true);
                    cli = asciiName;
                }
                String name = InterfaceNames.orDefault(cli, label);
                String alias = interfaceStore.getStringValueAt(agentAddress, ifIndex);
                // An empty alias reuses the ASCII name already fetched, so when both are empty
                // only one getDisplayName lookup is made.
                if ((alias == null || alias.length() == 0)) {
                    // If we have an alias, use that.
                    // Otherwise, use the ascii name
                    if (asciiName != null) {
                        alias = asciiName;
                    } else {
                        alias = interfaceStore.getDisplayName(agentAddress, ifIndex, true);
                    }
                }
                alias = InterfaceNames.orDefault(alias, label);
                table.addEntry(ifIndex, name, alias, ifSpeed, type);
            }
        } catch (StoreException se) {
            serverLogger.fine(this + " getIfTable: exception getting interfaces: " + se);
        } catch (UnknownIfIndexException mve) {
            Debugger.reportInternalError(this + " getIfTable", mve);
        }
        return table;
    }

    public void notifyChanged() {
        // Posts a full AgentInfo, unlike notifyTransition, which posts an AgentStateChangedEvent.
        AgentInfo info = buildSnapshot();
        setChanged();
        notifyObservers(info);

    }

    public void notifyTransition(SnmpErrorStatus errorStatus) {
        AgentState.SummaryState summaryState = null;

        // Terminal states other than noSnmp and snmpError count as snmpOK; the switch below then
        // sets the specific states. For example, sampling becomes configured, sFlowDisabled
        // becomes released, and other non-terminal states leave the summary null.
        if (snmpState != null && snmpState.isTerminal() && snmpState != SnmpState.noSnmp && snmpState != SnmpState.snmpError) {
            summaryState = AgentState.SummaryState.snmpOK;
        }

        switch (snmpState) {

            case systemDone:
                summaryState = AgentState.SummaryState.snmpOK;
                break;
            case ifTableDone:
                summaryState = AgentState.SummaryState.snmpOK;
                break;
            case sampling:
                summaryState = AgentState.SummaryState.configured;
                break;

            case updateSFlowRcvrDone:
                summaryState = AgentState.SummaryState.configured;
                break;

            case sFlowDisabled:
                summaryState = AgentState.SummaryState.released;
                break;
        }

        // Built outside the lock from the current snmpState and interface names.
        AgentState tmpsnapshot = new AgentState(agentEnabled, summaryState, snmpState,
                errorStatus, interfaceNames);

        AgentStateChangedEvent chg;
        // The snapshot is swapped and read back under the lock, so the event carries exactly the
        // new state.
        synchronized (this) {
            snapshot = tmpsnapshot;
            AgentInfo info = buildSnapshot();
            chg = new AgentStateChangedEvent(info.getAgentAddress(), info.getState());
        }

        if (snmpLogger.isLoggable(Level.FINE)) {
            StringBuilder description = new StringBuilder();
            description.append(this).append(" notifyTransition: ").append(snmpState);
            snmpLogger.fine(description.toString());
        }

        // Observable ignores notifyObservers unless setChanged was called. Observers run on this
        // thread, outside the lock.
        setChanged();
        notifyObservers(chg);
    }

    //////////////////////////////////////////////////////////
    //
    // application support.  
    //
    //////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        // Identity follows agentAddress, which changeAddress can reassign; that changes both
        // equals and hashCode.
        if (!(o instanceof ServerSFlowAgent)) {
            return false;
        } else {
           return getAgentAddress().equals(((ServerSFlowAgent) o).getAgentAddress());
        }
    }

    @Override
    public int hashCode() {
        return agentAddress.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder detail = new StringBuilder(128);
        // The identity hash tells apart instances that share the same addresses in log lines.
        detail.append("ServerSFlowAgent(").append(System.identityHashCode(this));
        detail.append(',').append(agentAddress);
        detail.append(',').append(hostAddress);
        detail.append(')');
        return detail.toString();
    }

    //
    // inner class for scheduling UDP echo pings to the agent's host
    private class PingTask extends TimerTask {

        /**
         * The standard UDP echo port.
         */
        private static final int echoPort = 7;

        @Override
        public void run() {
            // The timer thread only queues the send, so pings take their turn with this agent's
            // SNMP work.
            executor.execute(new Runnable() {

                public void run() {
                    sendPing();
                }
            });
        }

        /**
         * Requires that host has an echo UDP port
         */
        private void sendPing() {
            DatagramPacket packet;
            try {
                // The host address is read at send time, so an address changed by reconfigure is
                // used by the next ping.
                packet = new DatagramPacket(pingPayload, pingPayload.length,
                        getHostAddress().getInetAddress(), echoPort);
                socket.send(packet);
            } catch (IOException ioe) {
                serverLogger.warning(ServerSFlowAgent.this + " PingTask.run: " + ioe.getMessage());
            }
        }
    }

    //////////////////////////////////////////////////////////
    //
    //  Persistence support
    //
    //////////////////////////////////////////////////////////
    void removeSettings() {
        try {
            // Removes the entry for the current snapshot, so it must run before agentAddress is
            // changed.
            buildSnapshot().removeFrom(settings.getAgentsPreferences());
        } catch (BackingStoreException e) {
            serverLogger.severe(this + " removeSettings: cannot access backing store: " + e.getMessage());
        }
    }

    synchronized void saveSettings() {
        // Writes the current snapshot into the controller's agent preferences; it is called after
        // every persisted field change.
        buildSnapshot().saveTo(settings.getAgentsPreferences());
    }

    @Override
    protected void finalize() {
        stopPing();
        stopSnmpRefresh();
        stopCreditRefresh();
    }

    //////////////////////////////////////////////////////////
    //
    //  Timer support 
    //
    //////////////////////////////////////////////////////////
    private void startPing() {
        // Does nothing if a ping task is already scheduled. For example, an interval of 60000 ms
        // gives a first delay between 30000 and 60000 ms.
        if (pingTask == null && pingInterval > 0) {
            pingTask = new PingTask();
            int initialDelay = pingInterval / 2 + (int) (Math.random() * (pingInterval / 2 + 1));
            timer.schedule(pingTask, initialDelay, pingInterval);
        }
    }

    private void stopPing() {
        if (pingTask != null) {
            pingTask.cancel();
            pingTask = null;
        }
    }

    private void startSnmpRefresh(final AgentInfo info) {
        if (snmpInterval > 0 && isSnmpEnabled()) {
            // Any existing refresh task is replaced, so the timer always refreshes with the newest
            // info.
            if (snmpRefreshTask != null) {
                stopSnmpRefresh();
            }
            snmpRefreshTask = new TimerTask() {

                public void run() {
                    refreshSnmp(info,
                            settings.getDefaultEndpoint());
                }
            };
            int initialDelay = snmpInterval / 2 + (int) (Math.random() * (snmpInterval / 2 + 1));
            try {
                // Timer.schedule throws IllegalStateException if the timer is cancelled or the
                // task was already scheduled; that case is reported rather than thrown.
                timer.schedule(snmpRefreshTask, initialDelay, snmpInterval);
            } catch (IllegalStateException ise) {
                Debugger.reportInternalError(
                        "ServerSFlowAgent.startRefreshSnmpTask",
                        ise);
            }
        }
    }

    private void stopSnmpRefresh() {
        if (snmpRefreshTask != null) {
            snmpRefreshTask.cancel();
            snmpRefreshTask = null;
        }
    }

    /*
    * establish a recurring call, to ensure the sFlow credit remains acceptable.
    */
    private void startCreditRefresh(final AgentInfo info) {
        // Does nothing if a credit task is already scheduled, so runs that keep sampling reuse the
        // existing task.
        if (creditTask == null) {
            creditTask = new TimerTask() {

                public void run() {
                    refreshCredit(info, settings.getDefaultEndpoint());
                }
            };
            // The endpoint timeout in seconds becomes milliseconds and is divided by three, so a
            // 30-second timeout is refreshed every 10000 ms.
            int creditInterval = settings.getDefaultEndpoint().getTimeout() * 1000 / 3;
            timer.schedule(creditTask, creditInterval, creditInterval);
        }
    }

    private void stopCreditRefresh() {
        if (creditTask != null) {
            creditTask.cancel();
            creditTask = null;
        }
    }

} // end class ServerSFlowAgent
