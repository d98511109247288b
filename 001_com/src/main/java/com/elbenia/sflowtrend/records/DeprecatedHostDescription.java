/*
 * Describes a counter block holding only the two deprecated host description fields, built through
 * one shared private instance whose inner CountersRecord carries no counter values.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.ValueField;

/**
 * Counters of the deprecated host description
 *
 */
public class DeprecatedHostDescription extends AbstractCounters {
    private static final ValueField[] deprecatedCounters = {
            ValueField.deprecatedMachineType,
            ValueField.deprecatedOsName,
    };
    private static final String NAME = "DeprecatedHostDescription";
    private static final int CLASS_ID = 2000;

    private static final DeprecatedHostDescription INSTANCE = new DeprecatedHostDescription();

    private DeprecatedHostDescription() {
        super(CLASS_ID, NAME, deprecatedCounters, new ValueField[0]);
    }
    
    public static AbstractCounters.CountersRecord newCounters() {
    	// The record is created as an inner object of the single shared instance and gets an empty
    	// counter array.
    	return INSTANCE.new CountersRecord(new long[0]);
    }
}
