package com.elbenia.sflowtrend.pcap;

/**
 * Generic exception thrown when reading pcap samples from a pcap file.
 */
public class PcapException extends Exception
{
	/**
	 * The serialization version identifier.
	 */
	public static final long serialVersionUID = 24362463l;
	
	/**
	 * Creates a new PcapException with the given description.
	 * @param message the description of the exception
	 */
	public PcapException(String message)
	{
		super(message);
	}
	
	
	/**
	 * Returns the exception as a string.
	 */
	@Override
	public String toString()
	{
		// The message is a resource key such as "exception.notpcap", not text meant for display.
		return "Pcap read error: " + getMessage();
	}
}
