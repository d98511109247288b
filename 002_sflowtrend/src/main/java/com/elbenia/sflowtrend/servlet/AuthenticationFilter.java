/*
 * Guards servlet requests by HTTP method. doFilter looks up the access level the request method
 * requires, then admits the request when a role allows that level; the role comes from the HTTP
 * session or from validated Basic credentials. Otherwise it answers 401 with a challenge, or 404
 * when the method has no level. When no users are configured, almost every request passes.
 * Credentials that pass Basic validation are stored as a request attribute, which getUsername and
 * getOrCreateSession read later in the same request, so those must run after doFilter.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.prefs.Base64Codec;
import com.elbenia.sflowtrend.prefs.HttpMethod;
import com.elbenia.sflowtrend.server.auth.SessionAuthenticator;
import com.elbenia.sflowtrend.auth.UserManager;
import com.elbenia.sflowtrend.server.model.AccessLevel;
import com.elbenia.sflowtrend.server.model.Role;
import com.elbenia.sflowtrend.server.model.SecurityDetails;
import com.elbenia.sflowtrend.web.ResponseUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Authenticates user credentials for secured access
 * via the HTTP session, session cookies,
 * or HTTP Basic authentication
 *
 */
public class AuthenticationFilter implements Filter {

    // request and response header names
    private static final String authorizationHeader = "Authorization";
    private static final String wwwAuthenticateHeader = "WWW-Authenticate";
    /**
     * If this request header is present, whatever its value, the sFlowTrend-auth challenge is sent
     * instead of Basic, and it is the only case in which a challenge can be sent when no users
     * exist.
     */
    private static final String clientVersionHeader = "sFlowTrend-Client-Version";

    /**
     * The scheme word of the Authorization header is compared case-insensitively, so "basic" and
     * "BASIC" also match.
     */
    private static final String basicScheme = "Basic";

    // names of attributes in HTTP session for role and user
     static final String roleAttribute = "role";
     /**
      * These names are package-visible. In authenticate, a session user takes priority over a role
      * stored directly in the session.
      */
     static final String userAttribute = "user";

    // name of request attribute holding the user whose basic-authentication credentials were validated
    private static final String basicUserAttribute = AuthenticationFilter.class.getName() + ".basicUser";

    // charset of decoded basic-authentication credentials
    private static Charset latin1Charset = Charset.forName("ISO-8859-1");

    // WWW-Authenticate response header for basic-authentication scheme
    private static final String basicChallenge = basicScheme + " realm=\"" + SFlowTrend.getProductName() + "\"";

    // separates user and password in basic-authentication credentials
    private static final Pattern colonPattern = Pattern.compile(":");

    // WWW-Authenticate response header for sFlowTrend clients
    private static final String authChallenge = "sFlowTrend-auth" + " realm=\"" + SFlowTrend.getProductName() + "\"";

    private UserManager userManager;
    /**
     * Maps each HTTP method to its required access level. When users exist, a method with no entry
     * gets 404 and an unprotected entry passes without a login.
     */
    private Map<HttpMethod,AccessLevel> accessLevels;

    public AuthenticationFilter(UserManager users, Map<HttpMethod,AccessLevel> accessLevels) {
        this.userManager = users;
        this.accessLevels = accessLevels;
    }

    /**
     * Nothing to set up, because all state comes through the constructor.
     */
    public void init(FilterConfig filterConfig) {
    }

    /**
     * @return the SecurityDetails of the authorised user, or null if none
     */
    SecurityDetails authenticate(HttpServletRequest request, HttpServletResponse response, boolean isPersistent) {
        // check 'remember-me' session
        HttpSession session = BaseServlet.getSession(request, false);
        // Resolution order: first a session user, whose role is re-read from UserManager on every
        // call; then a role stored directly in the session; then, only if isPersistent is true,
        // session cookies checked by UserManager.authorise.
        Role role = null;
        String username = null;
        if(session != null)
            username = (String)session.getAttribute(userAttribute);
        if(username != null)
            role = userManager.getUserRole(username);
        else if(session != null)
            role = (Role)session.getAttribute(roleAttribute);

        // doFilter always passes false, so this cookie branch runs only for callers that pass
        // true. Cookies returned by UserManager are copied onto the response even when no user
        // comes with them.
        if(role == null && isPersistent) {
            SessionAuthenticator.SessionCookies sessionCookies = userManager.authorise(request);
            if(sessionCookies != null) {
                Cookie[] cookies = sessionCookies.getCookies();
                if(cookies != null) { // pass the session cookies on
                    for(Cookie cookie : cookies)
                        response.addCookie(cookie);
                }
                username = sessionCookies.getUser();
                if(username != null) {
                    role = userManager.getUserRole(username);
                    // Passing true creates the session if needed. Later requests are then resolved
                    // by the session-user check above and do not reach the cookie check.
                    HttpSession newSession = BaseServlet.getSession(request, true); // remember username in session
                    newSession.setAttribute(userAttribute, username);
                }
            }
        }
        // username is null here when the role came from the session role attribute, so
        // SecurityDetails then carries only the role.
        if(role != null)
            return new SecurityDetails(username, role);

        return null;
    }

    /**
     * Passes the cookie array to UserManager.clearSessionCookies and returns its result unchanged.
     */
    Cookie[] filterCookies(Cookie[] cookies) {
        return userManager.clearSessionCookies(cookies);
    }

    /**
     * Creates the session if absent. Only when the session holds neither a user nor a role does it
     * store the Basic user validated earlier in this same request; without that request attribute
     * the session stays empty.
     */
    public static HttpSession getOrCreateSession(HttpServletRequest request) {
        // remember the basic-authentication user in the session
        HttpSession session = BaseServlet.getSession(request, true);
        if(session.getAttribute(userAttribute) == null && session.getAttribute(roleAttribute) ==  null) {
            String basicUser = getBasicUser(request);
            if (basicUser != null) {
                session.setAttribute(userAttribute, basicUser);
            }
        }
        return session;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                        throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // With users configured, every request is checked against its method's access level. The
        // else branch covers an installation with no users.
        if (userManager.hasUsers()) {
            AccessLevel access = getAccessLevel(httpRequest);
            
            if (access == null) {
                // A method missing from accessLevels is answered as not found rather than
                // unauthorised.
                sendNotFound(httpRequest, httpResponse);
            } else if(access == AccessLevel.unprotected) {
                // Credentials are still validated on unprotected requests so that getUsername and
                // getOrCreateSession can see who sent them. Absent or invalid credentials do not
                // block the request.
                validateBasicCredentials(httpRequest);
                chain.doFilter(httpRequest, httpResponse);
            } else {
                // Checks the session only: passing false keeps authenticate from consulting
                // UserManager.authorise.
                SecurityDetails securityDetails = authenticate(httpRequest, httpResponse, false);
                Role role = null;
                if(securityDetails != null)
                    role = securityDetails.getRole();
                if(role == null) {
                    // Basic credentials are tried only when the session gave no role, so a session
                    // role wins even if the header names another user.
                    String basicUser = validateBasicCredentials(httpRequest);
                    if(basicUser != null) {
                        role = userManager.getUserRole(basicUser);
                    }
                }
                // Any IllegalArgumentException thrown by role.allows or by the rest of the chain
                // is turned into a 404.
                try {
                    if (role != null && role.allows(access)) {
                        chain.doFilter(httpRequest, httpResponse);
                    } else {
                        // Covers both missing credentials and a role that does not allow the
                        // required access level.
                        sendChallenge(httpRequest, httpResponse);
                    }
                } catch (IllegalArgumentException ex) {
                    sendNotFound(httpRequest, httpResponse);
                }
            }
        } else { // no users
            // Without users, a challenge is sent only when all three hold: the level is not
            // unprotected (a missing level counts as not unprotected), the client-version header
            // is present, and no session exists. Every other request passes straight through.
            AccessLevel access = getAccessLevel(httpRequest);
            if (access != AccessLevel.unprotected
                    && (httpRequest.getHeader(clientVersionHeader) == null || BaseServlet.getSession(httpRequest, false) == null)
                    && httpRequest.getHeader(clientVersionHeader) != null) {
                sendChallenge(httpRequest, httpResponse);
            } else
                chain.doFilter(request, response);
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a method name with no HttpMethod constant.
     * Subclasses override this method to choose a different map.
     */
    protected AccessLevel getAccessLevel(HttpServletRequest request) throws IllegalArgumentException {
        return accessLevels.get(HttpMethod.valueOf(request.getMethod()));
    }

    /**
     * The user is stored as a request attribute only after UserManager accepts the password, so
     * getBasicUser never returns a name that failed validation.
     */
    private String validateBasicCredentials(HttpServletRequest request) {
        String credentials[] = parseBasicCredentials(request);
        if(credentials != null && userManager.validateUser(credentials[0], credentials[1])) {
            request.setAttribute(basicUserAttribute, credentials[0]);
            return credentials[0];
        }
        return null;
    }

    /**
     * Returns null when no credentials were validated in this request or when the attribute is not
     * a String.
     */
    private static String getBasicUser(HttpServletRequest request) {
        Object basicUser = request.getAttribute(basicUserAttribute);
        return basicUser instanceof String ? (String)basicUser : null;
    }

    private static String[] parseBasicCredentials(HttpServletRequest request) {
        // check for HTTP Basic authentication request
        String authorizationHeaderValue = request.getHeader(authorizationHeader);
        if (authorizationHeaderValue != null) {
            // The scheme is the text before the first space. sepIndex > 0 rejects a header with no
            // space or one that starts with a space.
            int sepIndex = authorizationHeaderValue.indexOf(' ');
            if (sepIndex > 0) {
                String scheme = authorizationHeaderValue.substring(0, sepIndex);

                if (scheme.equalsIgnoreCase(basicScheme)) {

                    // Everything after the first space is treated as the Base64 payload and
                    // decoded as ISO-8859-1.
                    String credentialsString = authorizationHeaderValue.substring(sepIndex + 1);

                    // Base64 as sent by a browser
                    String credentials = Base64Codec.decode(credentialsString, latin1Charset);
                    // A limit of 2 splits only at the first colon, so "admin:pa:ss" gives user
                    // "admin" and password "pa:ss". Text with no colon gives one part, and the
                    // method returns null.
                    String[] parts = colonPattern.split(credentials, 2);
                    if (parts.length == 2) {
                        return parts;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Requests carrying the client-version header get the sFlowTrend-auth scheme. All others get
     * Basic, which browsers answer with a login prompt.
     */
    private static void sendChallenge(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getHeader(clientVersionHeader) != null)
            response.setHeader(wwwAuthenticateHeader, authChallenge);
        else
            response.setHeader(wwwAuthenticateHeader, basicChallenge);

        // The header is set before sendError so the challenge is sent with the 401.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private static void sendNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The 404 message embeds the full request URL.
        ResponseUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound.format(BaseServlet.getRequestUrl(request)));
    }

    /**
     * Checks the session user first, then the Basic user validated in this request. Returns null
     * when neither exists; PreferencesServlet and UserFileServlet replace null with an anonymous
     * name.
     */
    public static String getUsername(HttpServletRequest request) {
        HttpSession session = BaseServlet.getSession(request, false);
        String username = null;
        if(session != null)
            username = (String)session.getAttribute(userAttribute);
        if(username == null) {
            username = getBasicUser(request);
        }
        return username;
    }

    /**
     * Nothing to release.
     */
    public void destroy() {
    }
}
