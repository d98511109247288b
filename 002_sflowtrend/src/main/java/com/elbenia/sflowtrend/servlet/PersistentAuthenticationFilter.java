/*
 * Extends AuthenticationFilter so that requests with persistent=true, as read by
 * ReportResultServlet.isPersistent, take their required access level from a second method map. All
 * other requests use the inherited map, and the rest of the filtering is unchanged.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.prefs.HttpMethod;
import com.elbenia.sflowtrend.auth.UserManager;
import com.elbenia.sflowtrend.server.model.AccessLevel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PersistentAuthenticationFilter extends AuthenticationFilter {
	
	private Map<HttpMethod,AccessLevel> persistentAccessLevels;
	
	public PersistentAuthenticationFilter(UserManager users, Map<HttpMethod,AccessLevel> accessLevels, Map<HttpMethod,AccessLevel> persistentAccessLevels) {
		super(users, accessLevels);
		this.persistentAccessLevels = persistentAccessLevels;
	}
	
	@Override
	protected AccessLevel getAccessLevel(HttpServletRequest request) {
		if(ReportResultServlet.isPersistent(request)) {
			// As in the base lookup, an unknown method name makes HttpMethod.valueOf throw
			// IllegalArgumentException.
			return persistentAccessLevels.get(HttpMethod.valueOf(request.getMethod()));
		}
		else {
			return super.getAccessLevel(request);
		}
	}
	
}
