/*
 * Holds the collector's six storage tables (flows, interface counters, host counters, events,
 * services and service counters), an agent store, an event store and an optional name resolver,
 * and runs their periodic upkeep. The constructor registers each table's key and value definitions
 * with a CounterReader built from the queries resource. It then opens a PersistentStorage per
 * subdirectory of the home directory, validates the definitions against it, and wraps each storage
 * in a Table kept in an EnumMap keyed by Collector2. A Timer fires once at the next minute
 * boundary to run the registered UpdateTasks, flush and sync every table, save agents, trim
 * expired entries and, once per hour, roll the retention period; it then schedules itself again,
 * while a repeating task reports progress ticks in between. Most agent queries are passed straight
 * to the AgentStore.
 */
package com.elbenia.sflowtrend.database;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.ConfigPreferences;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.core.ValueCodec;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersMagnitudes;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThreshold;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThresholdEntry;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThresholdSetting;
import com.elbenia.sflowtrend.filter.QueryException2;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.BaseFieldDefinition;
import com.elbenia.sflowtrend.decode.DiskIoFieldDefinitions;
import com.elbenia.sflowtrend.decode.ExtendedFlowRecord;
import com.elbenia.sflowtrend.decode.FieldDefinition;
import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.FlowSummary;
import com.elbenia.sflowtrend.decode.GenericFieldDefinitions;
import com.elbenia.sflowtrend.decode.HostFieldDefinitions;
import com.elbenia.sflowtrend.decode.HostNetworkIoCounters;
import com.elbenia.sflowtrend.decode.HttpFlowData;
import com.elbenia.sflowtrend.decode.HttpFlowRecord;
import com.elbenia.sflowtrend.decode.MemoryFieldDefinitions;
import com.elbenia.sflowtrend.decode.NetworkFieldDefinitions;
import com.elbenia.sflowtrend.decode.ProcessFieldDefinitions;
import com.elbenia.sflowtrend.decode.RadioUtilisationCounters;
import com.elbenia.sflowtrend.decode.ServiceRecord;
import com.elbenia.sflowtrend.decode.ServiceValue;
import com.elbenia.sflowtrend.decode.StorageFieldDefinitions;
import com.elbenia.sflowtrend.decode.SystemCounterFieldDefinitions;
import com.elbenia.sflowtrend.decode.SystemFieldDefinitions;
import com.elbenia.sflowtrend.decode.VirtCpuCounters;
import com.elbenia.sflowtrend.decode.VirtDiskCounters;
import com.elbenia.sflowtrend.decode.VirtFieldDefinitions;
import com.elbenia.sflowtrend.decode.VirtNodeCountersRecord;
import com.elbenia.sflowtrend.decode.agent.AgentAddress;
import com.elbenia.sflowtrend.decode.agent.AgentComponent;
import com.elbenia.sflowtrend.event.AgentEvent;
import com.elbenia.sflowtrend.event.ConfigEvent;
import com.elbenia.sflowtrend.event.EventRecord;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.server.NameResolver;
import com.elbenia.sflowtrend.agent.ServerAgentController;
import com.elbenia.sflowtrend.config.SubnetInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the database of agents, records, counters and {@link TableListener}
 * instances.
 * 
 * The database is initialised with a {@link CounterReader} and loads and stores
 * the data using the fields described in the query definitions.
 * 
 */
public class Database {

	/**
	 * Classpath resource that CounterReader parses for table fields, source fields and query
	 * definitions; main reads it as well.
	 */
	private final static String QUERIES_RESOURCE = "/resources/queries.json";

	/**
	 * Name given to the Timer's thread.
	 */
	private final static String TIMER_NAME = "DatabaseTimer";
	/**
	 * Subdirectory names under the home directory, one per storage; the six table names are also
	 * passed as each Table's name, and AGENTS_DIR goes to the AgentStore.
	 */
	private final static String FLOWS_DIR = "flows";
	private final static String COUNTERS_DIR = "counters";
	private final static String HOST_COUNTERS_DIR = "hostCounters";
	private final static String EVENTS_DIR = "events";
	private final static String SERVICES_DIR = "services";
	private final static String SERVICE_COUNTERS_DIR = "serviceCounters";
	private final static String AGENTS_DIR = "agents";

	// time offsets passed when registering tables
	private final static int NO_OFFSET = 0;
	/**
	 * One minute in milliseconds, the offset registered for the counter, host counter and service
	 * counter tables.
	 */
	private final static int hourStartOffset = (int) TimeMinute.getMinuteMillis();
	/**
	 * Minus one minute, the offset registered only for the events table.
	 */
	private final static int hourEndOffset = -(int) TimeMinute.getMinuteMillis();

	// interval between progress ticks in milliseconds
	private static final int tickMillis = 6000;
	// a component's set of agents is complete once it holds this many entries
	private final static int minEntriesPerKey = 2;
	/**
	 * Starting capacity of the thresholdSets map.
	 */
	private final static int initialCapacity = 256;

	// provides access to the log
	private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

	// standard object defining COLLECTOR2_FLOWS schema
	private static final FlowRecord[] flowDefinitions = { new FlowRecord(), new ExtendedFlowRecord() };
	/**
	 * Single value definition for the flow table; flowDefinitions above holds its two key
	 * definitions.
	 */
	private static final FlowSummary[] flowFieldDefinitions = { new FlowSummary() };

	// standard object defining COLLECTOR2_counters schema
	private static final IfCountersKey[] counterKeyDefinitions = { new IfCountersKey() };
	/**
	 * Value definitions for the interface counter table; the constructor validates each one
	 * against the counter storage's value cache.
	 */
	private static final FieldDefinition[] counterFieldDefinitions = { new BaseFieldDefinition(), SystemFieldDefinitions.empty(),
			ProcessFieldDefinitions.empty(), RadioUtilisationCounters.empty() };

	// standard object defining collector2_hostCounters schema
	private static final ProjectedSelect[] hostCounterKeyDefinitions = { new ProjectedSelect(), new HostKey() };

	/**
	 * Twelve value definitions for the host counter table, each validated against the host counter
	 * storage's value cache.
	 */
	private static final FieldDefinition[] hostCounterFieldDefinitions = { new BaseFieldDefinition(), NetworkFieldDefinitions.empty(),
			GenericFieldDefinitions.empty(), StorageFieldDefinitions.empty(), SystemCounterFieldDefinitions.empty(),
			MemoryFieldDefinitions.empty(), HostNetworkIoCounters.empty(), VirtNodeCountersRecord.empty(), VirtCpuCounters.empty(),
			DiskIoFieldDefinitions.empty(), VirtDiskCounters.empty(), VirtFieldDefinitions.empty() };

	// standard objects defining collector2_events schema
	private static final EventRecord[] eventKeyDefinitions = { new AgentEvent(), new ConfigEvent() };
	/**
	 * Events carry no metric data, so a single NullValue is their value definition.
	 */
	private static final NullValue[] eventFieldDefinitions = { new NullValue() };

	// standard objects defining collector2_services schema
	private static final ServiceRecord[] serviceKeyDefinitions = { new HttpFlowRecord() };
	/**
	 * Single value definition paired with the HttpFlowRecord key of the services table.
	 */
	private static final ServiceValue[] serviceFieldDefinitions = { new HttpFlowData() };

	// standard objects definint collector2_serviceCounters schema
	private static final ServiceCounterKey[] serviceCounterKeyDefinitions = { new ServiceCounterKey() };
	/**
	 * Value definitions for the service counter table: the base fields plus the host fields.
	 */
	private static final FieldDefinition[] serviceCounterFieldDefinitions = { new BaseFieldDefinition(), HostFieldDefinitions.empty() };


	/**
	 * Receives progress percentages and any OutOfMemoryError raised inside the timer tasks.
	 */
	private LocalServer owner;
	/**
	 * Set to null by shutdown; scheduleUpdates and shutdown both test for null, so nothing is
	 * scheduled and nothing is cancelled twice after shutdown.
	 */
	private Timer timer = new Timer(TIMER_NAME);



	/**
	 * Typed references kept for the getters; the same Table objects also sit in the tables map.
	 */
	private Table<FlowRecord, FlowSummary> flowTable;
	private Table<IfCountersKey, FieldDefinition> counterTable;
	private Table<EventRecord, NullValue> eventTable;
	private Table<ServiceRecord, ServiceValue> serviceTable;

	/**
	 * All six tables keyed by source; EnumMap iterates in Collector2 declaration order, and every
	 * sync, flush, trim and prune loop follows that order.
	 */
	private Map<Collector2, Table<?, ?>> tables = new EnumMap<Collector2, Table<?, ?>>(Collector2.class);

	private AgentStore agentStore;
	private EventStore eventStore;

	/**
	 * Retention settings; retentionHours also decides isPersistent, the sample limit when
	 * sampling, and the cutoff used by pruneExpired.
	 */
	private int retentionMinutes;
	private int retentionHours;

	/**
	 * Either 60 times retentionHours or retentionMinutes, depending on whether sampling is on.
	 */
	private int sampleLimit;

	// agents seen for each component; a threshold set is complete once it
	// holds minEntriesPerKey entries
	private Map<AgentComponent, Set<AgentAddress>> thresholdSets = new HashMap<AgentComponent, Set<AgentAddress>>(initialCapacity);

	/**
	 * Registry of the table definitions, built in the constructor and exposed through getQueries.
	 */
	private CounterReader queries;

	/**
	 * Set by each update timer run just after the update tasks; while it is null, getEntry returns
	 * null and getEntries passes no expiry.
	 */
	private TimeMinute lastUpdateTime = null;


	/**
	 * Start of the hour in which pruning last ran; it begins at the current hour, so the first
	 * prune waits until a timer run falls in a later hour.
	 */
	private TimeMinute lastPruneTime;



	/**
	 * Created only when preferences are supplied; the subnet methods at the end of the class use
	 * it.
	 */
	private NameResolver resolver;

	/**
	 * Guarded by its own monitor both when adding tasks and while the timer runs them.
	 */
	private List<UpdateTask> updateTasks = new ArrayList<UpdateTask>();

	/**
	 * Creates a database supporting the tables specified in the queries.json
	 * resource.
	 * 
	 * @param owner the server notified of progress and out of memory errors.
	 * @param sampling true if sampling is being used.
	 * @param home the home directory in which persistent storage is rooted.
	 * @param persistent set if the database is persistent
	 * @param retentionMinutes the sample limit used when not sampling
	 * @param retentionHours hours of history to be retained
	 * @param preferences preferences for the name resolver, may be null
	 * @throws IOException if the storage could not be set up.
	 */
	public Database(LocalServer owner, boolean sampling,
			File home, boolean persistent, int retentionMinutes, int retentionHours, 
			ConfigPreferences preferences) throws IOException {
		this.owner = owner;

		// For example, sampling with retentionHours 24 gives 1440; without sampling,
		// retentionMinutes is used unchanged.
		this.sampleLimit = sampling ? (60 * retentionHours) : retentionMinutes;

		this.retentionMinutes = retentionMinutes;
		this.retentionHours = retentionHours;

		PersistentStorage<IfCountersKey, FieldDefinition> counterStorage = null;
		PersistentStorage<FlowRecord, FlowSummary> flowStorage = null;
		PersistentStorage<ServiceRecord, ServiceValue> serviceStorage = null;
		PersistentStorage<ServiceCounterKey, FieldDefinition> serviceCounterStorage = null;
		PersistentStorage<EventRecord, NullValue> eventStorage = null;

		PersistentStorage<ProjectedSelect, FieldDefinition> hostCounterStorage = null;

		// Truncated to the hour so that the timer task's hourly check compares hour starts only.
		this.lastPruneTime = new TimeMinute();
		this.lastPruneTime.truncateToHour();

		/*
		 * Initialise the database configuration resources
		 */
		queries = new CounterReader(QUERIES_RESOURCE);

		// Registered before the Tables below are built, because each Table reads its fields and
		// query definitions back from queries under the same Collector2 key.
		queries.registerTable(Collector2.flows, flowDefinitions, flowFieldDefinitions, NO_OFFSET);
		queries.registerTable(Collector2.counters, counterKeyDefinitions, counterFieldDefinitions, hourStartOffset);
		queries.registerTable(Collector2.hostCounters, hostCounterKeyDefinitions, hostCounterFieldDefinitions, hourStartOffset);
		queries.registerTable(Collector2.events, eventKeyDefinitions, eventFieldDefinitions, hourEndOffset);
		queries.registerTable(Collector2.services, serviceKeyDefinitions, serviceFieldDefinitions, NO_OFFSET);
		queries.registerTable(Collector2.serviceCounters, serviceCounterKeyDefinitions, serviceCounterFieldDefinitions, hourStartOffset);

		// A RegistryException from any validation is reported and construction goes on; storages
		// not yet opened remain null and are passed as null to their Tables.
		try {
			flowStorage = new PersistentStorage<FlowRecord, FlowSummary>(new File(home, FLOWS_DIR), persistent);
			validateTable(flowDefinitions, flowFieldDefinitions, flowStorage);

			counterStorage = new PersistentStorage<IfCountersKey, FieldDefinition>(new File(home, COUNTERS_DIR), persistent);
			validateTable(counterKeyDefinitions, counterFieldDefinitions, counterStorage);

			hostCounterStorage = new PersistentStorage<ProjectedSelect, FieldDefinition>(new File(home, HOST_COUNTERS_DIR), persistent);
			validateTable(hostCounterKeyDefinitions, hostCounterFieldDefinitions, hostCounterStorage);

			// Event storage is always opened with false, whatever the persistent argument says.
			eventStorage = new PersistentStorage<EventRecord, NullValue>(new File(home, EVENTS_DIR), false);
			validateTable(eventKeyDefinitions, eventFieldDefinitions, eventStorage);

			serviceStorage = new PersistentStorage<ServiceRecord, ServiceValue>(new File(home, SERVICES_DIR), persistent);
			validateTable(serviceKeyDefinitions, serviceFieldDefinitions, serviceStorage);

			serviceCounterStorage = new PersistentStorage<ServiceCounterKey, FieldDefinition>(new File(home, SERVICE_COUNTERS_DIR), persistent);
			validateTable(serviceCounterKeyDefinitions, serviceCounterFieldDefinitions, serviceCounterStorage);

		} catch (RegistryException e) {
			Debugger.reportInternalError("Database.Database", e);
		}

		// Each Table gets its name, storage, sampling flag, retentionMinutes and the three
		// query-derived lists, then goes into the tables map.
		flowTable = new Table<FlowRecord, FlowSummary>(FLOWS_DIR, flowStorage, sampling, retentionMinutes,
				queries.getTableFields(Collector2.flows), queries.getSourceFields(Collector2.flows), queries.getQueryDefinitions(Collector2.flows));
		tables.put(Collector2.flows, flowTable);

		counterTable = new Table<IfCountersKey, FieldDefinition>(COUNTERS_DIR, counterStorage, sampling, retentionMinutes,
				queries.getTableFields(Collector2.counters), queries.getSourceFields(Collector2.counters), queries.getQueryDefinitions(Collector2.counters));
		tables.put(Collector2.counters, counterTable);

		Table<ProjectedSelect, FieldDefinition> hostsTable = new Table<ProjectedSelect, FieldDefinition>(HOST_COUNTERS_DIR, hostCounterStorage, sampling, retentionMinutes,
				queries.getTableFields(Collector2.hostCounters), queries.getSourceFields(Collector2.hostCounters), queries.getQueryDefinitions(Collector2.hostCounters));
		tables.put(Collector2.hostCounters, hostsTable);

		eventTable = new Table<EventRecord, NullValue>(EVENTS_DIR, eventStorage, sampling, retentionMinutes,
				queries.getTableFields(Collector2.events), queries.getSourceFields(Collector2.events), queries.getQueryDefinitions(Collector2.events));
		tables.put(Collector2.events, eventTable);

		serviceTable = new Table<ServiceRecord, ServiceValue>(SERVICES_DIR, serviceStorage, sampling, retentionMinutes,
				queries.getTableFields(Collector2.services), queries.getSourceFields(Collector2.services), queries.getQueryDefinitions(Collector2.services));
		tables.put(Collector2.services, serviceTable);

		Table<ServiceCounterKey, FieldDefinition> serviceCountersTable = new Table<ServiceCounterKey, FieldDefinition>(SERVICE_COUNTERS_DIR, serviceCounterStorage,
				sampling, retentionMinutes, queries.getTableFields(Collector2.serviceCounters), queries.getSourceFields(Collector2.serviceCounters), 
				queries.getQueryDefinitions(Collector2.serviceCounters));
		tables.put(Collector2.serviceCounters, serviceCountersTable);

		// The agent store keeps its data under home in the agents subdirectory.
		this.agentStore = new AgentStore(this, true, home, AGENTS_DIR);
		this.eventStore = new EventStore(this);

		// Without preferences, no resolver exists.
		if(preferences != null) {
			resolver = new NameResolver(preferences);
		}

		// set up timer tasks
		scheduleUpdates();

	}

	<KeyType extends FlowKey & ValueCodec<KeyType>, ValueType extends Metric & ValueCodec<ValueType>> void validateTable(KeyType[] keyDef, ValueType[] valueDef, 
			PersistentStorage<KeyType, ValueType> storage) throws RegistryException {

		// Key definitions validate against the storage's store and value definitions against its
		// value cache; the first failure throws RegistryException to the constructor's catch.
		for(KeyType key: keyDef) {
			key.validate(storage.getStore());
		}

		for(ValueType value: valueDef) {
			value.validate(storage.getValueCache());
		}

	}

	/**
	 * Sets whether sampling is used, updating the sample limit and the tables.
	 * 
	 * @param sampling true if sampling is being used
	 */
	public void setSampling(boolean sampling) {
		// Uses the same formula as the constructor, then switches indexing on every table to match
		// the new mode.
		this.sampleLimit = sampling ? (60 * retentionHours) : retentionMinutes;
		for(Table<?, ?> table : tables.values()) {
			table.setIndexed(sampling);
		}

	}



	public CounterReader getQueries() {
		return queries;
	}

	/**
	 * Tasks run in the order they were added, at each minute boundary on the timer thread; because
	 * the same lock is held during a run, adding blocks until that run ends.
	 */
	public void addUpdateTask(UpdateTask task) {
		synchronized(updateTasks) {
			updateTasks.add(task);
		}
	}

	/**
	 * Schedules one update run at the next minute boundary and a progress tick every tickMillis
	 * until then. If firstTime is the start of the current minute and start lies 20000 ms into it,
	 * remainder is 3, count is 6 and delay is 4000, so ticks begin 4 s later and repeat every 6 s.
	 */
	private void scheduleUpdates() {

		if(timer != null) {

			long start = System.currentTimeMillis() + 1l;
			TimeMinute firstTime = new TimeMinute(start);
			int remainder = (int) (start - firstTime.getTime()) / tickMillis;

			firstTime.incrementMinute();
			int count = (int) (firstTime.getTime() - start) / tickMillis;
			int delay = (int) (firstTime.getTime() - start) % tickMillis;

			timer.schedule(new DatabaseUpdateTimerTask(), firstTime);
			// When less than tickMillis remains before the minute, no tick task is scheduled.
			if(count > 0) {
				timer.schedule(new TickTimerTask(remainder, count), delay, tickMillis);
			}
		}

	}

	public final void handleMessage(ServerAgentController message) {
		agentStore.process(message);
	}

	/**
	 * Judged only by retentionHours, not by the persistent flag given to the constructor.
	 */
	public boolean isPersistent() {

		return retentionHours > 0;

	}

	public Table<FlowRecord, FlowSummary> getFlowTable() {
		return flowTable;
	}

	public Table<EventRecord, NullValue> getEventTable() {
		return eventTable;
	}

	public Table<IfCountersKey, FieldDefinition> getCounterTable() {
		return counterTable;
	}

	/**
	 * Resolves any of the six registered sources; a source with no table raises QueryException2
	 * with queryUnknownTable.
	 */
	public Table<?, ?> getTable(Collector2 source) throws QueryException2 {
		Table<?, ?> table = tables.get(source);
		if(table != null) {
			return table;
		}
		throw new QueryException2("Database.getTable", ServerResource.queryUnknownTable, source);
	}

	public EventStore getEventStore() {
		return eventStore;
	}

	public AgentStore getAgentStore() {
		return agentStore;
	}

	public final int getSampleLimit() {
		return sampleLimit;
	}

	/**
	 * Registers a table listener with the agent store.
	 * 
	 * @param listener the table listener to be registered.
	 */
	public void registerAgent(TableListener listener) {
		agentStore.register(listener);
	}

	/**
	 * Checks if a table listener is registered with the agent store.
	 *
	 * @param listener to be checked
	 */
	public boolean isRegistered(TableListener listener) {
		return agentStore.isRegistered(listener);
	}

	public <KeyType extends FlowKey, ValueType extends Metric> 
	void addRecord(Table<KeyType,ValueType> table, Date date, KeyType key, ValueType metric) {

		// The record's date is mapped through TimeMinute.ceilingOf before the add, so the table
		// stores it under a TimeMinute.
		table.add(TimeMinute.ceilingOf(date), key, metric);

		// Checking the level first avoids building the message when FINEST is off.
		if(LOG.isLoggable(Level.FINEST)) {
			LOG.finest("Database.add(): time = " + date + "\n   " + key + "\n   = " + metric);
		}

	}

	/**
	 * Removes entries older than timestamp from every table, then saves agents. On an IOException
	 * with retry set, it calls pruneOldestHour, which flushes each table, and tries once more with
	 * retry off; the recursion is therefore at most one level deep, and a second failure is only
	 * logged.
	 */
	private void syncTables(TimeMinute timestamp, boolean retry) {

		try {

			for(Table<?, ?> table : tables.values()) {
				table.removeOlder(timestamp);
			}

			saveAgents();

		} catch (IOException e) {

			LOG.severe("Database.sync: could not save data: " + e.getMessage());

			if(retry) {
				pruneOldestHour();
				syncTables(timestamp, false);
			}

		}

	}

	/**
	 * Makes every table fire its cleared notification; the timer task calls this before each sync.
	 */
	private void flushTables() {

		for(Table<?, ?> table : tables.values()) {
			table.fireCleared();
		}

	}

	public void saveAgents() throws IOException {
		agentStore.save();
	}

	public void resetAgents() {
		agentStore.reset();
	}

	/**
	 * Repeated calls return at once, because a null timer marks a completed shutdown.
	 */
	public void shutdown() {

		if(timer == null) {
			return;  // already shutdown
		}

		// cancel the timer
		timer.cancel();
		timer = null;

		// synchronise and push any cached data to the database
		synchronized(agentStore) {
			synchronized(eventStore) {
				// Final sync with both store monitors held, agentStore first and then eventStore;
				// retry is off, so a save failure is logged without pruning.
				syncTables(new TimeMinute(), false);
			}
		}

	}

	/**
	 * Asks each table to trim its expired entries; the timer task runs this after every sync.
	 */
	public void checkpointTables() {

		for(Table<?,?> table : tables.values()) {
			table.trimExpired();
		}

	}

	private void pruneExpired() {

		// Cutoff is retentionHours before now, truncated to the hour; for example, 10:25 with 24
		// hours gives 10:00 the previous day, and 0 hours gives the current hour.
		TimeMinute expiry = new TimeMinute(System.currentTimeMillis() -  3600 * 1000L * retentionHours);
		expiry.truncateToHour();

		for(Table<?, ?> table : tables.values()) {
			table.rollPeriod(expiry);
		}

	}

	private void pruneOldestHour() {

		LOG.info("Database.pruneOldestPersistentHour: deleting oldest hour");

		// Flushes every table; syncTables calls this only after a failed save.
		for(Table<?, ?> table : tables.values()) {
			table.flush();
		}

	}

	public boolean hasPendingWrites() {

		boolean pending = false;

		for(Table<?,?> table : tables.values()) {
			// The non-short-circuit |= runs removeFirst on every table even after one has returned
			// true.
			pending |= table.removeFirst();
		}

		return pending;

	}

	public void logEvent(AgentAddress source, Address agent, AbstractDatasrcDescriptor descriptor) {

		agentStore.record(source, agent, descriptor);

	}

	public void removeSource(AgentAddress id) throws StoreException {
		agentStore.remove(id);
	}

	public void recordValue(AgentAddress id, long value, long now, int type) {
		agentStore.addValue(id, value, now, type);
	}

	public void recordLabeled(AgentAddress id, long label, long value, int type, String name, String details) {
		agentStore.addLabeled(id, label, value, type, name, details);
	}

	public Set<Long> getKeys(AgentAddress id) throws StoreException {

		return agentStore.keys(id);

	}

	public long getLongValue(AgentAddress id, long token) throws StoreException, UnknownIfIndexException {

		return agentStore.longValue(id, token);

	}

	public int getIntValue(AgentAddress id, long token) throws StoreException, UnknownIfIndexException {

		return agentStore.intValue(id, token);

	}

	public String getStringValue(AgentAddress id, long token) throws StoreException, UnknownIfIndexException {

		return agentStore.stringValue(id, token);

	}

	public String getStringValueAt( AgentAddress id, long token) throws StoreException, UnknownIfIndexException {

		return agentStore.stringValueAt(id, token);

	}

	public AgentAddress getSource(AgentAddress id) {

		return agentStore.source(id);
	}

	public String getName(AgentAddress id) {

		return agentStore.name(id);

	}

	public String getDisplayName(AgentAddress agentId, long ifIndex, boolean localise) throws StoreException, UnknownIfIndexException {

		String name = agentStore.valueText(agentId, ifIndex);

		// An empty name is returned as it is; a non-empty name is passed through the
		// interfaceVmName format only when localise is set.
		if(localise && name.length() > 0) {

			return ServerResource.interfaceVmName.format(name);

		}

		return name;

	}

	public void addToThresholdSet(AgentComponent id, AgentAddress agentId) {

		// A null component or agent is ignored.
		if(id == null || agentId == null) {
			return;
		}

		synchronized(thresholdSets) {

			Set<AgentAddress> set = thresholdSets.get(id);

			if(set == null) {

				set = new HashSet<AgentAddress>();
				thresholdSets.put(id, set);
			}

			// A set grows to at most minEntriesPerKey (2) agents; later agents are dropped, and
			// re-adding an agent already present leaves the size unchanged.
			if(set.size() < minEntriesPerKey) {
				set.add(agentId);
			}

		}

	}

	public boolean hasFullThresholdSet(AgentComponent id) {

		boolean complete = false;

		synchronized(thresholdSets) {

			Set<AgentAddress> set = thresholdSets.get(id);

			// An unknown component gives false; a set holding two agents gives true.
			if(set != null && set.size() >= minEntriesPerKey) {
				complete = true;
			}

		}

		return complete;

	}

	public synchronized void updateAgent(TimeMinute timestamp, AgentAddress id, long now, FieldDefinition data,
			List<EventRecord> details) {

		// Synchronized on the database, the same monitor held by getEntry, getEntries, getRecord
		// and setThreshold.
		agentStore.applyUpdate(timestamp, id, now, data, details);

	}

	public final synchronized IfCountersMagnitudes getEntry(AgentAddress agentId, long ifIndex) throws StoreException, UnknownIfIndexException {

		IfCountersMagnitudes entry = agentStore.entry(agentId, ifIndex);

		// only entries within the counter table's lookback from the last update are returned
		if(lastUpdateTime != null && entry.getTimestamp() != null
				&& lastUpdateTime.getTime() - counterTable.getLookback() <= entry.getTimestamp().getTime()) {
			return entry;
		}

		// Reached before the first update, when the entry has no timestamp, or for example when
		// the last update was 10:05, the lookback is 5 minutes and the entry is stamped 09:58.
		return null;

	}

	/**
	 * Gets the threshold entries for an interface; once an update has run,
	 * the expiry passed on is the last update time less the counter table's lookback.
	 * 
	 * @return the list
	 */
	public final synchronized List<IfCountersThresholdEntry> getEntries(AgentAddress agentId, long ifIndex, int deltaMinutes, boolean listAll) {

		TimeMinute expiry = null;

		if(lastUpdateTime != null) {
			expiry = new TimeMinute(lastUpdateTime.getTime() - counterTable.getLookback());
		}

		return agentStore.entries(agentId, ifIndex, deltaMinutes, listAll, expiry);

	}

	public final synchronized IfCountersThresholdSetting getRecord(AgentAddress agentId, long ifIndex) throws StoreException, UnknownIfIndexException {

		return agentStore.recordAt(agentId, ifIndex);

	}

	public final synchronized void setThreshold(AgentAddress agentId, long ifIndex, IfCountersThreshold threshold) throws StoreException, UnknownIfIndexException {

		// The threshold is saved at once; a save failure is only logged and the in-memory
		// threshold stays set.
		agentStore.setThreshold(agentId, ifIndex, threshold);

		try {

			agentStore.save();

		} catch (IOException e) {

			LOG.severe("Database.setThreshold: could not save data: " + e.getMessage());

		}

	}

	public final AgentInfo getDetails(AgentAddress agentId) throws StoreException {

		return agentStore.details(agentId);

	}

	public final List<SubnetInfo> getFlowInfos() {

		// These three subnet methods use the resolver, which exists only when the constructor got
		// preferences.
		return resolver.getSubnets();

	}

	public final void setFlowInfos(List<SubnetInfo> list) {

		resolver.setSubnets(list);

	}

	public final String getFlowName(AgentAddress id) {

		return resolver.getSubnetFor(id).getName();

	}


	/**
	 * One-shot task for a minute boundary; each run calls scheduleUpdates to queue a fresh
	 * instance, so runs chain rather than repeat.
	 */
	private class DatabaseUpdateTimerTask extends TimerTask {

		@Override
		public void run() {

			try {

				// One timestamp is shared by the update tasks, lastUpdateTime, the sync and the
				// hourly check.
				TimeMinute timestamp = new TimeMinute();

				// run the registered update tasks
				synchronized(updateTasks) {
					for(Iterator<UpdateTask> i = updateTasks.iterator();i.hasNext();) {
						UpdateTask task = i.next();
						task.update(timestamp);
					}
				}

				// Set before the sync, so getEntry and getEntries measure their lookback from this
				// run.
				lastUpdateTime = timestamp;

				flushTables();

				// sync the tables and save the agents
				syncTables(timestamp, true);

				// Reports 0 percent for the new minute before the next set of ticks starts.
				reportProgress(0);
				scheduleUpdates();

				// if the cache has any expired entries trim them
				checkpointTables();

				// prune the database tables every hour
				TimeMinute hour = new TimeMinute(timestamp);
				hour.truncateToHour();
				// Rolls the retention period only when the hour has moved past the last prune,
				// which limits it to once per hour.
				if(hour.after(lastPruneTime)) {
					pruneExpired();
					lastPruneTime = hour;
				}

			}  catch (OutOfMemoryError e) {

				// On an error or an exception, the rest of the run is skipped, including
				// scheduleUpdates if it has not yet been reached, and then no further update is
				// queued.
				owner.onOutOfMemory(e);

			} catch (Exception e) {

				Debugger.reportInternalError("Database.DatabaseUpdateTimerTask.run", e);

			}

		}

	}

	/**
	 * Repeating progress task; count starts at the ticks already elapsed in the minute, and total
	 * adds those to the ticks still to come.
	 */
	private class TickTimerTask extends TimerTask {

		private int count = 0;
		private int total;

		TickTimerTask(int delay, int count) {
			this.count = delay;
			total = count + delay;
		}

		@Override
		public void run() {

			try {

				// For example, remainder 3 and count 6 give total 9; the ticks report 40, 50 and
				// so on up to 90, and the task cancels itself once count reaches 9.
				reportProgress(100 * (++count) / (total + 1));

				if(count == total) {
					cancel();
				}

			} catch (OutOfMemoryError e) {

				owner.onOutOfMemory(e);

			} catch (Exception e) {

				Debugger.reportInternalError("Database.TickTimerTask.run", e);

			}

		}

	}

	private void reportProgress(int percent) {

		// Progress goes to the owner, from both the tick task and the update task.
		owner.onSampleTick(percent);

	}

	/** Prints the query definitions to standard output. */
	public static void main(String[] args) {

		Localisation.init("resources/bundles/sFlowTrend");

		// Only reads the resource; no tables are registered, no storage is opened and no timer is
		// started.
		CounterReader queries = new CounterReader(QUERIES_RESOURCE);

		queries.print(System.out);

	}

}
