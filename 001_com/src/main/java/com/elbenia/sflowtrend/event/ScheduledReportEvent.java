/*
 * Carries a report schedule's state change as an event, with report id, schedule id, last start
 * and stop times and schedule state taken from a ScheduleStatus. The extra fields are exposed to
 * queries through readValue and are persisted after the base event fields. Records under two class
 * ids are accepted: validate registers this type for both, read parses either layout, and write
 * always produces the id 4 layout that includes the state.
 */
package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.report.ScheduleStatus;
import com.elbenia.sflowtrend.report.ScheduleStatus.ScheduleState;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.DateSerialization;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.LocalisedDate;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;
import com.elbenia.sflowtrend.support.UuidCodec;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * An scheduled report event.
 *
 */
public class ScheduledReportEvent extends Event {
    
    /**
     * Class id 3 records end after the stop time; id 4 records add the state name as a string.
     */
    private static final int SCHEDULE_START_CLASS_ID = 3;
    private static final int SCHEDULE_STATE_CLASS_ID = 4;
    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.event");

    private String reportId;
    private UUID scheduleId;
    private Date startTime;
    private Date stopTime;
    private ScheduleState state;
    
    
    /**
     * Used by read to build loaded events and as the instance registered with the loader; fields
     * other than the event type stay null until filled.
     */
    public ScheduledReportEvent(){
        this.eventType = EventType.scheduledReport;        
    }

 
    /**
     * 
     * 
     * @param time      the event date
     * @param reportId  the id of the report
     * @param name      the detail text, empty if null
     * @param id        the id of the schedule
     * @param status    the current status of the schedule
     */
    public ScheduledReportEvent(Date time, String reportId, String name, UUID id, ScheduleStatus status) {
        // Category and event subtype come from the status; a null name becomes an empty detail
        // text.
        super(time, status.getCategory(),
              EventType.scheduledReport, 
              status.getEventType(),
              name != null  ? name : "");
                        
        this.reportId = reportId;
        this.scheduleId = id;
        this.startTime = status.getLastStartTime();
        this.stopTime = status.getLastStopTime();
        this.state = status.getState();        
    }
    
    final String getReportId() {
        return reportId;
    }

    final UUID getScheduleId() {
        return scheduleId;
    }

    final ScheduleState getState() {
        return state;
    }
    
    
    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
        switch(field) {
            case reportId:
                return this.reportId;
                
            case reportScheduleId:
                return this.scheduleId;
            
            // Times are wrapped for localised long-format display; a missing time gives null
            // rather than an object.
            case reportScheduleFormattedStartTime:
                return (this.startTime != null) ? new LocalisedDate(this.startTime, 0, 
                        DateFormat.LONG, true, true, true) : null;
            
            case reportScheduleFormattedStopTime:
                return (this.stopTime != null) ? new LocalisedDate(this.stopTime, 0, 
                        DateFormat.LONG, true, true, true) : null;
        
            default:
                return super.readValue(field);   
        }
    }

    @Override
    public void validate(PersistentLoader<Event> loader) throws IllegalClassIDException {
        loader.register(this, SCHEDULE_START_CLASS_ID);
        loader.register(this, SCHEDULE_STATE_CLASS_ID);
    }

    @Override
    public Event read(ByteBuffer buffer, int classId, PersistentLoader<Event> loader)
            throws BufferUnderflowException, IllegalClassIDException
    {
        // Only checked with assertions enabled; otherwise any id other than 4 is read with the id
        // 3 layout.
        assert (classId == SCHEDULE_STATE_CLASS_ID  || classId == SCHEDULE_START_CLASS_ID) :
                "ScheduledReportEvent.loadFrom: unknown class ID " + classId;

       ScheduledReportEvent newEvent = new ScheduledReportEvent();
       // Fields are read in the same order write emits them, so the two must change together.
       newEvent.readFields(buffer);
       newEvent.reportId = StringIo.readString(buffer);
       newEvent.scheduleId = UuidCodec.readUuid(buffer);
       newEvent.startTime = DateSerialization.readDate(buffer);
       newEvent.stopTime = DateSerialization.readDate(buffer);
       newEvent.state = null;

       // Same value as SCHEDULE_STATE_CLASS_ID.
       if (classId == 4) {
           String stateString = StringIo.readString(buffer);
           try {
               newEvent.state = Enum.valueOf(ScheduleState.class, stateString);
           } catch (IllegalArgumentException e) {
               LOGGER.severe("ScheduledReportEvent: unknown state loading event: " + stateString);
           }
       }
       return newEvent;
    }
    
    
    @Override
    public void write(DataOutput stream) throws IOException {
        // The id precedes the base fields; read receives it as classId and starts with readFields.
        PersistentLoader.writeId(stream, this);
        super.writeFields(stream);
        StringIo.writeString(stream, reportId);
        UuidCodec.writeUuid(stream, scheduleId);
        DateSerialization.writeDate(stream, startTime);
        DateSerialization.writeDate(stream, stopTime);
        // A null state, as happens for events loaded from id 3 records or with an unknown state,
        // is written as an empty string.
        StringIo.writeString(stream, state != null ? state.name() : "");        
    }    
    
    
    @Override
    public int classId() {
        // Matches SCHEDULE_STATE_CLASS_ID, the layout that write produces.
        return 4;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ScheduledReportEvent(");
        this.appendDescription(builder);                
        builder.append(",\n    reportId = ").append(reportId).append(", scheduleId = ").append(scheduleId);
        builder.append(",\n   startTime = ").append(startTime).append(", stopTime = ").append(stopTime);
        builder.append(", state = ").append(state).append(')');        
        return builder.toString();
    }    
}
