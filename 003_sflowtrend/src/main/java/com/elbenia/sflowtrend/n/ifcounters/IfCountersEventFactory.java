/*
 * Creates interface-counter event records for one agent interface, tagging each with the threshold
 * type set most recently. Callers must call setType before each createEvent, so the event names
 * the metric whose magnitude changed.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.elbenia.sflowtrend.device.identity.AgentAddress;
import com.elbenia.sflowtrend.device.identity.AgentInterface;
import com.elbenia.sflowtrend.event.EventRecord;
import com.elbenia.sflowtrend.event.IfCountersEvent;

import java.util.Date;

public class IfCountersEventFactory implements EventFactory
{
    private AgentInterface source;
    private IfCountersThresholdType type;

    public IfCountersEventFactory(AgentAddress agent, long ifIndex)
    {
        source = new AgentInterface(agent, ifIndex);
    }

    /**
     * Package-private, so only code in this package can switch the metric that later events are
     * tagged with.
     */
    void setType(IfCountersThresholdType type)
    {
        this.type = type;
    }

    @Override
    public EventRecord createEvent(Date date, byte oldMagnitude,
                                   byte newMagnitude)
    {
        return(new IfCountersEvent(date, source, type, oldMagnitude, newMagnitude));
    }
}
