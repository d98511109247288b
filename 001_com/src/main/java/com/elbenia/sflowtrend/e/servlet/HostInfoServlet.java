/*
 * Returns details of one host named by a single path segment. Two optional query parameters choose
 * how the agent is identified and which interface attribute is used, and the parsed choices go
 * straight to LocalServer.getHostInfo.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.Fields;

/**
 * <p>Servlet to obtain details of an agent.</p>
 * 
 *
 */
public class HostInfoServlet extends SimpleServlet {
	
	public static final String agentResolutionParam="agentResolution";
	public static final String interfaceResolutionParam="interfaceResolution";
	
	private LocalServer service;
	
	public HostInfoServlet(LocalServer service) {
		super(1);
		this.service = service;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) throws HttpException {
		
		if(pathInfo.length == 1) {
			
			// These defaults apply when the matching query parameter is absent.
			HostIdentifierKind agentResolution = HostIdentifierKind.agentAddress;
			InterfaceAttribute interfaceResolution = InterfaceAttribute.ifIndex;
			
			Fields queryParams = Request.extractQueryParameters(request);

			String agentResolutionQuery = queryParams.getValue(agentResolutionParam);
			if(agentResolutionQuery!=null) {
				try {
					// Enum valueOf needs the exact, case-sensitive constant name; any other value,
					// such as a lower-cased one, ends in a 400 carrying the rejected text.
					agentResolution=HostIdentifierKind.valueOf(agentResolutionQuery);
				} catch(IllegalArgumentException e) {
					throw new HttpException("HostInfoServlet.executeGet",
			    			HttpStatus.BAD_REQUEST_400,
				            ServerResource.servletIllegalAgentResolution,
				            agentResolutionQuery
							);
				}
			}
			
			// This is checked only after agentResolution, so when both values are invalid the
			// error reports the agent resolution value.
			String interfaceResolQuery = queryParams.getValue(interfaceResolutionParam);
			if(interfaceResolQuery!=null) {
				try {
					interfaceResolution=InterfaceAttribute.valueOf(interfaceResolQuery);
				} catch(IllegalArgumentException e) {
					throw new HttpException("HostInfoServlet.executeGet",
			    			HttpStatus.BAD_REQUEST_400,
				            ServerResource.servletIllegalInterfaceResolution,
				            interfaceResolQuery
							);
				}
			}

			return service.getHostInfo(pathInfo[0], agentResolution, interfaceResolution);
		}

        // Reached for zero segments or for more than one.
        throw new HttpException("HostInfoServlet.executeGet",
        		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI());
	}
}
