package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.HostDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.ServiceDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Render utility class to hold services, which are mapped to a particular host
 * for agent and DS.
 * 
 * Host names that appear on multiple agents are modified with a suffix of
 * (agent.ipAddress)
 * 
 *  
 */
public class ServicesHost implements Comparable<ServicesHost> {

    public static final ServicesHost ROOT = new ServicesHost(ClientSFlowAgent.hostAll, null);
    private String serviceName;
    private ClientSFlowAgent agent;

    /**
     * Groups an agent's service data sources by parent hostname. The map key and value are the
     * same object, so a later duplicate adds its data source to the first entry. Hosts whose name
     * appears on more than one agent are marked ambiguous, so toString adds the agent.
     */
    public static List<ServicesHost> collectServices(List<ClientSFlowAgent> agents) {
        // need to add each service to the list, but (potentially) guard against duplicates
        HashMap<ServicesHost, ServicesHost> a = new HashMap<ServicesHost, ServicesHost>();
        // add each service to the list
        for (ClientSFlowAgent item : agents) {
            for (Datasrc dsi : item.getCounterMap().getSourceKeys()) {
                if (item.getCounterMap().getSource(dsi) instanceof ServiceDatasrcDescriptor) {
                    ServicesHost n = new ServicesHost(item, dsi);
                    ServicesHost s = a.get(n);
                    if (s == null) {
                        a.put(n, n);
                    } else {
                        s.getDataSources().add(dsi);
                    }
                }
            }
        }
        // detect name collisions in list and resolve if found
        HashMap<String, ServicesHost> b = new HashMap<String, ServicesHost>();
        for (ServicesHost s : a.values()) {
            String n = s.getName();
            // Entries without a name are never ambiguous; they already print as the agent.
            if (n != null) {
                // find name collisions (duplicate host names)
                ServicesHost s2 = b.get(n);
                if (s2 == null) {
                    b.put(s.getName(), s);
                } else {
                    s.ambiguous = true;
                    s2.ambiguous = true;
                }
            }
        }
        return new ArrayList<ServicesHost>(a.values());
    }
    private ArrayList<Datasrc> dataSources = new ArrayList<Datasrc>();
    private boolean ambiguous;

    /**
     * Creation method which supplies hostname from the host data source if found.
     * 
     * @param agent
     *            client agent record.
     * @param dsi
     *            the data source record.
     * @throws IllegalArgumentException
     *             if incorrect parameters are supplied.
     */
    public ServicesHost(ClientSFlowAgent agent, Datasrc dsi) throws IllegalArgumentException {
        if (agent == null)
            throw new IllegalArgumentException(
                    "Incorrect parameters for ServicesHost: agent=null");
        // The hostAll sentinel used by ROOT skips the check, and its dsi is null, so nothing is
        // read from its counter map.
        if (agent != ClientSFlowAgent.hostAll) {
            if (!(agent.getCounterMap().getSource(dsi) instanceof ServiceDatasrcDescriptor))
                throw new IllegalArgumentException(
                        "Incorrect parameters for ServicesHost: not an service datasrc");
        }
        this.agent = agent;
        if (dsi != null) {
            dataSources.add(dsi);
            // extract host name from the parent host data source
            Datasrc parentId = ((ServiceDatasrcDescriptor) (agent.getCounterMap().getSource(dsi))).getParent();
            if (parentId != null) {
                if (agent.getCounterMap().getSource(parentId) instanceof HostDatasrcDescriptor) {
                    HostDatasrcDescriptor parent = (HostDatasrcDescriptor) (agent.getCounterMap().getSource(parentId));
                    serviceName = parent.getHostname();
                }
            }
        }
    }

    /**
     * Return the name of the service (hostname) if applicable.
     * @return the name of the host.
     */
    public String getName() {
        return serviceName;
    }

    /**
     * Return the client agent.
     * @return the client agent.
     */
    public ClientSFlowAgent getAgent() {
        return agent;

    }

    /**
     * Return the data source that this host refers to.
     * @return the data source that this host refers to.
     */
    public ArrayList<Datasrc> getDataSources() {
        // Returns the live list, which collectServices appends to.
        return dataSources;

    }

    /**
     * Test if this host table entry is matches the provided values.
     * @param agent the agent id.
     * @param dsi the data source id.
     * @param service the protocol (if dsi is null).
     * @return true if this table entry matches the provided values.
     */
    public boolean matches(NetworkAddress agent, Datasrc dsi, AppProtocol service) {
        // check the agent
        if (!this.agent.getAgent().equals(agent))
            return false;
        // if data source provided, check for a match
        if (dsi != null) {
            // With a dsi given, a miss returns false without trying the protocol match.
            if (dataSources.contains(dsi))
                return true;
        } else {
            // check to see if service matches any children
            for (Datasrc dsItem : this.dataSources) {
                AbstractDatasrcDescriptor entry = this.agent.getCounterMap().getSource(dsItem);
                if (entry != null) {
                    if (entry instanceof ServiceDatasrcDescriptor) {
                        ServiceDatasrcDescriptor sd = (ServiceDatasrcDescriptor) entry;
                        if (sd.getService() == service)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Return the name (or name with ip address appended, if applicable).
     */
    @Override
    public String toString() {
        // simple if no name
        if (serviceName == null) {
            return agent.toString();
        } else {
            return ambiguous ? serviceName + " (" + agent.toString() + ')' : serviceName;
        }
    }

    /**
     * Simple equality test.
     * 
     * @param o
     *            another instance of ServicesHost.
     * @return true if serviceName and agent are the same.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ServicesHost) {
            ServicesHost b = (ServicesHost) o;
            // Equality uses name and agent only, not dataSources. This is what lets
            // collectServices merge the data sources of the same host on one agent.
            return ((serviceName != null ? serviceName.equals(b.serviceName)
                    : b.serviceName == null) && agent.equals(b.agent));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((serviceName != null ? serviceName.hashCode() : 0) ^ agent.hashCode());
    }

    /**
     * Implement of Comparable interface for this type.
     * 
     * @param o
     *            the object that is being compared to this type.
     * @return per Comparable.compareTo
     */
    public int compareTo(ServicesHost o) {
        // ROOT always sorts first. Others sort by their shown text, ignoring case.
        if (this == ROOT) {
            return (o == ROOT ? 0 : -1);
        } else if (o == ROOT) {
            return 1;
        } else {
            return this.toString().compareToIgnoreCase(o.toString());
        }
    }
}
