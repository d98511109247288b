package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.IllegalNodeException;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * defines a component of a report
 */
public class BasicQuerySection extends AdvancedQuerySection {
    /**
     * JSON property keys. The resolveAddrs key matches the XML tag of the same text.
     */
    private static final String QUERY_KEY         = "query";
    private static final String VALUE_TYPE_KEY    = "valueType";
    private static final String RESOLVE_ADDRS_KEY = "resolveAddrs";

    private static final String BASIC_QUERY_SECTION = "BasicQuerySection";

    // XML element tags.
    private static final String CHART_KEY             = "chart";
    private static final String UNITS_KEY             = "units";
    private static final String RESOLVE_ADDRS_ALT_KEY = "resolveAddrs";


    /**
     * strings and corresponding enum for the value
     * to be represented in the component
     */
    private static final Map<String, Metric> VALUE_TYPES = new HashMap<String, Metric>();

    static {
        // Several XML unit names are aliases of one metric: packets maps to frames; pages and
        // events map to count; bytesTotal maps to bytes; and cpuUtil maps to utilization.
        VALUE_TYPES.put("frames",      Metric.frames);
        VALUE_TYPES.put("packets",       Metric.frames);
        VALUE_TYPES.put("bits",         Metric.bits);
        VALUE_TYPES.put("utilization", Metric.utilization);
        VALUE_TYPES.put("bytes",       Metric.bytes);
        VALUE_TYPES.put("bytesTotal", Metric.bytes);
        VALUE_TYPES.put("count",       Metric.count);
        VALUE_TYPES.put("airUtil",  Metric.airUtilization);
        VALUE_TYPES.put("pages",       Metric.count);
        VALUE_TYPES.put("operations",  Metric.operations);
        VALUE_TYPES.put("duration",    Metric.duration);
        VALUE_TYPES.put("events",      Metric.count);
        VALUE_TYPES.put("cpuUtil",     Metric.utilization);
    }

    /**
     * pointer to the type of report chart
     */
    @JsonProperty(QUERY_KEY)
    private ReportType query;

    /**
     * metric displayed by this component
     */
    @JsonProperty(VALUE_TYPE_KEY)
    private Metric valueType;

    /**
     * flag indicating if addresses should be resolved to host names when building this component
     */
    @JsonProperty(RESOLVE_ADDRS_KEY)
    private boolean resolveAddrs;

    /**
     * Used for the prototype registered with an object factory; its parse method builds real
     * instances.
     */
    BasicQuerySection() {}

    /**
     * use this constructor for Jackson to use for creating {@link BasicQuerySection} instances
     * while deserializing
     *
     * @param name optional name of the component
     * @param query optional pointer to the chart for which data will be depicted in the component
     * @param valueType metric which is being represented in the component
     * @param table optional name of the network parameters table to query for this component
     * @param agents optional agents for which data will be used to build the report
     * @param ifIndex optional interface index for which data will be used to build the report
     * @param hosts optional hosts for which data will be used to build the report
     * @param datasource optional data source for which data will be used to build the report
     * @param service optional named service for which data will be used to build the report
     * @param fields optional fields for which data will be used to build the report
     * @param filter optional filter to be applied ahead of the aggregation
     * @param timePeriod optional predefined time range over which the data should be aggregated
     * @param customTimePeriod optional custom time range over which the data should be aggregated
     * @param sort optional sort to be applied during aggregation
     * @param rowCount optional number of rows to be returned in this component
     * @param resultType optional type of chart in which data will be represented
     * @param resolveAddrs flag indicating whether addresses will be resolved to host names
     * @param format optional output format for the list of network parameters
     * @param variables optional map of key, value pairs to be used when substituting variables in filters, or report title
     * @param script optional script to be applied ahead of the aggregation
     */
    @JsonCreator
    public BasicQuerySection(@JsonProperty("name")            final String name,
                              @JsonProperty(QUERY_KEY)         final ReportType query,
                              @JsonProperty(VALUE_TYPE_KEY)    final Metric valueType,
                              @JsonProperty("table")           final StatsCategory table,
                              @JsonProperty("agent")           final NetworkAddress[] agents,
                              @JsonProperty("ifIndex")         final Long ifIndex,
                              @JsonProperty("host")            final ClientHostDescriptor[] hosts,
                              @JsonProperty("datasource")      final Datasrc datasource,
                              @JsonProperty("service")         final AppProtocol service,
                              @JsonProperty("fields")          final MetricDimension[] fields,
                              @JsonProperty("filter")          final String filter,
                              @JsonProperty("timePeriod")      final ReportFields.TimePeriod timePeriod,
                              @JsonProperty("customTimePeriod")final CustomTimePeriod customTimePeriod,
                              @JsonProperty("sort")            final ValueExpression sort,
                              @JsonProperty("n")               final int rowCount,
                              @JsonProperty("resultType")      final ChartType resultType,
                              @JsonProperty(RESOLVE_ADDRS_KEY) final boolean resolveAddrs,
                              @JsonProperty("format")          final String format,
                              @JsonProperty("variables")       final Map<String, String> variables,
                              @JsonProperty("script")          final String script) {

        super(name, table, agents, ifIndex, hosts, datasource, service, fields, filter,
                false, timePeriod, customTimePeriod, sort, rowCount, resultType, format, variables, script);

        this.query         = query;
        this.valueType     = valueType;
        this.resolveAddrs  = resolveAddrs;
    }

    /**
     * Creates a new report component from its XML definition.
     * @param element The top-level XML element defining a component.
     * @param namespace The namespace within which the component is
     *   being defined.
     * @throws com.elbenia.sflowtrend.support.IllegalNodeException If any
     *   aspect of the component is not correct.
     */
    private BasicQuerySection(final Element element, final Namespace namespace) throws IllegalNodeException {
        // The superclass reads the shared query settings from the same element first.
        super(BASIC_QUERY_SECTION, element, namespace);

        String queryName  = element.getChildText(CHART_KEY, namespace);
        String valueType  = element.getChildText(UNITS_KEY, namespace);
        String addrsName  = element.getChildText(RESOLVE_ADDRS_ALT_KEY, namespace);

        try {
            // A missing chart element gives a null name, and valueOf throws NullPointerException,
            // reported as "chart definition not found"; an unknown name throws
            // IllegalArgumentException.
            query = ReportType.valueOf(queryName);
            // A utilization chart always uses the utilization metric and ignores the units
            // element.
            if (query == ReportType.utilization) {
                this.valueType = Metric.utilization;
            } else {
                this.valueType = VALUE_TYPES.get(valueType);
                // Unknown or missing units are rejected rather than defaulted.
                if (this.valueType == null) {
                    throw new IllegalNodeException(BASIC_QUERY_SECTION, BASIC_QUERY_SECTION, element.getQualifiedName(), "illegal value type: " + valueType);
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalNodeException(BASIC_QUERY_SECTION, BASIC_QUERY_SECTION, element.getQualifiedName(), "illegal query definition: " + queryName);
        } catch (NullPointerException ex) {
            throw new IllegalNodeException(BASIC_QUERY_SECTION, BASIC_QUERY_SECTION, element.getQualifiedName(), "chart definition not found");
        }

        // Defaults to true when the element is absent; any text other than "true", ignoring case,
        // gives false.
        if (addrsName != null) {
            resolveAddrs = Boolean.parseBoolean(addrsName);
        } else {
            resolveAddrs = true;
        }
    }

    @Override
    public BasicQuerySection copy() {
        // The arrays are copied, but their elements are shared with this section.
        NetworkAddress[] agentsCopy = null;
        if (getAgents() != null) {
            agentsCopy = new NetworkAddress[getAgents().length];
            System.arraycopy(getAgents(), 0, agentsCopy, 0, getAgents().length);
        }

        ClientHostDescriptor[] hostsCopy = null;
        if (getHosts() != null) {
            hostsCopy = new ClientHostDescriptor[getHosts().length];
            System.arraycopy(getHosts(), 0, hostsCopy, 0, getHosts().length);
        }

        Datasrc datasource = null;
        if (getDatasource() != null) {
            // The data source is rebuilt from its index and class so the copy does not share the
            // instance.
            datasource = new Datasrc(getDatasource().getIndex(), getDatasource().getDsClass());
        }

        MetricDimension[] fieldsCopy = null;
        if (getFields() != null) {
            fieldsCopy = new MetricDimension[getFields().length];
            System.arraycopy(getFields(), 0, fieldsCopy, 0, getFields().length);
        }

        // The remaining values, including the variables map, are passed as they are and shared
        // with this section.
        return new BasicQuerySection(getName(), this.query, this.valueType, getTable(), agentsCopy, getIfIndex(),
                hostsCopy, datasource, getService(), fieldsCopy, getFilter(), getTimePeriod(), getCustomTimePeriod(),
                getSort(), getRowCount(), getResultType(), this.resolveAddrs, getFormat(), getVariables(), getScript());
    }

    /**
     * get the chart of this query section
     * @return ReportType to use in this query section
     */
    public ReportType getQuery() {
        return query;
    }

    /**
     * get the value type of this section
     * @return Metric enum of this section
     */
    public Metric getValueType() {
        return valueType;
    }

    /**
     * returns true if addresses should be resolved to host names
     * when building this query section
     * @return boolean
     */
    public boolean isResolveAddrs() {
        return resolveAddrs;
    }

    /**
     * Ignores this instance's state; it builds a fresh section from the element.
     */
    @Override
    public ReportSection parse(Element element, Namespace nameSpace) throws IllegalNodeException {
        return new BasicQuerySection(element, nameSpace);
    }

    @Override
    public String name() {
        return BASIC_QUERY_SECTION;
    }
}
