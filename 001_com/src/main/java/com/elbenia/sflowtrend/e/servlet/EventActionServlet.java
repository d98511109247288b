/*
 * Exposes event records over HTTP. GET on the handler root lists the records, POST on the root
 * deletes the event carried as the request entity, and DELETE with one path segment purges the
 * events whose ids that segment lists. Each method here answers any other number of path segments
 * with 404.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class EventActionServlet extends AbstractServlet<EventAction>
{       
    /**
     * Captures EventAction as a full generic type for the base class constructor.
     */
    private static final TypeReference<EventAction> EVENT_TYPE
            = new TypeReference<>() {};
    
    private LocalServer eventService;
    
    public EventActionServlet(LocalServer eventService)
    {
        super(1, EVENT_TYPE);
        
        this.eventService = eventService;
    }
    
    /* AbstractServlet method overrides */
    
    @Override
    Object executeGet(Request request, String[] pathElements) throws HttpException
    {
        if (pathElements.length == 0)
        {
            return eventService.getEventRecords();
        }
        
        throw new HttpException("EventActionServlet.executeGet", HttpStatus.NOT_FOUND_404,
                ServerResource.servletResourceNotFound, request.getHttpURI());
    }

    @Override
    Object executePost(Request request, String[] pathElements, EventAction event)
            throws HttpException
    {
        if (pathElements.length == 0)
        {
            eventService.deleteEvent(event);

            return null;
        }

        throw new HttpException("EventActionServlet.executePost", HttpStatus.NOT_FOUND_404,
                ServerResource.servletResourceNotFound, request.getHttpURI());
    }
    
    @Override
    Object executeDelete(Request request, String[] pathElements) throws HttpException
    {
        if (pathElements.length == 1)
        {
            try 
            {
                boolean result = true;

                // Ids are parsed and purged one at a time, so when a later id is not a number the
                // earlier ones have already been purged before the 400 reply.
                for (String id : QueryParser.splitIds(pathElements[0]))
                {
                    // &= does not short-circuit, so every id is purged even after an earlier purge
                    // returns false, and a single false turns the whole request into 404.
                    result &= eventService.purgeEvents(Long.parseLong(id));
                }
                                
                if (!result)
                {
                    throw new HttpException("EventActionServlet.executeDelete",
                            HttpStatus.NOT_FOUND_404, ServerResource.servletResourceNotFound, 
                            request.getHttpURI());
                }
                
                return null;
            }
            catch (NumberFormatException ex)
            {
                throw new HttpException("EventActionServlet.executeDelete",
                        HttpStatus.BAD_REQUEST_400, ServerResource.servletIllegalEventActionId, 
                        pathElements[0]);
            }              
        }
        
        throw new HttpException("EventActionServlet.executeDelete", HttpStatus.NOT_FOUND_404,
                ServerResource.servletResourceNotFound, request.getHttpURI());
    }
}
