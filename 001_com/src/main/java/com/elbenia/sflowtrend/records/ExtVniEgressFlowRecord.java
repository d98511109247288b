/*
 * Holds the egress VXLAN network identifier of a flow sample as an unsigned 32-bit value under
 * class ID 1029. It can be written out and read back and is exposed to queries as the vniEgress
 * field.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

public class ExtVniEgressFlowRecord extends FlowRecord2 {
   private static final int CLASS_ID = 1029;
   private static final Set<SFlowField> FIELDS = SFlowField.of(SFlowField.vniEgress);

   /**
    * Kept in an int but treated as unsigned. Values from 2^31 up are stored as negative ints.
    */
   private int vni;

   ExtVniEgressFlowRecord() {}

   ExtVniEgressFlowRecord(long vni) {
      // The cast keeps the low 32 bits. For example, 4294967295 is stored as -1.
      this.vni = (int)vni;
   }

   private final long getVni() {
      // Masking undoes the sign extension, so a stored -1 is returned as 4294967295.
      return (long)vni & 4294967295L;
   }

   Object getCounter(SFlowField f) {
      switch(f) {
      case vniEgress:
         return getVni();
      default:
         return OPAQUE_MARKER;
      }
   }

   Set<SFlowField> counterTypes() {
      return FIELDS;
   }

   public FlowRecord2 read(ByteBuffer bb, int classId, PersistentLoader<FlowRecord2> loader) throws BufferUnderflowException {
      assert classId == 1029 : "ExtVNIEgressFlowRecord.loadFrom: unknown classID " + classId;

      // The four bytes are widened to an unsigned long and then narrowed again by the constructor.
      // The stored bits stay the same as the bytes written.
      return new ExtVniEgressFlowRecord((long)bb.getInt() & 4294967295L);
   }

   public void write(DataOutput output) throws IOException {
      PersistentLoader.writeId(output, this);
      // Writes the raw four bytes after the class ID. read restores the same bits.
      output.writeInt(this.vni);
   }

   public int classId() {
      return 1029;
   }

   public boolean equals(Object o) {
      if (o instanceof ExtVniEgressFlowRecord) {
         ExtVniEgressFlowRecord rec = (ExtVniEgressFlowRecord)o;
         // Equality and hash both use the raw int, so the signed storage does not affect them.
         return this.vni == rec.vni;
      } else {
         return false;
      }
   }

   public int hashCode() {
      return this.vni;
   }

   public StringBuilder appendTo(StringBuilder sb) {
      sb.append("Extended VNI Egress(VNI: ").append(this.getVni());
      sb.append(')');
      return sb;
   }
}
