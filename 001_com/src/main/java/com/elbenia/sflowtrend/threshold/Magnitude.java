/*
 * Tracks an alert magnitude for one counter. update folds each period's value into a bit history
 * of hits. It scores both how close the value is to the threshold and how many recent periods
 * reached it. When the score moves into another severity band, whose limits come from
 * configuration, it reports an event through the factory.
 */
package com.elbenia.sflowtrend.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.event.Severity;

import java.util.Date;
import java.util.List;

public class Magnitude implements Comparable<Magnitude> {

   private static final String MAGNITUDE_PROPERTY = "magnitude";

   private static final int MARGINAL_LEVEL = Configuration2.thresholdMarginal.getInt();
   private static final int CRITICAL_LEVEL = Configuration2.thresholdCritical.getInt();

   /**
    * Bit history of hits, with the newest period in bit 0; only the low totalPeriods bits are
    * counted. Only magnitude is annotated for JSON.
    */
   private transient short prevHits = 0;

   @JsonProperty(MAGNITUDE_PROPERTY)
   private byte magnitude = 0;

   public Magnitude() {
   }

   @JsonCreator
   public Magnitude(@JsonProperty(MAGNITUDE_PROPERTY) int magnitude) {
      this.magnitude = (byte)magnitude;
   }

   public static Severity toSeverity(int magnitude) {
      if (magnitude < MARGINAL_LEVEL) return Severity.informational;

      if (magnitude < CRITICAL_LEVEL) return Severity.warning;

      return Severity.critical;
   }

   /**
    * Records whether this period reached the threshold, recomputes the magnitude
    * from the value and the number of hits in the recent periods, and adds an
    * event when the severity changes.
    */
   void update(Date timestamp, Threshold threshold, long value, EventFactory eventFactory,
           List<Event> events) {
      // Example: threshold value 100, totalPeriods 3, periodsExceeded 2, and this period's value
      // 80 (a miss, bit 0 cleared) with low bits 110. This gives 40 from the value plus 50 from
      // two hits of the two required, so the magnitude is 90.
      prevHits <<= 1;
      if (value >= threshold.getValue()) {
         prevHits |= 1;
      }

      // count the hits within the last totalPeriods periods
      short hits = (short) (prevHits & ((1 << threshold.getTotalPeriods()) - 1));
      int bitCount = 0;
      // Clears the lowest set bit on each pass, so the loop runs once per hit.
      while (hits != 0) {
         hits &= (hits - 1);
         bitCount++;
      }

      byte prev = magnitude;
      magnitude = (byte) (computeMagnitude(value, threshold.getValue())
            + computeMagnitude(bitCount, threshold.getPeriodsExceeded()));
      // Only a change of severity band raises an event, not every change in magnitude.
      if (toSeverity(prev) != toSeverity(magnitude)) {
         events.add(eventFactory.createEvent(timestamp, prev, magnitude));
      }
   }

   /**
    * Scales the value against the threshold, capped at 50: for example 30 of 60 gives 25. A
    * threshold of zero or less counts as fully reached.
    */
   private static final byte computeMagnitude(long value, long thresholdValue) {
      return (thresholdValue > 0L ? (byte)Math.min(value*50L/thresholdValue, 50L) : (byte)50);
   }

   public final int getMagnitude() {
      return magnitude;
   }

   void setMagnitude(int magnitude) {
      this.magnitude = (byte)magnitude;
   }

   @Override
   public int compareTo(Magnitude rhs) {
      return (magnitude < rhs.magnitude ? -1 : (magnitude > rhs.magnitude ? 1 : 0));
   }

   @Override
   public final String toString() {
      return "magnitude = " + magnitude + ", prevHits = 0x" + Integer.toHexString(prevHits);
   }
}
