/*
 * Holds one agent's settings: the agent address, the address used for SNMP, the enabled and
 * snmpConfig flags, and SNMP parameters that are either inherited or the agent's own. Objects are
 * built by Jackson through the JsonCreator constructor or read from a Preferences node by the
 * protected constructor. saveSettings writes back the same keys that constructor reads, so the two
 * must change together. nodeFor picks the child node named after the agent address, and
 * removeSettings deletes that node.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.discovery.SnmpParams;

import java.net.UnknownHostException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AgentConfigInfo {

    /**
     * These protected keys name the JSON properties. agentAddress, enabled and useParentParams are
     * also used as preference keys, while the other three appear only in JSON.
     */
    protected static final String AGENT_ADDRESS_KEY = "agentAddress";
    protected static final String SNMP_ADDRESS_KEY = "snmpAddress";
    protected static final String ENABLED_KEY = "enabled";
    protected static final String SNMP_CONFIG_KEY = "snmpConfig";
    protected static final String SNMP_PARAMS_KEY = "snmpParams";
    protected static final String USE_PARENT_PARAMS_KEY = "useParentParams";

    private static final int STRING_BUILDER_CAPACITY = 0x100;
    /**
     * Preference-only keys: "address" stores snmpAddress, and "mib2only" stores the negation of
     * snmpConfig.
     */
    private static final String ADDRESS_KEY = "address";
    private static final String MIB2_ONLY_KEY = "mib2only";

    @JsonProperty(AGENT_ADDRESS_KEY)
    private NetworkAddress agentAddress;

    @JsonProperty(SNMP_ADDRESS_KEY)
    private NetworkAddress snmpAddress;

    @JsonProperty(SNMP_PARAMS_KEY)
    private SnmpParams snmpParams;

    /**
     * The initializer matters only for paths that skip it; the JsonCreator constructor always
     * assigns this field from its argument.
     */
    @JsonProperty(USE_PARENT_PARAMS_KEY)
    private boolean useParentParams = true;

    @JsonProperty(ENABLED_KEY)
    private boolean enabled;

    @JsonProperty(SNMP_CONFIG_KEY)
    private boolean snmpConfig;

    @JsonCreator
    public AgentConfigInfo(
            @JsonProperty(AGENT_ADDRESS_KEY) NetworkAddress agentAddress,
            @JsonProperty(SNMP_ADDRESS_KEY) NetworkAddress snmpAddress,
            @JsonProperty(USE_PARENT_PARAMS_KEY) boolean useParentParams,
            @JsonProperty(SNMP_PARAMS_KEY) SnmpParams snmpParams,
            @JsonProperty(ENABLED_KEY) boolean enabled,
            @JsonProperty(SNMP_CONFIG_KEY) boolean snmpConfig)
    {
        this.agentAddress = agentAddress;
        this.snmpAddress = snmpAddress;
        this.useParentParams = useParentParams;
        this.snmpParams = snmpParams;
        this.enabled = enabled;
        this.snmpConfig = snmpConfig;
    }

    /**
     * Requires at least one of the "agentAddress" or "address" preference keys, otherwise it
     * throws UnknownHostException. When useParentParams is false, the SNMP parameters come from
     * this node, with defaults as the fallback.
     */
    protected AgentConfigInfo(Preferences parent, SnmpParams defaults) throws UnknownHostException {

        String agentAddrText = parent.get(AgentConfigInfo.AGENT_ADDRESS_KEY, null);
        String addrText = parent.get(ADDRESS_KEY, agentAddrText);

        if (agentAddrText == null) {
            if (addrText == null) {
                throw new UnknownHostException("Cannot create AgentConfigInfo from address = " + null);
            }
            agentAddrText = addrText;
        }
        if (addrText == null) {
            addrText = agentAddrText;
        }
        agentAddress = NetworkAddress.parse3(agentAddrText);
        snmpAddress = NetworkAddress.parse3(addrText);
        // A missing "mib2only" key reads as true, so snmpConfig defaults to false. enabled also
        // defaults to false.
        snmpConfig = !parent.getBoolean(MIB2_ONLY_KEY, true);
        enabled = parent.getBoolean(ENABLED_KEY, false);
        useParentParams = parent.getBoolean(USE_PARENT_PARAMS_KEY, true);
        // When inheriting, the field refers to the given defaults object itself rather than to a
        // copy read from this node.
        snmpParams = useParentParams ? defaults : new SnmpParams(parent, defaults);
    }

    /**
     * The child node is keyed by the agent address text, so saving and removing the same agent hit
     * the same node.
     */
    protected Preferences nodeFor(Preferences parent) {
        return parent.node(agentAddress.toString());
    }

    public final NetworkAddress getAgentAddress() {
        return agentAddress;
    }

    public final NetworkAddress getSnmpAddress() {
        return snmpAddress;
    }

    public final SnmpParams getSnmpParams() {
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

    public void removeSettings(Preferences parent) throws BackingStoreException
    {
        nodeFor(parent).removeNode();
    }

    /**
     * Writes the keys that the Preferences constructor reads, inverting snmpConfig into mib2only.
     * When inheriting, it drops any parameters this node saved earlier. A failed removal is only
     * reported, and the keys already written stay.
     */
    protected void saveSettings(Preferences node) {
        node.put(ADDRESS_KEY, snmpAddress.toString());
        node.put(AGENT_ADDRESS_KEY, agentAddress.toString());
        node.putBoolean(ENABLED_KEY, enabled);
        node.putBoolean(MIB2_ONLY_KEY, !snmpConfig);
        node.putBoolean(USE_PARENT_PARAMS_KEY, useParentParams);
        if (useParentParams) {
            try {
                snmpParams.removeSavedNode(node);
            } catch (BackingStoreException ex) {
                Debugger.reportInternalError("AgentConfigInfo.saveSettings()", ex);
            }
        } else {
            snmpParams.save(node);
        }
    }

    /**
     * Appends a multi-line dump and returns the same builder so calls can chain. snmpParams is
     * printed through its own toString.
     */
    public StringBuilder appendTo(StringBuilder target) {

        target
            .append("AgentConfigInfo {\n")
            .append("    agentAddress = ").append(agentAddress).append("\n")
            .append("    snmpAddress = ").append(snmpAddress).append("\n")
            .append("    useParentParams = ").append(useParentParams).append("\n  ")
            .append(snmpParams)
            .append("\n    enabled = ").append(enabled)
            .append("\n    snmpConfig = ").append(snmpConfig)
            .append("}");

        return target;
    }

    @Override
    public String toString() {
        // 0x100 (256) is only the starting capacity; the builder grows if the text is longer.
        return appendTo(new StringBuilder(STRING_BUILDER_CAPACITY)).toString();
    }
}
