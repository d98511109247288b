package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.api.model.Privilege;
import com.elbenia.sflowtrend.api.model.UserRole;
import com.elbenia.sflowtrend.server.auth.SessionManager;
import com.elbenia.sflowtrend.server.auth.UserManager;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.HttpMethod;
import com.elbenia.sflowtrend.web.ErrorResponder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.Callback;

/**
 * Wraps a route and lets a request through only when the user of its session, login cookies or
 * Basic credentials holds the privilege the route needs for the request method. While no users
 * are defined authentication is off and every request passes.
 */
public class SessionHandler2 extends Handler.Wrapper {

    /** Session attributes holding the logged-in user, or the role when there is no user. */
    public static final String USER_ATTRIBUTE = "user";
    public static final String ROLE_ATTRIBUTE = "role";

    private static final String CLIENT_VERSION_HEADER = "sFlowTrend-Client-Version";
    private static final String BASIC_SCHEME = "Basic";
    /** Request attribute holding the user whose Basic credentials were checked. */
    private static final String BASIC_USER_ATTRIBUTE = SessionHandler2.class.getName() + ".basicUser";
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    private static final Pattern COLON_PATTERN = Pattern.compile(":");

    private UserManager userManager;
    private Map<HttpMethod, Privilege> handlers;

    public SessionHandler2(UserManager userManager, Map<HttpMethod, Privilege> handlers, Handler next) {
        super(next);
        this.userManager = userManager;
        this.handlers = handlers;
    }

    /**
     * The privilege the request method needs, or null when the route has no such method. An
     * unknown method throws IllegalArgumentException.
     */
    protected Privilege selectHandler(Request request) {
        return handlers.get(HttpMethod.valueOf(request.getMethod()));
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // With authentication off, Basic credentials are recorded without being checked, only so
        // that getUserName can name the caller.
        if(!userManager.isAuthEnabled()) {
            String[] credentials = parseBasicAuth(request);
            if(credentials != null)
                request.setAttribute(BASIC_USER_ATTRIBUTE, credentials[0]);
            return super.handle(request, response, callback);
        }
        Privilege privilege;
        try {
            // HttpMethod.valueOf throws on a method name it does not know; that case is treated
            // like a method the route lacks and gets a 404.
            privilege = selectHandler(request);
        } catch(IllegalArgumentException ex) {
            privilege = null;
        }
        if(privilege == null) {
            ErrorResponder.sendError(response, HttpStatus.NOT_FOUND_404,
                    ServerResource.servletResourceNotFound.format(request.getHttpURI()), callback);
            return true;
        }
        // Unprotected routes still check Basic credentials, so that a valid user is recorded for
        // getUserName. Invalid credentials are ignored and the request still passes.
        if(privilege == Privilege.unprotected) {
            verifyBasicAuth(request);
            return super.handle(request, response, callback);
        }
        // Session and cookies come first. Basic credentials are checked only when those give no
        // role, so a header never overrides the role of a logged-in session.
        UserRole role = authenticate(userManager, request, response);
        if(role == null) {
            String basicUser = verifyBasicAuth(request);
            if(basicUser != null)
                role = userManager.getUserRole(basicUser);
        }
        // A known user without the privilege gets the same 401 challenge as an unknown caller.
        if(role != null && role.hasPermission(privilege))
            return super.handle(request, response, callback);
        challenge(request, response, callback);
        return true;
    }

    /**
     * The role of the session's user or, without one, the session's role. Failing both, the
     * persistent login cookies are tried; their user is then kept in a new session.
     */
    public static UserRole authenticate(UserManager userManager, Request request, Response response) {
        Session session = SftServletHandler.getSession(request, false);
        UserRole role = null;
        // The user attribute wins over the role attribute. The user's role is looked up from the
        // user manager on every request rather than stored in the session.
        String user = session != null ? (String) session.getAttribute(USER_ATTRIBUTE) : null;
        if(user != null)
            role = userManager.getUserRole(user);
        else if(session != null)
            role = (UserRole) session.getAttribute(ROLE_ATTRIBUTE);
        if(role == null) {
            // Cookies in the result are set on the response even when they name no user.
            SessionManager.AuthResult result = userManager.authorise(request);
            if(result != null) {
                if(result.getCookies() != null) {
                    for(HttpCookie cookie : result.getCookies())
                        Response.addCookie(response, cookie);
                }
                user = result.getUser();
                if(user != null) {
                    role = userManager.getUserRole(user);
                    // The session is created only once cookies name a user, so later requests find
                    // the user in it and skip the cookie check.
                    SftServletHandler.getSession(request, true).setAttribute(USER_ATTRIBUTE, user);
                }
            }
        }
        return role;
    }

    private String verifyBasicAuth(Request request) {
        String[] credentials = parseBasicAuth(request);
        // Only credentials that the user manager accepts are recorded here, unlike on the path
        // taken when authentication is off.
        if(credentials != null && userManager.validateUser(credentials[0], credentials[1])) {
            request.setAttribute(BASIC_USER_ATTRIBUTE, credentials[0]);
            return credentials[0];
        }
        return null;
    }

    /**
     * User and password of a Basic Authorization header, or null.
     */
    private static String[] parseBasicAuth(Request request) {
        String header = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        if(header != null) {
            // space > 0 rejects a header with no space or one that starts with a space. The scheme
            // is compared without regard to case.
            int space = header.indexOf(' ');
            if(space > 0 && header.substring(0, space).equalsIgnoreCase(BASIC_SCHEME)) {
                // Limit 2 splits at the first colon only, so a password may contain colons:
                // "bob:a:b" gives ["bob", "a:b"].
                String[] parts = COLON_PATTERN.split(Base64Codec.decodeBase64(header.substring(space + 1).trim(), CHARSET), 2);
                // Decoded text without a colon gives one part, and the header is then treated as
                // absent.
                if(parts.length == 2)
                    return parts;
            }
        }
        return null;
    }

    private static void challenge(Request request, Response response, Callback callback) {
        String realm = " realm=\"" + SFlowTrend.getProductName() + '"';
        // Clients that send the version header get the custom scheme. Other clients, such as
        // browsers, get Basic and can prompt for credentials.
        response.getHeaders().put(HttpHeader.WWW_AUTHENTICATE,
                request.getHeaders().get(CLIENT_VERSION_HEADER) != null
                        ? "sFlowTrend-auth" + realm : BASIC_SCHEME + realm);
        Response.writeError(request, response, callback, HttpStatus.UNAUTHORIZED_401);
    }

    /**
     * The id of the request's session, or null when it has none.
     */
    public static String getSessionId(Request request) {
        Session session = request.getSession(false);
        return session != null ? session.getId() : null;
    }

    /**
     * The request's session, created if needed.
     */
    public static Session getSession(Request request) {
        return SftServletHandler.getSession(request, true);
    }

    /**
     * The user of the session, else the user whose Basic credentials came with the request, else
     * null.
     */
    public static String getUserName(Request request) {
        Session session = SftServletHandler.getSession(request, false);
        String user = session != null ? (String) session.getAttribute(USER_ATTRIBUTE) : null;
        // Falls back to the Basic user recorded on this request only; that user is never stored in
        // the session.
        if(user == null && request.getAttribute(BASIC_USER_ATTRIBUTE) instanceof String basicUser)
            user = basicUser;
        return user;
    }

    /**
     * The user the request is authorised as, or null.
     */
    public static String authorise(Request request) {
        return getUserName(request);
    }
}
