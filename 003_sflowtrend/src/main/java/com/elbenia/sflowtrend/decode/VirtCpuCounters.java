/*
 * Decodes the virtual CPU counters block into a values object built from one shared instance. The
 * block holds state, CPU time and CPU count, each a 32-bit word. A CPU time utilisation counter is
 * derived on request as a fixed-point percentage.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.MetricSettings;
import com.elbenia.sflowtrend.database.TimeMinute;
import com.elbenia.sflowtrend.database.UnknownFieldException;

public class VirtCpuCounters extends CounterRecord {
    private static final CounterType[] cpuCounters = new CounterType[] {CounterType.vState,
                                                                        CounterType.vCpuTime,
                                                                        CounterType.vCpuNum
    };
    private static final CounterType[] cpuUtilCounters = new CounterType[] {CounterType.vCpuTimeUtil,} ;

    private static final String      name  = "VirtCPUCounters" ;
    private static final int classId = 2101;

    private static final VirtCpuCounters INSTANCE = new VirtCpuCounters();
    /**
     * 10 to the power of the percent unit's decimals plus two. With 2 decimals it is 10^4 = 10000,
     * so a fully used CPU reads 10000, that is 100.00.
     */
    private static final int percentScale = (int)Math.round(java.lang.Math.pow(10, MetricSettings.Unit.percent.getDecimals() +2)) ;

    private VirtCpuCounters(){
        super(classId, name, cpuCounters, cpuUtilCounters);
    }

    public static CounterSample decode(HeaderDecodeContext hdc) throws DecodeException{
        long[] data = new long[cpuCounters.length] ;
        int i=0 ;
        data[i++] = hdc.readUInt32() ;
        data[i++] = hdc.readUInt32() ;
        data[i++] = hdc.readUInt32() ;
        return INSTANCE.new CpuValues(data) ;
    }


    /**
     * Carries no data; only counters that need none can be answered from it.
     */
    public static CounterValues empty(){
        return INSTANCE.new CpuValues(new long[0]);
    }

    private class CpuValues extends CounterValues{

        CpuValues(long[] data) {
            super(data);
        }


        /**
         * CPU time is divided by a minute's milliseconds times the CPU count, and zero CPUs
         * returns 0 instead of dividing. For example, with a 60,000 ms minute, 2 CPUs and 30,000
         * ms of CPU time: 30000*10000/120000 = 2500, that is 25.00.
         */
        @Override
        public long getLong(CounterType counterType) throws UnknownFieldException {
            switch (counterType){
                case vCpuTimeUtil:{
                    long numCpus = super.getLong(CounterType.vCpuNum);
                    if (numCpus > 0){
                        long actCpuTime = super.getLong(CounterType.vCpuTime);
                        long maxCpuTime = TimeMinute.getMinuteMillis() * numCpus ;
                        return actCpuTime * percentScale / maxCpuTime;
                    }else{
                        return 0 ;
                    }
                }

                default:
                    return super.getLong(counterType);
            }
        }
    }
}
