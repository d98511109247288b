/*
 * Matches flow records whose destination IP address is present and multicast. It is registered as
 * 'ipMulticast', and its header expression is 'isL3Multicast'.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

public class IpMulticastFilter<ValueType> extends AbstractFilter<FlowRecord,ValueType> {

    static final String ipMulticastName = "ipMulticast";
    private static final String isL3MulticastName = "isL3Multicast";

    @Override
    public final boolean matches(FlowRecord record) {
        AgentAddress addr = record.getDstIpAddr();
        // A record with no destination IP address never matches.
        return addr != null && addr.isMulticast();
    }

    @Override
    public String getName() { return ipMulticastName; }
    @Override
    public String getExpression() { return isL3MulticastName; }
}
