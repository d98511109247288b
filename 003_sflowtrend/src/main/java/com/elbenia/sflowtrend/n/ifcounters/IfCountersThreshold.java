/*
 * Configured limits for the six interface metrics, one Threshold each. Instances can be copied,
 * written to a DataOutput, read back from a ByteBuffer, and rendered as text. The binary form has
 * no field names, so write and read must handle the six metrics in the same order.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.core.RegistryException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class IfCountersThreshold
{
    /**
     * Leading tag of the binary form: TYPE_NULL means a null object with nothing after it,
     * TYPE_PRESENT means six Threshold records follow.
     */
    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_PRESENT = 1;

    private static final int INITIAL_BUILDER_CAPACITY = 512;

    private static final String UTILIZATION_KEY = "utilization";
    private static final String UNICASTS_KEY = "unicasts";
    private static final String BROADCASTS_KEY = "broadcasts";
    private static final String MULTICASTS_KEY = "multicasts";
    private static final String ERRORS_KEY = "errors";
    private static final String DISCARDS_KEY = "discards";

    @JsonProperty(UTILIZATION_KEY) private Threshold utilization;
    @JsonProperty(UNICASTS_KEY) private Threshold unicasts;
    @JsonProperty(BROADCASTS_KEY) private Threshold broadcasts;
    @JsonProperty(MULTICASTS_KEY) private Threshold multicasts;
    @JsonProperty(ERRORS_KEY) private Threshold errors;
    @JsonProperty(DISCARDS_KEY) private Threshold discards;

    /**
     * Leaves all six thresholds null; copy and read fill every field afterwards.
     */
    public IfCountersThreshold()
    {
    }

    @JsonCreator
    IfCountersThreshold(@JsonProperty(UTILIZATION_KEY) Threshold utilization,
                        @JsonProperty(UNICASTS_KEY) Threshold unicasts,
                        @JsonProperty(BROADCASTS_KEY) Threshold broadcasts,
                        @JsonProperty(MULTICASTS_KEY) Threshold multicasts,
                        @JsonProperty(ERRORS_KEY) Threshold errors,
                        @JsonProperty(DISCARDS_KEY) Threshold discards)
    {
        this.utilization = utilization;
        this.unicasts = unicasts;
        this.broadcasts = broadcasts;
        this.multicasts = multicasts;
        this.errors = errors;
        this.discards = discards;
    }

    public final Threshold getUtilization()
    {
        return(utilization);
    }

    public final void setUtilization(Threshold utilization)
    {
        this.utilization = utilization;
    }

    public final Threshold getUnicasts()
    {
        return(unicasts);
    }

    public final void setUnicasts(Threshold unicasts)
    {
        this.unicasts = unicasts;
    }

    public final Threshold getBroadcasts()
    {
        return(broadcasts);
    }

    public final void setBroadcasts(Threshold broadcasts)
    {
        this.broadcasts = broadcasts;
    }

    public final Threshold getMulticasts()
    {
        return(multicasts);
    }

    public final void setMulticasts(Threshold multicasts)
    {
        this.multicasts = multicasts;
    }

    public final Threshold getErrors()
    {
        return(errors);
    }

    public final void setErrors(Threshold errors)
    {
        this.errors = errors;
    }

    public final Threshold getDiscards()
    {
        return(discards);
    }

    public final void setDiscards(Threshold discards)
    {
        this.discards = discards;
    }

    /**
     * Clones each Threshold so edits to the copy never reach this instance; any null metric makes
     * this throw NullPointerException.
     */
    public final IfCountersThreshold copy()
    {
        IfCountersThreshold newThreshold = new IfCountersThreshold();

        newThreshold.utilization = utilization.clone();
        newThreshold.unicasts = unicasts.clone();
        newThreshold.broadcasts = broadcasts.clone();
        newThreshold.multicasts = multicasts.clone();
        newThreshold.errors = errors.clone();
        newThreshold.discards = discards.clone();

        return(newThreshold);
    }

    /**
     * Static so that a null reference can be stored, as the single TYPE_NULL byte. Otherwise the
     * tag is followed by six 10-byte Threshold records (a long plus two bytes), 61 bytes in all.
     */
    public static void write(IfCountersThreshold thresholds, DataOutput out)
        throws IOException
    {
        if (thresholds == null) {
            out.writeByte(TYPE_NULL);
            return;
        }

        out.writeByte(TYPE_PRESENT);

        thresholds.utilization.write(out);
        thresholds.unicasts.write(out);
        thresholds.broadcasts.write(out);
        thresholds.multicasts.write(out);
        thresholds.errors.write(out);
        thresholds.discards.write(out);
    }

    /**
     * Reverses write, consuming the tag byte and then six Threshold records in the same order. Any
     * other tag raises RegistryException carrying that byte, with the buffer left just past it.
     */
    public static final IfCountersThreshold read(ByteBuffer buffer)
            throws RegistryException
    {
        byte type = buffer.get();
        if (type == TYPE_NULL) {
            return(null);
        }
        else if (type == TYPE_PRESENT) {
            IfCountersThreshold thresholds =
                    new IfCountersThreshold();

            thresholds.utilization = Threshold.read(buffer);
            thresholds.unicasts = Threshold.read(buffer);
            thresholds.broadcasts = Threshold.read(buffer);
            thresholds.multicasts = Threshold.read(buffer);
            thresholds.errors = Threshold.read(buffer);
            thresholds.discards = Threshold.read(buffer);

            return(thresholds);
        }
        else {
            throw new RegistryException("IFCountersThreshold",
                                        "createAndReadFrom",
                                        type);
        }
    }

    /**
     * Appends a multi-line description and returns the same builder so calls can be chained.
     */
    public StringBuilder appendTo(StringBuilder builder)
    {
        builder.append("IFCountersThreshold {").
                append("\n    utilization: ").append(utilization.toString()).
                append("\n    unicasts: ").append(unicasts.toString()).
                append("\n    broadcasts: ").append(broadcasts.toString()).
                append("\n    multicasts: ").append(multicasts.toString()).
                append("\n    discards: ").append(discards.toString()).
                append("\n    errors: ").append(errors.toString()).
                append("\n    discards: ").append(discards.toString()).
                append("\n}");

        return(builder);
    }

    @Override
    public String toString()
    {
        return appendTo(new StringBuilder(INITIAL_BUILDER_CAPACITY)).toString();
    }
}
