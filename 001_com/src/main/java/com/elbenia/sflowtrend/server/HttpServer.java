/*
 * Builds and starts the embedded Jetty web server: API routes under /sflowtrend, an optional
 * WebSocket endpoint, static pages at the root, an HTTP connector and, when a key store loads, an
 * HTTPS connector. The constructor nests a PathMappingsHandler inside a session handler inside the
 * /sflowtrend context. It places that context beside the root static context and wraps both in
 * optional HTTPS-redirect and compression layers. Most API routes pass through SessionHandler2
 * before reaching their servlet. The server is started before any connector is added; each
 * connector is then started on its own, and one that fails is removed while the rest keep serving.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.http.ErrorHandler;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.api.model.ApiOperation.ApiPath;
import com.elbenia.sflowtrend.server.servlet.PingServlet;
import com.elbenia.sflowtrend.server.servlet.QueryServlet;
import com.elbenia.sflowtrend.server.servlet.ConnectServlet;
import com.elbenia.sflowtrend.server.servlet.SendingAgentsServlet;
import com.elbenia.sflowtrend.e.servlet.SessionHandler2;
import com.elbenia.sflowtrend.server.servlet.GlobalsJsServlet;
import com.elbenia.sflowtrend.e.servlet.UserServlet;
import com.elbenia.sflowtrend.e.servlet.DefinitionsServlet;
import com.elbenia.sflowtrend.e.servlet.HostInfoServlet;
import com.elbenia.sflowtrend.e.servlet.ReportDataServlet;
import com.elbenia.sflowtrend.e.servlet.AgentsServlet;
import com.elbenia.sflowtrend.e.servlet.MethodSwitchServletHandler;
import com.elbenia.sflowtrend.e.servlet.EventActionServlet;
import com.elbenia.sflowtrend.e.servlet.ReportServlet;
import com.elbenia.sflowtrend.e.servlet.ClientSourceServlet;
import com.elbenia.sflowtrend.e.servlet.ThresholdServlet;
import com.elbenia.sflowtrend.e.servlet.IfTableServlet;
import com.elbenia.sflowtrend.e.servlet.ReportScheduleServlet;
import com.elbenia.sflowtrend.e.servlet.PasswordServlet;
import com.elbenia.sflowtrend.server.servlet.LicenseServlet;
import com.elbenia.sflowtrend.server.servlet.NotificationsServlet;
import com.elbenia.sflowtrend.e.servlet.ReportResultServlet;
import com.elbenia.sflowtrend.e.servlet.InfoServlet;
import com.elbenia.sflowtrend.server.servlet.ServerOptionsServlet;
import com.elbenia.sflowtrend.e.servlet.ServerUpdateServlet;
import com.elbenia.sflowtrend.e.servlet.TestEmailConfigServlet;
import com.elbenia.sflowtrend.e.servlet.StatusServlet;
import com.elbenia.sflowtrend.e.servlet.CustomisedDataServlet;
import com.elbenia.sflowtrend.e.servlet.UserFileServlet;
import com.elbenia.sflowtrend.server.servlet.StaticFallbackHandler;
import com.elbenia.sflowtrend.server.auth.UserManager;
import com.elbenia.sflowtrend.jpow.JPoWletRouter;
import com.elbenia.sflowtrend.jpow.RequestContext;
import com.elbenia.sflowtrend.server.jpow.WebSocketConnectHandler;
import com.elbenia.sflowtrend.server.jpow.WebSocketPingHandler;
import com.elbenia.sflowtrend.support.FileUtil;
import com.elbenia.sflowtrend.support.KeyStoreUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jetty.compression.server.CompressionHandler;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.session.SessionHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public class HttpServer {

    /**
     * Used as the request thread pool's name, which Jetty puts into its worker thread names.
     */
    private static final String httpServerName = "httpserver";
    private static final String contextPath = "/sflowtrend";
    private static final String sflowtrendPage = "sflowtrend.html";
    private static final String indexPage = "index.html";
    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.server");
    private static final String defaultKeyStorePath = "/resources/defaultSSLKeyStore";

    /**
     * RequestLogWriter replaces yyyy_mm_dd with the current date and opens a new file when the
     * date changes.
     */
    private static final String requestLogFileName = "http-request-yyyy_mm_dd.log";

    /**
     * Maps client UI version keys to their HTML pages; ClientSourceServlet receives this table
     * together with defaultVersion.
     */
    private static final Map<String, String> htmlPages;
    private static final String defaultVersion = "v1";

    static {
        htmlPages = new HashMap<>();
        htmlPages.put("v1", "sflowtrend-v1.html");
        htmlPages.put("v2","sflowtrend-v2.html");
    }

    private Server server;

    HttpServer(LocalServer localServer, UserManager userManager) {
        int port = Configuration2.serverWebserverPort.getInt();
        int httpsPort = Configuration2.serverWebserverHttpsPort.getInt();

        int outputBufferSize = Configuration2.serverWebserverOutputBufferSize.getInt();
        int maxRequestHeaderSize = Configuration2.serverWebserverMaxRequestHeaderSize.getInt();
        int maxResponseHeaderSize = Configuration2.serverWebserverMaxResponseHeaderSize.getInt();
        long idleTimeout = Configuration2.serverWebserverTimeout.getLong();

        boolean localOnly = Configuration2.serverWebserverLocalOnly.getBoolean();
        boolean httpLocalOnly = Configuration2.serverWebserverHttpLocalOnly.getBoolean();
        boolean forceHttps = Configuration2.serverWebserverForceHttps.getBoolean();
        // A negative max age makes SecureRequestCustomizer send no Strict-Transport-Security
        // header, so HSTS is announced only when HTTPS is forced.
        int hstsMaxAge = forceHttps ? Configuration2.serverWebserverHSTSMaxAge.getInt() : -1;

        QueuedThreadPool tp = new QueuedThreadPool();
        tp.setName(httpServerName);
        server = new Server(tp);

        PathMappingsHandler mappings = new PathMappingsHandler(false);
        // HttpOnly keeps the session cookie out of reach of page scripts.
        SessionHandler sessionHander = new SessionHandler();
        sessionHander.setHttpOnly(true);
        sessionHander.setHandler(mappings);
        // Requests under /sflowtrend pass context, then session handler, then path mappings. With
        // the session handler outside the mappings, every route, including the WebSocket upgrade,
        // can read the session.
        ContextHandler context = new ContextHandler(sessionHander, contextPath);

        addMimeTypes(context.getMimeTypes());
        // The class-path /client folder becomes the base resource of the /sflowtrend context.
        context.setBaseResource(ResourceFactory.lifecycle()
                .newClassLoaderResource("/client"));

        // Routes must be registered on the mappings before the server starts; the WebSocket route
        // below is added to the same mappings.
        registerHandlers(localServer, userManager, context.getContextPath(), mappings);

        if(Configuration2.serverWebserverWebSocketEnable.getBoolean()) {
            // WebSocket messages are dispatched to handlers registered with the router
            final JPoWletRouter router = new JPoWletRouter();
            registerWebSocketHandlers(router, localServer);
            WebSocketUpgradeHandler webSocketHandler =
                    WebSocketUpgradeHandler.from(server, context, container -> {
                        // 64 KiB by default. The setting overrides it unless it is the literal
                        // "_default"; a value that is not an integer is logged and 65536 stays in
                        // place.
                        long maxMessageSize = 65536;
                        String maxMessageSizeString = Configuration2.serverWebserverWebSocketMaxTextMessageSize.getString();
                        if(!maxMessageSizeString.equals("_default")) {
                            try {
                                maxMessageSize = Integer.parseInt(maxMessageSizeString);
                            } catch(NumberFormatException ex) {
                                log.warning(() -> "HttpServer.HttpServer: illegal value for maxTextMessageSize: "
                                        + maxMessageSizeString);
                            }
                        }
                        container.setMaxTextMessageSize(maxMessageSize);
                        // Idle timeout is given in milliseconds, separately from the HTTP
                        // connectors' idleTimeout.
                        container.setIdleTimeout(Duration.ofMillis(Configuration2.serverWebserverWebSocketIdleTimeout.getLong()));
                        // Each upgraded connection gets its own RequestContext, bound to the
                        // caller's existing session (none is created) and to the one router shared
                        // by all connections.
                        container.addMapping("/", (request, response, callback) -> {
                            // Create the endpoint for this connection.
                            return new RequestContext(request.getSession(false), router);
                        });
                    });
            ContextHandler webSocketContext = new ContextHandler(webSocketHandler, "/");
            // Routing through mapHandler puts the upgrade behind SessionHandler2 like every other
            // API route.
            mapHandler(userManager, mappings, ApiPath.webSocket, webSocketContext);
        }

        ContextHandlerCollection handlers = new ContextHandlerCollection();
        handlers.addHandler(context);
        // Context for every path outside /sflowtrend, served from the static document root built
        // by createStaticHandler.
        handlers.addHandler(new ContextHandler(createStaticHandler(), "/"));
        Handler topLevelHandler = handlers;
        if(forceHttps)
            topLevelHandler = new SecuredRedirectHandler(topLevelHandler);
        if(Configuration2.serverWebserverCompression.getBoolean())
            topLevelHandler = new CompressionHandler(topLevelHandler);
        server.setErrorHandler(new ErrorHandler());
        server.setHandler(topLevelHandler);
        int requestLogDays = Configuration2.serverWebserverRequestLogDays.getInt();
        // Zero or a negative number of days leaves request logging off.
        if(requestLogDays > 0)
            server.setRequestLog(createRequestLog(requestLogDays));
        try {
            // A start failure is only logged; construction goes on to add the connectors anyway.
            server.start();
        } catch(Exception ex) {
            log.severe(() -> "HttpServer.HttpServer: could not start web server: "
                    + ex.getLocalizedMessage());
        }


        // Configure the HTTP port
        HttpConfiguration httpConfig = new HttpConfiguration();
        // The secure port is both the redirect target for SecuredRedirectHandler and a setting the
        // HTTPS configuration copies.
        httpConfig.setSecurePort(httpsPort);
        httpConfig.setOutputBufferSize(outputBufferSize);
        httpConfig.setRequestHeaderSize(maxRequestHeaderSize);
        httpConfig.setResponseHeaderSize(maxResponseHeaderSize);
        // Keeps the Jetty version out of the Server response header.
        httpConfig.setSendServerVersion(false);
        ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        httpConnector.setPort(port);
        httpConnector.setIdleTimeout(idleTimeout);
        // Either flag binds HTTP to loopback only; httpLocalOnly on its own leaves HTTPS on all
        // interfaces.
        if(localOnly || httpLocalOnly)
            httpConnector.setHost("127.0.0.1");
        server.addConnector(httpConnector);
        try {
            httpConnector.start();
            log.info(() -> "HttpServer.HttpServer: created http server on port " + port);
        } catch(Exception ex) {
            // A connector that fails to start, for example because its port is taken, is removed
            // so the server keeps running with the others.
            server.removeConnector(httpConnector);
            log.severe("HttpServer.createHttpServer: could not start http server on port " + port + ": "
                    + ex.getLocalizedMessage());
        }


        // Configure the HTTPS port
        String storePassword = Configuration2.serverWebserverHttpsPassword.getString();
        String keyPassword = Configuration2.serverWebserverHttpsKeyPassword.getString();
        if(keyPassword.trim().isEmpty())
            keyPassword = storePassword;
        String alias = Configuration2.serverWebserverHttpsAlias.getString();
        KeyStore keyStore = loadKeyStore(storePassword);
        if(keyStore != null) {
            try {
                // A GeneralSecurityException from this check or the SSL setup below skips HTTPS
                // entirely instead of adding a connector.
                KeyStoreUtil.verifyEntry(keyStore, alias, keyPassword);
                SslContextFactory.Server ssl = new SslContextFactory.Server();
                ssl.setKeyStore(keyStore);
                ssl.setCertAlias(alias);
                ssl.setKeyManagerPassword(keyPassword);
                configureSsl(ssl);
                // Copies the HTTP settings so both ports share buffer sizes, header limits and the
                // secure port, then adds the secure customizer to the copy only.
                HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
                // The first argument is Jetty's SNI host check flag. The max age is -1 unless
                // HTTPS is forced, and subdomains are never included in HSTS.
                SecureRequestCustomizer src = new SecureRequestCustomizer(
                        Configuration2.serverWebserverHttpsEnableSNI.getBoolean(),
                        hstsMaxAge, false);
                httpsConfig.addCustomizer(src);
                // TLS is decoded first, then HTTP/1.1 is spoken over the decrypted stream.
                ServerConnector httpsConnector = new ServerConnector(server,
                        new SslConnectionFactory(ssl, "http/1.1"),
                        new HttpConnectionFactory(httpsConfig));
                httpsConnector.setPort(httpsPort);
                httpsConnector.setIdleTimeout(idleTimeout);
                // Only localOnly restricts HTTPS to loopback.
                if(localOnly)
                    httpsConnector.setHost("127.0.0.1");
                server.addConnector(httpsConnector);
                try {
                    httpsConnector.start();
                    log.info(() -> "HttpServer.HttpServer: created https server on port " + httpsPort
                            + (forceHttps ? " (HSTS enabled)" : ""));
                } catch(Exception ex) {
                    server.removeConnector(httpsConnector);
                    log.severe("HttpServer.HttpServer: could not start https server on port " + httpsPort
                            + ": " + ex.getLocalizedMessage());
                }
            } catch(GeneralSecurityException ex) {
                log.severe("HttpServer.HttpServer: could not access SSL key store: "
                        + ex.getLocalizedMessage() + ": https server disabled");
            }
        } else {
            log.warning("HttpServer.HttpServer: could not create https server - no key store available");
        }
    }

    private static void configureSsl(SslContextFactory ssl) {
        // Settings are comma-separated lists with optional spaces, e.g. "TLSv1 , TLSv1.1" splits
        // into TLSv1 and TLSv1.1.
        String split = "\\s*,\\s*";
        String removeCiphers = Configuration2.serverWebserverRemoveCiphers.getString();
        // An empty setting leaves Jetty's defaults alone. Exclusions are added to the existing
        // ones, while inclusions replace the list.
        if(!removeCiphers.isEmpty())
            ssl.addExcludeCipherSuites(removeCiphers.split(split));
        String includeCiphers = Configuration2.serverWebserverIncludeCiphers.getString();
        if(!includeCiphers.isEmpty())
            ssl.setIncludeCipherSuites(includeCiphers.split(split));
        String removeProtocols = Configuration2.serverWebserverRemoveProtocols.getString();
        if(!removeProtocols.isEmpty())
            ssl.addExcludeProtocols(removeProtocols.split(split));
        String includeProtocols = Configuration2.serverWebserverIncludeProtocols.getString();
        if(!includeProtocols.isEmpty())
            ssl.setIncludeProtocols(includeProtocols.split(split));
    }

    /**
     * Registers each type's default file extension so responses get the matching content type; the
     * static handler receives the same set.
     */
    private final static void addMimeTypes(MimeTypes.Mutable mt) {
        addMimeType(mt, MimeType.textHtml);
        addMimeType(mt, MimeType.applicationJavaScript);
        addMimeType(mt, MimeType.applicationJson);
        addMimeType(mt, MimeType.textPlain);
        addMimeType(mt, MimeType.applicationXml);
    }

    private final static void addMimeType(MimeTypes.Mutable mt, MimeType t) {
        mt.addMimeMapping(t.getDefaultExtensionName(), t.getMimeType());
    }

    private static Handler helpRedirectHandler(String contextPath) {
        RewriteHandler rh = new RewriteHandler();
        // Group 1 keeps the context path and group 2 keeps any sub-path, so "/sflowtrend" + help
        // base + "/a.html" redirects to "/sflowtrend/help-" + revision + "/a.html".
        String pattern = "(" + contextPath + ")"
                + ApiPath.help.getBasePath()
                + "(/.*)?";
        RedirectRegexRule rr = new RedirectRegexRule(pattern,
                "$1/help-" + SFlowTrend.getRevision() + "$2");
        // 302 keeps the redirect temporary, so clients don't cache a revision-specific target.
        rr.setStatusCode(302);
        rh.addRule(rr);
        return rh;
    }

    private static Handler rootRedirectHandler(String contextPath) {
        RewriteHandler rh = new RewriteHandler();
        // The regex must match the whole path, so only the bare "/sflowtrend/" is redirected to
        // the main HTML page; deeper paths are left alone.
        String pattern = "(" + contextPath + ")/";
        RedirectRegexRule rr = new RedirectRegexRule(pattern,
                "$1" + ApiPath.sFlowTrendHtml.getBasePath());
        rr.setStatusCode(302);
        rh.addRule(rr);
        return rh;
    }

    private static void registerHandlers(LocalServer localServer, UserManager userManager,
                                         String contextPath, PathMappingsHandler handlers) {

        mapHandler(userManager, handlers, ApiPath.agents, new AgentsServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.connect, new ConnectServlet(localServer, userManager));
        mapHandler(userManager, handlers, ApiPath.eventAction, new EventActionServlet(localServer));

        mapHandler(userManager, handlers, ApiPath.hostInfo, new HostInfoServlet(localServer));
        // The help route is a redirect, not a servlet, but it still passes through
        // SessionHandler2.
        mapHandler(userManager, handlers, ApiPath.help, helpRedirectHandler(contextPath));
        mapHandler(userManager, handlers, ApiPath.ifTable, new IfTableServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.license, new LicenseServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.notifications, new NotificationsServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.password, new PasswordServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.ping, new PingServlet());
        mapHandler(userManager, handlers, ApiPath.query, new QueryServlet(localServer));

        mapHandler(userManager, handlers, ApiPath.reportData,
                new ReportDataServlet(localServer, userManager));

        mapHandler(userManager, handlers, ApiPath.report, new ReportServlet(localServer));

        // The report result path is served together with the run-and-save request handlers
        Handler reportResultHandler =
                new MethodSwitchServletHandler(userManager,
                        ApiPath.reportResult.getRequestHandlers(),
                        ApiPath.reportRunSaveResult.getRequestHandlers(),
                        new ReportResultServlet(localServer));
        // Added without mapHandler, since MethodSwitchServletHandler takes the UserManager and
        // both sets of request handlers itself.
        addMapping(handlers, ApiPath.reportResult, reportResultHandler);

        mapHandler(userManager, handlers, ApiPath.reportSchedule, new ReportScheduleServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.sendingAgents, new SendingAgentsServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.serverInfo, new InfoServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.serverOptions, new ServerOptionsServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.serverUpdate, new ServerUpdateServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.subnets, new DefinitionsServlet(localServer));
        // Serves the main HTML page, choosing from htmlPages with defaultVersion.
        mapHandler(userManager, handlers, ApiPath.sFlowTrendHtml, new ClientSourceServlet(htmlPages, defaultVersion));
        mapHandler(userManager, handlers, ApiPath.globalsJs, new GlobalsJsServlet(ApiPath.globalsJs));
        mapHandler(userManager, handlers, ApiPath.testEmailConfig, new TestEmailConfigServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.tables, new StatusServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.threshold, new ThresholdServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.thresholdValues, new CustomisedDataServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.userFile, new UserFileServlet(localServer));
        mapHandler(userManager, handlers, ApiPath.user, new UserServlet(localServer));

        // if NOTHING ELSE MATCHES

        ResourceHandler fallbackResourceHandler = new ResourceHandler();
        // Fallback for paths that match no route: no directory listings, ETags for revalidation, a
        // configurable Cache-Control header, and sflowtrend.html as the welcome file.
        fallbackResourceHandler.setDirAllowed(false);
        fallbackResourceHandler.setEtags(true);
        fallbackResourceHandler.setCacheControl(
                Configuration2.serverWebserverCacheControlStatic.getString());
        fallbackResourceHandler.setWelcomeFiles(new String[]{sflowtrendPage});

        handlers.addMapping(PathSpec.from("/*"),
                new StaticFallbackHandler(
                        rootRedirectHandler(contextPath),
                        fallbackResourceHandler));
    }

    private static
    void mapHandler(UserManager userManager,
                    PathMappingsHandler mappings,
                    ApiPath apiPath,
                    Handler routeHandler) {
        // Every route added here is wrapped in SessionHandler2 together with the request handlers
        // that its ApiPath declares.
        addMapping(mappings, apiPath, new SessionHandler2(userManager,
                apiPath.getRequestHandlers(),
                routeHandler));
    }

    private static
    void addMapping(PathMappingsHandler mappings,
                    ApiPath apiPath,
                    Handler handler) {
        // The ApiPath's URI pattern is turned into a Jetty PathSpec, which decides which requests
        // reach the handler.
        mappings.addMapping(PathSpec.from(apiPath.getUriPattern()), handler);
    }

    private static void registerWebSocketHandlers(JPoWletRouter router, LocalServer localServer) {
        // Messages arriving on the WebSocket are sent to these handlers by ApiPath. Ping has both
        // this handler and an HTTP servlet.
        router.registerHandler(ApiPath.connectWebSocket, new WebSocketConnectHandler(localServer));
        router.registerHandler(ApiPath.ping, new WebSocketPingHandler());
    }

    private static KeyStore loadKeyStore(String password) {
        // The configured key store path is resolved relative to the application home directory.
        File keyStoreFile = new File(SFlowTrend.getHomeDir(),
                Configuration2.serverWebserverHttpsKeyStore.getString());
        if(keyStoreFile.canRead()) {
            try {
                // A load failure is logged and falls through to the built-in store, as does a file
                // that is missing or unreadable.
                return KeyStoreUtil.load(keyStoreFile, password);
            } catch(IOException | GeneralSecurityException ex) {
                log.warning("HttpServer.getKeyStore: could not load https key store: "
                        + ex.getLocalizedMessage());
            }
        }
        try {
            log.warning(() -> "HttpServer.getKeyStore: could not load https key store "
                    + keyStoreFile + ": using default");
            // The built-in store is opened with the same configured password; if that fails too,
            // null makes the constructor skip HTTPS.
            return KeyStoreUtil.loadFromResource(HttpServer.class,
                    defaultKeyStorePath, password);
        } catch(IOException | GeneralSecurityException ex) {
            log.warning(() -> "HttpServer.getKeyStore: could not load default https key store: "
                    + ex.getLocalizedMessage());
            return null;
        }
    }

    private static Handler createStaticHandler() {
        ResourceHandler staticHandler = new ResourceHandler();
        // Built-in pages bundled on the class path; these alone are served if the home document
        // root cannot be made.
        Resource builtinDocRoot = ResourceFactory.of(staticHandler)
                .newClassLoaderResource("/resources/serverhtml");
        Resource docRoot = builtinDocRoot;
        File homeDir = new File(SFlowTrend.getHomeDir(),
                Configuration2.serverWebserverRoot.getString());
        try {
            // Creates the configured document root under the home directory if it is missing; on
            // failure only the built-in pages are served.
            FileUtil.ensureDirectory(homeDir, "HttpServer.createStaticHandler");
            // In the combined resource, a file in the home directory takes precedence over a
            // built-in file with the same path.
            docRoot = ResourceFactory.combine(
                    ResourceFactory.of(staticHandler).newResource(homeDir.toPath()),
                    builtinDocRoot);
        } catch(IOException ex) {
            log.severe("HttpServer.createStaticHandler: could not create document root: "
                    + ex.getLocalizedMessage());
        }
        staticHandler.setDirAllowed(false);
        staticHandler.setEtags(true);
        staticHandler.setCacheControl(
                Configuration2.serverWebserverCacheControlExternStatic.getString());
        staticHandler.setWelcomeFiles(new String[]{indexPage});
        staticHandler.setBaseResource(docRoot);
        // Copies the handler's MIME types before adding ours, so the additions stay local to this
        // handler.
        MimeTypes.Mutable mt = new MimeTypes.Mutable(staticHandler.getMimeTypes());
        addMimeTypes(mt);
        staticHandler.setMimeTypes(mt);
        return staticHandler;
    }

    private static RequestLog createRequestLog(int days) {
        // Log files are written to the application's log directory.
        RequestLogWriter requestLogWriter = new RequestLogWriter(
                com.elbenia.sflowtrend.Debugger.getLogDir().getAbsolutePath()
                        + File.separatorChar + requestLogFileName);
        // Files older than the configured number of days are deleted.
        requestLogWriter.setRetainDays(days);
        requestLogWriter.setAppend(true);
        // Dates in file names and log lines use UTC, whatever the host's time zone.
        requestLogWriter.setTimeZone("UTC");
        CustomRequestLog requestLog = new CustomRequestLog(requestLogWriter,
                CustomRequestLog.EXTENDED_NCSA_FORMAT);
        return requestLog;
    }

    URL getLocalServletContext() {
        URL url = null;
        try {
            url = new URL("http", "127.0.0.1",
                    Configuration2.serverWebserverPort.getInt(), contextPath + "/");
        } catch(MalformedURLException ex) {
            Debugger.reportInternalError("HttpServer.getLocalServletContext", ex);
        }
        return url;
    }

    URL getRemoteServletContext() {
        URL url = null;
        // Null when Jetty cannot report a URI, in which case this method returns null.
        URI uri = server.getURI();
        String hostname = Configuration2.serverWebserverHostname.getString();
        if(uri != null) {
            if(hostname.equals("_default")) {
                hostname = uri.getHost();
                try {
                    // Resolves the host to its canonical name; if the lookup fails, the raw host
                    // from the server URI is kept.
                    hostname = InetAddress.getByName(hostname).getCanonicalHostName();
                } catch(UnknownHostException ex) {
                }
            }
            try {
                // Scheme and port come from the server's own URI, so they reflect the connector
                // Jetty reports.
                url = new URL(uri.getScheme(), hostname, uri.getPort(),
                        uri.getPath() + "/");
            } catch(MalformedURLException ex) {
                Debugger.reportInternalError("HttpServer.getRemoteServletContext", ex);
            }
        }
        return url;
    }
}
