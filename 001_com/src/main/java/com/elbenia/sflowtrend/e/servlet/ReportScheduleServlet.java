/*
 * Exposes the progress of scheduled report tasks. GET reads progress for one task UUID or for all
 * tasks, and DELETE cancels a single task. Both methods turn text that is not a UUID into a 400,
 * relying on UUID.fromString throwing IllegalArgumentException.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.UUID;

import org.eclipse.jetty.server.Request;

public class ReportScheduleServlet extends SimpleServlet {

    public final static String UUID_KEY = "uuid";
    
    private LocalServer localServer;
    
    public ReportScheduleServlet(LocalServer localServer) {
        super(1);
        
        this.localServer = localServer;
    }
    
    @Override
    Object executeGet(Request request, String[] subPath) throws HttpException {
        // An empty path or the exact, case-sensitive segment "ALL" passes null to getTaskProgress
        // instead of a UUID. A segment such as "all" goes on to UUID parsing and fails with 400.
        if (subPath.length == 0 || subPath[0].equals("ALL"))
            return localServer.getTaskProgress(null);
        else {
            try {
                UUID uuid = UUID.fromString(subPath[0]);
                return localServer.getTaskProgress(uuid);
            }
            catch (IllegalArgumentException ex) {
                throw new HttpException("ReportScheduleServlet.executeGet", 400, ServerResource.servletIllegalUUID, subPath[0]);
            }
        }
    }

    @Override
    Object executeDelete(Request request, String[] subPath) throws HttpException {
        // DELETE must name exactly one task. No segment, or extra segments, are answered as an
        // unknown resource, with the full request URI in the message.
        if (subPath.length != 1)
            throw new HttpException("ReportScheduleServlet.executeDelete", 404, ServerResource.servletResourceNotFound, request.getHttpURI());
        try {
            // A well-formed UUID with no running task gives 404, while malformed text gives 400
            // from the catch below; a running task is cancelled.
            UUID uuid = UUID.fromString(subPath[0]);
            // hasTask is checked first, so cancelTask only runs for a known task. A false result
            // from cancelTask also ends in 404.
            if (!localServer.hasTask(uuid) || !localServer.cancelTask(uuid))
                throw new HttpException("ReportScheduleServlet.executeDelete", 404, ServerResource.servletResourceNotFound, request.getHttpURI());
        }
        catch (IllegalArgumentException ex) {
            throw new HttpException("ReportScheduleServlet.executeDelete", 400, ServerResource.servletIllegalUUID, subPath[0]);
        }
        // A null return means no body is sent when the task was cancelled.
        return null;
    }

}
