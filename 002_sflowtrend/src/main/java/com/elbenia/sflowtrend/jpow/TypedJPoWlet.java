/*
 * Adds a typed layer over BaseJPoWlet. Each executeX hook calls the matching xEntity method and
 * stores its return value as the response result. For POST and PUT, the request's JSON data is
 * first bound to EntityType through the type reference. The default xEntity methods throw
 * UnsupportedOperationException, which the base turns into 405. A query validation error becomes
 * 400, and a JSON binding error goes to EntityServlet.handleJsonError.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.validation.QueryValidation;
import com.elbenia.sflowtrend.servlet.EntityServlet;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.util.Locale;

public class TypedJPoWlet<EntityType> extends BaseJPoWlet {
  /**
   * When this is null, POST and PUT skip binding and fall back to the base hooks, which answer
   * 405.
   */
  private TypeReference<EntityType> typeReference;

  protected TypedJPoWlet(int pathDepth, TypeReference<EntityType> typeReference){
    super(pathDepth);
    this.typeReference = typeReference;
  }

  /**
   * These defaults let a subclass implement one method without the others. The exception thrown
   * here is what BaseJPoWlet reports as 405.
   */
  protected Object deleteEntity(JPoWRequest request, String[] pathInfo, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("SFTJPoWlet.executeDelete: executeDelete method not implemented");
  }

  @Override
  protected void executeDelete(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    // DELETE and GET carry no entity, so the data field is not parsed. A null return from
    // deleteEntity gives 204.
    response.setResult(deleteEntity(request, pathInfo, jpowws), jpowws.getLocale());
  }
  
  protected Object getEntity(JPoWRequest request, String[] pathInfo, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("SFTJPoWlet.executeGet: executeGet method not implemented");
  }

  @Override
  protected void executeGet(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    response.setResult(getEntity(request, pathInfo, jpowws), jpowws.getLocale());
  }

  protected Object postEntity(JPoWRequest request, String[] pathInfo, EntityType entity, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("SFTJPoWlet.executePost: executePost method not implemented");
  }

  @Override
  protected void executePost(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    try {
      // Binding happens before postEntity is called, so data that fails to parse never reaches the
      // subclass.
      if(typeReference != null){
        Locale locale = jpowws.getLocale();
        response.setResult(postEntity(request, pathInfo,
            EntityServlet.getMapper(locale).readValue(request.getData(), typeReference),
            jpowws), locale);
      } else
        super.executePost(request, pathInfo, response, jpowws);
    } catch (QueryValidation.QueryException ex){
      // A failed query check becomes a 400 whose message quotes the query's text.
      throw new SFTServletException("SFTJPoWlet.executePost", 400, ex, ServerResource.servletQuery, ex.getQuery().getText());
    } catch(JsonProcessingException ex){
      EntityServlet.handleJsonError("SFTJPoWlet.executePost", ex);
    }
  }

  protected Object putEntity(JPoWRequest request, String[] pathInfo, EntityType entity, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    throw new UnsupportedOperationException("SFTJPoWlet.executePut: executePut method not implemented");
  }

  @Override
  protected void executePut(JPoWRequest request, String[] pathInfo, JPoWResponse response, JPoWWebSocket jpowws)
      throws SFTServletException, UnsupportedOperationException{
    try {
      // Uses the same binding and error mapping as executePost, with putEntity as the target.
      if(typeReference != null){
        Locale locale = jpowws.getLocale();
        response.setResult(putEntity(request, pathInfo,
            EntityServlet.getMapper(locale).readValue(request.getData(), typeReference),
            jpowws), locale);
      } else
        super.executePut(request, pathInfo, response, jpowws);
    } catch (QueryValidation.QueryException ex){
      throw new SFTServletException("SFTJPoWlet.executePut", 400, ex, ServerResource.servletQuery, ex.getQuery().getText());
    } catch(JsonProcessingException ex){
      EntityServlet.handleJsonError("SFTJPoWlet.executePut", ex);
    }
  }
}
