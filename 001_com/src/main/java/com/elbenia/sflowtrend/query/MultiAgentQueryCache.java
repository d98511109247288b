/*
 * Collects flow rows reported by several agents and puts on each row's counter a ratio of how
 * often its traffic was counted across agents. updateTrafficData feeds a TrafficMatrix with
 * per-agent values keyed by MAC pair and links MAC pairs to IP pairs. createTablePeriod sets a MAC
 * ratio on each entry and merges entries after the MAC fields are dropped from the executor. It
 * then sets an IP ratio after the IP fields are dropped and hands the counters to a fresh
 * QueryCache, which builds the table. reset re-adds the dropped fields.
 */
package com.elbenia.sflowtrend.query;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.Select;
import com.elbenia.sflowtrend.support.Pair;

public class MultiAgentQueryCache extends QueryCache {
    private static final Set<SFlowField> macFields = SFlowField.of(SFlowField.srcMACAddr,SFlowField.destMACAddr);
    private static final Set<SFlowField> ipFields = SFlowField.of(SFlowField.srcIPAddr,SFlowField.destIPAddr);
    /**
     * Largest per-agent value of each MAC pair, filled by computeMacRatio and reused by
     * computeIpRatio.
     */
    private Map<Pair<HardwareAddress,HardwareAddress>,Long> macPairMaxima = new HashMap<Pair<HardwareAddress, HardwareAddress>, Long>();
    private TrafficMatrix trafficCache = new TrafficMatrix();
    private Map<ValueSource,Integer> agentIndex;

    /**
     * This parent gets false and no agent index, while the per-period table built in
     * createTablePeriod gets true and agentIndex.
     */
    MultiAgentQueryCache(Query<?,?> query, MinuteDate timestamp, Map<ValueSource,Integer> agentIndex) {
        super(query,timestamp,false,null);
        this.agentIndex = agentIndex;

        registerKeys();
    }

    /**
     * createTablePeriod removes these fields from the executor, so they are added both on
     * construction and after every reset.
     */
    private void registerKeys() {
        Select select = query.getExecutor();
        select.addFields(macFields);
        select.addFields(ipFields);
    }

    public void updateTrafficData(ValueSource reader, Cursor cursor) {
        try {
            HardwareAddress src = (HardwareAddress)reader.readValue(SFlowField.srcMACAddr);
            HardwareAddress dest = (HardwareAddress)reader.readValue(SFlowField.destMACAddr);
            NetworkAddress srcIP = (NetworkAddress)reader.readValue(SFlowField.srcIPAddr);
            NetworkAddress destIP = (NetworkAddress)reader.readValue(SFlowField.destIPAddr);
            NetworkAddress agent = (NetworkAddress)reader.readValue(SFlowField.agent);
            // The framesTotal raw value is what addBytes records for this agent and MAC pair.
            long value = cursor.getRawField(ValueField.framesTotal,reader);

            trafficCache.addPairIndex(src,dest,srcIP,destIP);
            trafficCache.addBytes(agent,src,dest,value);
        } catch(QueryUnknownFieldException uex) {
            // The row is skipped, so the matrix lacks its traffic.
            Debugger.reportInternalError("MultiAgentQueryCache.updateTrafficData",uex);
        }
    }

    @Override
    SortedResultTable<ValueSource> createTablePeriod(MinuteDate timestamp) throws QueryException {
        try {
            Select select = query.getExecutor();
            Map<ValueSource,Counter> coreEntries = new HashMap<ValueSource,Counter>();

            // MAC fields are removed before the merge; rows whose keys then match in coreEntries
            // are combined, the first row's counter is stored as is and later ones merge into it.
            select.removeFields(macFields);
            for(Map.Entry<ValueSource, Counter> entry : entries.entrySet()) {
                ValueSource reader = entry.getKey();
                Counter counter = entry.getValue();
                HardwareAddress src = (HardwareAddress)reader.readValue(SFlowField.srcMACAddr);
                HardwareAddress dest = (HardwareAddress)reader.readValue(SFlowField.destMACAddr);
                counter.setDoubleValue(computeMacRatio(src,dest));
                Counter coreCounter = coreEntries.get(reader);
                if(coreCounter == null)
                    coreEntries.put(reader,counter);
                else
                    coreCounter.merge(counter);
            }

            select.removeFields(ipFields);
            QueryCache table = new QueryCache(query,getTimestamp(),true,agentIndex);
            for(Map.Entry<ValueSource,Counter> entry : coreEntries.entrySet()) {
                ValueSource reader = entry.getKey();
                Counter counter = entry.getValue();

                NetworkAddress srcIp = (NetworkAddress)reader.readValue(SFlowField.srcIPAddr);
                NetworkAddress destIp = (NetworkAddress)reader.readValue(SFlowField.destIPAddr);
                // A counter missing either IP address keeps the MAC ratio set above.
                if((srcIp != null) && (destIp != null))
                    counter.setDoubleValue(computeIpRatio(srcIp,destIp));
                table.add(reader,counter);
            }

            // The new cache, not this one, builds the result table.
            return table.createTablePeriod(timestamp);
        } catch(QueryUnknownFieldException uex) {
            throw new QueryException("MultiAgentQueryCache.createTablePeriod",
                                      ServerResource.queryRequiredFieldMissing,uex.getUnknownField().getName());
        }
    }

    /**
     * Sums and maximizes the per-agent values recorded for the MAC pair; agents reporting 100, 80
     * and 100 give 280/100 = 2.8.
     */
    private double computeMacRatio(HardwareAddress src, HardwareAddress dest) {
        Map<NetworkAddress,Long> pairs = trafficCache.getBytes(src,dest);
        long maxBytes = 0,totalBytes = 0;

        for(Map.Entry<NetworkAddress, Long> send : pairs.entrySet()) {
            maxBytes = Math.max(maxBytes,send.getValue());
            totalBytes += send.getValue();
        }

        macPairMaxima.put(new Pair<HardwareAddress, HardwareAddress>(src,dest),maxBytes);
        return (double)totalBytes/maxBytes;
    }

    private double computeIpRatio(NetworkAddress src, NetworkAddress dest) {
        long maxBytes = 0,totalBytes = 0;
        // Each MAC pair linked to the IP pair adds its per-agent maximum: maxima 50 and 30 give
        // 80/50 = 1.6.
        for(Pair<HardwareAddress,HardwareAddress> pair : trafficCache.getPairs(src,dest)) {
            Long value = macPairMaxima.get(pair);
            // A pair with no cached maximum has it recomputed from the matrix, as computeMacRatio
            // would.
            if(value == null) {
                Collection<Long> sends = trafficCache.getBytes(pair.getFirst(),pair.getSecond()).values();
                value = Collections.max(sends);
            }
            maxBytes = Math.max(maxBytes,value);
            totalBytes += value;
        }
        return (double)totalBytes/maxBytes;
    }

    @Override
    void reset(MinuteDate timestamp) {
        super.reset(timestamp);
        registerKeys();
    }
}
