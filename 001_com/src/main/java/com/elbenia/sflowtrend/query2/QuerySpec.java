/*
 * Turns a report request, either a JSON body bound by Jackson or a map of request parameters, into
 * a Query over one sFlow table. A QuerySpec holds the shared settings (period, interval, start
 * date, view, row limit, filter text, null-key flag and optional query id) plus one FieldSpec
 * subclass. The FieldSpec decides which table is read, which key and value columns come back, how
 * rows are sorted and which extra filter applies; for the factors report it also gives column
 * groupings and a minimum value. getQuery checks the spec, parses the view and calls the
 * FieldSpec's initialise, then passes its fields, filter, sort field and groupings to
 * ReportFields.createQuery. Subclasses that keep a transient FieldMetadata fill it only in
 * initialise, so their getFields, getResult and getSortField depend on initialise having run
 * first.
 */
package com.elbenia.sflowtrend.query2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.database.query.function.AgentResolver;
import com.elbenia.sflowtrend.database.query.function.BaseResolver;
import com.elbenia.sflowtrend.database.query.function.CountryNameFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameFunction;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameResolver;
import com.elbenia.sflowtrend.database.query.function.LocateSwitchFunction;
import com.elbenia.sflowtrend.database.query.function.PercentFunction;
import com.elbenia.sflowtrend.database.query.function.ResolveAgentInterface;
import com.elbenia.sflowtrend.database.query.function.ResolveFunction;
import com.elbenia.sflowtrend.database.query.function.ResolveMessageFunction;
import com.elbenia.sflowtrend.database.query.function.SubnetFunction;
import com.elbenia.sflowtrend.server.ConnectionId;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.ReportJob;
import com.elbenia.sflowtrend.support.SetUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.elbenia.sflowtrend.ServerResource.*;

/**
 * Only three FieldSpec kinds can come from a parameter map (predefined, predefined custom and
 * custom); the root-cause, factors, events and circles kinds are reachable only through JSON
 * binding.
 */
@SuppressWarnings("ResultOfObjectAllocationIgnored")
public class QuerySpec
{

    /**
     * Jackson reads the "subclass" property to pick the concrete FieldSpec, so a body such as
     * {"subclass":"Circles", "query":"topFlowsAndSubnets", ...} binds to TopFlowsFields and
     * "RootCause" binds to RootCauseFields.
     */
    @JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "subclass"
    )
    @JsonSubTypes({
        @JsonSubTypes.Type(value = PredefinedFields.class, name = "Predefined"),
        @JsonSubTypes.Type(value = PredefinedCustomFields.class, name = "PredefinedCustom"),
        @JsonSubTypes.Type(value = RootCauseFields.class, name = "RootCause"),
        @JsonSubTypes.Type(value = FactorsFields.class, name = "Factors"),
        @JsonSubTypes.Type(value = EventFields.class, name = "Events"),
        @JsonSubTypes.Type(value = CustomFields.class, name = "Custom"),
        @JsonSubTypes.Type(value = TopFlowsFields.class, name = "Circles")
    })
    static public abstract class FieldSpec
    {

        // Table the query reads; null here makes QuerySpec.getTable fail with queryMissingTable
        // rather than reading a default table.
        private TableName tableType;
        // Set once by each subclass constructor and never changed afterwards; getQuery passes both
        // flags to createQuery as the sort settings.
        private boolean perInterval;
        private boolean descending;

        // Every subclass except CustomFields passes true for both flags, so only a custom field
        // list can ask for an overall or ascending sort.
        protected FieldSpec(final TableName tableType, final boolean perInterval, final boolean descending)
        {
            this.tableType = tableType;
            this.perInterval = perInterval;
            this.descending = descending;
        }

        // Default does nothing, for subclasses whose fields need no table definitions; those that
        // build a FieldMetadata override it and must be called before getFields.
        @SuppressWarnings("EmptyMethod")
        public void initialise(TableDefinitions definitions, boolean perInterval) throws QueryException
        {
        }

        final public TableName getTableType()
        {
            return tableType;
        }

        // Columns the query returns, in order; for subclasses with a transient result this reads
        // the FieldMetadata built by initialise.
        public abstract List<MetricDimension> getFields() throws QueryException;
        // Returns null for subclasses that build no FieldMetadata (custom, root cause, factors).
        public abstract FieldMetadata getResult();
        // Null means no sort column is given to createQuery.
        public abstract MetricDimension getSortField() throws QueryException;

        final public boolean isPerInterval()
        {
            return perInterval;
        }

        final public boolean isDescending()
        {
            return descending;
        }

        // Null means no extra row filter beyond the view and filter text.
        public abstract AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec) throws QueryParseException;

        // Null by default; only FactorsFields supplies grouping sets.
        public Set<Set<FunctionArgument>> getGroupings()
        {
            return null;
        }

        // Null by default; only FactorsFields supplies a minimum value.
        @SuppressWarnings("MethodReturnAlwaysConstant")
        public Double getMinValue()
        {
            return null;
        }

    }

    /**
     * A predefined report chosen by its ReportType and value metric; the table, columns and
     * resolvers come from TableDefinitions defaults for that report.
     */
    static public class PredefinedFields extends FieldSpec
    {

        /**
         * These key names are used both as JSON property names and as request parameter names, and
         * PredefinedCustomFields reuses valueTypeKey and resolveAddrsKey.
         */
        private static final String queryKey = "query";
        private static final String valueTypeKey = "valueType";
        private static final String resolveAddrsKey = "resolveAddrs";

        /**
         * Protected so PredefinedCustomFields can pass query, value and resolveAddrs to
         * TableDefinitions in its own initialise.
         */
        @JsonProperty(queryKey) protected ReportType query;
        @JsonProperty(valueTypeKey) protected Metric value;
        @JsonProperty(resolveAddrsKey) protected boolean resolveAddrs;

        @JsonCreator
        public PredefinedFields(@JsonProperty(queryKey) ReportType query, @JsonProperty(valueTypeKey) Metric value, @JsonProperty(resolveAddrsKey) boolean resolveAddrs)
        {
            // The report type's group names the table; a null query yields a null table type,
            // which getTable later rejects with queryMissingTable.
            super(query != null ? query.getGroup() : null, true, true);
            this.query = query;
            this.value = value;
            this.resolveAddrs = resolveAddrs;
        }

        /**
         * Parses the request map: a missing query or valueType raises the "missing" error and a
         * name that matches no enum constant raises the "illegal" one, while resolveAddrs is true
         * only for a case-insensitive "true".
         */
        @SuppressWarnings("SameParameterValue")
        private PredefinedFields(Map<String, String[]> params) throws QueryParseException
        {
            this(
                parseEnum(ReportType.class, firstParam(queryKey, params), queryIllegalQuery, queryMissingQuery),
                parseEnum(Metric.class, firstParam(valueTypeKey, params), queryIllegalValueType, queryMissingValueType),
                Boolean.valueOf(firstParam(resolveAddrsKey, params))
            );
        }

        /**
         * Only checks that both keys are present, not that their values parse; parsing errors
         * surface later in the constructor.
         */
        private static boolean hasQueryAndValueType(Map<String, String[]> params)
        {
            return (params.containsKey(queryKey) && params.containsKey(valueTypeKey));
        }

        /**
         * Transient, so it is never bound from JSON and stays null until initialise runs.
         */
        protected transient FieldMetadata result;

        @Override
        public void initialise(TableDefinitions definitions, boolean perInterval) throws QueryException
        {
            // customTopFlows needs a field list, which only PredefinedCustomFields carries, so a
            // plain predefined spec for that report is refused.
            if (query == ReportType.customTopFlows)
            {
                throw new QueryException("QuerySpec.PredeefinedFields.initialise", queryIllegalCustomTopFlows);
            }
            // perInterval comes from getQuery and is true when the parsed view has an interval
            // other than -1.
            result = definitions.getDefaultFieldMetadata(query, value, resolveAddrs, perInterval);
        }

        @Override
        public List<MetricDimension> getFields()
        {
            return result.allFields();
        }

        @Override
        public FieldMetadata getResult()
        {
            return result;
        }

        @Override
        public MetricDimension getSortField()
        {
            // Unranked report types get no sort column; ranked ones sort on the total of the first
            // value column, and an empty value list also gives null.
            if (query.isRanked())
            {
                FieldMetadata.ValueFields[] values = result.getValueFields();
                if (values.length > 0)
                {
                    return values[0].getTotal();
                }
            }
            return null;
        }

        @Override
        public AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec)
        {
            // The filter belongs to the report type itself, so the AggregatorSpec argument is not
            // used here.
            return query.getFilter();
        }

        @Override
        public String toString()
        {
            return "PredefinedFields{" +
                "query = " + query +
                ", value = " + value +
                ", resolveAddrs = " + resolveAddrs +
            '}';
        }

    }

    /**
     * Lists stored events; the columns are fixed, and only the message and agent-interface columns
     * depend on the requested address and interface resolution.
     */
    static public class EventFields extends FieldSpec
    {

        private static final String addressResolutionKey = "addressResolution";
        private static final String interfaceResolutionKey = "interfaceResolution";

        @JsonProperty(addressResolutionKey) private HostIdentifierKind addressResolution;
        @JsonProperty(interfaceResolutionKey) private InterfaceAttribute interfaceResolution;

        private transient FieldMetadata result;

        /**
         * Fifteen plain event columns, shared by every instance; initialise copies them after the
         * two per-instance resolver columns.
         */
        private static final FieldMetadata.KeyField[] defaultBindings = new FieldMetadata.KeyField[]
        {
            new FieldMetadata.KeyField(SFlowField.id),
            new FieldMetadata.KeyField(SFlowField.eventTime),
            new FieldMetadata.KeyField(SFlowField.eventFormattedTime),
            new FieldMetadata.KeyField(SFlowField.eventISOTime),
            new FieldMetadata.KeyField(SFlowField.eventType),
            new FieldMetadata.KeyField(SFlowField.severity),
            new FieldMetadata.KeyField(SFlowField.prevThresholdMagnitude),
            new FieldMetadata.KeyField(SFlowField.currThresholdMagnitude),
            new FieldMetadata.KeyField(SFlowField.thresholdType),
            new FieldMetadata.KeyField(SFlowField.agent),
            new FieldMetadata.KeyField(SFlowField.ifIndex),
            new FieldMetadata.KeyField(SFlowField.reportId),
            new FieldMetadata.KeyField(SFlowField.reportScheduleId),
            new FieldMetadata.KeyField(SFlowField.reportScheduleFormattedStartTime),
            new FieldMetadata.KeyField(SFlowField.reportScheduleFormattedStopTime)
        };
        /**
         * Empty value-column array, since events carry no aggregated totals.
         */
        private static final FieldMetadata.ValueFields[] noRoots = new FieldMetadata.ValueFields[0];

        @JsonCreator
        public EventFields(@JsonProperty(addressResolutionKey) HostIdentifierKind addr, @JsonProperty(interfaceResolutionKey) InterfaceAttribute nic)
        {
            // Always reads the events table, sorted per interval and descending by the base flags.
            super(TableName.events, true, true);
            addressResolution = addr;
            interfaceResolution = nic;
        }

        @Override
        public void initialise(TableDefinitions definitions, boolean perInterval)
        {
            // Two slots more than the defaults: slot 0 holds the message resolver and slot 1 the
            // agent-interface resolver, both built from this instance's resolution settings; with
            // 15 defaults the array has 17 entries.
            FieldMetadata.KeyField[] bindings = new FieldMetadata.KeyField[defaultBindings.length + 2];
            bindings[0] = new FieldMetadata.KeyField(SFlowField.message, new ResolveMessageFunction(null, SFlowField.message, addressResolution, interfaceResolution));
            bindings[1] = new FieldMetadata.KeyField(SFlowField.agentInterface, new ResolveAgentInterface(null, SFlowField.agentInterface, addressResolution, interfaceResolution));
            // Copies the shared defaults into slots 2 to 16, so the static array is never written
            // to.
            System.arraycopy(defaultBindings, 0, bindings, 2, defaultBindings.length);
            // Only the key bindings and the empty value array are filled; every other
            // FieldMetadata argument is null.
            result = new FieldMetadata(null, null, null, null, null, bindings, noRoots, null, null);
        }

        @Override
        public List<MetricDimension> getFields()
        {
            return result.allFields();
        }

        @Override
        public FieldMetadata getResult()
        {
            return result;
        }

        @Override
        public MetricDimension getSortField()
        {
            // No sort column, so rows keep the order the query produces.
            return null;
        }

        @Override
        public AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec)
        {
            // No extra row filter for events.
            return null;
        }

        @Override
        public String toString()
        {
            return "EventFields{" +
                "addrResolution = " + addressResolution +
                ", interfaceResolution = " + interfaceResolution +
            '}';
        }

    }

    /**
     * The customTopFlows report with a caller-chosen field list; the report type is fixed and only
     * the fields, metric and resolution vary.
     */
    static public class PredefinedCustomFields extends PredefinedFields
    {

        private static final String fieldsKey = "fields";
        @JsonProperty(fieldsKey) private String fields;

        @JsonCreator
        public PredefinedCustomFields(@JsonProperty(fieldsKey) String fields, @JsonProperty(PredefinedFields.valueTypeKey) Metric value, @JsonProperty(PredefinedFields.resolveAddrsKey) boolean resolveAddrs)
        {
            // The query is always customTopFlows, whatever the request says, so the inherited
            // initialise check is bypassed by the override below.
            super(ReportType.customTopFlows, value, resolveAddrs);
            this.fields = fields;
        }

        /**
         * The query parameter is not parsed here; matchesCustomTopFlows has already checked it
         * names customTopFlows. A missing fields parameter stays null and fails later in
         * initialise.
         */
        private PredefinedCustomFields(Map<String, String[]> params) throws QueryParseException
        {
            this(
                firstParam(fieldsKey, params),
                parseEnum(Metric.class, firstParam(PredefinedFields.valueTypeKey, params), queryIllegalValueType, queryMissingValueType),
                Boolean.valueOf(firstParam(PredefinedFields.resolveAddrsKey, params))
            );
        }

        /**
         * Checked before PredefinedFields.hasQueryAndValueType in the map constructor, since a
         * customTopFlows request with fields also passes that looser test and
         * PredefinedFields.initialise would reject it.
         */
        private static boolean matchesCustomTopFlows(Map<String, String[]> params)
        {
            String queryName = firstParam(PredefinedFields.queryKey, params);
            // The query value must equal the constant name exactly, so query=customtopflows does
            // not match.
            return ReportType.customTopFlows.name().equals(queryName)
                && params.containsKey(fieldsKey)
                && PredefinedFields.hasQueryAndValueType(params);
        }

        @Override
        public void initialise(TableDefinitions definitions, boolean perInterval) throws QueryException
        {
            try
            {
                // A missing field list is raised as a parse error and then wrapped by the catch
                // below into a QueryException.
                if (fields == null)
                {
                    throw new QueryParseException("QuerySpec.PredefinedCustomFields.getMetadata", queryMissingFields);
                }
                // Each parsed field must be a FunctionArgument; the first that is not stops the
                // loop with queryIllegalCustomField, so when the loop ends the args array is
                // completely filled in list order.
                List<MetricDimension> fieldList = ReportFields.parseFields(fields);
                FunctionArgument[] args = new FunctionArgument[fieldList.size()];
                int index = 0;
                for (MetricDimension field : fieldList)
                {
                    if (field instanceof FunctionArgument)
                    {
                        args[index++] = (FunctionArgument)field;
                    }
                    else
                    {
                        throw new QueryException("QuerySpec.PredefinedCustomFields.getMetadata", queryIllegalCustomField, field);
                    }
                }
                // TableDefinitions builds the metadata for the report from the chosen fields
                // instead of its default columns.
                result = definitions.getFieldMetadata(query, value, resolveAddrs, perInterval, args);
            }
            catch (QueryParseException ex)
            {
                // Turns any parse error into a QueryException so callers see one exception type.
                throw new QueryException("QuerySpec.PredefinedCustomFields.getMetadata", ex);
            }
        }

        @Override
        public String toString()
        {
            return "PredefinedCustomFields{" +
                "fields = " + fields +
                ", value = " + value +
                ", resolveAddrs = " + resolveAddrs +
            '}';
        }

    }

    /**
     * A free-form query: the caller names the table, the column list and optionally a sort column
     * and sort mode, all kept as strings until asked for.
     */
    static public class CustomFields extends FieldSpec
    {

        private static final String tableKey = "table";
        private static final String fieldsKey = "fields";
        private static final String sortFieldKey = "sortField";
        private static final String sortPerIntervalKey = "sortPerInterval";
        private static final String sortDescendingKey = "sortDescending";

        @JsonProperty(tableKey) private TableName table;
        @JsonProperty(fieldsKey) private String fields;
        @JsonProperty(sortFieldKey) private String sortField;
        @JsonProperty(sortPerIntervalKey) private boolean sortPerInterval;
        @JsonProperty(sortDescendingKey) private boolean sortDescending;

        @JsonCreator
        public CustomFields(
            @JsonProperty(tableKey) TableName table,
            @JsonProperty(fieldsKey) String fields,
            @JsonProperty(sortFieldKey) String sortField,
            @JsonProperty(sortPerIntervalKey) boolean sortPerInterval,
            @JsonProperty(sortDescendingKey) boolean sortDescending
        )
        {
            // The sort flags become the base perInterval and descending values, so this is the
            // only FieldSpec where they can be false.
            super(table, sortPerInterval, sortDescending);
            this.table = table;
            this.sortPerInterval = sortPerInterval;
            this.sortDescending = sortDescending;
            this.fields = fields;
            this.sortField = sortField;
        }

        /**
         * The table must name a TableName constant; a missing or non-"true" sort flag gives false,
         * and missing fields or sortField stay null.
         */
        private CustomFields(Map<String, String[]> params) throws QueryParseException
        {
            this(
                parseEnum(TableName.class, firstParam(tableKey, params), queryIllegalTable, queryMissingTable),
                firstParam(fieldsKey, params),
                firstParam(sortFieldKey, params),
                Boolean.parseBoolean(firstParam(sortPerIntervalKey, params)),
                Boolean.parseBoolean(firstParam(sortDescendingKey, params))
            );
        }


        /**
         * Only presence is tested; the values are parsed by the constructor and getFields.
         */
        private static boolean hasTableAndFields(Map<String, String[]> params)
        {
            return (params.containsKey(tableKey) && params.containsKey(fieldsKey));
        }

        @Override
        public List<MetricDimension> getFields() throws QueryException
        {
            try
            {
                // The field string is parsed again on every call, and a missing list becomes a
                // QueryException through the catch below.
                if (fields == null)
                {
                    throw new QueryParseException("QuerySpec.CustomFields.getFields", queryMissingFields);
                }
                return ReportFields.parseFields(fields);
            }
            catch (QueryParseException ex)
            {
                throw new QueryException("QuerySpec.CustomFields.getFields", ex);
            }
        }

        @Override
        public FieldMetadata getResult()
        {
            // No FieldMetadata is built for custom fields, so QuerySpec.getResult returns null for
            // them.
            return null;
        }

        @Override
        public MetricDimension getSortField() throws QueryException
        {
            try
            {
                // No sortField means no sort column; otherwise the string is parsed as a single
                // field.
                return sortField != null ? ReportFields.parseField(sortField) : null;
            }
            catch (QueryParseException ex)
            {
                throw new QueryException("QuerySpec.CustomFields.getSortField", ex);
            }
        }

        @Override
        public AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec)
        {
            return null;
        }

        @Override
        public String toString()
        {
            return "CustomFields{" +
                "table = " + table +
                ", fields = " + fields +
                ", sortField = " + sortField +
                ", sortPerInterval = " + sortPerInterval +
                ", sortDescending = " + sortDescending +
            '}';
        }

    }

    /**
     * Root-cause report on the flows table: a fixed set of agent, interface, address and port
     * columns with frame totals, limited to flows selected by a threshold filter.
     */
    static public class RootCauseFields extends FieldSpec
    {

        /**
         * Both lists are built once when the class loads and shared by every instance; getFields
         * picks one by resolveAddrs.
         */
        private static final List<MetricDimension> customisedFields = buildFields(true);

        private static final List<MetricDimension> plainFields = buildFields(false);

        private static final String thresholdKey = "threshold";
        private static final String customisedKey = "customised";
        private static final String resolveAddrsKey = "resolveAddrs";

        /**
         * Required: getQueryFilter fails with queryMissingThreshold when it is null.
         */
        @JsonProperty(thresholdKey) private ThresholdFilter.ThresholdMetric threshold;
        @JsonProperty(customisedKey) private boolean customised;
        @JsonProperty(resolveAddrsKey) private boolean resolveAddrs;

        @JsonCreator
        public RootCauseFields(
            @JsonProperty(thresholdKey) ThresholdFilter.ThresholdMetric threshold,
            @JsonProperty(customisedKey) boolean customised,
            @JsonProperty(resolveAddrsKey) boolean resolveAddrs
        )
        {
            // Always the flows table, sorted per interval and descending, although getSortField
            // gives no sort column.
            super(TableName.flows, true, true);
            this.threshold = threshold;
            this.customised = customised;
            this.resolveAddrs = resolveAddrs;
        }

        /**
         * Builds the column list in order: agent, interface index, two interface-name columns,
         * both addresses and ports, then the address resolvers only when asked, then both port
         * resolvers and the frame total; that is 13 columns with resolution and 11 without.
         */
        private static List<MetricDimension> buildFields(boolean resolveAddrs)
        {
            List<MetricDimension> result = new ArrayList<MetricDimension>();
            result.add(SFlowField.agent);
            result.add(SFlowField.srcOrDestIfIndex);
            result.add(new InterfaceNameFunction(null, SFlowField.srcOrDestInterface));
            result.add(new InterfaceNameResolver(null, SFlowField.srcOrDestInterface));
            result.add(SFlowField.srcAddr);
            result.add(SFlowField.destAddr);
            result.add(SFlowField.srcPort);
            result.add(SFlowField.destPort);
            if (resolveAddrs)
            {
                result.add(new ResolveFunction(null, SFlowField.srcAddr));
                result.add(new ResolveFunction(null, SFlowField.destAddr));
            }
            // Port names are always resolved, unlike addresses.
            result.add(new ResolveFunction(null, SFlowField.srcPort));
            result.add(new ResolveFunction(null, SFlowField.destPort));
            result.add(ValueField.framesTotal);
            return result;
        }

        @Override
        public List<MetricDimension> getFields()
        {
            // true returns the list built with address resolvers (customisedFields), false the one
            // without; the customised flag does not affect the columns.
            return resolveAddrs ? customisedFields : plainFields;
        }

        @Override
        public FieldMetadata getResult()
        {
            return null;
        }

        @Override
        public MetricDimension getSortField()
        {
            return null;
        }

        @Override
        public AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec) throws QueryParseException
        {
            if (threshold == null)
            {
                throw new QueryParseException("QuerySpec.RootCauseFields.getQueryFilter", queryMissingThreshold);
            }
            // The customised flag is handed to ThresholdFilter here and used nowhere else in this
            // class.
            AbstractFilter<ValueSource, Cursor> filter = new ThresholdFilter<ValueSource, Cursor>(spec, threshold, customised);
            // For the three listed metrics the threshold filter is combined with a second filter:
            // unicasts put a ValidFlowFilter after it, broadcasts and multicasts put a
            // BroadcastFilter or MulticastFilter before it; any other metric keeps the threshold
            // filter alone.
            switch (threshold)
            {
                case unicasts:
                    // The raw casts let filters typed only on the cursor fit the CompositeFilter's
                    // ValueSource/Cursor parameters.
                    filter = new CompositeFilter<ValueSource, Cursor>(filter, (AbstractFilter) new ValidFlowFilter<Cursor>());
                    break;
                case broadcasts:
                    filter = new CompositeFilter<ValueSource, Cursor>((AbstractFilter) new BroadcastFilter<Cursor>(), filter);
                    break;
                case multicasts:
                    filter = new CompositeFilter<ValueSource, Cursor>((AbstractFilter) new MulticastFilter<Cursor>(), filter);
                    break;
            }
            return filter;
        }

        @Override
        public String toString()
        {
            return "RootCauseFields{" +
                "threshold = " + threshold +
                ", onlyCustomised = " + customised +
                ", resolveAddrs = " + resolveAddrs +
            '}';
        }

    }

    /**
     * Factors report on the flows table: source and destination subnets, addresses and ports with
     * percentage columns for frames and bytes, broken down by the groupings below and cut off by
     * an optional minimum value.
     */
    static public class FactorsFields extends FieldSpec
    {

        private static final List<MetricDimension> resolvedFields = buildFields(true);

        private static final List<MetricDimension> plainFields = buildFields(false);

        /**
         * Like the field lists, both grouping sets are built once at class load and shared;
         * getGroupings picks one by resolveAddrs.
         */
        private static final Set<Set<FunctionArgument>> resolvedGroupings = buildGroupings(true);

        private static final Set<Set<FunctionArgument>> plainGroupings = buildGroupings(false);

        private static final String thresholdKey = "threshold";
        private static final String resolveAddrsKey = "resolveAddrs";
        private static final String minValueKey = "minValue";

        @JsonProperty(thresholdKey) private ThresholdFilter.ThresholdMetric threshold;
        @JsonProperty(resolveAddrsKey) private boolean resolveAddrs;
        /**
         * Held as a Double so getMinValue can return it directly; the JSON creator takes a
         * primitive double, so binding always stores a number.
         */
        @JsonProperty(minValueKey) private Double minValue;

        @JsonCreator
        public FactorsFields(
                @JsonProperty(thresholdKey) ThresholdFilter.ThresholdMetric threshold,
                @JsonProperty(resolveAddrsKey) boolean resolveAddrs,
                @JsonProperty(minValueKey) double minValue
        )
        {
            // Always the flows table, sorted per interval and descending.
            super(TableName.flows, true, true);
            this.threshold = threshold;
            this.resolveAddrs = resolveAddrs;
            this.minValue = minValue;
        }

        /**
         * Column order is source subnet, address, optional address resolver, port and port
         * resolver, then the same for the destination, then frame and byte percentages; that is 12
         * columns with resolution and 10 without.
         */
        private static List<MetricDimension> buildFields(boolean resolveAddrs)
        {
            List<MetricDimension> result = new ArrayList<MetricDimension>();
            result.add(new SubnetFunction(null, SFlowField.srcAddr));
            result.add(SFlowField.srcAddr);
            if (resolveAddrs)
            {
               result.add(new ResolveFunction(null, SFlowField.srcAddr));
            }
            result.add(SFlowField.srcPort);
            result.add(new ResolveFunction(null, SFlowField.srcPort));
            result.add(new SubnetFunction(null, SFlowField.destAddr));
            result.add(SFlowField.destAddr);
            if (resolveAddrs)
            {
                result.add(new ResolveFunction(null, SFlowField.destAddr));
            }
            result.add(SFlowField.destPort);
            result.add(new ResolveFunction(null, SFlowField.destPort));
            result.add(new PercentFunction(null, ValueField.framesTotal));
            result.add(new PercentFunction(null, ValueField.bytesTotal));
            return result;
        }

        // Source and destination field groups, alone and in every source/destination pairing.
        private static Set<Set<FunctionArgument>> buildGroupings(boolean resolveAddrs)
        {

            // The source sets nest: the subnet set is inside subnet-and-address, which together
            // with the port set makes up the full source set; the destination sets below follow
            // the same pattern.
            Set<FunctionArgument> srcSubnet = new HashSet<FunctionArgument>();
            srcSubnet.add(new SubnetFunction(null, SFlowField.srcAddr));

            // Each larger group starts as a copy, so adding to it leaves the smaller group
            // unchanged; the smaller groups are placed in the outer HashSet as well, and changing
            // them after that would alter their hash codes.
            Set<FunctionArgument> srcSubnetAndAddr = new HashSet<FunctionArgument>(srcSubnet);
            srcSubnetAndAddr.add(SFlowField.srcAddr);
            if (resolveAddrs)
            {
                srcSubnetAndAddr.add(new ResolveFunction(null, SFlowField.srcAddr));
            }

            Set<FunctionArgument> srcPorts = new HashSet<FunctionArgument>();
            srcPorts.add(SFlowField.srcPort);
            srcPorts.add(new ResolveFunction(null, SFlowField.srcPort));

            Set<FunctionArgument> srcFields = new HashSet<FunctionArgument>(srcSubnetAndAddr);
            srcFields.addAll(srcPorts);

            Set<FunctionArgument> destSubnet = new HashSet<FunctionArgument>();
            destSubnet.add(new SubnetFunction(null, SFlowField.destAddr));

            Set<FunctionArgument> destSubnetAndAddr = new HashSet<FunctionArgument>(destSubnet);
            destSubnetAndAddr.add(SFlowField.destAddr);
            if (resolveAddrs)
            {
                destSubnetAndAddr.add(new ResolveFunction(null, SFlowField.destAddr));
            }

            Set<FunctionArgument> destPorts = new HashSet<FunctionArgument>();
            destPorts.add(SFlowField.destPort);
            destPorts.add(new ResolveFunction(null, SFlowField.destPort));

            Set<FunctionArgument> destFields = new HashSet<FunctionArgument>(destSubnetAndAddr);
            destFields.addAll(destPorts);

            // Adds 24 groups: the four source-only sets, the four destination-only sets, and the
            // 16 unions pairing each source set with each destination set.
            Set<Set<FunctionArgument>> result = new HashSet<Set<FunctionArgument>>();
            result.add(srcSubnet);
            result.add(srcSubnetAndAddr);
            result.add(srcFields);
            result.add(srcPorts);
            result.add(destSubnet);
            result.add(destSubnetAndAddr);
            result.add(destFields);
            result.add(destPorts);
            // SetUtil.union builds each pairing from one source set and one destination set, e.g.
            // source subnet with destination ports.
            result.add(SetUtil.union(srcSubnet, destSubnet));
            result.add(SetUtil.union(srcSubnet, destSubnetAndAddr));
            result.add(SetUtil.union(srcSubnet, destFields));
            result.add(SetUtil.union(srcSubnet, destPorts));
            result.add(SetUtil.union(srcSubnetAndAddr, destSubnet));
            result.add(SetUtil.union(srcSubnetAndAddr, destSubnetAndAddr));
            result.add(SetUtil.union(srcSubnetAndAddr, destFields));
            result.add(SetUtil.union(srcSubnetAndAddr, destPorts));
            result.add(SetUtil.union(srcFields, destSubnet));
            result.add(SetUtil.union(srcFields, destSubnetAndAddr));
            result.add(SetUtil.union(srcFields, destFields));
            result.add(SetUtil.union(srcFields, destPorts));
            result.add(SetUtil.union(srcPorts, destSubnet));
            result.add(SetUtil.union(srcPorts, destSubnetAndAddr));
            result.add(SetUtil.union(srcPorts, destFields));
            result.add(SetUtil.union(srcPorts, destPorts));
            return result;
        }

        @Override
        public List<MetricDimension> getFields()
        {
            return resolveAddrs ? resolvedFields : plainFields;
        }

        @Override
        public FieldMetadata getResult()
        {
            return null;
        }

        @Override
        public MetricDimension getSortField()
        {
            return null;
        }

        @Override
        public AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec)
        {
            // Unlike RootCauseFields, a missing threshold is allowed and simply means no extra
            // filter.
            if (threshold == null)
            {
                return null;
            }
            // Built as in RootCauseFields, except the customised flag is always false here.
            AbstractFilter<ValueSource, Cursor> filter = new ThresholdFilter<ValueSource, Cursor>(spec, threshold, false);
            switch (threshold)
            {
                case unicasts:
                    filter = new CompositeFilter<ValueSource, Cursor>(filter, (AbstractFilter) new ValidFlowFilter<Cursor>());
                    break;
                case broadcasts:
                    filter = new CompositeFilter<ValueSource, Cursor>((AbstractFilter) new BroadcastFilter<Cursor>(), filter);
                    break;
                case multicasts:
                    filter = new CompositeFilter<ValueSource, Cursor>((AbstractFilter) new MulticastFilter<Cursor>(), filter);
                    break;
            }
            return filter;
        }

        @Override
        public Set<Set<FunctionArgument>> getGroupings()
        {
            // true gives the groupings that include the address resolver columns.
            return resolveAddrs ? resolvedGroupings : plainGroupings;
        }

        @Override
        public Double getMinValue()
        {
            // Passed to createQuery with the groupings; a null would come only from unshown
            // callers, since the constructor always stores a value.
            return minValue;
        }

        @Override
        public String toString()
        {
            return "FactorsFields{" +
                "threshold = " + threshold +
                ", minValue = " + minValue +
                ", resolveAddrs = " + resolveAddrs +
            '}';
        }

    }

    /**
     * Bound from the "Circles" JSON type: top flows keyed by source and destination address and
     * port, with each address also grouped by subnet, country or switch depending on the query.
     */
    static public class TopFlowsFields extends FieldSpec
    {

        /**
         * Selects the address grouping used in initialise: subnet, country name or located switch.
         */
        public static enum TopFlowsType {
            topFlowsAndSubnets,
            topFlowsAndCountries,
            topFlowsAndSwitches
        }

        private static final String queryKey = "query";
        private static final String valueTypeKey = "valueType";
        private static final String resolveAddrsKey = "resolveAddrs";
        private static final String agentResolutionKey = "agentResolution";

        /**
         * Subnet, switch-locating and country resolvers are shared by all instances; the switch
         * ones are wrapped per call in an AgentResolver that carries the instance's
         * agentResolution.
         */
        private static final BaseResolver srcAddrGroup = new SubnetFunction(null, SFlowField.srcAddr);
        private static final BaseResolver destAddrGroup = new SubnetFunction(null, SFlowField.destAddr);
        private static final BaseResolver srcAddrJoin = new LocateSwitchFunction(null, SFlowField.srcAddr);
        private static final BaseResolver destAddrJoin = new LocateSwitchFunction(null, SFlowField.destAddr);
        private static final BaseResolver srcCountry = new CountryNameFunction(null, SFlowField.srcAddr);
        private static final BaseResolver destCountry = new CountryNameFunction(null, SFlowField.destAddr);

        /**
         * Values bound from JSON; query and valueType are both read by initialise's switches.
         */
        @JsonProperty(queryKey) private TopFlowsType query;
        @JsonProperty(valueTypeKey) private Metric valueType;
        @JsonProperty(resolveAddrsKey) private boolean resolveAddrs;
        @JsonProperty(agentResolutionKey) private HostIdentifierKind agentResolution;

        /**
         * One-column value arrays shared by every instance: byte totals for the bytes metric,
         * frame totals for frames.
         */
        private static final FieldMetadata.ValueFields[] bytesColumns =
        {
            new FieldMetadata.ValueFields(ValueField.bytesTotal)
        };
        private static final FieldMetadata.ValueFields[] framesColumns =
        {
            new FieldMetadata.ValueFields(ValueField.framesTotal)
        };

        @JsonCreator
        public TopFlowsFields(@JsonProperty(queryKey) TopFlowsType query, @JsonProperty(valueTypeKey) Metric value, @JsonProperty(resolveAddrsKey) boolean resolveAddrs, @JsonProperty(agentResolutionKey) HostIdentifierKind resolution)
        {
            // Always the flows table, sorted per interval and descending.
            super(TableName.flows, true, true);
            this.query = query;
            this.valueType = value;
            this.resolveAddrs = resolveAddrs;
            this.agentResolution = resolution;
        }

        /**
         * Varargs helper that returns the arguments as an array, so the four key bindings can be
         * written inline.
         */
        private static FieldMetadata.KeyField[] asBindings(FieldMetadata.KeyField... bindings)
        {
            return bindings;
        }

        /**
         * Transient and filled only in initialise; getFields, getResult and getSortField read it.
         */
        private transient FieldMetadata result;

        @Override
        public void initialise(TableDefinitions definitions, boolean perInterval)
        {
            // A null query makes the switch throw NullPointerException, as Java does when
            // switching on a null enum.
            BaseResolver src = null;
            BaseResolver dest = null;
            switch (query)
            {
                case topFlowsAndSubnets:
                    src = srcAddrGroup;
                    dest = destAddrGroup;
                    break;
                case topFlowsAndSwitches:
                    // Switch grouping needs the agent resolution setting, so these resolvers are
                    // built for each call rather than shared.
                    src = new AgentResolver(null, srcAddrJoin, agentResolution);
                    dest = new AgentResolver(null, destAddrJoin, agentResolution);
                    break;
                case topFlowsAndCountries:
                    src = srcCountry;
                    dest = destCountry;
                    break;
            }
            // Four keys in order: source address, source port, destination address, destination
            // port. Address name resolution follows resolveAddrs while port resolution is always
            // on; the third argument on each address binding is the grouping resolver chosen
            // above.
            FieldMetadata.KeyField[] keys = asBindings(
                new FieldMetadata.KeyField(SFlowField.srcAddr, TableDefinitions.createResolver(SFlowField.srcAddr, resolveAddrs), src),
                new FieldMetadata.KeyField(SFlowField.srcPort, TableDefinitions.createResolver(SFlowField.srcPort, true)),
                new FieldMetadata.KeyField(SFlowField.destAddr, TableDefinitions.createResolver(SFlowField.destAddr, resolveAddrs), dest),
                new FieldMetadata.KeyField(SFlowField.destPort, TableDefinitions.createResolver(SFlowField.destPort, true))
            );
            // A metric constant other than bytes or frames leaves values null.
            FieldMetadata.ValueFields[] values = null;
            switch (valueType)
            {
                case bytes:
                    values = bytesColumns;
                    break;
                case frames:
                    values = framesColumns;
                    break;
            }
            // Passes the isOther and noData metadata fields and leaves the remaining FieldMetadata
            // arguments null.
            result = new FieldMetadata(null, null, null, MetadataField.isOther, MetadataField.noData, keys, values, null, null);
        }

        @Override
        public List<MetricDimension> getFields()
        {
            return result.allFields();
        }

        @Override
        public FieldMetadata getResult()
        {
            return result;
        }

        @Override
        public MetricDimension getSortField()
        {
            // Sorts on the total of the first value column, e.g. the byte total when valueType is
            // bytes; an empty array gives null.
            FieldMetadata.ValueFields[] values = result.getValueFields();
            if (values.length > 0)
            {
                return values[0].getTotal();
            }
            return null;
        }

        @Override
        public AbstractFilter<? extends ValueSource, ? extends Cursor> getQueryFilter(AggregatorSpec spec)
        {
            // No extra row filter for top flows.
            return null;
        }

        @Override
        public String toString()
        {
            return "PredefinedFields{" +
                "query = " + query +
                ", value = " + valueType +
                ", resolveAddrs = " + resolveAddrs +
            '}';
        }

    }

    /**
     * Each key constant below is both the JSON property name and the request parameter name for
     * its field.
     */
    private static final String fieldSpecKey = "fieldSpec";
    @JsonProperty(fieldSpecKey) private FieldSpec fieldSpec;

    private static final String viewKey = "view";
    @JsonProperty(viewKey) private String view;

    private static final String periodKey = "period";
    @JsonProperty(periodKey) private String period;

    private static final String intervalKey = "interval";
    /**
     * Null when absent from the request; passed to createQuery as it stands.
     */
    @JsonProperty(intervalKey) private Integer interval;

    private static final String dataStartKey = "dataStart";
    @JsonProperty(dataStartKey) private Date dataStart;

    /**
     * The row limit is read from the parameter named "n"; when absent it stays 0.
     */
    private static final String rowLimitKey = "n";
    @JsonProperty(rowLimitKey) private int rowLimit;

    private static final String filterKey = "filter";
    @JsonProperty(filterKey) private String filter;

    private static final String allowNullKeysKey = "allowNullKeys";
    @JsonProperty(allowNullKeysKey) private boolean allowNullKeys;

    private static final String queryIdKey = "queryId";
    /**
     * When present, getQuery creates a ReportJob tied to this id.
     */
    @JsonProperty(queryIdKey) private UUID queryId;

    /**
     * JSON binding path; values are stored without checks, which getQuery performs later.
     */
    @JsonCreator
    public QuerySpec(
        @JsonProperty(fieldSpecKey) FieldSpec fieldSpec,
        @JsonProperty(periodKey) String period,
        @JsonProperty(intervalKey) Integer interval,
        @JsonProperty(dataStartKey) Date dataStart,
        @JsonProperty(viewKey) String view,
        @JsonProperty(rowLimitKey) int rowLimit,
        @JsonProperty(filterKey) String filter,
        @JsonProperty(allowNullKeysKey) boolean allowNullKeys,
        @JsonProperty(queryIdKey) UUID queryId
    )
    {
        this.fieldSpec = fieldSpec;
        this.period = period;
        this.interval = interval;
        this.dataStart = dataStart;
        this.view = view;
        this.rowLimit = rowLimit;
        this.filter = filter;
        this.allowNullKeys = allowNullKeys;
        this.queryId = queryId;
    }

    /**
     * Parameter-map path: the field spec kind is chosen first, then the shared settings are
     * parsed, and any malformed number, date or UUID raises a QueryParseException naming the
     * offending text.
     */
    public QuerySpec(Map<String, String[]> params) throws QueryParseException
    {
        // Order matters: the customTopFlows test is strictest and must come first, then a
        // predefined report (query and valueType), then a custom table (table and fields); a
        // request matching none is rejected.
        if (PredefinedCustomFields.matchesCustomTopFlows(params))
        {
            fieldSpec = new PredefinedCustomFields(params);
        }
        else if (PredefinedFields.hasQueryAndValueType(params))
        {
            fieldSpec = new PredefinedFields(params);
        }
        else if (CustomFields.hasTableAndFields(params))
        {
            fieldSpec = new CustomFields(params);
        }
        else
        {
            throw new QueryParseException("QuerySpec.QuerySpec", queryMissingFieldSpec);
        }
        period = firstParam(periodKey, params);
        String expr = firstParam(intervalKey, params);
        if (expr != null)
        {
            try
            {
                // Integer.valueOf keeps the boxed form, so an absent interval stays null rather
                // than 0.
                interval = Integer.valueOf(expr);
            }
            catch (NumberFormatException ex)
            {
                throw new QueryParseException("QuerySpec.QuerySpec", queryIllegalInterval, expr);
            }
        }
        expr = firstParam(dataStartKey, params);
        if (expr != null)
        {
            try
            {
                // Read as epoch milliseconds, e.g. "1000" gives one second after the epoch.
                dataStart = new Date(Long.parseLong(expr));
            }
            catch (NumberFormatException ex)
            {
                throw new QueryParseException("QuerySpec.QuerySpec", queryIllegalDate, expr);
            }
        }
        view = firstParam(viewKey, params);
        expr = firstParam(rowLimitKey, params);
        if (expr != null)
        {
            try
            {
                // Non-numeric text such as "ten" raises queryIllegalN with that text.
                rowLimit = Integer.parseInt(expr);
            }
            catch (NumberFormatException ex)
            {
                throw new QueryParseException("QuerySpec.QuerySpec", queryIllegalN, expr);
            }
        }
        filter = firstParam(filterKey, params);
        expr = firstParam(allowNullKeysKey, params);
        if (expr != null)
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // gives false.
            allowNullKeys = Boolean.parseBoolean(expr);
        }
        else
        {
            allowNullKeys = false;
        }
        expr = firstParam(queryIdKey, params);
        if (expr != null)
        {
            try
            {
                // Accepts the standard hyphenated UUID text; anything else raises queryIllegalId.
                queryId = UUID.fromString(expr);
            }
            catch (IllegalArgumentException ex)
            {
                throw new QueryParseException("QuerySpec.QuerySpec", queryIllegalId, expr);
            }
        }
    }

    /**
     * Returns the first value of a parameter, or null when it is absent; with n=10&n=20 this gives
     * "10".
     */
    private static String firstParam(String name, Map<String, String[]> params)
    {
        String[] values = params.get(name);
        return values != null ? values[0] : null;
    }

    /**
     * Matches the text against the exact constant name, case-sensitively. A null text raises the
     * second resource (the "missing" error) and a text that names no constant raises the first
     * (the "illegal" error).
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String expr, ServerResource exception, ServerResource except2) throws QueryParseException
    {
        if (expr != null)
        {
            try
            {
                return Enum.valueOf(enumClass, expr);
            }
            catch (IllegalArgumentException ex)
            {
                throw new QueryParseException("QuerySpec.valueOf", exception, expr);
            }
        }
        throw new QueryParseException("QuerySpec.valueOf", except2, expr);
    }

    /**
     * The table comes from the AggregatorSpec by the FieldSpec's table type; a null type is
     * reported as queryMissingTable.
     */
    public Table<? extends ValueSource, ? extends Cursor> getTable(AggregatorSpec spec) throws QueryParseException
    {
        if (fieldSpec.getTableType() != null)
        {
            return spec.getTable(fieldSpec.getTableType());
        }
        else
        {
            throw new QueryParseException("QuerySpec.getTable", queryMissingTable);
        }
    }

    /**
     * Builds the runnable query; any QueryParseException from the steps below is wrapped in a
     * QueryException with this method's name.
     */
    public Query<ValueSource, Cursor> getQuery(LocalServer server, String clusterName, ConnectionId cid, AggregatorSpec spec, Locale locale) throws QueryException
    {
        try
        {
            // The job exists only when a query id was given, and is otherwise passed to
            // createQuery as null.
            ReportJob job = null;
            TableDefinitions definitions = spec.getTableDefinitions();
            if (queryId != null)
            {
                job = new ReportJob(server, clusterName, queryId, cid);
            }
            // Both objects can be null only on the JSON path; the parameter-map constructor always
            // sets fieldSpec but may leave period null.
            if (fieldSpec == null)
            {
                throw new QueryParseException("QuerySpec.getQuery", queryMissingFieldSpec);
            }
            if (period == null)
            {
                throw new QueryParseException("QuerySpec.getQuery", queryMissingPeriodSpec);
            }
            // The parsed view supplies the base filter; its interval decides whether initialise
            // builds per-interval metadata (any value other than -1).
            BaseFilter baseFilter = ReportFields.parseView(view);
            // Must run before getFields, getSortField and getResult, because several FieldSpec
            // kinds build the metadata those methods read only here.
            fieldSpec.initialise(definitions, baseFilter.getInterval() != -1L);
            // Arguments are evaluated left to right after initialise, so getTable, getFields,
            // getQueryFilter, getSortField, getGroupings and getMinValue all see the initialised
            // FieldSpec.
            return ReportFields.createQuery(spec, getTable(spec), fieldSpec.getFields(), baseFilter, fieldSpec.getQueryFilter(spec), locale, filter, period, interval, dataStart, fieldSpec.getSortField(), fieldSpec.isDescending(), fieldSpec.isPerInterval(), rowLimit, fieldSpec.getGroupings(), fieldSpec.getMinValue(), allowNullKeys, job);
        }
        catch (QueryParseException ex)
        {
            // Callers see only QueryException, whether the failure came from parsing, validation
            // or the FieldSpec.
            throw new QueryException("QuerySpec.getQuery", ex);
        }
    }

    /**
     * Null for custom, root-cause and factors specs; for the others it is filled only after
     * getQuery has called initialise.
     */
    public FieldMetadata getResult()
    {
        return fieldSpec.getResult();
    }

    @Override
    public String toString()
    {
        // Leaves out dataStart, allowNullKeys and queryId.
        return "QuerySpec{" +
            "fieldSpec = " + fieldSpec +
            "\n          period = " + period +
            ", interval = " + interval +
            ", view = " + view +
            ", n = " + rowLimit +
            ",\n          filter = \"" + filter + "\"" +
        '}';
    }

}
