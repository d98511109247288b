/*
 * Handles login and logout over JSON. POST parses a ConnectionRequest and reuses any identity that
 * the AuthFilter already recognises from the session or cookies. Otherwise it logs in through the
 * LocalServer and stores the user name in the session, or the role when no name is returned.
 * DELETE invalidates the session, sends back the cookies the AuthFilter chooses, and passes the
 * former user and the client host to the LocalServer. Both write the resulting UserSession, or
 * null, as the JSON response, and the session attribute names are the ones AuthFilter reads on
 * later requests.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.filter.QueryException2.QueryExceptionCause;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.config.ConnectionRequest;
import com.elbenia.sflowtrend.config.RequestException;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.UserSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * ユーザーのログイン状態をHTTPセッションに追加および削除するためのJSONサービスを提供します。
 */
public class ConnectServlet  extends JsonServlet<ConnectionRequest> {

    /**
     * Type token for the JSON body, given to the superclass constructor and also used by the
     * explicit readValue in executePost.
     */
    private static final TypeReference<ConnectionRequest> CONNECT_TYPE = new TypeReference<ConnectionRequest>() {};

    private LocalServer connectService;
    private AuthFilter authFilter;

    /**
     * ConnectServletを作成します。
     * 
     * @param apiResource APIモデルクラス値
     * @param connectService コネクション・リクエストを処理するサービス。
     * @param authFilter 既存のセッションの認証とクッキーの処理に使用する認証フィルター。
     */
    public ConnectServlet(ApiResource apiResource, LocalServer connectService, AuthFilter authFilter) {
        super(apiResource, 0, CONNECT_TYPE);
        this.connectService = connectService;
        this.authFilter = authFilter;
    }

    /**
     * 事前に認証されたセッションがない場合は、提供されたログイン情報を検証し、
     * 認証された場合はセッションに格納します。
     * 
     * @param request インタラクションの現在のHTTPリクエスト
     * @param params リクエスト・パス文字列はここでは使用されていません。
     * @param response 応答を書き込むHTTP応答。
     * @throws IOException 出力を書き込むことができない場合。
     * @throws SftServletException ログインできない場合、またはリクエストが無効な場合。
     */
    @Override
    protected void executePost(HttpServletRequest request, String[] params, HttpServletResponse response)
            throws IOException, SftServletException {
        
        try {
            Locale locale = request.getLocale();
            // The body is parsed before checking for an existing login, so a malformed body fails
            // as a JSON error even for a client that is already authenticated.
            ConnectionRequest connectionRequest = getMapper(locale).readValue(request.getInputStream(), CONNECT_TYPE);
            Object responseObject = null;

            // An existing session or cookie login skips the password check, and the parsed
            // credentials are then ignored; authenticate may still have added cookies to the
            // response.
            UserSession userSession = authFilter.authenticate(request, response);
            if (userSession == null) {
                // The client host, user, password, revision and version all go to
                // LocalServer.login; its exceptions are mapped to HTTP statuses in the catch
                // blocks below.
                userSession = connectService.login(getClientHost(request), 
                        connectionRequest.getUser(), connectionRequest.getPassword(), 
                        connectionRequest.getRevision(), connectionRequest.getVersion());
                
                HttpSession session = BaseServlet.getSessionWithTimeout(request, true);
                // Storing the user name lets AuthFilter look up the role again on each request;
                // only a session without a name keeps the Role object itself.
                if (userSession.getUser() != null) {
                    session.setAttribute(AuthFilter.USER_ATTRIBUTE, userSession.getUser());
                } else {
                    session.setAttribute(AuthFilter.ROLE_ATTRIBUTE, userSession.getRole());
                }
                
                // Persistent login cookies are issued only for a fresh login, not when an existing
                // session or cookie login was reused.
                if (connectionRequest.isPersistent()) {
                    Cookie[] cookies = connectService.getCookies(connectionRequest.getUser());
                    if (cookies != null) {
                        for (Cookie cookie : cookies) {
                            response.addCookie(cookie);
                        }
                    }
                }
            }
            writeResponse(userSession, locale, response);

        } catch (RequestException exception) {
            // RequestException maps to 403, UserException to 401, a query error to 400 with the
            // query text, and JSON errors go through rethrowJsonError.
            throw new SftServletException("ConnectServlet.executePost", 
                    HttpServletResponse.SC_FORBIDDEN, exception);

        } catch (UserException exception) {
            throw new SftServletException("ConnectServlet.executePost", 
                    HttpServletResponse.SC_UNAUTHORIZED, exception);

        } catch (QueryExceptionCause exception) {
            throw new SftServletException("SFTServlet.executePost", 
                    HttpServletResponse.SC_BAD_REQUEST, 
                    exception, ServerResource.servletQuery, 
                    exception.getQuery().getText());
            
        } catch (JsonProcessingException exception) {
            rethrowJsonError("SFTException.executePost", exception);
        }
    }

    /**
     * 現在のユーザセッションを終了し、クライアントのクッキーを処理します。
     * 
     * @param request インタラクションの現在のHTTPリクエスト
     * @param params リクエスト・パス文字列（何もないことが期待される）。
     * @param response クッキーを書き込むHTTP応答。
     * @throws SftServletException 間違ったパス値が指定された場合。
     * @throws IOException 出力を書き込むことができない場合。
     */
    @Override
    protected void executeDelete(HttpServletRequest request, String[] params, HttpServletResponse response) 
            throws SftServletException, IOException {
        
        // Any extra path segment is treated as an unknown resource, so a DELETE on a sub-path gets
        // 404.
        if (params.length != 0) {
            throw new SftServletException("ConnectServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND, 
                    ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }

        HttpSession session = BaseServlet.getSessionWithTimeout(request, false);
        String user = null;
        
        if (session != null) {
            // The user name is read before invalidating, since a session's attributes cannot be
            // read after invalidate.
            user = (String) session.getAttribute(AuthFilter.USER_ATTRIBUTE);
            try {
                // invalidate throws IllegalStateException when the session is already invalid;
                // that case is ignored so logout still completes.
                session.invalidate();
            } catch (IllegalStateException exception) {
            }
        }
        
        // 認証フィルターが返すクッキーを応答に追加します。
        Cookie[] cookies = authFilter.filterCookies(request.getCookies());
        // request.getCookies returns null when the client sent no cookies, and the result from
        // filterCookies is checked for null before use.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                response.addCookie(cookie);
            }
        }
        // user is null here when there was no session or the session held only a role.
        connectService.changePassword(user, getClientHost(request));
        
        // The response body is written from a null object rather than a UserSession.
        writeResponse(null, request.getLocale(), response);
    }

    /**
     * クライアントのホスト名を取得します。
     * 
     * @param request 現在のHttpServletRequest。
     * @return クライアントのホスト名。解決できない場合はリモートホスト。
     */
    public static String getClientHost(HttpServletRequest request) {
        try {
            // getByName does not look up an address literal, and getCanonicalHostName returns the
            // address text when reverse lookup fails, so the catch covers only an address that
            // InetAddress rejects.
            return InetAddress.getByName(request.getRemoteAddr()).getCanonicalHostName();

        } catch (UnknownHostException exception) {
            return request.getRemoteHost();
        }
    }
}
