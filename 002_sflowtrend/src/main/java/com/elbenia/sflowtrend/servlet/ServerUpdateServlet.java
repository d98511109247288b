/*
 * Returns server events newer than a time the client supplies. GET reads lastTimestamp as epoch
 * milliseconds and asks LocalServer for the events since then, for a Subscription built from the
 * request.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.e.Subscription;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles obtaining updates about server
 *
 */
public class ServerUpdateServlet extends UntypedServlet {
    private static final String LAST_TIMESTAMP_PARAM = "lastTimestamp";

    private LocalServer updateService;

    public ServerUpdateServlet(LocalServer updateService) {
        super(0);
        this.updateService = updateService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        String lastTimestamp = request.getParameter(LAST_TIMESTAMP_PARAM);
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing
            // lastTimestamp gets the same 400 as non-numeric text.
            Date since = new Date(Long.parseLong(lastTimestamp));
            return updateService.getEvents(since, new Subscription(request));
        } catch (NumberFormatException e) {
            throw new SFTServletException("ServerUpdateServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalDate, lastTimestamp);
        }
    }

}
