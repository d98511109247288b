/*
 * Holds one Threshold for each of six interface counters (utilization, unicasts, broadcasts,
 * multicasts, errors, discards). It can be read from JSON through the annotated fields and
 * creator, and it can be stored in a compact binary form. write and read form a matched pair: a
 * flag byte comes first, then the six thresholds in a fixed order, and read must consume them in
 * exactly the order write produced them. copy, write and appendTo dereference all six fields, so
 * they expect every threshold to be set.
 */
package com.elbenia.sflowtrend.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.IllegalClassIDException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class IfCountersThreshold {

   /**
    * Leading byte of the binary form: NULL_FLAG means no object follows, PRESENT_FLAG means six
    * thresholds follow, and read rejects any other value.
    */
   private static final byte NULL_FLAG = 0;
   private static final byte PRESENT_FLAG = 1;
   /**
    * Starting size of the builder used by toString.
    */
   private static final int INITIAL_CAPACITY = 512;

   private static final String UTILIZATION_KEY = "utilization";

   private static final String UNICASTS_KEY = "unicasts";

   private static final String BROADCASTS_KEY = "broadcasts";

   private static final String MULTICASTS_KEY = "multicasts";

   private static final String ERRORS_KEY = "errors";

   private static final String DISCARDS_KEY = "discards";

   @JsonProperty(UTILIZATION_KEY)
   private Threshold utilization;

   @JsonProperty(UNICASTS_KEY)
   private Threshold unicasts;

   @JsonProperty(BROADCASTS_KEY)
   private Threshold broadcasts;

   @JsonProperty(MULTICASTS_KEY)
   private Threshold multicasts;

   @JsonProperty(ERRORS_KEY)
   private Threshold errors;

   @JsonProperty(DISCARDS_KEY)
   private Threshold discards;

   /**
    * Leaves all six thresholds null; fill them through the setters before calling copy, write or
    * appendTo.
    */
   public IfCountersThreshold() {
   }

   /**
    * Used by JSON deserialization; a key absent from the input leaves that threshold null.
    */
   @JsonCreator
   IfCountersThreshold(@JsonProperty(UTILIZATION_KEY) Threshold utilization,
                       @JsonProperty(UNICASTS_KEY) Threshold unicasts,
                       @JsonProperty(BROADCASTS_KEY) Threshold broadcasts,
                       @JsonProperty(MULTICASTS_KEY) Threshold multicasts,
                       @JsonProperty(ERRORS_KEY) Threshold errors,
                       @JsonProperty(DISCARDS_KEY) Threshold discards) {
      this.utilization = utilization;
      this.unicasts = unicasts;
      this.broadcasts = broadcasts;
      this.multicasts = multicasts;
      this.errors = errors;
      this.discards = discards;
   }

   public final Threshold getUtilization() {
      return utilization;
   }

   public final void setUtilization(Threshold utilization) {
      this.utilization = utilization;
   }

   public final Threshold getUnicasts() {
      return unicasts;
   }

   public final void setUnicasts(Threshold unicasts) {
      this.unicasts = unicasts;
   }

   public final Threshold getBroadcasts() {
      return broadcasts;
   }

   public final void setBroadcasts(Threshold broadcasts) {
      this.broadcasts = broadcasts;
   }

   public final Threshold getMulticasts() {
      return multicasts;
   }

   public final void setMulticasts(Threshold multicasts) {
      this.multicasts = multicasts;
   }

   public final Threshold getErrors() {
      return errors;
   }

   public final void setErrors(Threshold errors) {
      this.errors = errors;
   }

   public final Threshold getDiscards() {
      return discards;
   }

   public final void setDiscards(Threshold discards) {
      this.discards = discards;
   }

   /**
    * Makes a copy of the current threshold
    *
    * @return copy of the current threshold
    */
   public final IfCountersThreshold copy() {
      // Each Threshold is cloned rather than shared, so changing the copy's limits leaves this
      // object's limits unchanged.
      IfCountersThreshold thresholds = new IfCountersThreshold();
      thresholds.utilization = this.utilization.clone();
      thresholds.unicasts = this.unicasts.clone();
      thresholds.broadcasts = this.broadcasts.clone();
      thresholds.multicasts = this.multicasts.clone();
      thresholds.errors = this.errors.clone();
      thresholds.discards = this.discards.clone();

      return thresholds;
   }

   /**
    * Writes the threshold to the output
    *
    * @param thresholds Thresholds to write out
    * @param output     Destination for writing the object's serialized state
    * @throws IOException on any write failure
    */
   public static void write(IfCountersThreshold thresholds, DataOutput output) throws IOException {
      // A null holder is written as the single NULL_FLAG byte, so read can return null for it.
      if (thresholds == null) {
         output.writeByte(NULL_FLAG);
         return;
      }

      output.writeByte(PRESENT_FLAG);
      // Each Threshold writes a long and two bytes, so a present holder takes 1 + 6 × 10 = 61
      // bytes; this order must match read.
      thresholds.utilization.write(output);
      thresholds.unicasts.write(output);
      thresholds.broadcasts.write(output);
      thresholds.multicasts.write(output);
      thresholds.errors.write(output);
      thresholds.discards.write(output);
   }

   /**
    * Read a string of bytes and create an object
    *
    * @param input Buffer from which the state is read
    * @return An instance representing the state of the object in the buffer
    */
   public static final IfCountersThreshold read(ByteBuffer input) throws IllegalClassIDException {
      // Consumes one flag byte, and for a present holder the 60 bytes of the six thresholds,
      // leaving the buffer positioned just after them.
      byte nullFlag = input.get();
      if (nullFlag == NULL_FLAG) return null;
      // A flag other than 0 or 1 means the buffer is not positioned at one of these holders, so
      // reading stops with an exception instead of misreading the bytes that follow.
      if (nullFlag != PRESENT_FLAG) throw new IllegalClassIDException("IFCountersThreshold", "createAndReadFrom", nullFlag);

      IfCountersThreshold thresholds = new IfCountersThreshold();
      // Fields are read in the same order write emits them.
      thresholds.utilization = Threshold.read(input);
      thresholds.unicasts = Threshold.read(input);
      thresholds.broadcasts = Threshold.read(input);
      thresholds.multicasts = Threshold.read(input);
      thresholds.errors = Threshold.read(input);
      thresholds.discards = Threshold.read(input);

      return thresholds;
   }

   /**
    * String representation of the threshold
    *
    * @param buffer Output for the string representation
    * @return String builder with this thresholds information appended to it
    */
   public StringBuilder appendTo(StringBuilder buffer) {
      // Appends one line per counter and returns the same builder, so callers can chain further
      // appends.
      buffer.append("IFCountersThreshold {")
            .append("\n    utilization: ").append(utilization.toString())
            .append("\n    unicasts: ").append(unicasts.toString())
            .append("\n    broadcasts: ").append(broadcasts.toString())
            .append("\n    multicasts: ").append(multicasts.toString())
            .append("\n    errors: ").append(errors.toString())
            .append("\n    discards: ").append(discards.toString())
            .append("\n}");

      return buffer;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return appendTo(new StringBuilder(INITIAL_CAPACITY)).toString();
   }
}
