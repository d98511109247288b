/*
 * Extends the agent resolver with a choice of interface attribute. The factory methods take one
 * extra argument, the name of an InterfaceAttribute, and build an instance keyed either by a field
 * or by another resolver; a fixed agent address is refused. At evaluation, resolveValue fetches
 * the parameter value: an AgentInterface is rendered by buildResult, and anything else goes to
 * resolveAddress. The selector is folded into the hash and compared in equals, so instances that
 * differ only in attribute stay distinct.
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
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.List;

/**
 * Resolves an agent interface to the agent's name, as AgentResolver does, followed by '>' and the
 * interface named by its ifIndex, ifName or ifAlias. A plain agent address resolves as in
 * AgentResolver.
 */
public class ResolveAgentInterface extends AgentResolver {

	private static final String RESOLVE_AGENT_INTERFACE_NAME = "resolveAgentInterface";
	private static final String INTERFACE_RESOLUTION_KEY = "interfaceResolution";
	private static final int ARGUMENT_COUNT = 4;

	/**
	 * Null only in the prototype; the public constructors default it to ifIndex.
	 */
	private InterfaceAttribute selector;

	ResolveAgentInterface() {
		super(ADDRESS_KEY, ADDRESS_RESOLUTION_KEY, INTERFACE_RESOLUTION_KEY);
	}

	public ResolveAgentInterface(LocalisedString displayName, SFlowField key, HostIdentifierKind resolverType,
			InterfaceAttribute selector) {
		super(displayName, key, resolverType);
		this.selector = (selector != null) ? selector : InterfaceAttribute.ifIndex;
		// Mixes the selector into the superclass's hash value, so the hash agrees with equals,
		// which also compares the selector.
		hashValue ^= this.selector.hashCode();
	}

	public ResolveAgentInterface(LocalisedString displayName, BaseResolver expr, HostIdentifierKind resolverType,
			InterfaceAttribute selector) {
		super(displayName, expr, resolverType);
		this.selector = (selector != null) ? selector : InterfaceAttribute.ifIndex;
		hashValue ^= this.selector.hashCode();
	}

	@Override
	protected AgentResolver createFromField(LocalisedString displayName, SFlowField key,
			HostIdentifierKind resolverType, List<Object> args) throws IllegalParameterException {
		// Exactly one extra argument, the attribute name, is accepted; e.g. ["ifName"] selects
		// ifName, while no argument or two arguments are reported through throwArgCount.
		if (args.size() == 1) {
			return new ResolveAgentInterface(displayName, key, resolverType, parseResolution(args.get(0)));
		}
		throwArgCount("create");
		return null;
	}

	@Override
	protected AgentResolver createFromFunction(LocalisedString displayName, BaseResolver expr,
			HostIdentifierKind resolverType, List<Object> args) throws IllegalParameterException {
		if (args.size() == 1) {
			return new ResolveAgentInterface(displayName, expr, resolverType, parseResolution(args.get(0)));
		}
		throwArgCount("create");
		return null;
	}

	@Override
	protected AgentResolver createFromAddress(LocalisedString displayName, AbstractAddress agentAddress,
			HostIdentifierKind resolution, List<Object> args) throws IllegalParameterException {
		// A fixed agent address carries no interface, so this form is rejected.
		throwNotKey("create", agentAddress);
		return null;
	}

	/**
	 * The interface resolution is given by the name of an InterfaceAttribute.
	 */
	protected InterfaceAttribute parseResolution(Object arg) throws IllegalParameterException {
		try {
			// Only a string naming a constant is valid; valueOf is case-sensitive, so "ifname"
			// fails just as a non-string does, and both reach throwNotValid.
			if (arg instanceof String) {
				return InterfaceAttribute.valueOf((String) arg);
			}
		} catch (IllegalArgumentException ex) {
			// reported below
		}
		throwNotValid("create", arg, "InterfaceResolution");
		return null;
	}

	@Override
	protected int getArgumentCount() {
		return ARGUMENT_COUNT;
	}

	@Override
	protected StringBuilder appendResolutionTypeName(StringBuilder buffer) {
		super.appendResolutionTypeName(buffer);
		// Appends the selector as a quoted name, e.g. ..., "ifAlias"; the prototype has no
		// selector and adds nothing.
		return (selector != null) ? buffer.append(", \"").append(selector.name()).append('"') : buffer;
	}

	@Override
	public String getName2() {
		return RESOLVE_AGENT_INTERFACE_NAME;
	}

	/**
	 * The agent's resolved name, '>' and the interface's ifIndex, ifName or ifAlias. An interface
	 * unknown to the database, or without a name, is given by its ifIndex.
	 */
	protected String buildResult(AggregatorSpec context, AgentInterface agentInterface) {
		// The agent's resolved name comes first, so an agent resolving to router with ifName eth0
		// gives router>eth0, and with ifIndex selected gives router> followed by the index.
		StringBuilder b = new StringBuilder(String.valueOf(resolveAddress(agentInterface, context))).append('>');
		String name = null;
		try {
			switch (selector) {
			case ifName:
				name = agentInterface.getIfNameOrDefault(context);
				break;
			case ifAlias:
				name = agentInterface.getIfAliasOrDefault(context);
				break;
			default:
				break;
			}
		} catch (UnknownAgentException | UnknownIfIndexException e) {
			// falls back to the ifIndex
		}
		// an interface with neither name nor alias is given by its ifIndex too
		return name != null && !name.isEmpty() ? b.append(name).toString() : b.append(agentInterface.getIfIndex()).toString();
	}

	@Override
	public Object resolveValue(AggregatorSpec context, AgentInterfaceMap interfaceCache, ValueSource record,
			Cursor cursor) throws QueryUnknownFieldException {
		// fetchParamValue supplies the value the instance was built on, which is either a field or
		// a nested resolver.
		Object value = fetchParamValue(context, interfaceCache, record, cursor);
		if (value instanceof AgentInterface) {
			return buildResult(context, (AgentInterface) value);
		}
		return resolveAddress(value, context);
	}

	@Override
	public boolean equals(Object obj) {
		// Both the superclass state and the selector must match.
		return obj instanceof ResolveAgentInterface && super.equals(obj)
				&& selector == ((ResolveAgentInterface) obj).selector;
	}
}
