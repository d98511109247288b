package com.elbenia.sflowtrend.discovery;

import com.elbenia.sflowtrend.Configuration2;

import java.net.InetAddress;

/**
 * Defines configuration information for an sFlow agent
 * 
 * 
 */
public class SFlowConfig {
	/**
	 * Standard sFlow collector UDP port, used unless the constructor supplies another.
	 */
	private static final int DEFAULT_PORT = 6343;

	private static final int DEFAULT_VERSION = 5;

	/**
	 * The version of the sFlow protocol to use
	 */
	private int version = DEFAULT_VERSION;

	/**
	 * The maximum size of flow data headers.
	 */
	private int headerSize = Configuration2.maxHeaderSize.getInt();

	/**
	 * The maximum datagram size.
	 */
	private int datagramSize = Configuration2.maxDatagramSize.getInt();

	/**
	 * The polling interval
	 */
	private int pollingInterval = Configuration2.pollingInterval.getInt();

	/**
	 * The sFlow receiver timeout
	 */
	private int receiverTimeout = Configuration2.receiverTimeout.getInt();

	/**
	 * A boolean flag indicating if forcing must (true) or may (false) be used.
	 */
	private boolean useForce = Configuration2.useForce.getBoolean();

	/**
	 * The agent name
	 */
	private static String agentName = "sFlowTrend";

	/**
	 * The sFlow receiver address
	 */
	private InetAddress address;

	/**
	 * The sFlow receiver port
	 */
	private int port = DEFAULT_PORT;

	/**
	 * Constructs the configuration for the specified sFlow receiver.
	 * 
	 * @param address the IP address of the sFlow receiver
	 * 
	 * @param port    the UDP port on which the sFlow receiver listens.
	 */
	public SFlowConfig(InetAddress address, int port) {
		// The port given here overrides DEFAULT_PORT.
		this.address = address;
		this.port = port;
	}

	/**
	 * @return the default sFlow receiver port.
	 */
	public static int getDefaultPort() {
		return DEFAULT_PORT;
	}

	/**
	 * Sets the agent name, followed by the host name of the specified address
	 * 
	 * @param agentName the name of the agent
	 * @param address   the address whose host name is appended (may be null)
	 */
	public static final void setAgentName(String agentName, InetAddress address) {
		// The result has the form "name;host". With a null address it becomes "name;" with nothing
		// after the separator. getHostName may perform a reverse DNS lookup.
		SFlowConfig.agentName = agentName + ";" + (address == null ? "" : address.getHostName());
	}

	/**
	 * @return the version
	 */
	final int getVersion() {
		return version;
	}

	/**
	 * @return the headerSize
	 */
	final int getHeaderSize() {
		return headerSize;
	}

	/**
	 * @return the datagramSize
	 */
	final int getDatagramSize() {
		return datagramSize;
	}

	/**
	 * @return the pollingInterval
	 */
	final int getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * @return the receiverTimeout
	 */
	public final int getReceiverTimeout() {
		return receiverTimeout;
	}

	/**
	 * @return the agentName
	 */
	static final String getAgentName() {
		return agentName;
	}

	/**
	 * @return the address
	 */
	public final InetAddress getAddress() {
		return address;
	}

	/**
	 * @return the port
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * @return the useForce
	 */
	final boolean isUseForce() {
		return useForce;
	}

}
