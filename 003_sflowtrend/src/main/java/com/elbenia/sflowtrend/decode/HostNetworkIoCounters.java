/*
 * Decodes a host network I/O counter structure, type id 2006, into eight values in the order of
 * counterTypes: bytes, packets, errors and drops, first inbound and then outbound. A single
 * private INSTANCE is the outer object for every CounterValues it builds. No derived counters are
 * declared.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.database.CounterType;

/**Host network I/O counters
 * 
 *
 */
public class HostNetworkIoCounters extends CounterRecord {
	private static final CounterType [] counterTypes = new CounterType [] {
		CounterType.hostBytesIn,
		CounterType.hostPacketsIn,
		CounterType.hostErrorsIn,
		CounterType.hostDropsIn,
		CounterType.hostBytesOut,
		CounterType.hostPacketsOut,
		CounterType.hostErrorsOut,
		CounterType.hostDropsOut
	};
	
	private static final String NAME 		= "HostNetworkIOCounters";
	private static final int TYPE_ID		= 2006;
	
	private static final HostNetworkIoCounters INSTANCE = new HostNetworkIoCounters();
	
	private HostNetworkIoCounters() {
		super(TYPE_ID, NAME, counterTypes, new CounterType [] { });
	}
	
	public static CounterSample decode(HeaderDecodeContext headerContext) 
		throws DecodeException{
		
		// The array length comes from counterTypes, so position k matches the CounterType at the
		// same index.
		long [] counters = new long[counterTypes.length];
		int k=0;
		
		// Byte totals are read as 64-bit values, and packet, error and drop counts as unsigned
		// 32-bit values widened to long.
		counters[k++] = headerContext.readLong();
		counters[k++] = headerContext.readUnsignedInt();
		counters[k++] = headerContext.readUnsignedInt();
		counters[k++] = headerContext.readUnsignedInt();
		
		counters[k++] = headerContext.readLong();
		counters[k++] = headerContext.readUnsignedInt();
		counters[k++] = headerContext.readUnsignedInt();
		counters[k++] = headerContext.readUnsignedInt();
		// CounterValues is an inner class, so it needs INSTANCE as its enclosing object.
		return INSTANCE.new CounterValues(counters);
	}
	
	public static CounterValues empty() {
		// A zero-length array gives a sample that holds no counters.
		return INSTANCE.new CounterValues(new long[0]);
	}
}
