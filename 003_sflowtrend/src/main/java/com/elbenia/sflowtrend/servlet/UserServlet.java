/*
 * Manages users as a JSON resource addressed by at most one path segment. GET lists all users, or
 * those whose logins appear in the segment. POST with no segment updates one user and password
 * from a UserChangeRequest. DELETE removes every login named in the segment. Other path shapes get
 * 404, and a rejected update gets 400.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.config.UserChangeRequest;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserServlet extends JsonServlet<UserChangeRequest> {
    private static final TypeReference<UserChangeRequest> USER_TYPE = new TypeReference<UserChangeRequest>() {};

    private LocalServer userProvider;

    public UserServlet(ApiResource config, LocalServer u) {
        super(config, 1, USER_TYPE);

        userProvider = u;
    }

    @Override
    Object executeGet(HttpServletRequest req, String[] params) {
        // Both no segment and the literal segment "ALL" return the full list.
        if (params.length == 0 || params[0].equals("ALL"))
            return userProvider.getUsers();
        else {
            // The segment is split into a set of logins; unknown logins are skipped, and matches
            // keep the provider's list order.
            Set<String> logins = ServerUtil.splitToSet(params[0]);
            List<UserInfo> users = userProvider.getUsers();
            List<UserInfo> result = new ArrayList<>(users.size());
            for (UserInfo u : users) {
                if (logins.contains(u.getLogin()))
                    result.add(u);
            }
            return result;
        }
    }

    @Override
    Object executePost(HttpServletRequest req, String[] params, UserChangeRequest requestObject)
            throws SftServletException {
        if (params.length == 0) {
            try {
                userProvider.updateUser(requestObject.getUser(), requestObject.getPassword());
            }
            catch (UserException e) {
                // Any UserException maps to the same invalid-login 400, without the exception's
                // detail.
                throw new SftServletException("UserServlet.executePost", 400, ServerResource.servletInvalidLogin);
            }
            return null;
        }
        else {
            throw new SftServletException("UserServlet.executePost", HttpServletResponse.SC_NOT_FOUND,
                    ServerResource.servletResourceNotFound, fullRequestUrl(req));
        }
    }

    @Override
    Object executeDelete(HttpServletRequest req, String[] params) throws SftServletException {
        if (params.length == 1) {
            // A segment naming one login is handled the same way as a list.
            Set<String> logins = ServerUtil.splitToSet(params[0]);
            for (String login : logins) {
                userProvider.deleteUser(login);
            }
            return null;
        }
        else {
            throw new SftServletException("UserServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND,
                    ServerResource.servletResourceNotFound, fullRequestUrl(req));
        }
    }

}
