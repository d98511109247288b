package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Event severity, from informative to critical-error.
 * 
 */
public enum Severity {
    informational, warning, critical;
    
    private static final Severity[] VALUES;
    static {
        // Cached once so reads do not clone the values array each time.
        VALUES = Severity.values();
    }

    /**
     * Read a severity directly from a buffer
     * 
     * @param buffer   the buffer to read from
     * 
     * @return         the new severity
     * 
     * @throws IllegalClassIDException if the type was out of range
     */
    public static Severity read(ByteBuffer buffer) throws IllegalClassIDException {
        byte value = buffer.get();
        // The byte is the ordinal, so stored values depend on the constants keeping their order;
        // adding one in the middle shifts older data.
        if (value >= 0 && value < VALUES.length) {
            return VALUES[value];
        }
        throw new IllegalClassIDException("Event.Severity", "load", value);
    }

    /**
     * Write the severity directly to the output
     * 
     * @param output   the output to write to
     * 
     * @throws IOException if an I/O error occurred
     */
    public void write(DataOutput output) throws IOException {
        // Writes the ordinal, for example 2 for critical, as read back by read.
        output.writeByte(ordinal());
    }
    
    
    public LocalisedString toLabel(){ 
        
        return LocalisedString.create(ServerResource.eventSeverityRoot,
            this.name());
        
    }
}
