/*
 * Answers GET with whatever the LocalServer's getEventLog returns, ignoring the request and path
 * segments; no other HTTP method is overridden here.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import javax.servlet.http.HttpServletRequest;

/**
 * Return configuration settings for the server.
 */
public class ConfigServlet extends JsonServlet2 {
	private LocalServer configService;
	public ConfigServlet(ApiResource resource, LocalServer configService) {
		super(resource, 0);
		this.configService = configService;
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] pathSegments) {
		return configService.getEventLog();
	}

}
