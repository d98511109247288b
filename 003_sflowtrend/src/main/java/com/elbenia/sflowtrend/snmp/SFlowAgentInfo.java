/*
 * Fixed record of an sFlow agent's network address together with a port and an address string; the
 * package-private constructor sets the fields once, and they are exposed only through getters.
 */
package com.elbenia.sflowtrend.snmp;

public class SFlowAgentInfo {
    private com.elbenia.sflowtrend.address.NetworkAddress agent;
    private int port;
    private String address;

    SFlowAgentInfo(com.elbenia.sflowtrend.address.NetworkAddress agent, int port, String address)
    {
        this.agent = agent;
        this.port = port;
        this.address = address;
    }

    public final com.elbenia.sflowtrend.address.NetworkAddress getAgent() {
        return agent;
    }

    public final int getPort() {
        return port;
    }

    public final String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // Prints the three fields in constructor order, comma separated, inside
        // SFlowAgentInfo{...}.
        StringBuffer buffer = new StringBuffer();
        buffer.append("SFlowAgentInfo{");
        buffer.append(agent + ",");
        buffer.append(port + ",");
        buffer.append(address);
        buffer.append("}");
        return buffer.toString();
    }
}
