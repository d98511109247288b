package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses the path segments that handlers share: agent address, interface index and comma
 * separated lists.
 */
class QueryParser {

    /**
     * Compiled once and shared; a Pattern is immutable and can be used from several threads at
     * once.
     */
    static final Pattern listSeparator = Pattern.compile(",");

    /**
     * Duplicates collapse; split drops trailing empty strings but keeps an empty leading item.
     */
    static Set<String> parseStringSet(String input) {
        // An empty input gives a set holding one empty string, because splitting "" returns [""].
        Set<String> result = new HashSet<>();
        for(String str : listSeparator.split(input))
            result.add(str);
        return result;
    }

    /**
     * Unlike parseStringSet, this keeps order and duplicates: "a,,b" gives ["a", "", "b"].
     */
    static String[] splitIds(String input) {
        return listSeparator.split(input);
    }

    /**
     * The address in the first segment; null when there is no segment.
     */
    static NetworkAddress parseAddress(String[] pathSegments) throws HttpException {
        NetworkAddress agent = null;
        if(pathSegments.length > 0) {
            try {
                agent = NetworkAddress.parse3(pathSegments[0]);
            } catch(UnknownHostException e) {
                // The message names the segment as received, so the client sees which address was
                // rejected.
                throw new HttpException("QueryParser.parseAddress", 400,
                        ServerResource.servletIllegalAddress, pathSegments[0]);
            }
        }
        return agent;
    }

    /**
     * The source id is read the same way as the agent address, from the first segment.
     */
    static NetworkAddress parseSourceId(String[] pathSegments) throws HttpException {
        return parseAddress(pathSegments);
    }

    /**
     * The number in the second segment; -1 when it is missing. Values are not range checked.
     */
    static long parseIfIndex(String[] pathSegments) throws HttpException {
        // -1 stands for "no interface given" when there is only one segment.
        long ifIndex = -1L;
        if(pathSegments.length > 1) {
            try {
                ifIndex = Long.parseLong(pathSegments[1]);
            } catch(NumberFormatException e) {
                throw new HttpException("QueryParser.parseIfIndex", 400,
                        ServerResource.servletIllegalInterface, pathSegments[1]);
            }
        }
        return ifIndex;
    }

    /**
     * The data source is read the same way as the interface index, from the second segment.
     */
    static long parseDataSource(String[] pathSegments) throws HttpException {
        return parseIfIndex(pathSegments);
    }
}
