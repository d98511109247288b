/*
 * Extends a counter record with the operations used to merge and route counter blocks: copying,
 * accumulating new data into a target, a weighted variant, status flags, and lookup of the
 * aggregation key, target table and data source descriptor for a given aggregator specification.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;

public interface CountersEntry extends CounterRecord {

    CountersEntry duplicate();

    /**
     * Takes both the target and the new data as arguments rather than acting on this entry alone.
     */
    void accumulate(CountersEntry targetData, CountersEntry newData);

    void accumulateWeighted(CountersEntry targetData, CountersEntry newData, double weight);

    boolean isCounterValid();

    boolean isFixed();

    boolean isDirty();
    
    Object getSource();

    ValueSource getEntryKey(AggregatorSpec specification);

    Table<ValueSource, CounterRecord> getDbTable(AggregatorSpec specification);
    
    AbstractDatasrcDescriptor getDescriptor();

}
