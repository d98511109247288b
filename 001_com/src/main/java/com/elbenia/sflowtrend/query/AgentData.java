package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.server.ServerAgentController;
import com.elbenia.sflowtrend.server.ServerSFlowAgent;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.Threshold;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The agents known to the database: for each agent its interfaces (speed, type, names, threshold
 * state) and data source descriptors. Each agent is saved to its own file, named after its address,
 * in the agents directory, and the listeners are told of agents and data sources that change.
 */
public class AgentData {
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");
    // the global default threshold's file, beside the agents directory
    private static final String THRESHOLD_FILE = "threshold";

    private final AggregatorSpec spec;
    private final boolean hasSources;
    private final File dir;
    private final File thresholdFile;
    // the global default threshold (agent null, ifIndex -1); null until one is saved
    private IfCountersThreshold globalFilter;
    /**
     * Guarded by this. Listeners are always called outside the lock.
     */
    private final Map<NetworkAddress, AgentEntry> agents = new HashMap<NetworkAddress, AgentEntry>();
    /**
     * Copy-on-write, so listeners can be added or removed while events are being fired, without
     * locking.
     */
    private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<DatabaseListener>();
    private ServerAgentController agentSource;

    /**
     * Loads the saved agents; a file that cannot be read is reported and skipped.
     *
     * @param hasSources whether the saved agents hold their data sources
     */
    AgentData(AggregatorSpec spec, boolean hasSources, File baseDir, String agentsDir) {
        this.spec = spec;
        this.hasSources = hasSources;
        this.dir = new File(baseDir, agentsDir);
        this.thresholdFile = new File(baseDir, THRESHOLD_FILE);
        try {
            // With no threshold file, globalFilter stays null, and only agent and interface
            // thresholds apply until one is saved.
            if (thresholdFile.exists()) {
                globalFilter = IfCountersThreshold.read(ByteBuffer.wrap(Files.readAllBytes(thresholdFile.toPath())));
            }
        } catch (IOException | BufferUnderflowException | IllegalClassIDException ex) {
            LOG.severe("AgentData.AgentData: could not load " + thresholdFile + ": " + ex);
        }
        // listFiles returns null when the directory does not exist yet, as on a first start; no
        // agents are loaded then.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                try {
                    // The file name is the address text written by save. A name that is not an
                    // address throws UnknownHostException, which is an IOException, so that file
                    // is skipped like an unreadable one.
                    NetworkAddress address = NetworkAddress.parse3(f.getName());
                    ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
                    agents.put(address, new AgentEntry(address, bb, true, hasSources));
                } catch (IOException | BufferUnderflowException | IllegalClassIDException ex) {
                    LOG.severe("AgentData.AgentData: could not load agent " + f + ": " + ex);
                }
            }
        }
    }

    void setAgentSource(ServerAgentController agentSource) {
        this.agentSource = agentSource;
    }

    void addListener(DatabaseListener listener) {
        listeners.add(listener);
    }

    boolean removeListener(DatabaseListener listener) {
        return listeners.remove(listener);
    }

    void fireAgentReset(NetworkAddress agent) {
        for (DatabaseListener l : listeners) {
            // true marks a reset; removeAgent sends false for a removal.
            l.onDatabaseEvent(new DatabaseEvent(agent, true));
        }
    }

    void fireAgentChanged(NetworkAddress agent, Datasrc source, AbstractDatasrcDescriptor old) {
        DataSources sources;
        // The agent must already be present. Only the lookup is locked; listeners run outside the
        // lock, so they can call back into this object.
        synchronized (this) {
            sources = agents.get(agent).getSources();
        }
        for (DatabaseListener l : listeners) {
            l.onUpdate(agent, source, old, sources);
        }
    }

    synchronized Set<NetworkAddress> getAgentKeys() {
        // Returns a copy, so callers can iterate over it while agents are added or removed.
        return new java.util.HashSet<NetworkAddress>(agents.keySet());
    }

    private synchronized AgentEntry getEntry(NetworkAddress agent) throws UnknownAgentException {
        AgentEntry entry = agents.get(agent);
        if (entry == null) {
            throw new UnknownAgentException("AgentData", "getEntry", agent);
        }
        return entry;
    }

    /**
     * Lookup and insert happen under one lock, so two threads adding data for a new agent share a
     * single entry.
     */
    private synchronized AgentEntry getOrCreate(NetworkAddress agent) {
        AgentEntry entry = agents.get(agent);
        if (entry == null) {
            entry = new AgentEntry(agent);
            agents.put(agent, entry);
        }
        return entry;
    }

    /**
     * Writes each agent to its file.
     */
    synchronized void save() throws IOException {
        // The whole save holds the lock, so no agent changes between files. mkdirs creates the
        // directory on the first save.
        dir.mkdirs();
        for (Map.Entry<NetworkAddress, AgentEntry> e : agents.entrySet()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Each agent is serialised in memory first and then written in one call, under the
            // address text that the constructor parses back.
            e.getValue().write(new DataOutputStream(bytes));
            Files.write(new File(dir, e.getKey().toString()).toPath(), bytes.toByteArray());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IfCountersThreshold.write(globalFilter, new DataOutputStream(bytes));
        Files.write(thresholdFile.toPath(), bytes.toByteArray());
    }

    /**
     * Drops the agents that the agent configuration no longer holds.
     */
    void consistencyCheck() {
        // Without an agent configuration, nothing is dropped.
        if (agentSource != null) {
            // Iterates over a copy, because removeAgent changes the map.
            for (NetworkAddress agent : getAgentKeys()) {
                if (agentSource.getAgent(agent) == null) {
                    try {
                        removeAgent(agent);
                    } catch (UnknownAgentException ex) {
                        // already gone
                    }
                }
            }
        }
    }

    void update(NetworkAddress agent, Datasrc source, AbstractDatasrcDescriptor descriptor) {
        // The first data source of an unknown agent creates its entry.
        getOrCreate(agent).updateSource(source, descriptor, this, agentSource);
    }

    /**
     * Forgets the agent; the listeners are told even when it had sent no data, so that a
     * configured agent is removed with it.
     */
    void removeAgent(NetworkAddress agent) throws UnknownAgentException {
        synchronized (this) {
            agents.remove(agent);
            // Deleting the file keeps the agent from being reloaded at the next start.
            new File(dir, agent.toString()).delete();
        }
        for (DatabaseListener l : listeners) {
            // Sent outside the lock; false marks a removal, as against the true sent by
            // fireAgentReset.
            l.onDatabaseEvent(new DatabaseEvent(agent, false));
        }
    }

    void addSample(NetworkAddress agent, long timestamp, long value, int sequenceNumber) {
        // Any sample or event makes the agent known and moves its latest time forward.
        getOrCreate(agent).updateLatestTime(new MinuteDate(timestamp));
        for (DatabaseListener l : listeners) {
            l.onSampleAdded(agent, timestamp, sequenceNumber);
        }
    }

    void recordEvent(NetworkAddress agent, long utcTime, long uptime, int sequenceNumber, String category,
            String event) {
        getOrCreate(agent).updateLatestTime(new MinuteDate(utcTime));
    }

    /** The ifIndexes of the agent's interfaces. */
    Set<Long> getTimestamps(NetworkAddress agent) throws UnknownAgentException {
        return getEntry(agent).getEntryKeys();
    }

    /** The speed of an interface. */
    long getIfCount(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return getEntry(agent).getIfEntry(ifIndex).getSpeed();
    }

    /** The ifType of an interface. */
    int getIfIndex(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return getEntry(agent).getIfEntry(ifIndex).getIfType();
    }

    String getIfName(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return getEntry(agent).getIfEntry(ifIndex).getIfName();
    }

    String getIfDescription(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return getEntry(agent).getIfEntry(ifIndex).getIfDescr();
    }

    void setIfDescription(NetworkAddress agent, long ifIndex, String description)
            throws UnknownAgentException, UnknownIfIndexException {
        getEntry(agent).getIfEntry(ifIndex).setIfDescr(description);
    }

    String getIfAlias(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return getEntry(agent).getIfEntry(ifIndex).getIfAlias();
    }

    /**
     * Stores an interface's details; names that are null (from counter samples) keep the stored
     * ones.
     */
    void updateIfInfo(NetworkAddress agent, long ifIndex, long speed, int ifType, String ifName, String ifAlias) {
        AgentEntry entry = getOrCreate(agent);
        // The stored names are kept only when both names are null; otherwise both names go to
        // updateAgentEntry.
        if (ifName == null && ifAlias == null) {
            entry.updateCounters(ifIndex, speed, ifType);
        } else {
            entry.updateAgentEntry(ifIndex, speed, ifType, ifName, ifAlias);
        }
    }

    /** The agent's name in the agent configuration, or null. */
    String getAgentLabel(NetworkAddress agent) {
        // agentSource is null until setAgentSource is called, and the label is null until then.
        ServerSFlowAgent a = agentSource != null ? agentSource.getAgent(agent) : null;
        return a != null ? a.getAgentName() : null;
    }

    /** The address the agent is managed (polled by SNMP) at, or null. */
    NetworkAddress findSnmpAddress(NetworkAddress agent) {
        ServerSFlowAgent a = agentSource != null ? agentSource.getAgent(agent) : null;
        return a != null ? a.getAddress() : null;
    }

    void mergeCounters(MinuteDate lastSeen, NetworkAddress agent, long ifIndex, CounterRecord counters,
            List<Event> events) {
        AgentEntry entry = getOrCreate(agent);
        entry.updateLatestTime(lastSeen);
        // Thresholds are checked only where one is set, on the interface, the agent or globally:
        // MagnitudeSet reads all six thresholds of the one in force.
        IfCountersThreshold threshold = entry.getFilter() != null ? entry.getFilter() : globalFilter;
        // Counters for an interface not known yet still move the latest time forward, because that
        // update happens before this check.
        try {
            if (entry.getIfEntry(ifIndex).getExtra() != null) {
                threshold = entry.getIfEntry(ifIndex).getExtra();
            }
        } catch (UnknownIfIndexException ex) {
            return; // an interface not known yet has no report
        }
        // With no threshold at any level, nothing is checked and no events are added.
        if (threshold != null) {
            entry.updateReport(lastSeen, ifIndex, counters, threshold, events);
        }
    }

    /** The threshold state of an interface, or of the whole agent for ifIndex -1. */
    MagnitudeSet getCounters(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        AgentEntry entry = getEntry(agent);
        // -1 means the whole agent, as in getInterfaceAt and setInterfaceSettings.
        return ifIndex == -1L ? entry.getReport() : entry.getIfEntry(ifIndex).getStats();
    }

    /**
     * The threshold entries of one agent, or of all agents when agent is null: the agents' summaries,
     * their interfaces too from depth 1 (lookBack), and only those with a threshold set when
     * includeEvents (the client's customised flag); at depth 0 all agents give one overall entry.
     */
    List<ThresholdEntry> getEntries(NetworkAddress agent, long ifIndex, int lookBack, boolean includeEvents,
            MinuteDate staleDate) {
        List<ThresholdEntry> result = new ArrayList<ThresholdEntry>();
        List<AgentEntry> entries = new ArrayList<AgentEntry>();
        // Entries are gathered under the lock, and collectReports then runs without it.
        synchronized (this) {
            if (agent == null) {
                entries.addAll(agents.values());
            } else if (agents.containsKey(agent)) {
                entries.add(agents.get(agent));
            }
        }
        for (AgentEntry e : entries) {
            e.collectReports(result, ifIndex, lookBack, includeEvents, staleDate);
        }
        // Only a query for all agents, at agent level and depth 0, is collapsed. Two agents with
        // summaries give one entry with both merged; if none has a value, that single entry has a
        // null value and true as its last flag.
        if (agent == null && ifIndex == -1L && lookBack == 0 && !result.isEmpty()) {
            // the overall values (the dashboard's gauges): the agents' summaries merged into one entry
            MagnitudeSet overall = null;
            for (ThresholdEntry e : result) {
                if (e.getThresholdValue() != null) {
                    // Created on first use, so overall stays null when no summary has a value.
                    overall = overall == null ? new MagnitudeSet() : overall;
                    overall.mergeFrom(e.getThresholdValue());
                }
            }
            result = new ArrayList<ThresholdEntry>();
            // A null agent and ifIndex -1 mark the overall entry.
            result.add(new ThresholdEntry(null, -1L, null, null, -1L, overall, overall == null));
        }
        return result;
    }

    /**
     * The configured threshold of an interface, of the agent for ifIndex -1, or the global default
     * for agent null (always configured: the first default until one is saved).
     */
    ThresholdSetting getInterfaceAt(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        if (agent == null) {
            // Builds a new first default on each call without storing it, so globalFilter stays
            // null until setInterfaceSettings sets one. The global threshold always reports as
            // set.
            return new ThresholdSetting(globalFilter != null ? globalFilter : firstGlobalFilter(), true);
        }
        AgentEntry entry = getEntry(agent);
        // A null threshold here means none is set, and it is reported as not set.
        IfCountersThreshold threshold = ifIndex == -1L ? entry.getFilter() : entry.getIfEntry(ifIndex).getExtra();
        return new ThresholdSetting(threshold, threshold != null);
    }

    /**
     * The global default that the dialogs start from before one is saved: 80% utilization, and
     * frames per second, each reached in 3 of the last 5 minutes.
     */
    private static IfCountersThreshold firstGlobalFilter() {
        IfCountersThreshold threshold = new IfCountersThreshold();
        threshold.setUtilization(new Threshold(80, 5, 3));
        threshold.setUnicasts(new Threshold(100000, 5, 3));
        threshold.setBroadcasts(new Threshold(1000, 5, 3));
        threshold.setMulticasts(new Threshold(1000, 5, 3));
        threshold.setErrors(new Threshold(10, 5, 3));
        threshold.setDiscards(new Threshold(10, 5, 3));
        return threshold;
    }

    void setInterfaceSettings(NetworkAddress agent, long ifIndex, IfCountersThreshold threshold)
            throws UnknownAgentException, UnknownIfIndexException {
        if (agent == null) {
            // Not written to disk until save. Null removes the global default, and getInterfaceAt
            // then offers the first default again.
            globalFilter = threshold;
            return;
        }
        AgentEntry entry = getEntry(agent);
        if (ifIndex == -1L) {
            // Null clears the agent's threshold, so mergeCounters falls back to the global
            // default; for an interface, it falls back to the agent's threshold.
            entry.setFilter(threshold);
        } else {
            entry.getIfEntry(ifIndex).setExtra(threshold);
        }
    }

    InterfaceInfo getInterface(NetworkAddress agent, long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return getEntry(agent).getIfEntry(ifIndex);
    }

    DataSources getDetails(NetworkAddress agent) throws UnknownAgentException {
        return getEntry(agent).getSources();
    }
}
