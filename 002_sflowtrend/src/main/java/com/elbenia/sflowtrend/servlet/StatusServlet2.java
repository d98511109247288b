/*
 * Answers every GET with the result of LocalServer.getDatabaseInfo; the path and query parameters
 * are not read.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;

public class StatusServlet2 extends UntypedServlet {

    private LocalServer statusService;

    public StatusServlet2(LocalServer statusService) {
        super(0);
        this.statusService = statusService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) {
        return statusService.getDatabaseInfo();
    }
}
