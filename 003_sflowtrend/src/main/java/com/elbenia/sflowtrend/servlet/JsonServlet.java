package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.filter.QueryException2;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that can convert between Java objects and JSON POSTed in the request or returned in the response.
 * 
 * @param <EntityType> class of the Java object which will be POSTed as JSON
 */
public abstract class JsonServlet<EntityType> extends BaseServlet {

	private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

	/**
	 * One mapper and writer per locale. A check-then-put race can build a duplicate, and the last
	 * put wins.
	 */
	private static final Map<Locale,ObjectMapper> mapperCache = Collections.synchronizedMap(new HashMap<Locale,ObjectMapper>());
	private static final Map<Locale,ObjectWriter> writerCache = Collections.synchronizedMap(new HashMap<Locale,ObjectWriter>());

	/**
	 * Read once when the class loads, so configuration changes need a restart.
	 */
	private static final String CACHE_CONTROL_HEADER = Configuration2.serverWebserverCacheControlServlet.getValue();
	private static final String EXPIRES_HEADER = Configuration2.serverWebserverCacheControlServletExpires.getValue();

	private TypeReference<EntityType> entityType;

	protected static ObjectMapper getMapper(Locale locale) {
		ObjectMapper result = mapperCache.get(locale);
		if(result == null) {
			result = ServerResourceMapper.createMapper(locale, true);
			mapperCache.put(locale, result);
		}
		return result;
	}
	private static ObjectWriter getWriter(Locale locale) {
		ObjectWriter result = writerCache.get(locale);
		if(result == null) {
			result = getMapper(locale).writer();
			writerCache.put(locale, result);
		}
		return result;
	}


	/**
	 * A null type makes POST and PUT fall back to the BaseServlet handling.
	 */
	protected JsonServlet(ApiResource resource, int maxSegments, TypeReference<EntityType> type) {
		super(resource, maxSegments);
		entityType = type;
	}

	/**
	 * Override this method for operations which retrieve an object from the server.
	 * 
	 * @param request servlet request
	 * @param pathSegments resource-specific path elements and query parameters
	 * 
	 * @return Object to be converted to JSON, or null if there is no content
	 * 
	 * @throws SftServletException application error
	 */
	Object executeGet(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		// Unchecked, so a missing override reaches the container instead of becoming an
		// SftServletException.
		throw new UnsupportedOperationException("SFTServlet.executeGet: executeGet method not implemented");
	}

	@Override
	protected void executeGet(HttpServletRequest request, String[] pathSegments, HttpServletResponse response) throws IOException, SftServletException {
		writeResponse(executeGet(request, pathSegments), request.getLocale(), response);
	}

	/**
	 * Override this method for operations which use JSON objects that are both POSTed by the client and returned by the server.
	 * 
	 * @param request servlet request
	 * @param pathSegments resource-specific path elements and query parameters
	 * @param entity JSON object sent in the request, converted to a Java Object
	 * 
	 * @return Object to be converted to JSON, or null if there is no content
	 * 
	 * @throws SftServletException application error
	 */
	Object executePost(HttpServletRequest request, String[] pathSegments, EntityType entity) throws SftServletException, UnsupportedOperationException {
		throw new UnsupportedOperationException("SFTServlet.executePost: executePost method not implemented");
	}

	@Override
	protected void executePost(HttpServletRequest request, String[] pathSegments, HttpServletResponse response)
			throws IOException, SftServletException {
		try {
			if(entityType != null) {
				Locale locale = request.getLocale();
				// The body is parsed with the request locale's mapper before the subclass runs;
				// parse errors become 400.
				writeResponse(executePost(request, pathSegments, getMapper(locale).readValue(request.getInputStream(), entityType)), locale, response);
		} else {
				super.executePost(request, pathSegments, response);
		}
		} catch(QueryException2.QueryExceptionCause m) {
			throw new SftServletException("SFTServlet.executePost", 400, 
					m, ServerResource.servletQuery, m.getException().getArguments());
		} catch (JsonProcessingException ex) {
			// Always throws, so the method does not fall through.
			rethrowJsonError("SFTException.executePost", ex);
		} catch (UnknownHostException e) {
			throw new SftServletException("SFTServlet.executePost", 400, 
					ServerResource.servletIllegalAddress, e.getLocalizedMessage());
		}
	}

	/**
	 * Override this method for operations which use JSON objects that are both PUT by the client and returned by the server.
	 * 
	 * @param request servlet request
	 * @param pathSegments resource-specific path elements and query parameters
	 * @param entity JSON object sent in the request, converted to a Java Object
	 * 
	 * @return Object to be converted to JSON, or null if there is no content
	 * 
	 * @throws SftServletException application error
	 */
	Object executePut(HttpServletRequest request, String[] pathSegments, EntityType entity) throws SftServletException, UnsupportedOperationException {
		throw new UnsupportedOperationException("SFTServlet.executePut: executePut method not implemented");
	}

	@Override
	protected void executePut(HttpServletRequest request, String[] pathSegments, HttpServletResponse response)
			throws IOException, SftServletException {
		try {
			if(entityType != null) {
				Locale locale = request.getLocale();
				writeResponse(executePut(request, pathSegments, getMapper(locale).readValue(request.getInputStream(), entityType)), locale, response);
		} else {
				super.executePut(request, pathSegments, response);
		}
		} catch(QueryException2.QueryExceptionCause m) {
			throw new SftServletException("SFTServlet.executePut", 400, 
					m, ServerResource.servletQuery, m.getException().getArguments());
		} catch (JsonProcessingException ex) {
			rethrowJsonError("SFTException.executePut", ex);
		} catch (UnknownHostException e) {
			throw new SftServletException("SFTServlet.executePut", 400, 
					ServerResource.servletIllegalAddress, e.getLocalizedMessage());
		}
	}

	/**
	 * Override this method for operations which delete an object on the server.  
	 * 
	 * @param request servlet request
	 * @param pathSegments resource-specific path elements and query parameters
	 * 
	 * @return Object to be converted to JSON, or null if there is no content
	 * 
	 * @throws SftServletException application error
	 */
	Object executeDelete(HttpServletRequest request, String[] pathSegments) throws SftServletException {
		throw new UnsupportedOperationException("SFTServlet.executeDelete: executeDelete method not implemented");
	}

	@Override
	protected void executeDelete(HttpServletRequest request, String[] pathSegments, HttpServletResponse response) throws IOException, SftServletException {
		writeResponse(executeDelete(request, pathSegments), request.getLocale(), response);
	}

	/*
	 * Helper methods
	 */
	protected static void writeResponse(Object result, Locale locale, HttpServletResponse response) throws IOException {
		if(result != null) {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(JsonServlet.JSON_CONTENT_TYPE);
			response.setHeader("Cache-Control", CACHE_CONTROL_HEADER);
			response.setHeader("Expires", EXPIRES_HEADER);
			// Closing the stream commits the response.
			try (ServletOutputStream responseStream = response.getOutputStream()) {
				getWriter(locale).writeValue(responseStream, result);
				responseStream.println();
			} catch (JsonProcessingException e) {
				Debugger.reportInternalError("SFTServlet.writeResponse", e);
			}
		} else {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
	}
	protected static void rethrowJsonError(String module, JsonProcessingException ex) throws SftServletException {
		// The cause is preferred because it usually holds the specific parse problem; otherwise
		// the exception itself is used.
		Throwable throwable = ex.getCause();
		if(throwable == null) {
			throwable = ex;
		}
		throw new SftServletException(module, 400, 
				ServerResource.servletJsonParse, throwable.getLocalizedMessage());
	}


}
