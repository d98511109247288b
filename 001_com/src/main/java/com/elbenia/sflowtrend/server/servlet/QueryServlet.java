/*
 * Serves the query endpoint as a Jetty handler. handle splits the path and dispatches on the
 * method. POST reads a QuerySpec from the JSON body, and GET builds one from the request
 * parameters; both pass it to runQuery, which runs it for the session's user and writes the
 * results. DELETE takes a query id from the single path segment and asks the service to stop that
 * task for the same user. Each error is raised as an HttpException and turned by the outer catch
 * into a plain-text reply in the request's locale.
 */
package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.e.servlet.SessionHandler2;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.query2.QuerySpec;
import com.elbenia.sflowtrend.server.ConnectionId;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.web.ErrorResponder;

import java.util.Locale;
import java.util.UUID;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import tools.jackson.core.type.TypeReference;

/**
 * Runs queries: POST with the query as JSON, or GET with it in the request parameters, both at
 * the bare endpoint. DELETE /query/&lt;id&gt; stops a running query of the same user.
 */
public class QueryServlet extends Handler.Abstract {

    /**
     * Jackson type of the POST body, built once and reused.
     */
    private static final TypeReference<QuerySpec> queryType = new TypeReference<QuerySpec>() {};

    /**
     * Runs queries and stops running tasks.
     */
    private LocalServer queryService;

    public QueryServlet(LocalServer service) {
        this.queryService = service;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        Locale locale = SftServletHandler.getLocale(request);
        // POST and GET need an empty path; DELETE needs exactly one segment, the query id.
        String[] path = SftServletHandler.splitPath(Request.getPathInContext(request));
        try {
            switch(request.getMethod()) {
                case "POST":
                    // The path is checked before the body is read, so a wrong path is a 404
                    // without parsing.
                    checkPath(request, path.length == 0);
                    AbstractServlet.writeEntity(runQuery(request, AbstractServlet.readEntity(request, locale, queryType), locale),
                            locale, response);
                    break;
                case "GET":
                    checkPath(request, path.length == 0);
                    QuerySpec spec;
                    try {
                        // The query is built from the request parameters.
                        spec = new QuerySpec(Request.extractQueryParameters(request).toStringArrayMap());
                    } catch(QueryParseException ex) {
                        // A parameter set that QuerySpec cannot parse is a 400, not a 404.
                        throw new HttpException("QueryServlet.executeGet", HttpStatus.BAD_REQUEST_400, ex);
                    }
                    AbstractServlet.writeEntity(runQuery(request, spec, locale), locale, response);
                    break;
                case "DELETE":
                    // DELETE /query/<id> gives one segment; /query or /query/a/b is a 404.
                    checkPath(request, path.length == 1);
                    UUID id;
                    try {
                        // UUID.fromString throws IllegalArgumentException on malformed text; that
                        // becomes a 400 quoting the segment.
                        id = UUID.fromString(path[0]);
                    } catch(IllegalArgumentException ex) {
                        throw new HttpException("QueryServlet.executeDelete", HttpStatus.BAD_REQUEST_400,
                                ServerResource.servletIllegalQueryId, path[0]);
                    }
                    // A query that is not running for this user is 404.
                    checkPath(request, queryService.stopTask(id, SessionHandler2.getUserName(request)));
                    AbstractServlet.writeEntity(null, locale, response);
                    break;
                default:
                    return false;
            }
            // Reached only when the switch completed without an HttpException; error replies
            // complete the callback in ErrorResponder.
            callback.succeeded();
        } catch(HttpException ex) {
            ErrorResponder.sendError(response, ex.getStatusCode(), ex.getLocalizedMessage(locale), callback);
        }
        return true;
    }

    /**
     * The query runs as the session's user, with a ConnectionId built from this request. Any
     * QueryException becomes a 400 carrying the exception.
     */
    private Object runQuery(Request request, QuerySpec spec, Locale locale) throws HttpException {
        try {
            return queryService.runQuery(spec, SessionHandler2.getUserName(request), new ConnectionId(request), locale);
        } catch(QueryException ex) {
            throw new HttpException("QueryServlet.runQuery", HttpStatus.BAD_REQUEST_400, ex);
        }
    }

    /**
     * When found is false, replies 404 naming the full request URI. All three methods share this,
     * with different conditions.
     */
    private static void checkPath(Request request, boolean found) throws HttpException {
        if(!found)
            throw new HttpException("QueryServlet.handle", HttpStatus.NOT_FOUND_404,
                    ServerResource.servletResourceNotFound, request.getHttpURI());
    }
}
