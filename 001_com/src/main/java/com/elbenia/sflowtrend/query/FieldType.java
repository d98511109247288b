package com.elbenia.sflowtrend.query;

/**
 * The data type of a key field.
 */
public enum FieldType {
    address,
    booleanType,
    integer,
    longType,
    port,
    string,
    uuid;

    /**
     * True for the types whose values are written as quoted text in a filter expression.
     */
    public boolean needsQuoting() {
        return this == address || this == string || this == uuid;
    }
}
