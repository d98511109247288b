/*
 * Accumulates traffic between hardware address pairs, keeping a byte total for each reporting
 * agent, plus an index from source and destination network address pairs to the hardware pairs
 * seen carrying them. Both writers are synchronized; the two readers are not, and each returns the
 * stored map or set, or null for a pair never recorded.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Table for holding traffic matrix data.
 *
 */
class TrafficMatrix {
    // initial capacities of the two tables
    private static final int pairIndex = 256 * 2;
    /**
     * Both constants are initial HashMap capacities, not limits.
     */
    private static final int pairBytes = 256 * 2;

    /**
     * Keyed by ordered (source, destination) hardware pair; the inner map holds the running byte
     * total per agent.
     */
    private Map<Pair<HardwareAddress, HardwareAddress>,
            Map<NetworkAddress, Long>> bytesByPair
            = new HashMap<Pair<HardwareAddress, HardwareAddress>,
                Map<NetworkAddress, Long>>(pairBytes);

    /**
     * Keyed by ordered (source, destination) network pair; lookups build a fresh Pair, so they
     * match only through Pair's equality.
     */
    private Map<Pair<NetworkAddress, NetworkAddress>,
        Set<Pair<HardwareAddress, HardwareAddress>>> indexByPair
            = new HashMap<Pair<NetworkAddress, NetworkAddress>,
            Set<Pair<HardwareAddress, HardwareAddress>>>(pairIndex);

    TrafficMatrix() {
    }

    synchronized void addPairIndex(HardwareAddress src, HardwareAddress dst,
            NetworkAddress srcIp, NetworkAddress dstIp) {
        // A pair with a missing network address is not indexed at all; the hardware addresses are
        // not checked.
        if (srcIp != null && dstIp != null) {
            Pair<HardwareAddress, HardwareAddress> muples
                    = new Pair<HardwareAddress, HardwareAddress>(src, dst);
            Pair<NetworkAddress, NetworkAddress> tuples
                    = new Pair<NetworkAddress, NetworkAddress>(srcIp, dstIp);
            Set<Pair<HardwareAddress, HardwareAddress>> index
                    = indexByPair.get(tuples);
            if (index == null) {
                index = new HashSet<Pair<HardwareAddress, HardwareAddress>>();
                indexByPair.put(tuples, index);
            }
            // The set ignores a hardware pair that is already present.
            index.add(muples);
        }
    }

    synchronized void addBytes(NetworkAddress agent, HardwareAddress src,
            HardwareAddress dst, long bytes) {
        Pair<HardwareAddress, HardwareAddress> pair
                = new Pair<HardwareAddress, HardwareAddress>(src, dst);
        Map<NetworkAddress, Long> agentBytes = bytesByPair.get(pair);
        if (agentBytes == null) {
            agentBytes = new HashMap<NetworkAddress, Long>();
            bytesByPair.put(pair, agentBytes);
        }
        Long prevBytes = agentBytes.get(agent);
        // Example: adding 100 and then 50 bytes for the same agent and pair stores 150, while a
        // different agent keeps its own total.
        agentBytes.put(agent, prevBytes == null ? bytes : prevBytes + bytes);
    }

    Map<NetworkAddress, Long> getBytes(HardwareAddress src,
            HardwareAddress dst) {
        Pair<HardwareAddress, HardwareAddress> pair
                = new Pair<HardwareAddress, HardwareAddress>(src, dst);
        return bytesByPair.get(pair);
    }

    Set<Pair<HardwareAddress, HardwareAddress>> getPairs(NetworkAddress srcIp,
            NetworkAddress dstIp) {
        Pair<NetworkAddress, NetworkAddress> tuples
                = new Pair<NetworkAddress, NetworkAddress>(srcIp, dstIp);
        return indexByPair.get(tuples);
    }
}
