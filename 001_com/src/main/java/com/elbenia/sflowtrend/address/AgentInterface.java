/*
 * Identifies one interface of a monitoring agent by pairing a network address with a numeric
 * ifIndex. The lookup methods hand both values to a caller-supplied AggregatorSpec, which resolves
 * names, aliases and display names. The "OrDefault" variants fall back to the display name when
 * the lookup gives nothing. Equality, hashing and the JSON string form all derive from the same
 * pair, so instances can serve as map keys and serialize as the FORMATTER text.
 */
package com.elbenia.sflowtrend.address;

import com.fasterxml.jackson.annotation.JsonValue;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;

public class AgentInterface
{
    /**
     * Shared formatter that renders the address and ifIndex pair for toString, and so for JSON
     * output.
     */
    public static final ServerResource FORMATTER=ServerResource.interfaceQualified;

    private NetworkAddress _address;
    
    private long _ifIndex;
    
    public AgentInterface(NetworkAddress address, Object ifIndex)
    {
        // Only a boxed Long is accepted; an Integer or any other Number throws
        // IllegalArgumentException rather than being widened.
        if( ifIndex instanceof Long )
        {
            _address=address;
            _ifIndex=((Long)ifIndex).longValue();
        }
        else
            throw new IllegalArgumentException("AgentInterface.AgentInterface: "+ifIndex+" is not a valid ifIndex");
    }

    public NetworkAddress getAddress()
    {
        return _address;
    }

    public long getIfIndex()
    {
        return _ifIndex;
    }
    
    public String getIfName(AggregatorSpec aggspec) throws UnknownAgentException, UnknownIfIndexException
    {
        return aggspec.getIfName(_address, _ifIndex);
    }
    
    public String getIfNameOrDefault(AggregatorSpec aggspec) throws UnknownAgentException, UnknownIfIndexException
    {
        String name=aggspec.getIfName(_address, _ifIndex);
        // A null or empty name falls back to the display name, with defaultToId passed as true.
        if( name == null || name.length() == 0 )
        {
            name=aggspec.getIfDisplayName(_address, _ifIndex, true);
        }
        return name;
    }
    
    public String getIfAlias(AggregatorSpec aggspec) throws UnknownAgentException, UnknownIfIndexException
    {
        return aggspec.getIfAlias(_address, _ifIndex);
    }
    
    public String getIfAliasOrDefault(AggregatorSpec aggspec) throws UnknownAgentException, UnknownIfIndexException
    {
        String alias=aggspec.getIfAlias(_address, _ifIndex);
        if( alias == null || alias.length() == 0 )
            alias=aggspec.getIfDisplayName(_address, _ifIndex, true);
        return alias;
    }
    
    public String getDisplayName(AggregatorSpec aggspec, boolean defaultToId) throws UnknownAgentException, UnknownIfIndexException
    {
        return aggspec.getIfDisplayName(_address, _ifIndex, defaultToId);
    }

    public int hashCode()
    {
        // Only the low 32 bits of the ifIndex take part, which stays consistent with equals
        // because equal pairs still give equal hashes.
        return _address.hashCode() ^ (int)_ifIndex;
    }
    
    public boolean equals(Object arg0)
    {
        if( arg0 instanceof AgentInterface )
        {
            AgentInterface id=(AgentInterface)arg0;
            return _address.equals(id._address) && _ifIndex == id._ifIndex;
        }
        else
            return false;
    }
    
    @JsonValue
    public String toString()
    {
        return FORMATTER.format(_address, _ifIndex);
    }
}
