/*
 * Keeps a record when the value its key reads for one field is among a fixed collection, using
 * that collection's own contains check. A key that cannot supply the field is treated as a
 * non-match rather than an error. The filter is tied to no agent and no interval.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;

import java.util.Collection;

/**
 * Matches records whose value of one key field is among the given values.
 */
public class FilterByFieldInValues<KeyType extends ValueSource, ValueType> extends BaseFilter<KeyType, ValueType> {
    private final Collection<?> values;
    private final SFlowField field;

    public FilterByFieldInValues(Collection<?> values, SFlowField field) {
        this.values = values;
        this.field = field;
    }

    @Override
    public boolean matches(KeyType key) {
        try {
            return values.contains(key.readValue(field));
        } catch (QueryUnknownFieldException e) {
            // A key type without this field signals it by exception; such records are left out
            // instead of failing the query.
            return false;
        }
    }

    @Override
    public NetworkAddress getAgent() {
        return null;
    }

    @Override
    public long getInterval() {
        return -1L;
    }

    @Override
    public String toString() {
        return "FilterByFieldInValues(" + field + " in " + values + ")";
    }
}
