/*
 * Holds the settings of one advanced query report section: the stats table, agents, interface
 * index, hosts, datasource, service, fields, time period, sort, row count, filter and output
 * format. Jackson builds it through the annotated constructor, and XML builds it through parse,
 * which calls the protected XML constructor. Both paths pass the name, variables and script to
 * ScriptedQuerySection. The XML path turns number, argument, host and query parse failures into
 * IllegalNodeException. The standard report script is read once from the classpath and kept in a
 * static cache shared by all instances.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.query2.ReportFields.TimePeriod;
import com.elbenia.sflowtrend.database.query.function.AbstractFunction;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FormatTimeFunction;
import com.elbenia.sflowtrend.database.query.function.TimestampFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AdvancedQuerySection extends ScriptedQuerySection {

	/**
	 * Time functions shared by every instance; the XML constructor passes them to
	 * resultType.buildSeries, and whatever series that returns is placed ahead of the parsed
	 * fields.
	 */
	private static final AbstractTimeFunction
	TIMESTAMP_FUNCTION = new TimestampFunction(
		LocalisedString.create(TimeField.labels, "timestamp"),
		TimeField.time),
	FORMAT_TIME_FUNCTION = new FormatTimeFunction(
		LocalisedString.create(TimeField.labels, "formatTime"),
		TimeField.time);
	
	/**
	 * These names serve as JSON property names, and table, service, resultType, fields and sort
	 * also serve as XML child element names, so renaming one changes both formats.
	 */
	protected static final String
	tableKey = "table",
	agentKey = "agent",
	ifIndexKey = "ifIndex",
	hostKey = "host",
	datasourceKey = "datasource",
	serviceKey = "service",
	resultTypeKey = "resultType",
	timePeriodKey = "timePeriod",
	customTimePeriodKey = "customTimePeriod",
	fieldsKey = "fields",
	allowNullKeysKey = "allowNullKeys",
	sortKey = "sort",
	rowCountKey = "n",
	filterKey = "filter",
	formatKey = "format";
	
	/**
	 * sectionName is what name() returns, the name parse gives new sections, and the first
	 * argument of every IllegalNodeException raised here.
	 */
	private static final String
	sectionName = "AdvancedQuerySection",
	
	timeModeKey = "timeMode",
	agentTag = "agent",
	ifIndexTag = "ifIndex",
	rowCountTag = "n",
	filterTag = "filter",
	
	seriesFormatKey = "seriesFormat",
	categoriesFormatKey = "categoriesFormat",
	
	reportScriptPath = "/resources/standardReport.js";
	
	/**
	 * Null means not yet loaded; after a failed load it holds an empty string, so a failure is not
	 * retried.
	 */
	private static String standardReportScript = null;
	
	/**
	 * Load the standard report script from resources/standardReport.js in the classpath.
	 */
	public static String loadStandardReportScript() {
		// Both failure branches store an empty string rather than null, so this block runs at most
		// once per class load and later calls return the cached text.
		if (standardReportScript == null) {
			// cache the results of loading the script
			final InputStream scriptIn = AdvancedQuerySection.class.getResourceAsStream(reportScriptPath);
			// getResourceAsStream returns null when the resource is not on the classpath.
			if (scriptIn == null) {
				Debugger.reportInternalErrorText(
					"AdvancedQuerySection.getStandardReportScript",
					"could not read report script "+ reportScriptPath);
				standardReportScript = "";
			} else {
				// Try-with-resources closes the reader and the underlying resource stream;
				// InputStreamReader without a charset decodes with the platform default.
				try (final BufferedReader reader = new BufferedReader(new InputStreamReader(scriptIn))) {
					final StringBuilder builder = new StringBuilder();
					String line;
					// readLine strips line terminators, so each line gets '\n' appended; a file
					// holding "a\r\nb" is cached as "a\nb\n", with a trailing newline even when
					// the file lacks one.
					do {
						line = reader.readLine();
						if (line != null) builder.append(line).append('\n');
					} while (line != null);
					standardReportScript = builder.toString();
				} catch (IOException e) {
					Debugger.reportInternalError("AdvancedQuerySection.getStandardReportScript", e);
					standardReportScript = "";
				}
			}
		}
		return standardReportScript;
	}
	
	@JsonProperty(tableKey)
	private StatsCategory table;
	
	@JsonProperty(agentKey)
	private NetworkAddress[] agents;
	
	/**
	 * Null when the XML section has no ifIndex element.
	 */
	@JsonProperty(ifIndexKey)
	private Long ifIndex;
	
	/**
	 * Null, not an empty array, when the XML has no ClientHostDescriptor children.
	 */
	@JsonProperty(hostKey)
	private ClientHostDescriptor [] hosts;
	
	@JsonProperty(datasourceKey)
	private Datasrc datasource;
	
	@JsonProperty(serviceKey)
	private AppProtocol service;
	
	@JsonProperty(resultTypeKey)
	private ChartType resultType;
	
	/**
	 * The XML constructor sets exactly one of timePeriod and customTimePeriod and leaves the other
	 * null.
	 */
	@JsonProperty(timePeriodKey)
	private TimePeriod timePeriod;
	
	@JsonProperty(customTimePeriodKey)
	private CustomTimePeriod customTimePeriod;
	
	@JsonProperty(fieldsKey)
	private MetricDimension [] fields;
	
	@JsonProperty(allowNullKeysKey)
	private boolean allowNullKeys = false;
	
	@JsonProperty(sortKey)
	private ValueExpression sort;
	
	@JsonProperty(rowCountKey)
	private int rowCount;
	
	/**
	 * On the XML path this is never null, since a missing filter becomes an empty string before
	 * expansion; on the JSON path it is stored as given.
	 */
	@JsonProperty(filterKey)
	private String filter;
	
	// output format
	@JsonProperty(formatKey)
	private String format;
	
	/*
	 * Leaves all fields unset; the resulting section is not usable.
	 */
	AdvancedQuerySection() {}
	
	// @JsonCreator annotation tells serialiser to use this constructor
	// and names the parameters so that Jackson can use reflection to find them
	@JsonCreator
	public AdvancedQuerySection(
			@JsonProperty("name") String name,
			@JsonProperty(tableKey) StatsCategory table,
			@JsonProperty(agentKey) NetworkAddress [] agents,
			@JsonProperty(ifIndexKey) Long ifIndex,
			@JsonProperty(hostKey) ClientHostDescriptor [] hosts,
			@JsonProperty(datasourceKey) Datasrc datasource,
			@JsonProperty(serviceKey) AppProtocol service,
			@JsonProperty(fieldsKey) MetricDimension [] fields,
			@JsonProperty(filterKey) String filter,
			@JsonProperty(allowNullKeysKey) boolean allowNullKeys,
			@JsonProperty(timePeriodKey) ReportFields.TimePeriod timePeriod,
			@JsonProperty(customTimePeriodKey) CustomTimePeriod customTimePeriod,
			@JsonProperty(sortKey) ValueExpression sort,
			@JsonProperty(rowCountKey) int rowCount,
			@JsonProperty(resultTypeKey) ChartType resultType,
			@JsonProperty(formatKey) String format,
			@JsonProperty("variables") Map<String, String> variables,
			@JsonProperty("script") String script
	) {
		// The superclass takes the name, variables and script; all arrays below are stored by
		// reference, so copy() makes its own arrays before calling here.
		super(name, variables, script);
		
		this.table = table;
		this.agents = agents;
		this.ifIndex = ifIndex;
		this.hosts = hosts;
		this.datasource = datasource;
		this.service = service;
		this.fields = fields;
		this.filter = filter;
		this.allowNullKeys = allowNullKeys;
		this.timePeriod = timePeriod;
		this.customTimePeriod = customTimePeriod;
		this.sort = sort;
		this.rowCount = rowCount;
		this.resultType = resultType;
		this.format = format;
	}
	
	// convert XML into a report section
	protected AdvancedQuerySection(String name, Element sectionXml, Namespace sectionNS) throws IllegalNodeException {
		// The superclass must read the variables first, because the output format lookup just
		// below depends on them.
		super(name, sectionXml, sectionNS);
				
		// categoriesFormat wins over seriesFormat; if neither variable exists, format stays null.
		final String outputFormat = getVariables().get("categoriesFormat");
		if (outputFormat == null) format = getVariables().get("seriesFormat");
		else format = outputFormat;
		
		try {
			// The element text must exactly match a StatsCategory constant name; a mismatch throws
			// IllegalArgumentException, which is caught below and rethrown as
			// IllegalNodeException.
			table = StatsCategory.valueOf(sectionXml.getChildText(tableKey, sectionNS));
			
			// On this path agents is always a non-null array, empty when there are no agent
			// elements; each address is parsed in document order.
			final List<String> agentDefs = XmlUtil.readChildTexts(sectionXml, agentTag, sectionNS);
			agents = new NetworkAddress[agentDefs.size()];
			int i = 0;
			for (final String def : agentDefs) agents[i++] = NetworkAddress.parse3(def);
			
			final String ifIndexStr = sectionXml.getChildText(ifIndexTag, sectionNS);
			if (ifIndexStr != null) {
				// Non-numeric text throws NumberFormatException, which is reported through the
				// first catch below.
				ifIndex = Long.valueOf(ifIndexStr);
			}
							
			// getChildren returns a raw list here, so each entry is cast to Element.
			final List<?> hostDefs = sectionXml.getChildren("ClientHostDescriptor", sectionNS);
			if (hostDefs.size() != 0) {
				hosts = new ClientHostDescriptor[hostDefs.size()];			
				i = 0;
				for (final Object def : hostDefs) {
					hosts[i++] = new ClientHostDescriptor((Element) def, sectionNS);
				}
			}
			
			final Element datasourceElement = sectionXml.getChild("Datasrc", sectionNS);
			if (datasourceElement != null) {
				datasource = new Datasrc(datasourceElement, sectionNS);
			}
			
			final String serviceStr = sectionXml.getChildText(serviceKey, sectionNS);
			if (serviceStr != null) service = AppProtocol.valueOf(serviceStr);
			
			// resultType is required, and it must be set before the fields are built because its
			// buildSeries call chooses the time prefix.
			resultType = ChartType.valueOf(sectionXml.getChildText(resultTypeKey, sectionNS));
			
			final String timeModeStr = sectionXml.getChildText(timeModeKey, sectionNS);
			// A missing timeMode, or the value "custom", reads the period from the TimePeriod
			// child; any other value must name a TimePeriod constant.
			if (timeModeStr == null || timeModeStr.equals("custom")) {
				customTimePeriod = new CustomTimePeriod(sectionXml.getChild("TimePeriod", sectionNS), sectionNS);
			} else {
				timePeriod = TimePeriod.valueOf(timeModeStr);
			}
			
			// fields
			final Element fieldsElement = sectionXml.getChild(fieldsKey, sectionNS);
				// The fields element is required; each of its children becomes one
				// MetricDimension, in document order.
				if (fieldsElement == null) {
				throw new IllegalNodeException(sectionName, "AdvancedQuerySection", sectionXml.getQualifiedName(),
						"No fields element found");
			}
			final List<?> fieldsContent = fieldsElement.getChildren();
			fields = new MetricDimension[fieldsContent.size()];
			i = 0;
			for (final Object def : fieldsContent) {
				fields[i++] = AbstractFunction.createFromXml((Element) def, sectionNS);
			}
			
			// With two parsed fields and a buildSeries result of one time function, fields becomes
			// three entries with the time function first; when no fields are parsed, no prefix is
			// added.
			if (fields.length > 0) {
				final List<MetricDimension> pre = resultType.buildSeries(TIMESTAMP_FUNCTION, FORMAT_TIME_FUNCTION);
				if (!pre.isEmpty()) {
					pre.addAll(Arrays.asList(fields));
					fields = pre.toArray(new MetricDimension[pre.size()]);
				}
			}
			
			final String sortStr = sectionXml.getChildText(sortKey, sectionNS);
			if (sortStr != null) {
				// parseField may throw QueryParseException, which is caught below; only a
				// ValueExpression is accepted as the sort key.
				final MetricDimension sortMDS = ReportFields.parseField(sortStr);
				if (sortMDS instanceof ValueExpression) sort = (ValueExpression) sortMDS;
				else {
					throw new IllegalNodeException(sectionName, "AdvancedQuerySection", sectionXml.getQualifiedName(),
							"Sort field is not a VlaueFieldOrFn");
				}
			} else sort = null;
		
			// A missing n element passes null to parseInt, which throws NumberFormatException, so
			// a row count is effectively required.
			rowCount = Integer.parseInt(sectionXml.getChildText(rowCountTag, sectionNS));
			filter = sectionXml.getChildText(filterTag, sectionNS);
			if (filter == null) filter = "";
			// The filter is expanded once, at load time, and the expanded text is what getFilter
			// returns.
			filter = AbstractFilter.expandQueryFilter(filter);
			
		} catch (NumberFormatException nfe) {
			// The NumberFormatException catch must stay before the IllegalArgumentException catch,
			// because it is a subclass; every branch wraps the exception text together with the
			// element's qualified name.
			throw new IllegalNodeException(sectionName, "AdvancedQuerySection", sectionXml.getQualifiedName(),
					"Exception parsing section: " + nfe);
		} catch (IllegalArgumentException iae) {
			throw new IllegalNodeException(sectionName, "AdvancedQuerySection", sectionXml.getQualifiedName(),
					"Exception parsing section: "+ iae);
		} catch (UnknownHostException e) {
			throw new IllegalNodeException(sectionName, "AdvancedQuerySection", sectionXml.getQualifiedName(),
					"Exception parsing section: " + e);
		} catch (QueryParseException e) {
			throw new IllegalNodeException(sectionName, "AdvancedQuerySection", sectionXml.getQualifiedName(),
					"Exception parsing section: " + e);
		}
	}

	@Override
	public ReportSection parse(Element section, Namespace sectionNS) throws IllegalNodeException {
		// Acts as a factory; the new section is always named sectionName, whatever this instance's
		// name is.
		return new AdvancedQuerySection(sectionName, section, sectionNS);
	}
	
	@Override
	public AdvancedQuerySection copy() {
		// copy all the arrays
		NetworkAddress [] agts_cpy = null;
		// The arrays are new, but their elements are the same objects; the Datasrc is rebuilt from
		// its index and class, and the other fields, including sort and customTimePeriod, are
		// passed by reference.
		if (agents != null) {
			agts_cpy = new NetworkAddress[agents.length];
			System.arraycopy(agents, 0, agts_cpy, 0, agents.length);
		}
		
		ClientHostDescriptor [] hosts_cpy = null;
		if (hosts != null) {
			hosts_cpy = new ClientHostDescriptor[hosts.length];
			System.arraycopy(hosts, 0, hosts_cpy, 0, hosts.length);
		}
		
		MetricDimension [] fields_cpy = null;
		if (fields != null) {
			fields_cpy = new MetricDimension[fields.length];
			System.arraycopy(fields, 0, fields_cpy, 0, fields.length);
		}
		
		Datasrc src_cpy = null;
		if (datasource != null) {
			src_cpy = new Datasrc(datasource.getIndex(), datasource.getDsClass());
		}
		
		return new AdvancedQuerySection(
				getName(),
				table, agts_cpy, ifIndex, hosts_cpy, src_cpy,
				service, fields_cpy, filter, allowNullKeys,
				timePeriod, customTimePeriod, sort, rowCount,
				resultType, format, getVariables(), getScript());

	}

	// getters
	public final StatsCategory getTable() {
		return table;
	}

	public final NetworkAddress[] getAgents() {
		return agents;
	}

	public final Long getIfIndex() {
		return ifIndex;
	}

	public final ClientHostDescriptor[] getHosts() {
		return hosts;
	}

	public final Datasrc getDatasource() {
		return datasource;
	}

	public final AppProtocol getService() {
		return service;
	}

	public final ChartType getResultType() {
		return resultType;
	}
	
	public final String getFormat() {
		return format;
	}

	public final TimePeriod getTimePeriod() {
		return timePeriod;
	}

	public final CustomTimePeriod getCustomTimePeriod() {
		return customTimePeriod;
	}

	/**
	 * The stored array itself is returned, so changes made by a caller are seen by this section.
	 */
	public final MetricDimension[] getFields() {
		return fields;
	}

	public final ValueExpression getSort() {
		return sort;
	}

	public final int getRowCount() {
		return rowCount;
	}

	public final String getFilter() {
		return filter;
	}

	@Override
	public String name() {
		// Returns the fixed section type name, not the per-instance name from getName().
		return sectionName;
	}
	
}
