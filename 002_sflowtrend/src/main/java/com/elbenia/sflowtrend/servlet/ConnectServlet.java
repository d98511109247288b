/*
 * Handles connecting and disconnecting. POST reads a JSON ConnectRequest from the body; when the
 * authentication filter returns no result, it asks the LocalServer to connect with the remote host
 * name and the submitted credentials, stores either the user or the role in the HTTP session, and
 * can add remember cookies. Each POST that succeeds stores the locale in the session, sets a fresh
 * connection id header and writes the result. DELETE invalidates the session, sends the cookies
 * chosen by the filter and tells the LocalServer which user disconnected from which host.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.model.QueryValidation;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.AuthResult;
import com.elbenia.sflowtrend.server.model.ConnectRequest;
import com.elbenia.sflowtrend.server.model.ForbiddenException;
import com.elbenia.sflowtrend.server.model.PasswordException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet for creating new connections and disconnecting
 *
 */
public class ConnectServlet extends EntityServlet<ConnectRequest>
{
    /**
     * Session attribute key under which the resolved locale is stored at connect.
     */
    public static final String LOCALE_COOKIE = "locale";

    private static final TypeReference<ConnectRequest> connectType =
        new TypeReference<ConnectRequest>() {};

    private LocalServer connectService;
    private AuthenticationFilter sessionService;

    public ConnectServlet(final LocalServer service, final AuthenticationFilter filter)
    {
        // Depth 0 accepts only the bare path, so any extra segment gets a 404 before a hook runs.
        super(0, connectType);
        this.connectService = service;
        this.sessionService = filter;
    }

    @Override
    protected void executePost(final HttpServletRequest request,
                               final String[] path,
                               final HttpServletResponse response)
        throws IOException, SFTServletException
    {
        try {
            final Locale locale = resolveLocale(request);
            final ConnectRequest cmd = getMapper(locale)
                    .readValue(request.getInputStream(), connectType);
            AuthResult result = null;
            // The session is created before authentication so that attributes can be set on it
            // whichever branch runs.
            final HttpSession session = BaseServlet.getSession(request, true);
            result = sessionService.authenticate(request, response, true);
            // When the filter returns null, the credentials from the body are used. Otherwise the
            // filter's result is written back as it is, and only the locale attribute is set.
            if (result == null) {
                result = connectService.connect(getRemoteHostName(request),
                                  cmd.getUser(), cmd.getPassword(), cmd.getRole(),
                                  cmd.getFilter());
                // A result with a user is stored under "user"; otherwise its role is stored under
                // "role", so this branch sets exactly one of the two.
                if (result.getUser() != null) {
                    session.setAttribute("user", result.getUser());
                }
                else {
                    session.setAttribute("role", result.getRole());
                }
                // The cookies come from the service for the named user; a null array adds nothing.
                if (cmd.isRemember()) {
                    final Cookie[] cookies = connectService.getCookies(cmd.getUser());
                    if (cookies != null) {
                        for (final Cookie cookie : cookies) {
                            response.addCookie(cookie);
                        }
                    }
                }
            }
            session.setAttribute(LOCALE_COOKIE, locale);
            // A new random UUID is issued on every successful POST, also when the filter already
            // returned a result.
            response.setHeader("SFT-Connection-Id", UUID.randomUUID().toString());
            writeResponse(result, locale, response);
        }
        catch (ForbiddenException ex) {
            throw new SFTServletException("ConnectServlet.executePost", 403, ex);
        }
        catch (PasswordException ex) {
            throw new SFTServletException("ConnectServlet.executePost", 401, ex);
        }
        catch (QueryValidation.QueryException ex) {
            throw new SFTServletException("SFTServlet.executePost", 400, ex,
                                          ServerResource.servletQuery, ex.getValidation().getQuery());
        }
        catch (JsonProcessingException ex) {
            handleJsonError("SFTException.executePost", ex);
        }
    }

    @Override
    protected void executeDelete(final HttpServletRequest request,
                                 final String[] path,
                                 final HttpServletResponse response)
        throws SFTServletException, IOException
    {
        if (path.length != 0) {
            throw new SFTServletException("ConnectServlet.executeDelete", 404,
                                          ServerResource.servletResourceNotFound,
                                          getRequestUrl(request));
        }
        // No session is created here. Without one, user stays null and disconnect is still called
        // for the host.
        final HttpSession session = BaseServlet.getSession(request, false);
        String user = null;
        if (session != null) {
            user = (String) session.getAttribute("user");
            // invalidate throws IllegalStateException on an already invalidated session; that case
            // is ignored so the disconnect still completes.
            try {
                session.invalidate();
            }
            catch (IllegalStateException ex) {
            }
        }
        // The filter picks the cookies to send back from the request's cookies; a null result adds
        // nothing.
        final Cookie[] cookies = sessionService.filterCookies(request.getCookies());
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                response.addCookie(cookie);
            }
        }
        connectService.disconnect(user, getRemoteHostName(request));
        writeResponse(null, resolveLocale(request), response);
    }

    /**
     * Looks up the canonical host name for the remote address. If getByName throws
     * UnknownHostException, the container's getRemoteHost is used instead.
     */
    public static String getRemoteHostName(final HttpServletRequest request)
    {
        try {
            return InetAddress.getByName(request.getRemoteAddr()).getCanonicalHostName();
        } catch (UnknownHostException e) {
        }
        return request.getRemoteHost();
    }
}
