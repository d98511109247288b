/*
 * Reads, sets and clears interface counter thresholds for the agent and ifIndex given in the first
 * two path segments, both parsed by ServerUtil. GET returns the setting from the LocalServer's
 * getThresholdValue, or 404 naming the qualified interface. PUT stores the parsed
 * IfCountersThreshold with setThresholdValue, and DELETE clears it by passing null to the same
 * method. PUT and DELETE return null, which JsonServlet writes as 204.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThreshold;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThresholdSetting;
import com.elbenia.sflowtrend.sflow.decode.AgentAddress;

import javax.servlet.http.HttpServletRequest;

/**
 * Manage interface counter thresholds.
 * 
 * Path segments: $AGENT_ADDRESS/$IF_INDEX
 */
public class ThresholdServlet extends JsonServlet<IfCountersThreshold> {
	private static final TypeReference<IfCountersThreshold> thresholdType = new TypeReference<IfCountersThreshold>() { };

	private LocalServer thresholdService;

	public ThresholdServlet(ApiResource resource, LocalServer thresholdService) {
		super(resource, 2, thresholdType);
		this.thresholdService = thresholdService;
	}
	@Override
	Object executeGet(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		// Missing segments are not rejected: no segment gives a null agent and no second segment
		// gives ifIndex -1, and both are passed to the service unchanged.
		AgentAddress agent = ServerUtil.getAgent(pathSegments);
		long ifIndex = ServerUtil.getIfIndex(pathSegments);
		IfCountersThresholdSetting t = thresholdService.getThresholdValue(agent, ifIndex);
		if(t != null) {
			return t;
		}
		throw new SftServletException("ThresholdServlet.executeGet", 404, 
				ServerResource.servletUnknownInterface, ServerResource.interfaceQualified.formatFor(request.getLocale(), agent, ifIndex));
	}
	@Override
	Object executePut(HttpServletRequest request, String[] pathSegments, IfCountersThreshold entity)
			throws SftServletException {
		AgentAddress agent = ServerUtil.getAgent(pathSegments);
		long ifIndex = ServerUtil.getIfIndex(pathSegments);
		thresholdService.setThresholdValue(agent, ifIndex, entity);
		return null;
	}
	@Override
	Object executeDelete(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		AgentAddress agent = ServerUtil.getAgent(pathSegments);
		long ifIndex = ServerUtil.getIfIndex(pathSegments);
		thresholdService.setThresholdValue(agent, ifIndex, null);
		return null;
	}

}
