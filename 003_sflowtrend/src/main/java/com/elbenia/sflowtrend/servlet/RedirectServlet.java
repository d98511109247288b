package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Redirects to another location under the context path.
 */
public class RedirectServlet extends BaseServlet {
	private String path;
	private int statusCode;

	/**
	 * Construct a redirecting servlet providing GET handling only.
	 * 
	 * @param resource REST API resource
	 * @param path path to redirect to
	 * @param permanent true to create a permanent redirect (code 301), false for 302.
	 */
	public RedirectServlet(ApiResource resource, String path, boolean permanent) {
		// Integer.MAX_VALUE lets any depth of extra path through, since the path info is copied
		// onto the target.
		super(resource, Integer.MAX_VALUE);
		// Adds a leading slash so the context path and the target never run together, e.g. "/ctx"
		// + "app" would give "/ctxapp".
		if(path.startsWith("/")) {
			this.path = path;
		} else {
			this.path = '/' + path;
		}
		if(permanent) {
			statusCode = HttpServletResponse.SC_MOVED_PERMANENTLY;
		} else {
			statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
		}
	}

	@Override
	void executeGet(HttpServletRequest request, String[] pathSegments, HttpServletResponse response) {
		StringBuilder target = new StringBuilder(request.getContextPath());
		target.append(path);
		String pathInfo = request.getPathInfo();
		// Path info and query string are carried over, so "/old/x?a=1" becomes
		// "<context><path>/x?a=1".
		if(pathInfo != null) {
			target.append(pathInfo);
		}
		String queryString = request.getQueryString();
		if(queryString != null) {
			target.append('?');
			target.append(queryString);
		}
		// Only the status and Location are set; no body is written.
		response.setStatus(statusCode);
		response.setHeader("Location", target.toString());
	}

}
