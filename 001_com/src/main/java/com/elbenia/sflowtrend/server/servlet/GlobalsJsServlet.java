/*
 * Handles GET for a single template whose name is fixed at construction from the route's base
 * path, and leaves every other method to later handlers.
 */
package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.api.model.ApiOperation.ApiPath;
import com.elbenia.sflowtrend.e.servlet.AbstractTemplateServlet;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Renders the template named after the path, e.g. "globals.js", for GET.
 */
public class GlobalsJsServlet extends AbstractTemplateServlet {

    private String templateName;

    public GlobalsJsServlet(ApiPath path) {
        // The first character of the base path is dropped, so "/globals.js" gives the template
        // name "globals.js"; an empty base path would throw here.
        templateName = path.getBasePath().substring(1);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Any method other than GET falls through to later handlers.
        if(!"GET".equals(request.getMethod()))
            return false;
        // Any subpath is ignored; every GET on this route renders the same template.
        renderTemplate(request, response, templateName);
        callback.succeeded();
        return true;
    }
}
