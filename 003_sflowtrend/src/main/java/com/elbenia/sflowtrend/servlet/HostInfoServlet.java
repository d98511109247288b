/*
 * Answers GET with host information for a single path segment, letting two query parameters choose
 * how agents and interfaces are named. The parameters are parsed as enum constant names and
 * default to agentAddress and ifIndex. The result object is returned to the JsonServlet
 * superclass.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.QueryResults;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import javax.servlet.http.HttpServletRequest;

public class HostInfoServlet extends JsonServlet2 {
    public static final String AGENT_RESOLUTION_PARAM = "agentResolution";
    public static final String INTERFACE_RESOLUTION_PARAM = "interfaceResolution";

    private LocalServer hostInfoProvider;

    public HostInfoServlet(ApiResource config, LocalServer hip) {
        // Depth 1 lets parsePathInfo pass at most one segment; zero segments reach the 404 branch
        // below.
        super(config, 1);

        hostInfoProvider = hip;
    }

    @Override
    Object executeGet(HttpServletRequest req, String[] params) throws SftServletException {
        if (params.length == 1) {
            QueryResults.AgentNameField agentNameField = QueryResults.AgentNameField.agentAddress;
            QueryResults.InterfaceResolution interfaceResolution = QueryResults.InterfaceResolution.ifIndex;
            String param = req.getParameter(AGENT_RESOLUTION_PARAM);
            if (param != null) {
                try {
                    // valueOf needs the exact constant name, so "agentResolution=AgentAddress"
                    // fails the match and becomes a 400 naming the bad value.
                    agentNameField = QueryResults.AgentNameField.valueOf(param);
                }
                catch (IllegalArgumentException e) {
                    throw new SftServletException("HostInfoServlet.executeGet", 400,
                            ServerResource.servletIllegalAgentResolution, param);
                }
            }

            param = req.getParameter(INTERFACE_RESOLUTION_PARAM);
            if (param != null) {
                try {
                    // Same rule for the interface parameter: an unknown or wrongly cased name is a
                    // 400.
                    interfaceResolution = QueryResults.InterfaceResolution.valueOf(param);
                }
                catch (IllegalArgumentException e) {
                    throw new SftServletException("HostInfoServlet.executeGet", 400,
                            ServerResource.servletIllegalInterfaceResolution, param);
                }
            }

            // params[0] is the only path segment and is passed through as given.
            return hostInfoProvider.getHostInfo(params[0], agentNameField, interfaceResolution);
        }
        else {
            throw new SftServletException("HostInfoServlet.executeGet", 404,
                    ServerResource.servletResourceNotFound, fullRequestUrl(req));
        }
    }
}
