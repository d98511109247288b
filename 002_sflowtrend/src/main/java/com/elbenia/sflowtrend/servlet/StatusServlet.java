/*
 * GET on the bare path returns LocalServer.getSelectedAgents as the result; depth 0 rejects any
 * sub-path.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;

public class StatusServlet extends UntypedServlet
{
    private LocalServer statusService;

    public StatusServlet(final LocalServer service) {
        super(0);
        this.statusService = service;
    }

    @Override
    Object executeGet(final HttpServletRequest request, final String[] path)
    {
        return statusService.getSelectedAgents();
    }
}
