package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.threshold.Magnitude;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base class for all threshold-based events.
 */
public abstract class ThresholdEvent extends Event {
    protected byte prevThresholdMagnitude;
    protected byte currThresholdMagnitude;
    
    protected ThresholdEvent() {
    } 
   
    /**
     * Construct a threshold event
     * 
     * @param time        the date/time of the event
     * @param type        the event type
     * @param prevMag     the previous threshold magnitude
     * @param currMag     the current threshold magnitude
     * @param msg         the message format
     * @param args        arguments to be passed to the detailString localiser
     */
    protected ThresholdEvent(Date time, EventType type, 
            byte prevMag, byte currMag, ServerResource msg, String... args) {
        
        // Severity comes from the current magnitude, so a falling event gets the severity of the
        // level it fell to.
        super(time, Magnitude.toSeverity(currMag), type, msg, args);
        
        prevThresholdMagnitude = prevMag;
        currThresholdMagnitude = currMag;
    }
    
    /**
     * Returns true for rising thresholds, false if falling
     * 
     * @return  true for rising threshold events
     */
    final boolean isRising() {
        // Equal magnitudes count as falling.
        return prevThresholdMagnitude < currThresholdMagnitude;
    }
    
    
    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
        switch (field) {
            case prevThresholdMagnitude:
                return prevThresholdMagnitude;
            case currThresholdMagnitude:
                return currThresholdMagnitude;
        
            default:
                return super.readValue(field);
        }
    }
    
    
    @Override
    protected void readFields(ByteBuffer buffer) throws BufferUnderflowException, IllegalClassIDException {
        super.readFields(buffer);
        // Read order must match writeFields: base fields first, then previous and current
        // magnitude, one byte each.
        prevThresholdMagnitude = buffer.get();
        currThresholdMagnitude = buffer.get();
    }
    
    
    @Override
    protected void writeFields(DataOutput stream) throws IOException {
        super.writeFields(stream);
        stream.writeByte(prevThresholdMagnitude);
        stream.writeByte(currThresholdMagnitude);
    }
}
