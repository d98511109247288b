/*
 * Implements the login endpoint as a Jetty handler. handle rejects any path below the endpoint,
 * then dispatches on the method: POST runs connect, DELETE runs disconnect, and any other method
 * is left for later handlers. connect returns early when SessionHandler2.authenticate already
 * yields a role. Otherwise it asks the LocalServer to connect, then stores the locale and the user
 * or role in the session under the attribute names this class and SessionHandler2 define.
 * disconnect reverses this: it reads the user, invalidates the session, expires the login cookies
 * and reports the logout to the service.
 */
package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.api.model.Connection;
import com.elbenia.sflowtrend.api.model.ConnectionRequest;
import com.elbenia.sflowtrend.api.model.RemoteFailureException;
import com.elbenia.sflowtrend.api.model.UserException;
import com.elbenia.sflowtrend.api.model.UserRole;
import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.e.servlet.SessionHandler2;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.auth.UserManager;
import com.elbenia.sflowtrend.web.ErrorResponder;

import java.util.List;
import java.util.Locale;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.Callback;

import tools.jackson.core.type.TypeReference;

/**
 * Login and logout. POST checks the credentials in the body, unless the session or the login
 * cookies already authenticate, and keeps the user (or, without authentication, the role) in the
 * session. DELETE ends the session and expires the login cookies.
 */
public class ConnectServlet extends Handler.Abstract {

    /**
     * Session attribute key under which connect stores the request locale.
     */
    private static final String LOCALE_ATTRIBUTE = "locale";

    /**
     * Jackson type of the POST body, built once and reused for every request.
     */
    private static final TypeReference<ConnectionRequest> connectType = new TypeReference<ConnectionRequest>() {};

    /**
     * Checks credentials, issues remember-me cookies and is told of each login and logout.
     */
    private LocalServer connectService;
    /**
     * Passed to SessionHandler2.authenticate, and supplies the cookies to expire at logout.
     */
    private UserManager userManager;

    public ConnectServlet(LocalServer service, UserManager userManager) {
        this.connectService = service;
        this.userManager = userManager;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        Locale locale = SftServletHandler.getLocale(request);
        try {
            // The path check runs before the method switch, so any method sent to a path below the
            // endpoint gets 404 instead of falling through.
            if(SftServletHandler.splitPath(Request.getPathInContext(request)).length > 0)
                throw new HttpException("ConnectServlet.handle", HttpStatus.NOT_FOUND_404,
                        ServerResource.servletResourceNotFound, request.getHttpURI());
            switch(request.getMethod()) {
                case "POST":
                    AbstractServlet.writeEntity(connect(request, response, locale), locale, response);
                    break;
                case "DELETE":
                    disconnect(request, response);
                    AbstractServlet.writeEntity(null, locale, response);
                    break;
                default:
                    // Returning false lets another handler take GET, PUT and the rest; the
                    // callback is not touched on this path.
                    return false;
            }
            // The callback is completed only after the entity is written; on an HttpException it
            // is handed to ErrorResponder instead, which completes it once the message is sent.
            callback.succeeded();
        } catch(HttpException ex) {
            ErrorResponder.sendError(response, ex.getStatusCode(), ex.getLocalizedMessage(locale), callback);
        }
        return true;
    }

    private Connection connect(Request request, Response response, Locale locale) throws HttpException {
        // The body is read before authentication is checked, so a POST with a valid session still
        // needs a readable body.
        ConnectionRequest cr = AbstractServlet.readEntity(request, locale, connectType);
        UserRole role = SessionHandler2.authenticate(userManager, request, response);
        // With an existing authentication the body's credentials are not checked, and neither the
        // session nor the cookies change.
        if(role != null)
            return new Connection(SessionHandler2.getUserName(request), role);
        try {
            // describeClient does a reverse DNS lookup of the remote address, so this call can
            // wait on name resolution.
            Connection connection = connectService.connect(RequestInfo.describeClient(request),
                    cr.getUser(), cr.getPassword(), cr.getRevision(), cr.getVersion());
            // true creates the session if the request has none yet.
            Session session = SftServletHandler.getSession(request, true);
            // The locale is kept for the web socket of this session.
            session.setAttribute(LOCALE_ATTRIBUTE, locale);
            if(connection.getUser() != null)
                session.setAttribute(SessionHandler2.USER_ATTRIBUTE, connection.getUser());
            else
                session.setAttribute(SessionHandler2.ROLE_ATTRIBUTE, connection.getRole());
            // Remember-me cookies are only issued on a login with credentials.
            if(cr.isPersistent())
                addCookies(response, connectService.getCookies(cr.getUser()));
            return connection;
        } catch(RemoteFailureException ex) {
            // A RemoteFailureException from the service becomes 403 and a UserException becomes
            // 401.
            throw new HttpException("ConnectServlet.executePost", HttpStatus.FORBIDDEN_403, ex);
        } catch(UserException ex) {
            throw new HttpException("ConnectServlet.executePost", HttpStatus.UNAUTHORIZED_401, ex);
        }
    }

    private void disconnect(Request request, Response response) {
        // false: logging out never creates a session.
        Session session = SftServletHandler.getSession(request, false);
        String user = null;
        if(session != null) {
            // The user is read before the session is invalidated.
            user = (String) session.getAttribute(SessionHandler2.USER_ATTRIBUTE);
            try {
                // Any IllegalStateException from invalidate is swallowed, so the cookies are still
                // expired and the logout is still reported.
                session.invalidate();
            } catch(IllegalStateException ex) {
            }
        }
        // Runs with or without a session; in the latter case the service is told of a logout with
        // a null user.
        addCookies(response, userManager.getLogoutCookies(Request.getCookies(request)));
        connectService.disconnect(user, RequestInfo.describeClient(request));
    }

    /**
     * A null list adds nothing; otherwise each cookie becomes its own Set-Cookie header, in list
     * order.
     */
    private static void addCookies(Response response, List<HttpCookie> cookies) {
        if(cookies != null) {
            for(HttpCookie cookie : cookies)
                Response.addCookie(response, cookie);
        }
    }
}
