/*
 * Builds one result row for each call, in the same column order as the inherited fields array, but
 * fills summary columns only for fields in allowedFields and writes null for the rest. Aggregate
 * columns come from the Counter cursor, scaled by the field's decimal scale, and they decide
 * whether the row is kept when a minimum is set. Cumulative columns come from the table or a time
 * function, and rate columns come from a metadata match. A QueryUnknownFieldException is reported,
 * and the partly built row is not added.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.AccumulatorFunction;
import com.elbenia.sflowtrend.database.query.function.BaseResolver;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.database.query.function.ValueFunction;

import java.util.Date;
import java.util.Map;
import java.util.Set;

class PermutedSelect extends Select {
    /**
     * Compared by set membership; a summary field outside this set still takes a column, holding
     * null, so every row keeps one value per field.
     */
    private Set<FunctionArgument> allowedFields;

    protected PermutedSelect(final AggregatorSpec spec,
                             MetricDimension[] fields,
                             Set<SFlowField> neededFields,
                             Map<ValueFunction, Integer> computedIndexes,
                             Set<SFlowField> keyFields,
                             Set<ValueExpression> asFields,
                             Set<ValueField> valueFields,
                             Set<AccumulatorFunction> allAccumulators,
                             Filterable valueScale,
                             Double minimum,
                             boolean ignoreNulls,
                             boolean retainEmptyRows,
                             ValueMapper mapper,
                             Set<FunctionArgument> allowedFields) {
        super(spec, fields, neededFields, computedIndexes, keyFields, asFields, valueFields, allAccumulators, valueScale,
                minimum, ignoreNulls, retainEmptyRows, mapper);

        this.allowedFields = allowedFields;
    }

    @Override
    public void selectFields(TablePeriod<?, ?> table, ValueSource valueSource, Cursor c,
                             QueryResults results, AgentInterfaceMap aiMap, Date date) {
        // The row is added to results only at the end, and only if the keep test passes.
        QueryResults.Row row = results.new Row();
        // With no minimum, useDuration starts true and every row is kept. With a minimum, it turns
        // true only once a single aggregate value reaches the minimum or the cursor is null.
        boolean useDuration = !this.hasMinimum;
        boolean hasValue = false;

        try {
            for (MetricDimension field : this.fields) {
                if (field.isSummary()) {
                    if (valueSource == null) {
                        // With no value source, only key-less functions that are allowed can
                        // be computed; every other summary field becomes null.
                        if (field.isFunction() && field.getKeys().isEmpty() && this.allowedFields.contains(field)) {
                            row.addValue(((BaseResolver) field).resolveValue(this.source, aiMap, valueSource, c));
                        } else {
                            row.addValue(null);
                        }
                    } else if (field.isFunction() && !this.computedIndexes.containsKey(field)) {
                        if (this.allowedFields.contains(field)) {
                            row.addValue(((BaseResolver) field).resolveValue(this.source, aiMap, valueSource, c));
                        } else {
                            row.addValue(null);
                        }
                    } else {
                        if (this.allowedFields.contains(field)) {
                            row.addValue(valueSource.readValueFor((FunctionArgument) field));
                        } else {
                            row.addValue(null);
                        }
                    }
                } else if (field.isAggregate()) {
                    hasValue = true;
                    // With no cursor, each aggregate column shows ZERO_VALUE and the row is always
                    // kept.
                    if (c == null) {
                        row.addValue(ZERO_VALUE);
                        useDuration = true;
                    } else if (c instanceof Counter) {
                        long l = ((Counter) c).getValueFor((ValueExpression) field);
                        int s = ((ValueExpression) field).getScale();
                        // Scale 0 keeps the raw long. Otherwise the value is divided by a power of
                        // ten before it is compared with the minimum, e.g. l = 12345 with s = 2
                        // gives 123.45.
                        if (s == 0) {
                            row.addValue(l);
                            useDuration = useDuration || l >= this.minimum;
                        } else {
                            double v = l / Math.pow(10, s);
                            row.addValue(v);
                            useDuration = useDuration || v >= this.minimum;
                        }
                    } else {
                        // This throw leaves the loop, so the catch below reports it and
                        // results.addRow is never reached for this row.
                        throw new QueryUnknownFieldException("PermutedSelect", "selectFields", field);
                    }
                } else if (field.isCumulative()) {
                    if (field.isFunction()) {
                        row.addValue(((AbstractTimeFunction) field).computeAt(table, date));
                    } else {
                        row.addValue(table.getTimeField((TimeField) field));
                    }
                } else if (field.isRate()) {
                    row.addValue(((MetadataField) field).valueMatches(valueSource, c));
                } else {
                    // Only reports the unknown field type and adds no value for it, so the row has
                    // fewer values than fields.
                    Debugger.reportInternalErrorText("Select.selectFields", "Unknown field type for " + field);
                }
            }

            // A row with no aggregate field is always kept. Otherwise each aggregate is tested on
            // its own and never summed, e.g. with minimum 100, values 40 and 60 drop the row.
            if (useDuration || !hasValue) {
                results.addRow(row);
            }
        } catch (QueryUnknownFieldException e) {
            Debugger.reportInternalError("PermutedSelect.selectFields", e);
        }
    }
}
