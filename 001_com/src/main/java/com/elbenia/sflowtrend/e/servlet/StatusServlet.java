package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.server.Request;

/**
 * <p>Servlet to provide access to the storage controller status.</p>
 * 
 *
 */
public class StatusServlet extends SimpleServlet {

	private LocalServer service;

	public StatusServlet(LocalServer service) {
		super(0);
		this.service = service;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) {
		// Returns the storage status for any path; pathInfo is ignored.
		return service.getStorage();
	}
}
