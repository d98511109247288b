/*
 * Decodes the virtual disk counters block into a values object. Capacity, allocation, availability
 * and the byte counts are 64-bit words; the request and error counts are 32-bit. Allocation and
 * availability utilisation are not stored but computed on request as fixed-point percentages of
 * capacity.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.MetricSettings;
import com.elbenia.sflowtrend.database.UnknownFieldException;

public class VirtDiskCounters extends CounterRecord {
    
    /**
     * decode fills the data array in exactly this order, so the two must change together.
     */
    private static final CounterType[] diskCounters = {CounterType.vDiskCapacity,
                                                      CounterType.vDiskAlloc,
                                                      CounterType.vDiskAvail,
                                                      CounterType.vDiskReadReqs,
                                                      CounterType.vDiskReadBytes,
                                                      CounterType.vDiskWriteReqs,
                                                      CounterType.vDiskWriteBytes,
                                                      CounterType.vDiskErrors,
                                                    }  ;
    private static final CounterType[] diskUtilCounters = new CounterType[]{CounterType.vDiskAllocUtil,
                                                                            CounterType.vDiskAvailUtil} ;

    private static final String      name  = "VirtDiskCounters" ;
    private static final int classId = 2103 ;
    /**
     * 10 to the power of the percent unit's decimals plus two; with 2 decimals, 10000 stands for
     * 100.00.
     */
    private static final int percentScale = (int)Math.round(java.lang.Math.pow(10, MetricSettings.Unit.percent.getDecimals() +2)) ;
    
    private static final VirtDiskCounters INSTANCE = new VirtDiskCounters();
    
    private VirtDiskCounters(){
        super(classId, name, diskCounters, diskUtilCounters);
    }

    /**
     * Reads the eight values in diskCounters order, switching between 64-bit and 32-bit reads per
     * field as listed above.
     */
    public static CounterSample decode(HeaderDecodeContext hdc) throws DecodeException{
        long[] data = new long[diskCounters.length] ;
        int i=0 ;
        data[i++] = hdc.readUInt64() ;
        data[i++] = hdc.readUInt64() ;
        data[i++] = hdc.readUInt64() ;
        data[i++] = hdc.readUInt32() ;
        data[i++] = hdc.readUInt64() ;
        data[i++] = hdc.readUInt32() ;
        data[i++] = hdc.readUInt64() ;
        data[i++] = hdc.readUInt32() ;

        return INSTANCE.new DiskValues(data) ;
    }
    
    public static DiskValues empty(){
        return INSTANCE.new DiskValues(new long[0]);
    }

    public class DiskValues extends CounterValues{

        DiskValues(long[] data){
            super(data);
        }

        /**
         * Scales the value to capacity, and a capacity of 0 yields 0. For example, 50,000
         * allocated out of 200,000 with scale 10000 gives 2500, that is 25.00.
         */
        private final long utilization(CounterType util) throws UnknownFieldException{
            long capacity = super.getLong(CounterType.vDiskCapacity);
            if (capacity != 0){
                return super.getLong(util) * percentScale / capacity ;
            }else{
                return 0 ;
            }
        }
        /**
         * Only the two utilisation types are computed here; every other type is read from the
         * stored data.
         */
        @Override
        public long getLong(CounterType counterType) throws UnknownFieldException {
            switch(counterType){
                case vDiskAllocUtil:
                    return utilization(CounterType.vDiskAlloc);

                case vDiskAvailUtil:
                    return utilization(CounterType.vDiskAvail);

                default:
                    return super.getLong(counterType);
            }
        }
    }
}
