/*
 * Decodes IEEE 802.11 radio utilisation counters, type id 1002. It reads elapsed time, on-channel
 * busy time and on-channel time, each an unsigned 32-bit value. It declares no derived counters.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.database.CounterType;

/**IEEE 802.11 Radio Utilisation
 * 
 *
 */
public class RadioUtilisationCounters extends CounterRecord {

	private static final CounterType [] counterTypes = new CounterType [] {
		CounterType.ieee80211ElapsedTime,
		CounterType.ieee80211OnChannelBusyTime,
		CounterType.ieee80211OnChannelTime
	};
	
	private static final String NAME 		= "IEEE80211RadioUtilisation";
	private static final int TYPE_ID		= 1002;
	
	private static final RadioUtilisationCounters INSTANCE = new RadioUtilisationCounters();
	
	private RadioUtilisationCounters() {
		super(TYPE_ID, NAME, counterTypes, new CounterType [] { });
	}
	
	public static CounterSample decode(HeaderDecodeContext headerContext) 
		throws DecodeException{
		
		// The length follows counterTypes, and the three reads fill it in the same order.
		long [] counters = new long[counterTypes.length];
		int k=0;
		
		// elapsed time
		counters[k++] = headerContext.readUnsignedInt();
		// channel busy
		counters[k++] = headerContext.readUnsignedInt();
		// channel time
		counters[k++] = headerContext.readUnsignedInt();
		// INSTANCE supplies the enclosing object for the inner CounterValues.
		return INSTANCE.new CounterValues(counters);
	}
	
	public static CounterValues empty() {
		return INSTANCE.new CounterValues(new long[0]);
	}
}
