/*
 * Settings for configuring sFlow on one agent. The agent address and port come from the caller,
 * while header and datagram sizes, polling interval, receiver timeout and the force flag are read
 * from AppProps each time an instance is built. The receiver name is static, so setReceiverName
 * changes it for every instance at once.
 */
package com.elbenia.sflowtrend.snmp;

import com.elbenia.sflowtrend.ui.AppProps;

import java.net.InetAddress;

public class SFlowConfig {
    private static final int DEFAULT_PORT = 6343;
    private static final int DEFAULT_VERSION = 5;

    private int version = DEFAULT_VERSION;
    private int maxHeaderSize;
    private int maxDatagramSize;
    private int pollingInterval;
    private int receiverTimeout;
    private boolean useForce;
    private static String receiverName = "sFlowTrend";

    private InetAddress agentAddress;
    /**
     * The default is overwritten by the constructor, which always takes an explicit port.
     */
    private int port = DEFAULT_PORT;

    public SFlowConfig(InetAddress agentAddress, int port) {
        this.maxHeaderSize = AppProps.getInt("sflowtrend.maxHeaderSize");
        this.maxDatagramSize = AppProps.getInt("sflowtrend.maxDatagramSize");
        this.pollingInterval = AppProps.getInt("sflowtrend.pollingInterval");
        this.receiverTimeout = AppProps.getInt("sflowtrend.receiverTimeout");
        this.useForce = AppProps.getBoolean("sflowtrend.useForce");

        this.agentAddress = agentAddress;
        this.port = port;
    }

    public static int defaultPort() {
        return DEFAULT_PORT;
    }

    public final static void setReceiverName(String name, InetAddress addr)
    {
        // Joins name and host with a semicolon; a null address leaves the host part empty, as in
        // "sFlowTrend;". getHostName may perform a reverse lookup.
        receiverName = name + ";" + ((addr == null) ? "" : addr.getHostName());
    }

    /* ---------------  Getters  ----------------*/

    final int getVersion() {
        return version;
    }

    final int getMaxHeaderSize() {
        return maxHeaderSize;
    }

    final int getMaxDatagramSize() {
        return maxDatagramSize;
    }

    final int getPollingInterval() {
        return pollingInterval;
    }

    public final int getReceiverTimeout() {
        return receiverTimeout;
    }

    final static String getReceiverName() {
        return receiverName;
    }

    public final InetAddress getAgentAddress() {
        return agentAddress;
    }

    public final int getPort() {
        return port;
    }

    final boolean isUseForce() {
        return useForce;
    }
}
