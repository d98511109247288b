/*
 * Handles event actions. GET with no path segment returns the LocalServer's getPermissions result,
 * and POST hands a parsed EventAction to saveEvent. DELETE takes one segment of comma separated
 * numeric ids and calls isExpired for each. POST and a fully successful DELETE return null, which
 * JsonServlet writes as 204 No Content, and every other segment count gives 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.event.EventAction;

import javax.servlet.http.HttpServletRequest;

/**
 * Submit and expire event actions
 */
public class EventActionServlet extends JsonServlet<EventAction> {
	private static final TypeReference<EventAction> eventActionType = new TypeReference<EventAction>() { };

	private LocalServer eventActionService;

	public EventActionServlet(ApiResource resource, LocalServer eventActionService) {
		super(resource, 1, eventActionType);
		this.eventActionService = eventActionService;
	}

	@Override
	Object executeGet(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		if(pathSegments.length == 0) {
			return eventActionService.getPermissions();
		} else {
			throw new SftServletException("EventActionServlet.executeGet", 404, 
					ServerResource.servletResourceNotFound, fullRequestUrl(request));
		}
	}
	@Override
	Object executePost(HttpServletRequest request, String[] pathSegments, EventAction entity)
			throws SftServletException {
		if(pathSegments.length == 0) {
			eventActionService.saveEvent(entity);
			return null;
		}
		throw new SftServletException("EventActionServlet.executePost", 404, 
				ServerResource.servletResourceNotFound, fullRequestUrl(request));
	}
	@Override
	Object executeDelete(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		if(pathSegments.length == 1) {
			// the segment may hold a comma separated id list
			try {
				// Starts true and is ANDed with each id's result, so one false turns the whole
				// DELETE into 404, though every id is still passed to isExpired unless a later id
				// fails to parse.
				boolean result = true;
				// splitToSet drops repeated ids, so "5,5" calls isExpired once, and the ids are
				// visited in no fixed order.
				for(String str : ServerUtil.splitToSet(pathSegments[0])) {
					result &= eventActionService.isExpired(Long.parseLong(str));
				}
				if(result) {
					return null;
				} else {
					throw new SftServletException("EventActionServlet.executeDelete", 404, 
							ServerResource.servletResourceNotFound, fullRequestUrl(request));
				}
			} catch (NumberFormatException e) {
				// Any non-numeric or empty id, for example in "12,x" or an empty segment, gives
				// 400 naming the whole segment, possibly after earlier ids were already processed.
				throw new SftServletException("EventActionServlet.executeDelete", 400, 
						ServerResource.servletIllegalEventActionId, pathSegments[0]);
			}
		} else {
			throw new SftServletException("EventActionServlet.executeDelete", 404, 
					ServerResource.servletResourceNotFound, fullRequestUrl(request));
		}
	}

}
