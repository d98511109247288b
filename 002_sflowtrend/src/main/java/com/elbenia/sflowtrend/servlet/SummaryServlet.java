/*
 * Answers GET requests by returning the local server's notification settings as the response
 * entity, whatever path elements follow.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;

/**
 * Read-only REST interface backed by the local server
 */
public class SummaryServlet extends UntypedServlet {
    private LocalServer service;

    public SummaryServlet(LocalServer service) {
        super(0);
        this.service = service;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathElts) {
        // The path elements are ignored, so every GET receives the same settings.
        return service.getNotificationSettings();
    }
}
