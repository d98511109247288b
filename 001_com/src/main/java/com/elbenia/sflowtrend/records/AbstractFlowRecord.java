/*
 * Holds the agent, interface indexes, flag bits and sorted extended records shared by flow
 * records, and answers field reads for queries. readValue serves the interface fields itself and
 * passes any other field to the extended records in turn. withFields builds a chain of inner
 * proxies for a requested field set: a BiDirFlowRecordProxy resolves src-or-dest fields by
 * direction, and each ExtFlowRecordProxy lets one extended record shadow what it wraps. Extended
 * records are persisted as a count byte followed by each record. Subclasses supply appendTo, the
 * aggregator and the descriptor.
 */
package com.elbenia.sflowtrend.records;

import static com.elbenia.sflowtrend.query.ValueField.Direction.egress;
import static com.elbenia.sflowtrend.query.ValueField.Direction.ingress;
import static com.elbenia.sflowtrend.query.ValueField.Direction.nonDirectional;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField.Direction;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for flow records.
 */
public abstract class AbstractFlowRecord implements ValueSource {
  /**
   * Initial capacity of the StringBuilder that toString hands to appendTo.
   */
  private static final int defaultBufferSize = 256;
  public static final int maxUnsignedShort = 65535;
  public static final int maxUnsignedByte = 255;
  public static final long maxUnsignedInt = 4294967295L;

  /**
   * Bits tested in flags; when either one is set, getDestIfIndex reports 0 instead of the stored
   * index.
   */
  protected final static byte flagPrimary = 0x1;
  protected final static byte flagSecondary = 0x2;

  protected NetworkAddress agent;
  /**
   * Interface indexes are stored as 32-bit ints and read back by the getters as unsigned longs.
   */
  protected int srcIfIndex;
  protected byte srcIfType;
  protected int destIfIndex;
  protected byte flags;
  protected FlowRecord2[] extendedRecords;

  /**
   * The fields readValue answers directly, so a request made only of these needs no proxy.
   */
  private static final Set<SFlowField> interfaceFields
    = SFlowField.of(SFlowField.agent,
                 SFlowField.destIfIndex, SFlowField.destInterface,
                 SFlowField.srcIfIndex, SFlowField.srcInterface);
  /**
   * Fields whose meaning depends on traffic direction; BiDirFlowRecordProxy resolves them, not
   * readValue.
   */
  private static final Set<SFlowField> srcOrDestFields
    = SFlowField.of(SFlowField.srcOrDestIfIndex, SFlowField.srcOrDestInterface);
  private static final Set<SFlowField> allInterfaceFields
    = SFlowField.unionOf(interfaceFields, srcOrDestFields);
  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.sflow");

  protected AbstractFlowRecord() {
    extendedRecords = new FlowRecord2[0];
  }

  /**
   * Unsigned 32-bit indexes arrive as longs and are narrowed to int, so 4294967295 is stored as -1
   * and the getters mask it back to 4294967295; srcIfType and flags keep only their low 8 bits.
   */
  protected AbstractFlowRecord(NetworkAddress agent, long srcIfIndex,
                               short srcIfType, long destIfIndex,
                               short flags) {
    this.agent = agent;
    this.srcIfIndex = (int) srcIfIndex;
    this.srcIfType = (byte) srcIfType;
    this.destIfIndex = (int) destIfIndex;
    this.flags = (byte) flags;
    extendedRecords = new FlowRecord2[0];
  }

  /**
   * Shares the source record's extended record array rather than copying it; setExtendedRecords
   * and loadExtendedRecords replace the reference instead of writing into the array.
   */
  protected AbstractFlowRecord(AbstractFlowRecord flowRecord) {
    this.agent = flowRecord.agent;
    this.srcIfIndex = flowRecord.srcIfIndex;
    this.srcIfType = flowRecord.srcIfType;
    this.destIfIndex = flowRecord.destIfIndex;
    this.flags = flowRecord.flags;
    this.extendedRecords = flowRecord.extendedRecords;
  }

  public final NetworkAddress getAgent() {
    return agent;
  }

  public final long getSrcIfIndex() {
    return ((long)srcIfIndex) & 0xffffffffl;
  }

  /** Return destination ifIndex regardless of the flags */
  public final long getRawDestIfIndex() {
    return ((long)destIfIndex) & 0xffffffffl;
  }

  /** Return destination ifIndex, or 0 when the primary or secondary flag is set */
  public long getDestIfIndex() {
    // Flags 0x1, 0x2 or 0x3 all give 0 here; only flags with neither bit set return the masked
    // stored index.
    if(((flags & flagSecondary) == 0) && ((flags & flagPrimary) == 0))
      return ((long)destIfIndex) & 0xffffffffl;
    else
      return 0l;
  }

  public final boolean isPrimaryFlagSet() { return (flags & flagPrimary) != 0; }
    
  /** {@inheritDoc} */
  @Override
    public Direction getDirectionFor(Filterable filterable) {
    // The value is compared as an interface index: -1 means none, a match on the source index
    // means ingress, a match on the flag-aware destination index means egress. The source is
    // checked first, so an index equal to both gives ingress.
    long interfaceIndex = filterable.getInterval();
    if(interfaceIndex == -1l) {
      return nonDirectional;
    } else if(getSrcIfIndex() == interfaceIndex) {
      return ingress;
    } else if(getDestIfIndex() == interfaceIndex) {
      return egress;
    } else {
      return nonDirectional;
    }
  }

    /** {@inheritDoc} */
    @Override
    public Direction getDefaultDirection() { return nonDirectional; }

    protected static Set<SFlowField> getInterfaceFields() {
        return allInterfaceFields;
    }

    /**
     * destIfIndex and destInterface go through getDestIfIndex, so they give 0 when a primary or
     * secondary flag is set. If no extended record has a value, or there are none, the switch ends
     * and the exception below is thrown.
     */
    @Override
    public Object readValue(final SFlowField field) throws QueryUnknownFieldException {
        switch(field) {
            case agent:
                return getAgent();
            case srcIfIndex:
                return getSrcIfIndex();
            case destIfIndex:
                return getDestIfIndex();
            case srcInterface:
                return new AgentInterface(getAgent(), getSrcIfIndex());
            case destInterface:
                return new AgentInterface(getAgent(), getDestIfIndex());
            default:
                // Extended records are searched in their sorted order, and the first one that
                // returns a value other than OPAQUE_MARKER wins.
                for (FlowRecord2 extRecord : extendedRecords) {
                    Object value = extRecord.getCounter(field);
                    if (value != FlowRecord2.OPAQUE_MARKER) return value;
                }
        }
        throw new QueryUnknownFieldException("AbstractFlowRecord", "getField", field);
    }

    @Override
    public Object readValueFor(final FunctionArgument arg) throws QueryUnknownFieldException {
        // Only SFlowField arguments can be read; any other FunctionArgument is rejected.
        if(arg instanceof SFlowField) return readValue((SFlowField) arg);
        throw new QueryUnknownFieldException("AbstractFlowRecord", "getField", arg);
    }

    /** {@inheritDoc} */
  @Override
  public ValueSource withFields(Set<SFlowField> fields, Filterable filterable, boolean ingress) {
    // Returns this record when every requested field is served by readValue directly, which
    // includes an empty request.
    if (interfaceFields.containsAll(fields)) return this;
    // The caller's set is modified: served fields are removed, so what remains is what still needs
    // a source.
    fields.removeAll(interfaceFields);

    AbstractFlowRecordProxy proxy = null;
    // removeAll returns true only if at least one src-or-dest field was present; the proxy is then
    // built with the caller's ingress flag.
    if (fields.removeAll(srcOrDestFields)) {  // Were any src-or-dest fields requested?
      proxy = new BiDirFlowRecordProxy(this, ingress);
      if (fields.isEmpty()) return proxy;
    }

    // Each record that passes filter and isExpanded wraps the current result, so later records sit
    // outside earlier ones and shadow them; the loop stops as soon as the set is empty.
    for (FlowRecord2 extRecord : extendedRecords) {
      if (extRecord.filter(fields, filterable, ingress, this) && extRecord.isExpanded())
        proxy = new ExtFlowRecordProxy(proxy != null ? proxy : this, extRecord);
      if (fields.isEmpty()) return proxy != null ? proxy : this;
    }

    // Null means fields remained after every extended record had been tried, or there were no
    // extended records.
    return null;
  }

    public abstract com.elbenia.sflowtrend.query.Table<AbstractFlowRecord,AbstractFlowData> createAggregator(AggregatorSpec spec);

    public abstract AbstractDatasrcDescriptor getDescriptor();

    /**
     * An empty list leaves the current array in place. Arrays.sort on objects needs the
     * FlowRecord2 instances to be mutually Comparable.
     */
    public final void setExtendedRecords(List<FlowRecord2> records) {
        if (records.size() > 0) {
            extendedRecords = new FlowRecord2[records.size()];
            extendedRecords = records.toArray(extendedRecords);
            Arrays.sort(extendedRecords);   // ensure consistent order so hash & equals works
        }
    }

    // Reads the extended records written by writeExtendedRecords; on an
    // unknown class ID no extended records are kept.

    protected void loadExtendedRecords(final ByteBuffer buffer) throws BufferUnderflowException {
        // The count is a single byte, matching the one byte writeExtendedRecords writes.
        int count = buffer.get();
        extendedRecords = new FlowRecord2[count];
        try {
            for (int i = 0; i < extendedRecords.length; i++)
                extendedRecords[i] = FlowRecord2.fromBuffer(buffer);
        } catch (IllegalClassIDException e) {
            logger.severe("AbstractFlowRecord.loadExtendedRecords: IllegalClassIDException: " + e);
            extendedRecords = new FlowRecord2[0];
        }
    }

    // Writes the extended record count followed by each record.

    protected void writeExtendedRecords(final DataOutput data) throws IOException {
        // writeByte keeps only the low 8 bits of the length; each record then writes itself.
        data.writeByte(extendedRecords.length);
        for (FlowRecord2 extRecord : extendedRecords)
            extRecord.write(data);
    }

    /**
     * XOR makes the hash independent of record order, and equal records cancel: two equal records
     * give 0.
     */
    protected int extendedRecordsHash() {
        if (extendedRecords == null) return 0;
        int hash = 0;
        for (FlowRecord2 record : extendedRecords)
            hash ^= record.hashCode();
        return hash;
    }

    /**
     * Compares position by position, so it depends on both arrays having been sorted the same way,
     * as setExtendedRecords does.
     */
    protected boolean extendedRecordsEqual(final FlowRecord2[] otherExtRecords) {
        if (extendedRecords == null) return otherExtRecords == null;
        if (extendedRecords.length != otherExtRecords.length) return false;
        for (int i = 0; i < extendedRecords.length; i++)
            if (!extendedRecords[i].equals(otherExtRecords[i]))
                return false;
        return true;
    }

    // Utility for conditionally appending non-null object or non-zero integer

    protected static StringBuilder appendIfNotNull(final StringBuilder builder,
                                                   final String prefix,
                                                   final Object object) {
        // Appends nothing, not even the prefix, when the value is null; the builder is returned
        // for chaining.
        if (object != null) builder.append(prefix).append(object);
        return builder;
    }

    protected static StringBuilder appendIfNonZero(final StringBuilder builder,
                                                   final String prefix,
                                                   final int integer) {
        // Same as appendIfNotNull, but skips a zero integer.
        if (integer != 0) builder.append(prefix).append(integer);
        return builder;
    }

    protected StringBuilder appendExtendedRecords(final StringBuilder builder) {
        // With no extended records nothing is appended; otherwise a newline comes first and each
        // record follows on its own line, indented four spaces.
        if (extendedRecords.length > 0) {
            builder.append('\n');
            for (FlowRecord2 record : extendedRecords)
                record.appendTo(builder.append("    ")).append('\n');
        }
        return builder;
    }

    protected abstract StringBuilder appendTo(StringBuilder builder);

    /** {@inheritDoc} */
    public String toString() {
        return appendTo(new StringBuilder(defaultBufferSize)).toString();
    }

    /**
     * Inner base for the proxies that withFields returns; each wraps another ValueSource, either
     * the enclosing record or another proxy, and forwards direction queries to it.
     */
    private abstract class AbstractFlowRecordProxy implements ValueSource {
        protected ValueSource flow;

        AbstractFlowRecordProxy(ValueSource flow) {
            this.flow = flow;
        }

        @Override
        public ValueSource withFields(Set<SFlowField> fields, Filterable filterable, boolean ingress) {
            // Passes the same set down the chain and returns this proxy if the wrapped source can
            // serve the rest, or null if it cannot.
            return flow.withFields(fields, filterable, ingress) != null ? this : null;
        }

        @Override
        public Direction getDirectionFor(Filterable filterable) {
          return flow.getDirectionFor(filterable);
        }

        @Override
        public Direction getDefaultDirection() {
          return flow.getDefaultDirection();
        }

        @Override
        public Object readValueFor(final FunctionArgument arg) throws QueryUnknownFieldException {
            if(arg instanceof SFlowField) return readValue((SFlowField) arg);
            throw new QueryUnknownFieldException("AbstractFlowRecordProxy", "getField", arg);
        }
    }

    /**
     * Maps the two src-or-dest fields by the fixed ingress flag: true reads the source fields,
     * false the destination fields. For example, srcOrDestIfIndex with ingress false reads
     * destIfIndex, which is 0 when a primary or secondary flag is set.
     */
    private class BiDirFlowRecordProxy extends AbstractFlowRecordProxy {
        private boolean ingress;

        private BiDirFlowRecordProxy(ValueSource flow, boolean ingress) {
            super(flow);
            this.ingress = ingress;
        }

        @Override
        public Object readValue(final SFlowField field) throws QueryUnknownFieldException {
            switch(field) {
                case srcOrDestIfIndex:
                    return ingress ? flow.readValue(SFlowField.srcIfIndex) : flow.readValue(SFlowField.destIfIndex);
                case srcOrDestInterface:
                    return ingress ? flow.readValue(SFlowField.srcInterface) : flow.readValue(SFlowField.destInterface);
                default:
                    return flow.readValue(field);
            }
        }

        @Override
        public Set<SFlowField> getFields() {
            return flow.getFields();
        }

        @Override
        public String toString() {
            return "BiDirFlowRecordProxy(ingress = " + ingress + ", flow = " + flow;
        }
    }

    /**
     * Puts one extended record over the wrapped source; getFields reports only that record's
     * counter types, not those of the source beneath it.
     */
    private class ExtFlowRecordProxy extends AbstractFlowRecordProxy {
        private FlowRecord2 extRecord;

        ExtFlowRecordProxy(ValueSource flow, FlowRecord2 extRecord) {
            super(flow);
            this.extRecord = extRecord;
        }

        @Override
        public Object readValue(final SFlowField field) throws QueryUnknownFieldException {
            Object fieldValue = extRecord.getCounter(field);
            // A value from the extended record shadows the wrapped source; OPAQUE_MARKER falls
            // through to it.
            return fieldValue != FlowRecord2.OPAQUE_MARKER ? fieldValue : flow.readValue(field);
        }

        @Override
        public Set<SFlowField> getFields() {
            return extRecord.counterTypes();
        }

        @Override
        public String toString() {
            return "ExtFlowRecordProxy(extFlowRecord = " + extRecord + ", flow = " + flow;
        }
    }
}
