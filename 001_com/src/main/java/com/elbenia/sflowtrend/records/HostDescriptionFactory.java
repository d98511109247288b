/*
 * Decodes an sFlow host description structure into a single record keyed by host identity.
 * parseRecord reads, in order, a hostname (length argument 64), a UUID built from two longs, OS
 * name and release codes, and a machine type (length argument 32). It wraps them in a
 * HostCountersKey, plus a descriptor made from the hostname and UUID. The record carries no
 * counter values and is stored in the hostCounters table; as a RecordSink it can later take a
 * Datasrc as its key's parent. Every record is created through the single INSTANCE.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.HostDatasrcDescriptor;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.HostCountersKey;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.UUID;

public class HostDescriptionFactory extends AbstractCounters {
    /**
     * Both arrays passed to the superclass are empty, so this factory declares no counter fields.
     */
    private static final ValueField[] NO_KEYS = new ValueField[0];
    
    private static final String NAME = "HostDescription";
    private static final int CLASS_ID = 12000;

    /**
     * The inner HostDescription class needs an enclosing instance, which this shared factory
     * supplies through INSTANCE.new.
     */
    private static final HostDescriptionFactory INSTANCE = new HostDescriptionFactory();

    private HostDescriptionFactory() {
        super(CLASS_ID, NAME, NO_KEYS, new ValueField[0]);
    }

    public static HostDescription parseRecord(SFlowDataReader reader, NetworkAddress address, Datasrc datasrc) throws SFlowDecodeException {
        String hostname = reader.readAsciiString(64);
        // The most significant half is read first, then the least, matching the argument order of
        // the UUID constructor.
        UUID uuid = new UUID(reader.readLong(), reader.readLong());
        // Unsigned 32-bit values are narrowed to int, so values above 2147483647 become negative.
        int osName = (int) reader.readUnsignedInt();
        int osRelease = (int) reader.readUnsignedInt();
        String machineType = reader.readAsciiString(32);
        
        return INSTANCE.new HostDescription(new HostCountersKey(address, datasrc, hostname, uuid, osName, osRelease, machineType),
                                            new HostDatasrcDescriptor(hostname, uuid));
    }

    /**
     * A record with no key and no descriptor; appendDescription prints "(null)" for it, while
     * getSource and accept need a parsed record.
     */
    public static HostDescription emptyRecord() {
        return INSTANCE.new HostDescription(null, null);
    }

    private class HostDescription extends CountersRecord implements RecordSink {

        private HostCountersKey description;
        private HostDatasrcDescriptor id;

        HostDescription(HostCountersKey description, HostDatasrcDescriptor id) {
            // No counter values; the host identity lives entirely in the key.
            super(new long[0]);
            this.description = description;
            this.id = id;
        }

        @Override
        public Object getSource() {
            return description.getDatasource();
        }

        @Override
        public boolean isFixed() {
            return true;
        }

        @Override
        public HostCountersKey getEntryKey(AggregatorSpec spec) {
            return description;
        }

        @Override
        public Table<ValueSource, CounterRecord> getDbTable(AggregatorSpec spec) {
            // Returns null, after reporting an internal error, when the spec cannot supply the
            // hostCounters table; the unchecked cast assumes that table holds counter records.
            try {
                return (Table<ValueSource, CounterRecord>) spec.getTable(TableName.hostCounters);
            } catch (QueryParseException ex) {
                Debugger.reportInternalError("HostDescriptionCountersFactory.HostDescription.getDBTable", ex);
                return null;
            }
        }

        @Override
        public AbstractDatasrcDescriptor getDescriptor() {
            return id;
        }

        @Override
        public void accept(Datasrc datasource) {
            // Changes the parent inside the key that getEntryKey returns, so the entry key can
            // differ after the record was created.
            description.setParent(datasource);
        }

        @Override
        public StringBuilder appendDescription(StringBuilder builder) {
            builder.append("HostDescription {key = ");
            
            if (description != null) {
                description.appendTo(builder);
            }
            else {
                builder.append("(null)");
            }
            
            builder.append(", values = ");
            super.appendDescription(builder);
            builder.append('}');

            return builder;
        }
    }
}
