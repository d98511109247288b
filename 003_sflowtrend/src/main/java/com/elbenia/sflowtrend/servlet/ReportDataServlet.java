/*
 * Serves a stored report, or one component of it, selected by the reportId and timestamp query
 * parameters and rendered in a requested MIME type. Validation runs in a fixed order. mimeType is
 * checked first, so a bad value yields 400 even for an unknown report. Next comes the presence of
 * both reportId and timestamp (400 if either is missing), then the registry lookup (404 if nothing
 * is found). Status 200 and the configured Cache-Control header are set before the report writes
 * its body.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.report.ReportOutput;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.server.users.UserManager;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportDataServlet extends BaseServlet {
    public static final String REPORT_ID_PARAM = "reportId";
    public static final String TIMESTAMP_PARAM = "timestamp";
    public static final String COMPONENT_ID_PARAM = "componentId";
    public static final String MIME_TYPE_PARAM = "mimeType";
    /**
     * Read once at class load from configuration.
     */
    private static final String CACHE_CONTROL = Configuration2.serverWebserverCacheControlReport.getStringValue();
    public static final String SVG_CHARTS_PARAM = "svgCharts";

    private LocalServer reportRegistry;
    private UserManager reportContext;
    private URL baseUrl;

    public ReportDataServlet(ApiResource config, LocalServer rr, UserManager rc, URL base) {
        // Depth 1, so at most one path segment passes parsePathInfo.
        super(config, 1);

        reportRegistry = rr;
        reportContext = rc;
        baseUrl = base;
    }

    @Override
    void executeGet(HttpServletRequest req, String[] params, HttpServletResponse resp) throws IOException, SftServletException {
        String reportId = req.getParameter(REPORT_ID_PARAM);
        String timestamp = req.getParameter(TIMESTAMP_PARAM);
        String componentId = req.getParameter(COMPONENT_ID_PARAM);
        String param = req.getParameter(MIME_TYPE_PARAM);
        MimeType mimeType = null;
        if (param != null) {
            try {
                // The value must match a MimeType constant name exactly; anything else is a 400
                // naming the value.
                mimeType = MimeType.valueOf(param);
            }
            catch (IllegalArgumentException e) {
                throw new SftServletException("ReportDataServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST,
                        ServerResource.servletIllegalMimeType, param);
            }
        }
        else {
            // No mimeType parameter means HTML output.
            mimeType = MimeType.textHtml;
        }

        if (reportId != null && timestamp != null) {
            ReportOutput report = reportRegistry.getReportDefinition(reportId, timestamp);
            if (report != null) {
                param = req.getParameter(SVG_CHARTS_PARAM);
                // A missing or empty svgCharts means true; otherwise Boolean.parseBoolean applies,
                // so "TRUE" is true and "yes" or "1" is false.
                boolean svgCharts = (param == null || param.isEmpty()) ? true : Boolean.parseBoolean(param);
                resp.setStatus(200);
                resp.setHeader("Cache-Control", CACHE_CONTROL);

                // With componentId, only that component is written. Otherwise the whole report is
                // written, using the user manager's report settings and the base URL.
                if (componentId != null) {
                    report.writeComponent(resp, componentId, req.getLocale(), mimeType, svgCharts);
                }
                else {
                    report.writeReport(req, resp, mimeType, svgCharts,
                            reportContext.getReportSettings(), baseUrl);
                }
            }
            else {
                throw new SftServletException("ReportDataServlet.executeGet", HttpServletResponse.SC_NOT_FOUND,
                        ServerResource.servletResourceNotFound, fullRequestUrl(req));
            }
        }
        else {
            throw new SftServletException("ReportDataServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST,
                    ServerResource.servletReportDataRequest, fullRequestUrl(req));
        }
    }

}
