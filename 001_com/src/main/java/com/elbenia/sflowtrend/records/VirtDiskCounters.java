/*
 * Decodes the virtual disk counter record (tag 2103) into a CountersRecord of eight raw values. It
 * also works out the allocation and availability utilisation from the capacity each time they are
 * read, without storing them. One private INSTANCE carries the class ID, name and field lists, and
 * it encloses every sample that decode or empty creates.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;

public class VirtDiskCounters extends AbstractCounters {
    private static final ValueField[] DISK_COUNTER_FIELDS = {
        ValueField.vDiskCapacity,
        ValueField.vDiskAlloc,
        ValueField.vDiskAvail,
        ValueField.vDiskReadReqs,
        ValueField.vDiskReadBytes,
        ValueField.vDiskWriteReqs,
        ValueField.vDiskWriteBytes,
        ValueField.vDiskErrors
    };

    private static final ValueField[] UTILIZATION_FIELDS = {
        ValueField.vDiskAllocUtil,
        ValueField.vDiskAvailUtil
    };

    private static final String NAME = "VirtDiskCounters";

    private static final int CLASS_ID = 2103;

    /**
     * With d decimals in the percent unit this is 10^(d+2). The extra 100 turns a fraction into a
     * percentage. For example, d = 2 gives 10000.
     */
    private static final int PERCENT_SCALE = (int)Math.round(
        Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals()+ 2)
    );

    /**
     * VirtDiskSample is an inner class, so each sample needs an enclosing VirtDiskCounters. This
     * shared instance supplies it.
     */
    private static final VirtDiskCounters INSTANCE = new VirtDiskCounters();

    /** Constructor 
     */
    private VirtDiskCounters() {
        super(CLASS_ID, NAME, DISK_COUNTER_FIELDS, UTILIZATION_FIELDS);
    }

    /** Reads virtual disk counters.
     * @param reader
     * @return
     * @throws SFlowDecodeException
     */
    public static CountersEntry decode(SFlowDataReader reader)
    throws SFlowDecodeException {
        // The values are read in the order of DISK_COUNTER_FIELDS, so the position of each value
        // in the array matches its field.
        long[] v = new long[DISK_COUNTER_FIELDS.length];
        int i = 0;
        v[i++] = reader.readLong();   /*    1 */
        v[i++] = reader.readLong();   /*    2 */
        v[i++] = reader.readLong();   /*    3 */
        // The read and write request counts and the error count are 32-bit unsigned on the wire.
        // The other five values are 64-bit.
        v[i++] = reader.readUnsignedInt();   /*    4 */
        v[i++] = reader.readLong();   /*    5 */
        v[i++] = reader.readUnsignedInt();   /*    6 */
        v[i++] = reader.readLong();   /*    7 */
        v[i++] = reader.readUnsignedInt();   /*    8 */
        return INSTANCE.new VirtDiskSample(v);
    }
    
    /** Returns a storable empty record.
     * @return
     */
    public static VirtDiskSample empty() {
        // The value array is empty. The record holds no counters and is used only as a placeholder
        // that can be stored.
        return INSTANCE.new VirtDiskSample(new long[] {});
    }

    /** Implements disk counters record.
     */
    private class VirtDiskSample extends CountersRecord {

        VirtDiskSample(long[] v) {
            super(v);
        }

        /** Computes the utilization for a value relative to disk capacity.
         * 
         * @param f   Field to compute.
         * @return   Scaled utilization.
         * @throws QueryUnknownFieldException If field not in record.
         */
        private final long computeUtilization(ValueField f)
        throws QueryUnknownFieldException {
           long result = 0;
           long capacity = super.getValue(ValueField.vDiskCapacity);
           // A capacity of zero yields 0 instead of dividing by zero.
           if(capacity != 0) {
               // Scales before dividing so integer division keeps the fraction. With PERCENT_SCALE
               // 10000, 25 allocated out of 100 capacity gives 2500, meaning 25.00 percent.
               result = (super.getValue(f) * PERCENT_SCALE) / capacity;
           }
           return result;
        }

        /** Returns the virtual disk field.
         * @param f  Field 
         * @return   Value.
         * @throws QueryUnknownFieldException  If field not in record.
         */
        public long getValue(ValueField f)
        throws QueryUnknownFieldException {
            long result;
            // The two utilisation fields are derived each time they are read. Every other field
            // comes straight from the stored array.
            switch(f) {
            case vDiskAllocUtil:
                result = computeUtilization(ValueField.vDiskAlloc);
                break;

            case vDiskAvailUtil:
                result = computeUtilization(ValueField.vDiskAvail);
                break;

            default:
                result = super.getValue(f);
                break;
            }

            return result;
        }
    }

}
