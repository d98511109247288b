/*
 * Serves and stores a small fixed set of per-user files over HTTP. GET writes the named file for
 * the request's user from the LocalServer store into the response, and PUT reads the request body
 * into that store. Only names registered in contentTypes are accepted. Any other name, or a path
 * with other than one segment, raises a 404 SftServletException. The user comes from
 * AuthFilter.getUser. When that returns null, a shared anonymous name is used, so all
 * unauthenticated requests read and write the same files.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation;
import com.elbenia.sflowtrend.http.MimeType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves user-specific files on behalf of clients.
 *
 */
public class UserFileServlet extends BaseServlet {

    private static final String anonymousUser = "anonymous.user";
    /**
     * Acts as the allow-list of file names and their response types. It is filled once in the
     * static block below and only read afterwards.
     */
    private static final Map<String, MimeType> contentTypes = new HashMap<String, MimeType>();
    /**
     * Both cache header values are read once when the class is initialised and reused for every
     * GET response.
     */
    private static final String cacheControlHeader = Configuration2.serverWebserverCacheControlServlet.getValue();
    private static final String expiresHeader = Configuration2.serverWebserverCacheControlServletExpires.getValue();

    static {
        contentTypes.put("preferences", MimeType.applicationJson);
        contentTypes.put("state", MimeType.applicationJson);
        contentTypes.put("user.css", MimeType.textCss);
    }

    private LocalServer fileStore;

    public
    UserFileServlet(ApiOperation.ApiResource apiResource, LocalServer fileStore) {
        super(apiResource, 1);
        this.fileStore = fileStore;
    }

    @Override
    void executeGet(HttpServletRequest request,
                    String[] resourceId,
                    HttpServletResponse response) throws IOException, SftServletException {

        // Get the configured user or an "anonymous user" if authentication is not configured.
        String user;
        // Exactly one path segment, the file name, is required. For example, "preferences" passes,
        // while a two-segment path goes to the 404 branch.
        if (resourceId.length == 1) {
            user = AuthFilter.getUser(request);
            if (user == null) {
                user = anonymousUser;
            }
        } else {
            throw new SftServletException(
                    "UserFileServlet.executeGet",
                    404,
                    ServerResource.servletResourceNotFound,
                    fullRequestUrl(request)
            );
        }

        String filename = resourceId[0];
        MimeType resourceType = contentTypes.get(filename);
        if (resourceType != null) {
            // Status, headers and content type are set before response.getWriter is called,
            // because the writer's character encoding is taken from the content type in effect at
            // that point.
            response.setStatus(200);
            response.setHeader("Cache-Control", cacheControlHeader);
            response.setHeader("Expires", expiresHeader);
            response.setContentType(resourceType.getMimeType());
            fileStore.writeReport(user, filename, resourceType, response.getWriter());
        } else {
            throw new SftServletException(
                    "UserFileServlet.executeGet",
                    404,
                    ServerResource.servletResourceNotFound,
                    fullRequestUrl(request)
            );
        }
    }

    @Override
    void executePut(HttpServletRequest request, String[] resourceId, HttpServletResponse response)
            throws IOException, SftServletException {

        // Get the configured user or an "anonymous user" if authentication is not configured.
        String user;
        if (resourceId.length == 1) {
            user = AuthFilter.getUser(request);
            if (user == null) {
                user = anonymousUser;
            }
        } else {
            throw new SftServletException(
                    "UserFileServlet.executePost",
                    404,
                    ServerResource.servletResourceNotFound,
                    fullRequestUrl(request)
            );
        }

        String filename = resourceId[0];
        // The same allow-list guards writes, so a PUT can only store one of the three known names.
        // For example, "user.css" is accepted and "other.txt" gets a 404.
        if (contentTypes.get(filename) != null) {
            // The status is set before readReport consumes the request body through its reader. A
            // PUT returns no content, hence 204.
            response.setStatus(204);
            fileStore.readReport(user, filename, request.getReader());
        }
        else {
            throw new SftServletException(
                    "UserFileServlet.executePost",
                    404,
                    ServerResource.servletResourceNotFound,
                    fullRequestUrl(request)
            );
        }
    }
}
