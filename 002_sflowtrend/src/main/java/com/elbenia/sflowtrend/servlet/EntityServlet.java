package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.query.parser.QueryValidation;
import com.elbenia.sflowtrend.prefs.SFTException;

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
 * Abstract base class for generic REST servlets. The type reference can be null, in which
 * case POST and PUT requests are handled by the parent class.
 */
public abstract class EntityServlet<EntityType> extends BaseServlet {
    private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
    /**
     * Mappers are built once per locale and shared by all servlet instances; the synchronized map
     * keeps concurrent requests from corrupting the table.
     */
    private static final Map<Locale, ObjectMapper> mapperCache = Collections.synchronizedMap(new HashMap<>());
    private static final Map<Locale, ObjectWriter> writerCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Read once when the class loads, so a changed server setting only applies to responses after
     * a restart.
     */
    private static final String cacheControl = ServerConfig.serverWebserverCacheControlServlet.getValue();
    private static final String expires = ServerConfig.serverWebserverCacheControlServletExpires.getValue();
    /**
     * When null, POST and PUT skip JSON binding and go to the parent class handlers.
     */
    private TypeReference<EntityType> typeReference;

    protected EntityServlet(int minPathElts, TypeReference<EntityType> typeReference) {
        super(minPathElts);
        this.typeReference = typeReference;
    }

    /**
     * Two threads missing the cache at once may each build a mapper; the last put wins and both
     * results are usable, so no lock spans the check and the insert.
     */
    public static ObjectMapper getMapper(Locale locale) {
        ObjectMapper mapper = mapperCache.get(locale);
        if (mapper == null) {
            mapper = SFlowTrend.createObjectMapper(locale, true);
            mapperCache.put(locale, mapper);
        }
        return mapper;
    }

    /**
     * Writers come from the per-locale mapper, so a locale always serializes with the same
     * settings it parses with.
     */
    private static ObjectWriter getWriter(Locale locale) {
        ObjectWriter writer = writerCache.get(locale);
        if (writer == null) {
            writer = getMapper(locale).writer();
            writerCache.put(locale, writer);
        }
        return writer;
    }

    /**
     * Get method
     *
     * @param pathElts path elements after servlet mount point
     * @param request  full servlet request
     * @return entity object or null if status code 204 should be returned
     * @throws SFTServletException in case of error
     */
    Object executeGet(HttpServletRequest request, String[] pathElts) throws SFTServletException {
        // Subclasses that answer GET override this; the default surfaces as an unchecked exception
        // rather than a status code.
        throw new UnsupportedOperationException("SFTServlet.executeGet: executeGet method not implemented");
    }

    @Override
    protected void executeGet(HttpServletRequest request, String[] pathElts, HttpServletResponse response) throws IOException, SFTServletException {
        writeResponse(executeGet(request, pathElts), resolveLocale(request), response);
    }

    /**
     * Post method
     *
     * @param pathElts path elements after servlet mount point
     * @param request  full servlet request
     * @param entity   entity object received in request
     * @return entity object or null if status code 204 should be returned
     * @throws SFTServletException in case of error
     */
    Object executePost(HttpServletRequest request, String[] pathElts, EntityType entity) throws SFTServletException, UnsupportedOperationException {
        throw new UnsupportedOperationException("SFTServlet.executePost: executePost method not implemented");
    }

    @Override
    protected void executePost(HttpServletRequest request, String[] pathElts, HttpServletResponse response) throws IOException, SFTServletException {
        try {
            // The body is parsed with the mapper for the request locale, so locale-dependent
            // parsing matches the locale of the reply.
            if (typeReference != null) {
                Locale locale = resolveLocale(request);
                writeResponse(executePost(request, pathElts, getMapper(locale).readValue(request.getInputStream(), typeReference)), locale, response);
            } else {
                super.executePost(request, pathElts, response);
            }
        } catch (QueryValidation.QueryException e) {
            // Query errors report the offending query text with status 400.
            throw new SFTServletException("SFTServlet.executePost", HttpServletResponse.SC_BAD_REQUEST, e, ServerResource.servletQuery, e.getQuery().getText());
        } catch (JsonProcessingException e) {
            // Parse failures and application errors wrapped by the parser both end as status 400
            // through handleJsonError.
            handleJsonError("SFTServlet.executePost", e);
        } catch (UnknownHostException e) {
            // An address that cannot be resolved is treated as bad client input, status 400, not
            // as a server fault.
            throw new SFTServletException("SFTServlet.executePost", HttpServletResponse.SC_BAD_REQUEST,
                    ServerResource.servletIllegalAddress, e.getLocalizedMessage());
        }
    }

    /**
     * Put method
     *
     * @param pathElts path elements after servlet mount point
     * @param request  full servlet request
     * @param entity   entity object received in request
     * @return entity object or null if status code 204 should be returned
     * @throws SFTServletException in case of error
     */
    Object executePut(HttpServletRequest request, String[] pathElts, EntityType entity) throws SFTServletException, UnsupportedOperationException {
        throw new UnsupportedOperationException("SFTServlet.executePut: executePut method not implemented");
    }

    @Override
    protected void executePut(HttpServletRequest request, String[] pathElts, HttpServletResponse response) throws IOException, SFTServletException {
        try {
            // Same flow as POST: bind the body when a type is set, otherwise defer to the parent
            // class.
            if (typeReference != null) {
                Locale locale = resolveLocale(request);
                writeResponse(executePut(request, pathElts, getMapper(locale).readValue(request.getInputStream(), typeReference)), locale, response);
            } else {
                super.executePut(request, pathElts, response);
            }
        } catch (QueryValidation.QueryException e) {
            throw new SFTServletException("SFTServlet.executePut", HttpServletResponse.SC_BAD_REQUEST, e, ServerResource.servletQuery, e.getQuery().getText());
        } catch (JsonProcessingException e) {
            handleJsonError("SFTException.executePut", e);
        } catch (UnknownHostException e) {
            throw new SFTServletException("SFTServlet.executePut", HttpServletResponse.SC_BAD_REQUEST,
                    ServerResource.servletIllegalAddress, e.getLocalizedMessage());
        }
    }

    /**
     * Delete method
     *
     * @param pathElts path elements after servlet mount point
     * @param request  full servlet request
     * @return entity object or null if status code 204 should be returned
     * @throws SFTServletException in case of error
     */
    Object executeDelete(HttpServletRequest request, String[] pathElts) throws SFTServletException {
        throw new UnsupportedOperationException("SFTServlet.executeDelete: executeDelete method not implemented");
    }

    @Override
    protected void executeDelete(HttpServletRequest request, String[] pathElts, HttpServletResponse response) throws IOException, SFTServletException {
        writeResponse(executeDelete(request, pathElts), resolveLocale(request), response);
    }

    /**
     * A null entity means status 204 with no body and no content type or cache headers; otherwise
     * status 200 with a JSON body.
     */
    protected static void writeResponse(Object entity, Locale locale, HttpServletResponse response) throws IOException {
        if (entity != null) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(JSON_CONTENT_TYPE);
            // Headers must be set before the output stream is written, or they may be lost once
            // the response is committed.
            response.setHeader("Cache-Control", cacheControl);
            response.setHeader("Expires", expires);
            try (ServletOutputStream os = response.getOutputStream()) {
                getWriter(locale).writeValue(os, entity);
                // A trailing newline follows the JSON document.
                os.println();
            } catch (JsonProcessingException e1) {
                // Serialization errors are only reported internally; status 200 and headers are
                // already set, so the client may receive a truncated body.
                Debugger.reportInternalError("SFTServlet.writeResponse", e1);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Determine correct status code and message for JSON error
     *
     * @param where    where error occurred
     * @param jsonExc received exception
     * @throws SFTServletException generated servlet exception to throw
     */
    public static void handleJsonError(String where, JsonProcessingException jsonExc) throws SFTServletException {
        // The parser wraps exceptions thrown while building entities, so the cause decides which
        // message is sent.
        Throwable t = jsonExc.getCause();
        // deliver application exception with status code 400
        if (t instanceof SFTException) {
            throw new SFTServletException(where, HttpServletResponse.SC_BAD_REQUEST, (SFTException) t);
        }
        // exception thrown by JSON parser
        if (t == null)
            t = jsonExc;
        throw new SFTServletException(where, HttpServletResponse.SC_BAD_REQUEST,
                ServerResource.servletJsonParse, t.getLocalizedMessage());
    }
}
