package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

/*
 * This type represents a simple system event that is documented
 * based on a message and classification.
 *
 */
public class SystemEvent extends Event
{

    // EXTERNAL INTERFACE

    /**
     * Creates new system event for later reading.
     */
    public SystemEvent()
    {
        super();
        // Fields are left at their defaults until readFields fills them in.
        this.eventType = EventType.system;
    }

    /**
     * Creates a SystemEvent of a known type.
     * 
     * @param time of the event to provide a common reference point for all events across the server
     * @param severity of the event, typically informational, warning or critical
     * @param message formats the message-specific information
     * @param arguments values for inserting into the message
     */
    public SystemEvent(Date time, 
                       Severity severity, 
                       ServerResource message, 
                       String... arguments)
    {
        super(time, severity, EventType.system, message, arguments);
    }

    // IMPLEMENTATION

    private static final int CLASS_ID = 1;

    @Override
    public Event read(ByteBuffer data, int classId, PersistentLoader<Event> loader)
            throws BufferUnderflowException, IllegalClassIDException
    {
        // Checked only when assertions are enabled.
        assert(classId == 1) : "SystemEvent.loadFrom: unknown classID " + classId;

        SystemEvent result = new SystemEvent();
        result.readFields(data);
        return result;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        PersistentLoader.writeId(out, this);
        super.writeFields(out);
    }

    @Override
    public int classId()
    {
        // Returns the class id used as the persistence tag.
        return CLASS_ID;
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("SystemEvent(");
        appendDescription(result);
        result.append(')');
        return result.toString();
    }
}
