/*
 * Decides which permission a request needs. Requests that ReportResultServlet.isPersistent accepts
 * are looked up by HTTP method in a separate persistentHandlers map, and all other requests fall
 * back to the parent filter's protection-by-method rules.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.agent.UserManager;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.core.HttpMethod;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This servlet examines the query string of HTTP requests to determine what protection is needed.
 *
 */
public class PersistentRoutingServlet extends AuthFilter {

    private Map<HttpMethod, Permission> persistentHandlers;

    public PersistentRoutingServlet(UserManager userManager,
                                    Map<HttpMethod, Permission> protectionByMethod,
                                    Map<HttpMethod, Permission> persistentHandlers) {
        super(userManager, protectionByMethod);
        this.persistentHandlers = persistentHandlers;
    }

    @Override
    protected Permission getProtection(HttpServletRequest request) {
        if (ReportResultServlet.isPersistent(request)) {
            // The request method name is converted to HttpMethod by name; a method with no entry
            // in persistentHandlers gets null from Map.get.
            return persistentHandlers.get(HttpMethod.valueOf(request.getMethod()));
        }
        return super.getProtection(request);
    }
}
