/*
 * Maps agent addresses to configured subnets, which are stored as child nodes of a "subnets"
 * Preferences node. The constructor loads them at once, and setSubnets replaces them and rewrites
 * the store. Each subnet is indexed under its masked network address. Sorted sets hold the prefix
 * lengths in use for each address family, so findSubnet can try the longest length first and fall
 * back to a default subnet. Loading and every public method synchronize on the instance, so
 * lookups never see a replacement half done.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.config.SubnetInfo;
import com.elbenia.sflowtrend.core.ConfigPreferences;
import com.elbenia.sflowtrend.net.address.AgentAddress;
import com.elbenia.sflowtrend.net.address.IpV4Address;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Agent subnet database business logic
 * 
 */
public class SubnetManager {
    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server");
    
    private static final String subnetsNodeName = "subnets";
    private static final SubnetInfo defaultSubnet;
    
    static {
        SubnetInfo it;
        try {
            it = new SubnetInfo(ServerResource.subnetExternal.getString(), "0.0.0.0", 0);
        } catch (UnknownHostException ex) {
            Debugger.reportInternalError("SubnetManager.static", ex);
            it = null;
        }
        defaultSubnet = it;
    }
    /**
     * Only lengths used by some loaded subnet are kept, and they are sorted so lookups can walk
     * them longest first.
     */
    private TreeSet<Integer> v4PrefixLengths = new TreeSet<Integer>();
    private TreeSet<Integer> v6PrefixLengths = new TreeSet<Integer>();
    /**
     * Keyed by the subnet address masked to its own length; subnets with the same masked address
     * share one TreeSet, ordered by SubnetInfo's own comparison.
     */
    private HashMap<AgentAddress, TreeSet<SubnetInfo>> subnetsByNetwork 
            = new HashMap<AgentAddress, TreeSet<SubnetInfo>>();
    private ConfigPreferences preferencesSource;

    public SubnetManager(ConfigPreferences preferencesSource) {
        this.preferencesSource = preferencesSource;
        loadSubnets();
    }

    /**
     * A child node that throws UnknownHostException is logged and skipped while the others still
     * load; a BackingStoreException ends loading and keeps what was added so far.
     */
    synchronized private void loadSubnets() {
        try {
            Preferences prefs = this.preferencesSource.getPreferences();
            Preferences node = prefs.node(subnetsNodeName);
            String[] children = node.childrenNames();
            for (String child : children) {
                try {
                    Preferences childNode = node.node(child);
                    SubnetInfo subnet = new SubnetInfo(childNode);
                    
                    // build lists used for lookup
                    if(subnet.getAddress() instanceof IpV4Address) {
                        v4PrefixLengths.add(subnet.getMask());
                    } else {
                        v6PrefixLengths.add(subnet.getMask());
                    }
                     
                    // Masking here must match the masking in findSubnet, or the key lookup would
                    // miss.
                    AgentAddress prefix = subnet.getAddress().getPrefix(subnet.getMask());
                    TreeSet<SubnetInfo> entry = subnetsByNetwork.get(prefix);
                    if(entry == null) {
                        entry = new TreeSet<SubnetInfo>();
                        subnetsByNetwork.put(prefix, entry);
                    }
                    entry.add(subnet);
                    
                } catch(UnknownHostException ex) {
                    logger.severe("SubnetManager.loadSubnets: exception creating address: " + ex);                    
                }
            }
        } catch (BackingStoreException ex) {
            logger.severe("SubnetManager.loadSubnets: backing store exception: " + ex);
        }
    }
    
    synchronized public SubnetInfo findSubnet(AgentAddress agentAddress) {
        SubnetInfo result = null;
        // Any address that is not an IpV4Address is looked up with the IPv6 lengths.
        TreeSet<Integer> prefixLengths = (agentAddress instanceof IpV4Address) ? v4PrefixLengths : v6PrefixLengths;
        Iterator<Integer> iterator = prefixLengths.descendingIterator();
        while(iterator.hasNext() && result == null) {
            Integer next = iterator.next();
            AgentAddress prefix = agentAddress.getPrefix(next);
            TreeSet<SubnetInfo> entry = subnetsByNetwork.get(prefix);
            if(entry != null) {
                Iterator<SubnetInfo> iterator2 = entry.descendingIterator();
                while(iterator2.hasNext() && result == null) {
                    SubnetInfo next2 = iterator2.next();
                    //validate
                    AgentAddress check = agentAddress.getPrefix(next2.getMask());
                    AgentAddress match = next2.getAddress().getPrefix(next2.getMask());
                    if(check.equals(match)) result = next2;
                }
            }
        }
        
        // No matching length or entry falls back to the shared defaultSubnet.
        return result == null ? defaultSubnet : result;
    }

    /**
     * @return list of subnet information
     */
    synchronized public List<SubnetInfo> getSubnets() {
        // The list is built fresh on each call, and its order follows HashMap iteration, so it is
        // not sorted across prefixes.
        ArrayList<SubnetInfo> result = new ArrayList<SubnetInfo>();
        Collection<TreeSet<SubnetInfo>> collection = subnetsByNetwork.values();
        for(TreeSet<SubnetInfo> entry : collection) {
            result.addAll(entry);
        }
        return result;
    }

    /**
     * @param subnets new subnet information, replaces all entries
     */
    synchronized public void setSubnets(List<SubnetInfo> subnets) {

        // clear old info
        v4PrefixLengths.clear();
        // All three indexes are cleared together before refilling, so no length or entry from the
        // old configuration survives.
        v6PrefixLengths.clear();
        subnetsByNetwork.clear();
        
        // fill in new info
        for(SubnetInfo subnet: subnets) {
            // build lists used for lookup
            if(subnet.getAddress() instanceof IpV4Address) {
                v4PrefixLengths.add(subnet.getMask());
            } else {
                v6PrefixLengths.add(subnet.getMask());
            }
            
            AgentAddress prefix = subnet.getAddress().getPrefix(subnet.getMask());
            TreeSet<SubnetInfo> entry = subnetsByNetwork.get(prefix);
            if(entry == null) {
                entry = new TreeSet<SubnetInfo>();
                subnetsByNetwork.put(prefix, entry);
            }
            // A subnet that its TreeSet ranks equal to one already present is dropped, so it is
            // neither kept nor saved.
            entry.add(subnet);
        }
        
        // The in-memory indexes are already replaced before persisting. If the store throws, the
        // error is only logged, and the stored children may already be partly removed.
        try {
            Preferences prefs = preferencesSource.getPreferences();
            Preferences node = prefs.node(subnetsNodeName);
            // erase old config
            String[] children = node.childrenNames();
            // Every existing child is removed first, so the store ends up holding only the new
            // list.
            for (String child : children) {
                Preferences childNode = node.node(child);
                childNode.removeNode();
            }
            // write new config
            Collection<TreeSet<SubnetInfo>> values = subnetsByNetwork.values();
            // Saving walks the rebuilt index rather than the argument list, so only the entries
            // kept by the TreeSets are written.
            for ( TreeSet<SubnetInfo> entry : values) {
                for(SubnetInfo subnet : entry) {
                    subnet.save(node);
                }
            }
        } catch (BackingStoreException ex) {
            logger.severe("SubnetManager.updateSubnets: backing store exception: " + ex);
        } 
    }

    /**
     * Runs findSubnet on fixed IPv4 and IPv6 samples and prints each result to standard output; an
     * address that fails to parse prints the exception message and the loop goes on.
     */
    private void printSampleLookups() {
        String[] sampleAddresses = new String[] {
            "10.1.2.4","10.0.0.1","10.0.1.1", 
            "10.2.5.6", "10.2.0.0", "0F8A:0F8A::1111", "0B91:0AFE:ABCD:ABCD:ABCD:ABCD::"
        };
        for(String test : sampleAddresses) {
            try {
                AgentAddress agentAddress = AgentAddress.parse(test);
                SubnetInfo subnet = findSubnet(agentAddress);
                System.out.println("subnet for: " + agentAddress + " = " + subnet);
            } catch (UnknownHostException ex) {
                System.out.println(ex.getMessage());
            }
        }
    }
    
}
