/*
 * Matches flows whose source and destination VLANs are both non-zero and differ. It is registered
 * under 'interVLAN' with an equivalent query expression for the header.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.decode.FlowRecord;

/**
 * Selects flows between VLANs
 */

public class InterVlanFilter<ValueType> extends AbstractFilter<FlowRecord,ValueType>{


    static final String interVlanName = "interVLAN";
    private static final String interVlanExpression =
        "vlanSource != 0 && vlanDestination != 0 && vlanSource != vlanDestination";

    @Override
    public final boolean matches(FlowRecord record) {
        short s = record.getSrcVlan();
        short d = record.getDstVlan();
        // Example: s = 10, d = 20 matches; s = 10, d = 10 does not, and neither does a pair where
        // either side is 0.
        return s != 0 && d != 0 && s != d;
    }

    @Override
    public String getName() { return interVlanName; }
    @Override
    public String getExpression() { return interVlanExpression; }
}
