/*
 * Answers GET requests for the interface table of one agent named by the first path segment.
 * getAgent turns that segment into a NetworkAddress, and executeGet asks the LocalServer for the
 * agent's details. A missing or unparsable segment gives 400, and an agent with no table on the
 * server gives 404.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.server.LocalServer;

import java.net.UnknownHostException;

import org.eclipse.jetty.server.Request;

public class IfTableServlet extends SimpleServlet {

    private LocalServer localServer;
    
    public IfTableServlet(LocalServer localServer) {
        super(1);

        this.localServer = localServer;
    }
    
    /**
     * An empty path is rejected before any parsing. On a parse failure the segment's text goes
     * into the 400 message, so the client sees which value was refused.
     */
    private static NetworkAddress getAgent(String[] subPath) throws HttpException {
        if (subPath.length > 0) {
            try {
                return NetworkAddress.parse3(subPath[0]);
            }
            catch (UnknownHostException ex) {
                throw new HttpException("IfTableServlet.getAgent", 400, ServerResource.servletIllegalAddress, subPath[0]);
            }
        }
        else
            throw new HttpException("IfTableServlet.getAgent", 400, ServerResource.servletNoAgent);
    }
    
    @Override
    Object executeGet(Request request, String[] subPath) throws HttpException {
        NetworkAddress agent = getAgent(subPath);
        IfTable ifTable = localServer.getAgentDetails(agent);
        if (ifTable != null)
            return ifTable;
        else
            throw new HttpException("IfTableServlet.executeGet", 404, ServerResource.servletUnknownAgent, agent);
    }

}
