/*
 * Reads and replaces the server's storage settings, exchanged as a list of SubnetInfo. GET returns
 * the current settings, and POST hands the decoded list straight to the LocalServer, ignoring path
 * segments and answering with no body.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.api.model.SubnetInfo;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.List;

import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

/**
 * <p>Servlet to read and update the storage settings.</p>
 */
public class DefinitionsServlet extends AbstractServlet<List<SubnetInfo>> {
	
    private static TypeReference<List<SubnetInfo>> listType =
            new TypeReference<List<SubnetInfo>>() {};
	
	private LocalServer service;

	public DefinitionsServlet(LocalServer service) {
		super(0, listType);
		this.service = service;
	}

	@Override
	Object executePost(Request request, String[] pathInfo, List<SubnetInfo> list) {	
		service.setStorageSettings(list);
		return null;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) {
		return service.getStorageSettings();
	}
}
