/*
 * Builds an event from a timestamp and a previous and new magnitude.
 */
package com.elbenia.sflowtrend.threshold;

import com.elbenia.sflowtrend.event.Event;

import java.util.Date;

public interface EventFactory {

   Event createEvent(Date timestamp, byte prevMagnitude, byte newValue);
}
