/*
 * Accepts flow records whose destination MAC is neither broadcast nor multicast; records without
 * one are rejected.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.records.FlowRecord;

public class ValidFlowFilter<ValueType> extends AbstractFilter<FlowRecord, ValueType> {

	@Override
	public final boolean matches(FlowRecord flow) {
		HardwareAddress ha = flow.getDstMac();
		return (ha != null && !ha.isBroadcast() && !ha.isMulticast());
	}
}
