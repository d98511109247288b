/*
 * Runs reports and manages their stored results. GET with one segment returns the results for that
 * report name in the request locale. POST with no segment decodes a Report from the body and runs
 * it with an optional query UUID, the session user, a ConnectionId, the locale and the persistent
 * flag. DELETE with a name and an optional timestamp succeeds only when isReportScheduledFor
 * answers true. MethodSwitchServletHandler also reads isPersistent, so the same "persistent"
 * parameter both selects the required privilege and is passed into runReport.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.server.ConnectionId;
import com.elbenia.sflowtrend.server.LocalServer;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

/**
 * <p>Servlet to run reports and retrieve report history.</p>
 * 
 * <p>A GET request with a query report name will fetch the
 * matching report results.</p>
 * 
 * <p>A POST request with a JSON formated description of the report
 * to be run will execute the report.</p>
 * 
 * <p>A DELETE request will delete the stored report results as specified
 * by the report name on the URL.</p>
 * 
 */
public class ReportResultServlet extends AbstractServlet<Report> {
	
	private static final String queryIdParam="queryId";
	private static final String persistentParam="persistent";
    private static final TypeReference<Report> resultType =
            new TypeReference<Report>() {};

	private LocalServer service;

	/**
	 * <p>Create the servlet.</p>
	 * 
	 * @param service instance that interacts with the server
	 * 
	 */
	public ReportResultServlet(LocalServer service) {
		super(2, resultType);
		this.service = service;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) throws HttpException {
		if(pathInfo.length==1) {
			try {
			    return service.getReportResults(
			    		pathInfo[0],
			    		getLocale(request));
		    } catch (URISyntaxException e) {
		        // A URISyntaxException from the service becomes a 404 carrying its message.
		        throw new HttpException("ReportResultServlet.executeGet",
		        		HttpStatus.NOT_FOUND_404,
			            ServerResource.servletCouldNotCreateURL,
			            e.getLocalizedMessage()
						);
		    }
		}

        throw new HttpException("ReportResultServlet.executeGet",
        		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI()
				);
	}

	@Override
	Object executePost(Request request, String[] pathInfo,
			Report report) throws HttpException {

		if(pathInfo.length==0) {
			
			String queryId = Request.extractQueryParameters(request).getValue(queryIdParam);
			
			UUID uuid = null;
			
			// Without queryId, uuid stays null and runReport is called with null; a malformed
			// value yields a 400 naming it.
			if(queryId != null) {
			    try {
			    	uuid = UUID.fromString(queryId);
			    } catch(IllegalArgumentException e) {
			    	throw new HttpException("ReportResultServlet.executePost",
			    			HttpStatus.BAD_REQUEST_400,
				            ServerResource.servletIllegalQueryId,
				            queryId
						);
			    }
			}
			
			try {
				return service.runReport(report, uuid,
					SessionHandler2.getUserName(request),
					new ConnectionId(request),
					getLocale(request),
					isPersistent(request)
				);
		    } catch (URISyntaxException e) {
		        throw new HttpException("ReportResultServlet.executePost",
		        		HttpStatus.NOT_FOUND_404,
			            ServerResource.servletCouldNotCreateURL,
			            e.getLocalizedMessage()
						);
		    }
		}

        throw new HttpException("ReportResultServlet.executePost",
        		HttpStatus.NOT_FOUND_404,
	            ServerResource.servletResourceNotFound,
	            request.getHttpURI()
				);
	}

	/**
	 * Boolean.parseBoolean gives true only for a case-insensitive "true"; a missing parameter is
	 * null and yields false, as do "1" and "yes".
	 */
	static boolean isPersistent(Request request)	{
		String persistentQuery=Request.extractQueryParameters(request).getValue(persistentParam);
		return Boolean.parseBoolean(persistentQuery);
	}
	
	@Override
	Object executeDelete(Request request, String[] pathInfo) throws HttpException {
		String reportName=null;
		Date reportTimstamp=null;
		
		// One or two segments name a report; zero, or three or more, leave reportName null and end
		// in 404.
		if(pathInfo.length >= 1 && pathInfo.length <= 2)
			reportName=pathInfo[0];
		
		if(pathInfo.length == 2) {
			try {
				// The second segment is read as milliseconds since the epoch, so "1000" means one
				// second after it, and non-numeric text gives 400. With one segment,
				// reportTimstamp stays null.
				reportTimstamp = new Date(Long.parseLong(pathInfo[1]));
			} catch (NumberFormatException e) {
				throw new HttpException("ReportResultServlet.executeDelete",
						HttpStatus.BAD_REQUEST_400,
						ServerResource.servletIllegalTimestamp,
						pathInfo[1]
						);
			}
		}

		if(reportName != null) {
			// A true answer ends the request with no body; false gives 409 naming the report.
			if(service.isReportScheduledFor(reportName, reportTimstamp))
				return null;
			
			throw new HttpException("ReportResultServlet.executeDelete",
					HttpStatus.CONFLICT_409,
					ServerResource.servletDeleteReportResults,
					reportName);
		}

		throw new HttpException("ReportResultServlet.executeDelete",
				HttpStatus.NOT_FOUND_404,
				ServerResource.servletResourceNotFound,
				request.getHttpURI()
				);
		
	}
}
