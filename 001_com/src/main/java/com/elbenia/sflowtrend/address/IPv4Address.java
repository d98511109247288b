package com.elbenia.sflowtrend.address;

import com.elbenia.sflowtrend.Debugger;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Implements {@link NetworkAddress} for IPv4 addresses.
 */
public class IPv4Address extends NetworkAddress
{

    // EXTERNAL INTERFACE

    /**
     * Returns <code>true</code> if the bytes represent the broadcast address of
     * an IPv4 subnet. That is, if they are all 1 bits. This would make them 255.255.255.255
     * in dotted decimal.
     * 
     * @see NetworkAddress#isBroadcast()
     */
    @Override
    public boolean isBroadcast()
    {
        return (this.value & ALL_BITS) == ALL_BITS;
    }

    /**
     * Returns <code>true</code> if the first four bits are the binary string 1110
     * indicating an address from the class D range which is used by multicast
     * senders and receivers. These will fall between 224.0.0.0 and 239.255.255.255
     * in dotted decimal form.
     * 
     * @see NetworkAddress#isMulticast()
     */
    @Override
    public boolean isMulticast()
    {
        // Widening to long and masking before the shift keeps the top octet unsigned, so 224.x
        // gives 224 instead of a negative byte value.
        short firstByte = (short) ((this.value & FIRST_OCTET_MASK) >> 24);
        return (firstByte >= 224 && firstByte <= 239);
    }

    /**
     * Returns a new {@link IPv4Address} as a mask of this one by
     * keeping the specified number of bits from the left end of
     * the IPv4 address and clearing the rest.
     * 
     * @param wildcardBits the number of leading bits to keep
     * @return the masked IPv4 address
     * @see NetworkAddress#mask(int)
     */
    @Override
    public NetworkAddress mask(int wildcardBits)
    {
        // Zero bits gives an all-zero mask, which yields 0.0.0.0.
        int mask = 0;
        // The arithmetic right shift of MIN_VALUE copies the sign bit, so 8 gives 0xff000000 and
        // 24 gives 0xffffff00; Java uses only the low five bits of the shift count, so values
        // above 32 wrap around.
        if (wildcardBits > 0)
            mask = Integer.MIN_VALUE >> (wildcardBits - 1);  // pad with 1s from the left
        int maskedValue = this.value & mask;

        // now convert back to bytes
        byte[] bytes = new byte[LENGTH];
        // Fill from the last byte backwards so the array ends up in network order, most
        // significant byte first.
        for (int index = LENGTH - 1; index >= 0; --index)
        {
            bytes[index] = (byte) (maskedValue & 0xff);
            // The unsigned shift stops sign bits from the top octet leaking into the lower bytes.
            maskedValue = maskedValue >>> 8;
        }

        // now make a new IPv4 address out of these
        NetworkAddress result = null;
        // The array always has LENGTH bytes, so the exception is not expected; if it happens
        // anyway, the internal error is reported and null is returned.
        try
        {
            result = IPv4Address.fromBytes(bytes);
        }
        catch (IllegalAddressException exception)
        {
            Debugger.reportInternalError("IPv4Address.mask(int)", exception);
        }
        return result;
    }

    /**
     * Converts a byte array to an IPv4 address.
     * <p>
     * The array must consist of 4 bytes in network order, i.e.
     * the first byte in the array should the the most significant
     * byte in the address. The conversion assumes unsigned bytes.
     * 
     * @param bytes the byte array to convert
     * @throws IllegalAddressException if array does not have the expected length.
     */
    public static IPv4Address fromBytes(byte[] bytes) throws IllegalAddressException
    {
        // The candidate is built first because it is also the lookup key; it is dropped when an
        // equal cached instance is still live.
        IPv4Address result = new IPv4Address(bytes);

        // now see if it already exists in the cache
        if (instances != null)
        {
            // see if already exists
            IPv4Address cached = null;

            WeakReference<IPv4Address> reference = instances.get(result);
            if(reference != null) cached = reference.get();
            // A missing entry and an entry whose referent has been collected are handled the same
            // way: the new instance replaces it.
            if (reference == null || cached == null)
            {
                // cache the new instance
                reference = new WeakReference<IPv4Address>(result);
                // The value is a WeakReference to the key, so holding it does not keep the key
                // strongly reachable and the WeakHashMap can still drop the entry.
                instances.put(result, reference);
                cached = result;
            }
            result = cached;
        }

        return result;
    }

    /**
     * Sets whether to use "flyweight" caching of IPv4 addresses
     * <p>
     * There is a performance trade-off, particularly in memory use, depending on
     * whether instances of IPv4 addresses are cached or not. Caching will reduce
     * footprint by only creating one copy of each IPv4 address. However, this comes
     * at a slight increase in overhead of each constructor call to look up and
     * possibly add to the cache of stored addresses. Therefore, IPv4 caching may
     * also reduce performance when many different IPv4 addresses are being used.
     * 
     * @param enable <code>true</code> or <code>false</code> to enable caching or not
     */
    public static void setCaching(boolean enable)
    {
        // Enabling twice keeps the existing map; disabling drops it along with all the cached
        // instances.
        if (enable == true && IPv4Address.instances == null)
            IPv4Address.instances = 
                new WeakHashMap<IPv4Address, WeakReference<IPv4Address>>(CACHE_SIZE);
        else if (enable == false)
            IPv4Address.instances = null;
    }

    /**
     * Creates an empty IPv4 address
     */
    protected IPv4Address()
    {
        // Used only as the registry prototype and as the target for readBody.
        this.value = 0;
    }


    // INTERNAL INTERFACE

    /**
     * For abstraction
     * 
     * @see NetworkAddress#toBytes()
     */
    @Override
    byte[] toBytes()
    {
        byte[] ipBytes = new byte[LENGTH];

        // copy bytes from address to data buffer
        int address = this.value;
        // Same big-endian unpacking as mask(int): the last array slot receives the low-order byte.
        for (int index = LENGTH - 1; index >= 0; --index)
        {
            ipBytes[index] = (byte) (address & 0xff);
            address = address >>> 8;
        }

        return ipBytes;
    }


    // IMPLEMENTATION

    protected static final byte TYPE_CODE = 4;

    private static final int LENGTH = 4;
    private static final long ALL_BITS = 0xffffffffL;
    private static final long FIRST_OCTET_MASK = 0xff000000L;
    /**
     * Initial capacity hint only; the WeakHashMap grows beyond it and entries leave it when they
     * are collected.
     */
    private static final int CACHE_SIZE = 8096;

    private static Map<IPv4Address, WeakReference<IPv4Address>> instances = null;

    /*
     * 32-bit IPv4 address
     */
    private int value;

    /*
     * Creates an IP address from an array of bytes.
     * The array must consist of 4 bytes in network order, i.e.
     * the first byte in the array should the the most significant
     * byte in the address. The conversion assumes unsigned bytes.
     * 
     * @param bytes the byte array to convert
     */
    private IPv4Address(byte[] ipBytes) throws IllegalAddressException
    {
        // Anything other than exactly four bytes is rejected, including an IPv6-length array.
        if (ipBytes.length != LENGTH)
            throw new IllegalAddressException("IPv4Address",
                                              "IPv4Address", 
                                              "IPv4", ipBytes);

        this.value = 0;
        for (int index = 0; index < LENGTH; ++index)
        {
            this.value = this.value << 8;
            // Masking with 0xff treats each byte as unsigned; without it, a byte like 0xC0 would
            // sign-extend and overwrite the octets already packed in.
            this.value |= (ipBytes[index] & 0xff);
        }
    }

    /**
     * Compares this IPv4 address to another returning a negative number if this
     * one is numerically less than the other, 0 if they are equal and a positive
     * number if this one is numerically greater than the other. IPv4 addresses
     * are numerically less than all other non-IPv4 addresses.
     * 
     * @param other the address to compare with
     * @see NetworkAddress#compareTo(NetworkAddress)
     */
    @Override
    public int compareTo(NetworkAddress other)
    {
        // Non-IPv4 addresses, including null, compare as greater than this one, so IPv4 always
        // sorts first.
        int result = -1;

        if (other instanceof IPv4Address)
        {
            result = 0;
            IPv4Address realOther = (IPv4Address) other;
            int otherValue = realOther.value;
            for (int index = LENGTH - 1; index >= 0; --index)
            {
                int octet1 = (this.value >> (index * 8)) & 0xff;
                int octet2 = (otherValue >> (index * 8)) & 0xff;
                if (octet1 < octet2)
                {
                    result = -1;
                    break;
                }
                else if (octet1 > octet2)
                {
                    result = 1;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets a type-code for the address type.
     * 
     * @see NetworkAddress#getTypeCode()
     */
    @Override
    protected byte getTypeCode()
    {
        return TYPE_CODE;
    }

    /**
     * Writes this IPv4 address to the specified output as 4 bytes.
     * 
     * @see NetworkAddress#writeBody(DataOutput)
     * 
     * @param out the output stream
     */
    @Override
    protected void writeBody(DataOutput out) throws IOException
    {
        // Writes four bytes big-endian, which matches the 4-byte getInt in readBody.
        out.writeInt(this.value);
    }

    /**
     * Reads an IPv4 address from the specified input as 4 bytes.
     * 
     * @param data the data source to read the IPv4 address from
     */
    @Override
    public void readBody(ByteBuffer data) throws BufferUnderflowException
    {
        // Reads four bytes in the buffer's byte order; a short buffer throws
        // BufferUnderflowException.
        this.value = data.getInt();
    }
    
    /**
     * Compares for equality by checking if both IPv4 addresses
     * have the same four bytes.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean result = false;

        if (other instanceof IPv4Address)
        {
            IPv4Address realOther = (IPv4Address) other;
            result = realOther.value == this.value;
        }
        else if (other instanceof Inet4Address)
        {
            IPv4Address alternative;
            try
            {
                // Converts the Inet4Address through its raw bytes, so an IPv4Address equals the
                // matching Inet4Address; the reverse comparison is not symmetric.
                alternative = new IPv4Address(((Inet4Address) other).getAddress());
                result = this.equals(alternative);
            }
            catch (IllegalAddressException exception)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns a hash value for this address so it can be used as a key in
     * a hashtable or hashmap.
     */
    @Override
    public int hashCode()
    {
        // The raw 32-bit value is the hash, so it stays consistent with equals, which compares
        // value alone.
        return this.value;
    }

    /**
     * Formats this IPv4 address in a human-readable format, i.e. dotted
     * decimal.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(15);
        // now make dotted decimal notation from the 4 low-order bytes
        for (int index = LENGTH - 1; index >= 0; --index)
        {
            result.append(Integer.toString((this.value >> (index * 8)) & 0xff));
            if (index > 0)
                result.append('.');
        }
        return result.toString();
    }
}
