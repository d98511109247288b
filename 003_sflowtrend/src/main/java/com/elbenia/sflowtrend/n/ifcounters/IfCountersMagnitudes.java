/*
 * Holds the current severity magnitude of six traffic metrics for one interface, along with the
 * minute they were last computed. update turns one minute's counter sample into a utilization
 * percentage and per-second rates. It feeds each value to its Magnitude against the matching
 * Threshold and collects any events. The shared factory is re-typed before each metric so events
 * carry the right type. merge folds in another instance, taking newer data outright and otherwise
 * keeping the larger magnitude of each metric.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.TimeMinute;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.device.CounterSample;
import com.elbenia.sflowtrend.event.EventRecord;

import java.util.List;

public class IfCountersMagnitudes
{
    private static final String UTILIZATION_KEY = "utilization";
    private static final String UNICASTS_KEY = "unicasts";
    private static final String BROADCASTS_KEY = "broadcasts";
    private static final String MULTICASTS_KEY = "multicasts";
    private static final String ERRORS_KEY = "errors";
    private static final String DISCARDS_KEY = "discards";

    /**
     * Negative marker, so any magnitude produced by update (0 to 100) beats it in mergeMagnitude.
     */
    public static final int UNSET = -1;

    /**
     * Null until update or merge sets it; merge compares it to decide which side wins.
     */
    private TimeMinute timestamp = null;
    @JsonProperty(UTILIZATION_KEY) private Magnitude utilization =
            new Magnitude();
    @JsonProperty(UNICASTS_KEY) private Magnitude unicasts = new Magnitude();
    @JsonProperty(BROADCASTS_KEY) private Magnitude broadcasts = new Magnitude();
    @JsonProperty(MULTICASTS_KEY) private Magnitude multicasts = new Magnitude();
    @JsonProperty(ERRORS_KEY) private Magnitude errors = new Magnitude();
    @JsonProperty(DISCARDS_KEY) private Magnitude discards = new Magnitude();

    public IfCountersMagnitudes()
    {
    }

    /**
     * With unset true every metric starts at UNSET instead of 0, so a later merge with real
     * magnitudes replaces them even when not forced.
     */
    public IfCountersMagnitudes(boolean unset)
    {
        if (unset) {
            utilization.setMagnitude(UNSET);
            unicasts.setMagnitude(UNSET);
            broadcasts.setMagnitude(UNSET);
            multicasts.setMagnitude(UNSET);
            errors.setMagnitude(UNSET);
            discards.setMagnitude(UNSET);
        }
    }

    @JsonCreator
    private IfCountersMagnitudes(
            @JsonProperty(UTILIZATION_KEY) Magnitude utilization,
            @JsonProperty(UNICASTS_KEY) Magnitude unicasts,
            @JsonProperty(BROADCASTS_KEY) Magnitude broadcasts,
            @JsonProperty(MULTICASTS_KEY) Magnitude multicasts,
            @JsonProperty(ERRORS_KEY) Magnitude errors,
            @JsonProperty(DISCARDS_KEY) Magnitude discards)
    {
        this.utilization = utilization;
        this.unicasts = unicasts;
        this.broadcasts = broadcasts;
        this.multicasts = multicasts;
        this.errors = errors;
        this.discards = discards;
    }

    /**
     * Each Threshold in thresholds is dereferenced inside Magnitude.update, so all six must be
     * non-null.
     */
    public void update(IfCountersEventFactory eventFactory,
                       TimeMinute timestamp, CounterSample counters,
                       IfCountersThreshold thresholds,
                       List<EventRecord> events)
    {
        // Stamped before any counter is read, so it advances even when a missing counter cuts the
        // update short.
        this.timestamp = timestamp;

        // A counter absent from the sample throws UnknownFieldException, which is swallowed:
        // metrics updated before the failing read keep their new magnitudes, the rest keep their
        // old ones and raise no event.
        try {
            eventFactory.setType(IfCountersThresholdType.utilization);
            long utilizationValue = Math.max(
                    counters.getCounter(CounterType.octetsIn),
                    counters.getCounter(CounterType.octetsOut));
            long ifSpeed = counters.getCounter(CounterType.ifSpeed);
            // Capacity in bytes per minute: ifSpeed bits per second times seconds per minute, over
            // 8 bits per byte; a 100000000 bit/s link and a 60000 ms minute give 750000000, so
            // 375000000 octets scores 50 percent.
            long maxValue = (ifSpeed * (TimeMinute.getMinuteMillis() / 1000)) / 8;
            // A zero or negative capacity would break the division, so utilization is fed as 0
            // instead.
            if (maxValue > 0) {
                utilization.update(timestamp, thresholds.getUtilization(),
                                   (utilizationValue * 100) / maxValue,
                                   eventFactory, events);
            }
            else {
                utilization.update(timestamp, thresholds.getUtilization(),
                                   0, eventFactory, events);
            }

            // Integer division makes per-second rates, e.g. 6000 unicasts in 60 seconds gives 100,
            // while 59 gives 0.
            int seconds = TimeMinute.getMinuteMillis() / 1000;
            eventFactory.setType(IfCountersThresholdType.unicasts);
            unicasts.update(timestamp, thresholds.getUnicasts(),
                            Math.max(counters.getCounter(CounterType.unicastsIn),
                                     counters.getCounter(CounterType.unicastsOut)) / seconds,
                            eventFactory, events);

            eventFactory.setType(IfCountersThresholdType.broadcasts);
            broadcasts.update(timestamp, thresholds.getBroadcasts(),
                            Math.max(counters.getCounter(CounterType.broadcastsIn),
                                     counters.getCounter(CounterType.broadcastsOut)) / seconds,
                            eventFactory, events);

            eventFactory.setType(IfCountersThresholdType.multicasts);
            multicasts.update(timestamp, thresholds.getMulticasts(),
                            Math.max(counters.getCounter(CounterType.multicastsIn),
                                     counters.getCounter(CounterType.multicastsOut)) / seconds,
                            eventFactory, events);

            eventFactory.setType(IfCountersThresholdType.errors);
            errors.update(timestamp, thresholds.getErrors(),
                          Math.max(counters.getCounter(CounterType.errorsIn),
                                   counters.getCounter(CounterType.errorsOut)) / seconds,
                          eventFactory, events);

            eventFactory.setType(IfCountersThresholdType.discards);
            discards.update(timestamp, thresholds.getDiscards(),
                          Math.max(counters.getCounter(CounterType.discardsIn),
                                   counters.getCounter(CounterType.discardsOut)) / seconds,
                          eventFactory, events);
        }
        catch (UnknownFieldException ex) {
            // do nothing
        }
    }

    /**
     * Copies when forced, otherwise only when from is strictly larger, so an equal value leaves
     * into untouched.
     */
    private static void mergeMagnitude(Magnitude into,
                                       Magnitude from, boolean force)
    {
        if (force || (from.getMagnitude() > into.getMagnitude())) {
            into.setMagnitude(from.getMagnitude());
        }
    }

    /**
     * Proceeds only when both timestamps are null, or other has one that is not older than this
     * one (or this has none). A strictly newer other, or a timestamped other against a null
     * timestamp here, overwrites every magnitude. Equal or both-null timestamps keep the larger
     * magnitude of each metric. This instance then takes other's timestamp.
     */
    public void merge(IfCountersMagnitudes other)
    {
        if (!((timestamp == null) && (other.timestamp == null) ||
              ((other.timestamp != null) &&
               ((timestamp == null) || !other.timestamp.before(timestamp)))))
        {
            return;
        }

        boolean force = (((timestamp == null) && (other.timestamp != null)) ||
                         ((timestamp != null) && (other.timestamp != null) &&
                           other.timestamp.after(timestamp)));
        mergeMagnitude(utilization, other.utilization, force);
        mergeMagnitude(unicasts, other.unicasts, force);
        mergeMagnitude(broadcasts, other.broadcasts, force);
        mergeMagnitude(multicasts, other.multicasts, force);
        mergeMagnitude(errors, other.errors, force);
        mergeMagnitude(discards, other.discards, force);
        timestamp = other.timestamp;
    }

    /**
     * Each getter returns the held Magnitude itself, so changes made through it change this
     * instance.
     */
    public final Magnitude getUtilization()
    {
        return(utilization);
    }

    public final Magnitude getUnicasts()
    {
        return(unicasts);
    }

    public final Magnitude getBroadcasts()
    {
        return(broadcasts);
    }

    public final Magnitude getMulticasts()
    {
        return(multicasts);
    }

    public final Magnitude getErrors()
    {
        return(errors);
    }

    public final Magnitude getDiscards()
    {
        return(discards);
    }

    public final TimeMinute getTimestamp()
    {
        return(timestamp);
    }

    @Override
    public String toString()
    {
        return("Utilization = " + utilization +
               ", Unicasts = " + unicasts +
               ", Broadcasts = " + broadcasts +
               ", Multicasts = " + multicasts +
               ", Errors = " + errors +
               ", Discards = " + discards);
    }
}
