/*
 * Routes each decoded socket message. A request goes to the handler registered under its root
 * path, and the filled response comes back to be sent. A response arriving from the peer is only
 * logged. dispatch picks the doX method from the request's JPoWMethod.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.api.ResourceNames;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JPoWRouter {
  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server.jpow");
 
  private Map<String, JPoWlet> jpowlets =
      new HashMap<String, JPoWlet>();
  
  public void register(ResourceNames.ResourceName path, JPoWlet jpowlet){
    // The key is the exact path string, which must equal JPoWRequest.getRootPath for the handler
    // to be found.
    JPoWlet old = jpowlets.put(path.getPath(), jpowlet);
  
    if(old != null){
      // a later registration replaces the earlier one
    }
  }
  
  /**
   * A null return means nothing is sent back. This is the case for peer responses and for any
   * other message type.
   */
  JPoWResponse handle(CustomType message, JPoWWebSocket jpowws){
    if(message instanceof JPoWRequest){
      JPoWRequest request = (JPoWRequest)message;
      logger.log(Level.FINE, () -> "Received request " + request);
      JPoWlet jpowlet = jpowlets.get(request.getRootPath());
      if(jpowlet != null){
        JPoWResponse response = new JPoWResponse(request.getSeq());

        dispatch(jpowlet, request, response, jpowws);
        
        return response;
      } else {
        logger.log(Level.INFO, () -> "Unknown path " + request.getRootPath());
        // An unknown root still gets a reply carrying the request's seq, so the peer can match the
        // 404 to its request.
        return new JPoWResponse(404, request.getSeq(),
            ServerResource.servletResourceNotFound.formatFor(jpowws.getLocale(), request.getRootPath()), false);
      }
    } else if (message instanceof JPoWResponse){
      JPoWResponse response = (JPoWResponse)message;
      logger.log(Level.FINE, () -> "Received response " + response);
      return null;
    } else {
      return null;
    }
  }
  
  private static void dispatch(JPoWlet jpowlet, JPoWRequest request, JPoWResponse response, JPoWWebSocket jpowws){
    switch(request.getMethod()){
      case delete:
        jpowlet.doDelete(request, response, jpowws);
        break;
      case get:
        jpowlet.doGet(request, response, jpowws);
        break;
      case post:
        jpowlet.doPost(request, response, jpowws);
        break;
      case put:
        jpowlet.doPut(request, response, jpowws);
        break;
      // cont and update requests land here. They are logged, and the response is returned
      // unfilled, with code 0.
      default:
        logger.log(Level.WARNING, () -> "Unknown method in request: " + request.getMethod());
        break;
    }
  }
}
