/*
 * Streams the data of a stored report result, or of one of its components, in a chosen MIME type.
 * Query parameters name the report and timestamp, both required, and optionally the component, the
 * MIME type (default textHtml) and whether charts are SVG (default true). The result is looked up
 * through LocalServer.getReportStatus. A missing result gives 404; otherwise headers are set and
 * the ReportResult writes directly into the response stream.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.report.ReportResult;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.auth.UserManager;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Fields;

/**
 * <p>Render the data of a loaded report, or of one of its components,
 * in the requested MIME type.</p>
 * 
 *
 */
public class ReportDataServlet extends SftServletHandler {
	
	public static final String reportIdParam="reportId";
	public static final String timestampParam="timestamp";
	public static final String componentIdParam="componentId";
	public static final String mimeTypeParam="mimeType";

	/**
	 * Read once when the class loads, so later changes to the configuration value do not reach
	 * this servlet.
	 */
	private static final String cacheControl=
			Configuration2.serverWebserverCacheControlReport
			.getString();
	
	public static final String svgChartsParam="svgCharts";
	
	private LocalServer service;
	private UserManager reportLookup;

	public ReportDataServlet(LocalServer service, UserManager reportLookup) {
		super(1);
		this.service = service;
		this.reportLookup = reportLookup;
	}

	@Override
	void executeGet(Request request, String[] pathInfo, Response response)
			throws IOException, HttpException {
		
		Fields queryParams = Request.extractQueryParameters(request);
		
		String reportId=queryParams.getValue(reportIdParam);
		String timestampStr=queryParams.getValue(timestampParam);
		String componentId=queryParams.getValue(componentIdParam);
		String mimeTypeStr=queryParams.getValue(mimeTypeParam);
		MimeType mimeType=null;
		
		// The MIME type is checked before the required parameters, so a request with both faults
		// reports the bad MIME type.
		if(mimeTypeStr!=null) {
			try {
				mimeType=MimeType.valueOf(mimeTypeStr);
			} catch(IllegalArgumentException e) {
		        throw new HttpException("ReportDataServlet.executeGet",
		        		HttpStatus.BAD_REQUEST_400,
			            ServerResource.servletIllegalMimeType,
			            mimeTypeStr
						);
			}
		} else {
			mimeType=MimeType.textHtml;
		}
		
		if(reportId==null||timestampStr==null) {
            throw new HttpException("ReportDataServlet.executeGet",
            		HttpStatus.BAD_REQUEST_400,
                    ServerResource.servletReportDataRequest,
                    request.getHttpURI()
    				);
		}

        ReportResult status = service.getReportStatus(reportId, timestampStr);

        if(status!=null) {
			String svgChartsStr = queryParams.getValue(svgChartsParam);
			boolean svgCharts=true;
			
			// An empty value counts as absent and keeps the default of true; any text other than a
			// case-insensitive "true" turns SVG charts off.
			if(svgChartsStr!=null&&!svgChartsStr.isEmpty())
				svgCharts=Boolean.parseBoolean(svgChartsStr);
						
			// Headers and status are set before the output stream is opened, since writing the
			// body commits them.
			HttpFields.Mutable headers=response.getHeaders();
			headers.put(HttpHeader.CACHE_CONTROL,cacheControl);
			headers.put(HttpHeader.CONTENT_TYPE,mimeType.getMimeType());
			response.setStatus(HttpStatus.OK_200);
			
			// The try block closes the stream once writing ends, including when a write throws.
			try (OutputStream os = Content.Sink.asOutputStream(response)) {
	            if(componentId!=null)
	            	status.writeComponentData(os, componentId,
	            		getLocale(request),mimeType,svgCharts);
	            else {
	            	response.getHeaders().put(HttpHeader.CONTENT_TYPE, mimeType.getMimeType());
	            	response.setStatus(HttpStatus.OK_200);
	            	String id=null;
	            	// Only PDF output with authentication enabled passes the session id; in every
	            	// other case writeData gets null.
	            	if(mimeType==MimeType.applicationPdf&&reportLookup.isAuthEnabled()) {
	            		id=SessionHandler2.getSession(request).getId();
	            	}
	            	
	            	status.writeData(os,getLocale(request),mimeType,svgCharts,id);
	            }
			}
			
			return;
    	} else {
            throw new HttpException("ReportDataServlet.executeGet",
            		HttpStatus.NOT_FOUND_404,
                    ServerResource.servletResourceNotFound,
                    request.getHttpURI()
    				);
        }
	}
}
