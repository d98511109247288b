/*
 * Orders counters by one aggregate value field. The constructor accepts the field, and compare
 * reads both counters' values for it, turning an unknown-field error into an unchecked
 * SortFieldException so it can pass through Comparator.compare.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;

import java.util.Comparator;

/**
 *
 * Comparator used to sort counters by the value of a field
 */
public class SortOn implements Comparator<Counter> {
    private ValueExpression sortField = null;
    private boolean descending;
    private boolean perInterval;

    /** Only aggregate fields are used for sorting; summary fields are rejected */
    public SortOn(MetricDimension sortField, boolean descending, boolean perInterval) throws IllegalArgumentException {
        // Summary fields are rejected outright; a field that is neither summary nor aggregate
        // leaves sortField null and both flags false.
        if(sortField.isSummary()) {
            throw new IllegalArgumentException(SortOn.class.getSimpleName() + "." + SortOn.class.getSimpleName() + ": " +
                    sortField + ": is not a value field");
        }
        if(sortField.isAggregate()) {
            this.descending = descending;
			this.perInterval = perInterval;
            this.sortField = (ValueExpression) sortField;
        }
    }

    @Override
    public int compare(Counter key1, Counter key2) throws SortFieldException {
        try {
            long v1 = key1.getValueFor(sortField);
            long v2 = key2.getValueFor(sortField);
            // The descending flag flips the sign of every nonzero result, and equal values always
            // compare as 0. Example: v1 = 3 and v2 = 5 give 1 when descending is false and -1 when
            // it is true.
            int sign = (descending ? -1 : 1);
            return (v1 < v2 ? sign : (v1 > v2 ? -sign : 0));
        }
        catch(QueryUnknownFieldException unknownFieldException) {
            throw new SortFieldException(unknownFieldException);
        }
    }

	public boolean isPerInterval() {
		return perInterval;
	}

    @Override
    public String toString() {
        return SortOn.class.getSimpleName() + "(" + sortField + ", descending: " + descending + ", perInterval: " + perInterval + ")";
    }

    /**
     * Unchecked wrapper that lets compare report an unknown field; getCause returns the original
     * QueryUnknownFieldException.
     */
    public static class SortFieldException extends RuntimeException {
        private QueryUnknownFieldException cause;

        private SortFieldException(QueryUnknownFieldException cause) {
            super("Unknown sort field: " + cause.getLocalizedMessage());
            this.cause = cause;
        }

        @Override
        public synchronized QueryUnknownFieldException getCause() {
            return cause;
        }
    }
}
