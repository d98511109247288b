/*
 * Base for link-layer addresses whose static read always builds a MacAddress from six buffer
 * bytes. An all-zero address encodes null: read maps it to null and writeNullable writes it for
 * null, so the two round-trip.
 */
package com.elbenia.sflowtrend.address;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class HardwareAddress extends AbstractAddress implements Comparable<HardwareAddress>
{
    private static final MacAddress ZERO=new MacAddress();
    
    public static HardwareAddress read(ByteBuffer buff) throws BufferUnderflowException
    {
        MacAddress ma=new MacAddress(buff);
        // A real all-zero MAC cannot be told apart from null and also comes back as null.
        return (ma.equals(ZERO) ? null : ma);
    }

    public abstract boolean isMulticast();

    public abstract boolean isBroadcast();

    public abstract String getVendor();
    
    public static void writeNullable(HardwareAddress addr, DataOutput out) throws IOException
    {
        if( addr == null )
            ZERO.writeTo(out);
        else
            addr.writeTo(out);
    }
    
    public abstract void writeTo(DataOutput out) throws IOException;
    
    public abstract String toString();
}
