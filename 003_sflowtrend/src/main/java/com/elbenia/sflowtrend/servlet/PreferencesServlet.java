/*
 * Loads and saves one preference map per user through the LocalServer, keyed by the name that
 * AuthFilter.getUser finds in the session or request. When no name is available, for example when
 * authentication is off and no Basic header was sent, every such request uses one fixed anonymous
 * key. An I/O failure in either direction becomes a 500 error carrying the exception's localized
 * message.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * ユーザーごとの設定を読み書きするJSONインターフェイスを提供します。
 */
public class PreferencesServlet  extends JsonServlet<Map<String, Object>> {

    
    /**
     * Type token that makes the JSON layer read the POST body as a map from string keys to
     * arbitrary values.
     */
    private static final TypeReference<Map<String, Object>> PREFERENCES_TYPE = new TypeReference <Map<String, Object>>() {};
    
    /**
     * Fallback key shared by every caller that has no user name.
     */
    private static final String ANONYMOUS_USER = "anonymous.user";

    private LocalServer preferencesService;

    /**
     * PreferencesServletを作成します。
     * 
     * @param apiResource APIモデルクラス値
     * @param preferencesService サーバ側のプリファレンス設定マネージャ。
     */
    public PreferencesServlet(ApiResource apiResource, LocalServer preferencesService) {
        super(apiResource, 0, PREFERENCES_TYPE);
        this.preferencesService = preferencesService;
    }

    /**
     * 現在のユーザーの設定を返します。
     * 
     * @param request ユーザー名を取得するHTTPリクエスト。
     * @param params リクエストパス文字列はここでは使用されていません。
     * @return 設定マップ。
     * @throws SftServletException 設定を読み込めない場合。
     */
    @Override
    Object executeGet(HttpServletRequest request, String[] params) throws SftServletException {
        
        // executePost uses the same fallback, so reads and writes by unnamed clients go to a
        // single entry.
        String user = AuthFilter.getUser(request);
        if (user == null) {
            user = ANONYMOUS_USER; // when no auth set up
        }
        
        try {
            return preferencesService.loadPreferences(user);

        } catch (IOException e) {
            // The status is 500, and the IOException's localized message fills the server's I/O
            // error text.
            throw new SftServletException("PreferencesServlet.executeGet", 500, ServerResource.servletIOError, e.getLocalizedMessage());
        }
    }

    /**
     * 現在のユーザーの設定を保存します。
     * 
     * @param request ユーザー名を取得するHTTPリクエスト。
     * @param params HTTPパス文字列はここでは使用されていません。
     * @param newPrefs 保存する設定マップ。
     * @return null
     * @throws SftServletException 設定を保存できない場合。
     */
    @Override
    Object executePost(HttpServletRequest request, String[] params, Map<String, Object> newPrefs) throws SftServletException {
        
        String user = AuthFilter.getUser(request);
        if (user == null) {
            user = ANONYMOUS_USER;  // when no auth set up
        }
        
        try {
            // The whole parsed map is handed to the service in a single call.
            preferencesService.savePreferences(user, newPrefs);
            return null;
            
        } catch (IOException e) {
            throw new SftServletException("PreferencesServlet.executePost", 500, ServerResource.servletIOError, e.getLocalizedMessage());
        }
    }
}
