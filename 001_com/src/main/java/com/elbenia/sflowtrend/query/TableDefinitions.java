/*
 * Holds the key, filterable-key and value fields of each table and the settings of each report,
 * and answers lookups on them; Jackson builds it from JSON, or the resource constructor loads only
 * the report map and addTable fills the tables in code. Report lookups go from report to QueryInfo
 * to table name to TableInfo, so getQueryTimeDelay needs both maps to hold entries for the same
 * table. getFieldMetadata picks a key list and the view entry for a metric and packs them, with
 * the time and metadata fields, into a FieldMetadata.
 */
package com.elbenia.sflowtrend.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query2.FieldMetadata;
import com.elbenia.sflowtrend.query2.FieldMetadata.KeyField;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ResolveFunction;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import tools.jackson.core.type.TypeReference;

public class TableDefinitions
{
	private static final String tablesKey = "tables";
	private static final String queriesKey = "queries";
	private static final String resolvePrefix = "resolve.";

	/**
	 * Starts as an empty EnumMap so that addTable works after the resource constructor, which
	 * leaves this field alone; the JSON creator replaces it with the deserialised map.
	 */
	@JsonProperty(TableDefinitions.tablesKey) private EnumMap<TableName, TableInfo> tables = new EnumMap<TableName, TableInfo>(TableName.class);
	/**
	 * Has no default, so it stays null when the resource cannot be found or read, and the report
	 * lookups below depend on a successful load.
	 */
	@JsonProperty(TableDefinitions.queriesKey) private EnumMap<ReportType, QueryInfo> queries;
	
	/**
	 * The TypeReference keeps the full generic type, so Jackson builds ReportType keys and
	 * QueryInfo values rather than plain maps.
	 */
	private static final TypeReference<EnumMap<ReportType, QueryInfo>> queriesType = new TypeReference<EnumMap<ReportType, QueryInfo>>() {};

	@JsonCreator
	private TableDefinitions
		(
		@JsonProperty(TableDefinitions.tablesKey) EnumMap<TableName, TableInfo> tables, 
		@JsonProperty(TableDefinitions.queriesKey) EnumMap<ReportType, QueryInfo> queries 
		)
	{
		this.tables = tables;
		this.queries = queries;
	}

	/**
	 * A name without a leading slash is resolved against this class's package. A missing resource
	 * or an IOException is reported through Debugger and not thrown, so the object is still built,
	 * with queries null.
	 */
	TableDefinitions(String fileName)
	{
		// The try-with-resources block closes the stream whether or not parsing succeeds.
		try ( InputStream in = this.getClass().getResourceAsStream(fileName))
		{
			if ( in != null )
			{
				this.queries = SFlowTrend.createObjectMapper(null, false, false).readValue(in, queriesType);
			}				
			else
				Debugger.reportInternalErrorText
					(
					"TableDefinitions.TableDefinitions", 
					"could not instantiate queries from " + fileName
					);
		} catch (IOException ex)
		{
			Debugger.reportInternalError("TableDefinitions.TableDefinitions", ex);
		}				
	}
	
	<KeyType extends ValueSource, ValueType extends Cursor> void addTable
		(
		TableName table, 
		KeyType[] keys, 
		ValueType[] values, 
		long timeDelay
		)
	{		
		// Replaces any earlier entry for the same table.
		tables.put(table, new TableInfo(keys, values, timeDelay));
	}

	public Set<SFlowField> getKeyFields(TableName table) 
	throws IllegalArgumentException
	{
		// getInfo throws IllegalArgumentException for a table that was never added; the same holds
		// for the other per-table getters.
		return getInfo(table).getKeyFieldSet();
	}
	
	public Set<SFlowField> getFilterKeyFields(TableName table)
	throws IllegalArgumentException
	{
		return getInfo(table).getFilterKeyFields();
	}

	public Set<ValueField> getValueFields(TableName table) 
	throws IllegalArgumentException
	{
		return getInfo(table).getValueFields();
	}

	public long getTimeDelay(TableName table)
	{
		return getInfo(table).getTimeDelay();
	}
	
	public long getQueryTimeDelay(ReportType report)
	{
		// Goes through both maps directly rather than through getInfo, so an unknown report or an
		// unregistered table ends in NullPointerException instead of IllegalArgumentException.
		return tables.get(queries.get(report).getTable()).getTimeDelay();
	}
	
	public TableName getQueryTable(ReportType report)
	{
		return queries.get(report).getTable();
	}

	public boolean hasResolvedKeys(ReportType report)
	{
		// True whenever the report's definition carries a resolvedKeys array, even an empty one.
		return queries.get(report).hasResolvedKeys();
	}
	
	private TableInfo getInfo(TableName table) 
	throws IllegalArgumentException
	{
		TableInfo info = tables.get(table);
		
		if ( info != null )
			return info;
		
		throw new IllegalArgumentException("TableDefinitions.getInfo: unknown table " + table);
	}
	
	public FieldMetadata getFieldMetadata
		(
		ReportType queryType,
		Metric valueType,
		boolean resolvedKeys,
		boolean asView,
		FunctionArgument[] customKeys
		) 
	throws QueryException
	{
		QueryInfo info = queries.get(queryType);
		
		if ( info != null )			
			return info.getFieldMetadata(queryType, valueType, resolvedKeys, asView, customKeys);
		
		throw new QueryException
			(
			"TableDefinitions.getFieldMetadata",
			ServerResource.queryUnknownQuery,
			queryType
			);			
	}
	
	public FieldMetadata getDefaultFieldMetadata
		(
		ReportType queryType,
		Metric valueType,
		boolean resolvedKeys,
		boolean asView
		)
	throws QueryException
	{
		// Passes null custom keys; these are read only for customTopFlows.
		return getFieldMetadata(queryType, valueType, resolvedKeys, asView, null);
	}
	
	/**
	 * JSON form of one key field: its data type and whether it may be used as a filter; only the
	 * filterable flag is read here.
	 */
	private static class FieldDefinition
	{
		private static final String typeKey = "type";
		private static final String filterableKey = "filterable";
		
		@JsonProperty(FieldDefinition.typeKey) private FieldType type;
		@JsonProperty(FieldDefinition.filterableKey) private boolean filterable;
		
		@JsonCreator
		FieldDefinition
			(
			@JsonProperty(FieldDefinition.typeKey) FieldType type, 
			@JsonProperty(FieldDefinition.filterableKey) boolean filterable
			)
		{
			this.type = type;
			this.filterable = filterable;
		}
	}
	
	static class TableInfo
	{
		private static final String keyFieldsKey = "keyFields";
		private static final String valueFieldsKey = "valueFields";
		private static final String timeDelayKey = "timeDelay";
		
		@JsonProperty(TableInfo.keyFieldsKey) private EnumMap<SFlowField, FieldDefinition> keyFields;
		/**
		 * This is the live keySet view of keyFields, so it reflects later changes to that map.
		 */
		private Set<SFlowField> keyFieldSet;
		/**
		 * Not serialised; both constructors rebuild it.
		 */
		private EnumSet<SFlowField> filterKeyFields = EnumSet.noneOf(SFlowField.class);
		@JsonProperty(TableInfo.valueFieldsKey) private EnumSet<ValueField> valueFields = EnumSet.noneOf(ValueField.class);
		@JsonProperty(TableInfo.timeDelayKey) private long timeDelay;
		
		/**
		 * Each field of each key becomes a key field with its data type, and is marked filterable
		 * when isSingle() is true. For example, a key yielding a single field A and a non-single
		 * field B gives key fields {A, B} and filterable fields {A}. A field repeated across keys
		 * overwrites its definition, but the filterable set keeps any earlier addition.
		 */
		private <KeyType extends ValueSource, ValueType extends Cursor> TableInfo
			(
			KeyType[] keys, 
			ValueType[] values, 
			long timeDelay
			)
		{
			keyFields = new EnumMap<SFlowField, FieldDefinition>(SFlowField.class);
			
			for ( KeyType key : keys )
				for ( SFlowField field : key.getFields() )
				{
					keyFields.put(field, new FieldDefinition(field.getDataType(), field.isSingle()));
					if ( field.isSingle() )
						filterKeyFields.add(field);
				}
			
			keyFieldSet = keyFields.keySet();
			
			// The value fields are the union of each cursor's counter fields; the EnumSet
			// collapses duplicates.
			for ( ValueType value : values )
				valueFields.addAll(value.getCounterFields());
			
			this.timeDelay = timeDelay;
		}

		/**
		 * Rebuilds the filterable subset from each definition's filterable flag, since that set is
		 * not part of the JSON.
		 */
		@JsonCreator
		private TableInfo
			(
			@JsonProperty(TableInfo.keyFieldsKey) EnumMap<SFlowField, FieldDefinition> keyFields, 
			@JsonProperty(TableInfo.valueFieldsKey) EnumSet<ValueField> valueFields,
			@JsonProperty(TableInfo.timeDelayKey) long timeDelay
			)
		{
			this.keyFields = keyFields;
			this.keyFieldSet = keyFields.keySet();
			for ( SFlowField field : keyFieldSet )
			{
				FieldDefinition def = keyFields.get(field);
				
				if ( def.filterable )
					filterKeyFields.add(field);				
			}
			// Replaces the empty default set with the deserialised one.
			this.valueFields = valueFields;
			this.timeDelay = timeDelay;
		}
		
		private Set<SFlowField> getKeyFieldSet()
		{
			return keyFieldSet;
		}

		private Set<SFlowField> getFilterKeyFields()
		{
			return filterKeyFields;
		}
		
		private Set<ValueField> getValueFields()
		{
			return valueFields;
		}
		
		private long getTimeDelay()
		{
			return timeDelay;
		}
	}
	
	/**
	 * Value columns and ingress and egress labels for one metric in one view mode.
	 */
	public static class ViewInfo
	{
		private static final String valuesKey = "values";
		private static final String ingressLabelKey = "ingressLabel";
		private static final String egressLabelKey = "egressLabel";

		@JsonProperty(ViewInfo.valuesKey) private FieldMetadata.ValueFields[] values;
		@JsonProperty(ViewInfo.ingressLabelKey) private LocalisedString ingressLabel;
		@JsonProperty(ViewInfo.egressLabelKey) private LocalisedString egressLabel;
		
		@JsonCreator
		public ViewInfo
			(
			@JsonProperty(ViewInfo.valuesKey) FieldMetadata.ValueFields[] values,
			@JsonProperty(ViewInfo.ingressLabelKey) LocalisedString ingressLabel,
			@JsonProperty(ViewInfo.egressLabelKey) LocalisedString egressLabel
			)
		{
			this.values = values;
			this.ingressLabel = ingressLabel;
			this.egressLabel = egressLabel;
		}
		
		private FieldMetadata.ValueFields[] getValues()
		{
			return values;
		}
		
		private LocalisedString getIngressLabel()
		{
			return ingressLabel;
		}

		private LocalisedString getEgressLabel()
		{
			return egressLabel;
		}		
	}

	/**
	 * One report's definition: its source table, time and metadata functions, two key lists and
	 * the value layouts per metric, with and without the view mode.
	 */
	public static class QueryInfo
	{
		private static final String tableKey = "table";
		private static final String timestampKey = "timestamp";
		private static final String formattedTimeKey = "formattedTime";
		private static final String iso8601FormattedTimeKey = "iso8601FormattedTime";
		private static final String isOtherKey = "isOther";
		private static final String noDataKey = "noData";
		private static final String nonResolvedKeysKey = "nonResolvedKeys";
		private static final String resolvedKeysKey = "resolvedKeys";
		private static final String ifViewValuesKey = "ifViewValues";
		private static final String nonIfViewValuesKey = "nonIfViewValues";
		private static final String queryFilterKey = "queryFilter";

		@JsonProperty(QueryInfo.tableKey) private TableName table;
		@JsonProperty(QueryInfo.timestampKey) private AbstractTimeFunction timestamp;
		@JsonProperty(QueryInfo.formattedTimeKey) private AbstractTimeFunction formattedTime;
		@JsonProperty(QueryInfo.iso8601FormattedTimeKey) private AbstractTimeFunction iso8601FormattedTime;
		@JsonProperty(QueryInfo.isOtherKey) private MetadataField isOther;
		@JsonProperty(QueryInfo.noDataKey) private MetadataField noData;
		@JsonProperty(QueryInfo.nonResolvedKeysKey) private FieldMetadata.KeyField[] nonResolvedKeys;
		/**
		 * Optional; it is used only when the caller asks for resolved keys and the array is
		 * present.
		 */
		@JsonProperty(QueryInfo.resolvedKeysKey) private FieldMetadata.KeyField[] resolvedKeys;
		@JsonProperty(QueryInfo.ifViewValuesKey) private EnumMap<Metric, ViewInfo> ifViewValues;
		@JsonProperty(QueryInfo.nonIfViewValuesKey) private EnumMap<Metric, ViewInfo> nonIfViewValues;
		@JsonProperty(QueryInfo.queryFilterKey) private String queryFilter;
		
		@JsonCreator
		public QueryInfo
			(
			@JsonProperty(QueryInfo.tableKey) TableName table,
			@JsonProperty(QueryInfo.timestampKey) AbstractTimeFunction timestamp,
			@JsonProperty(QueryInfo.formattedTimeKey) AbstractTimeFunction formattedTime,
			@JsonProperty(QueryInfo.iso8601FormattedTimeKey) AbstractTimeFunction iso8601FormattedTime,
			@JsonProperty(QueryInfo.isOtherKey) MetadataField isOther,
			@JsonProperty(QueryInfo.noDataKey) MetadataField noData,
			@JsonProperty(QueryInfo.nonResolvedKeysKey) FieldMetadata.KeyField[] nonResolvedKeys,
			@JsonProperty(QueryInfo.resolvedKeysKey) FieldMetadata.KeyField[] resolvedKeys,
			@JsonProperty(QueryInfo.ifViewValuesKey) EnumMap<Metric, ViewInfo> ifViewValues,
			@JsonProperty(QueryInfo.nonIfViewValuesKey) EnumMap<Metric, ViewInfo> nonIfViewValues,
			@JsonProperty(QueryInfo.queryFilterKey) String queryFilter
			)
		{
			super();
			
			this.table = table;
			this.timestamp = timestamp; 
			this.formattedTime = formattedTime;
			this.iso8601FormattedTime = iso8601FormattedTime;
			this.isOther = isOther;
			this.noData = noData;
			this.nonResolvedKeys = nonResolvedKeys;
			this.resolvedKeys = resolvedKeys;
			this.ifViewValues = ifViewValues;
			this.nonIfViewValues = nonIfViewValues;
			this.queryFilter = queryFilter;
		}
		
		public FieldMetadata getFieldMetadata
			(
			ReportType queryType,
			Metric valueType, 
			boolean resolvedKeys,
			boolean asView, 
			FunctionArgument[] customKeys
			) 
		throws QueryException
		{
			KeyField[] theKeys;
			ViewInfo info;
			
			// For customTopFlows the keys come from the caller's customKeys, not from the stored
			// arrays.
			if ( queryType == ReportType.customTopFlows )
			{
				theKeys = buildResolvedKeys(customKeys, resolvedKeys);
			}
			else
				if ( resolvedKeys && this.resolvedKeys != null )
					theKeys = this.resolvedKeys;
				else
					theKeys = this.nonResolvedKeys;
				
			// asView selects ifViewValues, otherwise nonIfViewValues, each keyed by metric.
			if ( asView )
				info = ifViewValues.get(valueType);
			else
				info = this.nonIfViewValues.get(valueType);
			
			// A metric missing from the selected map gives a QueryException naming the metric and
			// the report.
			if ( info == null )
				throw new QueryException
					(
					"TableDefinitions.QueryInfo.getFieldMetadata",
					ServerResource.queryValueType,
					valueType,
					queryType
					);			
			
			return 
				new FieldMetadata
					(
					timestamp,
					formattedTime,
					iso8601FormattedTime,
					isOther,
					noData,
					theKeys,
					info.getValues(),
					info.getIngressLabel(),
					info.getEgressLabel()
					);
		}
		
		/**
		 * Builds one KeyField per custom key, in the same order. Address fields get a resolver
		 * only when resolvedKeys is true, port fields ask for one whatever the flag, and other
		 * field types and non-SFlowField arguments get none. For example, with resolvedKeys false,
		 * an address field gets createResolver(field, false), which is null, while a port field
		 * gets a ResolveFunction if it is an endpoint field.
		 */
		private final static KeyField[] buildResolvedKeys(FunctionArgument[] customKeys, boolean resolvedKeys)
		{
			KeyField[] result = new KeyField[customKeys.length];
			
			for ( int i = 0; i < customKeys.length; i++ )
			{
				FunctionArgument key = customKeys[i];
				
				if ( key instanceof SFlowField )
				{
					SFlowField field = (SFlowField) key;
					
					switch ( field.getDataType() )
					{
						case address:
							result[i] = new KeyField(key, createResolver(field, resolvedKeys));
							break;
							
						case port:
							result[i] = new KeyField(key, createResolver(field, true));
							break;
							
						default:
							result[i] = new KeyField(key);
					}
				}
				else
					result[i] = new KeyField(key);
			}
			
			return result;
		}
		
		private final boolean hasResolvedKeys()
		{
			return resolvedKeys != null;
		}
		
		private final TableName getTable()
		{
			return table;
		}		
	}

	/**
	 * Returns a ResolveFunction only when resolving is requested and the field is an endpoint
	 * field; otherwise it returns null, which buildResolvedKeys passes on to KeyField. The label
	 * key is the prefix plus the field name, so a field named x uses "resolve.x" under
	 * SFlowField.keyLabel.
	 */
	public static FunctionArgument createResolver(SFlowField field, boolean resolve)
	{
		if ( resolve && field.isEndpointField() )
			return new ResolveFunction(LocalisedString.create(SFlowField.keyLabel, TableDefinitions.resolvePrefix + field.getName()), field);
		else
			return null;
	}
	
	/**
	 * Sorts the names alphabetically and prints one per line, indented by eight spaces.
	 */
	private static void printFieldNames(PrintStream ps, Set<? extends MetricDimension> fields)
	{
		List<String> names = new ArrayList<String>(fields.size());
		
		for ( MetricDimension field : fields )
			names.add(field.getName());
		
		Collections.sort(names);
		
		for ( String name : names )
			ps.println("        " + name);
	}
	
	/**
	 * Walks every TableName constant, so each one must have been added, or getInfo throws
	 * IllegalArgumentException partway through the output.
	 */
	void printTables(PrintStream ps)
	{
		for ( TableName tableName : TableName.values() )
		{
			ps.println("Table: " + tableName);
			
			ps.println("    Key filter fields: ");
			
			Set<SFlowField> filterKeys = getFilterKeyFields(tableName);
			
			printFieldNames(ps, filterKeys);
			
			ps.println("    Other key fields: ");
			
			// Copies because the key set is a live view of the table's map, and removeAll on it
			// would delete key definitions. The source is not an EnumSet, so EnumSet.copyOf throws
			// IllegalArgumentException when a table has no key fields.
			Set<SFlowField> otherKeys = EnumSet.copyOf(getKeyFields(tableName));
			
			otherKeys.removeAll(filterKeys);
			
			printFieldNames(ps, otherKeys);
			
			ps.println("    Value fields: ");
			
			printFieldNames(ps, getValueFields(tableName));
		}
	}
}
