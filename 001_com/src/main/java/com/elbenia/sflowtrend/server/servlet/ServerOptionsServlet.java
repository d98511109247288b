/*
 * Serves the server options as a Jetty handler. After a path check, GET writes the LocalServer's
 * current settings and PUT reads a ServerOptions body and passes it to applySettings. Each failure
 * is raised as an HttpException, which the outer catch turns into a plain-text error reply in the
 * request's locale. On success the callback is completed after the entity is written. Methods
 * other than GET and PUT are left for later handlers.
 */
package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.api.model.ServerOptions;
import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.web.ErrorResponder;

import java.net.SocketException;
import java.util.Locale;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import tools.jackson.core.type.TypeReference;

/**
 * GET returns the server options, PUT applies new ones. Only the bare endpoint is served.
 */
public class ServerOptionsServlet extends Handler.Abstract {

    /**
     * Jackson type of the PUT body, built once and reused.
     */
    private static final TypeReference<ServerOptions> optionsType = new TypeReference<ServerOptions>() {};

    /**
     * Both reads and applies the settings.
     */
    private LocalServer optionsService;

    public ServerOptionsServlet(LocalServer service) {
        this.optionsService = service;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        Locale locale = SftServletHandler.getLocale(request);
        try {
            // The path check runs before the method switch, so even an unhandled method sent to a
            // subpath gets a 404 instead of falling through.
            if(SftServletHandler.splitPath(Request.getPathInContext(request)).length > 0)
                throw new HttpException("ServerOptionsServlet.handle", HttpStatus.NOT_FOUND_404,
                        ServerResource.servletResourceNotFound, request.getHttpURI());
            switch(request.getMethod()) {
                case "GET":
                    AbstractServlet.writeEntity(optionsService.getSettings(), locale, response);
                    break;
                case "PUT":
                    // The body is parsed in full before anything is applied, so an unreadable body
                    // changes no settings.
                    ServerOptions entity = AbstractServlet.readEntity(request, locale, optionsType);
                    try {
                        // A SocketException becomes a 409 whose message names the requested sFlow
                        // port taken from the body.
                        optionsService.applySettings(entity);
                    } catch(SocketException ex) {
                        // The sFlow port could not be bound.
                        throw new HttpException("ServerOptionsServlet.executePut", HttpStatus.CONFLICT_409,
                                ServerResource.servletSFlowPort, entity.getSFlowPort());
                    }
                    // A successful PUT replies with a null entity rather than echoing the new
                    // options.
                    AbstractServlet.writeEntity(null, locale, response);
                    break;
                default:
                    return false;
            }
            callback.succeeded();
        } catch(HttpException ex) {
            // The status comes from the exception: 404 for the path, 409 for the port.
            ErrorResponder.sendError(response, ex.getStatusCode(), ex.getLocalizedMessage(locale), callback);
        }
        return true;
    }
}
