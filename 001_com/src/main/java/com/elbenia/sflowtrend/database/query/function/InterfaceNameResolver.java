/*
 * Produces an interface's ifAlias, or the default chosen by getIfAliasOrDefault, for the interface
 * read from the configured key field of each record. The no-argument constructor builds the
 * unconfigured template.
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
 * Function for getting an interface's ifAlias or virtual machine name.
 * 
 */
public class InterfaceNameResolver extends AbstractKeyedFunction {

	private static final String IF_ALIAS_OR_VM_NAME = "ifAliasOrVMName";
	private static final String INTERFACE_KEY = "interface";

	InterfaceNameResolver() {
		super(null, INTERFACE_KEY);
	}
	
	public InterfaceNameResolver(LocalisedString headerText, SFlowField interfaceField) {
		super(headerText, interfaceField, INTERFACE_KEY);
	}

	/**
	 * Rebuilds with a new header and field; this class carries no other state to copy.
	 */
	@Override
	protected AbstractKeyedFunction copyWith(LocalisedString newHeader, SFlowField field) {
		return new InterfaceNameResolver(newHeader, field);
	}

	@Override
	public String getName2() {
		return IF_ALIAS_OR_VM_NAME;
	}

	@Override
	public Object resolveValue(AggregatorSpec context, AgentInterfaceMap interfaceCache, ValueSource record, Cursor cursor)
			throws QueryUnknownFieldException {
		// Reads the key field set at construction. A value that is not an AgentInterface, or an
		// interface whose agent or ifIndex is unknown to the context, yields an empty string
		// rather than an error.
		Object interfaceId = record.readValue(key);
		if (interfaceId instanceof AgentInterface) {
			try {
				return ((AgentInterface) interfaceId).getIfAliasOrDefault(context);
			} catch (UnknownAgentException e) {
				return "";
			} catch (UnknownIfIndexException e) {
				return "";
			}
		}
		
		return "";
	}

}
