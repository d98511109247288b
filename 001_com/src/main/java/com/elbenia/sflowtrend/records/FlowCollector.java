package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;

import java.net.SocketException;
import java.util.Set;

/**
 * Wraps the sFlow sampler and manages the agents whose samples it accepts.
 */
public class FlowCollector {

    private SflowSampler sampler;
    private SampleListener source;

    /**
     * Flow collector constructor.
     *
     * @param src The source of sFlow sample records.
     */
    public FlowCollector(SampleListener src) {
        // The listener is kept so that restart can build a new sampler on the same listener and
        // removeFlow can notify it.
        source = src;
        sampler = new SflowSampler(source);
    }

    /**
     * Sets the UDP port for listening for incoming sFlow datagrams.
     * @param portNo The UDP port number
     * @throws java.net.SocketException Problem binding the port
     */
    public void setPort(int portNo) throws SocketException {
        sampler.setPort(portNo);
    }

    /**
     * Passes a flag on to the sampler.
     * @param flag The flag value
     */
    public void setFlag(boolean flag) {
        sampler.setFlag(flag);
    }

    /**
     * Reports if the flow collector is running.
     *
     * @return {@code true} if the sampler is running
     */
    public final boolean isRunning() {
        return sampler.isRunning();
    }

    /**
     * Starts the flow collector.
     */
    public void start() {
        sampler.start();
    }

    /**
     * Discards the flow collector.
     */
    public void stop() {
        // The sampler is never null after construction, so this guard has no effect.
        if (sampler != null) {
            sampler.shutdown();
        }
    }

    /**
     * Restarts the flow collector on a new port, carrying over its agents and settings.
     * @param portNo The UDP port number
     * @throws java.net.SocketException Problem binding the port
     */
    public void restart(int portNo) throws SocketException {
        if (sampler != null) {
            // The replacement is set up and started before the old sampler is shut down, so sample
            // collection does not stop in between.
            SflowSampler replacement = new SflowSampler(source);

            // The accepted agents carry over (not the recently seen ones, which include agents
            // whose samples are not accepted).
            for (NetworkAddress addr : getFlows()) {
                replacement.addAgent(addr);
            }
            replacement.setPreviousPort(sampler.getPort());
            // The flag (whether samples are accepted) and the sample count carry over.
            replacement.setFlag(sampler.isRunning());
            replacement.setPort(portNo);
            replacement.start();

            sampler.shutdown();
            sampler = replacement;
        }
    }

    /**
     * Adds an agent to the collector's active set.
     * @param agent The agent address
     */
    public void addFlow(NetworkAddress agent) {
        sampler.addAgent(agent);
    }
    

    /**
     * Removes an agent from the collector's active set.
     * @param agent The agent address
     */
    public void removeFlow(NetworkAddress agent) {
        sampler.removeAgent(agent);
        // After an agent is removed, the listener is told that the agent was seen.
        source.onAgentSeen(agent);
    }

    /**
     * Drops an agent from the sampler.
     * @param agent The agent address
     */
    public void dropFlow(NetworkAddress agent) {
        sampler.dropAgent(agent);
    }

    /**
     * Gets the current flow collector snapshot.
     * @return The set of agent addresses
     */
    public Set<NetworkAddress> getFlows() {
        return sampler.getAgents();
    }

    /**
     * Gets the agents that the sampler has seen in the last minute.
     */
    public Set<NetworkAddress> getActive() {
        return sampler.getActiveAgents();        
    }
    

    /**
     * Gets the count of samples the collector has decoded (LocalServer reads it as its packet count).
     * @return The sample count
     */
    public int getPort() {
        return sampler.getPort();
    }
}
