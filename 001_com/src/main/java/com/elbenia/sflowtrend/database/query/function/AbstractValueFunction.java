/*
 * Base for functions that yield values. They count as aggregate and non-cumulative, and they can
 * never be summaries because isSummary is final. rejectValueArgument gives subclasses one way to
 * report an argument that is not a value.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.support.LocalisedString;

public abstract class AbstractValueFunction extends AbstractFunction implements ValueExpression {
    protected AbstractValueFunction(LocalisedString description, boolean aggregate, String... argNames) {
        super(description, aggregate, argNames);
    }

    @Override public final boolean isSummary() {
        return false;
    }

    @Override public boolean isAggregate() {
        return true;
    }

    @Override public boolean isCumulative() {
        return false;
    }

    /**
     * Names the argument by its dimension name when it is a MetricDimension, otherwise by its
     * toString, and throws using the queryNotAValueParam message.
     */
    protected void rejectValueArgument(String forMethod, Object arg) throws IllegalParameterException {
        String nameOfArgument;

        if (arg instanceof MetricDimension) {
            nameOfArgument = ((MetricDimension) arg).getName();
        } else {
            nameOfArgument = arg.toString();
        }

        throw new IllegalParameterException(
            getName2() + "." + forMethod,
            ServerResource.queryNotAValueParam,
            getName2(),
            nameOfArgument);
    }

}
