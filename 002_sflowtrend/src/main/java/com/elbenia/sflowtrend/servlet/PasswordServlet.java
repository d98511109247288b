/*
 * Handles POST requests that change the logged-in user's password. The body is parsed into a
 * PasswordChange through PASSWORD_TYPE, and executePost passes the user name from
 * AuthenticationFilter, with the current and new passwords, to LocalServer.changePassword.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.PasswordChange;
import com.elbenia.sflowtrend.server.model.PasswordException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST interface for changing the password of the logged-in user
 */
public class PasswordServlet extends EntityServlet<PasswordChange> {
    /**
     * Reusable TypeReference object for type PasswordChange
     */
    private static final TypeReference<PasswordChange> PASSWORD_TYPE = new TypeReference<PasswordChange>() {
    };

    private LocalServer service;

    public PasswordServlet(LocalServer service) {
        // The PasswordChange type reference is what makes EntityServlet parse the request body
        // before calling executePost.
        super(0, PASSWORD_TYPE);
        this.service = service;
    }

    @Override
    Object executePost(HttpServletRequest request, String[] pathElts, PasswordChange entity) throws SFTServletException {
        try {
            String userName = AuthenticationFilter.getUsername(request);
            // A request with no resolvable user name is answered with 400 and userBadLogin, so
            // changePassword is only reached for a known user.
            if (userName == null)
                throw new SFTServletException("PasswordServlet.executePost", HttpServletResponse.SC_BAD_REQUEST,
                        ServerResource.userBadLogin);
            service.changePassword(userName, entity.getCurrentPassword(), entity.getNewPassword());
        } catch (PasswordException ex) {
            // A rejected change, such as a wrong current password, becomes a 400 carrying the
            // PasswordException.
            throw new SFTServletException("PasswordServlet.executePost", HttpServletResponse.SC_BAD_REQUEST, ex);
        }
        // Null is EntityServlet's signal for an empty 204 reply.
        return null;
    }
}
