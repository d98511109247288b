package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Base class for functions that post-process (or filter) any of the keys for a 
 * row or of the values in a row.
 *
 */
public abstract class BaseResolver extends AbstractFunction implements FunctionArgument {

	protected BaseResolver(LocalisedString headerText, boolean showLabel,
			String... paramKeys) {
		super(headerText, showLabel, paramKeys);
	}
	
	/**
	 * Returns true if this is a summary column.
	 */
	@Override
	public final boolean isSummary() {
		return true;
	}

	@Override
	public boolean isAggregate() {
		return false;
	}
	
	@Override
	public boolean isCumulative() {
		return false;
	}
	
	/**
	 * Resolves the value for the given record.
	 */
	public abstract Object resolveValue(AggregatorSpec context, AgentInterfaceMap interfaceCache,
			ValueSource record, Cursor cursor)
			throws QueryUnknownFieldException;

	/**
	 * Address this resolver depends on, if any.
	 */
	public AbstractAddress getKey() {
		return null;
	}
	
	/**
	 * Field this resolver depends on, if any.
	 */
	public SFlowField getField() {
		return null;
	}

	/**
	 * Indicates whether the resolved value may change over time.
	 */
	public boolean isDynamic() {
		return false;
	}

}
