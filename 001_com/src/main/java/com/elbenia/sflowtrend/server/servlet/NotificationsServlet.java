/*
 * Handles GET by writing the LocalServer's current system messages as the entity, in the request's
 * locale. Any other method is left for later handlers.
 */
package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;
import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Read-only: GET returns the current system notifications. A path below the endpoint is 404.
 */
public class NotificationsServlet extends Handler.Abstract {

    /**
     * Source of the messages; it is read anew on each GET.
     */
    private LocalServer service;

    public NotificationsServlet(LocalServer service) {
        this.service = service;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        if(!"GET".equals(request.getMethod()))
            return false;
        // The 404 goes through Jetty's Response.writeError, which completes the callback itself.
        // true is then returned, since the request has been answered.
        if(SftServletHandler.splitPath(Request.getPathInContext(request)).length > 0) {
            Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
            return true;
        }
        // Nothing is cached, so each GET reflects the service's state at that moment.
        AbstractServlet.writeEntity(service.getSystemMessages(), SftServletHandler.getLocale(request), response);
        callback.succeeded();
        return true;
    }
}
