/*
 * Stores and serves a fixed set of per-user files. The single path segment names the file and must
 * be a key of contentTypes. GET sets cache headers from ServerConfig and writes the file through
 * LocalServer.writeUserFile. PUT passes the request body reader to readUserFile. The user comes
 * from AuthenticationFilter.getUsername, or a shared anonymous name when none is known. Any other
 * file name or path length gives 404.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.web.MimeType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST service for handling user files
 *
 */
public class UserFileServlet extends BaseServlet {
    private static final String ANONYMOUS_USER = "anonymous.user";

    /**
     * This map is also the list of accepted file names, so a name missing from it is never passed
     * to the file service.
     */
    private static final Map<String, MimeType> contentTypes;
    static {
        contentTypes = new HashMap<String, MimeType>();
        contentTypes.put("preferences", MimeType.applicationJson);
        contentTypes.put("state", MimeType.applicationJson);
        contentTypes.put("user.css", MimeType.textCss);
    }
    /**
     * Read once when the class loads, so later configuration changes do not reach these headers.
     */
    private final static String CACHE_CONTROL = ServerConfig.serverWebserverCacheControlServlet.getString();

    private final static String EXPIRES = ServerConfig.serverWebserverCacheControlServletExpires.getString();

    private LocalServer fileService;

    public UserFileServlet(LocalServer fileService) {
        super(1);
        this.fileService = fileService;
    }

    @Override
    void executeGet(HttpServletRequest request, String[] pathInfo, HttpServletResponse response) throws IOException, SFTServletException {
        if(pathInfo.length == 1) {
            String username = AuthenticationFilter.getUsername(request);
            if(username == null) {
                username = ANONYMOUS_USER;
            }

            String filename = pathInfo[0];

            MimeType mimeType = contentTypes.get(filename);

            if(mimeType != null) {
                // Status, headers and content type are set before getWriter is called. Once
                // writing commits the response, later header changes have no effect.
                response.setStatus(HttpServletResponse.SC_OK);
                response.setHeader("Cache-Control", CACHE_CONTROL);
                response.setHeader("Expires", EXPIRES);
                response.setContentType(mimeType.getContentType());
                fileService.writeUserFile(username, filename, mimeType, response.getWriter());
                return;
            }
        }
        throw new SFTServletException("UserFileServlet.executeGet",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }

    @Override
    void executePut(HttpServletRequest request, String[] pathInfo, HttpServletResponse response) throws IOException, SFTServletException {
        // Takes the same path rules and anonymous fallback as GET, so a file written here can be
        // read back under the same user and name.
        if (pathInfo.length == 1) {
            String username = AuthenticationFilter.getUsername(request);
            if(username == null) {
                username = ANONYMOUS_USER;
            }

            String filename = pathInfo[0];

            MimeType mimeType = contentTypes.get(filename);

            if(mimeType != null) {
                // 204 is set before the body is read. An IOException from readUserFile propagates
                // out of this method.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                fileService.readUserFile(username, filename, request.getReader());
                return;
            }
        }
        throw new SFTServletException("UserFileServlet.executePost",HttpServletResponse.SC_NOT_FOUND, ServerResource.servletResourceNotFound, getRequestUrl(request));
    }

}
