/*
 * Answers GET with the status object from the LocalServer; neither the request nor the path
 * segments are read.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.server.Request;

/**
 * <p>Servlet to provide access to server information.</p>
 * 
 *
 */
public class InfoServlet extends SimpleServlet {

	private LocalServer service;

	public InfoServlet(LocalServer service) {
		super(0);
		this.service = service;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) {
		return service.getStatus();
	}
}
