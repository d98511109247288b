/*
 * Chooses the privilege a request needs by its HTTP method. When ReportResultServlet.isPersistent
 * finds a true "persistent" query parameter, a separate method-to-privilege map is used; otherwise
 * the choice is left to SessionHandler2.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.api.model.Privilege;
import com.elbenia.sflowtrend.server.auth.UserManager;
import com.elbenia.sflowtrend.support.HttpMethod;

import java.util.Map;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;

public class MethodSwitchServletHandler extends SessionHandler2 {
	
	private Map<HttpMethod,Privilege> persistentHandlers;
	
	public MethodSwitchServletHandler(UserManager authMgr,
			Map<HttpMethod,Privilege> handlers,
			Map<HttpMethod,Privilege> persistentHandlers,
			Handler next) {
		
		super(authMgr, handlers, next);
		this.persistentHandlers=persistentHandlers;
	}

	@Override
	protected Privilege selectHandler(Request request) {
		if(ReportResultServlet.isPersistent(request)) {
			// Returns null when persistentHandlers has no entry for the method.
			return persistentHandlers.get(HttpMethod.valueOf(request.getMethod()));
		}

		return super.selectHandler(request);
	}
}
