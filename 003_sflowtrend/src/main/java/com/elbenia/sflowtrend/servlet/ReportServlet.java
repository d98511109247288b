/*
 * Serves reports as JSON over HTTP. GET lists report names, returns every report, or returns one
 * report by name. POST creates a report from a template, PUT checks a report against its path
 * identifier, and DELETE checks a named report. Each handler first checks how many path segments
 * it received, then calls the LocalServer and turns failures into SftServletException with status
 * 404, 400 or 409. PUT and DELETE return null rather than a body object.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * レポートを取得、作成、保存、削除するためのJSONインターフェイスを提供します。
 */
public class ReportServlet extends JsonServlet<Report> {

    /**
     * The anonymous subclass captures Report as a Jackson type token, which is passed to the
     * JsonServlet constructor.
     */
    private static final TypeReference<Report> REPORT_TYPE = new TypeReference<Report>() {};
    /**
     * Names the query parameter read in executeGet; only a value that parses as true adds the
     * attachment header.
     */
    private static final String DOWNLOAD_PARAM = "download";

    /**
     * Set once in the constructor and used by all four handlers.
     */
    private LocalServer reportService;

    /**
     * ReportServletを作成します。
     * 
     * @param apiResource APIモデルパス値
     * @param reportService このクラスがJSONインターフェースを提供するサービス。
     */
    public ReportServlet(ApiResource apiResource, LocalServer reportService) {
        super(apiResource, 1, REPORT_TYPE);
        this.reportService = reportService;
    }

    /**
     * レポート名の一覧、すべてのレポート、または指定されたレポートを取得し、応答に書き込みます。
     * 
     * @param request インタラクションのHTTPリクエスト
     * @param params リクエストのパス文字列。
     *        0個の場合はレポート名の一覧、"ALL"の場合はすべてのレポート、それ以外は指定された名前のレポートを返します。
     * @param response インタラクションの出力にJSON応答を書き出します。
     * @throws IOException 出力を書き込むことができない場合。
     * @throws SftServletException レポートが存在しない場合。
     */
    @Override
    protected void executeGet(HttpServletRequest request, String[] params, HttpServletResponse response) 
            throws IOException, SftServletException {
        
        // Declared as a wildcard collection because both the name list and the report collections
        // are assigned to it.
        Collection<?> responseObject;
        if (params.length == 0) {
            responseObject = reportService.getReportNames();

        } else {
            // The match on "ALL" is case-sensitive, so "all" is looked up as a report name;
            // passing null asks the service for every report.
            if (params[0].equals("ALL")) {
                responseObject = reportService.getReportsFor(null);

            } else {
                Collection<?> responseCollection = reportService.getReportsFor(params[0]);
                // An empty result counts as not found, so GET with the name of a report that does
                // not exist gives 404 with the full request URL.
                if (responseCollection.isEmpty()) {
                    throw new SftServletException("ReportServlet.executeGet", 404,
                            ServerResource.servletResourceNotFound, fullRequestUrl(request));
                }
                
                responseObject = responseCollection;
                String contentDisposition = request.getParameter(DOWNLOAD_PARAM);
                
                // コンテンツ処理ヘッダーを添付ファイルに設定すると、レポートのダウンロードがトリガされます。
                if (contentDisposition != null && Boolean.parseBoolean(contentDisposition)) {
                    // The raw path segment becomes the download filename.
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + params[0] + "\"");
                }
            }
        }
        // All three branches end here, and the request locale is passed along with the collection.
        writeResponse(responseObject, request.getLocale(), response);
    }

    /**
     * テンプレートから新しいレポートを作成します。
     * レポートは識別子とセクションを持たないテンプレートである必要があります。
     *
     * @param   request インタラクションの現在のHTTPリクエスト
     * @param   params リクエストのパス文字列（何もないことが期待される）。
     * @param   report レポートのテンプレート。
     * @return  作成されたレポート。
     * @throws SftServletException  パスまたはテンプレートが無効な場合、または作成できない場合。
     */
    @Override
    Object post(HttpServletRequest request, String[] params, Report report) throws SftServletException {
        // Creation targets the collection itself, so any path segment gives 404 before the body is
        // examined.
        if (params.length != 0) { 
            throw new SftServletException("ReportServlet.executePost", 404, ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }
        // A template must have neither an id nor sections, and either one being set gives 400.
        if (report.getId() != null || report.getSections() != null) {
            throw new SftServletException("ReportServlet.executePost", 400, ServerResource.servletReportNotTemplate);
        }
        // Only the name, path and description are handed to the service; a null result is reported
        // as a 409 conflict for that name.
        Report savedReport = reportService.getReportData(report.getName(), report.getPath(), report.getDescription());
        if (savedReport == null) {
            throw new SftServletException("ReportServlet.executePost", 409, ServerResource.servletSaveReport, report.getName());
        }
        return savedReport;
    }

    /**
     * パスの識別子がレポートの識別子と一致することを確認し、レポートを保存します。
     *
     * @param request インタラクションの現在のHTTPリクエスト
     * @param params リクエストのパス文字列（レポート識別子）。
     * @param report 保存するレポート。
     * @return null
     * @throws SftServletException パスまたは識別子が無効な場合、または保存できない場合。
     */
    @Override
    Object put(HttpServletRequest request, String[] params, Report report) throws SftServletException {
        // Checking the length before reading params[0] turns a missing segment into 404 instead of
        // an index error.
        if (params.length != 1) {
            throw new SftServletException("ReportServlet.executePut", 404, ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }
        // If the body has no id, equals returns false and the request fails with 400.
        if (!params[0].equals(report.getId())) {
            throw new SftServletException("ReportServlet.executePut", 400, ServerResource.servletReportIdMismatch, params[0], report.getId());
        }
        // When the service reports the report is not ready, the result is 409; otherwise null is
        // returned.
        if (!reportService.isReportReady(report)) {
            throw new SftServletException("ReportServlet.executePut", 409, ServerResource.servletSaveReport, params[0]);
        }
        return null;
    }

    /**
     * 指定された識別子のレポートを削除します。
     *
     * @param request インタラクションの現在のHTTPリクエスト
     * @param params リクエストのパス文字列（レポート識別子）。
     * @return null
     * @throws SftServletException レポートが存在しない場合、または削除できない場合。
     */
    @Override
    Object executeDelete(HttpServletRequest request, String[] params) throws SftServletException {
        if (params.length != 1) { 
            throw new SftServletException("ReportServlet.executeDelete", 404, ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }
        
        String reportName = params[0];

        // A lookup first, so an unknown name gives 404, while a known name for which hasReport is
        // false gives 409.
        if (reportService.getReportsFor(reportName).isEmpty()) {
            throw new SftServletException("ReportServlet.executeDelete", 404, ServerResource.servletResourceNotFound, fullRequestUrl(request));
        }

        if (!reportService.hasReport(reportName)) {
            throw new SftServletException("ReportServlet.executeDelete", 409, ServerResource.servletDeleteReport, reportName);
        }
        return null;
    }
}
