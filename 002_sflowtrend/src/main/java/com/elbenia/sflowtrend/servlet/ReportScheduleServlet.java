/*
 * Serves report file listings by GET and checks report UUIDs on DELETE. Both methods read a UUID
 * from the first path element and turn a malformed one into a 400 with servletIllegalUUID.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.LocalServer;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST interface for reporting
 */
public class ReportScheduleServlet extends UntypedServlet {

    /**
     * Name of the report UUID parameter
     */
    public static final String UUID_PARAM = "uuid";

    private LocalServer service;

    public ReportScheduleServlet(LocalServer service) {
        super(1);
        this.service = service;
    }

    /**
     * No path element, or the literal "ALL", passes null to getReportFiles to select every report.
     * Any other value must parse as a UUID: "abc" throws IllegalArgumentException and gets a 400.
     */
    @Override
    Object executeGet(HttpServletRequest request, String[] pathElts) throws SFTServletException {
        // all reports, or only the report with the given UUID
        if (pathElts.length == 0 || pathElts[0].equals("ALL"))
            return service.getReportFiles(null);
        else {
            try {
                return service.getReportFiles(UUID.fromString(pathElts[0]));
            } catch (IllegalArgumentException e) {
                throw new SFTServletException("ReportScheduleServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST,
                        ServerResource.servletIllegalUUID, pathElts[0]);
            }
        }
    }

    /**
     * Two or more path elements get a 404.
     */
    @Override
    Object executeDelete(HttpServletRequest request, String[] pathElts) throws SFTServletException {
        // delete the report with the given UUID
        if (pathElts.length != 1)
            throw new SFTServletException("ReportScheduleServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND,
                    ServerResource.servletResourceNotFound, getRequestUrl(request));
        try {
            // With one UUID element, a report that isReportRunning says is not running also gets a
            // 404 naming the request URL.
            if (!service.isReportRunning(UUID.fromString(pathElts[0])))
                throw new SFTServletException("ReportScheduleServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND,
                        ServerResource.servletResourceNotFound, getRequestUrl(request));
        } catch (IllegalArgumentException e) {
            throw new SFTServletException("ReportScheduleServlet.executeDelete", HttpServletResponse.SC_BAD_REQUEST,
                    ServerResource.servletIllegalUUID, pathElts[0]);
        }
        // Only a running report gets here, and no body is returned.
        return null;
    }
}
