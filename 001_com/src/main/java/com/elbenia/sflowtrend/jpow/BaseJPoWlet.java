/*
 * Gives request handlers a shared base that turns each of the four handle calls into an execute
 * call on the path segments from pathIndex on, and turns failures into an error on the response.
 * The execute methods throw UnsupportedOperationException by default, and the handle wrapper maps
 * that to an HttpException with status 405. Any HttpException, whether thrown by a subclass or
 * produced by that mapping, is logged at FINE and written to the response in the request's locale.
 * Subclasses override only the execute methods for the verbs they serve.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.servlet.HttpException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseJPoWlet implements JPoWletHandler
{
  private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.server.jpow");

  /**
   * Passed to request.getPathSegments in every handle method; fixed at construction.
   */
  private int pathIndex;

  protected BaseJPoWlet(int pathIndex) {
    this.pathIndex = pathIndex;
  }

  /**
   * Default for DELETE; leaving it unoverridden makes handleDelete answer 405.
   */
  void executeDelete(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("BaseJPoWlet.executeDelete: executeDelete method not implemented");
  }

  @Override
  public void handleDelete(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext) {
    try {
      try {
        executeDelete(request, request.getPathSegments(pathIndex), response, requestContext);
      } catch (UnsupportedOperationException e) {
        throw new HttpException("BaseJPoWlet.doDelete", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (HttpException e) {
      // The message is built in a supplier, so it is formatted only when FINE is enabled; the
      // response then carries the exception's status code and localized message instead of a body.
      LOGGER.log(Level.FINE, () -> Debugger.formatException(e, 0));
      response.setError(e, requestContext.getLocale());
    }
  }

  void executeGet(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("BaseJPoWlet.executeGet: executeGet method not implemented");
  }

  @Override
  public void handleGet(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext) {
    try {
      try {
        // Same two-level handling as handleDelete, with doGet named as the source.
        executeGet(request, request.getPathSegments(pathIndex), response, requestContext);
      } catch (UnsupportedOperationException e) {
        throw new HttpException("BaseJPoWlet.doGet", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (HttpException e) {
      LOGGER.log(Level.FINE, () -> Debugger.formatException(e, 0));
      response.setError(e, requestContext.getLocale());
    }
  }

  void executePost(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("BaseJPoWlet.executePost: executePost method not implemented");
  }

  @Override
  public void handlePost(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext) {
    try {
      try {
        executePost(request, request.getPathSegments(pathIndex), response, requestContext);
      } catch (UnsupportedOperationException e) {
        throw new HttpException("BaseJPoWlet.doPost", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (HttpException e) {
      LOGGER.log(Level.FINE, () -> Debugger.formatException(e, 0));
      response.setError(e, requestContext.getLocale());
    }
  }

  void executePut(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("BaseJPoWlet.executePut: executePut method not implemented");
  }

  @Override
  public void handlePut(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext) {
    try {
      try {
        executePut(request, request.getPathSegments(pathIndex), response, requestContext);
      } catch (UnsupportedOperationException e) {
        throw new HttpException("BaseJPoWlet.doPut", 405, ServerResource.jpowletMethodNotAllowed);
      }
    } catch (HttpException e) {
      LOGGER.log(Level.FINE, () -> Debugger.formatException(e, 0));
      response.setError(e, requestContext.getLocale());
    }
  }


}
