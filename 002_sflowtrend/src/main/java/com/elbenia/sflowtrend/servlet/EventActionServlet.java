/*
 * Exposes event actions. GET with no path element returns the store's list, and POST with no path
 * element passes the decoded EventAction to store.deleteEventAction. DELETE takes a
 * comma-separated list of numeric IDs and deletes each one by ID. Any other path shape is answered
 * with 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.e.LocalServer;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a list of actions which are invoked by events.
 */
public class EventActionServlet extends EntityServlet<EventAction> {
    private static final TypeReference<EventAction> TYPE_REFERENCE = 
            new TypeReference<EventAction>() {};
                    
	private LocalServer store;

	public EventActionServlet(LocalServer store) {
		super(1, TYPE_REFERENCE);
        this.store = store;
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
		if (requestElements.length == 0) {
            return store.getEventActionList();
    	}
    	else {
    		throw new SFTServletException("EventActionServlet.executeGet", HttpServletResponse.SC_NOT_FOUND,
					ServerResource.servletResourceNotFound, getRequestUrl(request));
    	}
	}
	
	@Override
	Object executePost(HttpServletRequest request, String[] requestElements, EventAction entityObj) throws SFTServletException
	{
		if (requestElements.length == 0) {
            store.deleteEventAction(entityObj);
            return null;
    	}
    	else {
    		throw new SFTServletException("EventActionServlet.executePost", HttpServletResponse.SC_NOT_FOUND,
					ServerResource.servletResourceNotFound, getRequestUrl(request));
    	}
	}
	
	@Override
	Object executeDelete(HttpServletRequest request, String[] requestElements) throws SFTServletException
	{
		// delete the event actions with the given IDs
		if (requestElements.length == 1) {
			// The flag accumulates with &= so every ID is still attempted after one fails. A
			// single false result turns the whole request into 404 once the loop ends.
			boolean valid = true;
			try {
				// Splitting into a set drops repeated IDs, so "3,3" deletes ID 3 only once.
				Set<String> ids = ServerUtil.splitToSet(requestElements[0]);
				
				// delete the event actions
		        for (String idStr : ids) {
		        	// A non-numeric ID aborts with 400, but deletions already made for IDs handled
		        	// earlier in the loop are not undone.
		        	valid &= store.deleteEventActionById(Long.parseLong(idStr));
		        }
			} catch (NumberFormatException e) {
				throw new SFTServletException("EventActionServlet.executeDelete", HttpServletResponse.SC_BAD_REQUEST,
						ServerResource.servletIllegalEventActionId, requestElements[0]);
			}
	        if (valid)
	            return null;
	        else
	    		throw new SFTServletException("EventActionServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND,
						ServerResource.servletResourceNotFound, getRequestUrl(request));
    	}
    	else {
    		throw new SFTServletException("EventActionServlet.executeDelete", HttpServletResponse.SC_NOT_FOUND,
					ServerResource.servletResourceNotFound, getRequestUrl(request));
    	}
	}
}
