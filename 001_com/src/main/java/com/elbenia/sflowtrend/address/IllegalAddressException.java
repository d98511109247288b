/*
 * Checked exception whose message names the class, the method and the address kind, followed by
 * the offending value as text or as dotted hex bytes.
 */
package com.elbenia.sflowtrend.address;

public class IllegalAddressException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    private String _message;
    
    public IllegalAddressException(String className,String methodName,String addressType,byte[] bytes)
    {
        this(className,methodName,addressType,toHex(bytes));
    }
    
    public IllegalAddressException(String className,String methodName,String addressType,String bytes)
    {
        StringBuilder sb=new StringBuilder();
        sb.append(className).append('.').append(methodName).append(": illegal ").append(addressType).append(": ").append(bytes);
        _message=sb.toString();
    }
    
    /**
     * Each byte becomes unpadded lowercase hex and the bytes are joined by dots, e.g.
     * {0x0A,0xFF,0x00} gives "a.ff.0".
     */
    private static final String toHex(byte[] bytes)
    {
        StringBuilder sb=new StringBuilder(3*bytes.length);
        for(int i=0; i<bytes.length; i++)
        {
            sb.append(Integer.toHexString(bytes[i] & 0xFF));
            if( i<bytes.length-1 )
                sb.append('.');
        }
        return sb.toString();
    }
    
    /**
     * The message is kept in a field because no superclass constructor receives it.
     */
    public String getMessage()
    {
        return _message;
    }
    
    public String toString()
    {
        return "IllegalAddressException: "+getMessage();
    }
}
