/*
 * Base for layer-3 addresses that converts to and from InetAddress, a tagged binary encoding and
 * text, and looks up names for an address. Text goes through parse3, which lets
 * InetAddress.getByName parse or resolve it and then picks the IPv4 or IPv6 form. The binary form
 * is one type byte followed by the subclass body. writeAddress and readFrom agree on those byte
 * values, with zero meaning null.
 */
package com.elbenia.sflowtrend.address;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.elbenia.sflowtrend.support.GeoIp;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.ReverseResolver;

import java.io.DataOutput;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class NetworkAddress extends AbstractAddress implements Comparable<NetworkAddress>
{
    private static final byte NULL_TYPE=0;

    private static final String TYPE_NAME="AbstractL3Address";

    
    /**
     * Returns internal representation of the specified address
     * or null if the address cannot be converted.
     */
    public static NetworkAddress of(InetAddress addr)
    {
        try
        {
            // Any InetAddress that is not IPv4 is handled as IPv6; a conversion failure yields
            // null rather than an exception.
            return addr instanceof Inet4Address
                ? IPv4Address.fromBytes(addr.getAddress())
                : Ipv6Address.intern(addr.getAddress());
        }
        catch(IllegalAddressException e)
        {
            return null;
        }
    }
    
    @JsonCreator
    public static NetworkAddress parse3(String address) throws UnknownHostException
    {
        try
        {
            // getByName accepts both literals and host names, so this may perform a name lookup;
            // argument and security failures are rethrown as UnknownHostException with the
            // original cause attached.
            return NetworkAddress.of(InetAddress.getByName(address));
        }
        catch(IllegalArgumentException e)
        {
            UnknownHostException ex=new UnknownHostException("Invalid host \""+address+"\"");
            ex.initCause(e);
            throw ex;
        }
        catch(SecurityException e)
        {
            UnknownHostException ex=new UnknownHostException("Invalid host, cannot resolve \""+address+"\"");
            ex.initCause(e);
            throw ex;
        }
    }

    public InetAddress toInetAddress() throws UnknownHostException
    {
        // getByAddress does no lookup; it only wraps the raw 4 or 16 bytes.
        return InetAddress.getByAddress(toBytes());
    }
    
    abstract byte[] toBytes();
    
    public abstract boolean isBroadcast();

    public abstract boolean isMulticast();
    
    public abstract NetworkAddress mask(int maskLength);
    
    protected abstract byte getTypeCode();

    public static void writeAddress(NetworkAddress addr, DataOutput out) throws IOException
    {
        if( addr == null )
            out.writeByte(NULL_TYPE);
        else
        {
            // The type byte has to come before the body, because readFrom chooses the subclass
            // from it before reading the rest.
            out.writeByte(addr.getTypeCode());
            addr.writeBody(out);
        }
    }

    protected abstract void writeBody(DataOutput out) throws IOException;
    
    public static NetworkAddress readFrom(ByteBuffer input) throws BufferUnderflowException, IllegalClassIDException
    {
        NetworkAddress addr=null;
        byte addressType=input.get();
        switch(addressType)
        {
            case NULL_TYPE:
                break;
            // Type 4 builds an IPv4Address; each known type starts from a blank instance that
            // readBody then fills, and any other byte throws IllegalClassIDException.
            case 4: // IPv4
                addr=new IPv4Address();
                addr.readBody(input);
                break;
            case Ipv6Address.TYPE_CODE:
                addr=new Ipv6Address();
                addr.readBody(input);
                break;
            default:
                throw new IllegalClassIDException(TYPE_NAME,"createAndReadFrom",addressType);
        }
        return addr;
    }

    public abstract void readBody(ByteBuffer input) throws BufferUnderflowException;
    
    @Override
    public String getPrefix()
    {
        // Returns the reverse-resolved host name from ReverseResolver.
        return ReverseResolver.getHostname(this);
    }
    
    public String getHostName()
    {
        try
        {
            // Returns the GeoIp country code for the address, or an empty string if it cannot be
            // converted.
            return GeoIp.getCountryCode(toInetAddress());
        }
        catch(UnknownHostException e)
        {
            return "";
        }
    }

    public String getCanonicalHostName()
    {
        try
        {
            // Returns the GeoIp country name, with the same empty-string fallback.
            return GeoIp.getCountryName(toInetAddress());
        }
        catch(UnknownHostException e)
        {
            return "";
        }
    }

    @Override
    protected AbstractAddress parse(String value) throws IllegalAddressException
    {
        try
        {
            return parse3(value);
        }
        catch(UnknownHostException e)
        {
            // Any resolution failure becomes an IllegalAddressException that carries the input
            // text.
            throw new IllegalAddressException(TYPE_NAME,"create","IP",value);
        }
    }
    
    @Override
    protected String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    public abstract String toString();

}
