/*
 * Serves agent configuration as JSON. GET returns every agent's AgentInfo, or only the agents
 * whose addresses appear in a comma separated path segment. POST passes a parsed AgentConfig to
 * the LocalServer's updateHost, and DELETE removes the agents named in the segment. parseAgentSet
 * turns the segment into AgentAddress values, so an address that cannot be parsed gives 400 before
 * the service is called. POST with any segment, or DELETE without exactly one, gives 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.sflow.decode.AgentAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Manage agent configuration information.
 */
public class AgentServlet extends JsonServlet<AgentConfig> {
    /**
     * Type token that JsonServlet uses to read a POST or PUT body into an AgentConfig.
     */
    private static final TypeReference<AgentConfig> agentType = new TypeReference<AgentConfig>() { };

    private LocalServer agentService;

    public AgentServlet(ApiResource resource, LocalServer agentService) {
        super(resource, 1, agentType);
        this.agentService = agentService;
    }

    private static Set<AgentAddress> parseAgentSet(String argument) throws SftServletException {
        Set<AgentAddress> result = new HashSet<AgentAddress>();
        // Declared outside the loop so the catch block can report the entry that threw, not the
        // whole segment.
        String address = null;
        try {
            for(String addr : ServerUtil.COMMA_PATTERN.split(argument)) {
                address = addr;
                result.add(AgentAddress.fromString(addr));
            }
        } catch (UnknownHostException e) {
            throw new SftServletException("AgentServlet.executeGet", 400, 
                    ServerResource.servletIllegalAddress, address);
        }
        return result;
    }
    @Override
    Object executeGet(HttpServletRequest request, String[] pathSegments) throws SftServletException {
        // The ALL keyword is treated like having no segment and returns the unfiltered list.
        if(pathSegments.length == 0 || pathSegments[0].equals(ServerUtil.ALL_AGENTS)) {
            return agentService.getAgentConfigs();
        } else {
            Set<AgentAddress> agentSet = parseAgentSet(pathSegments[0]);
            List<AgentInfo> agents = agentService.getAgentConfigs();
            List<AgentInfo> result = new ArrayList<AgentInfo>(agents.size());
            for(AgentInfo ai : agents) {
                // Filtering keeps the service's order, and addresses with no configured agent are
                // skipped, so an unknown address gives an empty list rather than 404.
                if(agentSet.contains(ai.getAgentAddress())) {
                    result.add(ai);
                }
            }
            return result;
        }
    }
    @Override
    Object executePost(HttpServletRequest request, String[] pathSegments, AgentConfig entity)
            throws SftServletException {
        if(pathSegments.length == 0) {
            agentService.updateHost(entity);
            return null;
        }
        throw new SftServletException("AgentServlet.executePost", 404, 
                ServerResource.servletResourceNotFound, fullRequestUrl(request));
    }
    @Override
    Object executeDelete(HttpServletRequest request, String[] pathSegments) throws SftServletException {
        if(pathSegments.length == 1) {
            // The whole comma separated set goes to removeAgents in one call.
            agentService.removeAgents(parseAgentSet(pathSegments[0]));
            return null;
        }
        throw new SftServletException("AgentServlet.executeDelete", 404, 
                ServerResource.servletResourceNotFound, fullRequestUrl(request));
    }
}
