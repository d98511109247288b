package com.elbenia.sflowtrend.records;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

public abstract class FlowRecord2 implements Comparable<FlowRecord2>, BinaryValue<FlowRecord2> {
    private static final int MAX_STRING_LEN = 64;

    /**
     * Maps each class ID, taken from classId(), to a prototype used by fromBuffer. A type not listed
     * in the static block cannot be loaded.
     */
    private static PersistentLoader<FlowRecord2> REGISTRY = new PersistentLoader<>();

    // Returned by getCounter when the record holds no plain value for the requested type
    protected static final Object OPAQUE_MARKER = new Object();

    static {
        // All registrations share one try, so an IllegalClassIDException, such as a duplicate ID,
        // is reported and leaves every later type in the list unregistered.
        try {
            new ExtRouterFlowRecord().validate(REGISTRY);
            new ExtGatewayFlowRecord().validate(REGISTRY);
            new ExtMplsFlowRecord().validate(REGISTRY);
            new ExtSocketFlowRecord().validate(REGISTRY);
            new Ieee80211FlowRecord().validate(REGISTRY);
            new Ext80211RxFlowRecord().validate(REGISTRY);
            new Ext80211TxFlowRecord().validate(REGISTRY);
            new Ext8021adFlowRecord().validate(REGISTRY);
            new Ext8021ahFlowRecord().validate(REGISTRY);
            new ExtVXLANFlowRecord().validate(REGISTRY);
            new ExtGreFlowRecord().validate(REGISTRY);
            new ExtNvgreFlowRecord().validate(REGISTRY);
            new ExtGeneveFlowRecord().validate(REGISTRY);
            new ExtNATAddrFlowRecord().validate(REGISTRY);
            new ExtNATPortFlowRecord().validate(REGISTRY);
            new ExtVniEgressFlowRecord().validate(REGISTRY);
            new ExtVniIngressFlowRecord().validate(REGISTRY);
        } catch (IllegalClassIDException exception) {
            Debugger.reportInternalError("AbstractExtFlowRecord.static", exception);
        }
    }

    static FlowRecord2 fromBuffer(ByteBuffer input) throws BufferUnderflowException, IllegalClassIDException {
        return REGISTRY.load(input);
    }

    @Override
    public int compareTo(FlowRecord2 other) {
        // Orders by class ID. IDs are small positive values, so the subtraction cannot overflow.
        return classId() - other.classId();
    }

    /**
     * Get the value of a specific counter
     * @param counterType Counter type
     * @return Counter value, or OPAQUE_MARKER if this record holds no plain value for the type
     */
    abstract Object getCounter(SFlowField counterType);

    /**
     * Get the types of counters contained in this record
     * @return Set of counter types in this record
     */
    abstract Set<SFlowField> counterTypes();

    /*
     * Returns true if expanded flow exists.
     */
    boolean isExpanded() {
        return false;
    }

    /**
     * Remove given metric types from set if they are contained in record
     * @param metricTypes Set of metric types
     * @param filter  Filter
     * @param inflight Inflight flag
     * @param aggregateFrec Aggregate flow record
     * @return true if any of the given metric types was removed
     */
    boolean filter(Set<SFlowField> metricTypes, Filterable filter, boolean inflight,
            AbstractFlowRecord aggregateFrec) {
        // The base version ignores the filter, inflight flag and aggregate record, and removes
        // only this record's counter types.
        return metricTypes.removeAll(counterTypes());
    }

    @Override
    public void validate(PersistentLoader<FlowRecord2> register) throws IllegalClassIDException {
        register.register(this, classId());
    }

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    public abstract StringBuilder appendTo(StringBuilder sb);

    @Override
    public String toString() {
        // MAX_STRING_LEN is only the initial capacity; the builder grows for longer text.
        final StringBuilder sb = new StringBuilder(MAX_STRING_LEN);
        return appendTo(sb).toString();
    }
}
