/*
 * Handles a POST that changes the calling user's password. The body is read as a PasswordChange,
 * the user name comes from SessionHandler2.authorise, and LocalServer.setPassword is given that
 * user with the old and new passwords.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.api.model.PasswordChange;
import com.elbenia.sflowtrend.api.model.UserException;

import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class PasswordServlet extends AbstractServlet<PasswordChange> {

    private final static TypeReference<PasswordChange> PASSWORD_TYPE = new TypeReference<>() {};
    
    private LocalServer userManager;

    public PasswordServlet(LocalServer userManager) {
        super(0, PASSWORD_TYPE);

        this.userManager = userManager;
    }

    @Override
    Object executePost(Request request, String[] subPath, PasswordChange passwordChange) throws HttpException {
        try {
            // With no user for the request there is no account to change, so it is refused with
            // 400 before setPassword runs.
            String user = SessionHandler2.authorise(request);
            if (user == null)
                throw new HttpException("PasswordServlet.executePost", 400, ServerResource.userBadLogin);
            userManager.setPassword(user, passwordChange.getOldPassword(), passwordChange.getNewPassword());
        }
        catch (UserException ex) {
            // A UserException from setPassword is wrapped as a 400 response. On success the null
            // return sends no body.
            throw new HttpException("PasswordServlet.executePost", 400, ex);
        }
        return null;
    }
    
}
