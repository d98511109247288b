/*
 * Selects flow records whose destination IP is multicast; its query name is registered, so
 * "#ipMulticast#expr" expands to the long form with secondary name isL3Multicast.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.records.FlowRecord;

public class MulticastFilter<ValueType> extends AbstractFilter<FlowRecord, ValueType> {
    static final String MULTICAST_NAME = "ipMulticast";
    private static final String L3_MULTICAST_NAME = "isL3Multicast";

    @Override
    public final boolean matches(FlowRecord flow) {
        // Records with no destination IP are rejected.
        NetworkAddress ipDstAddr = flow.getDstIp();
        return (ipDstAddr != null && ipDstAddr.isMulticast());
    }

    @Override
    public String getQueryName() { return MULTICAST_NAME; }

    @Override
    public String getSecondaryName() { return L3_MULTICAST_NAME; }

}
