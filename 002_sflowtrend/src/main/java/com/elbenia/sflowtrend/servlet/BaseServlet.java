/*
 * Gives servlets a shared dispatch for each HTTP verb: the handler splits the request's path info
 * into components, rejects paths deeper than the depth fixed at construction with a 404, then
 * calls the matching execute hook. A hook that a subclass does not override throws
 * UnsupportedOperationException, and the handler then falls back to the stock HttpServlet
 * behaviour for that verb. An SFTServletException from path parsing or from a hook is logged at
 * FINE and sent as an error with its response code and a message localized for the request. Static
 * helpers also resolve the locale, rebuild the request URL and apply the configured timeout to new
 * sessions.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.web.ResponseUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

abstract public class BaseServlet extends HttpServlet
{
    /**
     * Shared zero-length result for missing or bare "/" path info, so callers can test length
     * without a null check.
     */
    private static final String[] EMPTY_PATH = new String[0];
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * Read once when the class loads; applied only to sessions that getSession sees as new.
     */
    private static final int sessionTimeout =
        ServerConfig.serverWebserverSessionTimeout.getInt();

    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");

    /**
     * Maximum number of path components accepted; 0 allows only "/" or no path info, 1 allows one
     * extra segment such as an id.
     */
    private int pathDepth;

    protected BaseServlet(final int pathDepth) {
        this.pathDepth = pathDepth;
    }

    /**
     * Runs before any hook, so a hook receives a path no longer than pathDepth and only has to
     * check its own stricter length rules.
     */
    private String[] parsePathInfo(final HttpServletRequest request) throws SFTServletException
    {
        final String pathInfo = request.getPathInfo();
        final String[] path = splitPath(pathInfo);
        // For example, with pathDepth 1 the path info "/a/b" gives two components, so the request
        // ends with 404 and the full URL in the message.
        if (path.length > pathDepth) {
            throw new SFTServletException("BaseServlet.getPathInfo", 404,
                                          ServerResource.servletResourceNotFound,
                                          getRequestUrl(request));
        }
        return path;
    }

    /**
     * Splits the PathInfo of a request into string components.
     *
     * @param pathInfo Path info to split.
     * @return          Components of path info as array of strings.
     */
    public static String[] splitPath(final String pathInfo)
    {
        String[] path = EMPTY_PATH;
        // The first character is dropped before splitting, so "/abc/def" yields ["abc", "def"].
        // Pattern.split drops trailing empty strings, so "/abc/" yields ["abc"], while "//x"
        // yields ["", "x"] and "/" alone yields the empty array.
        if (pathInfo != null && pathInfo.length() > 1) {
            path = SLASH_PATTERN.split(pathInfo.substring(1));
        }
        return path;
    }

    /**
     * A locale from SFlowTrend.getClientLocale takes precedence; the request's own locale is used
     * only when that is null.
     */
    public static Locale resolveLocale(final HttpServletRequest request)
    {
        final Locale clientLocale = SFlowTrend.getClientLocale();
        if (clientLocale == null) return request.getLocale();
        return clientLocale;
    }

    /**
     * Default GET hook; the UnsupportedOperationException it throws tells doGet to fall back to
     * HttpServlet's handling.
     */
    void executeGet(final HttpServletRequest request,
                    final String[] path,
                    final HttpServletResponse response)
        throws IOException, SFTServletException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("BaseServlet.executeGet: executeGet method not implemented");
    }

    protected void doGet(final HttpServletRequest request,
                         final HttpServletResponse response)
        throws IOException, ServletException
    {
        // parsePathInfo is called inside the try, so its 404 is reported the same way as errors
        // raised by the hook.
        try {
            executeGet(request, parsePathInfo(request), response);
        }
        catch (SFTServletException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("BaseServlet.doGet: " + Debugger.describeException(ex, 0));
            }
            ResponseUtil.sendError(response,
                ex.getResponseCode(), ex.getLocalizedMessage(resolveLocale(request)));
        }
        catch (UnsupportedOperationException ex) {
            // HttpServlet.doGet answers with a method-not-allowed or bad-request error. An
            // UnsupportedOperationException thrown from deeper inside an overriding hook also ends
            // up here.
            super.doGet(request, response);
        }
    }

    /**
     * Default POST hook, with the same contract as executeGet.
     */
    void executePost(final HttpServletRequest request,
                     final String[] path,
                     final HttpServletResponse response)
        throws IOException, SFTServletException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("BaseServlet.executePost: executePost method not implemented");
    }

    protected void doPost(final HttpServletRequest request,
                          final HttpServletResponse response)
        throws IOException, ServletException
    {
        // Same sequence as doGet: parse the path, run the hook, send an SFTServletException as an
        // error response, and fall back to the superclass for an unimplemented hook.
        try {
            executePost(request, parsePathInfo(request), response);
        }
        catch (SFTServletException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("BaseServlet.doPost: " + Debugger.describeException(ex, 0));
            }
            ResponseUtil.sendError(response,
                ex.getResponseCode(), ex.getLocalizedMessage(resolveLocale(request)));
        }
        catch (UnsupportedOperationException ex) {
            super.doPost(request, response);
        }
    }

    /**
     * Default PUT hook, with the same contract as executeGet.
     */
    void executePut(final HttpServletRequest request,
                    final String[] path,
                    final HttpServletResponse response)
        throws IOException, SFTServletException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("BaseServlet.executePut: executePut method not implemented");
    }

    protected void doPut(final HttpServletRequest request,
                         final HttpServletResponse response)
        throws IOException, ServletException
    {
        try {
            executePut(request, parsePathInfo(request), response);
        }
        catch (SFTServletException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("BaseServlet.doPut: " + Debugger.describeException(ex, 0));
            }
            ResponseUtil.sendError(response,
                ex.getResponseCode(), ex.getLocalizedMessage(resolveLocale(request)));
        }
        catch (UnsupportedOperationException ex) {
            super.doPut(request, response);
        }
    }

    /**
     * Default DELETE hook, with the same contract as executeGet.
     */
    void executeDelete(final HttpServletRequest request,
                       final String[] path,
                       final HttpServletResponse response)
        throws IOException, SFTServletException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("BaseServlet.executeDelete: executeDelete method not implemented");
    }

    protected void doDelete(final HttpServletRequest request,
                            final HttpServletResponse response)
        throws IOException, ServletException
    {
        try {
            executeDelete(request, parsePathInfo(request), response);
        }
        catch (SFTServletException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("BaseServlet.doDelete: " + Debugger.describeException(ex, 0));
            }
            ResponseUtil.sendError(response,
                ex.getResponseCode(), ex.getLocalizedMessage(resolveLocale(request)));
        }
        catch (UnsupportedOperationException ex) {
            super.doDelete(request, response);
        }
    }

    protected static final String getRequestUrl(final HttpServletRequest request)
    {
        final StringBuffer buf = request.getRequestURL();
        final String query = request.getQueryString();
        if (query != null) buf.append('?').append(query);
        return buf.toString();
    }

    /**
     * Returns null when create is false and no session exists. The timeout is set only on a
     * session this request created, so later calls keep any interval that has since been changed.
     */
    public static HttpSession getSession(final HttpServletRequest request,
                                         final boolean create)
    {
        final HttpSession session = request.getSession(create);
        if (session != null && session.isNew()) {
            session.setMaxInactiveInterval(sessionTimeout);
        }
        return session;
    }
}
