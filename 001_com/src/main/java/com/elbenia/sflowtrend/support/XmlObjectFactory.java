package com.elbenia.sflowtrend.support;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Factory for objects that can be created from XML elements.
 * <p>
 * Each user registers object classes that can be read from XML, keyed by
 * element name; the factory then instantiates the appropriate objects.
 * </p>
 * The class template has the following parameters:
 * <ul>
 *   <li> T: generic type of class instantiated.</li>
 * </ul>
 */
public class XmlObjectFactory<T>
{
	/** Registered objects. */
	private Map<String, XmlReadable<T>> registry =
		new HashMap<String, XmlReadable<T>>();
	
	/**
	 * Register an object.
	 * 
	 * @param o  object to register.
	 */
	public void register(XmlReadable<T> o)
	{ 
		// A second registration under the same name replaces the first; only the assertion reports
		// it, and only when assertions are enabled.
		XmlReadable<T> r = registry.put(o.name(), o);
		assert (r == null): "XMLObjectFactory.registerXMLClass: " + o.name() + 
		                    " has already been registered";
	}
	
	/**
	 * Create an object.
	 * 
	 * @param in               XML element to create from
	 * @return                 created object
	 * @param ns               namespace used for the whole document
	 * @throws IllegalNodeException when the node is not recognized
	 */
	public T create(Element in, Namespace ns)
		throws IllegalNodeException
	{
		if (in == null)
			throw new IllegalNodeException("XMLObjectFactory", "createFromXML", "(null)", "Null element");
		
		// Lookup uses only the element's local name, so the namespace prefix plays no part in
		// choosing the class.
		XmlReadable<T> object = registry.get(in.getName());
		if (object == null)
			throw new IllegalNodeException("XMLObjectFactory", "createFromXML", 
					in.getQualifiedName(), "Unknown object class");
		
		return object.parse(in, ns);
	}
}
