/*
 * Returns the LocalServer timeline of changes after a millisecond timestamp supplied by the
 * client. The timeline call also receives the HTTP session or, when the client has no session, the
 * user name, so the service can tell callers apart. A missing or non-numeric timestamp is answered
 * with 400.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * クライアントが指定したタイムスタンプ以降のサーバ上の変更を提供します。
 */
public class ServerUpdateServlet extends JsonServlet2 {
    
    /**
     * Query parameter holding milliseconds since the epoch.
     */
    private static final String LAST_TIMESTAMP_PARAM = "lastTimestamp";

    private LocalServer updateService;

    /**
     * ServerUpdateServletを作成します。
     * 
     * @param apiResource APIモデルクラス値
     * @param updateService 変更を提供するサービス。
     */
    public ServerUpdateServlet(ApiResource apiResource, LocalServer updateService) {
        super(apiResource, 0);
        this.updateService = updateService;
    }

    // リクエストがセッションIDを持つ場合はセッションを、それ以外の場合はユーザー名を返します。
    static Object getSessionOrUser(HttpServletRequest request) {
        // A session is created only when the client sent a session id; if that id has expired, a
        // new session is created and the user-name fallback is not used.
        HttpSession session = BaseServlet.getSessionWithTimeout(request, request.getRequestedSessionId() != null);
        
        if (session != null) {
            return session;
        } else {
            // May return null when there is neither a session user nor a Basic user.
            return AuthFilter.getUser(request);
        }
    }
    
    /**
     * 指定されたタイムスタンプ以降の変更を返します。
     * 
     * @param request lastTimestampパラメータ（ミリ秒）を含むHTTPリクエスト。
     * @param params リクエストのパス文字列（なし）。
     * @return 指定されたタイムスタンプ以降の変更。
     * @throws SftServletException タイムスタンプが解析できない場合。
     */
    @Override
    Object executeGet(HttpServletRequest request, String[] params) throws SftServletException {

        String lastTimestamp = request.getParameter(LAST_TIMESTAMP_PARAM);
        
        try {
            // Long.parseLong throws NumberFormatException for a null value too, so an absent
            // lastTimestamp also gets 400; "0" gives the epoch, the earliest possible cutoff.
            Date getAfter = new Date(Long.parseLong(lastTimestamp));  // may be zero
            return updateService.getTimeline(getAfter, getSessionOrUser(request));
            
        } catch (NumberFormatException nfe) {
            throw new SftServletException("ServerUpdateServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST, 
                    ServerResource.servletIllegalDate, lastTimestamp);
        }
    }
}
