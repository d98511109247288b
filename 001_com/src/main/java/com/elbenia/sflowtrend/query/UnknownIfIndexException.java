package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Thrown when an interface index is not known for an agent. It keeps the agent and the index so
 * callers can read them back.
 */
public class UnknownIfIndexException
extends Exception
{
	private static final long serialVersionUID = 1L;

	private NetworkAddress agent;
	private long ifIndex;

	public UnknownIfIndexException
		(
		String className,
		String method,
		NetworkAddress agent,
		long ifIndex
		)
	{
		// The message has the form "Class.method: agent = <address>, ifIndex = <n>".
		super(className + "." + method + ": agent = " + agent + ", ifIndex = " + ifIndex);

		// The agent and index are kept so handlers can use them without parsing the message.
		this.agent = agent;
		this.ifIndex = ifIndex;
	}

	public final NetworkAddress getAgent()
	{
		return agent;
	}

	public final long getIfIndex()
	{
		return ifIndex;
	}

	@Override
	public String toString()
	{
		// Prints this class's simple name rather than the package-qualified name Throwable would
		// show.
		return "UnknownIfIndexException: " + getMessage();
	}
}
