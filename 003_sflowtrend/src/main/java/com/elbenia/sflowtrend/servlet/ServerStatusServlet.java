/*
 * Returns the provider's agent addresses for a GET; depth 0 turns any path segment into a 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import javax.servlet.http.HttpServletRequest;

public class ServerStatusServlet extends JsonServlet2 {
    private LocalServer provider;

    public ServerStatusServlet(ApiResource config, LocalServer p) {
        super(config, 0);
        provider = p;
    }

    @Override
    Object executeGet(HttpServletRequest req, String[] params) {
        return provider.getAgentAddresses();
    }
}
