/*
 * Client-side model of one sFlow agent, built from an AgentInfo snapshot and then refreshed in
 * place by update, which returns a PendingChanges record of what moved. Three shared
 * pseudo-agents, for all agents, all hosts and all WAPs, are created by init on its first call,
 * and later calls only rebind them to the new controller. Interface details are fetched lazily
 * from the controller and cached until a fetch succeeds. Sorting and display text both follow the
 * global agent name policy in Options, with pseudo-agents placed first. Equality and hashing use
 * only the agent address.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.DataSources;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.HostDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.ServiceDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.snmp.SnmpErrorStatus;
import com.elbenia.sflowtrend.snmp.SnmpState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ClientSFlowAgent implements Comparable<ClientSFlowAgent> {

    private static final NetworkAddress agentAllAddress;
    private static final NetworkAddress hostAllAddress;
    private static final NetworkAddress wapAllAddress;
    /**
     * These are null until init runs. compareTo dereferences all three, so init must be called
     * before any agents are sorted.
     */
    public static ClientSFlowAgent agentAll;
    public static ClientSFlowAgent hostAll;
    public static ClientSFlowAgent wapAll;
    /**
     * Not serialized; init replaces it on the shared pseudo-agents so that they talk to the
     * current controller.
     */
    private transient ClientAgentController controller;
    private NetworkAddress agent;
    private NetworkAddress address;
    private String dnsName;
    private String sysName;
    /**
     * Cached lower-case copy of sysName, used by compareTo so that sorting by sysName ignores
     * case.
     */
    private String sysNameLowerCase;
    private boolean enabled;
    private boolean listening;

    // Reserved pseudo-addresses that identify the "all agents", "all hosts" and "all WAPs" entries
    static {
        InetAddress agentAllInet = null;
        try {
            // A literal IPv4 string is parsed without a DNS lookup. If it fails, the address stays
            // null and NetworkAddress.of receives null.
            agentAllInet = InetAddress.getByName("255.255.255.254");
        } catch (UnknownHostException ex) {
        }
        agentAllAddress = NetworkAddress.of(agentAllInet);
        InetAddress hostAllInet = null;
        try {
            hostAllInet = InetAddress.getByName("255.255.255.252");
        } catch (UnknownHostException ex) {
        }
        hostAllAddress = NetworkAddress.of(hostAllInet);
        InetAddress wapAllInet = null;
        try {
            wapAllInet = InetAddress.getByName("255.255.255.253");
        } catch (UnknownHostException ex) {
        }
        wapAllAddress = NetworkAddress.of(wapAllInet);
        agentAll = null;
        hostAll = null;
        wapAll = null;
    }

    /**
     * On the first call, the three entries get localised labels that serve as both their DNS name
     * and their sysName. Later calls keep the existing objects and labels and swap only the
     * controller. The three AgentInfo arguments differ only in address, text key and two of the
     * boolean arguments.
     */
    public static final void init(ClientAgentController controller) {
        if (agentAll == null) {
            agentAll = new ClientSFlowAgent(controller, new AgentInfo(agentAllAddress, agentAllAddress,
                    Localisation.getText("agent.all"), Localisation.getText("agent.all"), true, null,
                    true, false, false, true, null, null, null));
        } else {
            agentAll.controller = controller;
        }
        if (hostAll == null) {
            hostAll = new ClientSFlowAgent(controller, new AgentInfo(hostAllAddress, hostAllAddress,
                    Localisation.getText("host.all"), Localisation.getText("host.all"), true, null,
                    true, false, false, false, null, null, null));
        } else {
            hostAll.controller = controller;
        }
        if (wapAll == null) {
            wapAll = new ClientSFlowAgent(controller, new AgentInfo(wapAllAddress, wapAllAddress,
                    Localisation.getText("wap.all"), Localisation.getText("wap.all"), true, null,
                    true, false, true, true, null, null, null));
        } else {
            wapAll.controller = controller;
        }
    }

    /**
     * Flags start false and are written directly by update and updateCounters through the outer
     * class's access to private members. Callers only read them.
     */
    static class PendingChanges {

        private boolean enabledChanged = false;
        private boolean samplingChanged = false;
        private boolean polledChanged = false;
        private boolean countersChanged = false;
        private boolean hostChanged = false;
        private boolean identityChanged = false;

        boolean isEnabledChanged() {
            return enabledChanged;
        }

        boolean isSamplingChanged() {
            return samplingChanged;
        }

        boolean isPolledChanged() {
            return polledChanged;
        }

        boolean isCountersChanged() {
            return countersChanged;
        }

        boolean isHostChanged() {
            return hostChanged;
        }

        boolean isIdentityChanged() {
            return identityChanged;
        }
    }

    /**
     * Copies the snapshot into fields without computing any changes. The data-source map is
     * scanned so that hostCounters is set when any host descriptor is present and agentCounters
     * when any service descriptor is present.
     */
    public ClientSFlowAgent(ClientAgentController controller, AgentInfo info) {
        this.controller = controller;
        this.agent = info.getAgentAddress();
        this.address = info.getSnmpAddress();
        this.dnsName = info.getDnsName();
        this.sysName = info.getSysName();
        // When sysName is null, the lower-case copy stays null and the getters fall back to the
        // agent address text.
        if (this.sysName != null) {
            this.sysNameLowerCase = this.sysName.toLowerCase();
        }
        this.detailed = info.isUseParentParams();
        this.samplingConfig = info.getSnmpParams();
        this.listening = info.isSnmpConfig();
        this.enabled = info.isEnabled();
        this.status = info.getState();
        this.flowOnly = info.isWap();
        this.polled = info.isSwitch();
        this.counterMap = info.getDataSources();
        DataSources adsi = this.counterMap;
        if (adsi != null) {
            for (Datasrc dsAddress : adsi.getSourceKeys()) {
                AbstractDatasrcDescriptor descriptor = adsi.getSource(dsAddress);
                if (descriptor instanceof HostDatasrcDescriptor) {
                    this.hostCounters = true;
                } else if (descriptor instanceof ServiceDatasrcDescriptor) {
                    this.agentCounters = true;
                }
            }
        }
    }

    /**
     * The order of steps matters. Each change flag is computed from the old value before that
     * field is overwritten: identity before the addresses and names, the SNMP state before status,
     * enabled and polled before their fields. updateCounters runs before counterMap is replaced.
     * For example, if the stored enabled is true and info.isEnabled() is false, enabledChanged
     * becomes true and enabled then becomes false.
     */
    public synchronized PendingChanges update(AgentInfo info) {
        PendingChanges result = new PendingChanges();
        result.identityChanged = isChanged(info);
        this.agent = info.getAgentAddress();
        this.address = info.getSnmpAddress();
        this.dnsName = info.getDnsName();
        this.sysName = info.getSysName();
        if (this.sysName != null) {
            this.sysNameLowerCase = this.sysName.toLowerCase();
        }
        this.detailed = info.isUseParentParams();
        this.samplingConfig = info.getSnmpParams();
        this.listening = info.isSnmpConfig();
        result.samplingChanged = getAgentState() != info.getState().getSnmpState();
        result.enabledChanged = enabled != info.isEnabled();
        this.enabled = info.isEnabled();
        this.status = info.getState();
        this.flowOnly = info.isWap();
        result.polledChanged = isPolled().booleanValue() != info.isSwitch();
        this.polled = info.isSwitch();
        updateCounters(info, result);
        // Replaced only after updateCounters, which compares each new descriptor against this old
        // map.
        this.counterMap = info.getDataSources();
        return result;
    }

    /**
     * Captures only the configurable settings; names, status and counter flags are left out.
     */
    public synchronized AgentConfig toDescriptor() {
        return new AgentConfig(this.agent, this.address, this.detailed, this.samplingConfig,
                this.enabled, this.listening);
    }

    /**
     * An agent with no address yet always counts as changed. Otherwise address, dnsName and
     * sysName are compared null-safely, so any of them may be null.
     */
    private synchronized boolean isChanged(AgentInfo info) {
        if (this.agent == null) {
            return true;
        }
        return (!this.agent.equals(info.getAgentAddress())
                || !Objects.equals(this.address, info.getSnmpAddress())
                || !Objects.equals(this.dnsName, info.getDnsName())
                || !Objects.equals(this.sysName, info.getSysName()));
    }

    /**
     * If the new map is null, both flags are set and both counter kinds are treated as changed. A
     * null old map counts as empty, so every descriptor in the new map counts as new.
     */
    private synchronized void updateCounters(AgentInfo info, PendingChanges result) {
        // Both flags are rebuilt from the new map, so they end up false when the new map is null
        // or has no descriptors of that kind.
        this.hostCounters = false;
        this.agentCounters = false;
        if (info.getDataSources() == null) {
            result.hostChanged = true;
            result.countersChanged = true;
            return;
        }
        DataSources newAdsi = info.getDataSources();
        for (Datasrc dsAddress : newAdsi.getSourceKeys()) {
            AbstractDatasrcDescriptor newDesc = newAdsi.getSource(dsAddress);
            // Descriptors are matched by the same Datasrc key in the old and new maps.
            AbstractDatasrcDescriptor oldDesc = this.counterMap == null ? null : this.counterMap.getSource(dsAddress);
            if (newDesc instanceof HostDatasrcDescriptor) {
                // Once countersChanged is true, later host descriptors are skipped. hostCounters
                // is already true from the descriptor that set the flag.
                if (!result.countersChanged) {
                    this.hostCounters = true;
                    if (oldDesc == null) {
                        result.countersChanged = true;
                    } else {
                        HostDatasrcDescriptor oldHDS = (HostDatasrcDescriptor) oldDesc;
                        HostDatasrcDescriptor newHDS = (HostDatasrcDescriptor) newDesc;
                        // Hostname, uuid and parent are compared null-safely. For example, an old
                        // hostname of "a" and a new one of "b" set the flag, and so does a null
                        // old uuid beside a non-null new one.
                        result.countersChanged = (oldHDS.getHostname() == null
                                ? newHDS.getHostname() != null : !oldHDS.getHostname().equals(newHDS.getHostname()))
                                || (oldHDS.getUuid() == null
                                ? newHDS.getUuid() != null : !oldHDS.getUuid().equals(newHDS.getUuid()))
                                || (oldHDS.getParent() == null
                                ? newHDS.getParent() != null : !oldHDS.getParent().equals(newHDS.getParent()));
                    }
                }
            } else if (newDesc instanceof ServiceDatasrcDescriptor) {
                if (!result.hostChanged) {
                    this.agentCounters = true;
                    if (oldDesc == null) {
                        result.hostChanged = true;
                    } else {
                        ServiceDatasrcDescriptor oldDS = (ServiceDatasrcDescriptor) oldDesc;
                        ServiceDatasrcDescriptor newDS = (ServiceDatasrcDescriptor) newDesc;
                        // The service values are compared with != rather than equals, while the
                        // parents are compared null-safely.
                        result.hostChanged = oldDS.getService() != newDS.getService()
                                || (oldDS.getParent() == null
                                ? newDS.getParent() != null : !oldDS.getParent().equals(newDS.getParent()));
                    }
                }
            }
            // When both flags are set, hostCounters and agentCounters are already both true, so
            // stopping early loses nothing.
            if (result.countersChanged && result.hostChanged) {
                break;
            }
        }
    }

    public final NetworkAddress getAddress() {
        return this.address;
    }

    public final NetworkAddress getAgent() {
        return this.agent;
    }

    /**
     * A null or empty DNS name falls back to the agent address text, so display and sorting always
     * have a string. sysName below does the same.
     */
    public synchronized String getDnsName() {
        if (this.dnsName == null || this.dnsName.isEmpty()) {
            return this.agent.toString();
        }
        return this.dnsName;
    }

    public synchronized String getSysName() {
        if (this.sysName == null || this.sysName.isEmpty()) {
            return this.agent.toString();
        }
        return this.sysName;
    }

    private synchronized String getSysNameLowerCase() {
        if (this.sysNameLowerCase == null || this.sysNameLowerCase.isEmpty()) {
            return this.agent.toString();
        }
        return this.sysNameLowerCase;
    }

    public final String getSamplingLabel() {
        return this.samplingConfig.toString();
    }
    /**
     * Defaults used only until the constructor runs. The constructor always assigns flowOnly and
     * polled, but it only ever raises the counter flags to true.
     */
    private boolean flowOnly = false;
    private boolean polled = true;
    private boolean hostCounters = false;
    private boolean agentCounters = false;

    public final Boolean getDetailed() {
        return this.detailed;
    }

    public final Config getSamplingConfig() {
        return this.samplingConfig;
    }

    public Boolean isFlowOnly() {
        return this.flowOnly;
    }

    public Boolean isPolled() {
        return this.polled;
    }

    public Boolean hasHostCounters() {
        return this.hostCounters;
    }

    public Boolean hasAgentCounters() {
        return this.agentCounters;
    }

    public DataSources getCounterMap() {
        return this.counterMap;
    }

    /**
     * Reads the current status object. update calls this before replacing status, so
     * samplingChanged compares old against new.
     */
    public final SnmpState getAgentState() {
        return this.status.getSnmpState();
    }

    /**
     * Keeps enabled in step with the status that is pushed in.
     */
    synchronized void setStatus(AgentState newStatus) {
        this.enabled = newStatus.isEnabled();
        this.status = newStatus;
    }

    public final SnmpErrorStatus getStatusHandle() {
        return this.status.getSnmpError();
    }

    public final List<String> getStatusStrings() {
        return this.status.getOtherOwners();
    }

    /**
     * Precedence runs disabled first, then a null SNMP state, then a poll interval of -1, then the
     * per-state text. The first message argument is always toString(). For example, with state
     * sampling and an interval of 30, the arguments are [name, "30"].
     */
    public synchronized String getStateMessage() {
        SnmpState state = this.status.getSnmpState();
        String result;
        List<Object> keyData = new ArrayList<Object>(2);
        keyData.add(toString());
        if (!isEnabled()) {
            result = Localisation.getText("agentState.disabled", keyData.toArray());
        } else if (state == null) {
            result = Localisation.getText(SnmpState.snmpError.getKey(), keyData.toArray());
        } else if (this.controller.getPollInterval() == -1) {
            result = Localisation.getText(SnmpState.badPort.getKey(), keyData.toArray());
        } else {
            switch (state) {
                case noSnmp:
                case noSFlow:
                case sampling:
                    keyData.add(String.valueOf(this.controller.getPollInterval()));
                    result = Localisation.getText(state.getKey(), keyData.toArray());
                    break;
                // ifTableDone uses the listening text plus the interval only when not listening.
                // Otherwise it falls through to the state's own key with only the name.
                case ifTableDone:
                    if (!isListening()) {
                        keyData.add(String.valueOf(this.controller.getPollInterval()));
                        result = Localisation.getText("agentState.listening", keyData.toArray());
                        break;
                    }
                    // fall through
                default:
                    result = Localisation.getText(state.getKey(), keyData.toArray());
                    break;
            }
        }
        return result;
    }

    public Boolean isListening() {
        return this.listening;
    }

    public synchronized void setListening(boolean listening) {
        this.listening = listening;
    }

    public Boolean isEnabled() {
        return this.enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Goes through the controller to fetch interface details. On ConnectionException the cache is
     * left null, so the next ensureCounters call tries again.
     */
    public void loadCounters() {
        try {
            this.counters = this.controller.getAgentDetails(this.agent);
        } catch (ConnectionException ex) {
            this.counters = null;
        }
    }

    public void ensureCounters() {
        if (this.counters == null) {
            loadCounters();
        }
    }

    /**
     * Returns a fresh empty set when the details could not be loaded, so callers never get null.
     */
    public Set<Long> getCounterIds() {
        ensureCounters();
        if (this.counters == null) {
            return new HashSet<Long>();
        } else {
            return this.counters.getIndexes();
        }
    }

    /**
     * When there is no entry for the index, the index text is used as both name and alias. For
     * example, ifIndex 7 gives an interface labelled "7" / "7".
     */
    public synchronized Interface getInterfaceInfo(long ifIndex) {
        IfTable.IfEntry entry = null;
        ensureCounters();
        if (this.counters != null) {
            entry = this.counters.getEntry(ifIndex);
        }
        if (entry != null) {
            return Interface.createWithSpeed(ifIndex, entry.getName(), entry.getAlias(),
                    entry.getType(), entry.getSpeed());
        } else {
            String label = String.valueOf(ifIndex);
            return Interface.create(ifIndex, label, label);
        }
    }
    /**
     * Lazily filled interface table. It stays null until a load succeeds.
     */
    private IfTable counters = null;
    private AgentState status = new AgentState();
    private boolean detailed;
    private Config samplingConfig;
    private DataSources counterMap;

    /**
     * Returns -1 whenever this is one of the pseudo-agents and 1 when only the other one is, so
     * the pseudo-agents sort ahead of real agents.
     */
    @Override
    public int compareTo(ClientSFlowAgent other) {
        if (equals(agentAll) || equals(wapAll) || equals(hostAll)) {
            return -1;
        } else if (agentAll.equals(other) || wapAll.equals(other) || hostAll.equals(other)) {
            return 1;
        } else {
            // Under the sysName policy, names are compared in lower case, so that order ignores
            // case. dnsName order is case-sensitive. An unknown policy is reported and treated as
            // equal.
            Options.AgentNamePolicy policy = Options.getInstance().getAgentNamePolicy();
            switch (policy) {
                case agent:
                    return getAgent().compareTo(other.getAgent());
                case sysName:
                    return getSysNameLowerCase().compareTo(other.getSysNameLowerCase());
                case dnsName:
                    return getDnsName().compareTo(other.getDnsName());
                case address:
                    return getAddress().compareTo(other.getAddress());
                default: {
                    String msg = "Unknown name policy " + policy;
                    Debugger.reportInternalErrorMessage("ClientSFlowAgent.compareTo", msg);
                    return 0;
                }
            }
        }
    }

    /**
     * Only the agent address counts, which matches hashCode. Two instances for the same agent with
     * different names or status are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ClientSFlowAgent) {
            return getAgent().equals(((ClientSFlowAgent) other).getAgent());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.agent.hashCode();
    }

    /**
     * Pseudo-agents are matched by identity and always show their localised label. Any policy not
     * listed, including address, shows the SNMP address.
     */
    @Override
    public String toString() {
        if (this == ClientSFlowAgent.agentAll
                || this == ClientSFlowAgent.hostAll
                || this == ClientSFlowAgent.wapAll) {
            return getDnsName();
        } else {
            Options.AgentNamePolicy policy = Options.getInstance().getAgentNamePolicy();
            switch (policy) {
                case agent:
                    return getAgent().toString();
                case sysName:
                    return getSysName();
                case dnsName:
                    return getDnsName();
                default:
                    return getAddress().toString();
            }
        }
    }
}
