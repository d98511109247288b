/*
 * Builds threshold events for one agent interface and tags each one with the counter type set most
 * recently. Callers must call setType before each update that may create an event.
 */
package com.elbenia.sflowtrend.threshold;

import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.event.IfCountersThresholdEvent;

import java.util.Date;

public class ThresholdEventFactory implements EventFactory {

   private AgentInterface counter;

   /**
    * Null until setType is first called.
    */
   private IfCountersThresholdType type;

   public ThresholdEventFactory(NetworkAddress agent, long ifIndex) {
      this.counter = new AgentInterface(agent, ifIndex);
   }

   void setType(IfCountersThresholdType type) {
      this.type = type;
   }

   @Override
   public Event createEvent(Date timestamp, byte prevMagnitude, byte newValue) {
      return new IfCountersThresholdEvent(timestamp, counter, type, prevMagnitude, newValue);
   }

}
