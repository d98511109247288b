/*
 * Tags a value function as long-valued and leaves subclasses to compute that long from a Counter
 * through evaluateLong.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.support.LocalisedString;

public abstract class AbstractLongValueFunction extends AbstractValueFunction {

    protected AbstractLongValueFunction(LocalisedString description, boolean aggregate, String... argNames) {
        super(description, aggregate, argNames);
    }

    @Override
    public boolean isLongValued() {
        return true;
    }

    /**
     * Receives a Counter and returns the function's result for it as a long.
     */
    public abstract long evaluateLong(Counter c) throws QueryUnknownFieldException;

}
