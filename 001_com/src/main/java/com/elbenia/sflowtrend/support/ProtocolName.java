package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Well-known protocol names, to pretty-print protocol numbers.
 * <p>
 * The protocol names file format consists of sections, definitions
 * and comments. Comment lines start with {@code ;} or {@code #}.
 * </p>
 * <p>
 * A section is introduced by a protocol name in square brackets, and the lines that follow
 * belong to that section.  A section can be introduced more than once, and
 * the lines under it are added to the existing ones.
 * </p>
 * <p>
 * There are two passes: the first reads the embedded resource file,
 * and the second the user-provided file, if it can be read.
 * </p>
 * <p>
 * During both passes, duplicate definitions are replaced by the last read,
 * which lets the user-provided file override the embedded definitions.
 * </p>
 * <p>
 * Protocol definitions are a port or port range and a name, separated by a comma,
 * optionally followed by a further comma-separated field. A range is a pair of
 * numbers separated by a hyphen.
 * </p>
 */
public class ProtocolName 
{
	/** Well-known protocols. */
	public enum ProtocolId
	{
		/** Ethernet II . */
		ETHERNET(false),
		/** IEEE 802.2 / Logical Link Control. */
		IEEE802(false),
		/** IP version 4. */
		IP(false),
		/** Internet Control Messaging Protocol. */
		ICMP(false),
		/** Transmission Control Protocol. */
		TCP(false),
		/** User Datagram Protocol. */
		UDP(false),
		/** Xerox Network Services. */
		XNS(true),
		/** IPX protocol. */
		IPX(true),
		/** Realtime Transport Protocol. */
		RTP(true),
		/** iSCSI over TCP. */
		ISCSI(true);
		
		/** Protocol uses dynamic ports. */
		private boolean dynamicPorts;
		
		/**
		 * Constructor.
		 * 
		 * @param dynamicPorts   <code>true</code> if this protocol uses
		 *                       dynamic port numbers
		 */
		private ProtocolId(boolean dynamicPorts) { this.dynamicPorts = dynamicPorts; }
		
		/** @return <code>true</code> if this protocol uses dynamic port numbers */
		private boolean getDynamicPorts() { return dynamicPorts; }
	}
	
	/** Resource path to default protocol definitions. */
	private static final String resourcePath = "/resources/protocols.txt";
	/** File name of optional user-created protocol definitions. */
	private static final String userFileName = "protocols.txt";
	
	/** Section beginning pattern. */
	private static Pattern sectionPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$");
	/** Comment line pattern. */
	private static Pattern commentPattern = Pattern.compile("^\\s*[;#].*$");
	/** Definitiuon line. */
	private static Pattern definitionPattern = Pattern.compile("^\\s*([^,]*[^,\\s])\\s*,\\s*([^,]*[^,\\s])\\s*(?:,\\s*(.*?)\\s*)?$");
	/** Port or port range. */
	private static final Pattern portPattern = Pattern.compile("^(?:(\\d+)-(\\d+))|(\\d*)$");
	
	/** Logger for the utility package. */
	private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");
	
	/** The instance. */
	private static ProtocolName instance = null;
	
	/** One dictionary for each protocol. */
	private Map<ProtocolId, Dictionary> dictionaries = new EnumMap<ProtocolId, Dictionary>(ProtocolId.class);
	
	/** Build the protocol name dictionary.
	 * 
	 * @param resourcePath  path name to default embedded resource
	 * @param file          File containing the (optional) user-provided dictionary.
	 */
	private ProtocolName(String resourcePath, File file)
	{
		// getResourceAsStream returns null when the resource is absent; the user file is then
		// never read either, so every dictionary stays empty.
		InputStream in = getClass().getResourceAsStream(resourcePath);
		if (in == null)
			logger.warning("ProtocolName.ProtocolName: could not open definitions file " + resourcePath);
		else
			try { // parse embedded file
				// The embedded file is parsed first so that definitions in the user file, read
				// second, replace any with the same port.
				parseStream(in);
				// A missing or unreadable user file is skipped without a warning; an IOException
				// from either file stops all further parsing, but entries read before it are kept.
				if (file.canRead()) // ... then optional user file
					parseStream(new FileInputStream(file));
			} catch (IOException e) {
				Debugger.logWarning(logger, "ProtocolName.ProtocolName", ServerResource.exceptionLoadProtocol, 
						                e.getLocalizedMessage());
			}
	}
	
	/** Parse a stream of protocol definitions.
	 * 
	 * @param in   input stream of protocol definitions
	 * @throws IOException on I/O error
	 */
	private void parseStream(InputStream in)
		throws IOException
	{
		// Lines are decoded with the platform default charset.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
		{
			// Any definition line before the first section header makes the whole stream fail with
			// an IOException.
			Dictionary dictionary = null; // no section yet
			String l;
			while ((l=reader.readLine()) != null)
				if (l.trim().length() > 0 && !commentPattern.matcher(l).matches())
				{
					Matcher m = sectionPattern.matcher(l);
					// An empty header "[]" yields a null dictionary, so the lines after it fail as
					// if no section had been opened.
					if (m.matches()) // new section
						dictionary = getDictionary(m.group(1));
					else if (dictionary != null) // existing section, legal line
						dictionary.parseLine(l);
					else // missing section introduction -- I/O error
						throw new IOException(ServerResource.exceptionMissingProtocolSection.format(l));
				}
		} finally {
			// Closing the raw stream after the reader has already closed it is harmless, because a
			// second close on these streams has no effect.
			in.close(); // careful, once closed the BufferedReader is perma-dead
		}
	}
	
	/**
	 * Get the dictionary for the named protocol.
	 * <p>
	 * This method throws an exception if the name does not match
	 * a known protocol template.
	 * </p>
	 * 
	 * @param protocol     requested protocol name
	 * @return             dictionary matching the protocol; <code>null</code> if the name is empty
	 * @throws IOException if the requested protocol does not exist
	 */
	private Dictionary getDictionary(String protocol)
		throws IOException
	{
		if (protocol.length() == 0)
			return null;
		
		ProtocolId p;
		try {
			// Section names must match the enum constant exactly, including upper case, so "[tcp]"
			// is rejected.
			p = ProtocolId.valueOf(protocol); // parses protocol name -- very handy!
		} catch (IllegalArgumentException e) {
			throw new IOException("ProtocolName.getDictionary: " + protocol + " is not a known protocol");
		}
		
		Dictionary dictionary = dictionaries.get(p);
		if (dictionary == null)
		{
			// The dynamic-ports flag is fixed when the dictionary is first created; a later repeat
			// of the same section reuses that dictionary.
			dictionary = new Dictionary(p.getDynamicPorts());
			dictionaries.put(p, dictionary);
		}

		return dictionary;
	}
	
	/** @return the unique instance, fully initialized */
	private static ProtocolName getInstance()
	{
		// Initialization is lazy and not synchronized, so two threads calling at the same time may
		// each build an instance.
		if (instance == null)
		{
			File file = new File(SFlowTrend.getHomeDir(), userFileName);
			instance = new ProtocolName(resourcePath, file); // singleton initialization
		}
		
		return instance;
	}
	
	/**
	 * Get a protocol number given the protocol name.
	 * <p>
	 * Names are matched ignoring case.
	 * </p>
	 * 
	 * @param protocol              protocol to describe
	 * @param name                  name of the port or protocol
	 * @return                      protocol number associated with the name
	 * @throws UnknownNameException if the name does not exist
	 */
	public static int getProtocolNumber(ProtocolId protocol, String name)
		throws UnknownNameException
	{
		// A protocol with no section in either file has no dictionary and is reported as unknown.
		Dictionary dictionary = getInstance().dictionaries.get(protocol);
		if (dictionary != null)
			return dictionary.getNumber(name);
		else
			throw new UnknownNameException("ProtocolName", "getProtocolNumber", protocol.toString());
	}
	
	/**
	 * Get a protocol name given the protocol number.
	 * <p>
	 * Names are returned as submitted in the definition.
	 * </p>
	 * 
	 * @param protocol  protocol to describe
	 * @param number    protocol number to decode
	 * @return          protocol name; <code>null</code> if the number does not exist
	 */
	public static String getProtocolName(ProtocolId protocol, int number)
	{
		Dictionary d = getInstance().dictionaries.get(protocol);
		if (d != null)
			return d.getName(number);
		else
			return null;
	}
	
	/**
	 * Mapping between numbers and names.
	 */
	private class Dictionary
	{
		/** Maps port numbers into names. */
		private Map<Integer, String> namesByPort = null;
		
		/** Initialize the dictionary; protocols with dynamic ports keep no entries. */
		Dictionary(boolean dynamicPorts)
		{	
			if (!dynamicPorts)
				namesByPort = new HashMap<Integer, String>();
		}
		
		/**
		 * Parse a string into a dictionary entry.
		 * 
		 * @param s   string to parse
		 * @throws IOException on parsing error
		 */
		private void parseLine(String s)
			throws IOException
		{
			try {
				// Group 1 is the port field and group 2 the name; the optional third field is
				// matched but never stored.
				Matcher m = definitionPattern.matcher(s);
				if (!m.matches())
					throw new IOException("ProtocolName.parseLine: could not parse protocol definition \"" + s + "\"");
				else {
					Matcher pm = portPattern.matcher(m.group(1));
					if (!pm.matches())
						throw new IOException("ProtocolName.parseLine: illegal port number or range in \"" + m.group(1) + "\"");
					
					// When the port pattern matches, group 3 is non-null only for the scalar
					// alternative, so a range such as "6000-6003" takes the else branch.
					String singlePort = pm.group(3);
					if (singlePort != null) { // a scalar port number
						if (namesByPort != null)
							namesByPort.put(Integer.valueOf(singlePort), m.group(2).intern());
						} else {
							// A range with first greater than last adds nothing, and a value too
							// large for int throws NumberFormatException.
							Integer first = Integer.valueOf(pm.group(1));
							Integer last = Integer.valueOf(pm.group(2));
							// Each port in the range is mapped separately; "6000-6003" adds four
							// entries that all share the same interned name.
							for (Integer p=first; p <= last; p++)
							{
								if (namesByPort != null)
									namesByPort.put(p, m.group(2).intern());
							}
					}
				}
			} catch (NumberFormatException e) {
				throw new IOException("ProtocolName.parseLine: illegal port number in \"" + s + "\"");
			}
		}
		
		/**
		 * Get the name associated with a port number.
		 * 
		 * @param p    port number to convert
		 * @return     name associated with that port number; 
		 *             <code>null</code> if the port does not exist in the dictionary
		 */
		final String getName(int p)
		{
			if (namesByPort != null)
				return namesByPort.get(p);
			else
				return null;
		}
		
		/**
		 * Get the port number associated with a name.
		 * 
		 * @param s                     name to match
		 * @return                      port number associated with that name; 
		 * @throws UnknownNameException if the port does not exist in the dictionary
		 */
		int getNumber(String s)
			throws UnknownNameException
		{
			// This is a linear scan; when several ports share a name, any one of them may be
			// returned because HashMap order is unspecified.
			if (namesByPort != null)
			for (Map.Entry<Integer, String> me: namesByPort.entrySet())
				if (s.equalsIgnoreCase(me.getValue()))
					return me.getKey();
			
			throw new UnknownNameException("Dictionary", "get(String)", s);
		}
	}
}
