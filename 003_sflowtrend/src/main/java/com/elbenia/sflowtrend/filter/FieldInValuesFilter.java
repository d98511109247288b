/*
 * Selects flow records whose value for one Attribute2 field is a member of a given set, and treats
 * an unknown field as no match after reporting it as an internal error. It never sets agentScoped,
 * returns null from getAgent and -1 from getLimit, so it places no restriction on agents.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.FlowSummary;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

import java.util.Set;

/**
 * Returns only flows, counter samples with particular field values in a particular Set
*/

public class FieldInValuesFilter extends AbstractAgentFilter<FlowRecord,FlowSummary> {

    private Set<?> allowedValues;
    private Attribute2 field;

    public FieldInValuesFilter(Set<?> allowed, Attribute2 field) {
        // The set is kept by reference, so later changes to it change what matches.
        allowedValues = allowed;
        this.field = field;
    }

    @Override
    public boolean matches(FlowRecord key) {
        try {
            return allowedValues.contains(key.getValue(field));
        } catch (UnknownFieldException ex) {
            Debugger.reportInternalError("FilterByFieldInValues.matches",ex);
            return false;
        }
    }

    @Override
    public AgentAddress getAgent() { return null; }

    @Override
    public long getLimit() { return -1; }
}
