/*
 * Decodes a host memory counter block from an sFlow datagram into a record of twelve longs, then
 * computes utilization and used-space figures on demand from those stored values. parse reads the
 * wire fields in the order of memoryCounters, derives memoryUsed, and wraps the array in a
 * CounterValues bound to the single shared INSTANCE. That instance supplies the class id, name and
 * both field arrays to the base class. CounterValues.getValue computes each field of
 * memoryUtilCounters itself and passes every other field to the base lookup.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;

import static com.elbenia.sflowtrend.query.ValueField.*;

/**
 * Decodes HOST_MEMORY_COUNTERS into
 * a CounterRecord.  Computes various utilizations on top
 * of the 12 integer values in the record body.
 *
 */
public class HostMemoryCounters extends AbstractCounters {

    /**
     * Entries here follow the index order of the array that parse fills; reordering either side
     * would attach values to the wrong fields.
     */
    private final static ValueField[] memoryCounters = {
        /* integer values from the wire format (memoryUsed is derived): */
        memoryTotal, memoryFree, memoryShared, memoryBuffers,
        memoryCache, memoryUsed, swapTotal, swapFree,
        pageIn, pageOut, swapIn, swapOut };
    private final static ValueField[] memoryUtilCounters = {
        /* put the following at the end of the field mapping
         * so that they can be computed from the loaded
         * data. */
        memoryBuffersUtil, memoryCacheUtil,
        memoryFreeUtil, memorySharedUtil,
        memoryUsedUtil, memoryUsedTotal,
        memoryUsedTotalUtil, swapFreeUtil, swapUsed,
        swapUsedUtil
    };

    private static final String NAME = "HostMemoryCounters";
    private static final int CLASS_ID = 2004;
    /**
     * Multiplier that turns a ratio into a fixed-point percent. With two percent decimals it is
     * 10^4, so buffers of 2000 against a total of 8000 yield 2500, read as 25.00%.
     */
    private static final int utilScale = (int)Math.round(
            Math.pow(10, ValueUnit.BaseUnit.percent.getDecimals() + 2));

    private final static HostMemoryCounters INSTANCE = new HostMemoryCounters();

    private HostMemoryCounters() {
        super(CLASS_ID, NAME, memoryCounters, memoryUtilCounters);
    }

    /**
     * The datagram is consumed in a fixed order: five 64-bit memory fields, then two 64-bit swap
     * fields, then four unsigned 32-bit paging counters. Slot five is not read from the wire but
     * filled with a computed value.
     */
    public static CountersEntry parse(SFlowDataReader datagram) throws SFlowDecodeException {
        long[] counters = new long[memoryCounters.length];
        int idx = 0;

        /* Read the values; memoryUsed is derived from the first five */
        long memTotal = counters[idx] = datagram.readLong();
        long memFree = counters[++idx] = datagram.readLong();
        long memShared = counters[++idx] = datagram.readLong();
        long memBuffers = counters[++idx] = datagram.readLong();
        long memCache = counters[++idx] = datagram.readLong();
        // Example: total 8000, free 2000, shared 500, buffers 500 and cache 1000 give 4000. No
        // clamp is applied, so the result goes negative if the parts exceed the total.
        long memUsed = memTotal - memFree - memShared - memBuffers - memCache;
        counters[++idx] = memUsed;
        counters[++idx] = datagram.readLong();
        counters[++idx] = datagram.readLong();
        counters[++idx] = datagram.readUnsignedInt();
        counters[++idx] = datagram.readUnsignedInt();
        counters[++idx] = datagram.readUnsignedInt();
        counters[++idx] = datagram.readUnsignedInt();

        /* store the corresponding set of values */
        return INSTANCE.new CounterValues(counters);
    }

    /**
     * Generate an empty set of counter values.
     */
    public static CounterValues empty() {
        // The returned record holds no values at all.
        return INSTANCE.new CounterValues(new long[0]);
    }

    private class CounterValues extends CountersRecord {

        CounterValues(long[] values) {
            super(values);
        }

        /**
         * Divides by the stored memoryTotal, but the numerator goes through the overriding
         * getValue, so derived fields such as memoryUsedTotal are computed first. A zero total
         * yields 0 instead of dividing by zero.
         */
        final private long memoryUtil(ValueField field) throws QueryUnknownFieldException {
            long total = super.getValue(memoryTotal);
            if (total != 0) {
                return (getValue(field) * utilScale) / total;
            }
            else {
                return 0L;
            }
        }

        final private long swapUtil(ValueField field) throws QueryUnknownFieldException {
            long total = super.getValue(swapTotal);
            if (total != 0) {
                return (getValue(field) * utilScale) / total;
            }
            else {
                return 0L;
            }
        }

        @Override
        public long getValue(ValueField field) throws QueryUnknownFieldException {
            switch(field) {
                case memoryBuffersUtil:
                    return memoryUtil(memoryBuffers);

                case memoryCacheUtil:
                    return memoryUtil(memoryCache);

                case memoryFreeUtil:
                    return memoryUtil(memoryFree);

                case memorySharedUtil:
                    return memoryUtil(memoryShared);

                case memoryUsedUtil:
                    return memoryUtil(memoryUsed);

                // Unlike memoryUsed, this counts shared, buffers and cache as used: with the
                // numbers above it is 8000 - 2000 = 6000.
                case memoryUsedTotal:
                    return super.getValue(memoryTotal) - super.getValue(memoryFree);

                case memoryUsedTotalUtil:
                    return memoryUtil(memoryUsedTotal);

                case swapFreeUtil:
                    return swapUtil(swapFree);

                case swapUsed:
                    // Derived the same way from the two stored swap values, and then fed to
                    // swapUtil for swapUsedUtil.
                    return super.getValue(swapTotal) - super.getValue(swapFree);

                case swapUsedUtil:
                    return swapUtil(swapUsed);

                default:
                    return super.getValue(field);
            }
        }

    }

}
