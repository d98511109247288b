/*
 * Serves the web client page and chooses the template by a client version. The version comes from
 * the clientVersion query parameter, or else from a cookie of the same name, or else from the
 * configured default. Every response sets that cookie to the version finally used. When the
 * version came from the query, the reply is a redirect to the same URL without that parameter, so
 * the next load finds the version through the cookie and renders the page.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.Configuration2;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ClientSourceServlet extends AbstractTemplateServlet
{   
    private static final Logger LOGGER3
            = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");

    private static final String CLIENT_VERSION_PARAM = "clientVersion";

    /**
     * The maximum client version cookie age in seconds
     */
    private static final int COOKIE_MAX_AGE
            = Configuration2.serverWebserverClientVersionCookieLifetime.getInt();

    /**
     * Matches the parameter with an optional leading &, so in a=1&clientVersion=beta&b=2 it
     * removes &clientVersion=beta and leaves a=1&b=2.
     */
    private static final Pattern CLIENT_VERSION_PATTERN
            = Pattern.compile("(&?" + CLIENT_VERSION_PARAM + "=\\w+)");
    
    /**
     * Maps each version name to the template file name passed to renderTemplate.
     */
    private Map<String, String> versions;
    
    private String defaultVersion;
    
    public ClientSourceServlet(Map<String, String> versions, String defaultVersion)
    {
        this.versions = versions;
        this.defaultVersion = defaultVersion;
    }
    
    /* SftServletHandler method overrides */
    
    @Override
    boolean doGet(Request request, Response response, Callback callback)
            throws IOException
    {
        // This overrides the base doGet, so neither the path depth check nor executeGet runs, and
        // any path that reaches this handler gets the page.
        boolean versionRequested = false;

        String clientVersion
                = Request.extractQueryParameters(request).getValue(CLIENT_VERSION_PARAM);

        if (clientVersion != null)
        {
            /* Explicitly requested version type */

            versionRequested = true;
        }
        else
        {
            /*
             * Determine whether a client version cookie has been set
             */

            Optional<HttpCookie> testCookie = Request.getCookies(request).stream()
                    .filter(h -> h.getName().equals(CLIENT_VERSION_PARAM)).findAny();
            
            if (testCookie.isPresent())
            {
                clientVersion = testCookie.get().getValue();
            }
        }    
        
        if (clientVersion == null)
        {
            /*
             * No cookie set and no explicit version requested
             */

            clientVersion = defaultVersion;
        }

        // An unknown version from the query or the cookie falls back to the default with a
        // warning, and the cookie set below then stores the default instead of the unknown value.
        String template = versions.get(clientVersion);

        if (template == null)
        {
            LOGGER3.log(Level.WARNING, "ClientSourceServlet.doGet: unknown client version {0}",
                    clientVersion);

            clientVersion = defaultVersion;
            
            template = versions.get(clientVersion);
        }

        // Path / sends the cookie with requests for every path on the server, and httpOnly keeps
        // page scripts from reading it.
        Response.addCookie(response,
                HttpCookie.build(CLIENT_VERSION_PARAM, clientVersion)
                        .maxAge(COOKIE_MAX_AGE).httpOnly(true)
                        .path("/").build());

        if (versionRequested)
        {
            HttpURI uri = request.getHttpURI();

            /*
             * The request includes an explicit version type, which should not be 
             * present in the URL when a client is referenced again via cookie.
             * Redirect to remove the (explicit) client version magic keyword
             */

            String query = CLIENT_VERSION_PATTERN.matcher(uri.getQuery()).replaceAll("");

            // Removing a parameter that came first leaves a leading &, so clientVersion=beta&b=2
            // becomes &b=2 and then b=2; if it was the only parameter the result is blank and the
            // redirect URL gets no query.
            if (query.startsWith("&"))
            {
                query = query.substring(1);
            }

            // sendRedirect is given the callback and completes it itself, so it is not completed
            // again here.
            Response.sendRedirect(request, response, callback,
                                    HttpURI.build().uri(uri)
                                            .query(query.isBlank() ? null : query)
                                                    .toString());
        }
        else
        {
            renderTemplate(request, response, template);
            
            // renderTemplate has finished writing by the time it returns, so completing the
            // callback afterwards ends the response.
            callback.succeeded();
        }
        
        return true;
    }
    
}
