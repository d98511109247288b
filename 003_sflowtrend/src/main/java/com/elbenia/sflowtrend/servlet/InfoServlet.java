package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import javax.servlet.http.HttpServletRequest;

/**
 * サーバの設定情報をJSONで提供します。
 */
public class InfoServlet extends JsonServlet2 {

    private LocalServer infoService;

    /**
     * InfoServletを作成します。
     * 
     * @param apiResource APIモデルパス値
     * @param infoService 情報を提供するサービス。
     */
    public InfoServlet(ApiResource apiResource, LocalServer infoService) {
        super(apiResource, 0);
        this.infoService = infoService;
    }

    /**
     * サーバから現在の設定情報を取得します。
     * 
     * @param request HTTPリクエスト。
     * @param params リクエストのパス文字列（なし）。
     * @return サーバの設定情報。
     */
    @Override
    Object executeGet(HttpServletRequest request, String[] params) {
        // Read-only: only GET is handled here.
        return infoService.getServerSettings();
    }
}
