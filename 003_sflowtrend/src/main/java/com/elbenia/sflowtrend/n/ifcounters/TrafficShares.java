/*
 * Ranks the addresses and ports carrying the most traffic over the ten minutes before the client's
 * last data time, optionally for one agent. The constructor runs a root-cause query. Each row adds
 * its frame count to per-key groups, split by interface, and to a per-interface total.
 * finishShares turns each group's counts into fractions of those interface totals and sums them
 * into a key score. It keeps the top keys, whose per-interface fractions getSharesFor then
 * returns.
 */
package com.elbenia.sflowtrend.n.ifcounters;

import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.BoundedTopList;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ThresholdFilter;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameResolver;
import com.elbenia.sflowtrend.database.query.function.ResolveFunction;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameFunction;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.NamePair;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.ui.Options;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrafficShares
{
    /**
     * 1000 × 60 × 10 = 600000 ms, used both as the look-back span and as the query interval.
     */
    private static final int PERIOD_MS = (1000 * 60) * 10;
    public static final int MAX_SHARES = 10;
    public static final int DEFAULT_CAPACITY = 10;

    /**
     * Fields a key is matched against in toFilter: either source or destination.
     */
    private static final Set<SFlowField> addressKeys =
            SFlowField.of(SFlowField.srcAddr, SFlowField.destAddr);
    private static final Set<SFlowField> portKeys =
            SFlowField.of(SFlowField.srcPort, SFlowField.destPort);

    /**
     * Result columns for interface name and label and for port service names; row.getString reads
     * each of them.
     */
    private static final MetricDimension interfaceKey =
            new InterfaceNameFunction(null, SFlowField.srcOrDestInterface);
    private static final MetricDimension interfaceLabelKey =
            new InterfaceNameResolver(null, SFlowField.srcOrDestInterface);
    private static final MetricDimension srcPortKey =
            new ResolveFunction(null, SFlowField.srcPort);
    private static final MetricDimension destPortKey =
            new ResolveFunction(null, SFlowField.destPort);

    /**
     * The top MAX_SHARES keys ranked by summed fraction, filled once by finishShares.
     */
    private BoundedTopList<FlowKey, Float> shares =
            new BoundedTopList<FlowKey, Float>(MAX_SHARES);
    /**
     * Keys are equal by value alone, so an address and a port with the same text share one group.
     */
    private Map<FlowKey, Group> groups = new HashMap<FlowKey, Group>();
    /**
     * Frames per interface across all rows, the denominator used in normalization.
     */
    private Map<NamePair, Long> totals =
            new HashMap<NamePair, Long>();

    public TrafficShares(
            LocalClient client,
            NetworkAddress agent,
            ThresholdFilter.ThresholdMetric thresholdType,
            boolean rootCauseMode,
            ClientQueryController rootCauseController)
            throws ConnectionException, QueryException, QueryUnknownFieldException
    {
        // The window ends at the newest data time the client reports and starts 600000 ms earlier.
        Date endTime = client.getLastDataTime();
        MinuteDate startTime = new MinuteDate(endTime.getTime() - PERIOD_MS);
        Set<NetworkAddress> agentSet = null;

        // A null agent leaves agentSet null in the query call; otherwise the set holds just that
        // agent.
        if (agent != null) {
            agentSet = new HashSet<NetworkAddress>(2);
            agentSet.add(agent);
        }

        boolean doLookup = Options.getInstance().isResolveIpAddr();
        QueryResults dataQuery = client.runRootCauseQuery(startTime, endTime,
                                                       PERIOD_MS, agentSet,
                                                       rootCauseController,
                                                       doLookup, thresholdType,
                                                       rootCauseMode);

        ResolveFunction srcAddrKey = null;
        ResolveFunction destAddrKey = null;
        // Name-resolution columns exist only when IP lookup is on; otherwise names stay empty and
        // AddressFlowKey shows the raw address.
        if (doLookup) {
            srcAddrKey = new ResolveFunction(null, SFlowField.srcAddr);
            destAddrKey = new ResolveFunction(null, SFlowField.destAddr);
        }

        for (QueryResults.Row row : dataQuery) {
            String agentId = row.getString(SFlowField.agent);
            String ifIndex = row.getString(SFlowField.srcOrDestIfIndex);
            String ifName = row.getString(interfaceKey);
            String ifAlias = row.getString(interfaceLabelKey);
            String srcAddr = row.getString(SFlowField.srcAddr);
            String srcName = (doLookup) ? row.getString(srcAddrKey) : "";
            String destAddr = row.getString(SFlowField.destAddr);
            String destName = (doLookup) ? row.getString(destAddrKey) : "";
            String srcPort = row.getString(SFlowField.srcPort);
            String srcService = row.getString(srcPortKey);
            String destPort = row.getString(SFlowField.destPort);
            String destService = row.getString(destPortKey);
            long samples;

            // A frame count that fails to parse counts as zero, so the row is still credited to
            // its keys.
            try {
                samples = (long) row.getDouble(ValueField.framesTotal);
            }
            catch (NumberFormatException ex) {
                samples = 0;
            }

            // Each row is credited to its source address and port, and to its destination address
            // and port only when they differ, so traffic a host sends to itself counts once.
            NamePair interfaceNames = new NamePair(agentId, ifIndex,
                                                               ifName, ifAlias);
            addSample(interfaceNames, new AddressFlowKey(srcAddr, srcName),
                      samples);
            addSample(interfaceNames, new PortFlowKey(srcPort, srcService),
                      samples);
            if (!srcAddr.equals(destAddr)) {
                addSample(interfaceNames, new AddressFlowKey(destAddr, destName),
                          samples);
            }

            if (!srcPort.equals(destPort)) {
                addSample(interfaceNames, new PortFlowKey(destPort, destService),
                          samples);
            }

            // The total gets the frames once per row, so a 100-frame row with distinct ends adds
            // 100 to each of four groups but only 100 to the total.
            addTotal(interfaceNames, samples);
        }

        finishShares();
    }

    private void addTotal(NamePair interfaceNames, long samples)
    {
        Long total = totals.get(interfaceNames);
        if (total != null) {
            samples += total;
        }

        totals.put(interfaceNames, samples);
    }

    /**
     * Creates the group the first time a key appears, then adds the frames under the row's
     * interface.
     */
    private void addSample(NamePair interfaceNames,
                           FlowKey flowKey, long samples)
    {
        Group group = groups.get(flowKey);
        if (group == null) {
            group = new Group();
            groups.put(flowKey, group);
        }

        group.add(interfaceNames, samples);
    }

    /**
     * A key with 30 of one interface's 100 frames and 50 of another's 200 scores 0.3 + 0.25 =
     * 0.55.
     */
    private void finishShares()
    {
        for (Map.Entry<FlowKey, Group> entry : groups.entrySet()) {
            Group group = entry.getValue();
            group.normalize();
            shares.offer(entry.getKey(), group.getTotal());
        }
    }

    public BoundedTopList<FlowKey, Float> getShares()
    {
        return(shares);
    }

    /**
     * Every interface in a group was given a total from the same row, so this lookup is non-null
     * for them.
     */
    private long getTotal(NamePair interfaceNames)
    {
        return(totals.get(interfaceNames));
    }

    /**
     * Returns null for a key that did not make the top list, so only ranked keys can be expanded.
     */
    public BoundedTopList<NamePair, Float> getSharesFor(
            TrafficShares.FlowKey flowKey)
    {
        if (shares.containsKey(flowKey)) {
            Group group = groups.get(flowKey);
            if (group != null) {
                return(group.toShares());
            }
        }

        return(null);
    }

    public int getTotalCount()
    {
        return(totals.size());
    }

    /**
     * Equality, hashing and ordering use only value; label and fields affect display and filtering
     * only.
     */
    public static class FlowKey implements Comparable<FlowKey>
    {
        protected String value;
        protected String label = null;
        private Set<SFlowField> fields = null;

        public FlowKey(String value)
        {
            this.value = value;
        }

        public FlowKey(String value, Set<SFlowField> fields)
        {
            this(value);
            this.fields = fields;
        }

        /**
         * Joins a match on value for each field with ||, in the set's iteration order; for fields
         * a and b and value 80 this gives a == "80" || b == "80", and with no fields it gives an
         * empty string.
         */
        public String toFilter()
        {
            if ((fields == null) || (fields.size() == 0)) {
                return("");
            }

            boolean firstTime = true;
            StringBuilder builder = new StringBuilder();
            for (SFlowField field : fields) {
                if (!firstTime) {
                    builder.append(" || ");
                }
                else {
                    firstTime = false;
                }

                builder.append(field.getName()).append(" == \"").
                        append(value).append('"');

            }

            return(builder.toString());
        }

        public String describe()
        {
            return(toString());
        }

        @Override
        public int compareTo(FlowKey otherKey)
        {
            return(value.compareTo(otherKey.value));
        }

        @Override
        public int hashCode()
        {
            return(value.hashCode());
        }

        @Override
        public boolean equals(Object otherObject)
        {
            if (otherObject instanceof FlowKey) {
                FlowKey otherKey = (FlowKey) otherObject;
                return(value.equals(otherKey.value));
            }

            return(false);
        }

        @Override
        public String toString()
        {
            return((label != null) ? label : value);
        }
    }

    /**
     * Label is the resolved host name and must be non-null; when it is empty, both display forms
     * fall back to the raw address.
     */
    public static class AddressFlowKey extends FlowKey
    {
        public AddressFlowKey(String value, String label)
        {
            super(value, addressKeys);
            this.label = label;
        }

        @Override
        public String describe()
        {
            if (label.length() > 0) {
                return(label + " (" + value + ')');
            }

            return(value);
        }

        @Override
        public String toString()
        {
            return((label.length() > 0) ? label : value);
        }
    }

    /**
     * With a service name the label becomes, for example, 80 (http); with an empty name the label
     * stays null and only the port is shown.
     */
    static class PortFlowKey extends FlowKey
    {
        public PortFlowKey(String value, String label)
        {
            super(value.toString(), portKeys);
            if (label.length() > 0) {
                this.label = this.value + " (" + label + ')';
            }
        }
    }

    /**
     * Inner class so normalize can reach the outer interface totals; shares hold raw frame counts
     * until normalize replaces them with fractions.
     */
    private class Group
    {
        private Map<NamePair, Share> totals =
                new HashMap<NamePair, Share>();
        /**
         * Stays 0 until normalize runs; a second normalize would divide the shares again and add
         * to this sum.
         */
        private float total = 0;

        void add(NamePair interfaceNames, long samples)
        {
            Share share = totals.get(interfaceNames);
            if (share == null) {
                share = new Share();
                totals.put(interfaceNames, share);
            }

            share.setShare(share.getShare() + samples);
        }

        private void normalize()
        {
            for (Map.Entry<NamePair, Share> entry :
                 totals.entrySet())
            {
                Share share = entry.getValue();
                NamePair interfaceNames = entry.getKey();
                // Divided by the interface's total over all rows, so one row counts toward several
                // keys and the fractions on one interface can add up to more than 1.
                float normalShare = share.getShare() /
                        (float) TrafficShares.this.getTotal(interfaceNames);
                share.setShare(normalShare);
                total = total + normalShare;
            }
        }

        private final float getTotal()
        {
            return(total);
        }

        /**
         * Builds a fresh list of at most MAX_SHARES interfaces ranked by share; called before
         * normalize, it would rank raw counts.
         */
        private BoundedTopList<NamePair, Float> toShares()
        {
            BoundedTopList<NamePair, Float> shares =
                    new BoundedTopList<NamePair, Float>(MAX_SHARES);
            for (Map.Entry<NamePair, Share> entry :
                 totals.entrySet())
            {
                shares.offer(entry.getKey(), entry.getValue().getShare());
            }

            return(shares);
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<NamePair, Share> entry : totals.entrySet())
            {
                builder.append(entry.getKey().toString()).append(" = ").
                        append(entry.getValue().getShare()).append(", ");
            }

            builder.append("Total = ").append(total);

            return(builder.toString());
        }

        /**
         * Mutable float holder, so a map entry can be updated in place without a new put.
         */
        private class Share
        {
            private float share;

            final float getShare()
            {
                return(share);
            }

            final void setShare(float share)
            {
                this.share = share;
            }
        }
    }
}
