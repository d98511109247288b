/*
 * Read-only snapshot of server-wide settings exchanged as JSON: the receiver address and port, a
 * NAT flag, global SNMP parameters, proxy and email configuration, and two exception-reporting
 * flags. All fields are set once by the JsonCreator constructor and exposed only through getters.
 * appendTo and toString produce a multi-line dump for logging.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.discovery.SnmpParams;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.ProxySettings;

import java.net.InetAddress;

public class ServerOptions {

    /**
     * This is the initial StringBuilder size for toString; longer output still fits because the
     * builder grows.
     */
    private static final int STRING_BUILDER_CAPACITY = 0x100;
    private static final String RECEIVER_ADDRESS_KEY = "receiverAddress";
    private static final String SFLOW_PORT_KEY = "sFlowPort";
    private static final String USE_NAT_ADDRESS_KEY = "useNatAddress";
    private static final String GLOBAL_SNMP_PARAMS_KEY = "globalSnmpParams";
    private static final String PROXY_CONFIG_KEY = "proxyConfig";
    private static final String EMAIL_CONFIG_KEY = "emailConfig";
    private static final String REPORT_EXCEPTIONS_KEY = "reportExceptions";
    private static final String REPORT_EXCEPTIONS_CONFIGURED_KEY = "reportExceptionsConfigured";

    @JsonProperty(RECEIVER_ADDRESS_KEY)
    private InetAddress receiverAddress;

    /**
     * The field annotation fixes the JSON name as "sFlowPort", independent of the getter name
     * getSFlowPort. No range check is applied to the port.
     */
    @JsonProperty(SFLOW_PORT_KEY)
    private int sFlowPort;

    @JsonProperty(USE_NAT_ADDRESS_KEY)
    private boolean useNatAddress;

    @JsonProperty(GLOBAL_SNMP_PARAMS_KEY)
    private SnmpParams globalSnmpParams;

    @JsonProperty(PROXY_CONFIG_KEY)
    private ProxySettings proxyConfig;

    @JsonProperty(EMAIL_CONFIG_KEY)
    private EmailConfig emailConfig;

    @JsonProperty(REPORT_EXCEPTIONS_KEY)
    private boolean reportExceptions;

    @JsonProperty(REPORT_EXCEPTIONS_CONFIGURED_KEY)
    private boolean reportExceptionsConfigured;

    @JsonCreator
    public ServerOptions(
            @JsonProperty(RECEIVER_ADDRESS_KEY) InetAddress receiverAddress,
            @JsonProperty(SFLOW_PORT_KEY) int sFlowPort,
            @JsonProperty(USE_NAT_ADDRESS_KEY) boolean useNatAddress,
            @JsonProperty(GLOBAL_SNMP_PARAMS_KEY) SnmpParams globalSnmpParams,
            @JsonProperty(PROXY_CONFIG_KEY) ProxySettings proxyConfig,
            @JsonProperty(EMAIL_CONFIG_KEY) EmailConfig emailConfig,
            @JsonProperty(REPORT_EXCEPTIONS_KEY) boolean reportExceptions,
            @JsonProperty(REPORT_EXCEPTIONS_CONFIGURED_KEY) boolean reportExceptionsConfigured)
    {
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

    public SnmpParams getGlobalSnmpParams() {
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
     * Requires a non-null receiverAddress, because getHostAddress is called on it. A null
     * proxyConfig or emailConfig prints as "null". useNatAddress and globalSnmpParams are left out
     * of the dump.
     */
    public StringBuilder appendTo(StringBuilder target) {

        target
                .append("ServerOptions {\n")
                .append("    receiverAddress = ").append(receiverAddress.getHostAddress()).append("\n")
                .append("    sFlowPort = ").append(sFlowPort).append("\n    ")
                .append(proxyConfig).append("\n    ")
                .append(emailConfig)
                .append("\n    reportExceptions = ").append(reportExceptions)
                .append("\n    reportExceptionsConfigured = ").append(reportExceptionsConfigured)
                .append("}");

        return target;
    }

    @Override
    public String toString() {
        // Reuses appendTo so that toString and any caller building a larger report produce the
        // same text.
        return appendTo(new StringBuilder(STRING_BUILDER_CAPACITY)).toString();
    }
}
