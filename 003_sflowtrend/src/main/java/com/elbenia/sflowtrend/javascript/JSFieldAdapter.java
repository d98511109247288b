package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;

import java.util.Locale;
import java.util.Set;

import org.mozilla.javascript.ScriptableObject;

/**
 * Gives a filter script the fields of the current record as variables named after the fields:
 * numbers as numbers, flags as booleans, and addresses and other values as their text. A field the
 * record does not hold is null.
 */
public class JSFieldAdapter {
    private final Session session;
    private final Set<SFlowField> keyFields;
    private final Set<ValueField> valueFields;

    public JSFieldAdapter(AggregatorSpec spec, Session session, Locale locale, Set<SFlowField> keyFields,
            Set<ValueField> valueFields) {
        this.session = session;
        this.keyFields = keyFields;
        this.valueFields = valueFields;
    }

    public void setKeyAndValue(ValueSource key, Cursor value) {
        ScriptableObject scope = session.getScope();
        for (SFlowField field : keyFields) {
            Object v;
            try {
                v = toScript(key.readValue(field));
            } catch (QueryUnknownFieldException ex) {
                v = null;
            }
            // Every field in the set is written on each call, null or not, so no value from the
            // previous record stays in the scope.
            ScriptableObject.putProperty(scope, field.getName(), v);
        }
        for (ValueField field : valueFields) {
            Object v;
            try {
                // Every value field reaches the script as a double.
                v = (double) value.getRawField(field, key);
            } catch (QueryUnknownFieldException ex) {
                v = null;
            }
            ScriptableObject.putProperty(scope, field.getName(), v);
        }
    }

    private static Object toScript(Object v) {
        if (v == null || v instanceof Boolean || v instanceof String) {
            return v;
        }
        // Script numbers are doubles, so any Number widens: a long of 1500 becomes 1500.0. Any
        // other type, such as an address, goes in as its toString text.
        return v instanceof Number ? (Object) ((Number) v).doubleValue() : v.toString();
    }
}
