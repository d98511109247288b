/*
 * Jetty handler base that sends GET, POST, PUT and DELETE to overridable execute methods, after
 * splitting the path below the handler's context into segments and capping their number at the
 * depth given to the constructor. An execute method that returns normally marks the request done,
 * and one that throws HttpException becomes a localised error reply with that status. The base
 * execute methods throw UnsupportedOperationException, which makes handle return false so Jetty
 * treats the request as not handled. Static helpers supply the request locale, a session with the
 * configured timeout, and a reader and writer that fall back to UTF-8, for use by subclasses.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.HttpMethod;
import com.elbenia.sflowtrend.web.ErrorResponder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.Callback;

public abstract class SftServletHandler extends Handler.Abstract
{
    /**
     * A zero-length array has no elements to change, so this one instance is returned by every
     * call that finds no segments.
     */
    private static final String[] EMPTY_PATH = {};

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * Read once when the class loads and applied only to newly created sessions in getSession.
     */
    private static final int SESSION_TIMEOUT
            = Configuration2.serverWebserverSessionTimeout.getInt();

    private static final Logger LOGGER
            = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");

    /**
     * The largest number of path segments a request may have; 0 allows only the context root, and
     * ThresholdServlet passes 2 for its source and interface segments.
     */
    private int pathDepth;

    protected SftServletHandler(int pathDepth)
    {
        this.pathDepth = pathDepth;
    }

    @Override
    public boolean handle(Request request, Response response,
            Callback callback) throws Exception
    {
        // Upper-casing lets a request method such as get map to GET.
        HttpMethod method = HttpMethod.valueOf(request.getMethod().toUpperCase());

        switch (method)
        {
            case GET:
                return doGet(request, response, callback);
            case POST:
                return doPost(request, response, callback);
            case PUT:
                return doPut(request, response, callback);
            case DELETE:
                return doDelete(request, response, callback);
        }

        // Methods other than the four above end up here; the message lambda is built only if
        // WARNING is loggable.
        LOGGER.warning(() -> "SFTServletHander.handle: unhandled method " + method
                + " in request for " + request.getHttpURI());

        return false;
    }

    private String[] pathSegments(Request request) throws HttpException
    {
        String[] pathSegments = splitPath(Request.getPathInContext(request));

        // With a depth of 1, the path /7/x has two segments and is rejected with 404 before any
        // execute method runs.
        if (pathSegments.length > pathDepth)
        {
            throw new HttpException("SFTServletHandler.getPathInfo",
                    HttpStatus.Code.NOT_FOUND.getCode(), ServerResource.servletResourceNotFound,
                    request.getHttpURI());
        }

        return pathSegments;
    }

    public static String[] splitPath(final String pathInContext)
    {
        String[] pathSegments = EMPTY_PATH;

        // null, "" and "/" give EMPTY_PATH. /a/b gives [a, b], /a/ gives [a] because split drops
        // trailing empty strings, and /a//b gives [a, "", b].
        if (pathInContext != null && pathInContext.length() > 1)
        {
            pathSegments = SLASH_PATTERN.split(pathInContext.substring(1));
        }

        return pathSegments;
    }

    public static Locale getLocale(Request request)
    {
        // A client locale set in the server configuration takes precedence over the browser's;
        // otherwise the first locale from Request.getLocales is used, or null if that list is
        // empty.
        Locale locale = SFlowTrend.getClientLocale();

        if (locale == null)
        {
            List<Locale> locales = Request.getLocales(request);

            locale = locales.isEmpty() ? null : locales.get(0);
        }

        return locale;
    }

    /**
     * Combines completing the callback with the true result that do methods return on success.
     */
    private static boolean succeed(Callback c)
    {
        c.succeeded();

        return true;
    }

    /* Methods to be implemented to service each HTTP request type */

    void executeGet(Request request, String[] pathElements, Response response)
            throws IOException, HttpException, UnsupportedOperationException
    {
        // Default for handlers that do not support GET; doGet catches this exception and returns
        // false.
        throw new UnsupportedOperationException(
                "SFTServletHander.executeGet: executeGet method not implemented");
    }

    /**
     * Package-private, unlike the other do methods, so a subclass can replace GET handling
     * entirely. The callback is completed only after executeGet returns, so an execute method must
     * have finished writing by then.
     */
    boolean doGet(Request request, Response response, Callback callback) throws IOException
    {
        try
        {
            executeGet(request, pathSegments(request), response);

            return succeed(callback);
        }
        catch (HttpException ex)
        {
            // The level check avoids formatting the exception when FINE logging is off.
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("SFTServletHandler.doGet: " + Debugger.formatException(ex, 0));
            }

            // The message is localised with the same locale rules as getLocale, and the callback
            // is handed to ErrorResponder, so it is not completed here.
            ErrorResponder.sendError(response, ex.getStatusCode(),
                    ex.getLocalizedMessage(getLocale(request)), callback);

            return true;
        }
        catch (UnsupportedOperationException ex)
        {
            // Returning false tells Jetty that this handler did not handle the request, and no
            // response has been written.
            return false;
        }
    }

    void executePost(Request request, String[] pathElements,
            Response response) throws IOException, HttpException,
            UnsupportedOperationException
    {
        throw new UnsupportedOperationException(
                "SFTServletHandler.executePost: executePost method not implemented");
    }

    private boolean doPost(Request request, Response response,
            Callback callback) throws IOException
    {
        try
        {
            // pathSegments runs before executePost, so a path that is too deep gets 404 even from
            // a handler that has no POST support.
            executePost(request, pathSegments(request), response);

            return succeed(callback);
        }
        catch (HttpException ex)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("SFTServletHandler.doPost: " + Debugger.formatException(ex, 0));
            }

            ErrorResponder.sendError(response, ex.getStatusCode(),
                    ex.getLocalizedMessage(getLocale(request)), callback);

            return true;
        }
        catch (UnsupportedOperationException ex)
        {
            return false;
        }
    }

    void executePut(Request request, String[] pathElements, Response response)
            throws IOException, HttpException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException(
                "SFTServletHandler.executePut: executePut method not implemented");
    }

    private boolean doPut(Request request, Response response,
            Callback callback) throws IOException
    {
        try
        {
            executePut(request, pathSegments(request), response);

            return succeed(callback);
        }
        catch (HttpException ex)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("SFTServletHandler.doPut: " + Debugger.formatException(ex, 0));
            }

            ErrorResponder.sendError(response, ex.getStatusCode(),
                    ex.getLocalizedMessage(getLocale(request)), callback);

            return true;
        }
        catch (UnsupportedOperationException ex)
        {
            return false;
        }
    }

    void executeDelete(Request request, String[] pathElements, Response response)
            throws IOException, HttpException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException(
                "SFTServletHandler.executeDelete: executeDelete method not implemented");
    }

    private boolean doDelete(Request request, Response response,
            Callback callback) throws IOException
    {
        try
        {
            executeDelete(request, pathSegments(request), response);

            return succeed(callback);
        }
        catch (HttpException ex)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("SFTServletHandler.doDelete: " + Debugger.formatException(ex, 0));
            }

            ErrorResponder.sendError(response, ex.getStatusCode(),
                    ex.getLocalizedMessage(getLocale(request)), callback);

            return true;
        }
        catch (UnsupportedOperationException ex)
        {
            return false;
        }
    }

    /**
     * Returns the session associated with an HTTP servlet request. The session is
     * optionally created if no session is currently associated with the
     * request. If a session is newly created, it is initialised with the
     * predefined timeout interval, as defined in the server configuration.
     *
     * @param request The HTTP servlet request
     * @param create true if a session should be created if no session is
     * currently associated with the request, otherwise null is returned if no
     * session exists.
     * @return the session
     */
    public static Session getSession(Request request, boolean create)
    {
        // The timeout is set only on new sessions, so an existing session keeps the interval it
        // already has.
        Session session = request.getSession(create);

        if (session != null && session.isNew())
        {
            session.setMaxInactiveInterval(SESSION_TIMEOUT);
        }

        return session;
    }

    /**
     * Returns a reader for an HTTP request
     *
     * @param request The HTTP request
     * @return the reader
     */
    protected static Reader getReader(Request request)
    {
        Charset encoding = null;

        try
        {
            // An unknown or malformed charset name in the request's content type is treated like a
            // missing one and falls back to UTF-8.
            encoding = Request.getCharset(request);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException ex)
        {
        }

        if (encoding == null)
        {
            encoding = StandardCharsets.UTF_8;
        }

        // The reader wraps the request content stream, and reading and closing it are left to the
        // caller.
        return new BufferedReader(new InputStreamReader(Request.asInputStream(request), encoding));
    }

    /**
     * Returns a writer to send HTTP response data
     *
     * @param response The HTTP response
     * @param encoding The character encoding for the writer. If null or an
     * invalid charset is provided, a default charset of UTF-8 is used.
     *
     * @return the writer
     */
    public static Writer getWriter(Response response, String encoding)
    {
        Charset charset;

        try
        {
            charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException ex)
        {
            charset = StandardCharsets.UTF_8;
        }

        // Output is buffered and reaches the response only on flush or close; renderTemplate
        // closes it in a try-with-resources block.
        return new BufferedWriter(new OutputStreamWriter(Content.Sink.asOutputStream(response),
                charset));
    }
}
