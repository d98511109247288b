/*
 * Lists the event kinds; getNode keys a localised string by the event-type root and the constant's
 * own name.
 */
package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.LocalisedString;

public enum EventType
{

    system,
    ifCountersThresholdFalling,
    ifCountersThresholdRising,
    scheduledReport;

    public LocalisedString getNode()
    {
        return LocalisedString.create(ServerResource.eventTypeRoot, name());
    }
}
