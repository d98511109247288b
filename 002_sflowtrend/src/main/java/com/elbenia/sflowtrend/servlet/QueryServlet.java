/*
 * Runs queries and cancels them. POST takes a Query parsed from the JSON body and GET builds one
 * from the request parameters; both pass it to LocalServer.runQuery together with the task from
 * AuthenticationFilter.assignTask, a Subscription for the request and the resolved locale, and
 * return the service's result. DELETE takes one path segment as a task UUID and asks the service
 * to complete that task. Invalid queries become 400 errors quoting the query, and unknown tasks
 * become 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.model.InvalidQueryException;
import com.elbenia.sflowtrend.query.model.Query;
import com.elbenia.sflowtrend.query.model.QueryValidation;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.e.Subscription;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet for run queries endpoint.
 *
 */
public class QueryServlet extends EntityServlet<Query>
{
    private static final TypeReference<Query> queryType = new TypeReference<Query>() {};
    private LocalServer queryService;

    public QueryServlet(final LocalServer service)
    {
        // Depth 1 lets DELETE carry an id; POST and GET check for zero segments themselves.
        super(1, queryType);
        this.queryService = service;
    }

    @Override
    Object executePost(final HttpServletRequest request, final String[] path,
                      final Query entity) throws SFTServletException
    {
        // A POST to "/x" passes the depth check with one segment but fails here with 404.
        if (path.length != 0) {
            throw new SFTServletException("QueryServlet.executePost", 404,
                                          ServerResource.servletResourceNotFound,
                                          getRequestUrl(request));
        }
        try {
            return queryService.runQuery(entity, AuthenticationFilter.assignTask(request),
                                         new Subscription(request),
                                         resolveLocale(request));
        }
        catch (InvalidQueryException ex) {
            throw new SFTServletException("QueryServlet.executePost", 400, ex,
                                          ServerResource.servletQuery, ex.getQuery());
        }
    }

    /**
     * Runs a query built from the request parameters.
     *
     * @param request
     * @param path
     * @return query result
     */
    Object executeGet(final HttpServletRequest request, final String[] path)
        throws SFTServletException
    {
        if (path.length != 0) {
            throw new SFTServletException("QueryServlet.executeGet", 404,
                                          ServerResource.servletResourceNotFound,
                                          getRequestUrl(request));
        }
        try {
            // The whole parameter map goes to the Query constructor; a QueryValidation raised
            // there or during the run becomes a 400 error.
            return queryService.runQuery(new Query(request.getParameterMap()),
                                         AuthenticationFilter.assignTask(request),
                                         new Subscription(request), resolveLocale(request));
        }
        catch (QueryValidation qe) {
            throw new SFTServletException("QueryServlet.executeGet", 400, qe,
                                          ServerResource.servletQuery, qe.getQuery());
        }
        catch (InvalidQueryException ex) {
            throw new SFTServletException("QueryServlet.executeGet", 400, ex,
                                          ServerResource.servletQuery, ex.getQuery());
        }
    }

    Object executeDelete(final HttpServletRequest request, final String[] path)
        throws SFTServletException
    {
        // Exactly one segment is required; the bare path gets a 404 here even though the depth
        // check allowed it.
        if (path.length != 1) {
            throw new SFTServletException("QueryServlet.executeDelete", 404,
                                          ServerResource.servletResourceNotFound,
                                          getRequestUrl(request));
        }
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which
            // the catch below turns into 400 naming the segment.
            final UUID[] uuid = {UUID.fromString(path[0])};
            // A false return becomes 404 with the request URL; SFTServletException is not an
            // IllegalArgumentException, so it passes through the catch below.
            if (!queryService.completeTask(uuid[0], AuthenticationFilter.assignTask(request))) {
                throw new SFTServletException("QueryServlet.executeDelete", 404,
                                              ServerResource.servletResourceNotFound,
                                              getRequestUrl(request));
            }
        }
        catch (IllegalArgumentException ex) {
            // An IllegalArgumentException thrown by completeTask is also reported here as an
            // illegal id.
            throw new SFTServletException("QueryServlet.executeDelete", 400,
                                          ServerResource.servletIllegalQueryId, path[0]);
        }
        return null;
    }
}
