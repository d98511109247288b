/*
 * Narrows the agent-set filter of the parent class to records of one service protocol; a record
 * must carry that service and also pass the inherited agent check.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Compound filter by agent and service protocol.
 *
 * @param <KeyType> Key type of filter parameter
 * @param <ValueType> Value type of filter parameter
 */
public class FilterByService<KeyType extends ValueSource,
        ValueType> extends FilterByAgentSet<KeyType, ValueType> {
    private AppProtocol service;

    /**
     * Builds a one-element mutable HashSet, unlike Collections.singleton, which is immutable.
     */
    private static final <T> Set<T> singleton(T o) {
        Set<T> set = new HashSet<T>(1);
        set.add(o);
        return set;
    }

    public FilterByService( AppProtocol service, NetworkAddress agent) {
        super(singleton(agent));
        this.service = service;
    }

    public FilterByService(AppProtocol service, Set<NetworkAddress> agentSet) {
        super(agentSet);
        this.service = service;
    }

    @Override
    public boolean matches(KeyType key) {
        try {
            // Checks the service first by identity on the enum constant, then defers to the
            // agent-set match; a key missing either field yields false.
            return key.readValue(SFlowField.service) == service && super.matches(key);
        } catch (QueryUnknownFieldException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "FilterByService(" + service + ", " + super.toString() + ")";
    }
}
