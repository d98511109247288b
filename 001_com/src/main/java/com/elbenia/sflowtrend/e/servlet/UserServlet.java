/*
 * Manages user accounts. GET lists users, optionally only the logins named in the first segment;
 * POST adds a user from a UserChangeRequest body; and DELETE removes each login named in one
 * segment. Both GET and DELETE build their login sets with QueryParser.parseStringSet, so they
 * read the segment the same way.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.api.model.UserChangeRequest;
import com.elbenia.sflowtrend.api.model.UserException;
import com.elbenia.sflowtrend.api.model.UserInfo;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class UserServlet extends AbstractServlet<UserChangeRequest> {
	
    private static final TypeReference<UserChangeRequest> userType =
            new TypeReference<UserChangeRequest>() {};
    private LocalServer service;

	public UserServlet(LocalServer service) {
		super(1, userType);
		this.service = service;
	}
	
    @Override
    Object executeGet(Request request, String[] pathInfo) {
    	
		// "ALL", or no segment at all, returns the service list as is; only the first segment is
		// read.
		if(pathInfo.length == 0 || pathInfo[0].equals("ALL"))
			return service.getUserList();
		
		Set<String> filter = QueryParser.parseStringSet(pathInfo[0]);
		List<UserInfo> list = service.getUserList();
		List<UserInfo> result = new ArrayList<>(list.size());
		
		// Filtering keeps the service's order; names in the filter with no matching user are
		// simply absent from the result.
		for(UserInfo ui : list) {
			if(filter.contains(ui.getLogin()))
				result.add(ui);
		}
		
		return result;
    }

	@Override
	Object executePost(Request request, String[] pathInfo,
			UserChangeRequest change) throws HttpException {
		
		if(pathInfo.length==0) {
			try {
				service.addUser(change.getUser(), change.getPassword());
				return null;
			} catch (UserException e) {
				// The details of the UserException are not passed on; the 400 carries only the
				// generic invalid-login message.
				throw new HttpException("UserServlet.executePost",
						HttpStatus.BAD_REQUEST_400,
						ServerResource.servletInvalidLogin
						);
			}
		}

         throw new HttpException("UserServlet.executePost",
     		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI()
				);
	}
	
	@Override
	Object executeDelete(Request request, String[] pathInfo) throws HttpException {

		if(pathInfo.length==1) {
			// Each login is removed in turn; a login repeated in the segment is removed only once,
			// because the set holds it once.
			Set<String> logins = QueryParser.parseStringSet(pathInfo[0]);
			for(String login : logins)
				service.removeUser(login);
			return null;
		}
		
        throw new HttpException("UserServlet.executeDelete",
        		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI()
				);
	}
}
