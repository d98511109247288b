/*
 * Runs reports and serves their results over HTTP. POST with an empty path runs the Report in the
 * body, optionally under a caller-chosen UUID; it passes the current user, a Subscription built
 * from the request, the request locale and the persistent flag. GET with one segment fetches the
 * results for that id. DELETE with an id and an optional timestamp asks the service to reschedule
 * the report. URISyntaxException maps to 404, malformed ids or timestamps to 400, and other path
 * shapes to 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.e.Subscription;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST service for obtaining report results
 *
 */
public class ReportResultServlet extends EntityServlet<Report> {
    /**
     * This query parameter is optional; when present, it must parse as a UUID.
     */
    private static final String QUERY_ID_PARAM = "queryId";
    /**
     * Read by isPersistent, which PersistentAuthenticationFilter also calls, so one parameter
     * decides both the access map and the persistent argument to runReport.
     */
    private static final String PERSISTENT_PARAM = "persistent";

    private static final TypeReference<Report> TYPE_REPORT = new TypeReference<Report>() {};


    private LocalServer reportService;

    public ReportResultServlet(LocalServer reportService) {
        super(2, TYPE_REPORT);
        this.reportService = reportService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        // Exactly one segment, the report id, is required, and it is passed to the service as a
        // raw string.
        if(pathInfo.length == 1) {
            try {
                return reportService.getReportResults(pathInfo[0], resolveLocale(request));
            } catch (URISyntaxException e) {
                throw new SFTServletException("ReportResultServlet.executeGet",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletCouldNotCreateURL, e.getLocalizedMessage());
            }
        }
        throw new SFTServletException("ReportResultServlet.executeGet",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }

    @Override
    Object executePost(HttpServletRequest request, String[] pathInfo, Report reportToRun) throws SFTServletException {
        // optional query ID given as request parameter
        if(pathInfo.length == 0) {
            // A report runs only when the path has no segments. Without queryId, null is passed as
            // the id.
            String queryIdParam = request.getParameter(QUERY_ID_PARAM);
            UUID reportIdToUse = null;
            if(queryIdParam != null) {
                try {
                    // UUID.fromString rejects text that is not in the dashed hexadecimal form,
                    // which becomes a 400 echoing the value.
                    reportIdToUse = UUID.fromString(queryIdParam);
                } catch (IllegalArgumentException e) {
                    throw new SFTServletException("ReportResultServlet.executePost",HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalQueryId, queryIdParam);
                }
            }
            try {
                // getUsername may return null here; unlike the preferences and user-file servlets,
                // no anonymous fallback is applied.
                return reportService.runReport(reportToRun, reportIdToUse, AuthenticationFilter.getUsername(request), new Subscription(request), resolveLocale(request), isPersistent(request));
            } catch (URISyntaxException e) {
                throw new SFTServletException("ReportResultServlet.executePost",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletCouldNotCreateURL, e.getLocalizedMessage());
            }
        }
        throw new SFTServletException("ReportResultServlet.executePost",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. An absent parameter or
     * any other value means false.
     */
    static boolean isPersistent(HttpServletRequest request) {
        String persistentParam = request.getParameter(PERSISTENT_PARAM);
        return Boolean.parseBoolean(persistentParam);
    }

    @Override
    Object executeDelete(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        String reportId = null;
        Date since = null;
        // One or two segments are accepted, and the first is the report id. No segments, or three
        // or more, leave reportId null and end in 404.
        if(pathInfo.length >= 1 && pathInfo.length <= 2) {
            reportId = pathInfo[0];
        }
        if(pathInfo.length == 2) {
            try {
                // The second segment is read as epoch milliseconds; for example, "5000" becomes a
                // Date five seconds after the epoch. Non-numeric text gives 400. With only an id,
                // since stays null.
                since = new Date(Long.parseLong(pathInfo[1]));
            } catch (NumberFormatException e) {
                throw new SFTServletException("ReportResultServlet.executeDelete",HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalTimestamp, pathInfo[1]);
            }
        }
        if(reportId != null) {
            // A false result from rescheduleReport becomes 409 Conflict; success returns no body.
            if(reportService.rescheduleReport(reportId, since))
                return null;
            else
                throw new SFTServletException("ReportResultServlet.executeDelete",HttpServletResponse.SC_CONFLICT, ServerResource.servletDeleteReportResults, reportId);
        }
        throw new SFTServletException("ReportResultServlet.executeDelete",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }
}
