/*
 * Defines the four verb entry points that JPoWletRouter.dispatch calls; each one writes its result
 * or error into the given response instead of returning it.
 */
package com.elbenia.sflowtrend.jpow;

public interface JPoWletHandler
{
  public void handleDelete(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext);
  public void handleGet(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext);
  public void handlePut(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext);
  public void handlePost(JPoWletRequest request, JPoWletResponse response, RequestContext requestContext);
}
