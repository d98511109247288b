package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import java.util.Set;

/**
 * Produces values of timeseries fields.
 * 
 */
public interface ValueSource {
	
	/**
	 * Fields supported by this value source.
	 */
	Set<SFlowField>		getFields();

	/**
	 * Get the value of a metric.
	 * 
	 * @throws QueryUnknownFieldException
	 */
	Object				readValue(SFlowField metric) throws QueryUnknownFieldException;
	
	/**
	 * Get the value of a field.
	 * 
	 * @throws QueryUnknownFieldException
	 */
	Object				readValueFor(FunctionArgument field) throws QueryUnknownFieldException;
	
	/**
	 * Create a source that filters certain fields and values.
	 */
	ValueSource			withFields(Set<SFlowField> fields, Filterable filter, boolean allowEmptyValues);
	
	/**
	 * Get value direction for a flow.
	 */
	ValueField.Direction	getDirectionFor(Filterable flow);

	/**
	 * Get value direction.
	 */
	ValueField.Direction	getDefaultDirection();
}
