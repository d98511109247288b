package com.elbenia.sflowtrend.support;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

/**
 * Proxy settings.
 */
public class ProxySettings {
	
	public enum ProxyType { systemDefault, none, manual};
	private static final String TYPE_KEY = "type";
	private static final String SERVER_KEY = "server";
	private static final String PORT_KEY = "port";
	private static final String NO_PROXY_KEY = "noProxyHosts";
	
	private static final Pattern PIPE_PATTERN = Pattern.compile("\\|");

	/**
	 * Create proxy settings of the given type.
	 * 
	 * @param type type of proxy connection
	 */
	public ProxySettings(ProxyType type) {
		this.proxyType = type;
	}
	/**
	 * 
	 * @param type type of proxy connection
	 * @param server proxy host
	 * @param port proxy port
	 * @param noProxyHosts pipe-separated hosts reached without the proxy
	 */
	@JsonCreator
	public ProxySettings(@JsonProperty(TYPE_KEY) ProxyType type,
						 @JsonProperty(SERVER_KEY) String server,
						 @JsonProperty(PORT_KEY) int port,
						 @JsonProperty(NO_PROXY_KEY) String noProxyHosts) {
		proxyType = type;
		this.server = server;
		this.port = port;
		// A null noProxyHosts would throw here, so JSON input must include that key.
		this.noProxyHosts = PIPE_PATTERN.split(noProxyHosts);
		// Handle the common case - empty string means there are
		// no non-proxy hosts.
		normalizeHosts();
	}
	/**
	 * Extract the proxy settings from a preference tree.
	 * 
	 * @param node proxy settings
	 */
	public ProxySettings(Preferences node) {
		String typeName = node.get(TYPE_KEY, null);
		if (typeName == null) {
			this.proxyType = ProxyType.none;
		}
		else {
			try {
				this.proxyType = ProxyType.valueOf(typeName);
			} catch (IllegalArgumentException ex) {
				this.proxyType = ProxyType.none;
			}
		}
		// Server, port and noProxyHosts are read only for manual; other types keep the field
		// defaults: "", 8080 and no hosts.
		if (this.proxyType == ProxyType.manual) {
			this.server = node.get(SERVER_KEY, "");
			this.port = node.getInt(PORT_KEY, 0);
			String nonProxy = node.get(NO_PROXY_KEY, "");
			this.noProxyHosts = PIPE_PATTERN.split(nonProxy);
			normalizeHosts();
		}
	}
	/**
	 * Fix up the list of pipe-separated non-proxy hosts.
	 * This method updates <code>noProxyHosts</code> to catch the case where
	 * there are no non-proxy hosts.
	 */
	private void normalizeHosts() {
		// Splitting "" gives one empty element, which means no hosts; for example, "a|b" splits to
		// two.
		if (noProxyHosts.length == 1 && noProxyHosts[0].length() == 0) {
			noProxyHosts = new String[0];
		}
	}
	public final ProxyType getType() {
		return proxyType;
	}
	public final String getServer() {
		if (proxyType == ProxyType.manual) {
			return server;
		}
		else {
			return null;
		}
	}
	public final int getPort() {
		if (proxyType == ProxyType.manual) {
			return port;
		}
		else {
			return 0;
		}
	}
	public final String[] getNoProxyHosts() {
		return noProxyHosts;
	}
	public void save(Preferences node) {
		node.put(TYPE_KEY, proxyType.name());
		if (proxyType == ProxyType.manual) {
			node.put(SERVER_KEY, server != null ? server : "");
			node.putInt(PORT_KEY, port);
			node.put(NO_PROXY_KEY, joinNoProxyHosts());
		}
		else {
			node.remove(SERVER_KEY);
			node.remove(PORT_KEY);
			node.remove(NO_PROXY_KEY);
		}
	}
	/**
	 * This getter supplies noProxyHosts to JSON as a pipe-joined string, the form the creator
	 * splits again.
	 */
	@JsonProperty(NO_PROXY_KEY)
	private final String joinNoProxyHosts() {
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		for (String s : noProxyHosts) {
			if (!first) {
				buffer.append('|');
			}
			else {
				first = false;
			}
			buffer.append(s);
		}
		return buffer.toString();
	}
	
	@Override
	public int hashCode() {
		if (proxyType == ProxyType.manual) {
			// In manual mode a null server throws here and in equals; server defaults to "" and
			// save writes "" for null.
			return server.hashCode() ^ port;
		}
		else {
			return proxyType.hashCode();
		}
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual;
		if (o instanceof ProxySettings) {
			ProxySettings that = (ProxySettings) o;
			isEqual = this.proxyType == that.proxyType;
			if (isEqual && this.proxyType == ProxyType.manual) {
				isEqual = server.equals(that.server) &&
						  this.port == that.port &&
						  Arrays.equals(this.noProxyHosts, that.noProxyHosts);
			}
		}
		else {
			isEqual = false;
		}
		return isEqual;
	}
	@Override
	public String toString() {
		String value = null;
		switch(this.proxyType) {
		case systemDefault:
			value = "Proxy(system default)";
			break;
		case none:
			value = "Proxy(none)";
			break;
		case manual:
			value = "Proxy(" + server + ":" + port + " except \"" + 
						joinNoProxyHosts() + "\")";
		}
		return value;
	}

	/**
	 * Type of connection configured 
	 */
	@JsonProperty(TYPE_KEY)
	private ProxyType proxyType = null;
	/**
	 * Host name/address of the proxy. Only meaningful if proxyType is set to manual
	 */
	@JsonProperty(SERVER_KEY)
	private String server = "";
	/**
	 * Port number for the proxy. Only meaningful if proxyType is set to manual
	 */
	@JsonProperty(PORT_KEY)
	private int port = 8080;
	/**
	 * Services to connect to without proxying. Only meaningful if proxyType is set to manual
	 */
	private String[] noProxyHosts = new String[0];
}
