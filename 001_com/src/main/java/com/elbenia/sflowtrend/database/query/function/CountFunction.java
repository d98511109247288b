/*
 * Counts the distinct combinations of key values among the records merged into a query row. The
 * prototype from the no-argument constructor becomes a keyed instance through create or withArgs.
 * Each record then gets one Count accumulator holding the list of its key values, and the
 * accumulators of a row are merged with add, which unions their sets. The row's value is the size
 * of that union. It is never scaled, has unit count and scale 0, and equality depends only on the
 * key fields.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Counts the distinct combinations of its key fields among the records merged into a row; e.g.
 * count(srcAddr, destAddr) in rows grouped by srcAddr gives the number of destinations.
 */
public class CountFunction extends AccumulatorFunction {
    private static final String COUNT_TAG = "count";
    /**
     * Parameter name shown in the signature; the function is declared variadic, so this one name
     * stands for one or more keys.
     */
    private static final String keyTag = "key";

    private final SFlowField[] keys;

    /**
     * Prototype with no keys: getLabel gives its signature, and its accumulators would all hold
     * the same empty list, so each row would count 1.
     */
    CountFunction() {
        super(null, true, keyTag);
        keys = new SFlowField[0];
    }

    public CountFunction(LocalisedString label, SFlowField... keys) {
        super(label, true, keyTag);
        this.keys = keys;
    }

    @Override
    public AbstractFunction create(LocalisedString label, List<Object> argList) throws IllegalParameterException {
        // An empty argument list is reported through throwArgCount.
        if (argList.isEmpty()) {
            throwArgCount("create");
        }
        SFlowField[] fields = new SFlowField[argList.size()];
        for (int i = 0; i < fields.length; i++) {
            Object o = argList.get(i);
            // Each argument must be a field; a literal value such as a number is reported through
            // throwNotKey.
            if (!(o instanceof SFlowField)) {
                throwNotKey("create", o);
            }
            fields[i] = (SFlowField) o;
        }
        return new CountFunction(label, fields);
    }

    @Override
    public AbstractFunction withArgs(List<Object> argList) throws IllegalParameterException {
        // A leading string is a display label resolved through ServerResource, and the rest are
        // keys; e.g. ("dests", srcAddr, destAddr) gives a label and two keys, while (srcAddr,
        // destAddr) gives no label.
        if (!argList.isEmpty() && argList.get(0) instanceof String) {
            return create(new LocalisedString(ServerResource.class, (String) argList.get(0)), argList.subList(1, argList.size()));
        }
        return create(null, argList);
    }

    @Override
    public AccumulatorFunction normalize() {
        // Count keeps no state shared between accumulators, so the same instance serves as its
        // normalized form.
        return this;
    }

    @Override
    public Accumulator newAccumulator(ValueSource predicate, Cursor sample) throws QueryUnknownFieldException {
        // Key values are read in key order; wrapping the array as a list gives the element-wise
        // equals and hashCode the HashSet needs to treat equal combinations as one.
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = predicate.readValue(keys[i]);
        }
        return new Count(Arrays.asList(values));
    }

    @Override
    public Accumulator newAccumulatorFor(ValueSource predicate, Cursor sample, boolean ingressOnly)
            throws QueryUnknownFieldException {
        // Direction does not change which key combinations exist, so the ingress-only case counts
        // the same way.
        return newAccumulator(predicate, sample);
    }

    @Override
    public int getScale() {
        return 0;
    }

    @Override
    public ValueUnit getUnit() {
        return new ValueUnit(ValueUnit.BaseUnit.count);
    }

    @Override
    public Set<SFlowField> getKeys() {
        // An EnumSet drops duplicate keys, so count(srcAddr, srcAddr) reports srcAddr once.
        Set<SFlowField> result = EnumSet.noneOf(SFlowField.class);
        result.addAll(Arrays.asList(keys));
        return result;
    }

    @Override
    public String getName2() {
        return COUNT_TAG;
    }

    @Override
    public String getLabel(Locale l) {
        if (keys.length == 0) {
            return describeSignature();
        }
        // Builds name(key1, key2), with each key's localized label separated by a comma and a
        // space.
        StringBuilder b = appendLabel(l, new StringBuilder(getName2()).append('('));
        for (int i = 0; i < keys.length; i++) {
            b.append(i > 0 ? ", " : "").append(keys[i].getLabel(l));
        }
        return b.append(')').toString();
    }

    @Override
    public int hashCode() {
        // Equality compares the key array in order and ignores the label, so instances with
        // different labels are equal; this hash uses the same keys, plus the constant name, to
        // stay consistent with it.
        return getName2().hashCode() ^ Arrays.hashCode(keys);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CountFunction && Arrays.equals(keys, ((CountFunction) o).keys);
    }

    // the distinct key combinations seen; its value is their number
    private static class Count implements Accumulator {
        /**
         * Not final so that clone can give the copy a set of its own.
         */
        private Set<List<Object>> seen = new HashSet<List<Object>>();

        Count(List<Object> first) {
            // Each accumulator starts from the single combination of its own record.
            seen.add(first);
        }

        @Override
        public void add(Accumulator b) {
            // Accumulators of other types are ignored; e.g. merging {[a,b]} with {[a,b],[a,c]}
            // leaves two combinations, so the count is 2.
            if (b instanceof Count) {
                seen.addAll(((Count) b).seen);
            }
        }

        /**
         * The number of distinct combinations; a count is not a share of a total.
         */
        @Override
        public long percentOf(long total) {
            return seen.size();
        }

        /**
         * A count of distinct values is not scaled.
         */
        @Override
        public void scale(double scale) {
        }

        @Override
        public Accumulator clone() {
            try {
                Count c = (Count) super.clone();
                // super.clone copies only the reference, so without a new set, adding to the copy
                // would change the original too.
                c.seen = new HashSet<List<Object>>(seen);
                return c;
            } catch (CloneNotSupportedException e) {
                Debugger.reportInternalError("CountFunction.Count.clone", e);
                return null;
            }
        }

        @Override
        public String toString() {
            return String.valueOf(seen.size());
        }
    }
}
