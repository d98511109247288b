/*
 * Represents a 128-bit IPv6 address as two big-endian longs, with the first holding the high 64
 * bits. Callers obtain instances from intern, which builds one from 16 raw bytes and, when the
 * optional weak cache is on, returns an existing equal instance instead. NetworkAddress.readFrom
 * uses the protected constructor and readBody instead. Masking, comparison, equality and hashing
 * all work on the two longs, and writeBody emits the high word first, the order readBody reads.
 */
package com.elbenia.sflowtrend.address;

import com.elbenia.sflowtrend.Debugger;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public class Ipv6Address extends NetworkAddress
{
    private static final int LENGTH=16;
    private static final long PREFIX_MASK=0xFF00000000000000L;
    /**
     * Initial capacity of the weak cache, not a limit on its size.
     */
    private static final int CACHE_SIZE=8096;

    protected static final byte TYPE_CODE=0x06;
    
    /**
     * Null means caching is off, which is the starting state; setCacheEnabled creates or drops the
     * map.
     */
    private static Map<Ipv6Address,WeakReference<Ipv6Address>> CACHE=null;
    private long[] _addr=new long[2];
    
    protected Ipv6Address()
    {
        _addr[0]=0; _addr[1]=0;
    }
    
    private Ipv6Address(byte[] bytes) throws IllegalAddressException
    {
        if( bytes.length != LENGTH )
            throw new IllegalAddressException("IPv6Address","IPv6Address","IPv6",bytes);
        // Bytes 0 to 7 shift into _addr[0] and bytes 8 to 15 into _addr[1], each new byte entering
        // at the low end.
        for(int i=0; i<LENGTH; i++)
        {
            _addr[i/8] <<= 8;
            _addr[i/8] |= bytes[i] & 0xFF;
        }
    }
    
    public static Ipv6Address intern(byte[] bytes) throws IllegalAddressException
    {
        Ipv6Address address=new Ipv6Address(bytes);
        if( CACHE == null )
            return address;
        else
        {
            Ipv6Address addr2=null;
            // Values are weak references so the cached object does not keep its own key reachable;
            // a cleared reference is handled like a missing entry and replaced.
            WeakReference<Ipv6Address> ref=CACHE.get(address);
            if( ref != null )
                addr2=ref.get();
            if( addr2 == null || ref == null )
            {
                ref=new WeakReference<Ipv6Address>(address);
                CACHE.put(address, ref);
                addr2=address;
            }
            return addr2;
        }
    }
    
    @Override
    byte[] toBytes()
    {
        byte[] result=new byte[16];
        // Inverse of the byte constructor: the lowest byte of each word lands at the highest index
        // of its 8-byte half.
        for(int i=1; i>=0; i--)
        {
            long dl=_addr[i];
            for(int j=7; j>=0; j--)
            {
                result[i*8+j]=(byte)(dl & 0xFF);
                dl >>>= 8;
            }
        }
        return result;
    }

    public static void setCacheEnabled(boolean enable)
    {
        if( enable && CACHE == null )
            CACHE=new WeakHashMap<Ipv6Address,WeakReference<Ipv6Address>>(CACHE_SIZE);
        else if( !enable )
            CACHE=null;
    }
    
    @Override
    public boolean isBroadcast()
    {
        return false;
    }

    @Override
    public boolean isMulticast()
    {
        // True when the top byte of the first word is 0xFF.
        return (_addr[0] & PREFIX_MASK) == PREFIX_MASK;
    }

    @Override
    public NetworkAddress mask(int maskLength)
    {
        byte[] data=new byte[16];
        for(int i=0; i<2; i++)
        {
            int ml=Math.min(maskLength,64);
            // Shifting the sign bit arithmetically yields ml leading one bits. Example: maskLength
            // 72 gives all ones for the first word and then 8 bits for the second; with 64 or
            // fewer the count reaches zero or below, so the second word is cleared.
            long maskv=(ml > 0 ? Long.MIN_VALUE >> (ml-1) : 0);
            long a=_addr[i] & maskv;
            for(int j=7;  j>=0; j--)
            {
                data[i*8+j]=(byte)(a & 0xFF);
                a >>>= 8;
            }
            maskLength-=64;
        }
        try
        {
            // The array is always 16 bytes, so the catch only reports an internal error.
            return Ipv6Address.intern(data);
        }
        catch(IllegalAddressException e)
        {
            Debugger.reportInternalError("IPv6Address.mask(int)", e);
            return null;
        }
    }

    @Override
    protected byte getTypeCode()
    {
        return TYPE_CODE;
    }

    @Override
    protected void writeBody(DataOutput out) throws IOException
    {
        out.writeLong(_addr[0]);
        out.writeLong(_addr[1]);
    }
    
    @Override
    public void readBody(ByteBuffer input) throws BufferUnderflowException
    {
        _addr[0]=input.getLong();
        _addr[1]=input.getLong();
    }

    @Override
    public int compareTo(NetworkAddress arg0)
    {
        long[] other;
        int v1, v2;

        // Any other NetworkAddress subtype sorts before this one, since the result is 1.
        if( arg0 instanceof Ipv6Address )
            other=((Ipv6Address)arg0)._addr;
        else
            return 1;
        for(int i=0; i<2; i++)
        {
            // Unsigned comparison byte by byte from the most significant end, so a high byte of
            // 0x80 sorts after 0x7F.
            for(int j=7; j>=0; j--)
            {
                v1=(int)((_addr[i] >> (j*8)) & 0xFF);
                v2=(int)((other[i] >> (j*8)) & 0xFF);
                if( v1 < v2 )
                    return -1;
                else if( v1 > v2 )
                    return 1;
            }            
        }
        return 0;
    }

    @Override
    public boolean equals(Object arg0)
    {
        if( arg0 instanceof Ipv6Address )
        {
            return ((Ipv6Address)arg0)._addr[0] == _addr[0] && ((Ipv6Address)arg0)._addr[1] == _addr[1];
        }
        else if(arg0 instanceof Inet6Address )
        {
            try
            {
                return this.equals(new Ipv6Address(((Inet6Address)arg0).getAddress()));
            }
            catch(IllegalAddressException e)
            {
                return false;
            }
        }
        else
            return false;
    }
    
    public int hashCode()
    {
        return (int)(_addr[0] ^ (_addr[0] >>> 32) ^ _addr[1] ^ (_addr[1] >>> 32));
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder(15);
        for(int i=0; i<=1; i++)
        {
            for(int j=3; j>=0; j--)
            {
                // Each of the eight 16-bit groups prints in hex without leading zeros and without
                // compressing zero runs, e.g. "2001:DB8:0:0:0:0:0:1".
                sb.append(Integer.toHexString((int)((_addr[i] >> (j*16)) & 0xFFFF)));
                if( i == 0 || j > 0 )
                    sb.append(':');
            }
        }
        return sb.toString().toUpperCase();
    }
}
