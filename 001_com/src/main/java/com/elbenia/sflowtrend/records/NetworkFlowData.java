/*
 * Counts the bytes, frames, SYNs and SYN/ACKs of a flow and turns them into query values. copyFrom
 * adds another instance's counts, and setScale divides all four. getRawField and valueOf map each
 * ValueField to a count, and valueOf zeroes any in/out field that does not match the given ingress
 * flag. Air utilisation is derived from the byte count and a speed read from the flow. write and
 * read persist the four counts in a fixed order after the class id.
 */
package com.elbenia.sflowtrend.records;

import static com.elbenia.sflowtrend.query.MinuteDate.minuteMillis;
import static com.elbenia.sflowtrend.query.ValueField.*;

import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueField.Direction;
import com.elbenia.sflowtrend.query.ValueSource;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Holds the actual metrics describing network traffic for a flow record.
 */
public class NetworkFlowData extends AbstractFlowData implements BinaryValue<NetworkFlowData> {
  private final static int classId = 0x03;
  private long bytes = 0l;
  /**
   * A new instance stands for one frame and zero bytes.
   */
  private long frames = 1l;
  private int syns = 0;
  private int synAcks = 0;

  private static final Set<ValueField> supportedFields = enumSetOf(
        bytesFromServer, bytesIn, bytesOut, bytesToServer, bytesTotal,
        framesFromServer, framesIn, framesOut, framesToServer, framesTotal,
        ieee80211AirUtilTotal, ieee80211AirUtilIn, ieee80211AirUtilOut,
        synAckCount, synCount);

  public final long getBytes() { return bytes; }
  public final void setBytes(long bytes) { this.bytes = bytes; }
  public final void setSyns(int syns) { this.syns = syns; }
  public final void setSynAcks(int synAcks) { this.synAcks = synAcks; }

  // Adds the other flow's metrics to this one
  @Override
  public void copyFrom(AbstractFlowData abstractFlowData) {
    // Only another NetworkFlowData contributes; any other subclass leaves the counts unchanged.
    // For example, 100 bytes and 1 frame plus 50 bytes and 1 frame gives 150 bytes and 2 frames.
    if(abstractFlowData instanceof NetworkFlowData) {
      NetworkFlowData netFlowData = (NetworkFlowData) abstractFlowData;
      bytes += netFlowData.bytes;
      frames += netFlowData.frames;
      syns += netFlowData.syns;
      synAcks += netFlowData.synAcks;
    }
  }

    /**
     * Divides each count by scale and rounds to the nearest whole number: with scale 0.5, 10
     * frames become 20; with scale 3, 10 bytes become 3.
     */
    @Override
    public void setScale(double scale) {
        frames = Math.round(frames / scale);
        bytes = Math.round(bytes / scale);
        syns = (int)Math.round(syns / scale);
        synAcks = (int)Math.round(synAcks / scale);
    }

  @Override
  public int classId() {
    return classId;
  }

  /** {@inheritDoc} */
  @Override
  public void validate(final PersistentLoader<NetworkFlowData> metrics) throws IllegalClassIDException {
    // Registers this instance with the loader under class id 0x03, the same id that read checks in
    // its assertion.
    metrics.register(this, classId);
  }

  /**
   * A missing speed field leaves speed at 0, and a speed of 0 or less gives 0. Otherwise the
   * result is the bit count (bytes times 8) divided by speed times the seconds in minuteMillis(),
   * scaled by 100000. The seconds come from integer division of the milliseconds by 1000.
   */
  private long computeAirUtil(boolean inbound, ValueSource flow) {
    long speed = 0l;
    try {
      if(inbound)
        speed = (long) flow.readValue(SFlowField.ieee80211RxSpeed);
      else
        speed = (long) flow.readValue(SFlowField.ieee80211TxSpeed);
    } catch(QueryUnknownFieldException e) {
      // Speed is zero, so just return zero
    }
    return speed > 0l ? Math.round(bytes * 8.0 / (minuteMillis() / 1000 * speed) * 100000.0) : 0l;
    }

  /**
   * The value passes through only when the direction agrees with the flag: ingress needs inbound
   * true, egress needs inbound false, and any other direction gives 0. For example, an egress
   * field with inbound false returns the value, and with inbound true returns 0.
   */
  private static final long valueForDirection(long value, boolean inbound,
                                              Direction direction) {
      switch(direction) {
        case ingress:
          return inbound ? value : 0l;
        case egress:
          return !inbound ? value : 0l;
        default:
          return 0l;
    }
  }

  /**
   * Returns the value only when the source has a directional default that equals the field's
   * direction; a nonDirectional default always gives 0.
   */
  private static final long valueIfSameDirection(long value, Direction defaultDirection,
                                                 Direction fieldDirection) {
      return defaultDirection != Direction.nonDirectional && defaultDirection == fieldDirection ? value : 0l;
  }

  /**
   * Unlike valueOf, the in and out byte and frame fields return the full count here whatever the
   * direction, and each air utilisation in/out field is computed for its own direction.
   */
  @Override
  public long getRawField(ValueField field, ValueSource flow) throws QueryUnknownFieldException {
    switch(field) {
      case bytesFromServer:
      case bytesToServer:
        return valueIfSameDirection(bytes, flow.getDefaultDirection(), field.getDirection());
      case bytesIn:
        return bytes;
      case bytesOut:
        return bytes;
      case bytesTotal:
        return bytes;
      case framesFromServer:
      case framesToServer:
          return valueIfSameDirection(frames, flow.getDefaultDirection(), field.getDirection());
      case framesIn:
        return frames;
      case framesOut:
        return frames;
      case framesTotal:
        return frames;
      case ieee80211AirUtilIn:
      case ieee80211AirUtilOut:
        return computeAirUtil(field.getDirection() == Direction.ingress, flow);
      case ieee80211AirUtilTotal:
        return computeAirUtil(true, flow) + computeAirUtil(false, flow);
      case synAckCount:
        return synAcks;
      case synCount:
        return syns;
      default:
        throw new QueryUnknownFieldException("NetworkFlowData", "getField", field);
    }
  }

  /**
   * The ingress flag splits the in/out counts: an in/out field gets the count only when its
   * direction matches the flag, so one flow adds to at most one field of each pair.
   */
  @Override
  protected long valueOf(ValueField field, ValueSource flow, boolean ingress) throws
                                                                                    QueryUnknownFieldException {
    switch(field) {
      case bytesFromServer:
      case bytesToServer:
        return valueIfSameDirection(bytes, flow.getDefaultDirection(), field.getDirection());
      case bytesIn:
      case bytesOut:
        return valueForDirection(bytes, ingress, field.getDirection());
      case bytesTotal:
        return bytes;
      case framesFromServer:
      case framesToServer:
        return valueIfSameDirection(frames, flow.getDefaultDirection(), field.getDirection());
      case framesIn:
      case framesOut:
                return valueForDirection(frames, ingress, field.getDirection());
      case framesTotal:
        return frames;
      case ieee80211AirUtilIn:
      case ieee80211AirUtilOut:
        // An air utilisation field is computed only when its direction matches the flag; the total
        // adds both directions whatever the flag.
        return ((field.getDirection() == Direction.ingress) == ingress) ? computeAirUtil(ingress,
                                                                   flow) : 0l;
      case ieee80211AirUtilTotal:
        return computeAirUtil(true, flow) +
            computeAirUtil(false, flow);
      case synAckCount:
        return synAcks;
      case synCount:
        return syns;
      default:
        throw new QueryUnknownFieldException("NetworkFlowData", "getField", field);
    }
    }

    @Override
    public Set<ValueField> getCounterFields() {
        return supportedFields;
    }

    @Override
    public void write(DataOutput data) throws IOException {
        // The order must match read: the class id, then bytes and frames as 8-byte longs, then
        // SYNs and SYN/ACKs as 4-byte ints.
        PersistentLoader.writeId(data, this);
        data.writeLong(bytes);
        data.writeLong(frames);
        data.writeInt(syns);
        data.writeInt(synAcks);
    }

    @Override
    public NetworkFlowData read(final ByteBuffer buffer, int classID,
                                final PersistentLoader<NetworkFlowData> loader) throws
                                                                                    BufferUnderflowException {
        // The buffer must already be past the class id, because the four counts are read straight
        // away; the assertion checks only the id passed in.
        assert classID == classId : "NetworkFlowData.loadFrom: unknown classID " + classID;
        NetworkFlowData flowData = new NetworkFlowData();
        flowData.bytes = buffer.getLong();
        flowData.frames = buffer.getLong();
        flowData.syns = buffer.getInt();
        flowData.synAcks = buffer.getInt();
        return flowData;
    }

    @Override
    public StringBuilder appendTo(final StringBuilder builder) {
        builder.append("NetworkFlowData(").append(bytes)
                .append(" bytes, ").append(frames).append(" frames, ")
                .append(syns).append(" SYNs, ")
                .append(synAcks).append(" SYN/ACKs)\n");
        return builder;
    }
}
