/*
 * Changes a password from a POSTed PasswordChange. The user name is taken from AuthFilter.getUser
 * on the request, not from the body, and the old and new passwords go to the LocalServer's
 * setPassword. A null user gives 400 with userBadLogin, and a UserException from the service is
 * wrapped as the cause of a 400. Success returns null, which JsonServlet writes as 204.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.PasswordChange;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.config.UserException;

import javax.servlet.http.HttpServletRequest;

/**
 * Update the active user's password.
 */
public class PasswordServlet extends JsonServlet<PasswordChange> {
	private static final TypeReference<PasswordChange> passwordType = new TypeReference<PasswordChange>() { };

	private LocalServer passwordService;
	public PasswordServlet(ApiResource resource, LocalServer passwordService) {
		super(resource, 0, passwordType);
		this.passwordService = passwordService;
	}
	@Override
	Object executePost(HttpServletRequest request, String[] pathSegments, PasswordChange entity)
			throws SftServletException {
		try {
			String user = AuthFilter.getUser(request);
			if(user != null) {
				passwordService.setPassword(user, entity.getOldPassword(), entity.getNewPassword());
			} else {
				throw new SftServletException("PasswordServlet.executePost", 400, ServerResource.userBadLogin);
			}
		} catch (UserException e) {
			throw new SftServletException("PasswordServlet.executePost", 400, e);
		}
		return null;
	}

}
