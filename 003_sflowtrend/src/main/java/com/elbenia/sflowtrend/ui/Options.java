/*
 * Stores the application's user options in Java Preferences under the SFlowTrend.PREFS_NODE node,
 * reached through one lazily created shared instance. The boolean options are read from the node
 * on every call and default to true when unset. The agent and port naming policies are read once,
 * when the instance is built, and cached in fields; their setters update the stored preference and
 * the field together. Per-query warning flags live in a separate node under PREFS_ROOT +
 * "/warnings" and default to enabled. Proxy settings are kept in a "proxy" child node that
 * ProxySettings reads and writes itself.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A class that represents the globally accessible application options. These options
 * are read from and written to the user's preferences.
 *
 */
public class Options {
	
	public enum AgentNamePolicy {
		/**
		 * Each policy maps to the HostIdentifierKind that supplies an agent's display name. For
		 * example, choosing dnsName selects HostIdentifierKind.dnsName.
		 */
		address(HostIdentifierKind.snmpAddress), 
		agent(HostIdentifierKind.agentAddress),
		dnsName(HostIdentifierKind.dnsName), 
		sysName(HostIdentifierKind.sysName);
		
		private final HostIdentifierKind mibField;
		
		private AgentNamePolicy(HostIdentifierKind mibField) {
			this.mibField = mibField;
		}
		
		public HostIdentifierKind getMibField() {
			return mibField;
		}
		
		/* Creates a key for the enumeration value */
		public String getPreferenceKey() {
			// Yields keys such as "options.agentName.sysName", built from the constant's name
			// rather than from toString.
			return "options.agentName." + name();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public enum PortNamePolicy {
		ifIndex(InterfaceAttribute.ifIndex), 
		ifName(InterfaceAttribute.ifName), 
		ifAlias(InterfaceAttribute.ifAlias);
		
		private InterfaceAttribute mibVariable;
		
		private PortNamePolicy(InterfaceAttribute mibVariable) {
			this.mibVariable = mibVariable;
		}
		
		public InterfaceAttribute getMibVariable() {
			return mibVariable;
		}
		
		/* Creates a key for the enumeration value */
		public String getPreferenceKey() {
			// Yields keys such as "options.portName.ifAlias".
			return "options.portName." + name();
		}
		
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String AGENT_NAME_KEY = "agentNamePolicy";
	private static final String PORT_NAME_KEY = "portNamePolicy";
	private static final String RESOLVE_IP_KEY = "resolveIPAddr";
	private static final String PROXY_KEY = "proxy";
	private static final String SAVE_RESULTS_KEY = "saveResults";
	
	/**
	 * The defaults are stored as toString() of the constants, which for these enums is the
	 * constant name. That name is what valueOf needs when the value is read back.
	 */
	private static final String DEFAULT_AGENT_NAME_POLICY = AgentNamePolicy.address.toString();	
	private static final String DEFAULT_PORT_NAME_POLICY = PortNamePolicy.ifName.toString();	

	private static final String SHOW_ALERTS_KEY = "showAlerts";

    private static Options instance;
    
    /**
     * Field initializers run in declaration order, so this node must be declared above the two
     * policy fields that read from it.
     */
    private Preferences userPreferences = Preferences.userRoot().node(SFlowTrend.PREFS_NODE);
    private Preferences warningPreferences;
    
    /**
     * The policy is read only at construction, and later changes reach it only through the setter.
     * valueOf throws IllegalArgumentException when the stored string is not a constant name.
     */
    private AgentNamePolicy agentNamePolicy = AgentNamePolicy.valueOf(userPreferences.get(AGENT_NAME_KEY, DEFAULT_AGENT_NAME_POLICY));
    private PortNamePolicy portNamePolicy = PortNamePolicy.valueOf(userPreferences.get(PORT_NAME_KEY, DEFAULT_PORT_NAME_POLICY));
    
    /**
     * The first call creates the instance, and that reads the stored policies; every later call
     * returns the same object.
     */
    public static Options getInstance() {
    	if(instance == null)
    		instance = new Options();
    	    	
    	return instance;
    }
    
    /* Warning settings are kept in their own preferences node. */
    private Options() {
    	String warnPath = SFlowTrend.PREFS_ROOT + "/warnings";
    	warningPreferences = Preferences.userRoot().node(warnPath);
    }

    public boolean isResolveIpAddr() {
    	// The value is read from the store on each call, so a change made through the setter shows
    	// up immediately. An unset key means true.
    	return userPreferences.getBoolean(RESOLVE_IP_KEY, true);
    }
    
    public void setResolveIpAddr(boolean flag) {
    	userPreferences.putBoolean(RESOLVE_IP_KEY, flag);
    }
    
       
    /**
     * Returns whether alerts will be shown to the user.
     * 
     * @return true if the alerts are to be shown to the user.
     */
    public boolean isShowAlerts() {
    	return userPreferences.getBoolean(SHOW_ALERTS_KEY, true);
    }
    
    /**
     * Sets whether alerts will be shown to the user. 
     * 
     * @param show If true, the alerts will be shown.
     */
    public void setShowAlerts(boolean show) {
    	userPreferences.putBoolean(SHOW_ALERTS_KEY, show);
    }
    
       
    public AgentNamePolicy getAgentNamePolicy() {
		return agentNamePolicy;
	}
    
    public void setAgentNamePolicy(AgentNamePolicy policy) {
    	// The preference is written before the cached field, so the stored and the cached value
    	// stay the same.
    	userPreferences.put(AGENT_NAME_KEY, policy.toString());
    	agentNamePolicy = policy;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public PortNamePolicy getPortNamePolicy() {
		return portNamePolicy;
	}
    
    public void setPortNamePolicy(PortNamePolicy policy) {
    	userPreferences.put(PORT_NAME_KEY, policy.toString());
    	portNamePolicy = policy;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public boolean isWarningEnabled(Query query) {
    	// Flags are keyed by the query's name(). A missing key means the warning is enabled.
    	return warningPreferences.getBoolean(query.name(), true);
    }
    
    public void setWarningEnabled(Query query, boolean value) {
    	warningPreferences.putBoolean(query.name(), value);
    }
    
    public void clearWarnings() {
    	try {
			// Clearing removes every flag in the warnings node, so all warnings read as enabled
			// again. A BackingStoreException is reported, not thrown to the caller.
			warningPreferences.clear();
		} catch (BackingStoreException e) {
			Debugger.reportInternalError("Options.restoreWarnings", e);
		}
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public ProxySettings getProxySettings() {
    	// Each call builds a new ProxySettings from the "proxy" child node; Preferences.node
    	// creates that node if it does not exist.
    	Preferences proxy = userPreferences.node(PROXY_KEY);
    	
    	return new ProxySettings(proxy);
    }
    
    public void setProxySettings(ProxySettings newConfig) {
    	Preferences proxy = userPreferences.node(PROXY_KEY);
    	// The child node is handed to newConfig, which writes its own keys into it.
    	newConfig.save(proxy);
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public boolean isSaveResults() {
    	return userPreferences.getBoolean(SAVE_RESULTS_KEY, true);
    }
    
    public void setSaveResults(boolean flag) {
    	userPreferences.putBoolean(SAVE_RESULTS_KEY, flag);
    }
}
