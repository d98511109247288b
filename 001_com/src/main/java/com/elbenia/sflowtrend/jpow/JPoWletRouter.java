/*
 * Routes incoming messages to handlers by base path. A request is looked up in the path map, given
 * a new response that carries its sequence number, dispatched by method to the matching handle
 * call, and returned. An unknown path gets a ready 404 response with a localized not-found
 * message, while an incoming response message is only logged and yields null.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.api.model.ApiOperation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JPoWletRouter
{
  private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.server.jpow");

  /**
   * Keyed by ApiPath base path; registering the same base path again replaces the earlier handler.
   */
  private Map<String, JPoWletHandler> handlers = new HashMap<>();

  /**
   * Registers the handler for executing the requests under a given path.
   *
   * @param path base path
   * @param handler request handler
   */
  public void registerHandler(ApiOperation.ApiPath path, JPoWletHandler handler) {
    JPoWletHandler oldHandler = handlers.put(path.getBasePath(), handler);
    if(oldHandler != null) {
    }
  }

  JPoWletResponse route(JPoWletMessage message, RequestContext context) {
    if(message instanceof JPoWletRequest) {
      final JPoWletRequest request = (JPoWletRequest)message;

      LOGGER.log(Level.FINE, () -> "Received request " + request);

      // Matches only when request.getPath() equals a registered base path string.
      JPoWletHandler handler = handlers.get(request.getPath());
      if(handler != null) {
        JPoWletResponse response = new JPoWletResponse(request.getSeq());
        dispatch(handler, request, response, context);
        return response;
      } else {
        LOGGER.log(Level.INFO, () -> "Unknown path " + request.getPath());
        return new JPoWletResponse(404, request.getSeq(), ServerResource.servletResourceNotFound.formatFor(context.getLocale(), request.getPath()), false);
      }
    } else if(message instanceof JPoWletResponse) {
      final JPoWletResponse response = (JPoWletResponse) message;

      LOGGER.log(Level.FINE, () -> "Received response " + response);

      // Responses and any other message type both yield null.
      return null;
    }
    return null;
  }

  private static void dispatch(JPoWletHandler handler, JPoWletRequest request, JPoWletResponse response, RequestContext context) {
    switch(request.getMethod()) {
      case delete:
        handler.handleDelete(request, response, context);
        break;

      case get:
        handler.handleGet(request, response, context);
        break;

      case post:
        handler.handlePost(request, response, context);
        break;

      case put:
        handler.handlePut(request, response, context);
        break;

      // Methods without a handle call, such as cont and update, only log a warning, leaving the
      // response with code 0 and null data.
      default:
        LOGGER.log(Level.WARNING, () -> "Unknown method in request: " + request.getMethod());
        break;
    }
  }
}
