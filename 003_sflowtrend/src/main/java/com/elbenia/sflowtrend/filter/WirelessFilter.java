/*
 * Matches flow records that carry a wireless layer. It is registered as 'ieee80211Flow', and its
 * header expression is 'isWireless'.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.decode.FlowRecord;

/**
 * Selects flows with WiFi headers.
 */

public class WirelessFilter<ValueType> extends AbstractFilter<FlowRecord,ValueType> {

    static final String wirelessFlowName = "ieee80211Flow";
    private static final String wirelessPropertyName = "isWireless";

    @Override
    public boolean matches(FlowRecord record) {
        return record.hasWirelessLayer();
    }

    @Override
    public String getName() { return wirelessFlowName; }
    @Override
    public String getExpression() { return wirelessPropertyName; }
}
