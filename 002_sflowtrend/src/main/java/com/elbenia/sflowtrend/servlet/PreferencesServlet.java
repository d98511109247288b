/*
 * Reads and stores per-user preference maps. GET returns the map LocalServer holds for the caller,
 * and POST replaces it with the JSON body bound as Map<String,Object>. The caller comes from
 * AuthenticationFilter.getUsername and falls back to a fixed anonymous name, so all callers
 * without a known user share one set of preferences. IOExceptions from the service become 500
 * responses carrying their message.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreferencesServlet extends EntityServlet<Map<String, Object>> {
    private static final TypeReference<Map<String, Object>> TYPE_PREFERENCES = new TypeReference<Map<String, Object>>() {};
    /**
     * This key is used when the request has neither a session user nor validated Basic
     * credentials.
     */
    private static final String ANONYMOUS_USER = "anonymous.user";

    private LocalServer preferencesService;

    public PreferencesServlet(LocalServer preferencesService) {
        super(0, TYPE_PREFERENCES);
        this.preferencesService = preferencesService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        String username = AuthenticationFilter.getUsername(request);
        if(username == null) {
            username = ANONYMOUS_USER;
        }
        try {
            return preferencesService.getPreferences(username);
        } catch (IOException e) {
            throw new SFTServletException("PreferencesServlet.executeGet",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ServerResource.servletIOError, e.getLocalizedMessage());
        }
    }

    @Override
    Object executePost(HttpServletRequest request, String[] pathInfo, Map<String, Object> preferences) throws SFTServletException {
        String username = AuthenticationFilter.getUsername(request);
        if(username == null) {
            username = ANONYMOUS_USER;
        }
        try {
            // The body map goes straight to the service; no keys are checked here.
            preferencesService.setPreferences(username, preferences);
            return null;
        } catch (IOException e) {
            throw new SFTServletException("PreferencesServlet.executePost",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ServerResource.servletIOError, e.getLocalizedMessage());
        }
    }

}
