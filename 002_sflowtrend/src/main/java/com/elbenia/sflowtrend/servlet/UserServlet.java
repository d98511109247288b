/*
 * Manages users over HTTP. GET lists all users, or only those named in the first path segment.
 * POST with an empty path passes the body's username and password to updateUser. DELETE calls
 * deleteUser for each name in the single segment. Name lists are turned into sets by
 * ServerUtil.splitToSet, so repeated names count once.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.InvalidLoginException;
import com.elbenia.sflowtrend.server.model.UserCredentials;
import com.elbenia.sflowtrend.server.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST service for handling users
 *
 */
public class UserServlet extends EntityServlet<UserCredentials> {
    private static final TypeReference<UserCredentials> TYPE_USER = new TypeReference<UserCredentials>() {};

    private LocalServer userService;

    public UserServlet(LocalServer userService) {
        super(1, TYPE_USER);
        this.userService = userService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) {
        // An empty path or the literal "ALL" returns the service's list as it is.
        if(pathInfo.length == 0 || pathInfo[0].equals("ALL")) // all
            return userService.getUserList();

        // selected
        Set<String> selectedNames = ServerUtil.splitToSet(pathInfo[0]);

        // Filtering keeps the service's order and ignores requested names that match no user. For
        // example, a request for "a" and "z", where only "a" exists, returns one entry.
        List<UserInfo> all = userService.getUserList();
        List<UserInfo> result = new ArrayList<UserInfo>(all.size());
        for(UserInfo user : all) {
            if(selectedNames.contains(user.getName())) {
                result.add(user);
            }
        }
        return result;
    }

    @Override
    Object executePost(HttpServletRequest request, String[] pathInfo, UserCredentials user) throws SFTServletException {
        // no name allowed in request path
        if(pathInfo.length == 0) {
            // The target user comes from the body and never from the path, so any path segment
            // leads to 404.
            try {
                userService.updateUser(user.getUsername(), user.getPassword());
                return null;
            } catch (InvalidLoginException e) {
                // InvalidLoginException maps to 400 without passing on its message.
                throw new SFTServletException("UserServlet.executePost",HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletInvalidLogin);
            }
        }
        throw new SFTServletException("UserServlet.executePost",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }

    @Override
    Object executeDelete(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        if(pathInfo.length == 1) {
            // Names are deleted one at a time; a name given twice is deleted once because the
            // names form a Set.
            Set<String> names = ServerUtil.splitToSet(pathInfo[0]);
            for(String name : names)
                userService.deleteUser(name);
        }
        else
            throw new SFTServletException("UserServlet.executeDelete",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));

        // A successful delete returns no body; zero segments, or more than one, give 404.
        return null;
    }
}
