/*
 * Settings for one metric: the value that counts as a hit, the window of recent periods examined,
 * and how many hits in that window fill the period half of the magnitude. The settings round-trip
 * through Jackson and through a fixed 10-byte binary record.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Threshold implements Cloneable
{
    private static final String THRESHOLD_KEY = "threshold";
    private static final String TOTAL_PERIODS_KEY = "totalPeriods";
    private static final String PERIODS_EXCEEDED_KEY = "periodsExceeded";

    /**
     * Compared with >= in Magnitude.update, so a value equal to this counts as a hit.
     */
    @JsonProperty(THRESHOLD_KEY) private long threshold;
    @JsonProperty(TOTAL_PERIODS_KEY) private int totalPeriods;
    @JsonProperty(PERIODS_EXCEEDED_KEY) private int periodsExceeded;

    @JsonCreator
    public Threshold(
            @JsonProperty(THRESHOLD_KEY) long threshold,
            @JsonProperty(TOTAL_PERIODS_KEY) int totalPeriods,
            @JsonProperty(PERIODS_EXCEEDED_KEY) int periodsExceeded)
    {
        this.threshold = threshold;
        this.totalPeriods = totalPeriods;
        this.periodsExceeded = periodsExceeded;
    }

    public final long getThreshold()
    {
        return(threshold);
    }

    public final void setThreshold(long threshold)
    {
        this.threshold = threshold;
    }

    public final int getTotalPeriods()
    {
        return(totalPeriods);
    }

    public final void setTotalPeriods(int totalPeriods)
    {
        this.totalPeriods = totalPeriods;
    }

    public final int getPeriodsExceeded()
    {
        return(periodsExceeded);
    }

    public final void setPeriodsExceeded(int periodsExceeded)
    {
        this.periodsExceeded = periodsExceeded;
    }

    /**
     * All fields are primitives, so the shallow super.clone gives an independent copy; if cloning
     * fails, the error is reported and null is returned.
     */
    @Override
    public Threshold clone()
    {
        Threshold newThreshold = null;
        try {
            newThreshold = (Threshold) super.clone();
        }
        catch (java.lang.CloneNotSupportedException ex) {
            Debugger.reportInternalError("Threshold.clone", ex);
        }

        return(newThreshold);
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeLong(threshold);
        // Each period count is written as one byte and read back signed, so only counts from 0 to
        // 127 round-trip unchanged.
        out.writeByte(totalPeriods);
        out.writeByte(periodsExceeded);
    }

    public static final Threshold read(ByteBuffer buffer)
    {
        long threshold = buffer.getLong();
        byte totalPeriods = buffer.get();
        byte periodsExceeded = buffer.get();

        return(new Threshold(threshold, totalPeriods, periodsExceeded));
    }

    @Override
    public String toString()
    {
        return("Threshold(value = " + threshold +
               ", total periods = " + totalPeriods +
               ", periods exceeded = " + periodsExceeded + ')');
    }
}
