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
     * True for the types whose values are written as quoted text in a filter expression: all but
     * numbers and flags (a port reads as e.g. "udp:53").
     */
    public boolean needsQuoting() {
        // Any type added to the enum is quoted unless it is excluded here.
        return this != booleanType && this != integer && this != longType;
    }
}
