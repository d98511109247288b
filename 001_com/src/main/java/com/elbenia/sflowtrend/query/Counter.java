package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.database.query.function.ValueExpression;

/**
 * The aggregated values of one query row: the counters and accumulators of all the records that
 * were merged into it, over a duration held as its long value.
 */
public interface Counter extends Cursor {

    /**
     * Adds the values of another counter of the same layout to this one.
     */
    void merge(Counter other);

    /**
     * Scales all values by a ratio, e.g. to remove traffic counted at several agents.
     */
    void setDoubleValue(double ratio);

    /**
     * An independent copy of this counter.
     */
    Counter copy();

    /**
     * The value of an expression over this counter's duration, scaled by the expression's scale.
     *
     * @throws QueryUnknownFieldException if the expression is not held by this counter
     */
    long getValueFor(ValueExpression field) throws QueryUnknownFieldException;

    /**
     * True when every value lies within 1% of the other counter's value.
     */
    boolean isCompatibleWith(Counter other);

    /**
     * The duration in milliseconds that the values cover.
     */
    long getLongValue();

    /**
     * Sets the duration in milliseconds that the values cover; getValueFor reads values over this
     * duration.
     */
    void setLongValue(long duration);
}
