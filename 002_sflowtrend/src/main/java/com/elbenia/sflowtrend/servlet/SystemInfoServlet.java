/*
 * Answers every GET with the result of LocalServer.getServerStatus; the request path and
 * parameters are not consulted.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;

public class SystemInfoServlet extends UntypedServlet {

    private LocalServer systemInfoService;

    public SystemInfoServlet(LocalServer systemInfoService) {
        super(0);
        this.systemInfoService = systemInfoService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) {
        return systemInfoService.getServerStatus();
    }

}
