package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.RowVisitor;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import java.util.EnumSet;
import java.util.Set;

/**
 * This abstract class holds flow data that is exported as a cursor.
 *
 */
public abstract class AbstractFlowData implements Cursor {
    /**
     * The copy is shallow, so any array or mutable field a subclass holds is shared with the
     * original unless the subclass copies it itself.
     */
    @Override
    public AbstractFlowData clone() {
        AbstractFlowData copy=null;
        try {
            copy = (AbstractFlowData)super.clone();
        } catch(CloneNotSupportedException e) {
            // If cloning fails the error is reported and null is returned, so callers must handle
            // a null copy.
            Debugger.reportInternalError("AbstractFlowData.clone", e);
        }
        return copy;
    }

    /**
     * Copy the contents of otherAccumulator into this one.
     * @param otherAccumulator
     */
    abstract public void copyFrom(AbstractFlowData otherAccumulator);
    
    /**
     * Apply a scale factor to this record.
     * @param shiftAmount
     */
    abstract public void setScale(double shiftAmount);

    /**
     * Determine the value of the specified field for the given source.
     * @param field
     * @param source
     * @param accumulate
     * @return the field's value
     * @throws QueryUnknownFieldException
     */
    abstract protected long valueOf(ValueField field,
            ValueSource source,
            boolean accumulate)
            throws QueryUnknownFieldException;

    /**
     * @see com.elbenia.sflowtrend.query.Cursor#readFields
     */

    @Override
    public void readFields(
            Set<ValueField> allFields,
            ValueSource source,
            RowVisitor cells)
            throws QueryUnknownFieldException {
        /*
         * Walk through the ValueField's exported by this accumulator, and
         * see which ones are among the requested fields
         */
        Set<ValueField> matchedFields = EnumSet.copyOf(this.getCounterFields());
        // The copy matters: retainAll on getCounterFields() itself would change the set this record
        // exports.
        matchedFields.retainAll(allFields);

        // Only fields both exported here and requested are visited, so a requested field this
        // record lacks yields no cell.
        for(ValueField field : matchedFields)
            cells.visit(field, getRawField(field, source));

        // The matched fields are complete
        // They shouldn't match another clause

        allFields.removeAll(matchedFields);
    }

    /**
     * @see com.elbenia.sflowtrend.query.Cursor#readDirectedFields
     */

    @Override
    public void readDirectedFields(
            Set<ValueField> allFields,
            ValueSource source,
            RowVisitor cells,
            boolean accumulate)
            throws QueryUnknownFieldException {
        /*
         * Walk through the ValueField's exported by this accumulator, and
         * see which ones are among the requested fields
         */
        Set<ValueField> matchedFields = EnumSet.copyOf(this.getCounterFields());
        matchedFields.retainAll(allFields);

        // Fields are visited in the EnumSet's declaration order, not the order they were requested
        // in.
        for(ValueField field : matchedFields)
            cells.visit(field, valueOf(field, source, accumulate));

        // The matched fields are complete
        // They shouldn't match another clause

        allFields.removeAll(matchedFields);
    }

    /**
     * Append a description of this record to output.
     */
    abstract public StringBuilder appendTo(StringBuilder output);

    
    /**
     * Subclasses describe themselves only through appendTo, so toString never has to be
     * overridden.
     */
    @Override
    public String toString() {
        return appendTo(new StringBuilder()).toString();
    }
}
