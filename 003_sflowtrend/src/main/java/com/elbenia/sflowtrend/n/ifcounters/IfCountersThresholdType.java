/*
 * Names the six interface metrics that thresholds apply to, with a localized metric label and a
 * one-byte binary form. The byte written is the ordinal, so inserting or reordering constants
 * would make stored bytes load as different types.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.core.RegistryException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public enum IfCountersThresholdType
{
    utilization,
    unicasts,
    broadcasts,
    multicasts,
    errors,
    discards;

    private static final IfCountersThresholdType VALUES[];

    public static IfCountersThresholdType load(ByteBuffer buffer)
            throws RegistryException
    {
        byte type = buffer.get();
        // Rejects out-of-range bytes with RegistryException rather than an index error; for
        // example 6 fails, since only 0 through 5 exist.
        if ((type < 0) || (type >= VALUES.length)) {
            throw new RegistryException("IfCountersThresholdType", "load",
                                        type);
        }

        return(values()[type]);
    }

    public LocalisedString toMetric()
    {
        return(LocalisedString.of(ServerResource.thresholdMetric, name()));
    }

    public void write(DataOutput out)
            throws IOException
    {
        out.writeByte(ordinal());
    }

    static {
        VALUES = values();
    }
}
