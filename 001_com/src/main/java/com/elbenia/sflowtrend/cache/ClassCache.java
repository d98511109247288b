package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.records.CountersEntry;

import java.util.Date;

/**
 * The counters of one record class from one source over the current interval: the change between
 * successive samples is summed into a total that flush drains.
 */
class ClassCache {
    /**
     * Stays null until the first sample; while it is null a sample only sets the baseline, since a
     * change needs two samples.
     */
    private CountersEntry last;
    private CountersEntry total;

    ClassCache(CountersEntry sample) {
    }

    void add(CountersEntry sample, Date date) {
        // The first sample gives no change, so total stays null and drain returns null until a
        // second sample arrives.
        if (last != null) {
            if (total == null) {
                total = sample.duplicate();
            }
            total.accumulate(last, sample);
        }
        // Kept through drain, so the next interval's first change is measured from this sample.
        last = sample;
    }

    /**
     * Returns the interval's total, or null when fewer than two samples have arrived, and starts
     * the next interval from the last sample.
     */
    CountersEntry drain(Date date) {
        CountersEntry result = total;
        total = null;
        return result;
    }

    StringBuilder appendTo(StringBuilder builder) {
        return builder.append("last = ").append(last).append(", total = ").append(total).append('\n');
    }
}
