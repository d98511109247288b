package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.event.IfCountersThresholdEvent;
import com.elbenia.sflowtrend.event.ScheduledReportEvent;
import com.elbenia.sflowtrend.event.SystemEvent;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;
import com.elbenia.sflowtrend.records.AbstractServiceFlowRecord;
import com.elbenia.sflowtrend.records.IEEE80211RadioUtilisationRecord;
import com.elbenia.sflowtrend.records.VirtNodeCountersRecord;
import com.elbenia.sflowtrend.records.CompoundCountersRecord;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.records.DeprecatedHostDescription;
import com.elbenia.sflowtrend.records.FlowRecord;
import com.elbenia.sflowtrend.records.HostCPUCountersFactory;
import com.elbenia.sflowtrend.records.HostDescriptionFactory;
import com.elbenia.sflowtrend.records.HostDiskIOCounters;
import com.elbenia.sflowtrend.records.HostMemoryCounters;
import com.elbenia.sflowtrend.records.HostNetworkIOCounters;
import com.elbenia.sflowtrend.records.HttpCounters;
import com.elbenia.sflowtrend.records.HttpFlowData;
import com.elbenia.sflowtrend.records.HttpFlowRecord;
import com.elbenia.sflowtrend.records.IEEE80211CountersFactory;
import com.elbenia.sflowtrend.records.InterfaceCountersFactory;
import com.elbenia.sflowtrend.records.MulticastFlowRecord;
import com.elbenia.sflowtrend.records.NetworkFlowData;
import com.elbenia.sflowtrend.records.RecordBase;
import com.elbenia.sflowtrend.records.VirtCpuCountersRecord;
import com.elbenia.sflowtrend.records.VirtDiskCounters;
import com.elbenia.sflowtrend.records.VirtMemoryCounters;
import com.elbenia.sflowtrend.records.VirtNetworkCountersFactory;
import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.ServerAgentController;
import com.elbenia.sflowtrend.server.SubnetManager;
import com.elbenia.sflowtrend.api.model.SubnetInfo;
import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.JsonPreferencesFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database for the application.
 */
public class AggregatorSpec {

    private static final String QUERIES_RESOURCE = "/resources/queries.json";
    private static final String TIMER_NAME = "DatabaseTimer";
    private static final String FLOWS_TABLE = "flows";
    private static final String COUNTERS_TABLE = "counters";
    private static final String HOST_COUNTERS_TABLE = "hostCounters";
    private static final String EVENTS_TABLE = "events";
    private static final String SERVICES_TABLE = "services";
    private static final String SERVICE_COUNTERS_TABLE = "serviceCounters";
    private static final String AGENTS_DIR = "agents";
    private static final int NO_DELAY = 0;
    /**
     * Counter tables are queried one minute behind the current time, because counters for a minute
     * may still arrive after that minute has passed.
     */
    private static final int DELAY = MinuteDate.minuteMillis();
    /**
     * A negative delay moves event queries one minute ahead instead of behind.
     */
    private static final int PAST_DELAY = -MinuteDate.minuteMillis();
    /**
     * Progress is reported every 6 seconds, which gives up to 10 ticks per minute.
     */
    private static final int TICK_MILLIS = 6000;
    private static final int MIN_TICKS = 2;
    private static final int HOSTS_INITIAL_CAPACITY = 256;

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

    private static final FlowRecord[] FLOW_RECORDS =
            {new FlowRecord(), new MulticastFlowRecord() };
    private static final NetworkFlowData[] NETWORK_FLOW_DATA = { new NetworkFlowData() };

    private static final IfCountersKey[] COUNTER_KEYS = { new IfCountersKey() };
    private static final CounterRecord[] COUNTER_RECORDS = {
        new CompoundCountersRecord(),
        InterfaceCountersFactory.empty(),
        IEEE80211CountersFactory.emptyRecord(),
        IEEE80211RadioUtilisationRecord.empty()
    };

    private static final HostCountersKey[] HOST_COUNTER_KEYS =
            {new HostCountersKey(), new DeprecatedHostCountersKey()};
    private static final CounterRecord[] HOST_COUNTER_RECORDS = {
        new CompoundCountersRecord(),
        DeprecatedHostDescription.newCounters(),
        HostDescriptionFactory.emptyRecord(),
        HostCPUCountersFactory.empty(),
        HostMemoryCounters.empty(),
        HostDiskIOCounters.newEmpty(),
        HostNetworkIOCounters.empty(),
        VirtNodeCountersRecord.empty(),
        VirtCpuCountersRecord.empty(),
        VirtMemoryCounters.newEmptyRecord(),
        VirtDiskCounters.empty(),
        VirtNetworkCountersFactory.empty()
    };

    private static final Event[] EVENT_TYPES = {new SystemEvent(),
        new IfCountersThresholdEvent(), new ScheduledReportEvent() };
    private static final NullValue[] EVENT_FIELDS = { new NullValue() };

    private static final AbstractServiceFlowRecord[] SERVICE_RECORDS = { new HttpFlowRecord() };
    private static final RecordBase[] SERVICE_DATA = { new HttpFlowData() };
    private static final ServiceCountersKey[] SERVICE_COUNTER_KEYS =
            { new ServiceCountersKey() };
    /**
     * Each array lists the record types a table's storage must be able to serialize, and
     * validateSerializers checks them in this order.
     */
    private static final CounterRecord[] SERVICE_COUNTER_RECORDS ={
       new CompoundCountersRecord(),
       HttpCounters.newEmptyBlock()
    };

    private LocalServer server;
    private Timer timer = new Timer(TIMER_NAME);

    private TableDefinitions tableDefinitions;

    private AgentData agentData;
    private CanonicalHostTable canonicalHosts;

    private Table<FlowRecord, NetworkFlowData> flowTable;
    private Table<IfCountersKey, CounterRecord> counterTable;
    private Table<Event, NullValue> eventTable;
    private Table<AbstractServiceFlowRecord, RecordBase> serviceTable;
    private Map<TableName, Table<?,?>> tables =
            new EnumMap<TableName, Table<?, ?>>(TableName.class);
    // visitors of the interface counters added each minute (the threshold handler)
    private List<EntryVisitor<IfCountersKey, CounterRecord>> listeners =
            new java.util.concurrent.CopyOnWriteArrayList<EntryVisitor<IfCountersKey, CounterRecord>>();

    private int shortInterval;
    private int retentionHours;
    private int currentInterval;

    // hosts mapped to at most two network addresses each
    private Map<HardwareAddress, Set<NetworkAddress>> hostAddresses =
            new HashMap<HardwareAddress, Set<NetworkAddress>>(HOSTS_INITIAL_CAPACITY);

    // set by the update task
    private MinuteDate lastUpdate = null;
    private MinuteDate lastPrune;

    private SubnetManager subnets;
    private List<DateAware> dateAwares = new ArrayList<DateAware>();

    public AggregatorSpec(LocalServer server, boolean persistent, File baseDir, boolean withSupport,
            int shortInterval, int retentionHours, JsonPreferencesFactory prefs)
            throws IOException {

        this.server = server;
        // Persistent tables sync over the whole retention period in minutes. For example, 24 hours
        // gives 1440. Non-persistent tables use shortInterval.
        this.currentInterval = persistent
                                ? 60 * retentionHours
                                : shortInterval;

        this.shortInterval = shortInterval;
        this.retentionHours = retentionHours;

        PersistentStorage<FlowRecord, NetworkFlowData> flowStorage = null;
        PersistentStorage<IfCountersKey, CounterRecord> counterStorage = null;
        PersistentStorage<HostCountersKey, CounterRecord> hostCounterStorage = null;
        PersistentStorage<Event, NullValue> eventStorage = null;
        PersistentStorage<AbstractServiceFlowRecord, RecordBase> serviceStorage = null;
        PersistentStorage<ServiceCountersKey, CounterRecord> serviceCounterStorage = null;

        // Starts the hourly prune clock at the current hour, so the first prune happens only after
        // the next hour boundary.
        lastPrune = new MinuteDate();
        lastPrune.truncateToHour();

        // add the tables to the definition
        tableDefinitions = new TableDefinitions(QUERIES_RESOURCE);
        tableDefinitions.addTable(TableName.flows, FLOW_RECORDS, NETWORK_FLOW_DATA, NO_DELAY);
        tableDefinitions.addTable(TableName.counters, COUNTER_KEYS, COUNTER_RECORDS, DELAY);
        tableDefinitions.addTable(TableName.hostCounters, HOST_COUNTER_KEYS,
                HOST_COUNTER_RECORDS, DELAY);
        tableDefinitions.addTable(TableName.events, EVENT_TYPES, EVENT_FIELDS, PAST_DELAY);
        tableDefinitions.addTable(TableName.services, SERVICE_RECORDS, SERVICE_DATA, NO_DELAY);
        tableDefinitions.addTable(TableName.serviceCounters, SERVICE_COUNTER_KEYS,
                SERVICE_COUNTER_RECORDS, DELAY);
        
        // create the storage
        try {
            flowStorage = new PersistentStorage<FlowRecord, NetworkFlowData>
                    (new File(baseDir, FLOWS_TABLE), withSupport);
            validateSerializers(FLOW_RECORDS, NETWORK_FLOW_DATA, flowStorage);

            counterStorage = new PersistentStorage<IfCountersKey, CounterRecord>
                    (new File(baseDir, COUNTERS_TABLE), withSupport);
            validateSerializers(COUNTER_KEYS, COUNTER_RECORDS, counterStorage);

            hostCounterStorage = new PersistentStorage<HostCountersKey, CounterRecord>
                    (new File(baseDir, HOST_COUNTERS_TABLE), withSupport);
            validateSerializers(HOST_COUNTER_KEYS, HOST_COUNTER_RECORDS, hostCounterStorage);

            eventStorage = new PersistentStorage<Event, NullValue>
                    (new File(baseDir, EVENTS_TABLE), false);
            validateSerializers(EVENT_TYPES, EVENT_FIELDS, eventStorage);

            serviceStorage = new PersistentStorage<AbstractServiceFlowRecord, RecordBase>
                    (new File(baseDir, SERVICES_TABLE), withSupport);
            validateSerializers(SERVICE_RECORDS, SERVICE_DATA, serviceStorage);

            serviceCounterStorage = new PersistentStorage<ServiceCountersKey, CounterRecord>
                    (new File(baseDir, SERVICE_COUNTERS_TABLE), withSupport);
            validateSerializers(SERVICE_COUNTER_KEYS, SERVICE_COUNTER_RECORDS,
                    serviceCounterStorage);
        } catch (IllegalClassIDException ex) {
            Debugger.reportInternalError("Database.Database", ex);
        }

        // create the flow table
        flowTable = new Table<FlowRecord, NetworkFlowData>(FLOWS_TABLE,
                flowStorage,
                persistent,
                shortInterval,
                tableDefinitions.getFilterKeyFields(TableName.flows),
                tableDefinitions.getValueFields(TableName.flows),
                tableDefinitions.getTimeDelay(TableName.flows));
        tables.put(TableName.flows, flowTable);

        // create the counter table
        counterTable = new Table<IfCountersKey, CounterRecord>(COUNTERS_TABLE,
                counterStorage,
                persistent,
                shortInterval,
                tableDefinitions.getFilterKeyFields(TableName.counters),
                tableDefinitions.getValueFields(TableName.counters),
                tableDefinitions.getTimeDelay(TableName.counters));
        tables.put(TableName.counters, counterTable);

        // create the host counter table
        Table<HostCountersKey, CounterRecord> hostCounterTable = new Table<HostCountersKey,
                CounterRecord>(HOST_COUNTERS_TABLE,
                hostCounterStorage,
                persistent,
                shortInterval,
                tableDefinitions.getFilterKeyFields(TableName.hostCounters),
                tableDefinitions.getValueFields(TableName.hostCounters),
                tableDefinitions.getTimeDelay(TableName.hostCounters));
        tables.put(TableName.hostCounters, hostCounterTable);

        // create the event table
        eventTable = new Table<Event, NullValue>(EVENTS_TABLE,
                eventStorage,
                persistent,
                shortInterval,
                tableDefinitions.getFilterKeyFields(TableName.events),
                tableDefinitions.getValueFields(TableName.events),
                tableDefinitions.getTimeDelay(TableName.events));
        tables.put(TableName.events, eventTable);

        // create the service table
        serviceTable = new Table<AbstractServiceFlowRecord, RecordBase>(SERVICES_TABLE,
                serviceStorage,
                persistent,
                shortInterval,
                tableDefinitions.getFilterKeyFields(TableName.services),
                tableDefinitions.getValueFields(TableName.services),
                tableDefinitions.getTimeDelay(TableName.services));
        tables.put(TableName.services, serviceTable);

        // create the service counters table
        Table<ServiceCountersKey, CounterRecord> serviceCounterTable =
                new Table<ServiceCountersKey, CounterRecord>(SERVICE_COUNTERS_TABLE,
                serviceCounterStorage,
                persistent,
                shortInterval,
                tableDefinitions.getFilterKeyFields(TableName.serviceCounters),
                tableDefinitions.getValueFields(TableName.serviceCounters),
                tableDefinitions.getTimeDelay(TableName.serviceCounters));
        tables.put(TableName.serviceCounters, serviceCounterTable);

        // This must come after all tables are registered, because AgentData and CanonicalHostTable
        // receive this instance.
        agentData = new AgentData(this, true, baseDir, AGENTS_DIR);
        canonicalHosts = new CanonicalHostTable(this);

        // Without preferences, subnets stays null and the subnet methods below will throw
        // NullPointerException.
        if (prefs != null) {
            subnets = new SubnetManager(prefs);
        }

        // Starts the chain of minute updates. Each UpdateTask schedules the next one.
        scheduleUpdate();
    }

    // make sure that the value storage is compatible with the table definition
    <KeyType extends ValueSource & BinaryValue<KeyType>, ValueType extends Cursor & BinaryValue<ValueType>>
                void validateSerializers(KeyType[] valueFields,
                ValueType[] valueStorage, PersistentStorage<KeyType, ValueType> storage)
                throws IllegalClassIDException {

        // Checks that every key type matches the storage index and every value type matches its
        // serializer. The first mismatch throws IllegalClassIDException.
        for (KeyType field : valueFields) {
            field.validate(storage.getIndex());
        }

        for (ValueType value : valueStorage) {
            value.validate(storage.getValueSerializer());
        }
    }

    /**
     * Sets whether the tables are persistent.
     *
     * @param persistent true for persistent tables
     */
    public void setPersistent(boolean persistent) {
        // This must stay consistent with the constructor's calculation of the sync interval.
        currentInterval = persistent
                ? 60 * retentionHours
                : shortInterval;

        for (Table table : tables.values()) {
            table.setPersistent(persistent);
        }
    }

    public TableDefinitions getTableDefinitions() {
        return tableDefinitions;
    }

    /**
     * Adds a time aware object to the database.
     *
     * @param dateAware the object to add
     */
    public void addDateAware(DateAware dateAware) {
        synchronized(dateAwares) {
            dateAwares.add(dateAware);
        }
    }

    private void scheduleUpdate() {
        // Does nothing once stop has cleared the timer, which ends the minute update chain.
        if (timer != null) {
            // The added millisecond ensures that exactly on a minute boundary the next update is
            // scheduled for the following minute, not for now.
            long currentTime = System.currentTimeMillis() + 1;
            MinuteDate nextDate = new MinuteDate(currentTime);
            // For example, if currentTime is 25,000 ms past nextDate's time, ticks = 25000 / 6000
            // = 4. After moving to the next minute, the remaining time is 35,000 ms, so
            // missingTicks = 5 and initialDelay = 35000 % 6000 = 5000 ms.
            int ticks = (int) (currentTime - nextDate.getTime()) / TICK_MILLIS;
            nextDate.nextMinute();
            int missingTicks = (int) (nextDate.getTime() - currentTime) / TICK_MILLIS;
            int initialDelay = (int) (nextDate.getTime() - currentTime) % TICK_MILLIS;
            // A one-shot task is used, because each UpdateTask reschedules itself rather than
            // running at a fixed rate.
            timer.schedule(new UpdateTask(), nextDate);
            // With less than one tick left in the minute, no progress ticks are scheduled.
            if (missingTicks > 0) {
                timer.schedule(new TickTask(ticks, missingTicks), initialDelay, TICK_MILLIS);
            }
        }
    }

    /**
     * Sets the configuration data source.
     *
     * @param agentSource the source of the agent configuration data
     */
    public final void setAgentSource(ServerAgentController agentSource) {
        agentData.setAgentSource(agentSource);
    }

    /**
     * Tests whether a retention period is configured.
     * @return true if the retention period is greater than zero hours
     */
    public boolean hasRetention() {
        return retentionHours > 0;
    }
    
    /**
     * Gets the flow table.
     *
     * @return the flow table
     */
    public Table<FlowRecord, NetworkFlowData> getFlowTable() {
        return flowTable;
    }

    /**
     * Gets the event table.
     *
     * @return the event table
     */
    public Table<Event, NullValue> getEventTable() {
        return eventTable;
    }

    /**
     * Gets the counter table.
     *
     * @return the counter table
     */
    public Table<IfCountersKey, CounterRecord> getCounterTable() {
        return counterTable;
    }

    /**
     * Gets a table by name.
     * @param tableName the table name
     * @return the requested table
     * @throws QueryParseException if no such table exists
     */
    public Table<?,?> getTable(TableName tableName) throws QueryParseException {
        Table<?, ?> table = tables.get(tableName);
        if (table != null) {
            return table;
        } else {
            throw new QueryParseException("Database.getTable", ServerResource.queryUnknownTable,
                    tableName);
        }
    }

    /**
     * Gets the host table.
     *
     * @return the host table
     */
    public CanonicalHostTable getCanonicalHosts() {
        return canonicalHosts;
    }

    /**
     * Gets the agent data.
     *
     * @return the agent data
     */
    public AgentData getAgentData() {
        return agentData;
    }

    public final int getSyncInterval() {
        return currentInterval;
    }

    public List<EntryVisitor<IfCountersKey, CounterRecord>> getListeners() {
        return listeners;
    }

    /**
     * @return true once stop has ended the minute updates
     */
    public boolean isDisposed() {
        return timer == null;
    }

    public void addListener(DatabaseListener listener) {
        agentData.addListener(listener);
    }

    public boolean removeListener(DatabaseListener listener) {
        return agentData.removeListener(listener);
    }

    /**
     * Adds a record to a table.
     * @param table the table to add the entry to
     * @param newTime the time of the record
     * @param key the key of the record
     * @param value the value of the record
     */
    public <KeyType extends ValueSource, ValueType extends Cursor> void add(Table<KeyType, ValueType>table,
            Date newTime, KeyType key, ValueType value) {
        // Records are stored under the minute that the time rounds up to.
        table.add(MinuteDate.ceilingOf(newTime), key, value);
        if (table == (Table<?, ?>) counterTable) {
            for (EntryVisitor<IfCountersKey, CounterRecord> listener : listeners) {
                listener.accept(MinuteDate.ceilingOf(newTime), (IfCountersKey) key, (CounterRecord) value);
            }
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Database.add()" + ": time = " + newTime + "\n   " + key + "\n   = " + value);
        }
    }

    /**
     * Synchronize the record tables and the agent data to disk.
     */
    private void syncTables(MinuteDate cutoff, boolean tryPruning) {
        try {
            // sync records before time T
            for (Table table : tables.values()) {
                table.trimBefore(cutoff);
            }
            // Agents are saved only after every table has been trimmed. An IOException from any
            // table skips this save.
            saveAgents();
        } catch (IOException ex) {
            LOG.severe("Database.sync: could not save data: " + ex.getMessage());
            // Retries exactly once after dropping the oldest hour. Passing false stops the
            // recursion even if the second attempt also fails.
            if (tryPruning) {
                pruneOldestHour();
                syncTables(cutoff, false);
            }
        }
    }

    // notifies the tables before they are synced
    private void notifyTablesFlush() {
        for (Table table : tables.values()) {
            table.notifyFlush();
        }
    }

    /**
     * Saves the agent data to disk.
     * @throws IOException if a file I/O error occurs.
     */
    public void saveAgents() throws IOException {
        agentData.save();
    }

    /**
     * Check the consistency of agent data.
     */
    public void checkAgents() {
        agentData.consistencyCheck();
    }

    /**
     * Stops the database.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Locks agentData before canonicalHosts. Other code that takes both locks must use the
            // same order to avoid deadlock.
            synchronized(agentData) {
                synchronized (canonicalHosts) {
                    // Syncs everything before the current minute without pruning, because no
                    // further update will run.
                    syncTables(new MinuteDate(), false);
                }
            }
        }
    }

    /**
     * Trims all tables to their retention.
     */
    public void trimTables() {
        for (Table table: tables.values()) {
            table.trimToRetention();
        }
    }

    // remove entries that are older than the limit
    private void pruneOldRecords() {
        MinuteDate oldest = new MinuteDate(System.currentTimeMillis()
                        - retentionHours * 3600000L);
        // Truncating to the hour means entries are removed in whole-hour blocks.
        oldest.truncateToHour();
        for (Table table: tables.values()) {
            table.persistUpTo(oldest);
        }
    }

    private void pruneOldestHour() {
        LOG.info("Database.pruneOldestPersistentHour: deleting oldest hour");
        for (Table table : tables.values()) {
            table.flushStorage();
        }
    }

    public boolean hasPendingChanges() {
        boolean changed = false;
        for (Table table : tables.values()) {
            // The |= operator does not short-circuit, so removeOldest runs on every table even
            // after one reports a change.
            changed |= table.removeOldest();
        }
        return changed;
    }

    /**
     * Updates an existing agent configuration or creates a new one.
     *
     * @param agentAddress the IP address of the agent
     * @param update the new agent configuration data
     * @param descriptor the data source descriptor
     */
    public void update(NetworkAddress agentAddress, Datasrc update,
            AbstractDatasrcDescriptor descriptor) {
        agentData.update(agentAddress, update, descriptor);
    }

    /**
     * Removes an agent from the database.
     *
     * @param agentIP the IP address for the agent
     * @throws UnknownAgentException if the request agent was not found
     */
    public void removeAgent(NetworkAddress agentIP) throws UnknownAgentException {
        agentData.removeAgent(agentIP);
    }

    /**
     * Adds a counter sample to the set of values for an agent.
     *
     * @param addr the agent address
     * @param timestamp the agent timestamp for the sample
     * @param value the value of the sample
     * @param sequenceNumber the counter sequence number
     */
    public void addSample(NetworkAddress addr, long timestamp, long value, int sequenceNumber) {
        agentData.addSample(addr, timestamp, value, sequenceNumber);
    }

    /**
     * Records an agent event.
     *
     * @param agent the address of the agent reporting the event
     * @param utcTime the UTC time at which the event occurred
     * @param uptime the agent uptime at which the event occurred
     * @param sequenceNumber the agent sequence number for the event
     * @param category the category of the event
     * @param event the detailed message associated with the event
     */
    public void recordEvent(NetworkAddress agent, long utcTime, long uptime, int sequenceNumber,
            String category, String event) {
        agentData.recordEvent(agent, utcTime, uptime, sequenceNumber, category, event);
    }

    public Set<Long> getTimestamps(NetworkAddress agentIP)
            throws UnknownAgentException {
        return agentData.getTimestamps(agentIP);
    }

    public long getIfCount(NetworkAddress agentIP, long timestamp)
            throws UnknownAgentException, UnknownIfIndexException {
        return agentData.getIfCount(agentIP, timestamp);
    }

    public int getIfIndex(NetworkAddress agentIP, long timestamp)
            throws UnknownAgentException, UnknownIfIndexException {
        return agentData.getIfIndex(agentIP, timestamp);
    }

    /**
     * Gets the interface name for index.
     *
     * @param agentIP the address of the agent reporting the interfaces
     * @param timestamp the timestamp for which the name is required
     * @return the interface name
     * @throws UnknownAgentException if the agent is unknown
     * @throws UnknownIfIndexException if the index is unknown
     */
    public String getIfName(NetworkAddress agentIP, long timestamp)
            throws UnknownAgentException, UnknownIfIndexException {
        return agentData.getIfName(agentIP, timestamp);
    }

    /**
     * Gets the interface description for index.
     *
     * @param agentIP the address of the agent reporting the interfaces
     * @param timestamp the timestamp for which the description is required
     * @return the interface description
     * @throws UnknownAgentException if the agent is unknown
     * @throws UnknownIfIndexException if the index is unknown
     */
    public String getIfDescription(NetworkAddress agentIP, long timestamp)
            throws UnknownAgentException, UnknownIfIndexException {
        return agentData.getIfDescription(agentIP, timestamp);
    }

    public String getIfAlias(NetworkAddress agentIP, long ifIndex)
            throws UnknownAgentException, UnknownIfIndexException {
        return agentData.getIfAlias(agentIP, ifIndex);
    }

    /**
     * Stores the interface details found by an SNMP walk of the agent.
     */
    public void updateIfInfo(NetworkAddress agentIP, long ifIndex, long speed, int ifType,
            String ifName, String ifAlias) {
        agentData.updateIfInfo(agentIP, ifIndex, speed, ifType, ifName, ifAlias);
    }

    public NetworkAddress findSnmpAddress(NetworkAddress agent) {
        return agentData.findSnmpAddress(agent);
    }
    
    public String getAgentLabel(NetworkAddress agent) {
        return agentData.getAgentLabel(agent);
    }
    
    /**
     * Gets the interface name for the index as it appears in the display. If
     * vmNames is true and the alias is not empty, the alias is formatted as a
     * VM name.
     *
     * @param agentIP the address of the agent reporting the interfaces
     * @param timestamp the timestamp of the interface data
     * @param vmNames true for VM names, false for interface names
     * @return the interface name as it appears in charts and tables
     * @throws UnknownAgentException if the agent is unknown
     * @throws UnknownIfIndexException if the index is unknown
     */
    public String getIfDisplayName(NetworkAddress agentIP, long timestamp, boolean vmNames)
            throws UnknownAgentException, UnknownIfIndexException {
        String alias = agentData.getIfAlias(agentIP, timestamp);
        // The VM-name format is applied only to a non-empty alias. An empty alias is returned as
        // it is.
        return vmNames && alias.length() > 0
                ? ServerResource.interfaceVmName.format(alias)
                : alias;
    }

    /**
     * Adds the mapping from a hardware address to a network address. At most
     * two network addresses are kept for each hardware address.
     *
     * @param hardAddr the hard address for the host
     * @param netAddr the network address for the host
     */
    public void addHostAddress(HardwareAddress hardAddr, NetworkAddress netAddr) {
        if (hardAddr != null && netAddr != null) {
            synchronized (hostAddresses) {
                Set<NetworkAddress> addresses = hostAddresses.get(hardAddr);
                if (addresses == null) {
                    addresses = new HashSet<NetworkAddress>();
                    hostAddresses.put(hardAddr, addresses);
                }
                // Once two addresses are stored, further distinct addresses are dropped. A
                // duplicate of a stored address does not change the set.
                if (addresses.size() < 2) {
                    addresses.add(netAddr);
                }
            }
        }
    }

    /**
     * Tests whether the host has multiple network addresses.
     *
     * @param hardAddr the MAC address of the host
     * @return true if the host has multiple network addresses
     */
    public boolean hasMultipleAddresses(HardwareAddress hardAddr) {
        boolean isMultiple = false;
        synchronized (hostAddresses) {
            Set<NetworkAddress> addresses = hostAddresses.get(hardAddr);
            if (addresses != null && addresses.size() >= 2) {
                isMultiple = true;
            }
        }
        return isMultiple;
    }

    /**
     * Merges the counters for an agent interface.
     * @param lastSeen the last contact with the agent
     * @param agentIP the agent network address
     * @param ifIndex the interface index
     * @param counters the counters for the interface
     * @param events the events for the interface
     */
    public synchronized void mergeCounters(MinuteDate lastSeen, NetworkAddress agentIP, long ifIndex,
            CounterRecord counters, List<Event> events) {
        agentData.mergeCounters(lastSeen, agentIP, ifIndex, counters, events);
    }

    /**
     * Gets the current reported values for all interface counters for display.
     *
     * @param agentIP the IP address of the agent
     * @param ifIndex the ifIndex of the interface
     * @return the interface record or null
     * @throws UnknownAgentException if the agent is not known
     * @throws UnknownIfIndexException if the interface is not known
     */
    public final synchronized MagnitudeSet getCounters(NetworkAddress agentIP, long ifIndex)
            throws UnknownAgentException, UnknownIfIndexException {
        MagnitudeSet magnitudes = agentData.getCounters(agentIP, ifIndex);
        // don't return stale interface rates
        if (lastUpdate != null && magnitudes.getTimestamp() != null
                && lastUpdate.getTime() - counterTable.getRetentionWindow()
                        <= magnitudes.getTimestamp().getTime()) {
            return magnitudes;
        }
        
        return null;
    }

    /**
     * Gets the interface thresholds for an agent.
     *
     * @param agent the agent address
     * @param ifIndex the ifIndex of the interface
     * @param lookBack the number of minutes to look back to match events
     * @param includeEvents true to include matching events in the list
     * @return the thresholds for the agent
     */
    public final synchronized List<ThresholdEntry> getEntries(NetworkAddress agent, 
            long ifIndex, int lookBack, boolean includeEvents) {

        MinuteDate staleDate = null;
        // A null staleDate is passed on before the first update has run.
        if (lastUpdate != null) {
            // don't return stale interface rates
            staleDate = new MinuteDate(lastUpdate.getTime() - counterTable.getRetentionWindow());
        }

        return agentData.getEntries(agent, ifIndex, lookBack, includeEvents, staleDate);
    }

    /**
     * Gets the configured thresholds for an interface.
     *
     * @param agentIP the IP address of the agent
     * @param ifIndex the ifIndex of the interface
     * @return the threshold settings
     * @throws UnknownAgentException if the agent IP is unknown
     * @throws UnknownIfIndexException if the interface is unknown
     */
    public final synchronized ThresholdSetting getThresholdSetting(NetworkAddress agentIP,
            long ifIndex) throws UnknownAgentException, UnknownIfIndexException {
        return agentData.getInterfaceAt(agentIP, ifIndex);
    }

    /**
     * Configures the thresholds for an interfaces.
     * @param agentIP the IP address of the agent
     * @param ifIndex the identifier of the interface
     * @param threshold the configured threshold values
     *
     * @throws UnknownAgentException if the agent is not known
     * @throws UnknownIfIndexException if the interface is not known
     */
    public final synchronized void setThreshold(NetworkAddress agentIP, long ifIndex,
            IfCountersThreshold threshold) throws UnknownAgentException, UnknownIfIndexException {
        agentData.setInterfaceSettings(agentIP, ifIndex, threshold);
        // The new threshold is saved immediately. A failed save is only logged, and the in-memory
        // setting remains in effect.
        try {
            agentData.save();
        } catch (IOException ex) {
            LOG.severe("Database.setThreshold: could not save data: " +
                    ex.getMessage());
        }
    }

    /**
     * Gets the data sources on an agent.
     * @param agent the agent to get
     * @return the requested data source data
     * @throws UnknownAgentException if the agent is unknown
     */
    public final DataSources getDetails(NetworkAddress agent) throws UnknownAgentException {
        return agentData.getDetails(agent);
    }

    /**
     * Gets the subnets.
     *
     * @return the subnets in the configuration
     */
    public final List<SubnetInfo> getSubnets() {
        return subnets.getSubnets();
    }

    /**
     * Updates the subnet definitions.
     *
     * @param update the update subnets
     */
    public final void updateSubnets(List<SubnetInfo> update) {
        subnets.updateSubnets(update);
    }

    /**
     * Gets the subnet name.
     *
     * @param agentAddress the agent address
     * @return the subnet
     */
    public final String getSubnetName(NetworkAddress agentAddress) {
        return subnets.findSubnet(agentAddress).getName();
    }

    private void updateMemoryUsage(int usage) {
        server.updateMemory(usage);
    }

    /**
     * Reports progress at regular ticks until the next update.
     */
    private class TickTask extends TimerTask {

        private int tick = 0;
        private int total;

        TickTask(int initialTicks, int missingTicks) {
            // The count continues from the ticks already elapsed in the minute, so progress
            // reflects the position within the whole minute.
            tick = initialTicks;
            total = missingTicks + initialTicks;
        }

        @Override
        public void run() {
            try {
                tick++;
                // With the example of 4 initial and 5 missing ticks, total is 9 and the first run
                // reports 5 * 100 / 10 = 50. Dividing by total + 1 keeps the value below 100, and
                // UpdateTask then resets it to 0.
                int percent = tick * 100 / (total + 1);
                updateMemoryUsage(percent);
                // Cancels after the last tick before the minute boundary, so tick tasks do not
                // pile up across minutes.
                if (tick == total) {
                    cancel();
                }
            } catch (OutOfMemoryError oom) {
                server.handleOutOfMemory(oom);
            } catch (Exception ex) {
                Debugger.reportInternalError("Database.TickTimerTask.run", ex);
            }
        }
    }

    /**
     * Timer task to sync the tables to disk, rescheduled every minute.
     */
    private class UpdateTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Date-aware objects get the new minute before the tables are flushed, so they see
                // the same time as the sync.
                MinuteDate now = new MinuteDate();
                synchronized(dateAwares) {
                    for (DateAware da : dateAwares) {
                        da.setDate(now);
                    }
                }
                lastUpdate = now;
                // Tables are notified before syncing so they can prepare for the flush.
                notifyTablesFlush();
                for (EntryVisitor<IfCountersKey, CounterRecord> listener : listeners) {
                    listener.flush();
                }
                syncTables(now, true);
                updateMemoryUsage(0);
                // This must run on every successful pass to keep the minute updates going. An
                // exception thrown earlier in this method skips it and stops the chain.
                scheduleUpdate();
                trimTables();
                MinuteDate thisPruneTime = new MinuteDate(now);
                thisPruneTime.truncateToHour();
                // Old records are pruned at most once per hour, on the first update after an hour
                // boundary.
                if (thisPruneTime.after(lastPrune)) {
                    pruneOldRecords();
                    lastPrune = thisPruneTime;
                }
            } catch (OutOfMemoryError oom) {
                server.handleOutOfMemory(oom);
            } catch (Exception ex) {
                Debugger.reportInternalError("Database.DatabaseUpdateTimerTask.run", ex);
            }
        }
    }
}
