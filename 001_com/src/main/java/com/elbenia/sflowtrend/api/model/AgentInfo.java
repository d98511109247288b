/*
 * Extends the agent configuration with discovered names (DNS name and system name), WAP and switch
 * flags, a previous agent address, a runtime AgentState and DataSources. Jackson builds it from
 * JSON through the annotated constructor; the other constructor builds it from a Preferences node
 * after the superclass has read its own part. saveSettings writes the two names and two flags next
 * to what the superclass saves. oldAgentAddress, state and datasources travel only in JSON:
 * saveSettings here writes none of them, and the Preferences constructor leaves them null.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.discovery.SnmpParams;
import com.elbenia.sflowtrend.query.DataSources;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

public class AgentInfo extends AgentConfigInfo {
	
	/* JSON keys */
	private static final String oldAgentAddressKey = "oldAgentAddress";
	private static final String dnsNameKey = "dnsName";
	private static final String sysNameKey = "sysName";
	private static final String isWapKey = "isWap";
	private static final String isSwitchKey = "isSwitch";
	private static final String stateKey = "state";
	private static final String datasrcsKey = "datasrcs";
	
	/* Preferences keys */
	private static final String legacyHostnameKey = "hostname";
	/**
	 * The Preferences keys for the names differ from the JSON keys: the DNS name is stored under
	 * hostname and the system name under lower-case sysname. Renaming either key stops settings
	 * that were already saved from being read back.
	 */
	private static final String legacySysNameKey = "sysname";
	private static final String isWapPrefsKey = "isWap";
	private static final String isSwitchPrefsKey = "isSwitch";
	
	@JsonProperty(dnsNameKey)
	private String dnsName;
	@JsonProperty(sysNameKey)
	private String sysName;
	/**
	 * Both constructors overwrite these defaults. The Preferences constructor falls back to the
	 * same values, false and true, when a key is absent.
	 */
	@JsonProperty(isWapKey)
	private boolean isWap = false;
	@JsonProperty(isSwitchKey)
	private boolean isSwitch = true;
	@JsonProperty(oldAgentAddressKey)
	private NetworkAddress oldAgentAddress = null; 
	@JsonProperty(stateKey)
	private AgentState state;
	@JsonProperty(datasrcsKey)
	private DataSources datasources;
	
	/**
	 * Jackson maps each JSON key to its parameter, and the six inherited values go to the
	 * superclass. A missing key arrives as null or false, so JSON without isSwitch gives false
	 * here even though the field default is true.
	 */
	@JsonCreator
	public AgentInfo(@JsonProperty(AGENT_ADDRESS_KEY) NetworkAddress agentAddress,
					 @JsonProperty(SNMP_ADDRESS_KEY) NetworkAddress snmpAddress,
					 @JsonProperty(dnsNameKey) String dnsName, @JsonProperty(sysNameKey) String sysName,
					 @JsonProperty(USE_PARENT_PARAMS_KEY) boolean useParentParams, @JsonProperty(SNMP_PARAMS_KEY) SnmpParams snmpParams,
					 @JsonProperty(ENABLED_KEY) boolean enabled, @JsonProperty(SNMP_CONFIG_KEY) boolean snmpConfig,
					 @JsonProperty(isWapKey) boolean isWap, @JsonProperty(isSwitchKey) boolean isSwitch,
					 @JsonProperty(oldAgentAddressKey) NetworkAddress oldAgentAddress,
					 @JsonProperty(stateKey) AgentState state, @JsonProperty(datasrcsKey) DataSources datasrcs) {
		super(agentAddress, snmpAddress, useParentParams, snmpParams, enabled, snmpConfig);
		this.dnsName = dnsName;
		this.sysName = sysName;
		this.isWap = isWap;
		this.isSwitch = isSwitch;
		
		this.oldAgentAddress = oldAgentAddress;
		this.state = state;
		this.datasources = datasrcs;
	}

    /**
     * Reads the names and flags after the superclass has read its part. state and datasources are
     * not assigned, so they stay null, and oldAgentAddress is set to null.
     */
    public AgentInfo(Preferences prefs, SnmpParams snmpParams)
		throws UnknownHostException {
		super(prefs, snmpParams);
		this.dnsName = prefs.get(legacyHostnameKey, null);
		this.sysName = prefs.get(legacySysNameKey, null);
		this.isWap = prefs.getBoolean(isWapPrefsKey, false);
		this.isSwitch = prefs.getBoolean(isSwitchPrefsKey, true);
		
		this.oldAgentAddress = null;
	}

	public final String getDnsName() { return dnsName; }

	public final String getSysName() { return sysName; }

	public final boolean isWap() { return isWap; }
	
	public final boolean isSwitch() { return isSwitch; }

	public final NetworkAddress getOldAgentAddress() { return oldAgentAddress; }

	public final AgentState getState() { return state; }
	
	public final DataSources getDatasources() { return datasources; }

	@Override
	public void saveSettings(Preferences prefs) {
		// Everything, including what the superclass saves, goes into the node returned by nodeFor
		// and not into prefs itself.
		Preferences configPrefs = nodeFor(prefs);
		super.saveSettings(configPrefs);
		// A name equal to the SNMP address text is removed rather than stored, so reading it back
		// through prefs.get yields the null default. Example: a sysName equal to
		// getSnmpAddress().toString() leaves no sysname key. getSnmpAddress() must be non-null
		// here.
		String dottedAddress = getSnmpAddress().toString();
		if (dnsName == null || dnsName.equals(dottedAddress)) {
			configPrefs.remove(legacyHostnameKey);
		}
		else {
			configPrefs.put(legacyHostnameKey, dnsName);
		}
		if (sysName == null || sysName.equals(dottedAddress)) {
			configPrefs.remove(legacySysNameKey);
		}
		else {
			configPrefs.put(legacySysNameKey, sysName);
		}
		configPrefs.putBoolean(isWapPrefsKey, isWap);
		configPrefs.putBoolean(isSwitchPrefsKey, isSwitch);
	}

	@Override
	public StringBuilder appendTo(StringBuilder sb) {
		// Builds an indented, multi-line dump. The SNMP parameters line uses their own toString,
		// and datasources prints as (null) when absent.
		sb.append("AgentInfo {\n")
			.append("    agentAddress = ").append(getAgentAddress()).append('\n')
			.append("    snmpAddress = ").append(getSnmpAddress()).append('\n')
			.append("    dnsName = ").append(dnsName).append('\n')
			.append("    sysName = ").append(sysName).append('\n')
			.append("    useParentParams = ").append(isUseParentParams()).append('\n')
			.append("  ").append(getSnmpParams()).append('\n')
			.append("    enabled = ").append(isEnabled()).append('\n')
			.append("    snmpConfig = ").append(isSnmpConfig()).append('\n')
			.append("    isWap = ").append(isWap).append('\n')
			.append("    isSwitch= ").append(isSwitch).append('\n')
			.append("    oldAgentAddress = ").append(oldAgentAddress).append('\n')
			.append("    state = ").append(state).append('\n')
			.append("    datasources = ");
		if (datasources != null) {
			sb.append(datasources.toString());
		}
		else {
			sb.append("(null)");
		}
		sb.append("}");

		return sb;
	}
}
