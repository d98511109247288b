/*
 * Exposes the subnet list over HTTP. A GET returns the subnets held by the injected LocalServer. A
 * POST body is bound to a List of Subnet through TYPE_AGENT_LIST and replaces them by a call to
 * setSubnets.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.Subnet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * REST service for getting and setting the list of subnets
 *
 */
public class AgentListServlet extends EntityServlet<List<Subnet>> {
    /**
     * The anonymous subclass captures the full generic type List<Subnet>, which erasure would
     * otherwise lose, so the base class can bind request bodies to it.
     */
    private static TypeReference<List<Subnet>> TYPE_AGENT_LIST = new TypeReference<List<Subnet>>() {};

    private LocalServer agentService;

    public AgentListServlet(LocalServer agentService) {
        super(0, TYPE_AGENT_LIST);
        this.agentService = agentService;
    }
    
    @Override
    Object executePost(HttpServletRequest request, String[] pathInfo, List<Subnet> subnets) {
        agentService.setSubnets(subnets);
        return null;
    }
    
    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) {
        return agentService.getSubnets();
    }
}
