/*
 * Serves the agent collection over HTTP. GET returns every agent known to the store, or only those
 * whose address appears in a comma-separated path element. POST replaces the required agents with
 * the decoded JSON list, and DELETE hands a parsed address set to the store. Both GET and DELETE
 * turn their path element into a set of Agent values through parseAddresses.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.AgentInfo;
import com.elbenia.sflowtrend.server.model.RequiredAgent;
import com.elbenia.sflowtrend.sflow.agent.Agent;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the current array of required agents and sets the array of required agents.
 * Specific agents can also be deleted from this collection.
 */
public class AgentsServlet extends EntityServlet<List<RequiredAgent>> {
	/**
	 * Captured generic type so the base class can decode a List<RequiredAgent> body despite
	 * erasure.
	 */
	private static final TypeReference<List<RequiredAgent>> TYPE_REFERENCE = 
            new TypeReference<List<RequiredAgent>>() {};
    
	private LocalServer store;

	public AgentsServlet(LocalServer store) {
		super(1, TYPE_REFERENCE);
        this.store = store;
	}
	
	private static Set<Agent> parseAddresses(String elem) throws SFTServletException {
		Set<Agent> addresses = new HashSet<Agent>();
		String address = null;
		try {
			for (String addressStr : ServerUtil.COMMA_PATTERN.split(elem)) {
				address = addressStr;
	        	addresses.add(Agent.parse(addressStr));
	        }
		} catch (UnknownHostException e) {
			throw new SFTServletException("AgentsServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST,
					ServerResource.servletIllegalAddress, address);
		}
		
		return addresses;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	Object executeGet(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
		// get all agents, or the agents with the given addresses
		if (requestElements.length == 0 || requestElements[0].equals("ALL")) {
			// With no path element, or the element "ALL", the store's list comes back as is,
			// unfiltered.
			return store.getAgents();
		}
		else {
	        // get agents with matching addresses
			Set<Agent> addresses = parseAddresses(requestElements[0]);
			// The store's list is used raw here, hence the cast and the suppressed warnings. Each
			// entry is kept only if its Agent is in the requested set, so the store's order is
			// preserved.
			List agentList = store.getAgents();
			List<AgentInfo> agents = new ArrayList<AgentInfo>(agentList.size());
			for (AgentInfo agent : (List<AgentInfo>) agentList) {
				if (addresses.contains(agent.getAgent()))
					agents.add(agent);
			}
			return agents;
		}
	}
	
	@Override
	Object executePost(HttpServletRequest request, String[] requestElements, List<RequiredAgent> entityObj) throws SFTServletException
	{
		// set required agents
		if (requestElements.length == 0) {
            // Only the bare path accepts a POST, and any extra path element falls through to 404.
            store.setAgents(entityObj);
            return null;
    	}
    	else {
    		throw new SFTServletException("AgentsServlet.executePost", HttpServletResponse.SC_NOT_FOUND,
					ServerResource.servletResourceNotFound, getRequestUrl(request));
    	}
	}

	@Override
	Object executeDelete(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
		// remove the agents with the given addresses
		if (requestElements.length == 1) {
	        // parse the agent addresses from the request
	        Set<Agent> agentList = parseAddresses(requestElements[0]);
	
	        // Exactly one path element is required. The parsed set is passed to setSelectedAgents
	        // and the request returns no body.
	        store.setSelectedAgents(agentList);
	        return null;
    	}
    	else {
    		throw new SFTServletException("AgentsServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND,
					ServerResource.servletResourceNotFound, getRequestUrl(request));
    	}
	}
}
