/*
 * Builds a report section that runs a query from structured settings: table, agents, interface,
 * hosts, datasource, service, fields, time period, sort, limit, filter and output format. The
 * public constructor turns these settings into a map of string variables and passes it, with a
 * script loaded once from the classpath, to QuerySection. The JSON creator instead takes the
 * variables and script exactly as stored, and copy() uses the same path. The XML constructor lets
 * the superclass read the variables and script from the node, then parses the settings from its
 * child elements.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.core.XmlUtil;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.agent.AgentAddress;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.Protocol;
import com.elbenia.sflowtrend.filter.AbstractFilter;
import com.elbenia.sflowtrend.filter.QueryException2;
import com.elbenia.sflowtrend.filter.TimeSpans;
import com.elbenia.sflowtrend.database.filter.fields.ComputedField2;
import com.elbenia.sflowtrend.database.filter.fields.DataField;
import com.elbenia.sflowtrend.database.filter.fields.FormatTimeField;
import com.elbenia.sflowtrend.database.filter.fields.NumericField;
import com.elbenia.sflowtrend.database.filter.fields.TimestampField;
import com.elbenia.sflowtrend.database.FunctionExpression;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AdvancedQuerySection extends QuerySection {

    /**
     * These two fields are offered to resultType.selectSeries in the XML constructor; whatever
     * that call returns is put in front of the parsed fields.
     */
    private static final DataField TIMESTAMP_FIELD = new TimestampField(
            LocalisedString.of(FunctionExpression.FUNCTIONS, "timestamp"), FunctionExpression.time);
    private static final DataField FORMAT_TIME_FIELD = new FormatTimeField(
            LocalisedString.of(FunctionExpression.FUNCTIONS, "formatTime"), FunctionExpression.time);
    
    /**
     * Most of these keys serve twice: as JSON property names on the fields below and as child
     * element names read by the XML constructor.
     */
    protected static final String TABLE_KEY = "table";
    protected static final String AGENT_KEY = "agent";
    protected static final String IF_INDEX_KEY = "ifIndex";
    protected static final String HOST_KEY = "host";
    protected static final String DATASOURCE_KEY = "datasource";
    protected static final String SERVICE_KEY = "service";
    protected static final String RESULT_TYPE_KEY = "resultType";
    protected static final String TIME_PERIOD_KEY = "timePeriod";
    protected static final String CUSTOM_TIME_PERIOD_KEY = "customTimePeriod";
    protected static final String FIELDS_KEY = "fields";
    protected static final String SORT_KEY = "sort";
    protected static final String LIMIT_KEY = "n";
    protected static final String FILTER_KEY = "filter";
    protected static final String FORMAT_KEY = "format";
    
    private static final String SECTION_NAME = "AdvancedQuerySection";
    
    private static final String TIME_MODE_KEY = "timeMode";

    private static final String AGENT_PARAM_KEY = "agent";
    private static final String IF_INDEX_PARAM_KEY = "ifIndex";
    private static final String LIMIT_PARAM_KEY = "n";
    private static final String FILTER_PARAM_KEY = "filter";
    
    private static final String STANDARD_REPORT_SCRIPT_PATH = "/resources/standardReport.js";
    
    /**
     * Script cache: null means not loaded yet; a failed load stores "", which is not null, so the
     * load is never retried.
     */
    private static String standardReportScript = null;
    
    /**
     * Loads the script on the first call and returns the cached text afterwards. Each line is
     * appended with '\n', so a non-empty result always ends in a newline and any \r\n endings
     * become \n. The reader uses the platform default charset because no charset is given.
     */
    public static String getStandardReportScript() {
        if (standardReportScript == null) {
            InputStream inStream = AdvancedQuerySection.class.getResourceAsStream(STANDARD_REPORT_SCRIPT_PATH);
            if (inStream == null) {
                Debugger.reportInternalErrorMessage("AdvancedQuerySection.getStandardReportScript",
                                                    "could not read report script " + STANDARD_REPORT_SCRIPT_PATH);
                // A missing resource is reported and cached as "", so sections built afterwards
                // get an empty script rather than an error.
                standardReportScript = "";
            }
            else {
                // Try-with-resources closes the reader, and with it the resource stream, on both
                // success and IOException.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {
                    StringBuilder scriptTxt = new StringBuilder();
                    String line;
                    do {
                        line = reader.readLine();
                        if (line != null)
                            scriptTxt.append(line).append('\n');
                    } while (line != null);
                    standardReportScript = scriptTxt.toString();
                } catch (IOException ex) {
                    Debugger.reportInternalError("AdvancedQuerySection.getStandardReportScript", ex);
                    standardReportScript = "";
                }
            }
        }
        
        return standardReportScript;
    }
    
    /**
     * Keys of the variable map given to the script; every value is a string, and flags are encoded
     * as "true" for set and "" for unset.
     */
    private static final String TABLE_VAR_KEY = "table";
    private static final String VIEW_KEY = "view";
    private static final String SELECT_KEY = "select";
    private static final String FILTER_VAR_KEY = "filter";
    private static final String PERIOD_KEY = "period";
    private static final String INTERVAL_KEY = "interval";
    private static final String SORT_VAR_KEY = "sort";
    private static final String DESCENDING_KEY = "descending";
    private static final String SORT_PER_INTERVAL_KEY = "sortPerInterval";
    private static final String LIMIT_VAR_KEY = "n";
    private static final String CHART_KEY = "chart";
    private static final String TIME_CHART_KEY = "timeChart";
    private static final String SERIES_KEY = "series";
    private static final String SERIES_FORMAT_KEY = "seriesFormat";
    private static final String CATEGORIES_KEY = "categories";
    private static final String CATEGORIES_FORMAT_KEY = "categoriesFormat";
    private static final String VALUES_KEY = "values";

    /**
     * The table picks the view: hostCounters gives a hosts view, counters and flows give an
     * agent/interface view, and serviceCounters and services give a datasource view, or else a
     * service view. If both datasource and service are null, no view entry is added. Any other
     * table throws. table and resultType must be non-null, and customTimePeriod must be non-null
     * whenever timePeriod is null.
     */
    private static Map<String, String> buildScriptVariables(ReportDbTable table, AgentAddress[] agents, Long ifIndex, AgentRecord[] hosts,
                                                                    Address datasource, Protocol service, Localizable[] fields, String filter,
                                                                    TimeSpans.TimeUnit2 timePeriod, TimePeriod customTimePeriod,
                                                                    NumericField sort, int limit, ResultType resultType, String format)
                throws IllegalArgumentException {
        Map<String, String> vars = new HashMap<>();
        // table is dereferenced here before it is checked, so a null table fails at this line and
        // not in the table checks below.
        vars.put(TABLE_VAR_KEY, table.getTableName());
        
        if (table == ReportDbTable.hostCounters) {
            vars.put(VIEW_KEY, buildHostsView(hosts));
        }
        else if (table != ReportDbTable.counters && table != ReportDbTable.flows) {
            if (table != ReportDbTable.serviceCounters && table != ReportDbTable.services)
                throw new IllegalArgumentException("AdvancedQuerySection.getScriptVars: unknown database table: " + table);
            if (datasource != null)
                vars.put(VIEW_KEY, buildDatasourceView(agents, datasource));
            else if (service != null)
                vars.put(VIEW_KEY, buildServiceView(agents, service));
        }
        else {
            vars.put(VIEW_KEY, buildCountersView(agents, ifIndex));
        }
        
        vars.put(SELECT_KEY, ResultType.formatSelect(fields));
        vars.put(FILTER_VAR_KEY, AbstractFilter.toScriptFilter(filter));
        
        // A preset period is written as its enum constant name; otherwise the custom period
        // supplies its own period string.
        if (timePeriod != null)
            vars.put(PERIOD_KEY, timePeriod.name());
        else
            vars.put(PERIOD_KEY, customTimePeriod.getPeriod());
        
        // -1 means no interval (results are not time based)
        int interval = -1;
        // Only time-series result types get a real interval, taken from whichever period is set;
        // for example a non-time-series type always writes "-1".
        if (resultType.isTimeSeries()) {
            if (timePeriod != null)
                interval = timePeriod.getInterval();
            else
                interval = customTimePeriod.getInterval();
        }
        vars.put(INTERVAL_KEY, String.valueOf(interval));
        
        // The sort is passed by its label in the JVM default locale, not by an identifier, and is
        // "" when no sort is set.
        vars.put(SORT_VAR_KEY, sort == null ? "" : sort.getLabel(Locale.getDefault()));
        // Descending order and the empty sort-per-interval flag are fixed here; no constructor
        // argument changes them.
        vars.put(DESCENDING_KEY, "true");
        vars.put(SORT_PER_INTERVAL_KEY, "");
        vars.put(LIMIT_VAR_KEY, String.valueOf(limit));
        vars.put(CHART_KEY, resultType.getChartType());
        vars.put(TIME_CHART_KEY, resultType.isTimeSeries() ? "true" : "");
        vars.put(CATEGORIES_KEY, resultType.getCategories(fields));
        // One format string serves both categories and series; the XML constructor reads it back
        // from categoriesFormat first, then seriesFormat.
        vars.put(CATEGORIES_FORMAT_KEY, format);
        vars.put(SERIES_KEY, resultType.getSeries(fields));
        vars.put(SERIES_FORMAT_KEY, format);
        vars.put(VALUES_KEY, ResultType.getValues(fields));
        
        return vars;
    }
    
    /**
     * Joins the agents' string forms with commas and adds ">ifIndex" only when there is exactly
     * one agent. For example, one agent A with ifIndex 3 gives "A>3", while agents A and B give
     * "A,B" and the ifIndex is dropped. Null or empty agents give "".
     */
    private static String buildCountersView(AgentAddress[] agents, Long ifIndex) {
        StringBuilder b = new StringBuilder();
        
        if (agents != null) {
            boolean first = true;
            for (AgentAddress a : agents) {
                if (first)
                    first = false;
                else
                    b.append(",");
                b.append(a);
            }
            
            if (agents.length == 1 && ifIndex != null) {
                b.append('>').append(String.valueOf(ifIndex));
            }
        }
        
        return b.toString();
    }
    
    /**
     * Same shape as the counters view, except that the datasource writes itself after the '>'
     * through appendTo. A datasource is kept only when exactly one agent is given.
     */
    private static String buildDatasourceView(AgentAddress[] agents, Address datasource) {
        StringBuilder builder = new StringBuilder();
        if (agents != null) {
            boolean first = true;
            for (AgentAddress a : agents) {
                if (first)
                    first = false;
                else
                    builder.append(",");
                builder.append(a);
            }
            
            if (agents.length == 1 && datasource != null) {
                builder.append('>');
                datasource.appendTo(builder);
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Wraps the host entries in "hosts(...)"; null or empty hosts give "hosts()". A record that
     * has a host name or an address gives its UUID when isUuidOnly is true. Otherwise it gives
     * formatName(true) for the name and/or formatName(false) for the address, joined by a comma,
     * so one record can add two comma-separated entries.
     */
    private static String buildHostsView(AgentRecord[] hosts) {
        StringBuilder b = new StringBuilder();
        
        b.append("hosts(");
        
        if (hosts != null) {
            boolean first = true;
            for (AgentRecord r : hosts) {
                if (first)
                    first = false;
                else
                    b.append(",");
                
                if (r.hasHostName() || r.hasAddress()) {
                    if (r.isUuidOnly())
                        b.append(r.getUuid().toString());
                    else {
                        boolean needComma = false;
                        if (r.hasHostName()) {
                            needComma = true;
                            b.append(r.formatName(true));
                        }
                        if (r.hasAddress()) {
                            if (needComma)
                                b.append(',');
                            b.append(r.formatName(false));
                        }
                    }
                }
                else {
                    // A record with neither a name nor an address falls back to its UUID, or to
                    // its host name when there is no UUID.
                    UUID uuid = r.getUuid();
                    if (uuid == null || uuid.toString().length() == 0)
                        b.append(r.getHostName());
                    else
                        b.append(uuid.toString());
                }
            }
        }
        
        b.append(")");
        
        return b.toString();
    }
    
    /**
     * Produces "service(NAME" and, when agents is non-null, a comma followed by the comma-joined
     * agents, then ")". service must be non-null; the caller only calls this after checking that.
     */
    private static String buildServiceView(AgentAddress[] agents, Protocol service) {
        StringBuilder b = new StringBuilder("service(");
        b.append(service.name());

        if (agents != null) {
            b.append(',');
            boolean first = true;
            for (AgentAddress a : agents) {
                if (first)
                    first = false;
                else
                    b.append(",");
                b.append(a); 
            }
        }
        b.append(')');
        
        return b.toString();
    }
    
    /**
     * The settings are kept next to the generated variables so the getters, JSON output and copy()
     * can work from them. Nothing re-checks that the settings and the variables still agree.
     */
    @JsonProperty(TABLE_KEY)
    private ReportDbTable table;
    @JsonProperty(AGENT_KEY)
    private AgentAddress[] agents;
    @JsonProperty(IF_INDEX_KEY)
    private Long ifIndex;
    @JsonProperty(HOST_KEY)
    private AgentRecord[] hosts;
    @JsonProperty(DATASOURCE_KEY)
    private Address datasource;
    @JsonProperty(SERVICE_KEY)
    private Protocol service;
    @JsonProperty(RESULT_TYPE_KEY)
    private ResultType resultType;
    @JsonProperty(TIME_PERIOD_KEY)
    private TimeSpans.TimeUnit2 timePeriod;
    @JsonProperty(CUSTOM_TIME_PERIOD_KEY)
    private TimePeriod customTimePeriod;
    @JsonProperty(FIELDS_KEY)
    private Localizable[] fields;
    @JsonProperty(SORT_KEY)
    private NumericField sort;
    @JsonProperty(LIMIT_KEY)
    private int limit;
    @JsonProperty(FILTER_KEY)
    private String filter;
    @JsonProperty(FORMAT_KEY)
    private String format;
    
    // Prototype instance for the section registry
    AdvancedQuerySection() { }
    
    /**
     * The variables and the script are computed inside the super(...) call, before any field is
     * set; an unsupported table throws IllegalArgumentException from here.
     */
    public AdvancedQuerySection(String name, ReportDbTable table, AgentAddress[] agents, Long ifIndex, AgentRecord[] hosts,
                                Address datasource, Protocol service, Localizable[] fields,
                                String filter, TimeSpans.TimeUnit2 timePeriod, TimePeriod customTimePeriod,
                                NumericField sort, int limit, ResultType resultType, String format) {
        super(name, buildScriptVariables(table, agents, ifIndex, hosts, datasource, service, fields,
                                         filter, timePeriod, customTimePeriod, sort, limit, resultType, format), getStandardReportScript());

        this.table = table;
        this.agents = agents;
        this.ifIndex = ifIndex;
        this.hosts = hosts;
        this.datasource = datasource;
        this.service = service;
        this.fields = fields;
        this.filter = filter;
        this.timePeriod = timePeriod;
        this.customTimePeriod = customTimePeriod;
        this.sort = sort;
        this.limit = limit;
        this.resultType = resultType;
        this.format = format;
    }

    /**
     * Takes the variables and script exactly as given and does not rebuild them from the settings,
     * so JSON input that changes a setting leaves the query script unchanged.
     */
    @JsonCreator
    protected AdvancedQuerySection(@JsonProperty(NAME_KEY) String name,
                                   @JsonProperty(TABLE_KEY) ReportDbTable table, @JsonProperty(AGENT_KEY) AgentAddress[] agents,
                                   @JsonProperty(IF_INDEX_KEY) Long ifIndex, @JsonProperty(HOST_KEY) AgentRecord[] hosts,
                                   @JsonProperty(DATASOURCE_KEY) Address datasource, @JsonProperty(SERVICE_KEY) Protocol service,
                                   @JsonProperty(FIELDS_KEY) Localizable[] fields, @JsonProperty(FILTER_KEY) String filter,
                                   @JsonProperty(TIME_PERIOD_KEY) TimeSpans.TimeUnit2 timePeriod, @JsonProperty(CUSTOM_TIME_PERIOD_KEY) TimePeriod customTimePeriod,
                                   @JsonProperty(SORT_KEY) NumericField sort, @JsonProperty(LIMIT_KEY) int limit,
                                   @JsonProperty(RESULT_TYPE_KEY) ResultType resultType, @JsonProperty(FORMAT_KEY) String format,
                                   @JsonProperty("variables") Map<String, String> variables, @JsonProperty("script") String script) {
        super(name, variables, script);
        this.table = table;
        this.agents = agents;
        this.ifIndex = ifIndex;
        this.hosts = hosts;
        this.datasource = datasource;
        this.service = service;
        this.fields = fields;
        this.filter = filter;
        this.timePeriod = timePeriod;
        this.customTimePeriod = customTimePeriod;
        this.sort = sort;
        this.limit = limit;
        this.resultType = resultType;
        this.format = format;
    }
    
    /**
     * The superclass reads the variables and script first, so format can come from the variables
     * before the child elements are parsed. The parse exceptions listed in the catch clauses are
     * turned into IllegalNodeException.
     */
    protected AdvancedQuerySection(String name, Element node, Namespace namespace) throws IllegalNodeException {
        super(name, node, namespace);

        this.format = getVariables().get(CATEGORIES_FORMAT_KEY);
        if (this.format == null)
            this.format = getVariables().get(SERIES_FORMAT_KEY);

        try {
            // An unknown table name makes valueOf throw IllegalArgumentException, which the catch
            // below wraps.
            this.table = ReportDbTable.valueOf(node.getChildText(TABLE_KEY, namespace));
            
            final List<String> agentStrings = XmlUtil.getChildTexts(node, AGENT_KEY, namespace);
            // With no agent children this is an empty array, not null, so the counters view
            // becomes "".
            this.agents = new AgentAddress[agentStrings.size()];
            int j = 0;
            for (String s : agentStrings)
                this.agents[j++] = AgentAddress.fromString(s);
            
            final String ifIndexString = node.getChildText(IF_INDEX_KEY, namespace);
            if (ifIndexString != null)
                this.ifIndex = Long.valueOf(ifIndexString);
            
            final List<?> hostXmls = node.getChildren("ClientHostDescriptor", namespace);
            // hosts stays null when there are no ClientHostDescriptor children.
            if (hostXmls.size() != 0) {
                this.hosts = new AgentRecord[hostXmls.size()];
                j = 0;
                for (Object o : hostXmls) {
                    this.hosts[j++] = new AgentRecord((Element)o, namespace);
                }
            }
            
            Element ds = node.getChild("Datasrc", namespace);
            if (ds != null)
                datasource = new Address(ds, namespace);
            
            final String serviceString = node.getChildText(SERVICE_KEY, namespace);
            if (serviceString != null)
                this.service = Protocol.valueOf(serviceString);
            
            this.resultType = ResultType.valueOf(node.getChildText(RESULT_TYPE_KEY, namespace));

            final String timeMode = node.getChildText(TIME_MODE_KEY, namespace);
            // A missing timeMode is treated as "custom", so the node must then carry a TimePeriod
            // child; any other value must match a TimeUnit2 constant name.
            if (timeMode == null || timeMode.equals("custom"))
                this.customTimePeriod = new TimePeriod(node.getChild("TimePeriod", namespace), namespace);
            else
                this.timePeriod = TimeSpans.TimeUnit2.valueOf(timeMode);
            
            Element fieldsElm = node.getChild(FIELDS_KEY, namespace);
            // The fields element is required, although it may be empty.
            if (fieldsElm == null)
                throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, node.getQualifiedName(), "No fields element found");

            final List<?> fieldXmls = fieldsElm.getChildren();
            this.fields = new Localizable[fieldXmls.size()];
            j = 0;
            for (Object o : fieldXmls) {
                this.fields[j++] = ComputedField2.parseField((Element)o, namespace);
            }
            
            // For a non-empty field list, any series fields that the result type selects are
            // placed in front of the parsed fields. The list returned by selectSeries must
            // therefore accept addAll.
            if (this.fields.length > 0) {
                List<Localizable> seriesFields = resultType.selectSeries(TIMESTAMP_FIELD, FORMAT_TIME_FIELD);
                if (!seriesFields.isEmpty()) {
                    seriesFields.addAll(Arrays.asList(fields));
                    this.fields = seriesFields.toArray(new Localizable[seriesFields.size()]);
                }
            }
            
            final String sortString = node.getChildText(SORT_KEY, namespace);
            if (sortString != null) {
                Localizable fld = TimeSpans.parseField(sortString);
                // The sort must parse to a NumericField; any other field kind is rejected with
                // IllegalNodeException.
                if (!(fld instanceof NumericField)) {
                    throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, node.getQualifiedName(),
                                                   "Sort field is not a VlaueFieldOrFn");
                }
                this.sort = (NumericField)fld;
            }
            
            // The limit element is required: a missing or non-numeric value makes parseInt throw
            // NumberFormatException, which is wrapped below.
            this.limit = Integer.parseInt(node.getChildText(LIMIT_KEY, namespace));
            
            this.filter = node.getChildText(FILTER_KEY, namespace);
            // A missing filter becomes "" before normalization, so the filter field is never null
            // after XML parsing.
            if (this.filter == null)
                this.filter = "";
            this.filter = AbstractFilter.normalizeQuery(this.filter);

        } catch (NumberFormatException ex) {
            // All four exception types are wrapped the same way, with the exception's text
            // appended to the message.
            throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, node.getQualifiedName(), "Exception parsing section: " + ex);
        } catch (IllegalArgumentException ex) {
            throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, node.getQualifiedName(), "Exception parsing section: " + ex);
        } catch (UnknownHostException ex) {
            throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, node.getQualifiedName(), "Exception parsing section: " + ex);
        } catch (QueryException2 ex) {
            throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, node.getQualifiedName(), "Exception parsing section: " + ex);
        }
    }

    @Override
    public Section createSection(Element xml, Namespace namespace) throws IllegalNodeException {
        return new AdvancedQuerySection(SECTION_NAME, xml, namespace);
    }

    @Override
    public AdvancedQuerySection copy() {
        AgentAddress[] agentsCopy = null;
        if (agents != null) {
            agentsCopy = new AgentAddress[agents.length];
            System.arraycopy(agents, 0, agentsCopy, 0, agents.length);
        }
        
        AgentRecord[] hostsCopy = null;
        if (hosts != null) {
            hostsCopy = new AgentRecord[hosts.length];
            System.arraycopy(hosts, 0, hostsCopy, 0, hosts.length);
        }
        
        Localizable[] fieldsCopy = null;
        if (fields != null) {
            fieldsCopy = new Localizable[fields.length];
            System.arraycopy(fields, 0, fieldsCopy, 0, fields.length);
        }

        Address dsCopy = null;
        if (datasource != null)
            dsCopy = new Address(datasource.getAddress(), datasource.getMask());

        return new AdvancedQuerySection(getName2(), table, agentsCopy, ifIndex, hostsCopy, dsCopy, service, fieldsCopy,
                                        filter, timePeriod, customTimePeriod,
                                        sort, limit, resultType, format, getVariables(), getScript());
    }

    public final ReportDbTable getTable() {
        return this.table;
    }

    /**
     * Returns the internal array, so writing into it changes this section's stored agents.
     */
    public final AgentAddress[] getAgents() {
        return this.agents;
    }

    public final Long getIfIndex() {
        return this.ifIndex;
    }

    public final AgentRecord[] getHosts() {
        return this.hosts;
    }

    public final Address getDatasource() {
        return this.datasource;
    }

    public final Protocol getService() {
        return this.service;
    }

    public final ResultType getResultType() {
        return this.resultType;
    }

    public final String getFormat() {
        return format;
    }
    
    public final TimeSpans.TimeUnit2 getTimePeriod() {
        return this.timePeriod;
    }
    
    public final TimePeriod getCustomTimePeriod() {
        return this.customTimePeriod;
    }
    
    public final Localizable[] getFields() {
        return this.fields;
    }
    
    public final NumericField getSort() {
        return this.sort;
    }
    
    public final int getLimit() {
        return this.limit;
    }

    public final String getFilter() {
        return this.filter;
    }

    @Override
    public String getSectionType() {
        return SECTION_NAME;
    }
}
