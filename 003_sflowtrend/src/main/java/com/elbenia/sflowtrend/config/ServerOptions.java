/*
 * Holds the server-wide options exchanged as JSON: the sFlow receiver address and port, NAT use,
 * global SNMP parameters, proxy and email settings, and exception-reporting flags. The constructor
 * sets every value once, and the getters only read them afterwards. appendTo builds the text that
 * toString returns, listing only some of the fields.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.snmp.Config;

import java.net.InetAddress;

/**
 * Container for server-wide options.
 */
public class ServerOptions {
	/**
	 * Initial builder capacity for toString; the builder grows past it if the text is longer.
	 */
	private static final int MAX_BUFFER_SIZE = 256;

	private static final String RECEIVER_ADDRESS_KEY = "receiverAddress";
	private static final String SFLOW_PORT_KEY = "sFlowPort";
	private static final String USE_NAT_ADDRESS_KEY = "useNatAddress";
	private static final String GLOBAL_SNMP_PARAMS_KEY = "globalSnmpParams";
	private static final String PROXY_CONFIG_KEY = "proxyConfig";
	private static final String EMAIL_CONFIG_KEY = "emailConfig";

	private static final String REPORT_EXCEPTIONS_KEY = "reportExceptions";
	private static final String REPORT_EXCEPTIONS_CONFIGURED_KEY = "reportExceptionsConfigured";

	@JsonProperty(RECEIVER_ADDRESS_KEY) private InetAddress receiverAddress;
	/**
	 * Port on which sFlow is received, kept exactly as given; no range check is made here.
	 */
	@JsonProperty(SFLOW_PORT_KEY)       private int sFlowPort;
	@JsonProperty(USE_NAT_ADDRESS_KEY)  private boolean useNatAddress;
	@JsonProperty(GLOBAL_SNMP_PARAMS_KEY)   private Config globalSnmpParams;
	@JsonProperty(PROXY_CONFIG_KEY)     private ProxySettings proxyConfig;
	@JsonProperty(EMAIL_CONFIG_KEY)     private EmailConfig emailConfig;

	@JsonProperty(REPORT_EXCEPTIONS_KEY)    private boolean reportExceptions;
	@JsonProperty(REPORT_EXCEPTIONS_CONFIGURED_KEY) private boolean reportExceptionsConfigured;

	@JsonCreator
	public ServerOptions(@JsonProperty(RECEIVER_ADDRESS_KEY)InetAddress receiverAddress, @JsonProperty(SFLOW_PORT_KEY)int sFlowPort,
						 @JsonProperty(USE_NAT_ADDRESS_KEY)boolean useNatAddress, @JsonProperty(GLOBAL_SNMP_PARAMS_KEY)Config globalSnmpParams,
						 @JsonProperty(PROXY_CONFIG_KEY)ProxySettings proxyConfig, @JsonProperty(EMAIL_CONFIG_KEY)EmailConfig emailConfig,
						 @JsonProperty(REPORT_EXCEPTIONS_KEY)boolean reportExceptions, @JsonProperty(REPORT_EXCEPTIONS_CONFIGURED_KEY) boolean reportExceptionsConfigured) {
		this.receiverAddress = receiverAddress;
		this.sFlowPort = sFlowPort;
		this.useNatAddress = useNatAddress;
		this.globalSnmpParams = globalSnmpParams;
		this.proxyConfig = proxyConfig;
		this.emailConfig = emailConfig;
		this.reportExceptions = reportExceptions;
		this.reportExceptionsConfigured = reportExceptionsConfigured;
	}

	public InetAddress getReceiverAddress() {
		return receiverAddress;
	}

	public int getSFlowPort() {
		return sFlowPort;
	}

	public boolean isUseNatAddress() {
		return useNatAddress;
	}

	public Config getGlobalSnmpParams() {
		return globalSnmpParams;
	}

	public ProxySettings getProxyConfig() {
		return proxyConfig;
	}

	public EmailConfig getEmailConfig() {
		return emailConfig;
	}

	public boolean isReportExceptions() {
		return reportExceptions;
	}

	public boolean isReportExceptionsConfigured() {
		return reportExceptionsConfigured;
	}

	/**
	 * Appends the receiver's numeric host address, the port, the proxy and email settings and the
	 * reporting flags, then returns the same builder; useNatAddress and globalSnmpParams are not
	 * included. receiverAddress must be non-null here, because getHostAddress is called on it
	 * directly.
	 */
	public StringBuilder appendTo(StringBuilder result) {
		result.append("ServerOptions {\n")
			.append("    receiverAddress = ").append(receiverAddress.getHostAddress())
			.append("\n    sFlowPort = ").append(sFlowPort)
			.append("\n    ").append(proxyConfig)
			.append("\n    ").append(emailConfig)
			.append("\n    reportExceptions = ").append(reportExceptions)
			.append("\n    reportExceptionsConfigured = ").append(reportExceptionsConfigured)
			.append("}");

		return result;
	}

	/**
	 * {@inheritDoc}.
	 *
	 * @return a formatted description of the configuration settings for the server.
	 */
	@Override
	public String toString() {
		// Delegates to appendTo so both outputs stay identical.
		return appendTo(new StringBuilder(MAX_BUFFER_SIZE)).toString();
	}
}
