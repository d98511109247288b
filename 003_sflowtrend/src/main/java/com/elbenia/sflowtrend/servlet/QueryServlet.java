/*
 * Runs queries. POST takes a JSON Query body and GET builds a Query from the request's parameter
 * map. Both call the LocalServer's runQuery with the authenticated user, the session-or-user value
 * from ServerUpdateServlet and the request locale. DELETE takes one segment holding a task UUID
 * and asks cancelTask to stop that task for the current user. Query errors become 400 carrying the
 * exception's arguments, a task that cancelTask rejects becomes 404, and any extra path segment on
 * POST or GET is 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.filter.Query;
import com.elbenia.sflowtrend.filter.QueryException;
import com.elbenia.sflowtrend.filter.QueryException2;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Submit queries and fetch results.
 */
public class QueryServlet extends JsonServlet<Query> {
    private static final TypeReference<Query> queryType = new TypeReference<Query>() { };

    private LocalServer queryService;

    public QueryServlet(ApiResource resource, LocalServer queryService) {
        super(resource, 1, queryType);
        this.queryService = queryService;
    }

    @Override
    Object executePost(HttpServletRequest request, String[] pathSegments, Query q) throws SftServletException {
        if(pathSegments.length == 0) {
            try {
                // JsonServlet writes whatever runQuery returns as JSON; a null result would be
                // sent as 204 No Content.
                return queryService.runQuery(q, AuthFilter.getUser(request), ServerUpdateServlet.getSessionOrUser(request), request.getLocale());
            } catch (QueryException e) {
                throw new SftServletException("QueryServlet.executePost", 400, 
                        e, ServerResource.servletQuery, e.getArguments());
            }
        } else {
            throw new SftServletException("QueryServlet.executePost", 404, 
                    ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }
    }
    @Override
    Object executeGet(HttpServletRequest request, String[] pathSegments) throws SftServletException {
        if(pathSegments.length == 0) {
            Query q;
            try {
                q = new Query(request.getParameterMap());
                return queryService.runQuery(q, AuthFilter.getUser(request), ServerUpdateServlet.getSessionOrUser(request), request.getLocale());
            } catch (QueryException2 m) {
                throw new SftServletException("QueryServlet.executeGet", 400, 
                        m, ServerResource.servletQuery, m.getArguments());
            } catch (QueryException e) {
                throw new SftServletException("QueryServlet.executeGet", 400, 
                        e, ServerResource.servletQuery, e.getArguments());
            }
        } else {
            throw new SftServletException("QueryServlet.executeGet", 404, 
                    ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }
    }
    @Override
    Object executeDelete(HttpServletRequest request, String[] pathSegments) throws SftServletException {
        if(pathSegments.length == 1) {
            try {
                // UUID.fromString throws IllegalArgumentException for malformed text such as
                // "123", and the catch below turns that into 400 servletIllegalQueryId.
                UUID id = UUID.fromString(pathSegments[0]);
                if(queryService.cancelTask(id, AuthFilter.getUser(request))) {
                    return null;
                } else {
                    throw new SftServletException("QueryServlet.executeDelete", 404, 
                            ServerResource.servletResourceNotFound, fullRequestUrl(request));
                }
            } catch(IllegalArgumentException ex) {
                throw new SftServletException("QueryServlet.executeDelete", 400, 
                        ServerResource.servletIllegalQueryId, pathSegments[0]);
            }
        } else {
            throw new SftServletException("QueryServlet.executeDelete", 404, 
                    ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }
    }
}
