/*
 * Serves agent configuration over HTTP. GET returns agent entries from the LocalServer, optionally
 * filtered to the addresses given in the first path segment. POST replaces the agent list with a
 * decoded JSON list, and DELETE passes a parsed address set to the server. parseAddresses is
 * shared by GET and DELETE, so both reject a bad address the same way: with a 400 that names the
 * offending entry.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.api.model.AgentInfo;
import com.elbenia.sflowtrend.server.LocalServer;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

/**
 * <p>Servlet to provide access to agent configuration information.</p>
 * 
 *
 */
public class AgentsServlet extends AbstractServlet<List<AgentConfigInfo>> {

    /**
     * Captures the full generic type List<AgentConfigInfo>, which a plain Class object cannot
     * express, and hands it to the superclass constructor.
     */
    private static final TypeReference<List<AgentConfigInfo>> resultType =
            new TypeReference<List<AgentConfigInfo>>() {};
	
	private LocalServer service;
	
	/**
	 * <p>Create the servlet.</p>
	 * 
	 * @param service instance that interacts with the server
	 * 
	 */
	public AgentsServlet(LocalServer service) {
		super(1, resultType);
		this.service = service;
	}
	
	/**
	 * Splits the segment with QueryParser.listSeparator and parses each part, so duplicate
	 * addresses collapse in the set. addr holds the part being parsed, so when
	 * NetworkAddress.parse3 throws UnknownHostException the 400 reports that exact entry rather
	 * than the whole segment.
	 */
	private static Set<NetworkAddress> parseAddresses(String csv) throws HttpException {
		Set<NetworkAddress> s=new HashSet<>();			
		String addr=null;
		
		try {
			for(String a:QueryParser.listSeparator.split(csv)) {
				addr=a;
				s.add(NetworkAddress.parse3(a));
			}
		} catch(UnknownHostException ex) {
            throw new HttpException("AgentsServlet.executeGet",
            		HttpStatus.BAD_REQUEST_400,
	            ServerResource.servletIllegalAddress,
	            addr
				);
		}
		
		return s;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) throws HttpException {
		
		// With no segment, or the literal "ALL", the full list is returned unfiltered; segments
		// after the first are never read.
		if(pathInfo.length == 0 || pathInfo[0].equals("ALL"))
			return service.getEvents();
		
		Set<NetworkAddress> as = parseAddresses(pathInfo[0]);
		List<AgentInfo> list = service.getEvents();
		List<AgentInfo> result = new ArrayList<>(list.size());
		
		// Keeps the service's order and relies on NetworkAddress equality for the membership test.
		for(AgentInfo ai : list) {
			if(as.contains(ai.getAgentAddress()))
				result.add(ai);
		}
		
		return result;
	}

	@Override
	Object executePost(Request request,
			String[] pathInfo,
			List<AgentConfigInfo> agentView) throws HttpException {

		// Only the bare path accepts a POST; any segment yields 404.
		if(pathInfo.length == 0) {
			service.setAgentList(agentView);
			return null;
		}
		
        throw new HttpException("AgentsServlet.executePost",
        	HttpStatus.NOT_FOUND_404,
            ServerResource.servletResourceNotFound,
            request.getHttpURI()
			);
	}

	@Override
	Object executeDelete(Request request, String[] pathInfo) throws HttpException {
		// Exactly one segment is needed; the bare path or two segments give 404.
		if(pathInfo.length == 1) {
			Set<NetworkAddress> nas=parseAddresses(pathInfo[0]);
			service.setAgentSet(nas);
			return null;
		}
		
		throw new HttpException("AgentsServlet.executeDelete",
				HttpStatus.NOT_FOUND_404,
				ServerResource.servletResourceNotFound,
				request.getHttpURI()
				);
	}

}
