package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.config.SubnetInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * データ・ソースのリストを取得・設定するためのJSONインターフェイスを提供します。
 */
public class DataListServlet extends JsonServlet<List<SubnetInfo>> {
    
    private static TypeReference<List<SubnetInfo>> LIST_TYPE = new TypeReference<List<SubnetInfo>>() {};

    private LocalServer listService;

    /**
     * DataListServletを作成します。
     * 
     * @param apiResource APIモデルパス値
     * @param listService このクラスがJSONインターフェイスを提供するサービス。
     */
    public DataListServlet(ApiResource apiResource, LocalServer listService) {
        super(apiResource, 0, LIST_TYPE);
        this.listService = listService;
    }

    /**
     * JSON入力のデータソースのリストをサーバに設定します。
     * 
     * @param request インタラクションの現在のHTTPリクエスト
     * @param params リクエストのパス文字列(何もないことが期待される）。
     * @param inputList JSONからのデータ・ソースのリスト。
     * @return null
     */
    @Override
    Object post(HttpServletRequest request, String[] params, List<SubnetInfo> inputList) {
        // The posted list is handed over whole and the response body is empty.
        listService.setDataSources(inputList);
        return null;
    }

    /**
     * サーバからデータソースのリストを取得します。
     * 
     * @param request インタラクションの現在のHTTPリクエスト
     * @param params リクエストのパス文字列（なし）。
     * @return  データソースの現リスト
     */
    @Override
    Object executeGet(HttpServletRequest request, String[] params) {
        // Returns the service's current list as is.
        return listService.getDataSources();
    }
}
