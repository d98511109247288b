/*
 * Answers GET with the LocalServer's getServerInfo result, ignoring the request and any path
 * segments; no other HTTP method is overridden here.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import javax.servlet.http.HttpServletRequest;

/**
 * Return general information about the server installation.
 */
public class ServerInfoServlet extends JsonServlet2 {
	private LocalServer infoService;

	public ServerInfoServlet(ApiResource resource, LocalServer infoService) {
		super(resource, 0);
		this.infoService = infoService;
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] pathSegments) {
		return infoService.getServerInfo();
	}

}
