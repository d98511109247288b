/*
 * Handles licence updates as a Jetty handler. Only POST is taken. The path is checked, the body is
 * read as LicenseCredentials, and its id and key go to the LocalServer. Each failure is raised as
 * an HttpException, which the outer catch turns into a plain-text error reply in the request's
 * locale. On success, a null entity is written and the callback is completed.
 */
package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.api.model.LicenseCredentials;
import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.web.ErrorResponder;

import java.util.Locale;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import tools.jackson.core.type.TypeReference;

/**
 * POST sets the licence from the credentials in the body; only the bare endpoint is served.
 */
public class LicenseServlet extends Handler.Abstract {

    /**
     * Jackson type of the POST body, built once and reused.
     */
    private static final TypeReference<LicenseCredentials> licenseType = new TypeReference<LicenseCredentials>() {};

    /**
     * Validates and stores the licence through setLicense.
     */
    private LocalServer licenseService;

    public LicenseServlet(LocalServer service) {
        this.licenseService = service;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // The method is checked first, so other methods fall through before the locale or path is
        // looked at.
        if(!"POST".equals(request.getMethod()))
            return false;
        Locale locale = SftServletHandler.getLocale(request);
        try {
            // Any segment below the endpoint, e.g. /license/x, is a 404 naming the request URI.
            if(SftServletHandler.splitPath(Request.getPathInContext(request)).length > 0)
                throw new HttpException("LicenseServlet.executePost", HttpStatus.NOT_FOUND_404,
                        ServerResource.servletResourceNotFound, request.getHttpURI());
            // The path check comes first, so a wrong path is rejected without the body being read.
            LicenseCredentials entity = AbstractServlet.readEntity(request, locale, licenseType);
            try {
                licenseService.setLicense(entity.getLicenseId(), entity.getKey());
            } catch(InvalidLicenseException ex) {
                // The licence exception keeps its own message.
                throw new HttpException("LicenseServlet.executePost", HttpStatus.BAD_REQUEST_400, ex);
            }
            // A successful update replies with a null entity, just as the other servlets do after
            // a change.
            AbstractServlet.writeEntity(null, locale, response);
            callback.succeeded();
        } catch(HttpException ex) {
            // The status comes from the exception: 404 for the path, 400 for a rejected licence.
            ErrorResponder.sendError(response, ex.getStatusCode(), ex.getLocalizedMessage(locale), callback);
        }
        return true;
    }
}
