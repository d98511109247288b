/*
 * Exposes the server options as a JSON resource with no path segments. GET returns the current
 * options, and PUT applies a ServerOptions object typed by OPTIONS_TYPE. A SocketException while
 * applying becomes 409 Conflict naming the requested sFlow port.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.config.ServerOptions;

import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerOptionsServlet extends JsonServlet<ServerOptions> {
    /**
     * The anonymous subclass keeps the generic type at runtime for Jackson.
     */
    private static final TypeReference<ServerOptions> OPTIONS_TYPE = new TypeReference<ServerOptions>() {};

    private LocalServer optionsProvider;

    public ServerOptionsServlet(ApiResource config, LocalServer op) {
        // Depth 0, so any path segment fails with 404 in parsePathInfo.
        super(config, 0, OPTIONS_TYPE);

        optionsProvider = op;
    }

    @Override
    Object executeGet(HttpServletRequest req, String[] params) {
        return optionsProvider.getServerOptions();
    }

    @Override
    Object executePut(HttpServletRequest req, String[] params, ServerOptions requestObject)
            throws SftServletException {
        try {
            optionsProvider.applySettings(requestObject);
        }
        catch (SocketException e) {
            throw new SftServletException("ServerOptionsServlet.executePut", HttpServletResponse.SC_CONFLICT,
                    ServerResource.servletSFlowPort, requestObject.getSFlowPort());
        }
        // Returns null rather than an options object after a successful apply.
        return null;
    }

}
