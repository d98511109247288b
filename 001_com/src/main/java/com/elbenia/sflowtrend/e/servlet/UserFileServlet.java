/*
 * Stores and serves small per-user files, keyed by the session user name and a store name taken
 * from a single path segment. Only store names listed in mimeTypes are accepted, each with a fixed
 * MIME type; other names, and paths with zero or several segments, give 404. GET sets caching
 * headers and streams the store through a character writer into LocalServer.writeReport, while PUT
 * reads the body through a reader into LocalServer.readReport.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.server.LocalServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * <p>A servlet for providing access to a per user file repository.</p>
 * 
 *
 */
public class UserFileServlet extends SftServletHandler {
	
	/**
	 * Used as the user key when the request has no session user, so all callers without one share
	 * a single set of stores.
	 */
	private static final String anonymousUser="anonymous.user";

	/**
	 * Filled once in the static block and only read afterwards; adding a store name here is what
	 * makes it reachable through GET and PUT.
	 */
	private static final Map<String,MimeType> mimeTypes =
			new HashMap<String,MimeType>();
	static {
		mimeTypes.put("preferences", MimeType.applicationJson);
		mimeTypes.put("state", MimeType.applicationJson);
		mimeTypes.put("user.css", MimeType.textCss);
	}

	private static final String cacheControl=
			Configuration2.serverWebserverCacheControlServlet.getString();
	
	private static final String expires=
			Configuration2.serverWebserverCacheControlServletExpires
			.getString();
	
	private LocalServer service;

	public UserFileServlet(LocalServer service) {
		super(1);
		this.service = service;
	}

	@Override
	void executeGet(Request request, String[] pathInfo, Response response)
			throws IOException, HttpException {
		
		if(pathInfo.length==1) {
			
			String userName=SessionHandler2.getUserName(request);
			if(userName==null)
				userName=anonymousUser;
			
			String storeName=pathInfo[0];
			// The lookup is exact and case-sensitive: "preferences" maps to JSON, while
			// "Preferences" gives 404.
			MimeType mimeType=mimeTypes.get(storeName);
			
			if(mimeType != null) {
				String mimeStr=mimeType.getMimeType();
				HttpFields.Mutable headers=response.getHeaders();
				headers.put(HttpHeader.CACHE_CONTROL,cacheControl);
				headers.put(HttpHeader.EXPIRES,expires);
				headers.put(HttpHeader.CONTENT_TYPE, mimeStr);
				response.setStatus(HttpStatus.OK_200);
				// The charset is taken from the content type string rather than fixed, and then
				// handed to getWriter.
				String charset=MimeTypes.getCharsetFromContentType(mimeStr);
				
		        try (Writer out=getWriter(response,charset)) {
		        	service.writeReport(userName, storeName, mimeType, out);
		        }
				
				return;
			}
			
	        throw new HttpException("UserFileServlet.executeGet",
	        		HttpStatus.NOT_FOUND_404,
		            ServerResource.servletResourceNotFound,
		            request.getHttpURI()
					);
			
		}
			
        throw new HttpException("UserFileServlet.executeGet",
        		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI()
				);
    }

	@Override
	void executePut(Request request, String[] pathInfo, Response response)
			throws IOException, HttpException {
		
		if(pathInfo.length==1) {
			
			String userName=SessionHandler2.getUserName(request);
			if(userName==null)
				userName=anonymousUser;
			
			String storeName=pathInfo[0];
			MimeType mimeType=mimeTypes.get(storeName);
			
			if(mimeType != null) {
				// Status 204 is set before reading, since the reply carries no body.
				response.setStatus(HttpStatus.NO_CONTENT_204);
		        try (Reader in=getReader(request)) {
		        	service.readReport(userName, storeName, in);
		        }
				return;
			}
			
	        throw new HttpException("UserFileServlet.executePost",
	        		HttpStatus.NOT_FOUND_404,
		            ServerResource.servletResourceNotFound,
		            request.getHttpURI()
					);
			
		}
			
        throw new HttpException("UserFileServlet.executePost",
        		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI()
				);

	}

}
