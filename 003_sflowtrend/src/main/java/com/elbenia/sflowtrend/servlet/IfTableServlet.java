/*
 * Answers GET with the IfTable that the LocalServer's getAgentConfig returns for the agent named
 * in the first path segment. parseAgent rejects a missing segment or an address that cannot be
 * parsed with 400. A null table from the service becomes 404 naming the agent.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.sflow.decode.AgentAddress;
import com.elbenia.sflowtrend.snmp.IfTable;

import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * Return the IfTable for an agent.
 * 
 * Path segments: $AGENT_ADDRESS
 */
public class IfTableServlet extends JsonServlet2 {
	private LocalServer ifTableService;

	public IfTableServlet(ApiResource resource, LocalServer ifTableService) {
		super(resource, 1);
		this.ifTableService = ifTableService;
	}
	/**
	 * ServerUtil.getAgent returns null when no segment is present, but this method throws
	 * servletNoAgent instead, so executeGet never passes a null agent to the service.
	 */
	private static AgentAddress parseAgent(String[] pathSegments) throws SftServletException {
		AgentAddress agent = null;
		if(pathSegments.length > 0) {
			try {
				agent = AgentAddress.fromString(pathSegments[0]);
			} catch (UnknownHostException e) {
				throw new SftServletException("IfTableServlet.getAgent", 400, 
						ServerResource.servletIllegalAddress, pathSegments[0]);
			}
		} else {
			throw new SftServletException("IfTableServlet.getAgent", 400, 
					ServerResource.servletNoAgent);
		}
		return agent;
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		AgentAddress agent = parseAgent(pathSegments);
		IfTable t = ifTableService.getAgentConfig(agent);
		if(t != null) {
			return t;
		}
		throw new SftServletException("IfTableServlet.executeGet", 404, 
				ServerResource.servletUnknownAgent, agent);
	}
}
