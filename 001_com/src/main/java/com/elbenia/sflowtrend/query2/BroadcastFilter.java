/*
 * Matches flow records whose destination MAC is present and is a broadcast address, and supplies
 * the names queries use for this test.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.records.FlowRecord;
import com.elbenia.sflowtrend.address.HardwareAddress;

public class BroadcastFilter<ValueType> extends AbstractFilter<FlowRecord, ValueType> {
	
	static final String L2_BROADCAST_NAME = "l2Broadcast";
	private static final String BROADCAST_PROPERTY_NAME = "isBroadcast";
	
	@Override
	public final boolean matches(FlowRecord key) {
		// A record with no destination MAC never matches.
		HardwareAddress destination = key.getDstMac();
		return destination != null && destination.isBroadcast();
	}

	@Override
	public String getQueryName() {
		return L2_BROADCAST_NAME;
	}

	@Override
	public String getSecondaryName() {
		return BROADCAST_PROPERTY_NAME;
	}

}
