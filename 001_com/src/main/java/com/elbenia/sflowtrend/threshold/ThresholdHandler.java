/*
 * Receives counter records for interfaces and hands each one to the aggregator spec together with
 * a shared event list. On flush, it passes the gathered events to the local server.
 */
package com.elbenia.sflowtrend.threshold;

import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.EntryVisitor;
import com.elbenia.sflowtrend.query.IfCountersKey;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.LinkedList;
import java.util.List;

public class ThresholdHandler implements EntryVisitor<IfCountersKey, CounterRecord> {

   private AggregatorSpec target;

   private LocalServer store;

   private List<Event> events = new LinkedList<Event>();

   public ThresholdHandler(AggregatorSpec target, LocalServer store) {
      this.target = target;
      this.store = store;
   }

   @Override
   public synchronized void accept(MinuteDate timestamp, IfCountersKey key, CounterRecord record) {
      target.mergeCounters(timestamp, key.getAgent(), key.getIfIndex(), record, events);
   }

   // hands the collected events to the store and starts a new batch
   @Override
   public synchronized void flush() {
      store.flushEvents(events);

      // The same list is reused for the next batch.
      events.clear();
   }
}
