/*
 * Decodes virtual node counters, type id 2100. These are CPU speed, CPU count, total memory, free
 * memory and domain count. The nested Values class also works out free-memory utilisation, used
 * memory and used-memory utilisation at lookup time from the stored total and free values.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.MetricSettings;
import com.elbenia.sflowtrend.database.UnknownFieldException;

/**
 * Virtual node counters, with derived memory utilisation values. <br>
 */
public class VirtNodeCountersRecord extends CounterRecord {

	private static final CounterType [] nodeCounterTypes = new CounterType [] {
		CounterType.vNodeCpuSpeed,
		CounterType.vNodeCpuNum,
		CounterType.vNodeMemTotal,
		CounterType.vNodeMemFree,
		CounterType.virtualDomains
	};
	private static final CounterType [] utilCounterTypes = new CounterType [] {
		CounterType.vNodeMemFreeUtil,
		CounterType.vNodeMemUsed,
		CounterType.vNodeMemUsedUtil
	};
	
	private static final String NAME		 = "VirtNodeCounters";
	private static final int TYPE_ID		 = 2100;
	/**
	 * Ten to the power of the percent format's decimals plus two, so a fraction becomes a scaled
	 * percentage. With 2 decimals the scale is 10000, and a fraction of 0.25 is stored as 2500.
	 */
	private static final int PERCENT_SCALE	 = (int)Math.round(Math.pow(10.0,MetricSettings.Format.percent.getDecimals() + 2));
	
	private static final VirtNodeCountersRecord INSTANCE = new VirtNodeCountersRecord();
	
	private VirtNodeCountersRecord() {
		super(TYPE_ID, NAME, nodeCounterTypes, utilCounterTypes);
	}
	
	public static CounterSample decode(HeaderDecodeContext headerContext) 
			throws DecodeException {
		
		long [] counters = new long[nodeCounterTypes.length];
		int k=0;
		counters[k++] = headerContext.readUnsignedInt();
		counters[k++] = headerContext.readUnsignedInt();
		counters[k++] = headerContext.readLong();
		counters[k++] = headerContext.readLong();
		counters[k++] = headerContext.readUnsignedInt();
		// Values is returned here, not plain CounterValues, so the three utilisation counters can
		// be computed.
		return INSTANCE.new Values(counters);
	}
	
	public static Values empty() {
		return INSTANCE.new Values(new long[0]);
	}

	public class Values extends CounterRecord.CounterValues {
		
		Values(long[] counters) { super(counters);	}
		
		/**
		 * Multiplies before dividing so integer division keeps precision. With total 8000, free
		 * 2000 and scale 10000, the result is 2500. A zero total returns 0. getCounter(free) goes
		 * through the override, so a derived type such as vNodeMemUsed also works.
		 */
		private final long percentOfTotal(CounterType free) throws UnknownFieldException {
			long total = super.getCounter(CounterType.vNodeMemTotal);
			if(total != 0) {
				return ((getCounter(free) * PERCENT_SCALE) / total);
			}
			return (0);
		}

        @Override
        public long getCounter(CounterType type) throws UnknownFieldException {
        	switch(type) {
        	case vNodeMemFreeUtil:
        		return (percentOfTotal(CounterType.vNodeMemFree));
        	case vNodeMemUsed:
        		// Reads both raw values through super. For example, total 8000 and free 2000 give
        		// 6000.
        		return (super.getCounter(CounterType.vNodeMemTotal) - super.getCounter(CounterType.vNodeMemFree));
        	case vNodeMemUsedUtil:
        		// Goes through percentOfTotal, which calls getCounter(vNodeMemUsed), so used
        		// memory is worked out first and then scaled against the total.
        		return (percentOfTotal(CounterType.vNodeMemUsed));
        	default:
        		// Every stored counter is returned as decoded.
        		return (super.getCounter(type));
        	}
        }
	}

}
