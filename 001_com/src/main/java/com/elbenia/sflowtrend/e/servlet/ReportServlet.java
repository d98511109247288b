/*
 * HTTP resource for scheduled reports, addressed by a report id in a single path segment. GET
 * returns the reports for one id, or for ALL, and can mark the reply as a download attachment.
 * POST creates a report job from a body that carries only template fields, PUT with a matching id
 * checks the report's validity, and DELETE removes a report job after checking that it exists.
 * Failures are raised as HttpException with their status: 404 for unknown paths or ids, 400 for a
 * malformed body or an id mismatch, and 409 when the report service refuses.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.server.LocalServer;

import java.io.IOException;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

import tools.jackson.core.type.TypeReference;

public class ReportServlet extends AbstractServlet<Report>
{       
    private static final TypeReference<Report> REPORT_TYPE
            = new TypeReference<>() {};
    
    private static final String DOWNLOAD_PARAM = "download";

    private LocalServer reportService;
    
    public ReportServlet(LocalServer reportService)
    {
        super(1, REPORT_TYPE);
        
        this.reportService = reportService;
    }
    
    /* AbstractServlet method overrides */
    
    @Override
    protected void executeGet(Request request, String[] pathElements, Response response)
            throws IOException, HttpException
    {         
        // Unlike the other methods, this one writes the reply itself through writeEntity, which
        // lets it add a Content-Disposition header first.
        if (pathElements.length == 0)
        {
            throw new HttpException("ReportServlet.executeGet", HttpStatus.NOT_FOUND_404,
                    ServerResource.servletResourceNotFound, request.getHttpURI());
        }

        java.util.Collection<Report> reports;

        // The literal ALL asks the service with a null id; this branch has no existence check and
        // no download handling, so an empty collection is written as it is.
        if (pathElements[0].equals("ALL"))
        {
            reports = reportService.getScheduledReports(null);
        }
        else
        {
            reports = reportService.getScheduledReports(pathElements[0]);
            
            if (reports.isEmpty())
            {
                throw new HttpException("ReportServlet.executeGet", HttpStatus.NOT_FOUND_404,
                        ServerResource.servletResourceNotFound, request.getHttpURI());
            }
            
            String download = Request.extractQueryParameters(request).getValue(DOWNLOAD_PARAM);
            
            // Boolean.parseBoolean accepts only "true" in any letter case, so download=1 or
            // download=yes adds no attachment header.
            if (download != null && Boolean.parseBoolean(download))
            {
                /* Send the report as a file attachment named after the report */

                Report report = reports.iterator().next();

                response.getHeaders().put("Content-Disposition",
                        "attachment; filename=\"" + report.getName() + "\"");
            }
        }

        writeEntity(reports, getLocale(request), response);
    }
    
    @Override
    Object executePut(Request request, String[] pathElements, Report entity) throws HttpException
    {
        if (pathElements.length == 1)
        {
            // The id in the path must equal the id in the body, and a body without an id never
            // matches, which gives 400.
            if (pathElements[0].equals(entity.getId()))
            {
                // This method only checks validity: a valid report returns null, and an invalid
                // one gives 409.
                if (reportService.isReportValid(entity))
                {
                    return null;
                }
                else
                {
                    throw new HttpException("ReportServlet.executePut", HttpStatus.CONFLICT_409,
                            ServerResource.servletSaveReport, pathElements[0]);
                }
            }
            else
            {
                throw new HttpException("ReportServlet.executePut", HttpStatus.BAD_REQUEST_400,
                        ServerResource.servletReportIdMismatch, pathElements[0], entity.getId());
            }
        }
        
        throw new HttpException("ReportServlet.executePut", HttpStatus.NOT_FOUND_404,
                ServerResource.servletResourceNotFound, request.getHttpURI());
    }
    
    @Override
    Object executePost(Request request, String[] pathElements, Report entity) throws HttpException
    {
        if (pathElements.length == 0)
        {
            // Only a bare template is accepted: the body must have neither an id nor sections, and
            // the job is built from its name, path and description alone; anything else gives 400.
            if (entity.getId() == null && entity.getSections() == null)
            {
                Report report = reportService.createReportJob(entity.getName(), entity.getPath(),
                        entity.getDescription());
                
                // A null from createReportJob means the service refused the job, and it is
                // reported as 409 with the report name.
                if (report != null)
                {
                    return report;
                }
                else
                {
                    throw new HttpException("ReportServlet.executePost", HttpStatus.CONFLICT_409,
                            ServerResource.servletSaveReport, entity.getName());
                }
            }
            else
            {
                throw new HttpException("ReportServlet.executePost", HttpStatus.BAD_REQUEST_400,
                        ServerResource.servletReportNotTemplate);
            }
        }
        
        
        throw new HttpException("ReportServlet.executePost", HttpStatus.NOT_FOUND_404,
                ServerResource.servletResourceNotFound, request.getHttpURI());
    }
    
    @Override
    Object executeDelete(Request request, String[] pathElements) throws HttpException
    {
        if (pathElements.length == 1)
        {
            String id = pathElements[0];
            
            // Checking existence first keeps an unknown id (404) apart from a removal the service
            // refuses (409).
            java.util.Collection<Report> reports = reportService.getScheduledReports(id);
            
            if (reports.isEmpty())
            {
                throw new HttpException("ReportServlet.executeDelete",
                        HttpStatus.NOT_FOUND_404, ServerResource.servletResourceNotFound, 
                        request.getHttpURI());
            }
            
            if (reportService.removeReportJob(id))
            {
                return null;
            }
            
            throw new HttpException("ReportServlet.executeDelete", HttpStatus.CONFLICT_409,
                    ServerResource.servletDeleteReport, id);
            
        }
        
        throw new HttpException("ReportServlet.executeDelete", HttpStatus.NOT_FOUND_404,
                ServerResource.servletResourceNotFound, request.getHttpURI());
    }
}
