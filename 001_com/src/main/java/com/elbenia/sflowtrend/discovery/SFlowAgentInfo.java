package com.elbenia.sflowtrend.discovery;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Describes an sFlow agent sub-agent instance
 * 
 * 
 */
public class SFlowAgentInfo {
	/**
	 * The agent address
	 */
	private NetworkAddress agent;

	/**
	 * The sub-agent identifier
	 */
	private int subAgentId;

	/**
	 * The agent name
	 */
	private String name;

	/**
	 * Sets the agent
	 * 
	 * @param agent      the agent
	 * @param subAgentId the sub-agent identifier
	 * @param name       the agent name
	 */
	SFlowAgentInfo(NetworkAddress agent, int subAgentId, String name) {
		this.agent = agent;
		this.subAgentId = subAgentId;
		this.name = name;
	}

	/**
	 * @return the agent
	 */
	public final NetworkAddress getAgent() {
		return agent;
	}

	/**
	 * @return the sub-agent identifier
	 */
	public final int getSubAgentId() {
		return subAgentId;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Prints agent, sub-agent id and name, comma-separated.
		StringBuffer buf = new StringBuffer();
		buf.append("SFlowAgentInfo{");
		buf.append(agent + ",");
		buf.append(subAgentId + ",");
		buf.append(name);
		buf.append("}");
		return buf.toString();
	}

}
