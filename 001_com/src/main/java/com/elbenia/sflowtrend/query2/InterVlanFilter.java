package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.records.FlowRecord;

/**
 * Matches flows between VLANs. Zero counts as no VLAN, so a flow with either side untagged never
 * matches.
 */
public class InterVlanFilter<ValueType> extends AbstractFilter<FlowRecord, ValueType> {

    /**
     * Name under which this filter appears in a query specification.
     */
    static final String INTER_VLAN_NAME = "interVLAN";
    // kept the same as matches(), so that a query header and direct matching select the same flows
    private static final String INTER_VLAN_EXPRESSION =
            "vlanSource != 0 && vlanDestination != 0 && vlanSource != vlanDestination";

    @Override
    public final boolean matches(FlowRecord record) {
        short s = record.getSrcVlan();
        short d = record.getDstVlan();
        // Zero is tested on each side before comparing, so two untagged sides never count as
        // different VLANs.
        return s != 0 && d != 0 && s != d;
    }

    @Override
    public String getQueryName() { return INTER_VLAN_NAME; }

    @Override
    public String getSecondaryName() { return INTER_VLAN_EXPRESSION; }
}
