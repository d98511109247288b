package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.support.BinaryValue;

/**
 * <p>
 * Abstraction for counter blocks.  Each counter value is associated
 * with a ValueField enumeration value.</p>
 * 
 * @see <code>com.elbenia.sflowtrend.query.ValueField</code>,
 *      <code>com.elbenia.sflowtrend.query.Cursor</code>
 *
 */
public interface CounterRecord extends Cursor, BinaryValue<CounterRecord> {
    /**
     * Retrieve a counter value by ValueField.
     * @param field the ValueField enumeration value for the targeted counter
     * @return the long value associated with the field
     * @throws QueryUnknownFieldException if this record doesn't contain the requested value
     */
    public long getValue(ValueField field) throws QueryUnknownFieldException;
    
    /**
     * Determine if the specified ValueField is supported by this record.
     * @param field the ValueField enumeration value for the targeted counter
     * @return true if field is supported
     */
    public boolean hasValue(ValueField field);
        
    /**
     * Append a verbose description of the counter values in this record to 
     * a StringBuilder.
     * @param sb the target StringBuilder
     * @return the passed StringBuilder
     */
    public StringBuilder appendDescription(StringBuilder sb);

}
