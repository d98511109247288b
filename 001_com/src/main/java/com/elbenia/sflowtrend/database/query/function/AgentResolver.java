/*
 * Turns an agent identity into a display string for a query column. An instance holds one of three
 * argument forms: a fixed address, a record field, or another resolver whose result is fed in. It
 * may instead be a prototype with no argument, which create and withArgs use to build configured
 * instances from parsed parameters. At evaluation, fetchParamValue obtains the raw agent value for
 * the current record and resolveAddress maps it to text according to the HostIdentifierKind.
 * Equality covers mode, resolution and argument, and the hash is fixed when each constructor
 * finishes.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Function used by the UI to convert an agent address into some other identifier
 *
 */
public class AgentResolver extends BaseResolver {

	private static final String RESOLVE_AGENT_NAME = "resolveAgent";
	
	/**
	 * Records which constructor built the instance, and so which one of address, field or
	 * innerResolver is set; the other two stay null. A prototype has none of them and no
	 * resolution type.
	 */
	private enum ResolutionMode {
		prototype,
		address,
		field,
		function
	}
	
	protected static final String ADDRESS_KEY = "address";
	protected static final String ADDRESS_RESOLUTION_KEY = "addressResolution";

	/**
	 * Full argument count seen by withArgs: header text key, agent source and resolution name.
	 * create takes one fewer because the header arrives already built.
	 */
	private static final int ARGUMENT_COUNT = 3;

	private HostIdentifierKind resolutionType;
	private ResolutionMode mode;
	
	private AbstractAddress address;
	private SFlowField field;
	private BaseResolver innerResolver;
	/**
	 * Cached by computeHash at the end of every constructor, after the argument fields are
	 * assigned. Header text plays no part in it or in equals.
	 */
	protected int hashValue;
	
	AgentResolver() {
		this(ADDRESS_KEY, ADDRESS_RESOLUTION_KEY);
	}
	
	/**
	 * Builds the prototype; with no argument fields set, its hash comes from the function name
	 * alone.
	 */
	protected AgentResolver(String... paramKeys) {
		super(null, false, paramKeys);
		mode = ResolutionMode.prototype;
		computeHash();
	}
	
	public AgentResolver(LocalisedString headerText, AbstractAddress agentAddress, HostIdentifierKind resolution) {
		super(headerText, false, ADDRESS_KEY, ADDRESS_RESOLUTION_KEY);
		mode = ResolutionMode.address;
		address = agentAddress;
		// A null resolution falls back to agentAddress, so resolutionType is set in every mode
		// except prototype.
		resolutionType = (resolution != null) ? resolution : HostIdentifierKind.agentAddress;
		computeHash();
	}
	
	/**
	 * Accepts only an empty remainder list, which create passes as the tail after its two
	 * parameters; anything else goes to throwArgCount. A subclass that overrides this receives any
	 * parameters past the second.
	 */
	protected AgentResolver createFromAddress(LocalisedString headerText, AbstractAddress agentAddress,
			HostIdentifierKind resolution, List<Object> params) throws IllegalParameterException {
		if (params.isEmpty()) {
			return new AgentResolver(headerText, agentAddress, resolution);
		} else {
			throwArgCount("create");
			return null;
		}		
	}
	
	public AgentResolver(LocalisedString headerText, SFlowField agentField, HostIdentifierKind resolution) {
		super(headerText, false, ADDRESS_KEY, ADDRESS_RESOLUTION_KEY);
		mode = ResolutionMode.field;
		field = agentField;
		resolutionType = (resolution != null) ? resolution : HostIdentifierKind.agentAddress;
		computeHash();
	}
	
	protected AgentResolver createFromField(LocalisedString headerText, SFlowField agentField,
			HostIdentifierKind resolution, List<Object> params) throws IllegalParameterException {
		if (params.isEmpty()) {
			return new AgentResolver(headerText, agentField, resolution);
		} else {
			throwArgCount("create");
			return null;
		}		
	}
	
	public AgentResolver(LocalisedString headerText, BaseResolver agentFunction, HostIdentifierKind resolution) {
		super(headerText, false, ADDRESS_KEY, ADDRESS_RESOLUTION_KEY);
		mode = ResolutionMode.function;
		innerResolver = agentFunction;
		resolutionType = (resolution != null) ? resolution : HostIdentifierKind.agentAddress;
		computeHash();
	}
	
	protected AgentResolver createFromFunction(LocalisedString headerText, BaseResolver agentFunction,
			HostIdentifierKind resolution, List<Object> params) throws IllegalParameterException {
		if (params.isEmpty()) {
			return new AgentResolver(headerText, agentFunction, resolution);
		} else {
			throwArgCount("create");
			return null;
		}		
	}

	/**
	 * XORs the name hash with each non-null argument hash. Absent parts contribute 0, so a
	 * prototype hashes to the name alone.
	 */
	private void computeHash() {
		hashValue = getName2().hashCode() ^
				(resolutionType != null ? resolutionType.hashCode() : 0) ^
				(address != null ? address.hashCode() : 0) ^
				(field != null ? field.hashCode() : 0) ^
				(innerResolver != null ? innerResolver.hashCode() : 0);
	}
	
	@Override
	public AbstractFunction create(LocalisedString headerText, List<Object> params)
			throws IllegalParameterException {
		HostIdentifierKind resolutionType = null;
		if (params.size() == getArgumentCount() - 1) {
			Object resolutionParam = params.get(1);
			try {
				if (resolutionParam instanceof String) {
					resolutionType = HostIdentifierKind.valueOf((String) resolutionParam);
				} else {
					throwNotValid("create", resolutionParam, "AgentResolution");
				}
			} catch (IllegalArgumentException e) {
				throwNotValid("create", resolutionParam, "AgentResolution");
			}
		} else {
			throwArgCount("create");
			return null;
		}
		
		// The agent source's type picks the mode: a String is parsed as an address, an SFlowField
		// selects field mode, and a BaseResolver is nested as innerResolver. Any other type, or a
		// String that fails to parse, goes to throwNotKeyOrAddress.
		Object firstParam = params.get(0);
		if (firstParam instanceof String) {
			try {
				// subList(2, size) is empty here, since create only gets this far with two
				// parameters.
				return createFromAddress(headerText, AbstractAddress.fromString((String) firstParam), resolutionType,
						params.subList(2, params.size()));
			} catch (IllegalAddressException e) {
				throwNotKeyOrAddress("create", firstParam);
			}
		} else if (firstParam instanceof SFlowField) {
			return createFromField(headerText, (SFlowField) firstParam, resolutionType,
					params.subList(2, params.size()));
		} else if (firstParam instanceof BaseResolver) {
			return createFromFunction(headerText, (BaseResolver) firstParam, resolutionType,
					params.subList(2, params.size()));
		} else {
			throwNotKeyOrAddress("create", firstParam);
		}
		
		return null;
	}

	@Override
	public AbstractFunction withArgs(List<Object> params) throws IllegalParameterException {
		if (params.size() != getArgumentCount() || ! (params.get(0) instanceof String)) {
			return create(null, params);
		}

		LocalisedString headerText = new LocalisedString(ServerResource.class, (String) params.get(0));
		return create(headerText, params.subList(1, params.size()));
	}
	
	protected StringBuilder appendResolutionTypeName(StringBuilder buffer) {
		return buffer.append(", \"").append(resolutionType.name()).append('"');
	}

	@Override
	public String getLabel(Locale locale) {
		if (mode == ResolutionMode.prototype) {
			return describeSignature();
		}

		StringBuilder buffer = new StringBuilder(getName2());
		buffer.append('(');
		
		appendLabel(locale, buffer);

		switch (mode) {
		case address:
			buffer.append('"').append(address.toString()).append('"');
			break;
			
		case field:
			buffer.append(field.getLabel(locale));
			break;
			
		case function:
			buffer.append(innerResolver.getLabel(locale));
			break;

		default:
			Debugger.reportInternalErrorText("ResolveAgent.getExternalName", "Unexpected param type: " + mode);
			break;
		}
		
		appendResolutionTypeName(buffer).append(")");
		
		return buffer.toString();
	}

	/**
	 * Reports the record fields evaluation needs: none for a fixed address or a prototype, the one
	 * field in field mode, and whatever the nested resolver needs in function mode.
	 */
	@Override
	public Set<SFlowField> getKeys() {
		switch (mode) {
		case address:
		case prototype:
			return EnumSet.noneOf(SFlowField.class);
			
		case field:
			return EnumSet.of(field);
			
		case function:
			return innerResolver.getKeys();
			
		default:
			Debugger.reportInternalErrorText("ResolveAgent.getDependentKeyFields", "Unexpected param type: " + mode);
			return null;
		}
	}

	@Override
	public String getName2() {
		return RESOLVE_AGENT_NAME;
	}

	protected int getArgumentCount() {
		return ARGUMENT_COUNT;
	}

	/**
	 * Produces the raw agent value: the stored address, the field read from the current record, or
	 * the nested resolver's result for the same record. A prototype falls to the default branch,
	 * reports an internal error and yields null.
	 */
	protected Object fetchParamValue(AggregatorSpec context, AgentInterfaceMap interfaceCache, ValueSource record, Cursor cursor)
			throws QueryUnknownFieldException {
		switch (mode) {
		case address:
			return address;

		case field:
			return record.readValue(field);

		case function:
			return innerResolver.resolveValue(context, interfaceCache, record, cursor);
			
		default:
			Debugger.reportInternalErrorText("ResolveAgent.getParamValue", "Unexpected param type: " + mode);
			return null;
		}
	}
	
	/**
	 * Accepts a NetworkAddress, or an AgentInterface whose address is used; any other value, null
	 * included, gives null. Each named kind falls back to the agent address text when its lookup
	 * finds nothing or an empty string.
	 */
	protected String resolveAddress(Object agentId, AggregatorSpec context) {
		// Take the agent from a network address or agent interface.
		NetworkAddress agent = null;
		if (agentId instanceof NetworkAddress) {
			agent = (NetworkAddress) agentId;
		} else if (agentId instanceof AgentInterface) {
			agent = ((AgentInterface) agentId).getAddress();
		}

		// Now map to display name.
		if (agent != null) {
			switch (resolutionType) {
			case agentAddress:
				return agent.toString();
				
			case dnsName:
				// dnsName uses the address's getPrefix value.
				String hostName = agent.getPrefix();
				return (hostName != null && !hostName.isEmpty()) ? hostName : agent.toString();
				
			case snmpAddress:
				// snmpAddress asks the aggregator context for the agent's SNMP address.
				NetworkAddress snmpAddress = context.findSnmpAddress(agent);
				return (snmpAddress != null) ? snmpAddress.toString() : agent.toString();
				
			case sysName:
				// sysName uses the context's label for the agent.
				String agentName = context.getAgentLabel(agent);
				return (agentName != null && !agentName.isEmpty()) ? agentName : agent.toString();				
				
			default:
				Debugger.reportInternalErrorText("ResolveAgent.resolveAgent",
						"Unexpected address resolution type: " + resolutionType);
				return null;
			}
		} else {
			return null;					
		}
	}
	
	@Override
	public Object resolveValue(AggregatorSpec context, AgentInterfaceMap interfaceCache, ValueSource record, Cursor cursor)
			throws QueryUnknownFieldException {
		return resolveAddress(fetchParamValue(context, interfaceCache, record, cursor), context);
	}
	
	@Override
	public AbstractAddress getKey() {
		// Only a nested resolver passes its key and field through. An address or field argument is
		// not reported here, even though getKeys does report the field.
		return mode == ResolutionMode.function ? innerResolver.getKey() : null;
	}
	
	@Override
	public SFlowField getField() {
		return mode == ResolutionMode.function ? innerResolver.getField() : null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AgentResolver) {
			AgentResolver other = (AgentResolver) obj;
			// SFlowField is an enum (it fills an EnumSet), so identity comparison is enough for
			// field. Any subclass instance also passes the instanceof test.
			return resolutionType == other.resolutionType &&
					mode == other.mode &&
					equalsNullSafe(this.address, other.address) &&
					field == other.field &&
					equalsNullSafe(this.innerResolver, other.innerResolver);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return hashValue;
	}

}
