package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.MetricDimension;

/**
 * An interface marker for arguments of a database function.
 */
public interface FunctionArgument extends MetricDimension
	{
	}
