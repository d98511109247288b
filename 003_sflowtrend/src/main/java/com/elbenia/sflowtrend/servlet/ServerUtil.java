/*
 * Parsing helpers shared by the servlets in this package: the ALL keyword and comma pattern for
 * agent lists, getAgent and getIfIndex for the agent and interface path segments, and splitToSet
 * for deduplicated comma lists. Malformed input is reported as a 400 SftServletException.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.sflow.decode.AgentAddress;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility methods used by several servlets
 */
public class ServerUtil {

	public static final String ALL_AGENTS = "ALL";

	static final Pattern COMMA_PATTERN = Pattern.compile(",");

	static AgentAddress getAgent(String[] pathSegments) throws SftServletException {
		AgentAddress agent = null;
		if(pathSegments.length > 0) {
			try {
				agent = AgentAddress.fromString(pathSegments[0]);
			} catch (UnknownHostException e) {
				throw new SftServletException("ServerUtil.getAgent", 400, 
						ServerResource.servletIllegalAddress, pathSegments[0]);
			}
		}
		// Returns null when there is no segment, so callers must accept a null agent.
		return agent;
	}

	static long getIfIndex(String[] pathSegments) throws SftServletException {
		long ifIndex = -1L;
		if(pathSegments.length > 1) {
			try {
				ifIndex = Long.parseLong(pathSegments[1]);
			} catch (NumberFormatException e) {
				throw new SftServletException("ServerUtil.getIfIndex", 400, 
						ServerResource.servletIllegalInterface, pathSegments[1]);
			}
		}
		return ifIndex;
	}

	protected static Set<String> splitToSet(String input) {
		Set<String> result = new HashSet<>();
		// Split keeps empty middle entries, so "1,,2" adds "", "1" and "2".
		for(String str : COMMA_PATTERN.split(input)) {
			result.add(str);
		}
		return result;
	}

}
