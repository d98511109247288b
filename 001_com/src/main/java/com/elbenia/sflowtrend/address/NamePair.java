package com.elbenia.sflowtrend.address;

/**
 * An immutable pair of strings, the "primary" and the "secondary" name,
 * together with a description for each. Both descriptions default to the
 * secondary name if the supplied description is null or zero length.
 * 
 **/
public class NamePair implements Comparable<NamePair>
{
    private String _primary;
    private String _secondary;
    private String _primaryDesc;
    private String _secondaryDesc;
    
    /**
     * Constructor that specifies the primary name, the secondary name, and the
     * primary and secondary descriptions. Description values default to the
     * secondary name if the supplied description is null or empty string.
     */
    public NamePair(String primary, String secondary, String primaryDesc, String secondaryDesc)
    {
        _primary=primary;
        _secondary=secondary;
        _primaryDesc=orDefault(primaryDesc, secondary);
        _secondaryDesc=orDefault(secondaryDesc, secondary);
    }
    
    /**
     * Null and "" both take the default, and the default may itself be null.
     */
    public static String orDefault(String value, String defaultValue)
    {
        if( value == null || value.equals("") )
            value=defaultValue;
        return value;
    }
    
    /**
     * Return primary name
     */
    public final String getPrimary()
    {
        return _primary;
    }
    
    /**
     * Return secondary name
     */
    public final String getSecondary()
    {
        return _secondary;
    }
    
    /**
     * Return primary description, which defaults to secondary name
     */
    public final String getPrimaryAlias()
    {
        return _primaryDesc;
    }
    
    /**
     * Return secondary description, which defaults to secondary name
     */
    public final String getSecondaryAlias()
    {
        return _secondaryDesc;
    }
    
    /**
     * Orders by primary name, then secondary name. Descriptions play no part here, nor in equals
     * or hashCode. Null names throw NullPointerException.
     */
    @Override
    public int compareTo(NamePair id)
    {
        int cr=_primary.compareTo(id._primary);
        if( cr == 0 )
            cr=_secondary.compareTo(id._secondary);
        return cr;
    }
    
    public boolean equals(Object arg0)
    {
        if( arg0 instanceof NamePair )
        {
            NamePair id=(NamePair)arg0;            
            return _primary.equals(id._primary) && _secondary.equals(id._secondary);
        }
        else
            return false;
    }
    
    public int hashCode()
    {
        return _primary.hashCode() ^ _secondary.hashCode();
    }
    
    public String toString()
    {
        // For example, "a>b".
        return _primary+">"+_secondary;
    }
}
