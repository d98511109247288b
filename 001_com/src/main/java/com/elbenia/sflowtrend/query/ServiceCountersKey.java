/*
 * Identifies service counter rows by agent, datasource and application protocol, with an optional
 * parent datasource attached after decoding. It answers query field lookups for those four fields
 * and serializes itself after its class ID, writing the parent only when present. Stored keys are
 * decoded through loadFiltered, which reads the whole key and then drops it if the filter rejects
 * its agent.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * The key of service counter rows: an agent, the datasource of the service, its parent datasource
 * (attached after decoding) and its protocol.
 */
public class ServiceCountersKey implements ValueSource, KeyLoader<ServiceCountersKey> {
    /**
     * parent is readable as a query field but, unlike the other three, is left out of equals,
     * hashCode and toString.
     */
    private static final Set<SFlowField> keyFields =
            SFlowField.of(SFlowField.agent, SFlowField.datasource, SFlowField.parent, SFlowField.service);
    private static final int CLASS_ID = 1;

    private NetworkAddress agent;
    private Datasrc datasource;
    /**
     * Null until setParent is called; a key read back from storage has it only if one was written.
     */
    private Datasrc parent;
    private AppProtocol service;

    public ServiceCountersKey() {
    }

    /**
     * Leaves parent null; it is attached later through setParent.
     */
    public ServiceCountersKey(NetworkAddress agent, Datasrc datasource, AppProtocol service) {
        this.agent = agent;
        this.datasource = datasource;
        this.service = service;
    }

    public Datasrc getDatasource() {
        return datasource;
    }

    public void setParent(Datasrc parent) {
        this.parent = parent;
    }

    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
        switch (field) {
        case agent:      return agent;
        case datasource: return datasource;
        case parent:     return parent;
        case service:    return service;
        default:
            throw new QueryUnknownFieldException("ServiceCountersKey", "readValue", field);
        }
    }

    @Override
    public Object readValueFor(FunctionArgument argument) throws QueryUnknownFieldException {
        if (argument instanceof SFlowField field) {
            return readValue(field);
        }
        throw new QueryUnknownFieldException("ServiceCountersKey", "readValueFor", argument);
    }

    @Override
    public Set<SFlowField> getFields() {
        return keyFields;
    }

    @Override
    public ValueSource withFields(Set<SFlowField> fields, Filterable filter, boolean includeEmpty) {
        // Returns this key when every requested field is among keyFields, else null; filter and
        // includeEmpty are not consulted.
        return keyFields.containsAll(fields) ? this : null;
    }

    @Override
    public ValueField.Direction getDirectionFor(Filterable filter) {
        return ValueField.Direction.nonDirectional;
    }

    @Override
    public ValueField.Direction getDefaultDirection() {
        return ValueField.Direction.nonDirectional;
    }

    @Override
    public void validate(PersistentLoader<ServiceCountersKey> loader) throws IllegalClassIDException {
        loader.register(this, CLASS_ID);
    }

    @Override
    public ServiceCountersKey read(ByteBuffer bb, int classID, PersistentLoader<ServiceCountersKey> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        // Decodes in write's order after the class ID: address, datasource, a presence byte for
        // parent (non-zero means a parent Datasrc follows), then the service.
        ServiceCountersKey key = new ServiceCountersKey(NetworkAddress.readFrom(bb), new Datasrc(bb), null);
        key.parent = bb.get() != 0 ? new Datasrc(bb) : null;
        // The service is stored as its enum ordinal, so the order of the AppProtocol constants
        // must not change while stored keys exist.
        key.service = AppProtocol.values()[bb.getInt()];
        return key;
    }

    @Override
    public <ValueType> ServiceCountersKey loadFiltered(ByteBuffer bb, int classID,
            AbstractFilter<ServiceCountersKey, ValueType> filter, PersistentLoader<ServiceCountersKey> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        ServiceCountersKey key = read(bb, classID, loader);
        // Only the agent is checked against the filter; datasource and service are not. A null
        // filter keeps every key.
        return filter != null && !filter.matchesAgent(key.agent) ? null : key;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        PersistentLoader.writeId(output, this);
        NetworkAddress.writeAddress(agent, output);
        datasource.write(output);
        // writeBoolean emits one byte, 1 or 0, which read tests against zero to know whether
        // parent bytes follow.
        output.writeBoolean(parent != null);
        if (parent != null) {
            parent.write(output);
        }
        output.writeInt(service.ordinal());
    }

    /** Returns the class ID, as the other keys do. */
    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public int hashCode() {
        // Two keys that differ only in parent are equal and hash alike, so maps keyed by this
        // class treat them as one entry.
        return (agent != null ? agent.hashCode() : 0) ^ (datasource != null ? datasource.hashCode() : 0)
                ^ (service != null ? service.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceCountersKey k && service == k.service
                && (agent != null ? agent.equals(k.agent) : k.agent == null)
                && (datasource != null ? datasource.equals(k.datasource) : k.datasource == null);
    }

    @Override
    public String toString() {
        return "ServiceCountersKey(" + agent + ">" + datasource + ", " + service + ")";
    }
}
