/*
 * Names the six counters that carry thresholds and stores each one as a single byte holding its
 * ordinal. The declaration order of the constants is therefore the stored format, and reordering
 * or inserting constants changes how saved bytes read back.
 */
package com.elbenia.sflowtrend.threshold;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public enum IfCountersThresholdType {
   utilization,
   unicasts,
   broadcasts,
   multicasts,
   errors,
   discards;

   private static final IfCountersThresholdType[] VALUES = IfCountersThresholdType.values();

   public static IfCountersThresholdType read(ByteBuffer in) throws IllegalClassIDException {
      byte ov = in.get();
      // Bytes outside 0 to 5 match no constant and are rejected.
      if (ov < 0 || ov >= VALUES.length) throw new IllegalClassIDException("IfCountersThresholdType", "load", ov);

      return VALUES[ov];
   }

   public LocalisedString toMetric() {
      return LocalisedString.create(ServerResource.thresholdMetric, this.name());
   }

   public void write(DataOutput out) throws IOException {
      out.writeByte(this.ordinal());
   }
}
