/*
 * Bridges the Jetty handling in SftServletHandler to JSON. Each HTTP method override resolves the
 * request locale, reads the body into EntityType for POST and PUT, calls the matching executeX
 * hook a subclass overrides, and writes the hook's result. Mappers are built per locale by
 * SFlowTrend.createObjectMapper and kept in a static map shared by every servlet. Hooks left
 * unoverridden throw UnsupportedOperationException. Reading and writing failures become an
 * HttpException with status 400 or 500.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.query2.QueryParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Handler that converts between Java objects and JSON: a POSTed or PUT body is read as EntityType
 * and the object returned by an executeX hook is written as the JSON response (null gives 204).
 */
public abstract class AbstractServlet<EntityType> extends SftServletHandler {

    /** One mapper per locale; the last put wins if two threads build one at once. */
    private static final Map<Locale, ObjectMapper> mapperCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Read once when the class is initialised; every JSON response carries these two values.
     */
    private static final String CACHE_CONTROL_HEADER = Configuration2.serverWebserverCacheControlServlet.getString();
    private static final String EXPIRES_HEADER = Configuration2.serverWebserverCacheControlServletExpires.getString();

    /**
     * Null turns off body reading; see the constructor.
     */
    private TypeReference<EntityType> entityType;

    /**
     * With a null type the POST and PUT hooks get a null entity and the body is not read.
     */
    protected AbstractServlet(int pathDepth, TypeReference<EntityType> type) {
        super(pathDepth);
        entityType = type;
    }

    public static ObjectMapper getMapper(Locale locale) {
        // Entries are never removed, so the map gains one mapper for each distinct locale seen.
        ObjectMapper result = mapperCache.get(locale);
        if(result == null) {
            result = SFlowTrend.createObjectMapper(locale, true, false);
            mapperCache.put(locale, result);
        }
        return result;
    }

    public static void logError(String method, Exception ex) {
        Debugger.logException(method, ex);
    }

    /**
     * Default hooks: a subclass overrides only the methods it serves.
     */
    Object executeGet(Request request, String[] pathElements) throws HttpException {
        throw new UnsupportedOperationException("AbstractServlet.executeGet: executeGet method not implemented");
    }

    Object executePost(Request request, String[] pathElements, EntityType entity) throws HttpException {
        throw new UnsupportedOperationException("AbstractServlet.executePost: executePost method not implemented");
    }

    Object executePut(Request request, String[] pathElements, EntityType entity) throws HttpException {
        throw new UnsupportedOperationException("AbstractServlet.executePut: executePut method not implemented");
    }

    Object executeDelete(Request request, String[] pathElements) throws HttpException {
        throw new UnsupportedOperationException("AbstractServlet.executeDelete: executeDelete method not implemented");
    }

    @Override
    void executeGet(Request request, String[] pathElements, Response response) throws IOException, HttpException {
        // The locale comes from the request and is used to serialise the hook's result.
        writeEntity(executeGet(request, pathElements), getLocale(request), response);
    }

    @Override
    void executePost(Request request, String[] pathElements, Response response) throws IOException, HttpException {
        Locale locale = getLocale(request);
        // The body is parsed before the hook runs, so a malformed body answers 400 without calling
        // executePost.
        writeEntity(executePost(request, pathElements, entityType != null ? readEntity(request, locale, entityType) : null),
                locale, response);
    }

    @Override
    void executePut(Request request, String[] pathElements, Response response) throws IOException, HttpException {
        Locale locale = getLocale(request);
        // Same order as POST: parse first, so a bad body never reaches executePut.
        writeEntity(executePut(request, pathElements, entityType != null ? readEntity(request, locale, entityType) : null),
                locale, response);
    }

    @Override
    void executeDelete(Request request, String[] pathElements, Response response) throws IOException, HttpException {
        writeEntity(executeDelete(request, pathElements), getLocale(request), response);
    }

    /**
     * Parse errors become 400, with the parser's cause as the message where there is one.
     */
    public static <T> T readEntity(Request request, Locale locale, TypeReference<T> type) throws HttpException {
        try {
            // A ParseFailure raised while binding already carries its own message owner, which
            // becomes the 400 message unchanged.
            return getMapper(locale).readValue(getReader(request), type);
        } catch(QueryParseException.ParseFailure failure) {
            throw new HttpException("AbstractServlet.readEntity", HttpStatus.BAD_REQUEST_400, failure.getOwner());
        } catch(JacksonException ex) {
            // The cause, where there is one, holds the underlying parser message, which is more
            // specific than the wrapper's.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            throw new HttpException("AbstractServlet.readEntity", HttpStatus.BAD_REQUEST_400,
                    ServerResource.servletJsonParse, cause.getLocalizedMessage());
        }
    }

    /**
     * Writes the object as JSON with status 200, or sets 204 for null. The body is made whole
     * before the status is sent, so a failure to write it answers 500 with its message.
     */
    public static void writeEntity(Object result, Locale locale, Response response) throws IOException, HttpException {
        if(result != null) {
            byte[] body;
            try {
                // Serialising to a byte array first means a failure leaves the response untouched,
                // so a 500 can still be set.
                body = getMapper(locale).writeValueAsBytes(result);
            } catch(JacksonException ex) {
                Debugger.reportInternalError("AbstractServlet.writeEntity", ex);
                throw new HttpException("AbstractServlet.writeEntity", HttpStatus.INTERNAL_SERVER_ERROR_500,
                        ServerResource.queryErrorUnexpected, ex.getLocalizedMessage());
            }
            response.setStatus(HttpStatus.OK_200);
            HttpFields.Mutable headers = response.getHeaders();
            headers.put(HttpHeader.CONTENT_TYPE, MimeType.applicationJson.getMimeType());
            // Every JSON response gets the configured caching headers, read once at class
            // initialisation.
            headers.put(HttpHeader.CACHE_CONTROL, CACHE_CONTROL_HEADER);
            headers.put(HttpHeader.EXPIRES, EXPIRES_HEADER);
            // Closing the stream completes the response body; a newline follows the JSON.
            try(OutputStream os = Content.Sink.asOutputStream(response)) {
                os.write(body);
                os.write('\n');
            }
        } else {
            // A null result sets only the status, with no headers or body.
            response.setStatus(HttpStatus.NO_CONTENT_204);
        }
    }
}
