/*
 * Decodes an HTTP counter block of fifteen unsigned 32-bit counters, taken in a fixed order into a
 * long array. The array is wrapped in an inner HttpCountersData bound to a single shared
 * HttpCounters instance, whose superclass is set up with the class id, name and field list. Each
 * block carries a ServiceCountersKey built from the agent address, parent data source and HTTP
 * protocol. The aggregator uses that key, the service counters table and an HTTP service
 * descriptor to store the block.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.ServiceCountersKey;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.ServiceDatasrcDescriptor;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.address.NetworkAddress;

public class HttpCounters extends AbstractCounters {

    /**
     * The position of each field is its index in the data arrays; decode reads values in exactly
     * this order, so the two lists must change together.
     */
    private static final ValueField[] HTTP_FIELDS = new ValueField[] {
        ValueField.httpMethodOptionCount,
        ValueField.httpMethodGetCount,
        ValueField.httpMethodHeadCount,
        ValueField.httpMethodPostCount,
        ValueField.httpMethodPutCount,
        ValueField.httpMethodDeleteCount,
        ValueField.httpMethodTraceCount,
        ValueField.httpMethodConnectCount,
        ValueField.httpMethodOtherCount,
        ValueField.httpStatus1xxCount,
        ValueField.httpStatus2xxCount,
        ValueField.httpStatus3xxCount,
        ValueField.httpStatus4xxCount,
        ValueField.httpStatus5xxCount,
        ValueField.httpStatusOtherCount
    };

    private static final String NAME = "HttpCounters";

    private static final int CLASS_ID = 2201;

    /**
     * A non-static inner class, so every instance is created through INSTANCE and bound to it.
     */
    public class HttpCountersData extends CountersRecord implements RecordSink {
        
        /**
         * Set only by the two-argument constructor; the one-argument constructor used by
         * newEmptyBlock leaves it null.
         */
        private ServiceCountersKey counterData;
        
        HttpCountersData(long[] data) {
            super(data);
        }

        HttpCountersData(long[] data, ServiceCountersKey serviceCountersData) {
            super(data);
            this.counterData = serviceCountersData;
        }

        @Override
        public Object getSource() {
            return counterData.getDatasource();
        }

        @Override
        public boolean isDirty() {
            // An HTTP block has no interface to register with the aggregator.
            return false;
        }

        @Override
        public ServiceCountersKey getEntryKey(AggregatorSpec specification) {
            return counterData;
        }

        @Override
        public Table<ValueSource, CounterRecord> getDbTable(AggregatorSpec specification) {
            Table<ValueSource, CounterRecord> database = null;
            try {
                // The table is fetched from the specification and cast without a check; if a
                // QueryParseException occurs, it is reported and null is returned.
                database = (Table<ValueSource, CounterRecord>) specification.getTable(TableName.serviceCounters);
            } catch (QueryParseException e) {
                Debugger.reportInternalError("HttpCountersFactory.HttpCounters.getDBTable", e);
            }
            return database;
        }

        @Override
        public void accept(Datasrc source) {
            // Links the data source to this block's key as its parent.
            counterData.setParent(source);
        }
        
        @Override
        public AbstractDatasrcDescriptor getDescriptor() {
            // A new descriptor is created on every call.
            return new ServiceDatasrcDescriptor(AppProtocol.http);
        }
    }

    private HttpCounters() {
        super(CLASS_ID, NAME, HTTP_FIELDS, new ValueField[0]);
    }

    public static HttpCountersData decode(SFlowDataReader reader, NetworkAddress agentAddress, Datasrc parent) throws SFlowDecodeException {
        // Sized from HTTP_FIELDS so the array has one slot per field, 15 in all.
        long[] data = new long[HTTP_FIELDS.length];
        int index = 0;
        // Each counter is an unsigned 32-bit value held in a long, so it ranges from 0 to
        // 4294967295 without going negative.
        data[index++] = reader.readUnsignedInt();  //method_option_count
        data[index++] = reader.readUnsignedInt();  //method_get_count
        data[index++] = reader.readUnsignedInt();  //method_head_count
        data[index++] = reader.readUnsignedInt();  //method_post_count
        data[index++] = reader.readUnsignedInt();  //method_put_count
        data[index++] = reader.readUnsignedInt();  //method_delete_count
        data[index++] = reader.readUnsignedInt();  //method_trace_count
        data[index++] = reader.readUnsignedInt();  //method_connect_count
        data[index++] = reader.readUnsignedInt();  //method_other_count
        data[index++] = reader.readUnsignedInt();  //status_1XX_count
        data[index++] = reader.readUnsignedInt();  //status_2XX_count
        data[index++] = reader.readUnsignedInt();  //status_3XX_count
        data[index++] = reader.readUnsignedInt();  //status_4XX_count
        data[index++] = reader.readUnsignedInt();  //status_5XX_count
        data[index++] = reader.readUnsignedInt();  //status_other_count
        return INSTANCE.new HttpCountersData(data, new ServiceCountersKey(agentAddress, parent, AppProtocol.http));
    }

    public static AbstractCounters.CountersRecord newEmptyBlock() {
        // An empty block with a zero-length data array and no key.
        return INSTANCE.new HttpCountersData(new long[0]);
    }

    /**
     * Must stay after HTTP_FIELDS: static fields are set in textual order, and the constructor
     * reads that array.
     */
    private static final HttpCounters INSTANCE = new HttpCounters();

}
