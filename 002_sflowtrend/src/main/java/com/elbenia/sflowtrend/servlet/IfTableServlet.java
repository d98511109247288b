/*
 * Answers GET with the interface table for one agent, whose address is the first path element.
 * parseAgent turns that element into an Agent, and the store is then asked for that agent's
 * details.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.device.IfTable;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.sflow.agent.Agent;

import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the interface table for an agent
 * identified by its address.
 */
public class IfTableServlet extends UntypedServlet {
	private LocalServer store;
	
	public IfTableServlet(LocalServer store) {
		super(1);
		
        this.store = store;
	}
	
	/**
	 * A missing element gives 400 with servletNoAgent, and an unparseable address gives 400 naming
	 * the string. Only the first element is read.
	 */
	private static Agent parseAgent(String[] requestElements) throws SFTServletException {
		if (requestElements.length > 0)
			try {
				return Agent.parse(requestElements[0]);
			} catch (UnknownHostException e) {
	    		throw new SFTServletException("IfTableServlet.getAgent", HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalAddress, requestElements[0]);
			}
		else
    		throw new SFTServletException("IfTableServlet.getAgent", HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletNoAgent);
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
        Agent agent = parseAgent(requestElements);
        IfTable agentDetails = store.getAgentDetails(agent);
        // A null from the store means the agent is not known, which is reported as 404 naming the
        // parsed agent.
        if (agentDetails != null)
            return agentDetails;
        else
    		throw new SFTServletException("IfTableServlet.executeGet", HttpServletResponse.SC_NOT_FOUND,
    				ServerResource.servletUnknownAgent, agent);
	}
}
