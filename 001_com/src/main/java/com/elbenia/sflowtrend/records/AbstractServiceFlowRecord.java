/*
 * Extends the flow record with a fixed application protocol and a data source. readValue answers
 * those two fields itself and passes every other field to AbstractFlowRecord. Aggregation is
 * routed to the services table of the given AggregatorSpec.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.KeyLoader;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TableName;

/**
 * Base of the flow records of an application service (such as HTTP), which also carry the data
 * source that sampled them; they are stored in the services table.
 */
public abstract class AbstractServiceFlowRecord extends AbstractFlowRecord
        implements KeyLoader<AbstractServiceFlowRecord> {

    private final AppProtocol service;
    /**
     * Protected and not final: the one-argument constructor leaves it null until a subclass
     * assigns it, so readValue can return null for datasource.
     */
    protected Datasrc datasource;

    protected AbstractServiceFlowRecord(AppProtocol service) {
        this.service = service;
    }

    protected AbstractServiceFlowRecord(AppProtocol service, NetworkAddress agent, Datasrc datasource,
            long srcIfIndex, short srcIfType, long destIfIndex, short flags) {
        super(agent, srcIfIndex, srcIfType, destIfIndex, flags);
        this.service = service;
        this.datasource = datasource;
    }

    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
        // service and datasource are answered here; any other field goes to the superclass, which
        // may throw QueryUnknownFieldException.
        return field == SFlowField.service ? service : field == SFlowField.datasource ? datasource : super.readValue(field);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Table<AbstractFlowRecord, AbstractFlowData> createAggregator(AggregatorSpec spec) {
        try {
            // The unchecked cast relies on the services table being typed for flow records and
            // flow data.
            return (Table<AbstractFlowRecord, AbstractFlowData>) spec.getTable(TableName.services);
        } catch (QueryParseException e) {
            // A parse failure is reported as an internal error and null is returned, so callers
            // must handle a null table.
            Debugger.reportInternalError("AbstractServiceFlowRecord.createAggregator", e);
            return null;
        }
    }
}
