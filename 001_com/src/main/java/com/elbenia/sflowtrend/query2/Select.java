/*
 * Builds and runs a projection over flow records. The constructor sorts the requested dimensions
 * into stored key fields, aggregate value expressions, and dynamic functions that must be
 * evaluated per record. select and selectInto narrow each incoming ValueSource to the needed
 * fields, compute its counter through a ValueMapper, and wrap it in a SelectEntry; that entry's
 * equality and hash over key fields and computed values group records in a QueryCache.
 * selectFields later turns each grouped entry and its counter into an output row, applying the
 * optional minimum to aggregate columns. addFields and removeFields change the key set at runtime
 * and bump a version counter so existing entries recompute their cached hash.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.AccumulatorFunction;
import com.elbenia.sflowtrend.database.query.function.BaseResolver;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.database.query.function.ValueFunction;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryCache;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Select {
    
    /**
     * Written into the row for an aggregate column when there is no counter at all, so such rows
     * still carry a number.
     */
    protected static final Double ZERO_VALUE = 0.0;
    
    protected AggregatorSpec source;

    /**
     * Kept in the caller's order; selectFields emits one column per element in this order.
     */
    protected MetricDimension[] fields;
    /**
     * Key fields that identify a group: the keys of summary dimensions, plus anything added
     * through addFields or by narrow. SelectEntry hashes and compares over exactly this set.
     */
    private Set<SFlowField> allFields = EnumSet.noneOf(SFlowField.class);
    /**
     * Snapshot of the summary keys taken at construction; only a null in one of these marks an
     * entry as incomplete, so fields added later never do.
     */
    private Set<SFlowField> requiredFields;
    /**
     * Dense array form of computedIndexes, so computedFields[i] is the function whose value
     * SelectEntry stores at values[i].
     */
    private ValueFunction[] computedFields;
    protected Map<ValueFunction, Integer> computedIndexes = new HashMap<ValueFunction, Integer>();
    /**
     * Every key that any non-dynamic dimension reads; passed to ValueSource.withFields so the
     * source exposes them.
     */
    private Set<SFlowField> neededFields = EnumSet.noneOf(SFlowField.class);
    /**
     * Fields that addFields actually inserted into allFields, so that removeFields takes back only
     * those and never an original key.
     */
    private Set<SFlowField> addedFields = EnumSet.noneOf(SFlowField.class);
    /**
     * Same bookkeeping as addedFields, but for neededFields.
     */
    private Set<SFlowField> addedFieldsBase = EnumSet.noneOf(SFlowField.class);
    private Set<ValueExpression> numericFields = new HashSet<ValueExpression>();
    private Set<ValueField> aggregates = EnumSet.noneOf(ValueField.class);
    private Set<AccumulatorFunction> filters = new HashSet<AccumulatorFunction>();
    private Filterable context;
    /**
     * Only meaningful when hasMinimum is true; otherwise it stays at the default 0.0.
     */
    protected double minimum;
    protected boolean hasMinimum;
    private boolean includeIncomplete;
    /**
     * True when any key is aggregated; select then runs a second, hashed pass and selectInto
     * switches to the checked evaluator.
     */
    private boolean hasHashedFields = false;
    private ValueMapper evaluator;
    /**
     * Bumped on every key-set change; each SelectEntry compares it with its own hashVersion to
     * know when its cached hash is stale.
     */
    private int version = 1;
    
    public Select(AggregatorSpec source, Filterable context, Double minimumValue, boolean includeIncomplete, MetricDimension... fields) {
        this.fields = fields;
        // dynamic resolvers are evaluated per entry instead of being read from the record
        final Set<ValueFunction> functions = new HashSet<ValueFunction>(); 
        // Each dimension falls into one bucket: dynamic resolver, summary key, or aggregate
        // expression. Other kinds contribute only their keys to neededFields.
        for (MetricDimension field : fields) {
            if ((field instanceof BaseResolver) && ((BaseResolver) field).isDynamic()) {
                functions.add((ValueFunction) field);
            } else {
                final Set<SFlowField> keys = field.getKeys();
                for (SFlowField key : keys) {
                    neededFields.add(key);
                    hasHashedFields |= key.isAggregated();
                }
                // A summary's keys become grouping keys. An aggregate instead feeds the
                // ValueMapper with its flags and source accumulators, and is remembered for the
                // minimum check.
                if (field.isSummary()) {
                    allFields.addAll(keys);
                } else if (field.isAggregate()) {
                    final ValueExpression expression = (ValueExpression) field;
                    numericFields.add(expression);
                    aggregates.addAll(expression.getFlags());
                    filters.addAll(expression.getSources());
                }
            }
        }
        // allFields is always an EnumSet here, so copyOf works even when no summary was given.
        requiredFields = EnumSet.copyOf(allFields);
        
        // A dynamic function whose keys are all already grouping keys needs no per-entry value and
        // gets no index; selectFields resolves it directly. Indexes follow the HashSet's iteration
        // order.
        int index = 0;
        for (ValueFunction function : functions) {
            final Set<SFlowField> functionKeys = function.getKeys();
            if (!allFields.containsAll(functionKeys)) {
                computedIndexes.put(function, index++);
                for (SFlowField key : functionKeys) {
                    hasHashedFields |= key.isAggregated();
                }
            }
        }
        computedFields = new ValueFunction[computedIndexes.keySet().size()];
        for (Map.Entry<ValueFunction, Integer> entry : computedIndexes.entrySet()) {
            computedFields[entry.getValue()] = entry.getKey();
        }
        this.source = source;
        this.context = context;
        // A null minimum means every row passes; otherwise at least one aggregate column must
        // reach it.
        if (minimumValue != null) {
            this.minimum = minimumValue.doubleValue();
            this.hasMinimum = true;
        } else {
            this.hasMinimum = false;
        }
        evaluator = new ValueMapper(aggregates, filters, context);
        this.includeIncomplete = includeIncomplete;
    }
    
    /**
     * Takes precomputed state as given, without copying; callers such as narrow pass sets that are
     * then shared with another Select.
     */
    protected Select(AggregatorSpec source, MetricDimension[] fields, Set<SFlowField> allFields,
            Map<ValueFunction, Integer> computedIndexes, Set<SFlowField> neededFields,
            Set<ValueExpression> numericFields, Set<ValueField> aggregates,
            Set<AccumulatorFunction> filters, Filterable context, Double minimumValue,
            boolean hasHashedFields, boolean includeIncomplete, ValueMapper mapper) {
        this.source = source;
        this.fields = fields;
        this.allFields = allFields;
        // EnumSet.copyOf on a plain empty collection throws IllegalArgumentException, so the empty
        // case is built directly.
        this.requiredFields = allFields.isEmpty() ? EnumSet.noneOf(SFlowField.class) : EnumSet.copyOf(allFields);
        this.computedIndexes = computedIndexes;
        computedFields = new ValueFunction[computedIndexes.keySet().size()];
        for (Map.Entry<ValueFunction, Integer> entry : computedIndexes.entrySet()) {
            computedFields[entry.getValue()] = entry.getKey();
        }
        this.neededFields = neededFields;
        this.numericFields = numericFields;
        this.aggregates = aggregates;
        this.filters = filters;
        this.context = context;
        if (minimumValue != null) {
            this.minimum = minimumValue.doubleValue();
            this.hasMinimum = true;
        } else {
            this.hasMinimum = false;
        }
        this.hasHashedFields = hasHashedFields;
        this.includeIncomplete = includeIncomplete;
        this.evaluator = mapper;
    }

    /**
     * Restricts grouping to the given arguments and returns a PermutedSelect. neededFields,
     * numericFields, aggregates, filters and the evaluator are passed by reference and shared with
     * this instance.
     */
    public Select narrow(Set<FunctionArgument> fields) {
        // retainAll keeps only the key fields that appear among the arguments; a key left out of
        // the arguments stops splitting groups.
        Set<SFlowField> allFields = EnumSet.copyOf(this.allFields);
        allFields.retainAll(fields);
        Map<ValueFunction, Integer> computed = new HashMap<ValueFunction, Integer>(); 
        int index = 0;
        // Kept computed functions are renumbered from 0 in map iteration order, so indexes can
        // differ from this instance's.
        for (Map.Entry<ValueFunction, Integer> entry : computedIndexes.entrySet()) {
            if (fields.contains(entry.getKey())) {
                computed.put(entry.getKey(), index++);
            }
        }
        for (FunctionArgument field : fields) {
            if (field instanceof BaseResolver) {
                final Set<SFlowField> keys = field.getKeys();
                // Skips resolvers already covered either by a kept key set or by a kept computed
                // slot; an uncovered dynamic resolver gets the next slot, otherwise its keys
                // become grouping keys.
                if (allFields.containsAll(keys) || computed.containsKey(field)) {
                    continue;
                }
                if (((BaseResolver) field).isDynamic()) {
                    computed.put((ValueFunction) field, index++);
                } else {
                    allFields.addAll(keys);
                }
            }
        }
        return new PermutedSelect(source, this.fields, allFields, computed, neededFields,
                numericFields, aggregates, filters, context, this.hasMinimum ? minimum : null,
                hasHashedFields, includeIncomplete, evaluator, fields);
    }
    
    public MetricDimension[] getFields() {
        return fields;
    }
    
    /**
     * Example: allFields {A}, neededFields {A}; adding {A, B} records only B in addedFields and
     * addedFieldsBase, so removing {A, B} later drops B and leaves A. EnumSet.copyOf needs a
     * non-empty argument unless it is an EnumSet.
     */
    public void addFields(Set<SFlowField> fields) {
        Set<SFlowField> newFields = EnumSet.copyOf(fields);
        newFields.removeAll(allFields);
        addedFields.addAll(newFields);
        allFields.addAll(newFields);
        newFields = EnumSet.copyOf(fields);
        newFields.removeAll(neededFields);
        addedFieldsBase.addAll(newFields);
        neededFields.addAll(newFields);
        // Invalidates every SelectEntry's cached hash, since the set it hashes over just changed.
        version++;
    }
    
    /**
     * Removes only fields that addFields inserted; fields present from construction stay.
     */
    public void removeFields(Set<SFlowField> fields) {
        Set<SFlowField> newFields = EnumSet.copyOf(fields);
        newFields.retainAll(addedFields);
        allFields.removeAll(newFields);
        addedFields.removeAll(newFields);
        newFields = EnumSet.copyOf(fields);
        newFields.retainAll(addedFieldsBase);
        neededFields.removeAll(newFields);
        addedFieldsBase.removeAll(newFields);
        version++;
    }
    
    void reset() {
        evaluator.deriveFields();
    }
    
        /**
         * Always does a plain pass; a second pass with hashed set runs only when some key is
         * aggregated, so one record can land in the cache twice under different views.
         */
        public void select(QueryCache results, ValueSource src, Cursor counter, boolean withMissing)
            throws QueryException {
        selectInto(results, src, counter, false, withMissing);
        if (hasHashedFields) {
            selectInto(results, src, counter, true, withMissing);
        }
    }
        
    public void selectInto(QueryCache results, ValueSource src, Cursor counter, boolean hashed, boolean withNull)
            throws QueryException {
        // A null result means the source cannot supply the needed fields in this mode, and the
        // record is skipped for this pass.
        final ValueSource filterable = src.withFields(neededFields, context, hashed);
        if (filterable != null) {
            try {
                Counter newValue; 
                // The counter is computed from the original source, while the grouping key is
                // built from the narrowed view.
                if (hasHashedFields) {
                    newValue = evaluator.newValueChecked(counter, src, hashed, withNull);
                } else {
                    newValue = evaluator.newValue(counter, src, withNull);
                }
                if (newValue != null) {
                    // Building the entry evaluates every computed function and its hash, and may
                    // throw QueryUnknownFieldException, caught below.
                    final SelectEntry entry = new SelectEntry(filterable);
                    // An entry with a null required key or a null computed value is dropped unless
                    // incomplete rows were requested.
                    if (includeIncomplete || !entry.hasMissingValues()) {
                        results.add(entry, newValue);
                    }
                }
            } catch (QueryUnknownFieldException error) {
                // if doesn't contain a value from filtered function,
                // then record is skipped
            }
        }
    }
    
    /**
     * Lets callers build a cache key with the same computed values and hashing as selectInto does.
     */
    public ValueSource wrapEntry(ValueSource entry) throws QueryUnknownFieldException {
        return new SelectEntry(entry);
    }
    
    /**
     * Produces one row per call with one value per dimension, in dimension order. The row is added
     * only when it has no aggregate column or at least one aggregate meets the minimum.
     */
    public void selectFields(TablePeriod<?, ?> table, ValueSource entry, Cursor counter, QueryResults results, AgentInterfaceMap map, Date time) {
        final QueryResults.Row row = results.new Row();
        // Without a minimum every row qualifies from the start.
        boolean include = !hasMinimum;
        boolean isAgg = false;
        try {
            for (MetricDimension selector : fields) {
                if (selector.isSummary()) {
                    // With no entry only functions that read no keys can still be resolved; any
                    // other summary column is null.
                    if (entry == null) {
                        if (selector.isFunction() && selector.getKeys().isEmpty()) {
                            row.addValue(((BaseResolver) selector).resolveValue(source, map, entry, counter));
                        } else {
                            row.addValue(null);
                        }
                    } else if (selector.isFunction() && !computedIndexes.containsKey(selector)) {
                        row.addValue(((BaseResolver) selector).resolveValue(source, map, entry, counter));
                    } else {
                        row.addValue(entry.readValueFor((FunctionArgument) selector));
                    }
                } else if (selector.isAggregate()) {
                    isAgg = true;
                    // A missing counter yields 0 and forces the row in, even if 0 is below the
                    // minimum.
                    if (counter == null) {
                        row.addValue(ZERO_VALUE);
                        include = true;
                    } else if (counter instanceof Counter) {
                        long aValue = ((Counter) counter).getValueFor((ValueExpression) selector);
                        int scale = ((ValueExpression) selector).getScale();
                        if (scale == 0) {
                            row.addValue(aValue);
                            include |= aValue >= minimum;
                        } else {
                            // The stored long is a fixed-point value: 12345 with scale 2 becomes
                            // 123.45, then compared against the minimum.
                            double rValue = aValue / Math.pow(10, scale);
                            row.addValue(rValue);
                            include |= rValue >= this.minimum;
                        }
                    } else {
                        // Any other Cursor type cannot supply aggregates; the exception aborts the
                        // whole row, which is reported and not added.
                        throw new QueryUnknownFieldException("Select", "selectFields", selector);
                    }
                } else if (selector.isCumulative()) {
                    if (selector.isFunction()) {
                        row.addValue(((AbstractTimeFunction) selector).computeAt(table, time));
                    } else {
                        row.addValue(table.getTimeField((TimeField) selector));
                    }
                } else if (selector.isRate()) {
                    row.addValue(((MetadataField) selector).valueMatches(entry, counter));
                } else {
                    // The unknown column adds no value, so this row ends up shorter than the
                    // others.
                    Debugger.reportInternalErrorText("Select.selectFields", "Unknown field type for " + selector);
                }
            }
            if (include || !isAgg) {
                results.addRow(row);
            }
        } catch (QueryUnknownFieldException error) {
            Debugger.reportInternalError("Select.selectFields", error);
        }
    }
    
    /**
     * Same threshold rule as selectFields, applied to a counter alone. It is true if any numeric
     * field reaches the minimum after scaling. It is false when a minimum is set but no field
     * reaches it, including when there are no numeric fields.
     */
    public boolean valueExceedsMin(Counter value) {
        if (!hasMinimum || value == null) {
            return true;
        }
        for (ValueExpression field : numericFields) {
            try {
                long aValue = value.getValueFor(field);
                int scale = field.getScale();
                if (scale == 0) {
                    if (aValue >= minimum) {
                        return true;
                    }
                } else {
                    double rValue = aValue / Math.pow(10, scale);
                    if (rValue >= minimum) {
                        return true;
                    }
                }
            } catch (QueryUnknownFieldException error) {
                // A field the counter cannot supply is reported and skipped; the remaining fields
                // are still checked.
                Debugger.reportInternalError("Select.valueExceedsMin", error);
            }
        }
        return false;
    }
    
    /**
     * Collects the non-null address keys of resolver dimensions.
     */
    public Set<AbstractAddress> getTypes() {
        Set<AbstractAddress> types = new HashSet<AbstractAddress>();
        for (MetricDimension field : fields) {
            if (field instanceof BaseResolver) {
                final AbstractAddress key = ((BaseResolver) field).getKey();
                if (key != null) {
                    types.add(key);
                }
            }
        }
        return types;
    }

    public Set<SFlowField> getKeyFields() {
        Set<SFlowField> fieldNames = EnumSet.noneOf(SFlowField.class);
        for (MetricDimension field : fields) {
            if (field instanceof BaseResolver) {
                final SFlowField flowField = ((BaseResolver) field).getField();
                if (flowField != null) {
                    fieldNames.add(flowField);
                }
            }
        }
        return fieldNames;
    }
    
    /**
     * The types argument is handed on, and the period supplies only its start and end times.
     */
    public AgentInterfaceMap createQuery(Set<AbstractAddress> types, TablePeriod<?, ?> period) throws QueryException, QueryUnknownFieldException {
        return new AgentInterfaceMap(source, types, period.getStart(), period.getEnd());
    }

    @Override
    public String toString() {
        return "Select" + Arrays.toString(fields);
    }

    /**
     * Cache key for one grouped record: delegates raw reads to the wrapped source and stores the
     * results of computed functions. Equality and hash cover allFields of the enclosing Select
     * plus those computed values.
     */
    private class SelectEntry implements ValueSource {

        private ValueSource inner;
        private Object[] values = null;
        private int hash = 0;
        private int hashVersion = 0;
        /**
         * Set when a required key reads null or a computed function returns null; only the
         * constructor sets it.
         */
        private boolean hasNull = false;
        
        public SelectEntry(ValueSource value) throws QueryUnknownFieldException {
            inner = value;
            if (computedFields.length > 0) {
                values = new Object[computedFields.length];
                for (int i = 0; i < computedFields.length; i++) {
                    // Passes this entry, not the raw source, so a function can read through
                    // readValueFor, including slots already filled.
                    values[i] = computedFields[i].evaluate(source, this);
                    hasNull |= values[i] == null;
                }
            }
            // Only this first computation may set hasNull; later recomputations after key changes
            // pass false.
            hash = computeHash(true);
            hashVersion = version;
        }
        
        boolean hasMissingValues() {
            return hasNull;
        }
        
        @Override
        public Set<SFlowField> getFields() {
            return allFields;
        }

        @Override
        public Object readValue(SFlowField field) throws QueryUnknownFieldException {
            return inner.readValue(field);
        }
        
        /**
         * Raw fields go straight to the wrapped source. Anything else must have a computed slot,
         * otherwise it is reported as unknown.
         */
        @Override
        public Object readValueFor(FunctionArgument field) throws QueryUnknownFieldException {
            if (field instanceof SFlowField) {
                return inner.readValueFor(field);
            } else {
                final Integer index = computedIndexes.get(field);
                if (index != null) {
                    return values[index];
                } else {
                    throw new QueryUnknownFieldException("Select.SelectEntry", "getField", field);
                }
            }
        }

        /**
         * Succeeds only when every requested field is already a grouping key; otherwise returns
         * null, which selectInto treats as a skip.
         */
        @Override
        public ValueSource withFields(Set<SFlowField> fields, Filterable filter, boolean hashed) {
            final Set<SFlowField> newFields = EnumSet.copyOf(fields);
            newFields.removeAll(allFields);
	    return newFields.isEmpty() ? inner.withFields(fields, filter, hashed) : null;
        }

        @Override
        public ValueField.Direction getDirectionFor(Filterable filter) {
            return inner.getDirectionFor(filter);
        }
        
        @Override
        public ValueField.Direction getDefaultDirection() {
            return inner.getDefaultDirection();
        }

        /**
         * For each non-null key, in EnumSet ordinal order, the accumulator shifts left 8 bits and
         * XORs the value's hash. Example: hashes 1 then 2 give 1, then 258. The long is folded to
         * an int by XORing its halves and combined with the hash of the computed values. Null keys
         * change nothing.
         */
        private int computeHash(boolean setNull) {
            long ret = 0;
            try {
                for (SFlowField field : allFields) {
                    final Object fValue = inner.readValue(field);
                    if (fValue != null) {
                        ret <<= 8;
                        ret ^= fValue.hashCode();
                    } else if (setNull && requiredFields.contains(field)) {
                        hasNull = true;
                    }
                }
            } catch (QueryUnknownFieldException error) {
                Debugger.reportInternalError("Select.SelectEntry.computeHashCode", error);
            }
            if (values != null) {
                return Arrays.hashCode(values) ^ (int) (ret ^ (ret >>> 32));
            } else {
                return (int) (ret ^ (ret >>> 32));
            }
        }

        @Override
        public int hashCode() {
            // addFields or removeFields changed allFields since the last computation, so the hash
            // is rebuilt over the current set.
            if (hashVersion != version) {
                hash = computeHash(false);
                hashVersion = version;
            }
            return hash;
        }

        @Override
        public boolean equals(Object value) {
            if (value instanceof SelectEntry) {
                SelectEntry other = (SelectEntry) value;
                try {
                    // Reference comparison: only entries whose enclosing Selects share the same
                    // allFields object can be equal. The comparison covers each key, with null
                    // matching only null, and then the computed values.
                    if (allFields == other.getFields()) {
                        for (SFlowField field : allFields) {
                            final Object fValue = inner.readValue(field);
                            if (fValue != null) {
                                if (!fValue.equals(other.readValue(field))) {
                                    return false;
                                }
                            } else if (other.readValue(field) != null) {
                                return false;
                            }
                        }
                        if (values != null) {
                            return Arrays.equals(values, other.values);
                        } else {
                            return other.values == null;
                        }
                    }
                } catch (QueryUnknownFieldException error) {
                    Debugger.reportInternalError("Select.SelectEntry.equals", error);
                }
            }
            return false;
        }
        
        @Override
        public String toString() {
            final StringBuilder writer = new StringBuilder("SelectEntry(");
            boolean first = true;
            for (SFlowField field : allFields) {
                if (first) {
                    first = false;
                } else {
                    writer.append(", ");
                }
                try {
                    writer.append(field).append(" = ").append(inner.readValue(field));
                } catch (QueryUnknownFieldException error) {
                    writer.append("<UnknownField>");
                }
            }
            // values is non-null whenever this loop runs, because the constructor fills it when
            // computedFields is non-empty.
            for (int i = 0; i < computedFields.length; i++) {
                if (first) {
                    first = false;
                } else {
                    writer.append(", ");
                }
                writer.append(computedFields[i]).append(" = ").append(values[i]);
            }
            writer.append(')');
            return writer.toString();
        }
    }
}
