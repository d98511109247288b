/*
 * Streams a stored report result for GET. The reportId and timestamp query parameters select the
 * result, and mimeType chooses the output format, defaulting to textHtml. If componentId is
 * present, output is limited to that one component. All validation happens before any status or
 * header is written, so an error leaves the response untouched.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.format.MimeType;
import com.elbenia.sflowtrend.report.ReportResult;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.auth.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns report data.
 */
public class ReportDataServlet extends BaseServlet {
	public static final String REPORT_ID_PARAM = "reportId";
	public static final String TIMESTAMP_PARAM = "timestamp";
	public static final String COMPONENT_ID_PARAM = "componentId";
	public static final String MIME_TYPE_PARAM = "mimeType";
	/**
	 * Read once from server configuration when the class loads.
	 */
	private static final String CACHE_CONTROL = ServerConfig.serverWebserverCacheControlReport.getValue();
	public static final String SVG_CHARTS_PARAM = "svgCharts";
	
    private LocalServer store;
    private UserManager database;
    
	public ReportDataServlet(LocalServer store, UserManager database) {
		super(1);
        this.store = store;
        this.database = database;
	}

	@Override
	void executeGet(HttpServletRequest request, String[] requestElements, HttpServletResponse response) throws IOException, SFTServletException
	{
		// get parameters
		String reportId = request.getParameter(REPORT_ID_PARAM);
		String timestamp = request.getParameter(TIMESTAMP_PARAM);
		String componentId = request.getParameter(COMPONENT_ID_PARAM);
		String mimeTypeName = request.getParameter(MIME_TYPE_PARAM);
		
		// parse requested MIME type
		MimeType mimeType = null;
		if (mimeTypeName != null) {
			try {
				// The name must be one that MimeType.valueOf accepts; any other value is rejected
				// with 400.
				mimeType = MimeType.valueOf(mimeTypeName);
			} catch (IllegalArgumentException e) {
				throw new SFTServletException("ReportDataServlet.executeGet",
						HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletIllegalMimeType, mimeTypeName);
			}
		}
		else
			mimeType = MimeType.textHtml;
		
		// Both parameters are required, and either one missing gives 400 rather than 404.
		if (reportId == null || timestamp == null)
			throw new SFTServletException("ReportDataServlet.executeGet", HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletReportDataRequest, getRequestUrl(request));

		ReportResult data = store.getReportStatus(reportId, timestamp);
		if (data==null)
			throw new SFTServletException("ReportDataServlet.executeGet", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
		
		// See if user wants SVG charts. Default to SVG.
		String useSVGparam = request.getParameter(SVG_CHARTS_PARAM);
		// Only an explicit value that Boolean.parseBoolean reads as false turns SVG off. An absent
		// or empty value gives true, "false" or "no" gives false, and "TRUE" gives true.
		boolean useSVG = (useSVGparam == null || useSVGparam.isEmpty() || Boolean.parseBoolean(useSVGparam));
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Cache-Control", CACHE_CONTROL);
		// The whole-report path also receives the request and whether the user database has any
		// users. The component path receives the resolved locale instead.
		if (componentId != null)
			data.writeComponentData(response, componentId, resolveLocale(request), mimeType, useSVG);
		else
			data.writeData(request, response, mimeType, useSVG, database.hasUsers());
	}
}
