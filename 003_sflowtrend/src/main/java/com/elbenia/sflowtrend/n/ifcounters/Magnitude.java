/*
 * Tracks one metric's severity score from 0 to 100, made of two halves of up to 50. One half
 * measures how close the latest value comes to its threshold, the other how many recent periods
 * hit it. update shifts a per-period hit history, rescores, and emits an event through the factory
 * whenever the score crosses into another severity band. The bands are set by the marginal and
 * critical properties.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.event.EventRecord;
import com.elbenia.sflowtrend.event.EventSeverity;
import com.elbenia.sflowtrend.ui.AppProps;

import java.util.Date;
import java.util.List;

public class Magnitude implements Comparable<Magnitude>
{
    private static final String MAGNITUDE_KEY = "magnitude";

    private static final int MARGINAL_THRESHOLD =
                AppProps.getInt("threshold.marginal");
    private static final int CRITICAL_THRESHOLD =
                AppProps.getInt("threshold.critical");

    /**
     * Hit history with the newest period in bit 0, shifted left on each update, so a short holds
     * at most 16 periods; transient, so it is not saved.
     */
    private transient short prevHits = 0;
    @JsonProperty(MAGNITUDE_KEY) private byte magnitude = 0;

    public Magnitude()
    {
    }

    @JsonCreator
    public Magnitude(@JsonProperty(MAGNITUDE_KEY) int magnitude)
    {
        this.magnitude = (byte) magnitude;
    }

    public static EventSeverity severityOf(int magnitude)
    {
        if (magnitude < MARGINAL_THRESHOLD) {
            return(EventSeverity.informational);
        }

        if (magnitude < CRITICAL_THRESHOLD) {
            return(EventSeverity.warning);
        }

        return(EventSeverity.critical);
    }

    void update(Date date, Threshold threshold, long value,
                EventFactory eventFactory, List<EventRecord> events)
    {
        prevHits <<= 1;
        if (value >= threshold.getThreshold()) {
            prevHits |= 1;
        }

        // Counts set bits within the last totalPeriods periods by clearing the lowest set bit on
        // each pass; history 0b1011 with totalPeriods 3 keeps 0b011 and counts 2.
        int count = 0;
        short overruns = (short)
                (prevHits & ((1 << threshold.getTotalPeriods()) - 1));
        while (overruns != 0) {
            overruns &= (overruns - 1);
            count++;
        }

        byte prevMagnitude = magnitude;
        // For example, value 80 against threshold 100 scores 40, and 2 hits against
        // periodsExceeded 3 scores 33, for 73 in total.
        magnitude = (byte) (ratioPercent(value, threshold.getThreshold()) +
                            ratioPercent(count, threshold.getPeriodsExceeded()));
        if (severityOf(prevMagnitude) != severityOf(magnitude)) {
            events.add(eventFactory.createEvent(date, prevMagnitude,
                                                magnitude));
        }
    }

    /**
     * Scales to 50 and caps there; a non-positive denominator gives the full 50, so a zero
     * threshold counts as fully reached.
     */
    private static final byte ratioPercent(long numerator, long denominator)
    {
        return((denominator > 0) ?
                    (byte) Math.min((numerator * 50) / denominator, 50) :
                    (byte) 50);
    }

    public final int getMagnitude()
    {
        return(magnitude);
    }

    void setMagnitude(int magnitude)
    {
        this.magnitude = (byte) magnitude;
    }

    @Override
    public int compareTo(Magnitude other)
    {
        return((magnitude < other.magnitude) ? -1 :
                ((magnitude > other.magnitude) ? 1 : 0));
    }

    @Override
    public final String toString()
    {
        return("magnitude = " + magnitude + ", prevHits = 0x" +
               Integer.toHexString(prevHits));
    }
}
