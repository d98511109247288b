/*
 * Reads, sets and clears the threshold for one interface. The interface is addressed by an agent
 * and an interface index, taken from the path elements through ServerUtil.getAgent and
 * ServerUtil.getIfIndex. PUT stores the decoded Threshold and DELETE stores null in the same slot.
 * GET returns the stored value or 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.monitor.threshold.Threshold;
import com.elbenia.sflowtrend.monitor.threshold.ThresholdValue;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.sflow.agent.Agent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns threshold for particular interface and sets it.
 * Deleting sets it to null to indicate no threshold.
 */
public class ThresholdServlet extends EntityServlet<Threshold> {
    private static final TypeReference<Threshold> TYPE_REFERENCE = 
            new TypeReference<Threshold>() {};
            
    private LocalServer store;
    
	public ThresholdServlet(LocalServer store) {
		super(2, TYPE_REFERENCE);
        this.store = store;
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
        Agent agentId = ServerUtil.getAgent(requestElements);
        long index = ServerUtil.getIfIndex(requestElements);
        ThresholdValue thresholdValue = store.getThresholdValue(agentId, index);
        // A null from the store becomes 404, and the message names the interface formatted in the
        // request locale from the agent and index.
        if (thresholdValue != null)
            return thresholdValue;
        else
    		throw new SFTServletException("ThresholdServlet.executeGet", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletUnknownInterface, ServerResource.interfaceQualified.format(resolveLocale(request), agentId, index));
	}

	@Override
	Object executePut(HttpServletRequest request, String[] requestElements, Threshold entityObj) throws SFTServletException
	{
        Agent agentId = ServerUtil.getAgent(requestElements);
        long index = ServerUtil.getIfIndex(requestElements);
        store.setThresholdValue(agentId, index, entityObj);
        return null;
	}

	@Override
	Object executeDelete(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
        Agent agentId = ServerUtil.getAgent(requestElements);
        long index = ServerUtil.getIfIndex(requestElements);
        // Clearing reuses setThresholdValue with null in place of a Threshold. This method makes
        // no check that a threshold existed before clearing it.
        store.setThresholdValue(agentId, index, null);
        return null;
	}
}
