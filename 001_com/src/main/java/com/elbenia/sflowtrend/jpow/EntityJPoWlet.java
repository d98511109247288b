/*
 * Adapts the base handler to entity-level operations: each execute method calls a matching entity
 * method and stores its return value as the response body through JPoWletResponse.setBody. For
 * POST and PUT, when a type reference was given, the request body is first read into EntityType
 * with the locale's mapper. The entity methods throw UnsupportedOperationException by default,
 * which the base handler turns into 405. Body parse failures become 400 HttpExceptions, and a
 * QueryParseException.ParseFailure raised while reading or by the entity method is reported with
 * its owner's key.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.HttpException;

import java.util.Locale;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

public class EntityJPoWlet<EntityType> extends BaseJPoWlet
{
  /**
   * Target type for reading POST and PUT bodies; when it is null, both verbs fall back to the base
   * default and answer 405 without reading the body.
   */
  private TypeReference<EntityType> entityType;

  protected EntityJPoWlet(int pathIndex, TypeReference<EntityType> entityType) {
    super(pathIndex);
    this.entityType = entityType;
  }

  protected Object deleteEntity(JPoWletRequest request, String[] path, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("SFTJPoWlet.executeDelete: executeDelete method not implemented");
  }

  @Override
  protected void executeDelete(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    // A null return from deleteEntity becomes status 204 in setBody; a non-null one becomes 200
    // with the object serialized.
    response.setBody(deleteEntity(request, path, requestContext), requestContext.getLocale());
  }

  protected Object getEntity(JPoWletRequest request, String[] path, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("SFTJPoWlet.executeGet: executeGet method not implemented");
  }

  @Override
  protected void executeGet(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    response.setBody(getEntity(request, path, requestContext), requestContext.getLocale());
  }

  protected Object postEntity(JPoWletRequest request, String[] path, EntityType entity, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("SFTJPoWlet.executePost: executePost method not implemented");
  }

  @Override
  protected void executePost(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    try {
      if(entityType != null) {
        Locale locale = requestContext.getLocale();
        // The body is parsed before postEntity runs, so a malformed body yields 400 without the
        // entity method being called.
        EntityType entity = AbstractServlet.getMapper(locale).readValue(request.getBody(), entityType);
        response.setBody(postEntity(request, path, entity, requestContext), locale);
      } else {
        // The base executePost throws UnsupportedOperationException, which neither catch below
        // handles, so handlePost turns it into 405.
        super.executePost(request, path, response, requestContext);
      }
    } catch(QueryParseException.ParseFailure parseFailure) {
      // report the parse failure with its key
      throw new HttpException("SFTJPoWlet.executePost", 400, parseFailure, ServerResource.servletQuery, parseFailure.getOwner().getKey());
    } catch(JacksonException e) {
      // A body that fails to parse is logged and answered with 400.
      AbstractServlet.logError("SFTJPoWlet.executePost", e);
      // getOriginalMessage gives the parser message without location details and is passed as the
      // argument of the servletJsonParse message.
      throw new HttpException("SFTJPoWlet.executePost", 400, e, ServerResource.servletJsonParse, e.getOriginalMessage());
    }
  }

  protected Object putEntity(JPoWletRequest request, String[] path, EntityType entity, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    throw new UnsupportedOperationException("SFTJPoWlet.executePut: executePut method not implemented");
  }

  @Override
  protected void executePut(JPoWletRequest request, String[] path, JPoWletResponse response, RequestContext requestContext) throws HttpException, UnsupportedOperationException {
    try {
      if(entityType != null) {
        Locale locale = requestContext.getLocale();
        EntityType entity = AbstractServlet.getMapper(locale).readValue(request.getBody(), entityType);
        // As in executePost, the entity is read first and putEntity's result follows the 200/204
        // rule of setBody.
        response.setBody(putEntity(request, path, entity, requestContext), locale);
      } else {
        super.executePut(request, path, response, requestContext);
      }
    } catch(QueryParseException.ParseFailure parseFailure) {
      // report the parse failure with its key
      throw new HttpException("SFTJPoWlet.executePut", 400, parseFailure, ServerResource.servletQuery, parseFailure.getOwner().getKey());
    } catch(JacksonException e) {
      // As in executePost, a parse failure is logged and answered with 400.
      AbstractServlet.logError("SFTJPoWlet.executePut", e);
      throw new HttpException("SFTJPoWlet.executePut", 400, e, ServerResource.servletJsonParse, e.getOriginalMessage());
    }
  }

}
