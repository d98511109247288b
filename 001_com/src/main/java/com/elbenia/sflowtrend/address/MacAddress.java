/*
 * Holds a 48-bit Ethernet MAC in the low bits of a long, with the most significant octet first.
 * Values enter through the ByteBuffer constructor, through intern on exactly six bytes, or through
 * the JSON creator parse2 on twelve hex digits, and intern can share equal instances through a
 * weak cache. writeTo and toString emit the same octet order the constructors read, and getVendor
 * looks up the top three octets.
 */
package com.elbenia.sflowtrend.address;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.elbenia.sflowtrend.support.MacVendor;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public class MacAddress extends HardwareAddress
{
    private static final int BYTE_LENGTH=6;
    
    /**
     * Template of twelve zero digits; toString writes each nonzero nibble over it, which gives
     * fixed-width zero padding.
     */
    private static final String NULL_TEXT="000000000000";
    
    private static final long BROADCAST_VALUE=0x0000FFFFFFFFFFFFL;
    
    private static final long LOCAL_BIT=0x0000010000000000L;

    private static int CACHE_SIZE=8096;
    
    private static final String TYPE_NAME="EthernetMACAddress";
    
    /**
     * Null until setCacheEnabled(true), so by default intern returns a fresh instance each time.
     */
    private static Map<MacAddress,WeakReference<MacAddress>> CACHE=null;
    
    private long _address=0;
    
    public MacAddress()
    {
    }
    
    private MacAddress(byte[] bytes) throws IllegalAddressException
    {
        if( bytes.length != BYTE_LENGTH )
            throw new IllegalAddressException(TYPE_NAME,TYPE_NAME,"MAC",bytes);
        for(int i=0; i<BYTE_LENGTH; i++)
        {
            _address <<= 8;
            _address |= bytes[i] & 0xFF;
        }
    }
    
    public MacAddress(ByteBuffer buff) throws BufferUnderflowException
    {
        _address=0;
        // Consumes six bytes from the current position; if fewer remain, BufferUnderflowException
        // is thrown.
        for(int i=0; i<BYTE_LENGTH; i++)
        {
            _address <<= 8;
            _address |= buff.get() & 0xFF;
        }
    }
    
    public static MacAddress intern(byte[] bytes) throws IllegalAddressException
    {
        MacAddress addr=new MacAddress(bytes);
        if( CACHE != null )
        {
            MacAddress value=null;
            WeakReference<MacAddress> ref=CACHE.get(addr);
            if( ref != null )
                value=ref.get();
            // A cleared weak reference counts as absent and is replaced by the new instance.
            if( ref == null || value == null )
            {
                ref=new WeakReference<MacAddress>(addr);
                CACHE.put(addr, ref);
                value=addr;
            }
            return value;
        }
        else
            return addr;
    }
    
    @JsonCreator
    private static MacAddress parse2(String value) throws IllegalAddressException
    {
        // Only twelve-character input is tried; any other length, or text that Long.parseLong
        // rejects, ends in IllegalAddressException. Example: "001A2B3C4D5E" yields the bytes
        // 00,1A,2B,3C,4D,5E.
        if( value.length() == BYTE_LENGTH*2 )
        {
            try
            {
                long ln=Long.parseLong(value,16);
                byte[] bytes=new byte[BYTE_LENGTH];
                for(int i=bytes.length-1; i>=0; i--)
                {
                    bytes[i]=(byte)(ln & 0xFF);
                    ln >>>= 8;
                }
                return intern(bytes);
            }
            catch(NumberFormatException e)
            {
            }
        }
        throw new IllegalAddressException(TYPE_NAME,"newEthernetMACAddress","MAC",value);
    }
    
    public static void setCacheEnabled(boolean enable)
    {
        if( enable && CACHE == null )
            CACHE=new WeakHashMap<MacAddress,WeakReference<MacAddress>>(CACHE_SIZE);
        else if( !enable )
            CACHE=null;
    }
    
    @Override
    public boolean isMulticast()
    {
        // Tests the lowest bit of the first octet; broadcast also has that bit set but is
        // excluded.
        return (_address & LOCAL_BIT) != 0 && !isBroadcast();
    }

    @Override
    public boolean isBroadcast()
    {
        return _address == BROADCAST_VALUE;
    }
    
    @Override
    public void writeTo(DataOutput out) throws IOException
    {
        long address=_address;
        for(int i=BYTE_LENGTH-1; i>=0; i--)
        {
            // Writes the most significant octet first, the order the ByteBuffer constructor reads
            // back.
            byte b=(byte)((address >>> (i*8)) & 0xFF);
            out.writeByte(b);
        }
    }
    
    @Override
    public String getVendor()
    {
        // Keeps the upper 24 of the 48 bits, i.e. the first three octets; e.g. 0x001A2B3C4D5E
        // gives key 0x001A2B.
        int key=(int)(_address >>> 24);
        return MacVendor.lookupVendor(key);
    }
    
    @Override
    public int compareTo(HardwareAddress arg0)
    {
        // Numeric order on the 48-bit value; any non-MAC argument makes this one sort first.
        if( arg0 instanceof MacAddress )
        {
            long cr=((MacAddress)arg0)._address;
            return (_address < cr ? -1 : (_address > cr ? 1 : 0));
        }
        else
            return -1;
    }

    @Override
    protected String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    protected AbstractAddress parse(String value) throws IllegalAddressException
    {
        return parse2(value);
    }
    
    public boolean equals(Object arg0)
    {
        if( arg0 instanceof MacAddress )
            return  ((MacAddress)arg0)._address == this._address;
        else
            return false;
    }
    
    public int hashCode()
    {
        return (int)(_address ^ (_address >>> 32));
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder(NULL_TEXT);
        long v=_address;
        for(int i=NULL_TEXT.length()-1; i>=0; i--)
        {
            // Zero nibbles keep the template's '0', so 0x00000A1B2C3D prints as "00000A1B2C3D".
            if( (v&0x0F) != 0 )
                sb.setCharAt(i, Character.forDigit((int)v&0x0F,16));
            v >>= 4;
        }
        return sb.toString().toUpperCase();
    }
}
