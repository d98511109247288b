/*
 * Contract for turning one metric's change in magnitude at a given time into an event record.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.elbenia.sflowtrend.event.EventRecord;

import java.util.Date;

public interface EventFactory
{
    EventRecord createEvent(Date date, byte oldMagnitude, byte newMagnitude);
}
