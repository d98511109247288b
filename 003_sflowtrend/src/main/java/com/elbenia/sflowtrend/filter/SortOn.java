/*
 * Orders Accumulator objects by the long value each holds for one numeric field, serving as a
 * Comparator when results are ranked. The constructor checks the field and fixes the direction.
 * compare reads the field from both accumulators and wraps lookup failures in an unchecked
 * SortFieldException. perInterval is only stored and exposed for callers.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.database.Accumulator;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.database.filter.field.NumericField;

import java.util.Comparator;

/**
 * Compares two accumulators using fields and parameters
 */

public class SortOn implements Comparator<Accumulator> {

    /**
     * Unchecked because Comparator.compare cannot declare checked exceptions; getCause returns the
     * original UnknownFieldException.
     */
    public static class SortFieldException extends RuntimeException {
        private UnknownFieldException cause;
        private SortFieldException(UnknownFieldException cause) {
            super("Unknown sort field: "+cause.getLocalizedMessage());
            this.cause = cause;
        }
        @Override
        public synchronized UnknownFieldException getCause() {
            return cause;
        }
    }

    private NumericField valueField = null;
    private boolean descending;
    private boolean perInterval;

    public SortOn(Localizable sortOn, boolean descending, boolean perInterval) throws IllegalArgumentException {
        // An editable field is rejected outright with IllegalArgumentException.
        if (sortOn.isEditable()) {
            throw new IllegalArgumentException(
                "SortOn.SortOn: "+sortOn+": is not a value field"
                );
        }
        // Only a sortable field is kept; otherwise valueField stays null and descending and
        // perInterval keep their false defaults.
        if (sortOn.isSortable()) {
            this.descending = descending;
            this.perInterval = perInterval;
            valueField =(NumericField) sortOn;
        }
    }

    @Override
    public int compare(Accumulator key1, Accumulator key2) throws SortFieldException {
        try {
            long v1 = key1.getFieldValue(valueField);
            long v2 = key2.getFieldValue(valueField);
            // Trace: with descending false, v1 = 3 and v2 = 5 give direction 1 and return 1, and
            // with descending true they return -1; equal values return 0. Comparing instead of
            // subtracting avoids overflow on large longs.
            int direction = descending ? -1 : 1;
            return v1 < v2 ? direction : v1 > v2 ? -direction : 0;
        } catch (UnknownFieldException ex) {
            throw new SortFieldException(ex);
        }
    }

    public boolean isPerInterval() {
        return perInterval;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SortOn(")
            .append(valueField)
            .append(", descending: ")
            .append(descending)
            .append(", perInterval: ")
            .append(perInterval)
            .append(')');
        return sb.toString();
    }
}
