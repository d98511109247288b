/*
 * Keeps the current magnitude of each of the six counters for one interface, and the time of its
 * last update. update turns a counter record into per-interval values. It points the shared event
 * factory at each counter type before updating that counter's Magnitude, so any events raised
 * carry the right type. mergeFrom combines another set into this one by timestamp: a newer set
 * replaces values, while an equal or untimed one contributes only larger magnitudes. timestamp is
 * not a JSON property, so a deserialized set starts without one.
 */
package com.elbenia.sflowtrend.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.records.CounterRecord;

import java.util.List;

public class MagnitudeSet {

   private static final String UTILIZATION_KEY = "utilization";
   private static final String UNICASTS_KEY = "unicasts";
   private static final String BROADCASTS_KEY = "broadcasts";
   private static final String MULTICASTS_KEY = "multicasts";
   private static final String ERRORS_KEY = "errors";
   private static final String DISCARDS_KEY = "discards";
   /**
    * Marks a magnitude with no value yet; it is lower than the magnitude a non-negative reading
    * produces, so it gives way when sets are merged by maximum.
    */
   public static final int UNSET = -1;

   private MinuteDate timestamp = null;

   @JsonProperty(UTILIZATION_KEY)
   private Magnitude utilization = new Magnitude();

   @JsonProperty(UNICASTS_KEY)
   private Magnitude unicasts = new Magnitude();

   @JsonProperty(BROADCASTS_KEY)
   private Magnitude broadcasts = new Magnitude();

   @JsonProperty(MULTICASTS_KEY)
   private Magnitude multicasts = new Magnitude();

   @JsonProperty(ERRORS_KEY)
   private Magnitude errors = new Magnitude();

   @JsonProperty(DISCARDS_KEY)
   private Magnitude discards = new Magnitude();

   public MagnitudeSet()
   {
      // Nothing to initialize
   }

   /**
    * Passing true sets every counter to UNSET, so a later mergeFrom with equal or missing
    * timestamps adopts the other set's magnitudes.
    */
   public MagnitudeSet(boolean setToUnset)
   {
      if(setToUnset)
      {
         utilization.setMagnitude(UNSET);
         unicasts.setMagnitude(UNSET);
         broadcasts.setMagnitude(UNSET);
         multicasts.setMagnitude(UNSET);
         errors.setMagnitude(UNSET);
         discards.setMagnitude(UNSET);
      }
   }
   
   /**
    * JSON creator; timestamp stays null because it has no property.
    */
   @JsonCreator
   private MagnitudeSet(
      @JsonProperty(UTILIZATION_KEY) Magnitude utilization, 
      @JsonProperty(UNICASTS_KEY) Magnitude unicasts, 
      @JsonProperty(BROADCASTS_KEY) Magnitude broadcasts, 
      @JsonProperty(MULTICASTS_KEY) Magnitude multicasts, 
      @JsonProperty(ERRORS_KEY) Magnitude errors, 
      @JsonProperty(DISCARDS_KEY) Magnitude discards) {

      this.utilization = utilization;
      this.unicasts = unicasts;
      this.broadcasts = broadcasts;
      this.multicasts = multicasts;
      this.errors = errors;
      this.discards = discards;
   }

   public void update(ThresholdEventFactory eventFactory, MinuteDate timestamp, CounterRecord record, IfCountersThreshold thresholds, List<Event> events) {
      // Stored first so that mergeFrom can order this set against others.
      this.timestamp = timestamp;

      // If the record does not know a field, the exception ends the update quietly, and counters
      // after that point keep their old magnitudes and hit histories for this period.
      try {
         eventFactory.setType(IfCountersThresholdType.utilization);
         // The busier direction decides utilization.
         long octets = Math.max(record.getValue(ValueField.octetsIn), record.getValue(ValueField.octetsOut));
         // octets the interface can carry in one interval
         long maxOctets = (record.getValue(ValueField.ifSpeed) * (MinuteDate.minuteMillis() / 1000)) / 8;
         // Example: if minuteMillis() is 60000 and ifSpeed is 10,000,000 bits per second,
         // maxOctets is 75,000,000, so 15,000,000 octets is 20 percent. With no known speed, 0 is
         // recorded, which still shifts the hit history.
         if (maxOctets > 0)
            utilization.update(timestamp, thresholds.getUtilization(), (octets * 100) / maxOctets, eventFactory, events);
         else
            utilization.update(timestamp, thresholds.getUtilization(), 0, eventFactory, events);

         // Packet and error counts are divided by the interval in seconds, so their thresholds
         // compare per-second rates.
         int timeLapse = MinuteDate.minuteMillis() / 1000;
         eventFactory.setType(IfCountersThresholdType.unicasts);
         long counter = Math.max(record.getValue(ValueField.unicastsIn), record.getValue(ValueField.unicastsOut));
         unicasts.update(timestamp, thresholds.getUnicasts(), counter / timeLapse, eventFactory, events);

         eventFactory.setType(IfCountersThresholdType.broadcasts);
         counter = Math.max(record.getValue(ValueField.broadcastsIn), record.getValue(ValueField.broadcastsOut));
         broadcasts.update(timestamp, thresholds.getBroadcasts(), counter / timeLapse, eventFactory, events);

         eventFactory.setType(IfCountersThresholdType.multicasts);
         counter = Math.max(record.getValue(ValueField.multicastsIn), record.getValue(ValueField.multicastsOut));
         multicasts.update(timestamp, thresholds.getMulticasts(), counter / timeLapse, eventFactory, events);

         eventFactory.setType(IfCountersThresholdType.errors);
         counter = Math.max(record.getValue(ValueField.errorsIn), record.getValue(ValueField.errorsOut));
         errors.update(timestamp, thresholds.getErrors(), counter / timeLapse, eventFactory, events);

         eventFactory.setType(IfCountersThresholdType.discards);
         counter = Math.max(record.getValue(ValueField.discardsIn), record.getValue(ValueField.discardsOut));
         discards.update(timestamp, thresholds.getDiscards(), counter / timeLapse, eventFactory, events);
      }
      catch (QueryUnknownFieldException ignored) {
      }
   }

   /**
    * Copies merge's magnitude into value when useMerge is set; otherwise value keeps the larger of
    * the two.
    */
   private static void mergeMagnitude(Magnitude value, Magnitude merge, boolean useMerge)
   {
      if(useMerge || merge.getMagnitude() > value.getMagnitude())
      {
         value.setMagnitude(merge.getMagnitude());
      }
   }

   public void mergeFrom(MagnitudeSet merge) {

      // Returns without change when this set is newer than merge, or when merge has no timestamp,
      // unless both lack one.
      if(!(this.timestamp == null && merge.timestamp == null) &&
         (merge.timestamp == null || (this.timestamp != null && merge.timestamp.before(this.timestamp))))
      {
         return;
      }

      // True when merge is strictly newer or this set has no timestamp, and then merge's
      // magnitudes replace these. Equal timestamps, or both missing, leave it false, and each
      // counter keeps the larger value.
      boolean useMerge = (this.timestamp == null && merge.timestamp != null) ||
         (this.timestamp != null && merge.timestamp != null && merge.timestamp.after(this.timestamp));

      mergeMagnitude(this.utilization, merge.utilization, useMerge);
      mergeMagnitude(this.unicasts, merge.unicasts, useMerge);
      mergeMagnitude(this.broadcasts, merge.broadcasts, useMerge);
      mergeMagnitude(this.multicasts, merge.multicasts, useMerge);
      mergeMagnitude(this.errors, merge.errors, useMerge);
      mergeMagnitude(this.discards, merge.discards, useMerge);

      // Takes merge's timestamp, which equals or follows this one in every case that reaches here.
      this.timestamp = merge.timestamp;
   }

   public final Magnitude getUtilization() {
      return utilization;
   }

   public final Magnitude getUnicasts() {
      return unicasts;
   }

   public final Magnitude getBroadcasts() {
      return broadcasts;
   }

   public final Magnitude getMulticasts() {
      return multicasts;
   }

   public final Magnitude getErrors() {
      return errors;
   }

   public final Magnitude getDiscards() {
      return discards;
   }

   public final MinuteDate getTimestamp() { return timestamp; }

   @Override
   public String toString() {
      return "Utilization = " + utilization + ", Unicasts = " + unicasts + ", Broadcasts = " + broadcasts + ", Multicasts = " + multicasts + ", Errors = " + errors + ", Discards = " + discards;
   }
}
