/*
 * GET returns LocalServer.getServerInfo. PUT applies a ServerOptions body through
 * applyServerOptions and returns null. A SocketException while applying the options becomes a 409
 * error whose message names the sFlow port from the request body. Depth 0 rejects any sub-path.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.ServerOptions;

import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;

public class ServerOptionsServlet extends EntityServlet<ServerOptions>
{
    private static final TypeReference<ServerOptions> optionsType = new TypeReference<ServerOptions>() {};
    private LocalServer optionsService;

    public ServerOptionsServlet(final LocalServer service) {
        super(0, optionsType);
        this.optionsService = service;
    }

    @Override
    Object executeGet(final HttpServletRequest request, final String[] path)
    {
        return optionsService.getServerInfo();
    }

    @Override
    Object executePut(final HttpServletRequest request, final String[] path,
                     final ServerOptions entity) throws SFTServletException
    {
        try {
            optionsService.applyServerOptions(entity);
        }
        catch (SocketException ex) {
            throw new SFTServletException("ServerOptionsServlet.executePut", 409,
                ServerResource.servletSFlowPort, entity.getSFlowPort());
        }
        return null;
    }
}
