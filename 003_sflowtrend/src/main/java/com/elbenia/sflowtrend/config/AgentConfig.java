/*
 * Holds one sFlow agent's settings, built either from JSON through the annotated constructor or
 * from a Preferences node through the protected constructor, and written back by saveSettings. The
 * agent address names the agent's child node via agentNode, and removeSettings deletes that node.
 * SNMP parameters are either the parent's shared Config object or the agent's own Config, chosen
 * by useParentParams. saveSettings then either removes or writes the agent's own parameters to
 * match that choice.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.snmp.Config;

import java.net.UnknownHostException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Configuration for an sFlow Agent.
 */
public class AgentConfig {
	protected static final String AGENT_ADDRESS_KEY = "agentAddress";
	protected static final String SNMP_ADDRESS_KEY = "snmpAddress";
	protected static final String ENABLED_KEY = "enabled";
	protected static final String SNMP_CONFIG_KEY = "snmpConfig";
	protected static final String SNMP_PARAMS_KEY = "snmpParams";
	protected static final String USE_PARENT_PARAMS_KEY = "useParentParams";

	private static final int BUFFER_SIZE = 256; // StringBuilder capacity, larger than the default

	/**
	 * Preferences key for the SNMP address; JSON uses snmpAddress for the same field instead.
	 */
	private static final String ADDRESS_KEY = "address";
	/**
	 * These keys hold the same strings as the protected keys above: saveSettings writes with these
	 * while the Preferences constructor reads with either set, so each pair must stay equal.
	 */
	private static final String AGENT_ADDRESS_ALT_KEY = "agentAddress";
	private static final String USE_PARENT_PARAMS_ALT_KEY = "useParentParams";
	private static final String ENABLED_ALT_KEY = "enabled";
	/**
	 * Stored in preferences as the inverse of snmpConfig.
	 */
	private static final String MIB2ONLY_KEY = "mib2only";

	@JsonProperty(AGENT_ADDRESS_KEY) private NetworkAddress agentAddress;
	@JsonProperty(SNMP_ADDRESS_KEY)  private NetworkAddress snmpAddress;
	@JsonProperty(SNMP_PARAMS_KEY)   private Config snmpParams;
	@JsonProperty(USE_PARENT_PARAMS_KEY) private boolean useParentParams = true;
	@JsonProperty(ENABLED_KEY)       private boolean enabled;
	@JsonProperty(SNMP_CONFIG_KEY)   private boolean snmpConfig;

	@JsonCreator
	public AgentConfig(@JsonProperty(AGENT_ADDRESS_KEY)NetworkAddress agentAddress, @JsonProperty(SNMP_ADDRESS_KEY)NetworkAddress snmpAddress,
						 @JsonProperty(USE_PARENT_PARAMS_KEY)boolean useParentParams, @JsonProperty(SNMP_PARAMS_KEY)Config snmpParams,
						 @JsonProperty(ENABLED_KEY)boolean enabled, @JsonProperty(SNMP_CONFIG_KEY)boolean snmpConfig) {
		this.agentAddress = agentAddress;
		this.snmpAddress = snmpAddress;
		this.useParentParams = useParentParams;
		this.snmpParams = snmpParams;
		this.enabled = enabled;
		this.snmpConfig = snmpConfig;
	}

	protected AgentConfig(Preferences prefs, Config parentParamSet) throws UnknownHostException {
		String addressText = prefs.get(AGENT_ADDRESS_KEY, null);
        // The SNMP address defaults to the agent address. When only the address key exists, the
        // agent address takes that value below, so a node holding just one of the two keys gives
        // both fields the same address. If neither key is present, an UnknownHostException is
        // thrown.
        String snmpText = prefs.get(ADDRESS_KEY, addressText);

        if (addressText == null) {
            if (snmpText == null)
				throw new UnknownHostException("Cannot create AgentConfigInfo from address = " + addressText);
            else
                addressText = snmpText;
        } else {
            if (snmpText == null)
                snmpText = addressText;
        }
		agentAddress = NetworkAddress.parse3(addressText);
		snmpAddress = NetworkAddress.parse3(snmpText);
		// With mib2only absent, the default true gives snmpConfig false; only a stored false turns
		// it on.
		snmpConfig = !prefs.getBoolean(MIB2ONLY_KEY, true);

		enabled = prefs.getBoolean(ENABLED_KEY, false);
		// A missing key means the parent's parameters are used.
		useParentParams = prefs.getBoolean(USE_PARENT_PARAMS_ALT_KEY, true);

		// When parent parameters are used, the field refers to the same Config object as
		// parentParamSet, so later changes to that object show through here.
		snmpParams = (useParentParams ? parentParamSet : new Config(prefs, parentParamSet));
	}

    /**
     * The child node is named by the agent address text, so a different address finds a different
     * node.
     */
    protected Preferences agentNode(Preferences prefs) {
        return prefs.node(agentAddress.toString());
    }

	public final NetworkAddress getAgentAddress() {
		return agentAddress;
	}

	public final NetworkAddress getSnmpAddress() {
		return snmpAddress;
	}

	public final Config getSnmpParams() {
		return snmpParams;
	}

	public final boolean isUseParentParams() {
		return useParentParams;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isSnmpConfig() {
		return snmpConfig;
	}

	/**
	 * Removes this agent configuration.
	 * @param prefs the preferences node in which the agent address nodes are stored.
	 */
	public void removeSettings(Preferences prefs) throws BackingStoreException {
        // removeNode deletes the agent's node together with all of its descendants.
        agentNode(prefs).removeNode();
	}

	protected void saveSettings(Preferences prefs) {
		// Writes into prefs itself, not into agentNode(prefs); the caller chooses which node
		// receives the keys.
		prefs.put(ADDRESS_KEY, snmpAddress.toString());
        prefs.put(AGENT_ADDRESS_ALT_KEY, agentAddress.toString());
		prefs.putBoolean(ENABLED_ALT_KEY, enabled);
		// Inverse storage: snmpConfig true is saved as mib2only false.
		prefs.putBoolean(MIB2ONLY_KEY, !snmpConfig);

		prefs.putBoolean(USE_PARENT_PARAMS_ALT_KEY, useParentParams);
		// Shared parameters are not copied here; any parameters an earlier save wrote for this
		// agent are removed. A failure to remove them is reported through Debugger, and the keys
		// already written stay in place.
		if (useParentParams) {
			try {
				snmpParams.removeSavedNode(prefs);
			} catch (BackingStoreException ex) {
				Debugger.reportInternalError("AgentConfigInfo.saveSettings()", ex);
			}
		} else {
			snmpParams.save(prefs);
		}
	}

	/**
	 * Appends a multi-line description and returns the same builder so calls can be chained;
	 * snmpParams is rendered through its own toString.
	 */
	public StringBuilder appendTo(StringBuilder result) {
		result.append("AgentConfigInfo {\n")
			.append("    agentAddress = ").append(agentAddress)
			.append("\n    snmpAddress = ").append(snmpAddress)
			.append("\n    useParentParams = ").append(useParentParams)
			.append("\n  ").append(snmpParams)
			.append("\n    enabled = ").append(enabled)
			.append("\n    snmpConfig = ").append(snmpConfig).append("}");

		return result;
	}

	/**
	 * {@inheritDoc}.
	 *
	 * @return a formatted description of the configuration settings associated with the agent.
	 */
	@Override
	public String toString() {
		return appendTo(new StringBuilder(BUFFER_SIZE)).toString();
	}
 }
