package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.IfCountersKey;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.SwitchDatasrcDescriptor;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Decodes interface counter records.
 */
public class InterfaceCountersFactory extends AbstractCounters {

    private static final ValueField[] ifFields = {
        ValueField.ifType,
        ValueField.ifSpeed,
        ValueField.ifDirection,
        ValueField.ifStatus,
        ValueField.octetsIn,
        ValueField.unicastsIn,
        ValueField.multicastsIn,
        ValueField.broadcastsIn,
        ValueField.discardsIn,
        ValueField.errorsIn,
        ValueField.unknownProtocols,
        ValueField.octetsOut,
        ValueField.unicastsOut,
        ValueField.multicastsOut,
        ValueField.broadcastsOut,
        ValueField.discardsOut,
        ValueField.errorsOut,
        ValueField.promiscuousMode
    };

    private static final ValueField[] utilFields = {
        ValueField.errorsAndDiscardsIn,
        ValueField.errorsAndDiscardsOut,
        ValueField.framesIn,
        ValueField.framesOut,
        ValueField.utilIn,
        ValueField.utilOut
    };

    private static final int classId5 = 2;
    private static final String typeName = "InterfaceCounters";
    private static final InterfaceCountersFactory INSTANCE = new InterfaceCountersFactory();

    /**
     * Creates an interface counters record factory.
     */
    private InterfaceCountersFactory() {
        super(classId5, typeName, ifFields, utilFields);
    }

    /**
     * Loads an interface counters record.
     *
     * @param xdr An {@code SFlowDataReader} for decoding the counter record
     * @param addr Network address of the agent which sourced the counters record
     * @return Interface snapshot instance
     * @throws SFlowDecodeException Decode error reading sFlow values
     */
    public static InterfaceSnapshot load(SFlowDataReader xdr, NetworkAddress addr) throws SFlowDecodeException {
        long[] values = new long[ifFields.length];
        int i = 0;

        // ifIndex is read first but kept in the entry key and not in values, so it has no slot in
        // ifFields.
        long ifIndex = xdr.readUnsignedInt(); // ifIndex
        values[i++] = xdr.readUnsignedInt(); // ifType
        values[i++] = xdr.readLong(); // ifSpeed
        values[i++] = xdr.readUnsignedInt(); // ifDirection
        values[i++] = xdr.readUnsignedInt(); // ifStatus;
        values[i++] = xdr.readLong(); // octetsIn
        values[i++] = xdr.readUnsignedInt(); // unicastsIn
        values[i++] = xdr.readUnsignedInt(); // multicastsIn
        values[i++] = xdr.readUnsignedInt(); // broadcastsIn
        values[i++] = xdr.readUnsignedInt(); // discardsIn
        values[i++] = xdr.readUnsignedInt(); // errorsIn;
        values[i++] = xdr.readUnsignedInt(); // unknownProtocols
        values[i++] = xdr.readLong(); // octetsOut
        values[i++] = xdr.readUnsignedInt(); // unicastsOut
        values[i++] = xdr.readUnsignedInt(); // multicastsOut
        values[i++] = xdr.readUnsignedInt(); // broadcastsOut
        values[i++] = xdr.readUnsignedInt(); // discardsOut
        values[i++] = xdr.readUnsignedInt(); // errorsOut;
        values[i++] = xdr.readUnsignedInt(); // promiscuousMode

        // The key pairs the agent address with ifIndex, which identifies the interface across
        // snapshots.
        return INSTANCE.new InterfaceSnapshot(new IfCountersKey(addr, ifIndex), values);
    }

    /**
     * Creates a record containing an empty interface snapshot
     *
     * @return An InterfaceSnapshot instance
     */
    public static InterfaceSnapshot empty() {
        // The empty snapshot has a null key, so getValue() with no arguments throws on it, and
        // getDescriptor returns null.
        return INSTANCE.new InterfaceSnapshot(null, new long[0]);
    }

    /**
     * Represents a single reading of interface counter statistics.
     */
    private class InterfaceSnapshot extends CountersRecord {

        private IfCountersKey ifEntry;

        /**
         * Creates a new Interface Counters snapshot record instance.
         *
         * @param entry the network address and ifIndex of an interface
         * @param values Encoded interface values
         */
        InterfaceSnapshot(IfCountersKey entry, long[] values) {
            super(values);

            ifEntry = entry;
        }

        /**
         * Override to calculate Interface statistic utilization fields.
         *
         * @param fld Interface statistics field
         * @return The field value
         * @throws QueryUnknownFieldException Field not provided by this factory
         */
        @Override
        public long getValue(ValueField fld) throws QueryUnknownFieldException {
            switch (fld) {
                // This falls back to the base lookup when there is no key, as happens with the
                // empty snapshot.
                case ifIndex:
                    return ifEntry != null
                            ? ifEntry.getIfIndex()
                            : super.getValue(fld);
                case errorsAndDiscardsIn:
                    // The derived sums call this getValue, so an unknown component field throws
                    // instead of being added in.
                    return getValue(ValueField.errorsIn) + getValue(ValueField.discardsIn);
                case errorsAndDiscardsOut:
                    return getValue(ValueField.errorsOut) + getValue(ValueField.discardsOut);
                case framesIn:
                    return getValue(ValueField.unicastsIn)
                            + getValue(ValueField.multicastsIn)
                            + getValue(ValueField.broadcastsIn);
                case framesOut:
                    return getValue(ValueField.unicastsOut)
                            + getValue(ValueField.multicastsOut)
                            + getValue(ValueField.broadcastsOut);
                // Utilization is octets times 8 divided by the bit rate multiplied by the seconds
                // in a minute, scaled by 100000; for example 75,000,000 octets on a 100,000,000
                // bit per second link over 60 seconds gives 10000.
                case utilIn: {
                    // A zero or negative speed gives 0 and avoids dividing by zero.
                    long baudrate = getValue(ValueField.ifSpeed);
                    return baudrate > 0
                            ? Math.round((getValue(ValueField.octetsIn) * 8D)
                                    / (baudrate * (MinuteDate.minuteMillis() / 1000)) * 100000D)
                            : 0L;
                } // add rounding to avoid truncation error
                case utilOut: {
                    long baudrate = getValue(ValueField.ifSpeed);
                    return baudrate > 0
                            ? Math.round((getValue(ValueField.octetsOut) * 8D)
                                    / (baudrate * (MinuteDate.minuteMillis() / 1000)) * 100000D)
                            : 0L;
                } // add rounding to avoid truncation error
                default:
                    break;
            }

            return super.getValue(fld);
        }

        /**
         * Gets the value of the interface in its natural type.
         *
         * @return The value of the interface. In this case the ifIndex
         */
        @Override
        public Object getSource() {
            return ifEntry.getIfIndex();
        }

        /**
         * Interface counters are always fixed.
         *
         * @return {@code true}
         */
        @Override
        public boolean isFixed() {
            return true;
        }

        /**
         * Gets the entry key for the interface.
         *
         * @param agg Key to designate this entry
         * @return The entry key
         * */
        @Override
        public IfCountersKey getEntryKey(AggregatorSpec agg) {
            return ifEntry;
        }

        /**
         * Gets the database table for interface statistics
         *
         * @param agg Key to designate this entry
         * @return The database table
         */
        @Override
        public Table<ValueSource, CounterRecord> getDbTable(AggregatorSpec agg) {
            try {
                // If the table lookup fails, the error is reported and null is returned, so
                // callers must handle null.
                return (Table<ValueSource, CounterRecord>) agg.getTable(TableName.counters);
            } catch (QueryParseException ex) {
                Debugger.reportInternalError("InterfaceCountersFactory.InterfaceCounters.getDBTable", ex);
            }
            return null;
        }

        /**
         * Gets a descriptor for the counter values by interface index
         *
         * @return datasource descriptor
         */
        @Override
        public AbstractDatasrcDescriptor getDescriptor() {
            return ifEntry != null
                    ? new SwitchDatasrcDescriptor(ifEntry.getIfIndex())
                    : null;
        }

        /**
         * Tests a counters record for dirtiness.
         *
         * @return {@code true} if a counters record contains dirty values otherwise {@code false}.
         */
        @Override
        public boolean isDirty() {
            // This always returns true, so every interface snapshot is treated as dirty.
            return true;
        }
    }
}
