package com.elbenia.sflowtrend.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Encode the "precedence" of services (identified by their port
 * numbers) in identifying the flow type.
 * <p>
 * The semantics of precedence values is that of an array index:
 * array index 0 has "highest precedence" and matches first.
 * </p>
 */
public class ProtocolPrecedence
{
	/** Transport protocol. */
	public enum TransportProtocol
	{
		/**
		 * Constant names must match the property key suffixes, for example
		 * "protocol.priority.TCP".
		 */
		TCP,
		UDP
	}
	
	/** Default resource path for priority mapping. */
	private static final String resourcePath = "/resources/protocolPriorities.txt";
	
	/** Defined property name prefix. */
	private static final String propertyPrefix = "protocol.priority.";
	
	/** Logger for the utility package. */
	private static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");
	
	/** Class instance. */
	private static ProtocolPrecedence instance = null;
	
	/** Maps transport protocols to list of precedences. */
	private Map<TransportProtocol, PrecedenceList> precedences;
	
	/** Load the precedence lists from the resource file. */
	private ProtocolPrecedence(String resourcePath)
	{
		precedences = new HashMap<TransportProtocol, PrecedenceList>();
		try (InputStream in = getClass().getResourceAsStream(resourcePath))
		{
			Properties priorities = new Properties();
			// A missing resource leaves the map empty, and every later getPrecedence call then
			// throws NullPointerException.
			if (in == null)
				logger.warning("ProtocolPrecedence.ProtocolPrecedence: could not open definitions file " + 
									 resourcePath);
			else {
				priorities.load(in);
				for (TransportProtocol tp: TransportProtocol.values())
				{
					String propDesc = priorities.getProperty(propertyPrefix + tp);
					if (propDesc != null)
						precedences.put(tp, new PrecedenceList(propDesc));
				}
			}
			
		} catch (IOException e) {
			logger.severe("ProtocolPrecedence.ProtocolPrecedence: IO exception " + e);
		}
	}
	
	/** @return the unique instance, fully initialized */
	private static ProtocolPrecedence getInstance()
	{
		// This is lazy and unsynchronized, as in ProtocolName.
		if (instance == null)
			instance = new ProtocolPrecedence(resourcePath); // singleton initialization
		return instance;
	}
	
	/**
	 * Obtain the precedence of a port for a transport protocol.
	 * <p>
	 * The interpretation of protocol precedence is that of a list index,
	 * so precedence 0 (the lowest) is the most important in identifying
	 * the protocol that corresponds to a port number.
	 * </p>
	 *
	 * @param tp   transport protocol to look for
	 * @param port port number to look for
	 * @return     precedence of the chosen port
	 */
	public static int getPrecedence(TransportProtocol tp, int port)
	{
		// A transport protocol with no property gives a null list, which throws here.
		return getInstance().precedences.get(tp).findPrecedence(port);
	}
	
	/**
	 * Holds the list of precedence ranges for a particular transport
	 * protocol.
	 */
	private class PrecedenceList
	{
		/** Protocol ranges for this transport protocol. */
		private List<PrecedenceRange> ranges;
		
		/** 
		 * Initialize the structures.
		 * 
		 * @param desc   quoted, comma-separated list of ranges, with limits separated by "-".
		 *               Scalars represent a range from a number to itself
		 */
		PrecedenceList(String desc)
		{
			ranges = new ArrayList<PrecedenceRange>();
			// The value must be wrapped in double quotes; an unquoted value gives an empty list,
			// so every port returns precedence 0.
			if (desc.length() >= 2 && desc.charAt(0) == '"' && desc.charAt(desc.length()-1) == '"')
			{
				// Items are not trimmed, so " 80" fails to parse and is skipped with a warning,
				// which moves all later ranges up by one index.
				String[] items = desc.substring(1, desc.length()-1).split(",");
				for (String r: items)
				{
					// With a limit of 2, "1024-65535" splits into two limits, and "80" becomes the
					// range 80-80.
					String[] limits = r.split("-", 2);
					try {
						if (limits.length == 1)
							ranges.add(new PrecedenceRange(Integer.parseInt(limits[0]), Integer.parseInt(limits[0])));
						else
							ranges.add(new PrecedenceRange(Integer.parseInt(limits[0]), Integer.parseInt(limits[1])));
					} catch (NumberFormatException e) {
						logger.warning("PrecedenceRange.PrecedenceRange: number format exception: " + e);
					}
				}
			}
		}
		
		/**
		 * Find the precedence for the supplied port, counting from 0,
		 * which is the highest precedence.
		 * 
		 * @param port    port number to locate
		 * @return        precedence; if the port is not found in the list of 
		 *                precedences, return the number of ranges; if it is found in
		 *                the N-th range, counting from 0, return N
		 */
		int findPrecedence(int port)
		{
			int i;
			// The first matching range wins; overlapping ranges are not checked. Example: with
			// ranges [80, 443] port 443 gives 1 and port 22 gives 2.
			for (i=0; i < ranges.size() && !ranges.get(i).contains(port); i++)
				;
			return i;
		}
	}
	
	/**
	 * Covers a range of port numbers.
	 */
	private class PrecedenceRange
	{
		/** Lowest element of the precedence range. */
		private int low;
		/** Highest element of the precedence range. */
		private int high;
		
		/** 
		 * Create a range using the supplied limits.
		 * 
		 * @param low     low number in the range
		 * @param high    high number in the range
		 */
		PrecedenceRange(int low, int high)
		{
			this.low = low;
			this.high = high;
		}
		
		/**
		 * Determine whether this range contains the supplied port
		 * number.
		 * 
		 * @param port    port number to check
		 * @return        <code>true</code> if the range contains 
		 *                the supplied port number
		 */
		final boolean contains(int port)
		{ return (port >= low && port <= high); }
	}
}
