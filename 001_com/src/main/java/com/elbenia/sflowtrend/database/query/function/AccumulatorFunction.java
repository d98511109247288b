package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A value function whose value is gathered row by row in an Accumulator, rather than computed from
 * the row's counters.
 */
public abstract class AccumulatorFunction extends AbstractValueFunction {

    protected AccumulatorFunction(LocalisedString label, boolean variadic, String... argNames) {
        super(label, variadic, argNames);
    }

    /**
     * A fresh instance of the same function, whose shared state (if any) starts empty.
     */
    public abstract AccumulatorFunction normalize();

    /**
     * Starts an accumulator holding one record's value; accumulators of records merged into the
     * same row are combined with add.
     */
    public abstract Accumulator newAccumulator(ValueSource predicate, Cursor sample)
            throws QueryUnknownFieldException;

    /**
     * As newAccumulator, for a row read in one direction only.
     */
    public abstract Accumulator newAccumulatorFor(ValueSource predicate, Cursor sample, boolean ingressOnly)
            throws QueryUnknownFieldException;

    @Override
    public boolean isLongValued() {
        // The value comes from an Accumulator rather than a long computed from counters.
        return false;
    }

    @Override
    public Set<ValueField> getFlags() {
        // No counter fields are needed, since the value is not computed from the row's counters.
        return EnumSet.noneOf(ValueField.class);
    }

    @Override
    public Set<AccumulatorFunction> getSources() {
        // The function itself is its only accumulating source.
        return Collections.singleton(this);
    }
}
