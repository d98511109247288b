/*
 * Base class for the REST servlets. Each HTTP verb handler first checks that the verb is one the
 * ApiResource configures. It then splits the path info into segments, capped at a per-servlet
 * depth, and hands them to an execute method that subclasses override. An SftServletException
 * thrown while parsing or executing is logged at FINE and turned into a plain-text error reply,
 * with the exception's status code and a message localised for the request locale. A verb missing
 * from the configuration falls back to HttpServlet's default handling, and OPTIONS lists the
 * configured verbs in an Allow header.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.HttpMethod;
import com.elbenia.sflowtrend.http.ErrorPageHandler;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BaseServlet extends HttpServlet {
    /**
     * Shared empty result, so a request with no path info allocates no array.
     */
    private static final String[] NO_PATH_PARTS = new String[0];
    private static final Pattern PATH_SEPARATOR = Pattern.compile("/");
    /**
     * Read once when the class loads and applied to every new session.
     */
    private static final int SESSION_TIMEOUT = Configuration2.serverWebserverSessionTimeout.getIntValue();
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");

    private ApiResource config;
    private int maxPathDepth;
    /**
     * The configured verbs are the key set of the resource's method handlers; every do* method and
     * doOptions consult it.
     */
    private Set<HttpMethod> allowedMethods;

    protected BaseServlet(ApiResource config, int allowedPathParts) {
        super();

        this.config = config;
        allowedMethods = config.getMethodHandlers().keySet();
        maxPathDepth = allowedPathParts;
    }

    public ApiResource getConfig() {
        return config;
    }

    /**
     * Splits the path info after its leading slash on "/", so "/a/b" gives ["a","b"], and null or
     * "/" gives no parts. Pattern.split drops trailing empty strings, so "/a/" gives ["a"], while
     * "//a" gives ["", "a"]. More segments than maxPathDepth is a 404 naming the full URL: with
     * depth 1, "/a/b" is rejected.
     */
    private String[] parsePathInfo(HttpServletRequest req) throws SftServletException {
        String pathInfo = req.getPathInfo();
        String[] pathParts = NO_PATH_PARTS;
        if (pathInfo != null && pathInfo.length() > 1) {
            pathParts = PATH_SEPARATOR.split(pathInfo.substring(1));
        }
        if (pathParts.length > maxPathDepth) {
            throw new SftServletException("BaseServlet.getPathInfo", HttpServletResponse.SC_NOT_FOUND,
                    ServerResource.servletResourceNotFound, fullRequestUrl(req));
        }

        return pathParts;
    }

    /**
     * Runs when GET is configured but a subclass does not override it; doGet does not catch the
     * UnsupportedOperationException, so it propagates to the container.
     */
    void executeGet(HttpServletRequest req, String[] params, HttpServletResponse resp)
            throws IOException, SftServletException, UnsupportedOperationException {
        throw new UnsupportedOperationException("BaseServlet.executeGet: executeGet method not implemented");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        // GET is served only when configured; otherwise HttpServlet's own doGet rejects it as an
        // unsupported method.
        if (allowedMethods.contains(HttpMethod.GET)) {
            try {
                // Path parsing sits inside the try, so a too-deep path also becomes a plain-text
                // 404.
                executeGet(req, parsePathInfo(req), resp);
            }
            catch (SftServletException e) {
                // The level check skips building the exception description when FINE logging is
                // off.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("BaseServlet.doGet: " + Debugger.describeException(e, 0));
                }
                ErrorPageHandler.sendPlainText(resp, e.getResponseCode(), e.getLocalisedMessage(req.getLocale()));
            }
        }
        else {
            super.doGet(req, resp);
        }
    }

    /**
     * Reached only for a configured POST that the subclass leaves unimplemented.
     */
    void executePost(HttpServletRequest req, String[] params, HttpServletResponse resp)
            throws IOException, SftServletException, UnsupportedOperationException {
        throw new UnsupportedOperationException("BaseServlet.executePost: executePost method not implemented");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        // Same flow as doGet: configured check, path parsing, then the subclass hook, with
        // SftServletException mapped to a plain-text reply.
        if (allowedMethods.contains(HttpMethod.POST)) {
            try {
                executePost(req, parsePathInfo(req), resp);
            }
            catch (SftServletException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("BaseServlet.doPost: " + Debugger.describeException(e, 0));
                }
                ErrorPageHandler.sendPlainText(resp, e.getResponseCode(), e.getLocalisedMessage(req.getLocale()));
            }
        }
        else {
            super.doPost(req, resp);
        }
    }

    /**
     * Reached only for a configured PUT that the subclass leaves unimplemented.
     */
    void executePut(HttpServletRequest req, String[] params, HttpServletResponse resp)
            throws IOException, SftServletException, UnsupportedOperationException {
        throw new UnsupportedOperationException("BaseServlet.executePut: executePut method not implemented");
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        if (allowedMethods.contains(HttpMethod.PUT)) {
            try {
                executePut(req, parsePathInfo(req), resp);
            }
            catch (SftServletException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("BaseServlet.doPut: " + Debugger.describeException(e, 0));
                }
                ErrorPageHandler.sendPlainText(resp, e.getResponseCode(), e.getLocalisedMessage(req.getLocale()));
            }
        }
        else {
            super.doPut(req, resp);
        }
    }

    /**
     * Reached only for a configured DELETE that the subclass leaves unimplemented.
     */
    void executeDelete(HttpServletRequest req, String[] params, HttpServletResponse resp)
            throws IOException, SftServletException, UnsupportedOperationException {
        throw new UnsupportedOperationException("BaseServlet.executeDelete: executeDelete method not implemented");
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        if (allowedMethods.contains(HttpMethod.DELETE)) {
            try {
                executeDelete(req, parsePathInfo(req), resp);
            }
            catch (SftServletException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("BaseServlet.doDelete: " + Debugger.describeException(e, 0));
                }
                ErrorPageHandler.sendPlainText(resp, e.getResponseCode(), e.getLocalisedMessage(req.getLocale()));
            }
        }
        else {
            super.doDelete(req, resp);
        }
    }

    /**
     * Comma-separates the names, so GET then POST yields "GET, POST"; the first name gets no
     * leading separator.
     */
    private static void appendMethod(HttpMethod method, StringBuilder builder) {
        if (builder.length() == 0)
            builder.append(method.name());
        else
            builder.append(", ").append(method.name());
    }

    /**
     * The Allow list follows the set's iteration order, and only the header is set, with no body
     * written.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder builder = new StringBuilder();
        for (HttpMethod m : allowedMethods) {
            appendMethod(m, builder);
        }
        resp.setHeader("Allow", builder.toString());
    }

    protected static final String fullRequestUrl(HttpServletRequest req) {
        StringBuffer builder = req.getRequestURL();
        String query = req.getQueryString();
        if (query != null) builder.append('?').append(query);
        return builder.toString();
    }

    /**
     * Applies the configured inactivity timeout, in seconds, only to a session this request
     * created, so an existing session keeps its interval. With create false and no session, it
     * returns null.
     */
    static HttpSession getSessionWithTimeout(HttpServletRequest req, boolean create) {
        HttpSession session = req.getSession(create);
        if (session != null && session.isNew()) {
            session.setMaxInactiveInterval(SESSION_TIMEOUT);
        }
        return session;
    }
}
