/*
 * Gives socket message handlers one entry point per method. Each doX call splits the request path
 * to the configured depth, hands off to the matching executeX hook, and turns a failure into an
 * error code and message on the response instead of letting it escape. Subclasses override only
 * the hooks they support. The default hooks throw UnsupportedOperationException, which each doX
 * maps to 405. Errors are logged only at FINE, so the caller still gets a filled-in response back.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseJPoWlet implements JPoWlet{
  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server.jpow");
  
  /**
   * Largest number of path segments allowed after the root path. JPoWRequest.getPathInfo answers
   * 404 when the split sub-path is longer, so zero means only the bare root path is accepted.
   */
  private int pathDepth;
    
  protected BaseJPoWlet(int pathDepth){
    this.pathDepth = pathDepth;
  }
  
  /**
   * This package-private default is overridden by subclasses in this package, as TypedJPoWlet
   * does. The UnsupportedOperationException it throws is what doDelete reports as 405.
   */
  void executeDelete(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("BaseJPoWlet.executeDelete: executeDelete method not implemented");
  }
  
  // Delegate doMethods to executeMethod functions that throw UnsupportedOperationException if the
  // method being called is not implemented. We use this to generate a 405 Method Not Allowed error.
  
  @Override
  public void doDelete(final JPoWRequest request, final JPoWResponse response, final JPoWWebSocket jpowws){
    try {
      try {
        // The path is split before the hook runs, so a path that is too deep yields 404 even for a
        // method this handler does not support.
        executeDelete(request, request.getPathInfo(pathDepth), response, jpowws);
      } catch(UnsupportedOperationException ex){
        throw new SFTServletException("BaseJPoWlet.doDelete", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (SFTServletException ex){
      // The outer catch takes both the 405 built above and any SFTServletException from
      // getPathInfo or the hook, so each such failure ends as a code and a localized message on
      // the response.
      logger.log(Level.FINE, () -> Debugger.describeException(ex, 0));
      response.setError(ex, jpowws.getLocale());
    }
  }

  void executeGet(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("BaseJPoWlet.executeGet: executeGet method not implemented");
  }
  
  @Override
  public void doGet(final JPoWRequest request, final JPoWResponse response, final JPoWWebSocket jpowws){
    try {
      try {
        executeGet(request, request.getPathInfo(pathDepth), response, jpowws);
      } catch(UnsupportedOperationException ex){
        throw new SFTServletException("BaseJPoWlet.doGet", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (SFTServletException ex){
      logger.log(Level.FINE, () -> Debugger.describeException(ex, 0));
      response.setError(ex, jpowws.getLocale());
    }
  }

  void executePost(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("BaseJPoWlet.executePost: executePost method not implemented");
  }
  
  @Override
  public void doPost(final JPoWRequest request, final JPoWResponse response, final JPoWWebSocket jpowws){
    try {
      try {
        executePost(request, request.getPathInfo(pathDepth), response, jpowws);
      } catch(UnsupportedOperationException ex){
        throw new SFTServletException("BaseJPoWlet.doPost", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (SFTServletException ex){
      logger.log(Level.FINE, () -> Debugger.describeException(ex, 0));
      response.setError(ex, jpowws.getLocale());
    }
  }

  void executePut(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("BaseJPoWlet.executePut: executePut method not implemented");
  }
  
  @Override
  public void doPut(final JPoWRequest request, final JPoWResponse response, final JPoWWebSocket jpowws){
    try {
      try {
        executePut(request, request.getPathInfo(pathDepth), response, jpowws);
      } catch(UnsupportedOperationException ex){
        throw new SFTServletException("BaseJPoWlet.doPut", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (SFTServletException ex){
      logger.log(Level.FINE, () -> Debugger.describeException(ex, 0));
      response.setError(ex, jpowws.getLocale());
    }
  }

}
