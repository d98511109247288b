/*
 * Static helpers that turn path components into typed values: the first segment into an Agent, the
 * second into an interface index, and a comma-separated string into a set. Parse failures become
 * 400 errors naming the bad segment.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.sflow.model.Agent;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ServerUtil
{
    public static final String ALL = "ALL";

    static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Returns null for an empty path; an UnknownHostException from Agent.parse becomes 400.
     */
    static Agent getAgent(final String[] path) throws SFTServletException
    {
        Agent agent = null;
        if (path.length > 0) {
            try {
                agent = Agent.parse(path[0]);
            }
            catch (UnknownHostException ex) {
                throw new SFTServletException("ServerUtil.getAgent", 400,
                    ServerResource.servletIllegalAddress, path[0]);
            }
        }
        return agent;
    }

    static long getIfIndex(final String[] path) throws SFTServletException
    {
        long ifIndex = -1;
        if (path.length > 1) {
            try {
                ifIndex = Long.parseLong(path[1]);
            }
            catch (NumberFormatException ex) {
                throw new SFTServletException("ServerUtil.getIfIndex", 400,
                    ServerResource.servletIllegalInterface,path[1]);
            }
        }
        return ifIndex;
    }

    /**
     * Duplicates collapse and order is lost, so "a,b,a" gives {a, b}. Trailing empty items are
     * dropped, so "a,," gives {a}. An empty string gives a set holding one empty string.
     */
    protected static Set<String> splitToSet(final String value)
    {
        Set<String> valueSet = new HashSet<>();
        final String[] items = COMMA_PATTERN.split(value);
        for (final String item : items) {
            valueSet.add(item);
        }
        return valueSet;
    }
}
