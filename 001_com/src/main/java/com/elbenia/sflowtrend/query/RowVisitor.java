package com.elbenia.sflowtrend.query;

/**
 * Receives the counter values of a row, one field at a time.
 */
public interface RowVisitor {

    /**
     * Takes the value of one counter field.
     *
     * @param field the counter field
     * @param value the value of the field
     * @throws QueryUnknownFieldException if the visitor does not take the field
     */
    void visit(ValueField field, long value) throws QueryUnknownFieldException;
}
