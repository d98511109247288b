/*
 * Answers GET with a redirect to a fixed path, carrying over the context path, any extra path info
 * and the query string.
 */
package com.elbenia.sflowtrend.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects base paths.
 */
public class RedirectServlet extends BaseServlet {
    private String location;
    private int statusCode;
    
    public RedirectServlet(String path, boolean permanent) {
    	super(Integer.MAX_VALUE);
    	
    	// A leading slash is added so the context path and location join cleanly; "reports" under
    	// "/app" becomes "/app/reports".
    	if (!path.startsWith("/"))
    		location = "/"+path;
    	else
    		location = path;
    	
    	if (permanent)
    		statusCode = HttpServletResponse.SC_MOVED_PERMANENTLY;
    	else
    		statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
    }
	
	@Override
	void executeGet(HttpServletRequest request, String[] requestElements, HttpServletResponse response) {
		// For example, location "/ui", path info "/x" and query "a=1" under context "/app" give
		// "/app/ui/x?a=1".
		StringBuilder redirectLocation = new StringBuilder(request.getContextPath());
		redirectLocation.append(location);
		
		String pathInfo = request.getPathInfo();
		if (pathInfo != null)
			redirectLocation.append(pathInfo);
		
		String queryString = request.getQueryString();
		if (queryString != null)
			redirectLocation.append('?').append(queryString);
		
		// Only the status and the Location header are set, and no body is written.
		response.setStatus(statusCode);
		response.setHeader("Location", redirectLocation.toString());
	}
}
