/*
 * Checked exception for an agent address that is not recognised; it keeps the address for callers
 * and builds its message from the class name, the method name and the agent.
 */
package com.elbenia.sflowtrend.query;

public class UnknownAgentException
extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private com.elbenia.sflowtrend.address.NetworkAddress agent;
	
	public UnknownAgentException
		(
		String className,
		String method,
		com.elbenia.sflowtrend.address.NetworkAddress agent
		)
	{
		super(className + "." + method + ": agent = " + agent);
		
		this.agent = agent;
	}

	public final com.elbenia.sflowtrend.address.NetworkAddress getAgent()
	{
		return agent;
	}
	
	@Override
	public String toString()
	{
		return "UnknownAgentException: " + getMessage();
	}
}
