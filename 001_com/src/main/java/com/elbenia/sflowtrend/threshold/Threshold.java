package com.elbenia.sflowtrend.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Settings for one counter: the value that counts as a hit, how many recent periods are looked at,
 * and how many hits make full magnitude.
 */
public class Threshold implements Cloneable {

   private static final String THRESHOLD_KEY = "threshold";

   private static final String TOTAL_PERIODS_KEY = "totalPeriods";

   private static final String PERIODS_EXCEEDED_KEY = "periodsExceeded";

   @JsonProperty(THRESHOLD_KEY)
   private long value;

   @JsonProperty(TOTAL_PERIODS_KEY)
   private int totalPeriods;

   @JsonProperty(PERIODS_EXCEEDED_KEY)
   private int periodsExceeded;

   /**
    * Threshold
    *
    * @param value Threshold value for the specified counter
    * @param totalPeriods Number of recent periods that are considered
    * @param periodsExceeded Number of those periods that may reach the value
    */
   @JsonCreator
   public Threshold(@JsonProperty(THRESHOLD_KEY) long value, @JsonProperty(TOTAL_PERIODS_KEY) int totalPeriods, @JsonProperty(PERIODS_EXCEEDED_KEY) int periodsExceeded) {
      this.value = value;
      this.totalPeriods = totalPeriods;
      this.periodsExceeded = periodsExceeded;
   }

   public final long getValue() {
      return value;
   }

   /**
    * Setters change the object in place, so share an instance only through clone or copy.
    */
   public final void setValue(long value) { this.value = value; }

   public final int getTotalPeriods() {
      return totalPeriods;
   }

   public final void setTotalPeriods(int totalPeriods) { this.totalPeriods = totalPeriods; }

   public final int getPeriodsExceeded() {
      return periodsExceeded;
   }

   public final void setPeriodsExceeded(int periodsExceeded) { this.periodsExceeded = periodsExceeded; }

   /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
   @Override
   public Threshold clone() {
      Threshold clone = null;
      try {
         clone = (Threshold) super.clone();
      } catch (CloneNotSupportedException e) {
         // Cannot happen since the class is Cloneable; if it did, null would be returned.
         Debugger.reportInternalError("Threshold.clone", e);
      }

      return clone;
   }

   /**
    * Writes the byte representation of this value to the output
    *
    * @param output Destination for writing the object's serialized state
    * @throws IOException on any write failure
    */
   public void write(DataOutput output) throws IOException {
      output.writeLong(value);
      // Only the low byte of each period count is written, so values above 127 read back negative.
      output.writeByte(totalPeriods);
      output.writeByte(periodsExceeded);
   }

   /**
    * Read a string of bytes and create an object
    *
    * @param input Buffer from which the state is read
    * @return An instance representing the state of the object in the buffer
    */
   public static final Threshold read(ByteBuffer input) {
      // Fields must be read in the same order and widths as write, 8 + 1 + 1 bytes.
      long value = input.getLong();
      byte totalPeriods = input.get();
      byte periodsExceeded = input.get();

      return new Threshold(value, totalPeriods, periodsExceeded);
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return "Threshold(value = " + value + ", total periods = " + totalPeriods + ", periods exceeded = " + periodsExceeded + ")";
   }
}
