package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.ConnectionId;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.Date;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

/**
 * <p>Servlet to deliver updates on server status.</p>
 * 
 * <p>A GET request passes the timestamp of the last event received
 * and obtains the event history since then.</p>
 * 
 *
 */
public class ServerUpdateServlet extends SimpleServlet {
	
	private static final String lastTimestampParam="lastTimestamp";
	private LocalServer service;
	
	/**
	 * <p>Create the servlet.</p>
	 * 
	 * @param service instance for obtaining server status
	 */
	public ServerUpdateServlet(LocalServer service) {
		super(0);
		this.service = service;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) throws HttpException {
		
		// lastTimestamp is required: a missing value makes parseLong throw NumberFormatException,
		// so it gets the same 400 as a malformed number.
		String t = Request.extractQueryParameters(request).getValue(lastTimestampParam);
		try {
			// Epoch milliseconds of the last event the client received; only events after it are
			// expected back.
			Date lastEvent = new Date(Long.parseLong(t)); 
			return service.getUpdates(lastEvent, new ConnectionId(request));
		} catch(NumberFormatException e) {
			throw new HttpException("ServerUpdateServlet.executeGet",
	    			HttpStatus.BAD_REQUEST_400,
		            ServerResource.servletIllegalDate,
		            t
					);
		}
	}
}
