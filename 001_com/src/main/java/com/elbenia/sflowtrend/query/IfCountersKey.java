/*
 * Identifies interface counter rows by agent address and ifIndex and answers query field lookups
 * for them, including a combined agent-interface value built on demand. It serializes itself after
 * its class ID, and stored keys are decoded through loadFiltered, which reads the whole key and
 * then drops it when the filter rejects that agent and interface. The layouts of write and read
 * must stay in step.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * The key of interface counter rows: an agent and an ifIndex.
 */
public class IfCountersKey implements ValueSource, KeyLoader<IfCountersKey> {
    /**
     * The fields a query can read from this key; agentInterface is not stored but derived from the
     * other two in readValue.
     */
    private static final Set<SFlowField> keyFields =
            SFlowField.of(SFlowField.agent, SFlowField.ifIndex, SFlowField.agentInterface);
    private static final int CLASS_ID = 1;

    private NetworkAddress agent;
    private long ifIndex;

    public IfCountersKey() {
    }

    public IfCountersKey(NetworkAddress agent, long ifIndex) {
        this.agent = agent;
        this.ifIndex = ifIndex;
    }

    public NetworkAddress getAgent() {
        return agent;
    }

    public long getIfIndex() {
        return ifIndex;
    }

    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
        switch (field) {
        case agent:          return agent;
        case ifIndex:        return ifIndex;
        // Built on each call from agent and ifIndex; there is no stored field for it.
        case agentInterface: return new AgentInterface(agent, ifIndex);
        default:
            throw new QueryUnknownFieldException("IfCountersKey", "readValue", field);
        }
    }

    @Override
    public Object readValueFor(FunctionArgument argument) throws QueryUnknownFieldException {
        // Only SFlowField arguments can be answered; any other kind of function argument is
        // reported as unknown.
        if (argument instanceof SFlowField field) {
            return readValue(field);
        }
        throw new QueryUnknownFieldException("IfCountersKey", "readValueFor", argument);
    }

    @Override
    public Set<SFlowField> getFields() {
        return keyFields;
    }

    @Override
    public ValueSource withFields(Set<SFlowField> fields, Filterable filter, boolean includeEmpty) {
        // Returns this key when every requested field is among keyFields, else null; filter and
        // includeEmpty are not consulted, and an empty field set gives this.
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
    public void validate(PersistentLoader<IfCountersKey> loader) throws IllegalClassIDException {
        loader.register(this, CLASS_ID);
    }

    @Override
    public IfCountersKey read(ByteBuffer bb, int classID, PersistentLoader<IfCountersKey> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        // Decodes in write's order after the class ID: the agent address, then ifIndex as an
        // 8-byte long; classID and loader are not used.
        return new IfCountersKey(NetworkAddress.readFrom(bb), bb.getLong());
    }

    @Override
    public <ValueType> IfCountersKey loadFiltered(ByteBuffer bb, int classID, AbstractFilter<IfCountersKey, ValueType> filter,
            PersistentLoader<IfCountersKey> loader) throws BufferUnderflowException, IllegalClassIDException {
        IfCountersKey key = read(bb, classID, loader);
        // A null filter keeps every key; otherwise the key is read in full first, so the buffer
        // moves past it, and null is returned on rejection.
        return filter != null && !filter.matchesAgentAt(key.agent, key.ifIndex) ? null : key;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        PersistentLoader.writeId(output, this);
        NetworkAddress.writeAddress(agent, output);
        output.writeLong(ifIndex);
    }

    /** Returns the class ID, as the other keys do. */
    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public int hashCode() {
        // A null agent hashes as 0, and equals treats null agents alike, so equal keys hash alike.
        return (agent != null ? agent.hashCode() : 0) ^ Long.hashCode(ifIndex);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IfCountersKey k && ifIndex == k.ifIndex
                && (agent != null ? agent.equals(k.agent) : k.agent == null);
    }

    @Override
    public String toString() {
        return "IfCountersKey(" + agent + ">" + ifIndex + ")";
    }
}
