/*
 * Decodes host disk counters from an sFlow reader into a fixed-order array and serves them as a
 * counter record that also derives disk used space and used and free shares. The decode method
 * fills the array in the order of diskCounters. The utilization fields are never stored;
 * DiskIOCounterBlock.getValue computes them from the stored totals on each read. Every record is
 * an inner object of the single private INSTANCE, so it shares that instance's field tables.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;

/**
 * Host disk capacity and disk I/O counters
 *
 */
public class HostDiskIOCounters extends AbstractCounters {
    private static final ValueField[] diskCounters = {
            ValueField.diskTotal,
            ValueField.diskFree,
            ValueField.partitionMaxUsed,
            ValueField.diskReads,
            ValueField.bytesRead,
            ValueField.readTime,
            ValueField.diskWrites,
            ValueField.bytesWritten,
            ValueField.writeTime
    };
    /**
     * These derived fields have no slot in the decoded array; getValue computes them from
     * diskTotal and diskFree.
     */
    private static final ValueField[] diskUtilCounters = {
    	ValueField.diskFreeUtil,
    	ValueField.diskUsed,
    	ValueField.diskUsedUtil
    };
    private static final String NAME = "HostDiskIOCounters";
    private static final int CLASS_ID = 2005;

    /**
     * With d percent decimals, the divisor is 10^(d-2) and the multiplier is 10^(d+2); for
     * example, d = 4 gives 100 and 1000000.
     */
    private static final int diskPercentDivisor = (int)Math.round(Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals() - 2));
    private static final int diskPercentMultiplier = (int)Math.round(Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals() + 2));
    
    private static final HostDiskIOCounters INSTANCE = new HostDiskIOCounters();

    private HostDiskIOCounters() {
        super(CLASS_ID, NAME, diskCounters, diskUtilCounters);
    }
    
    /**
     * Each read must stay in the same position as its field in diskCounters, because counters are
     * matched to fields by index. A reordered read would attach a value to the wrong field.
     */
    public static CountersEntry decode(SFlowDataReader dataLoader) throws SFlowDecodeException {
    	long[] counters = new long[diskCounters.length];
    	int counterId = 0;
    	
        counters[counterId++] = dataLoader.readLong(); //ValueField.diskTotal;
        counters[counterId++] = dataLoader.readLong(); //ValueField.diskFree;
        // Multiplying by 10^(d-2) moves the value from two implied decimals to the d decimals of
        // the percent unit. For example, with d = 4, a reading of 7550 becomes 755000.
        counters[counterId++] = diskPercentDivisor * dataLoader.readUnsignedInt(); //ValueField.partitionMaxUsed;
        counters[counterId++] = dataLoader.readUnsignedInt(); //ValueField.diskReads;
        counters[counterId++] = dataLoader.readLong(); // ValueField.bytesRead;
        counters[counterId++] = dataLoader.readUnsignedInt(); // ValueField.readTime;
        counters[counterId++] = dataLoader.readUnsignedInt(); // ValueField.diskWrites;
        counters[counterId++] = dataLoader.readLong(); // ValueField.bytesWritten;
        counters[counterId++] = dataLoader.readUnsignedInt(); // ValueField.writeTime;

        return INSTANCE.new DiskIOCounterBlock(counters);
    }


    public static DiskIOCounterBlock newEmpty() {
    	return INSTANCE.new DiskIOCounterBlock(new long[0]);
    }
    
    private class DiskIOCounterBlock extends CountersRecord {

		DiskIOCounterBlock(long[] counters) {
			super(counters);
		}

	    /**
	     * Expresses a counter as a share of diskTotal, scaled to the
	     * decimals of the percent ValueUnit
	     * 
	     * @return the scaled percentage, or 0 when diskTotal is 0
	     * @throws QueryUnknownFieldException
	     */
	    private final long percentOf(ValueField field) throws QueryUnknownFieldException {
	    	// The denominator comes from the stored diskTotal. The numerator goes through the
	    	// overridden getValue so that the derived diskUsed can be passed in. For example, with
	    	// total 200, free 50 and d = 2, diskFreeUtil is 50*10000/200 = 2500, which is 25.00
	    	// percent.
	    	long denom = super.getValue(ValueField.diskTotal);
	    	
	    	if (denom != 0) {
		    	long numer = getValue(field) * diskPercentMultiplier;
		    	
		    	return numer / denom;
	    	} else
	    		return 0L;
	    }
	
	    @Override
	    public long getValue(ValueField field) throws QueryUnknownFieldException {
	        // diskUsed is total minus free. diskUsedUtil builds on that value through percentOf,
	        // so the two cases depend on each other.
	        switch(field) {
	            case diskUsed:
	            	return super.getValue(ValueField.diskTotal) - super.getValue(ValueField.diskFree);
	
	            case diskUsedUtil:
	            	return percentOf(ValueField.diskUsed);
	            	
	            case diskFreeUtil:
	            	return percentOf(ValueField.diskFree);
	            	
	            default:
	            	return super.getValue(field);
	        }
	    }
    }
}
