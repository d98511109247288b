/*
 * Decides for each request whether the server answers it. It looks up the permission that the HTTP
 * method needs, then, when authentication is enabled, finds a role from the session's user or role
 * attribute, from login cookies, or from Basic credentials checked against the UserManager. A
 * method with no mapping gets 404, and an unprotected method passes through with any verified
 * Basic user stored as a request attribute. A protected method passes only when the role found has
 * the permission, otherwise a 401 challenge is sent. The request attribute and the session
 * attribute share the name "user", and that is how the static getUser and getOrCreateSession
 * helpers read back what doFilter stored.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.Base64Codec;
import com.elbenia.sflowtrend.core.HttpMethod;
import com.elbenia.sflowtrend.server.auth.CookieLogin;
import com.elbenia.sflowtrend.server.auth.UserManager;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.UserSession;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.http.ErrorPageHandler;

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
 * サーバへのリクエストに対するアクセス認証の判断を行うフィルターです。
 * 
 * 認証が有効な場合、HTTPメソッドごとの保護設定に従い、セッションに格納されたユーザ/ロール、
 * クッキーによるログイン、またはBasic認証の資格情報を検証します。
 * 許可された場合はリクエストを次のフィルタに渡し、それ以外の場合は401 Unauthorizedで応答します。
 */
public class AuthFilter implements Filter {
    
    // 各種プロトコルの認証ヘッダ
    /** Authorizationヘッダ名 */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /** WWW-Authenticateヘッダ名 */
    private static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
    /** クライアントのバージョンを示すヘッダ名 */
    private static final String CLIENT_VERSION_HEADER = "sFlowTrend-Client-Version";
    /** Basic認証スキーム名 */
    private static final String BASIC_SCHEME = "Basic";
    
    // HttpSession属性名
    /** ロール属性名 */
    static final String ROLE_ATTRIBUTE = "role";
    /** ユーザ名属性名 */
    static final String USER_ATTRIBUTE = "user";
    
    /** Basic認証資格情報の文字エンコード */
    private static Charset CHARSET = Charset.forName("ISO-8859-1");

    /** 通常のクライアントに返すWWW-Authenticateヘッダ値 */
    private static final String BASIC_CHALLENGE = BASIC_SCHEME + " realm=\"" + SFlowTrend.getProductName() + '"';
    /** クライアントバージョンヘッダ付きのリクエストに返すWWW-Authenticateヘッダ値 */
    private static final String REALM_CHALLENGE = "sFlowTrend-auth realm=\"" + SFlowTrend.getProductName() + '"';

    /** Basic認証資格情報の区切り文字（：） */
    private static final Pattern COLON_PATTERN = Pattern.compile(":");

    /** ユーザ認証サービスを提供します。 */
    private UserManager authService;
    /**
     * Permission required for each HTTP method; a method that has no entry here makes
     * getProtection return null, and doFilter answers that with 404.
     */
    private Map<HttpMethod, Permission> protectionByMethod;
    

    /**
     * AuthFilterを作成します。
     * 
     * @param authService ユーザ認証サービス。
     * @param protectionByMethod HTTPメソッドごとの保護設定。
     */
    public AuthFilter(UserManager authService, Map<HttpMethod,Permission> protectionByMethod) {
        this.authService = authService;
        this.protectionByMethod = protectionByMethod;
    }

    public void init(FilterConfig config) {}

    /**
     * セッション内の「ユーザー」または「ロール」属性、またはログインクッキーから、ユーザーが認証済みかどうかを判断します。
     * 
     * @param request 現在のHttpServletRequest。
     * @param response クッキーを追加するHttpServletResponse。
     * @return 認証済みの場合はUserSession、それ以外の場合はnull。
     */
    UserSession authenticate(HttpServletRequest request, HttpServletResponse response) {
        // Passing false avoids creating a session just to look for credentials; a request without
        // one falls through to the cookie check.
        HttpSession session = BaseServlet.getSessionWithTimeout(request, false);
        Role role = null;

        String user = null;
        if (session != null) {
            user = (String) session.getAttribute(USER_ATTRIBUTE);
        }

        // A stored user name takes precedence, and its role is asked of the UserManager on every
        // call, so the role reflects what the UserManager reports now rather than at login; the
        // role attribute is consulted only for sessions holding no user name.
        if (user != null) {
            role = authService.getRole(user);
        } else if (session != null) {
            role = (Role) session.getAttribute(ROLE_ATTRIBUTE);
        }

        if (role == null) {
            // Reached only when neither session attribute produced a role; any cookies the login
            // result carries are copied onto the response even when it names no user.
            CookieLogin.Result userInfo = authService.loginFromCookies(request);
            if (userInfo != null) {
                Cookie[] cookies = userInfo.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        response.addCookie(cookie);
                    }
                }
                user = userInfo.getUser();
                if (user != null) {
                    role = authService.getRole(user);
                    // The session is created here (true) so the user name found from cookies is
                    // stored, and the next request is resolved from the session instead of the
                    // cookies.
                    BaseServlet.getSessionWithTimeout(request, true).setAttribute(USER_ATTRIBUTE, user);
                }
            }
        }

        // A UserSession is returned only when a role was found; its user is null when the role
        // came from the session's role attribute, and a cookie user whose role lookup gives null
        // yields null overall.
        if (role != null) {
            return new UserSession(user, role);
        }
        return null;
    }

    /**
     * 認証サービスにクッキーのコレクションを処理させます。
     * 
     * @param cookies リクエストのクッキー。
     * @return 応答に追加するクッキー。
     */
    Cookie[] filterCookies(Cookie[] cookies) {
        // Delegates entirely to the UserManager; ConnectServlet calls it on logout to get the
        // cookies to send back.
        return authService.filterCookies(cookies);
    }

    /**
     * リクエストのHttpSessionを取得または作成します。
     * セッションにユーザーもロールもない場合、Basic認証のユーザ名をセッションに格納します。
     * 
     * @param request 現在のHttpServletRequest。
     * @return セッション。
     */
    public static HttpSession getOrCreateSession(HttpServletRequest request) {
        // Always creates a session; the Basic user is copied in only when neither attribute is
        // set, so a login already in the session is not replaced here.
        HttpSession session = BaseServlet.getSessionWithTimeout(request, true);
        
        if (session.getAttribute(USER_ATTRIBUTE) == null && session.getAttribute(ROLE_ATTRIBUTE) == null) {
            // This reads the request attribute that doFilter sets, so it finds a name only when
            // doFilter has already run for the same request.
            String basicUser = getBasicUser(request);
            if (basicUser != null) {
                session.setAttribute(USER_ATTRIBUTE, basicUser);
            }
        }
        
        return session;
    }

    /**
     * 有効なユーザセッションの存在をチェックするか、Basic認証の資格情報を検証し、許可されたリクエストのみを継続させます。
     */
    public void doFilter(ServletRequest inReq, ServletResponse inResp, FilterChain chain) throws IOException, ServletException {
        // The casts to the HTTP types happen only inside this branch; the disabled branch checks
        // the type before casting.
        if (authService.isAuthEnabled()) {
            HttpServletRequest request = (HttpServletRequest) inReq;
            HttpServletResponse response = (HttpServletResponse) inResp;
            Permission permission = getProtection(request);
            
            // A null permission means the method has no entry in the map, and the request is
            // answered with 404 rather than 401.
            if (permission == null) {
                notFound(request, response);

            } else if (permission == Permission.unprotected) {
                // Credentials are optional here: a valid pair just records the user for later
                // handlers, and a wrong password still lets the request through without a user.
                String basicUser = verifyBasicAuth(request);
                if (basicUser != null) {
                    request.setAttribute(USER_ATTRIBUTE, basicUser);
                }
                chain.doFilter(request, response);

            } else {
                // Session and cookie login are tried first, so the Basic header is checked only
                // when neither gives a role.
                UserSession userSession = authenticate(request, response);
                Role role = null;
                
                if (userSession != null) {
                    role = userSession.getRole();
                }

                if (role == null) {
                    String basicUser = verifyBasicAuth(request);
                    if (basicUser != null) {
                        request.setAttribute(USER_ATTRIBUTE, basicUser);
                        role = authService.getRole(basicUser);
                    }
                }

                try {
                    // Example: a role found in the session that lacks the method's permission
                    // still gets the 401 challenge, not 403.
                    if (role != null && role.hasPermission(permission)) {
                        chain.doFilter(request, response);
                    } else {
                        challenge(request, response);
                    }

                } catch (IllegalArgumentException exception) {
                    // An IllegalArgumentException raised by the permission check or further down
                    // the chain is reported as 404.
                    notFound(request, response);
                }
            }

        } else {
            // auth is off
            if (inReq instanceof HttpServletRequest) {
                // With authentication off, the Basic user name is recorded without a password
                // check, so getUser can still attribute the request to a name.
                String[] parts = parseBasicAuth((HttpServletRequest) inReq);
                if (parts != null) {
                    inReq.setAttribute(USER_ATTRIBUTE, parts[0]);
                }
            }
            chain.doFilter(inReq, inResp);
        }
    }

    /**
     * Basic認証の資格情報を検証します。
     * 
     * @param request 着信HttpServletRequest。
     * @return パスワードが一致した場合はユーザ名、それ以外の場合はnull。
     */
    private String verifyBasicAuth(HttpServletRequest request) {
        String[] parts = parseBasicAuth(request);
        // Both the header parse and the password check must succeed; a malformed header and a
        // wrong password both give null.
        if (parts != null && authService.checkPassword(parts[0], parts[1])) {
            return parts[0];
        }
        return null;
    }

    /**
     * フィルタが検証したBasic認証のユーザ名をリクエスト属性から取得します。
     * 
     * @param request 現在のHttpServletRequest。
     * @return ユーザ名、利用できない場合はnull。
     */
    private static String getBasicUser(HttpServletRequest request) {
        Object basicUser = request.getAttribute(USER_ATTRIBUTE);
        // A value under the same attribute name that is not a String is ignored rather than cast.
        return basicUser instanceof String ? (String) basicUser : null;
    }

    /**
     * リクエスト・メソッドに基づいて保護のタイプを決定します。
     * 
     * @param request 着信HttpServletRequest。
     * @return メソッドに対する保護設定、設定がない場合はnull。
     * @throws IllegalArgumentException メソッドが認識されていない場合。
     */
    protected Permission getProtection(HttpServletRequest request) throws IllegalArgumentException {
        // A recognised method absent from the map yields null, which doFilter answers with 404.
        return protectionByMethod.get(HttpMethod.valueOf(request.getMethod()));
    }

    /**
     * Basic認証スキームの資格情報を解析します。
     * 
     * @param request 着信HttpServletRequest。
     * @return ユーザ名とパスワードの2要素の配列、それ以外の場合はnull。
     */
    private static String[] parseBasicAuth(HttpServletRequest request) {
        String header = request.getHeader(AUTHORIZATION_HEADER);
        
        if (header != null) {
            int spaceIndex = header.indexOf(' ');
            // spaceIndex > 0 rejects a header that has no space or begins with one, and the scheme
            // is compared case-insensitively, so "BASIC xyz" also matches.
            if (spaceIndex > 0) {
                if (header.substring(0, spaceIndex).equalsIgnoreCase(BASIC_SCHEME)) {
                    String credentials = header.substring(spaceIndex);
                    // Everything from the space onward is decoded with the ISO-8859-1 charset.
                    credentials = Base64Codec.decodeString(credentials, CHARSET);
                    // The limit of 2 splits only at the first colon, so "bob:a:b" gives user "bob"
                    // and password "a:b", "bob:" gives an empty password, and text with no colon
                    // gives one element and null.
                    String[] parts = COLON_PATTERN.split(credentials, 2);
                    if (parts.length == 2) {
                        return parts;
                    }
                }
            }
        }

        return null;
    }

    /**
     * HttpSession属性のユーザ名、なければBasic認証のユーザ名を取得します。
     * 
     * @param request 現在のHttpServletRequest。
     * @return ユーザ名、利用できない場合はnull。
     */
    public static String getUser(HttpServletRequest request) {
        // Reads without creating a session; the session's user attribute wins over the request
        // attribute, and a session holding only a role yields the Basic user or null.
        HttpSession session = BaseServlet.getSessionWithTimeout(request, false);
        String user = null;
        
        if (session != null) {
            user = (String) session.getAttribute(USER_ATTRIBUTE);
        }
        
        if (user == null) {
            user = getBasicUser(request);
        }
        
        return user;
    }

    /**
     * WWW-Authenticateヘッダを設定して401 Unauthorizedで応答します。
     * 
     * @param request 現在のHttpServletRequest。
     * @param response 現在のHttpServletResponse。
     * @throws IOException 出力が提供できない場合。
     */
    private static void challenge(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Requests carrying the client version header get the non-Basic challenge scheme; all
        // others get a Basic realm challenge naming the product.
        if (request.getHeader(CLIENT_VERSION_HEADER) != null) {
            response.setHeader(AUTHENTICATE_HEADER, REALM_CHALLENGE);
        } else {
            response.setHeader(AUTHENTICATE_HEADER, BASIC_CHALLENGE);
        }
        // sendError commits the response, so the filter writes nothing after the challenge.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * 要求されたリソースが存在しないことを404でクライアントに通知します。
     * 
     * @param request 現在のHttpServletRequest
     * @param response 現在のHttpServletResponse
     * @throws IOException 出力が提供できない場合。
     */
    private static void notFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The plain-text body contains the full request URL, formatted through the server's
        // resource-not-found message.
        ErrorPageHandler.sendPlainText(response, HttpServletResponse.SC_NOT_FOUND, 
                ServerResource.servletResourceNotFound.format(BaseServlet.fullRequestUrl(request)));
    }

    public void destroy() {}
}
