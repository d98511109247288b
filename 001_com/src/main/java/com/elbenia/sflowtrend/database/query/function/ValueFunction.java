package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueSource;

/**
 * A function which operates on the contents of the aggregator for the
 * current result row.
 */

public interface ValueFunction extends FunctionArgument {    
    /**
     * Evaluate the result of the function based on the contents of the 
     * aggregator.
     * @param aggregator    The query containing the values we are evaluating.
     * @param source        The current span entry we are working on.
     * @return  The result of the function based on the span's contents.
     * @throws QueryUnknownFieldException   Thrown if a required field is missing.
     */
    Object evaluate(AggregatorSpec aggregator, ValueSource source) throws QueryUnknownFieldException;
}
