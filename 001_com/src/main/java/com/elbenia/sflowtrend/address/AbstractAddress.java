package com.elbenia.sflowtrend.address;

import com.fasterxml.jackson.annotation.JsonValue;
import com.elbenia.sflowtrend.support.IllegalNodeException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Abstracts away from various kinds of address types.
 * 
 */
public abstract class AbstractAddress
{

    // EXTERNAL INTERFACE

    /**
     * Gets the IP address prefix. For this abstract class this is always
     * the empty string. Derived classes may override this behaviour.
     * 
     * @return a prefix string
     */
    public String getPrefix()
    {
        return "";
    }

    /**
     * Answers whether the specified element is the root element of
     * a serialized form of an address.
     * 
     * @param addressNode the node to check
     * @return true if the specified element is the root element of a node
     *    containing a serialized address, otherwise false.
     */
    public static boolean isAddressElement(Element addressNode, Namespace namespace)
    {
        // Both the namespace and the local name must match; the name is looked up against each
        // registered type name.
        return addressNode.getNamespace().equals(namespace) && registry.containsKey(addressNode.getName());
    }

    /**
     * Creates an address from an address node.
     * 
     * @param addressNode the XML node to create the address from
     * @exception IllegalNodeException if the address node is invalid
     */
    public static AbstractAddress fromXML(Element addressNode, Namespace namespace) throws IllegalNodeException
    {
        // Rejects unknown element names up front, before the registry lookup.
        if (!isAddressElement(addressNode, namespace))
            throw new IllegalNodeException("AbstractAddress",
                                           "createFromXML",
                                           addressNode.getQualifiedName(),
                                           "could not create address from element");

        AbstractAddress proto = registry.get(addressNode.getName());
        try
        {
            // Only the element text is parsed; attributes are ignored.
            return proto.parse(addressNode.getText());
        }
        catch (IllegalAddressException illegal)
        {
            // Parse failures are rethrown as a node error; the original exception is not chained.
            throw new IllegalNodeException("AbstractAddress",
                                           "createFromXML",
                                           addressNode.getText(),
                                           "illegal address");
        }
    }

    /**
     * Creates an address from a string representation such as '12.34.56.78'
     * for IPv4.
     * 
     * @param addressString the string representation
     * @exception IllegalAddressException if the string representation
     *    is invalid for any supported type of address.
     */
    public static AbstractAddress fromString(String addressString) throws IllegalAddressException
    {
        // Null and empty strings are rejected before any parser is tried.
        if (addressString == null || addressString.length() == 0)
            throw new IllegalAddressException("AbstractAddress", 
                                              "createFromString", 
                                              "Address", 
                                              addressString);

        // check each kind of address one at a time
        for (AbstractAddress proto : registry.values())
        {
            try
            {
                // if legal, then convert
                return proto.parse(addressString);
            }
            catch (IllegalAddressException illegal)
            {
                // try the next one
            }
        }

        // string is illegal for all types of addresses
        throw new IllegalAddressException("AbstractAddress", 
                                          "createFromString", 
                                          "Address", 
                                          addressString);
    }


    // IMPLEMENTATION

    private static void register(AbstractAddress address)
    {
        // Keyed by type name; a second prototype with the same name replaces the first without
        // changing its place in the order.
        registry.put(address.getTypeName(), address);
    }

    /**
     * LinkedHashMap keeps the insertion order that fromString relies on.
     */
    private static Map<String, AbstractAddress> registry = new LinkedHashMap<String, AbstractAddress>();

    /**
     * Each prototype exists only to dispatch parse calls and to supply the registry key.
     */
    static
    {
        register(new MacAddress());
        register(new IPv4Address());
        register(new Ipv6Address());
    }

    /**
     * Parses a string representation of an address and creates an address object.
     * If the string representation does not denote a valid address of this type,
     * an exception is thrown.
     * 
     * @param addressText text representation of the address
     * @exception IllegalAddressException if the text does not contain a
     *    properly formatted address of this type.
     */
    protected abstract AbstractAddress parse(String addressText) throws IllegalAddressException;

    /**
     * Gets the name of the kind of Address, such as IPv4 or MAC
     */
    protected abstract String getTypeName();

    /**
     * Renders the address as a string, which is also its JSON value.
     */
    @Override
    @JsonValue
    public abstract String toString();

}
