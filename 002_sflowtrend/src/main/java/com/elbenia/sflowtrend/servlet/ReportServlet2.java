/*
 * Handles report schedules as JSON. GET with "ALL" lists every schedule, and GET with an ID
 * returns that schedule, optionally as a file download. POST builds a new schedule from a
 * template's name, path and description, while PUT and DELETE act on one ID after checking it.
 * Each method matches on the number of path elements and answers any other shape with 404. Store
 * failures are mapped to 409.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.e.LocalServer;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns, creates, saves and deletes reports.
 */
public class ReportServlet2 extends EntityServlet<Report> {
	private static final TypeReference<Report> TYPE_REFERENCE = 
			new TypeReference<Report>() {};
	private static final String DOWNLOAD_PARAM = "download";
	
	private LocalServer store;
	
	public ReportServlet2(LocalServer store) {
		super(1, TYPE_REFERENCE);
		this.store = store;
	}
	
	/**
	 * Unlike the other methods, this GET writes the response itself through writeResponse instead
	 * of returning an object, which lets it add a Content-Disposition header first.
	 */
	@Override
	protected void executeGet(HttpServletRequest request, String[] requestElements, HttpServletResponse response) throws IOException, SFTServletException
	{
		// return the report with the given identifier, or all reports
		if (requestElements.length == 0)
			throw new SFTServletException("ReportServlet.executeGet", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
		else {
			// "ALL" asks the store with null and returns whatever comes back, even an empty
			// collection. A named ID that yields an empty collection gives 404.
			Collection<Report> schedules;
			// request for all report schedules
			if (requestElements[0].equals("ALL"))
				schedules = store.getReportSchedules(null);
			// request for named report schedule
			else {
				schedules = store.getReportSchedules(requestElements[0]);
				if (schedules.isEmpty())
					throw new SFTServletException("ReportServlet.executeGet", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
				
				// check if request is for file download
				String download = request.getParameter(DOWNLOAD_PARAM);
				// Only the first schedule found supplies the file name. Any parameter value other
				// than "true" (in any letter case) leaves the response inline.
				if (download != null && Boolean.parseBoolean(download)) {
					Report report = schedules.iterator().next();
					String filename = report.getName();
					response.setHeader("Content-Disposition", "attachment; filename=\""+filename+"\"");
				}
			}
			
			writeResponse(schedules, resolveLocale(request), response);
		}
	}
	
	@Override
	Object executePut(HttpServletRequest request, String[] requestElements, Report entityObj) throws SFTServletException
	{
		// save the report with the given identifier
		if (requestElements.length == 1) {
			// The path ID and the body ID must be equal. A null body ID never matches, so it gives
			// 400.
			if (!requestElements[0].equals(entityObj.getId()))
				throw new SFTServletException("ReportServlet.executePut", HttpServletResponse.SC_BAD_REQUEST,
						ServerResource.servletReportIdMismatch, requestElements[0], entityObj.getId());
			
			// A false result from the store is reported as 409 Conflict, naming the path ID.
			if (store.removeReport(entityObj)) {
				return null;
			}
			else
				throw new SFTServletException("ReportServlet.executePut", HttpServletResponse.SC_CONFLICT, ServerResource.servletSaveReport, requestElements[0]);
		}
		else
			throw new SFTServletException("ReportServlet.executePut", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
	}

	@Override
	Object executePost(HttpServletRequest request, String[] requestElements, Report entityObj) throws SFTServletException
	{
		// create a schedule
		if (requestElements.length == 0)
		{
			// only a template without identifier or sections can be used to create a new schedule
			if (entityObj.getId() != null || entityObj.getSections() != null)
				throw new SFTServletException("ReportServlet.executePost", HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletReportNotTemplate);
			// A null report from the store means creation failed, answered with 409 naming the
			// requested name. Otherwise the new report is returned to the client.
			Report report = store.createReportSchedule(entityObj.getName(), entityObj.getPath(), entityObj.getDescription());
			if (report != null)
				return report;
			else
				throw new SFTServletException("ReportServlet.executePost", HttpServletResponse.SC_CONFLICT, ServerResource.servletSaveReport, entityObj.getName());
		}
		else {
			throw new SFTServletException("ReportServlet.executePost", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
		}
	}
	
	@Override
	Object executeDelete(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
		// delete the report with the given identifier
		if (requestElements.length == 1)
		{
			String reportId = requestElements[0];
			// A missing report gives 404. After that check, isReportAvailable returning false
			// gives 409, and true ends the request with no body.
			Collection<Report> findReports = store.getReportSchedules(reportId);
			if (findReports.isEmpty())
				throw new SFTServletException("ReportServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
			if (store.isReportAvailable(reportId))
				return null;
			else
				throw new SFTServletException("ReportServlet.executeDelete", HttpServletResponse.SC_CONFLICT, ServerResource.servletDeleteReport, reportId);
		}
		else
			throw new SFTServletException("ReportServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
	}
}
