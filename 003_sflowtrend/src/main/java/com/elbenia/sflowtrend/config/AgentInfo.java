/*
 * Describes one agent as the API sees it: the base agent settings from AgentConfig plus names, two
 * device-type flags, a previous address, status and data sources. Jackson builds it from JSON
 * through the annotated constructor, and the second constructor builds it from a java.util.prefs
 * node; saveSettings writes back the part that constructor reads. Only dnsName, sysName, isWap and
 * isSwitch go through preferences; oldAgentAddress, state and datasources exist only in the JSON
 * form.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.DataSources;
import com.elbenia.sflowtrend.snmp.Config;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

public class AgentInfo extends AgentConfig {
    
    private static final String OLD_AGENT_ADDRESS_KEY = "oldAgentAddress";
    private static final String DNS_NAME_KEY = "dnsName";
    private static final String SYS_NAME_KEY = "sysName";
    private static final String IS_WAP_KEY = "isWap";
    private static final String IS_SWITCH_KEY = "isSwitch";
    private static final String STATE_KEY = "state";
    private static final String DATASRCS_KEY = "datasrcs";
    
    /**
     * These preference keys are separate from the JSON keys above: isWap and isSwitch share their
     * text, but dnsName and sysName are stored as hostname and sysname.
     */
    private static final String HOSTNAME_PREFERENCE_KEY = "hostname";
    private static final String SYSNAME_PREFERENCE_KEY = "sysname";
    private static final String WAP_PREFERENCE_KEY = "isWap";
    private static final String SWITCH_PREFERENCE_KEY = "isSwitch";
    
    @JsonProperty(DNS_NAME_KEY)
    private String dnsName;
    @JsonProperty(SYS_NAME_KEY)
    private String sysName;
    @JsonProperty(IS_WAP_KEY)
    private boolean isWap;
    @JsonProperty(IS_SWITCH_KEY)
    private boolean isSwitch;
    @JsonProperty(OLD_AGENT_ADDRESS_KEY)
    private NetworkAddress oldAgentAddress;
    @JsonProperty(STATE_KEY)
    private AgentState state;
    @JsonProperty(DATASRCS_KEY)
    private DataSources datasources;
    
    /**
     * The six base-class values arrive under literal keys and go straight to the AgentConfig
     * constructor; the rest are stored as given, nulls included.
     */
    @JsonCreator
    public AgentInfo(
            @JsonProperty("agentAddress") NetworkAddress agentAddress, 
            @JsonProperty("snmpAddress") NetworkAddress snmpAddress, 
            @JsonProperty(DNS_NAME_KEY) String dnsName, 
            @JsonProperty(SYS_NAME_KEY) String sysName, 
            @JsonProperty("useParentParams") boolean useParentParams, 
            @JsonProperty("snmpParams") Config snmpParams, 
            @JsonProperty("enabled") boolean enabled, 
            @JsonProperty("snmpConfig") boolean snmpConfig, 
            @JsonProperty(IS_WAP_KEY) boolean isWap, 
            @JsonProperty(IS_SWITCH_KEY) boolean isSwitch,
            @JsonProperty(OLD_AGENT_ADDRESS_KEY) NetworkAddress oldAgentAddress, 
            @JsonProperty(STATE_KEY) AgentState state, 
            @JsonProperty(DATASRCS_KEY) DataSources datasources) {
        super(agentAddress, snmpAddress, useParentParams, snmpParams, enabled, snmpConfig);
        this.dnsName = dnsName;
        this.sysName = sysName;
        this.isWap = isWap;
        this.isSwitch = isSwitch;
        this.oldAgentAddress = oldAgentAddress;
        this.state = state;
        this.datasources = datasources;
    }
    
    public AgentInfo(Preferences preferences, Config globalParams) throws UnknownHostException {
        super(preferences, globalParams);
        this.dnsName = preferences.get(HOSTNAME_PREFERENCE_KEY, null);
        this.sysName = preferences.get(SYSNAME_PREFERENCE_KEY, null);
        this.isWap = preferences.getBoolean(WAP_PREFERENCE_KEY, false);
        // isSwitch defaults to true and isWap to false, so an agent saved with neither key loads
        // as a switch.
        this.isSwitch = preferences.getBoolean(SWITCH_PREFERENCE_KEY, true);
        // state and datasources are not assigned here, so for an agent loaded from preferences
        // getState and getDataSources return null.
        this.oldAgentAddress = null;
    }
    
    public final String getDnsName() {
        return dnsName;
    }

    public final String getSysName() {
        return sysName;
    }

    public final boolean isWap() {
        return isWap;
    }

    public final boolean isSwitch() {
        return isSwitch;
    }

    public final NetworkAddress getOldAgentAddress() {
        return oldAgentAddress;
    }

    public final AgentState getState() {
        return state;
    }

    public final DataSources getDataSources() {
        return datasources;
    }

    @Override
    public void saveSettings(Preferences parentNode) {
        // super.saveSettings receives the node derived by agentNode, not parentNode, so base and
        // subclass values go to the same node.
        Preferences node = agentNode(parentNode);
        super.saveSettings(node);
        String address = getSnmpAddress().toString();
        if (dnsName != null && !dnsName.equals(address))
            node.put(HOSTNAME_PREFERENCE_KEY, dnsName);
        else
            node.remove(HOSTNAME_PREFERENCE_KEY);
        // Same rule for sysName against the same address text; a null sysName also removes any
        // earlier sysname entry.
        if (sysName != null && !sysName.equals(address))
            node.put(SYSNAME_PREFERENCE_KEY, sysName);
        else
            node.remove(SYSNAME_PREFERENCE_KEY);
        // The flags are written every time, so the preference constructor's defaults only apply to
        // agents never saved by this method.
        node.putBoolean(WAP_PREFERENCE_KEY, isWap);
        node.putBoolean(SWITCH_PREFERENCE_KEY, isSwitch);
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // One field per line, base-class values read through their getters; the caller's builder
        // is extended and returned for chaining.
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
        // A null datasources prints as (null) rather than the plain null other fields get; no
        // newline comes before the closing brace.
        if (datasources != null)
            sb.append(datasources.toString());
        else
            sb.append("(null)");
        sb.append("}");
        return sb;
    }
}
