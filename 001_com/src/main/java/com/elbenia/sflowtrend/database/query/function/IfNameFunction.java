/*
 * Looks up the interface name for the agent interface held in a keyed sFlow field of the current
 * record. resolveValue reads the key through the ValueSource and asks the AgentInterface for its
 * ifName under the given aggregator spec. Every failure path yields an empty string instead of an
 * exception: a value that is not an AgentInterface, an unknown agent or an unknown ifIndex.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * A function that will resolve the ifName for an interface
 */
public class IfNameFunction extends AbstractKeyedFunction
	{
	/**
	 * Registry and XML name of this function; interfaceTag names its single argument in
	 * signatures.
	 */
	private static final String IF_NAME_TAG = "ifName";
	private static final String interfaceTag = "interface";

	/**
	 * Prototype constructor used only by the registry, leaving the key null.
	 */
	IfNameFunction()
		{
		super(null, interfaceTag);
		}

	public IfNameFunction(LocalisedString label, SFlowField key)
		{
		super(label, key, interfaceTag);
		}

	@Override
	protected AbstractKeyedFunction copyWith(LocalisedString label, SFlowField key)
		{
		return new IfNameFunction(label, key);
		}

	@Override
	public String getName2()
		{
		return IF_NAME_TAG;
		}

	@Override
	public Object resolveValue(AggregatorSpec spec, AgentInterfaceMap map,
			ValueSource predicate, Cursor sample) throws QueryUnknownFieldException
		{
		// The map and sample arguments are not used; the interface comes only from the predicate.
		Object o = predicate.readValue(key);
		if (o instanceof AgentInterface)
			try
				{
				return ((AgentInterface) o).getIfName(spec);
				}
			catch (UnknownAgentException e)
				{
				// An unknown agent or interface index gives an empty string so that one
				// unresolvable interface does not fail the whole query.
				return "";
				}
			catch (UnknownIfIndexException e)
				{
				return "";
				}
		else
			return "";
		}
	}
