/*
 * Matches flow records whose destination MAC address is present and reports isDevice(); a record
 * with no destination MAC never matches.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.address.AgentComponent;

/**
 * Selects flows by their destination MAC address
 */

public class DeviceFilter<ValueType> extends AbstractFilter<FlowRecord,ValueType> {

    @Override
    public final boolean matches(FlowRecord record) {
        AgentComponent addr = record.getDstMacAddr();
        return addr != null && addr.isDevice();
    }
}
