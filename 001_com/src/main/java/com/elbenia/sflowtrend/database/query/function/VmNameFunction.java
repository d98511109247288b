/*
 * Resolves the virtual machine display name for the agent interface held in a keyed sFlow field.
 * evaluate reads the key through the ValueSource and calls getDisplayName on the AgentInterface
 * with the aggregator spec and a false flag; resolveValue ignores the map and sample and delegates
 * to it. A value that is not an AgentInterface, an unknown agent or an unknown ifIndex all yield
 * an empty string rather than an exception.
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
 * Provide the display name of a Virtual Machine.
 */
public class VmNameFunction extends AbstractKeyedFunction
	implements ValueFunction
	{
	/**
	 * Registry and XML name of this function; interfaceTag names its single argument.
	 */
	private static final String VM_NAME_TAG = "vmName";
	private static final String interfaceTag = "interface";
	
	/**
	 * Prototype constructor used only by the registry, leaving the key null.
	 */
	VmNameFunction()
		{
		super(null, interfaceTag);
		}
	
	public VmNameFunction(LocalisedString label, SFlowField key)
		{
		super(label, key, interfaceTag);
		}
	
	@Override
	protected AbstractKeyedFunction copyWith(LocalisedString label, SFlowField field)
		{
		return new VmNameFunction(label, field);
		}

	@Override
	public String getName2()
		{
		return VM_NAME_TAG;
		}

	@Override
	public Object evaluate(AggregatorSpec spec, ValueSource predicate)
			throws QueryUnknownFieldException
		{
		// The value comes only from the predicate, so the interface map plays no part.
		Object o = predicate.readValue(key);
		if (o instanceof AgentInterface)
			try
				{
				return ((AgentInterface) o).getDisplayName(spec, false);
				}
			catch (UnknownAgentException e)
				{
				// Unknown agents and interface indexes map to an empty string so one unresolvable
				// interface does not fail the query.
				return "";
				}
			catch (UnknownIfIndexException e)
				{
				return "";
				}
		else
			return "";
		}

	@Override
	public Object resolveValue(AggregatorSpec spec, AgentInterfaceMap map,
			ValueSource predicate, Cursor sample)
					throws QueryUnknownFieldException
		{
		return evaluate(spec, predicate);
		}

	@Override
	public boolean isDynamic()
		{
		// Reports the name as dynamic, meaning it is computed when asked for rather than read from
		// stored data.
		return true;
		}
	}
