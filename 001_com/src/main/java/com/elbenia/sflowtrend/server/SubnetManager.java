/*
 * Keeps named subnets stored under a "subnets" Preferences node and maps an address to the most
 * specific subnet containing it. Subnets are grouped by their masked network address, and the
 * distinct mask lengths are kept in one sorted set per address type. The constructor loads from
 * storage, updateSubnets replaces the index and rewrites storage, and findSubnet walks the masks
 * from longest to shortest. Every public method is synchronized on the instance, so a lookup never
 * sees a half-rebuilt index.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.IPv4Address;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.SubnetInfo;
import com.elbenia.sflowtrend.support.JsonPreferencesFactory;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SubnetManager {

    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.server");
    private static final String subnetsNodeName =  "subnets";
    private static final SubnetInfo defaultSubnet;

    /**
     * These are sorted mask lengths, so findSubnet can try the longest first; a length shared by
     * several subnets is stored once.
     */
    private TreeSet<Integer> ipv6Masks = new TreeSet<Integer>();
    private TreeSet<Integer> ipv4Masks = new TreeSet<Integer>();
    private HashMap<NetworkAddress, TreeSet<SubnetInfo>> subnetsByNetwork = new HashMap<NetworkAddress, TreeSet<SubnetInfo>>();
    private JsonPreferencesFactory settings;

    static {
        SubnetInfo subnet;
        try {
            subnet = new SubnetInfo(ServerResource.subnetExternal.getText(), "0.0.0.0", 0);
        }
        catch(UnknownHostException unknownHostException) {
            Debugger.reportInternalError("SubnetManager.static",unknownHostException);
            subnet = null;
        }
        defaultSubnet = subnet;
    }

    public SubnetManager(JsonPreferencesFactory settings) {
        this.settings = settings;
        loadSubnets();
    }

    private synchronized void loadSubnets() {
        try {
            // node() creates the subnets node if it is missing, so a fresh store yields no
            // children and empty indexes.
            Preferences subnets = settings.getRootNode().node(subnetsNodeName);
            for(String name : subnets.childrenNames()) {
                try {
                    SubnetInfo subnet = new SubnetInfo(subnets.node(name));
                    // The set chosen for each address type here is the same one findSubnet and
                    // updateSubnets use for that type, which keeps lookups consistent with what
                    // was loaded.
                    if(subnet.getAddress() instanceof IPv4Address) ipv6Masks.add(subnet.getMask());
                    else ipv4Masks.add(subnet.getMask());
                    NetworkAddress network = subnet.getAddress().mask(subnet.getMask());
                    TreeSet<SubnetInfo> s = subnetsByNetwork.get(network);
                    if(s == null) {
                        s = new TreeSet<SubnetInfo>();
                        subnetsByNetwork.put(network, s);
                    }
                    s.add(subnet);
                }
                catch(UnknownHostException unknownHostException) {
                    // A bad stored entry is logged and skipped, and the remaining children still
                    // load.
                    log.severe("SubnetManager.loadSubnets: exception creating address: " + unknownHostException);
                }
            }
        }
        catch(BackingStoreException e) {
            log.severe("SubnetManager.loadSubnets: backing store exception: " + e);
        }
    }

    public synchronized SubnetInfo findSubnet(NetworkAddress address) {
        TreeSet<Integer> masks = address instanceof IPv4Address ? ipv6Masks : ipv4Masks;
        Iterator<Integer> it = masks.descendingIterator();
        SubnetInfo found = null;
        while(it.hasNext() && found == null) {
            int mask = it.next();
            NetworkAddress network = address.mask(mask);
            TreeSet<SubnetInfo> s = subnetsByNetwork.get(network);
            if(s != null) {
                Iterator<SubnetInfo> dit = s.descendingIterator();
                while(dit.hasNext() && found == null) {
                    SubnetInfo candidate = dit.next();
                    NetworkAddress a = address.mask(candidate.getMask());
                    NetworkAddress cf = candidate.getAddress();
                    NetworkAddress ca = cf.mask(candidate.getMask());
                    if(a.equals(ca)) found = candidate;
                }
            }
        }
        return (found != null) ? found : defaultSubnet;
    }

    public synchronized List<SubnetInfo> getSubnets() {
        // This builds a new list, grouped by network bucket in HashMap iteration order.
        ArrayList<SubnetInfo> result = new ArrayList<SubnetInfo>();
        Iterator<TreeSet<SubnetInfo>> nt = subnetsByNetwork.values().iterator();
        while(nt != null && nt.hasNext()) {
            TreeSet<SubnetInfo> subnets = nt.next();
            result.addAll(subnets);
        }
        return result;
    }

    public synchronized void updateSubnets(List<SubnetInfo> updatedset) {
        // The in-memory index is cleared and rebuilt before storage is touched. A
        // BackingStoreException below therefore leaves memory updated but storage only partly
        // rewritten.
        ipv6Masks.clear();
        ipv4Masks.clear();
        subnetsByNetwork.clear();
        Iterator<SubnetInfo> it = updatedset.iterator();
        while(it != null && it.hasNext()) {
            SubnetInfo subnet = it.next();
            if(subnet.getAddress() instanceof IPv4Address) ipv6Masks.add(subnet.getMask());
            else ipv4Masks.add(subnet.getMask());
            NetworkAddress network = subnet.getAddress().mask(subnet.getMask());
            TreeSet<SubnetInfo> s = subnetsByNetwork.get(network);
            if(s == null) {
                s = new TreeSet<SubnetInfo>();
                subnetsByNetwork.put(network, s);
            }
            s.add(subnet);
        }

        try {
            Preferences subnets = settings.getRootNode().node(subnetsNodeName);
            // Every existing child is removed first, so subnets missing from the new list do not
            // come back on the next load.
            for(String name : subnets.childrenNames()) {
                Preferences node = subnets.node(name);
                node.removeNode();
            }

            Iterator<TreeSet<SubnetInfo>> nt = subnetsByNetwork.values().iterator();
            while(nt != null && nt.hasNext()) {
                TreeSet<SubnetInfo> s = nt.next();
                Iterator<SubnetInfo> sit = s.iterator();
                while(sit != null && sit.hasNext()) {
                    SubnetInfo subnet = sit.next();
                    // Each subnet writes itself under the subnets node, and loadSubnets reads
                    // these children back through the SubnetInfo(Preferences) constructor.
                    subnet.saveTo(subnets);
                }
            }
        }
        catch(BackingStoreException backingStoreException) {
            log.severe("SubnetManager.updateSubnets: backing store exception: " + backingStoreException);
        }
     }

    private void testSubnets() {
        String[] addresses = { "10.1.2.4", "10.0.0.1", "10.0.1.1", "10.2.5.6", "10.2.0.0", "0F8A:0F8A::1111", "0B91:0AFE:ABCD:ABCD:ABCD:ABCD::" };
        for(String address : addresses) {
            try {
                NetworkAddress network = NetworkAddress.parse3(address);
                System.out.println("subnet for: " + network + " = " + findSubnet(network));
            }
            catch(UnknownHostException unknownHostException) {
                System.out.println(unknownHostException.getMessage());
            }
        }
    }
}
