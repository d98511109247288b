package com.elbenia.sflowtrend.query;

import java.util.Set;

/**
 * A record of data at the current state of a query.
 */
public interface Cursor extends Cloneable {

    /**
     * Gets a value from the relation.
     *
     * @param field the value field to get
     * @param index the column to get
     * @return the requested value
     * @throws QueryUnknownFieldException if field is not supported
     */
    long getRawField(ValueField field, ValueSource index) throws QueryUnknownFieldException;

    /**
     * The value fields that can be retrieved by this record.
     *
     * @return the fields supported by this record
     */
    Set<ValueField> getCounterFields();

    /**
     * Collects all the fields in the relation into a set.
     *
     * @param fields the set to collect fields into.
     * @param index the column to collect fields for
     * @param visitor the value visitor to invoke on the fields
     * @throws QueryUnknownFieldException if a field is not supported in this
     *         context
     */
    void readFields(Set<ValueField> fields, ValueSource index, RowVisitor visitor)
            throws QueryUnknownFieldException;

    /**
     * Works like readFields, but reads the fields of the other direction as zero: egress fields
     * when ingressOnly is true, ingress fields otherwise.
     */
    public void readDirectedFields(Set<ValueField> set, ValueSource index, RowVisitor visitor,
            boolean ingressOnly) throws QueryUnknownFieldException;
}
