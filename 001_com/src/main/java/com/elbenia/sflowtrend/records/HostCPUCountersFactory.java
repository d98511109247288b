package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.query.ValueField;

/**
 * Decodes host CPU counter records.
 */
public class HostCPUCountersFactory extends AbstractCounters {

    private static final ValueField[] cpuFields = {
        ValueField.loadOne,
        ValueField.loadFive,
        ValueField.loadFifteen,
        ValueField.procRun,
        ValueField.procTotal,
        ValueField.cpuNum,
        ValueField.cpuSpeed,
        ValueField.uptime,
        ValueField.cpuUser,
        ValueField.cpuNice,
        ValueField.cpuSystem,
        ValueField.cpuIdle,
        ValueField.cpuWIO,
        ValueField.cpuIntr,
        ValueField.cpuSoftIntr,
        ValueField.cpuTotal,
        ValueField.interrupts,
        ValueField.contexts
    };

    private static final ValueField utilFields[] = {
        ValueField.cpuUserUtil,
        ValueField.cpuNiceUtil,
        ValueField.cpuSystemUtil,
        ValueField.cpuIdleUtil,
        ValueField.cpuWIOUtil,
        ValueField.cpuIntrUtil,
        ValueField.cpuSoftIntrUtil,
        ValueField.cpuUtil
    };

    private static final String typeName = "HostCPUCounters";
    private static final int classId4 = 2003;

    /**
     * Load averages are stored as fixed point with the decimals of the loadAverage unit, for
     * example 1.25 becomes 125 with two decimals.
     */
    private static final double loadScale = Math.pow(10, ValueUnit.BaseUnit.loadAverage.getDecimals());
    /**
     * This adds two to the percent decimals so that a ratio becomes a percentage; with one
     * decimal, utilScale is 1000, so 250 out of 1000 ticks gives 250.
     */
    private static final int utilScale = (int) Math.round(Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals() + 2));

    private static final HostCPUCountersFactory INSTANCE = new HostCPUCountersFactory();


    /**
     * Creates a Host CPU statistics Factory.
     *
     */
    private HostCPUCountersFactory() {
        super(classId4, typeName, cpuFields, utilFields);
    }

    /**
     * Decodes a host CPU Statistics record.
     *
     * @param xdr An {@code SFlowDataReader} for decoding the counter record
     * @return The CountersRecord entry instance
     * @throws SFlowDecodeException Problem decoding sFlow values
     */
    public static CountersEntry load(SFlowDataReader xdr) throws SFlowDecodeException {
        // The array layout must follow cpuFields, including cpuTotal, which is computed and not
        // read from the stream.
        long[] values = new long[cpuFields.length];
        long sum = 0L;
        int i = 0;

        // The cast to long truncates toward zero after scaling.
        values[i++] = (long) (xdr.readFloat() * loadScale); // loadOne
        values[i++] = (long) (xdr.readFloat() * loadScale); // loadFive
        values[i++] = (long) (xdr.readFloat() * loadScale); // loadFifteen
        values[i++] = xdr.readUnsignedInt(); // procRun
        values[i++] = xdr.readUnsignedInt(); // procTotal;
        values[i++] = xdr.readUnsignedInt(); // cpuNum
        values[i++] = xdr.readUnsignedInt(); // cpuSpeed
        values[i++] = xdr.readUnsignedInt(); // uptime;
        // cpuTotal sums only the seven time counters from cpuUser to cpuSoftIntr, so the
        // percentages derived from it share one base.
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuUser
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuNice
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuSystem
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuIdle
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuWIO
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuIntr
        sum += nonNegative(values[i++] = xdr.readUnsignedInt()); // cpuSoftIntr
        // cpuTotal is stored in its position, after the time counters and before interrupts, to
        // keep the field order.
        values[i++] = sum; // cpuTotal
        values[i++] = xdr.readUnsignedInt(); // interrupts;
        values[i++] = xdr.readUnsignedInt(); // contexts

        return INSTANCE.new CpuSnapshot(values);
    }

    /**
     * Replaces negative value with 0.
     *
     * @param val A value that might be negative
     * @return val if val is non-negative else 0
     */
    private static final long nonNegative(long val) {
        return val < 0 ? 0 : val;
    }

    /**
     * Creates a record containing an empty CPU snapshot
     *
     * @return An CpuSnapshot instance
     */
    public static CpuSnapshot empty() {
        return INSTANCE.new CpuSnapshot(new long[0]);
    }

    /**
     * Represents a single reading of agent host CPU statistics.
     */
    private class CpuSnapshot extends CountersRecord {

        /**
         * Creates a CPU statistics snapshot.
         *
         * @param cntr The decoded counter values
         */
        CpuSnapshot(long[] cntr) {
            super(cntr);
        }

        /**
         * Converts a CPU counter value to an utilization value in percent p-1 format.
         *
         * @param fld A CPU counter field
         * @return The utilization for the field as a fixed point value in
         * units of percent p-1.
         * @throws QueryUnknownFieldException Field not provided by this factory
         */
        private final long scaledCpuValue(ValueField fld) throws QueryUnknownFieldException {
            // A zero total gives 0 and avoids a division by zero.
            long tot = super.getValue(ValueField.cpuTotal);
            return tot != 0
                    ? (super.getValue(fld) * utilScale) / tot
                    : 0;
        }

        /**
         * Override to calculate CPU Stats utilization fields.
         * @param fld CPU Stats field
         * @return The field value
         * @throws QueryUnknownFieldException Field not provided by this factory
         */
        @Override
        public long getValue(ValueField fld) throws QueryUnknownFieldException {

            switch (fld) {
                case cpuUserUtil:
                    return scaledCpuValue(ValueField.cpuUser);
                case cpuNiceUtil:
                    return scaledCpuValue(ValueField.cpuNice);
                case cpuSystemUtil:
                    return scaledCpuValue(ValueField.cpuSystem);
                case cpuIdleUtil:
                    return scaledCpuValue(ValueField.cpuIdle);
                case cpuWIOUtil:
                    return scaledCpuValue(ValueField.cpuWIO);
                case cpuIntrUtil:
                    return scaledCpuValue(ValueField.cpuIntr);
                case cpuSoftIntrUtil:
                    return scaledCpuValue(ValueField.cpuSoftIntr);
                case cpuUtil: {
                    // Overall utilization is every time counter except idle, divided by the total;
                    // for example 600 idle ticks out of 1000 with utilScale 1000 gives 400.
                    long tot = super.getValue(ValueField.cpuTotal);
                    return tot != 0
                            ? ((tot - super.getValue(ValueField.cpuIdle)) * utilScale) / tot
                            : 0;
                }
                default:
                    break;
            }

            return super.getValue(fld);
        }
    }
}
