/*
 * Keeps only flow records that report a wireless interface, and gives queries ieee80211Flow as its
 * name and isWireless as its secondary name.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.records.FlowRecord;

/**
 * Matches flows with an 802.11 wireless record.
 */
public class WirelessFlowFilter<ValueType> extends AbstractFilter<FlowRecord, ValueType> {

    /**
     * Package-visible, so other query2 code can use the same query name.
     */
    static final String WIRELESS_FLOW_NAME = "ieee80211Flow";
    private static final String WIRELESS_PROPERTY_NAME = "isWireless";

    @Override
    public boolean matches(FlowRecord record) {
        return record.hasWirelessInterface();
    }

    @Override
    public String getQueryName() { return WIRELESS_FLOW_NAME; }

    @Override
    public String getSecondaryName() { return WIRELESS_PROPERTY_NAME; }
}
