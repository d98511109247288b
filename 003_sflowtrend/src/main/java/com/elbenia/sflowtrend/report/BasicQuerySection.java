/*
 * Defines a report section whose query is chosen from a fixed set of report types plus a value
 * unit, rather than written out in full. The parent query section does the actual querying; this
 * class only records the report type, the measured value and whether item names are resolved.
 * Instances come from four paths: the public constructor, which derives the table and filter from
 * the report type; the JSON creator; an XML element passed through createSection; and copy. The
 * XML path translates the textual units into a value field through a shared static lookup table.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.database.FieldKey;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.Protocol;
import com.elbenia.sflowtrend.database.AbstractFilter;
import com.elbenia.sflowtrend.database.ReportType;
import com.elbenia.sflowtrend.database.TimeSpans;
import com.elbenia.sflowtrend.database.NumericField;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.agent.AgentAddress;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A {@link Section} of a report document that executes a customizable
 * query constructor generating charts of time-series data.
 *
 */
public class BasicQuerySection extends AdvancedQuerySection
{
	private static final String QUERY_KEY = "query";
	private static final String VALUE_TYPE_KEY = "valueType";
	private static final String RESOLVE_ADDRS_KEY = "resolveAddrs";

	private static final String SECTION_NAME = "BasicQuerySection";

	private static final String CHART_KEY = "chart";
	private static final String UNITS_KEY = "units";
	private static final String RESOLVE_ADDRS_TAG = "resolveAddrs";

	/**
	 * Maps the unit text of an XML section definition to the value field that is queried. Several
	 * units share one field: "packets" and "frames" both give frames; "bytesTotal" gives bytes;
	 * "pages", "events" and "count" give count; "cpuUtil" gives utilization. Filled once in the
	 * static block and only read after that.
	 */
	private static final Map<String, FieldKey> valueTypesByUnit =
			new HashMap<String, FieldKey>();

	static {
		valueTypesByUnit.put("frames", FieldKey.frames);
		valueTypesByUnit.put("packets", FieldKey.frames);
		valueTypesByUnit.put("bits", FieldKey.bits);
		valueTypesByUnit.put("utilization", FieldKey.utilization);
		valueTypesByUnit.put("bytes", FieldKey.bytes);
		valueTypesByUnit.put("bytesTotal", FieldKey.bytes);
		valueTypesByUnit.put("count", FieldKey.count);
		valueTypesByUnit.put("airUtil", FieldKey.airUtilization);
		valueTypesByUnit.put("pages", FieldKey.count);
		valueTypesByUnit.put("operations", FieldKey.operations);
		valueTypesByUnit.put("duration", FieldKey.duration);
		valueTypesByUnit.put("events", FieldKey.count);
        valueTypesByUnit.put("cpuUtil", FieldKey.utilization);
	}

	/**
	 * The JSON property names reuse the constants also read by the JSON creator, so a serialized
	 * section reloads under the same keys.
	 */
	@JsonProperty(value=QUERY_KEY)
	private ReportType query;
	@JsonProperty(value=VALUE_TYPE_KEY)
	private FieldKey valueType;
	@JsonProperty(value=RESOLVE_ADDRS_KEY)
	private boolean resolveAddrs;

	BasicQuerySection() {}
	
	/**
	 * Instantiate a {@code BasicQuerySection}.
	 * @see AdvancedQuerySection
	 * @param query The report source class of this {@code BasicQuerySection}.
	 * @param valueType The {@link FieldKey} value component of this {@code BasicQuerySection}.
	 * @param resolveAddress {@code true} if the names of measurement items (e.g.,
	 *     network nodes, VLANs, etc) should be displayed as name-resolved as possible.
	 */
	public BasicQuerySection(String name, ReportType query, FieldKey valueType,
			AgentAddress[] agents,
		    Long ifIndex,
		    AgentRecord[] hosts,
		    Address address,
		    Protocol protocol,
		    Localizable[] fields,
		    String filter,
		    TimeSpans.TimeUnit timeSpan,
		    TimePeriod customTimePeriod,
		    NumericField sort,
		    int n, ResultType resultType, boolean resolveAddress, String format)
	{
		// the filter is prefixed with the query's own filter expression
		super(name, ReportDbTable.forDataSource(query.getCategory()), agents, ifIndex,
				hosts, address, protocol, fields, AbstractFilter.prefixWithFilter(query, filter),
				timeSpan, customTimePeriod, sort, n, resultType, format);
		// query must be non-null here, since the super call above already reads its category to
		// pick the table.
		this.query = query;
		this.valueType = valueType;
		this.resolveAddrs = resolveAddress;
	}

	/**
	 * Used when reloading from JSON. The table, filter, variables and script are taken as stored,
	 * so the report type's filter prefix is not applied a second time.
	 */
	@JsonCreator
	private BasicQuerySection(@JsonProperty(value="name") String name,
			@JsonProperty(value=QUERY_KEY) ReportType chart,
			@JsonProperty(value=VALUE_TYPE_KEY) FieldKey valueType,
			@JsonProperty(value="table") ReportDbTable table,
			@JsonProperty(value="agent") AgentAddress[] agent,
			@JsonProperty(value="ifIndex") Long ifIndex,
			@JsonProperty(value="host") AgentRecord[] host,
			@JsonProperty(value="datasource") Address dataSource,
			@JsonProperty(value="service") Protocol service,
			@JsonProperty(value="fields") Localizable[] fields,
			@JsonProperty(value="filter") String filter,
			@JsonProperty(value="timePeriod") TimeSpans.TimeUnit timeSpan,
			@JsonProperty(value="customTimePeriod") TimePeriod customTimePeriod,
			@JsonProperty(value="sort") NumericField sort,
			@JsonProperty(value="n") int n,
			@JsonProperty(value="resultType") ResultType resultType,
			@JsonProperty(value=RESOLVE_ADDRS_KEY) boolean resolveAddrs,
			@JsonProperty(value="format") String format,
			@JsonProperty(value="variables")
	        Map<String, String> variables,
			@JsonProperty(value="script") String script)
	{
		super(name, table, agent, ifIndex, host, dataSource, service, fields, filter,
				timeSpan, customTimePeriod, sort, n, resultType, format, variables, script);
		this.query = chart;
		this.valueType = valueType;
		this.resolveAddrs = resolveAddrs;
	}

	/**
	 * Builds a section from its XML form. The chart element names the report type and the units
	 * element picks the value field. A malformed definition is always reported as
	 * IllegalNodeException.
	 */
	private BasicQuerySection(Element root, Namespace namespace)
		    throws IllegalNodeException
	{
		super(SECTION_NAME, root, namespace);
		String chartName = root.getChildText(CHART_KEY, namespace);
		String units = root.getChildText(UNITS_KEY, namespace);
		String resolveAddrs = root.getChildText(RESOLVE_ADDRS_TAG, namespace);

		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException when the chart element is absent; the catches below turn each
			// into its own message.
			query = ReportType.valueOf(chartName);
			// A utilization chart always measures utilization, so its units element is ignored and
			// may be missing.
			if (query == ReportType.utilization) {
				valueType = FieldKey.utilization;
			} else {
				// A missing or unlisted units text yields null here. For example, units "packets"
				// gives frames, while "kbps" gives null and is rejected.
				valueType = valueTypesByUnit.get(units);
				if (valueType == null) {
					throw new IllegalNodeException(SECTION_NAME, "BasicQuerySection", root.getQualifiedName(),
                        "illegal value type: " + units);
				}
			}
			// An absent resolveAddrs element means names are resolved; otherwise any text other
			// than "true" (case-insensitive) turns resolution off.
			this.resolveAddrs = (resolveAddrs != null)? Boolean.parseBoolean(resolveAddrs) : true;
		} catch (IllegalArgumentException iaE) {
			throw new IllegalNodeException(SECTION_NAME, "BasicQuerySection", root.getQualifiedName(),
                    "illegal query definition: " + chartName);
		} catch (NullPointerException npE) {
			throw new IllegalNodeException(SECTION_NAME, "BasicQuerySection", root.getQualifiedName(),
                    "chart definition not found");
		}
	}

	/**
	 * Builds an independent section from the current state. Arrays are copied into new arrays, but
	 * their elements are shared with this section. The data source address is rebuilt from its
	 * agent and index.
	 */
	@Override
	public BasicQuerySection copy()
	{
		AgentAddress[] ag0 = getAgents(), ag1 = null;
		if (ag0 != null) {
			ag1 = new AgentAddress[ag0.length];
			System.arraycopy(ag0, 0, ag1, 0, ag0.length);
		}
		AgentRecord[] hs0 = getHosts(), hs1 = null;
		if (hs0 != null) {
			hs1 = new AgentRecord[hs0.length];
			System.arraycopy(hs0, 0, hs1, 0, hs0.length);
		}
		Address ds0 = getDatasource(), ds1 = null;
		if (ds0 != null) {
			ds1 = new Address(ds0.getAgent(), ds0.getIndex());
		}
		Localizable[] f0 = getFields(), f1 = null;
		if (f0 != null) {
			f1 = new Localizable[f0.length];
			System.arraycopy(f0, 0, f1, 0, f0.length);
		}
		// Goes through the JSON creator so that the existing table and filter are kept as they
		// are, rather than derived again.
		return new BasicQuerySection(getName(), query, valueType, getTable(),
				ag1, getIfIndex(), hs1, ds1, getService(), f1, getFilter(), getTimePeriod(), getCustomTimePeriod(),
				getSort(), getLimit(), getResultType(), resolveAddrs, getFormat(),
			    getVariables(), getScript());
	}

	public ReportType getQuery()
	{
		return query;
	}

	public FieldKey getValueType()
	{
		return valueType;
	}

	public boolean isResolveAddrs()
	{
		return resolveAddrs;
	}

	/**
	 * Ignores this instance's own fields and builds a fresh section from the given element.
	 */
	@Override
	public Section createSection(Element root, Namespace namespace)
		    throws IllegalNodeException
	{
		return new BasicQuerySection(root, namespace);
	}

	@Override
	public String getSectionType()
	{
		return SECTION_NAME;
	}
}
