/*
 * Answers GET requests for information about the host named by the single path segment, by calling
 * LocalServer.getHostInfo. Two optional query parameters choose how agents and interfaces are
 * resolved; when absent, they default to agentAddress and ifIndex. Each value must exactly match
 * an enum constant name, or the request fails with 400 and the bad value is echoed back. Any other
 * path length yields 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.lookup.resolution.AgentResolution;
import com.elbenia.sflowtrend.lookup.resolution.InterfaceResolution;
import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST service for obtaining information about a host
 *
 */
public class HostInfoServlet extends UntypedServlet {
    /**
     * Values must match an AgentResolution or InterfaceResolution constant name exactly, including
     * case, because Enum.valueOf does an exact match.
     */
    public static final String AGENT_RESOLUTION_PARAM = "agentResolution";
    public static final String INTERFACE_RESOLUTION_PARAM = "interfaceResolution";

	
    private LocalServer hostInfoService;

    public HostInfoServlet(LocalServer hostInfoService) {
    	super(1);
        this.hostInfoService = hostInfoService;
    }

    @Override
	Object executeGet(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        // Exactly one segment, the host, is accepted. For example, /x gives pathInfo {"x"}; an
        // empty path or two segments fall through to the 404 below.
        if (pathInfo.length == 1) {
        	// These are the defaults used when the matching query parameter is absent.
        	AgentResolution agentResolution = AgentResolution.agentAddress;
        	InterfaceResolution ifIndexResolution = InterfaceResolution.ifIndex;
        	
            String agentResolutionParam = request.getParameter(AGENT_RESOLUTION_PARAM);
            if(agentResolutionParam != null) {
                try {
                	agentResolution = AgentResolution.valueOf(agentResolutionParam);
                } catch (IllegalArgumentException e) {
                    throw new SFTServletException("HostInfoServlet.executeGet",HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalAgentResolution, agentResolutionParam);
                }
            }

            // ifIndex/name
            String ifIndexParam = request.getParameter(INTERFACE_RESOLUTION_PARAM);
            if(ifIndexParam != null) {
                try {
                	ifIndexResolution = InterfaceResolution.valueOf(ifIndexParam);
                } catch (IllegalArgumentException e) {
                    throw new SFTServletException("HostInfoServlet.executeGet",HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalInterfaceResolution, ifIndexParam);
                }
            }
            
            // The host segment is passed to the service as raw text; this method does not parse
            // it.
            return hostInfoService.getHostInfo(pathInfo[0], agentResolution, ifIndexResolution);
        }

        throw new SFTServletException("HostInfoServlet.executeGet",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }
}
