/*
 * Binds each REST operation to one resource, one HTTP method and the permission needed to perform
 * it, and derives from that table, for each resource, a map from HTTP method to required
 * permission. The maps are built lazily: the first getMethodHandlers call on any resource walks
 * all operations once and registers each with its resource, which adds unprotected OPTIONS and
 * TRACE entries and a HEAD entry for each GET. Paths come from the resource name or an explicit
 * file name, and prefixed resources also match everything below them. An operation that reuses a
 * resource and method pair already taken makes that first build throw.
 */
package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.support.HttpMethod;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Enumerates all the operations on the rest API. Each operation has the
 * permission required to perform it and lists the HTTP method and resource
 * paths that enable this operation.
 */
public enum ApiOperation {
    
    agentsChanged(ApiResource.agents, HttpMethod.POST, Permission.configureSwitch),
    connectToServer(ApiResource.connect, HttpMethod.POST, Permission.unprotected),
    createReport(ApiResource.report, HttpMethod.POST, Permission.editReport),
    deleteEventAction(ApiResource.eventAction, HttpMethod.DELETE, Permission.configureServer),
    deleteReport(ApiResource.report, HttpMethod.DELETE, Permission.editReport),
    deleteReportResult(ApiResource.reportResult, HttpMethod.DELETE, Permission.deleteReportResult),
    deleteThreshold(ApiResource.threshold, HttpMethod.DELETE, Permission.configureServer),
    disconnect(ApiResource.connect, HttpMethod.DELETE, Permission.basic),
    getAgents(ApiResource.agents, HttpMethod.GET, Permission.basic),
    getEventActions(ApiResource.eventAction, HttpMethod.GET, Permission.configureServer),
    getHostInfo(ApiResource.hostInfo, HttpMethod.GET, Permission.basic),
    getIfTable(ApiResource.ifTable, HttpMethod.GET, Permission.basic),
    getNotifications(ApiResource.notifications, HttpMethod.GET, Permission.basic),
    getPreferences(ApiResource.preferences, HttpMethod.GET, Permission.basic),
    getReportData(ApiResource.reportData, HttpMethod.GET, Permission.basic),
    getReportResults(ApiResource.reportResult, HttpMethod.GET, Permission.basic),
    getReports(ApiResource.report, HttpMethod.GET, Permission.basic),
    getSendingAgents(ApiResource.sendingAgents, HttpMethod.GET, Permission.basic),
    getServerInfo(ApiResource.serverInfo, HttpMethod.GET, Permission.basic),
    getServerOptions(ApiResource.serverOptions, HttpMethod.GET, Permission.configureServer),
    getServerUpdates(ApiResource.serverUpdate, HttpMethod.GET, Permission.basic),
    getSFlowTrendHtml(ApiResource.sFlowTrendHtml, HttpMethod.GET, Permission.unprotected),
    getSFlowTrendJs(ApiResource.sFlowTrendJs, HttpMethod.GET, Permission.unprotected),
    getSubnets(ApiResource.subnets, HttpMethod.GET, Permission.basic),
    getTableDefinitions(ApiResource.tables, HttpMethod.GET, Permission.basic),
    getThreshold(ApiResource.threshold, HttpMethod.GET, Permission.basic),
    getThresholdValues(ApiResource.thresholdValues, HttpMethod.GET, Permission.basic),
    getUserFile(ApiResource.userFile, HttpMethod.GET, Permission.basic),
    getUsers(ApiResource.user, HttpMethod.GET, Permission.editUsers),
    redirectHelp(ApiResource.help, HttpMethod.GET, Permission.unprotected),
    removeAgents(ApiResource.agents, HttpMethod.DELETE, Permission.configureSwitch),
    removeUser(ApiResource.user, HttpMethod.DELETE, Permission.editUsers),
    runQuery(ApiResource.query, HttpMethod.POST, Permission.basic),
    runQueryGet(ApiResource.query, HttpMethod.GET, Permission.basic),
    runReport(ApiResource.reportResult, HttpMethod.POST, Permission.basic),
    runReportSaveResult(ApiResource.reportRunSaveResult, HttpMethod.POST, Permission.runReportSaveResult),
    saveReport(ApiResource.report, HttpMethod.PUT, Permission.editReport),
    setLicense(ApiResource.license, HttpMethod.POST, Permission.setLicense),
    setOwnPassword(ApiResource.password, HttpMethod.POST, Permission.changeOwnPassword),
    setPreferences(ApiResource.preferences, HttpMethod.POST, Permission.setPreferences),
    setServerOptions(ApiResource.serverOptions, HttpMethod.PUT, Permission.configureServer),
    setThreshold(ApiResource.threshold, HttpMethod.PUT, Permission.configureServer),
    terminateQuery(ApiResource.query, HttpMethod.DELETE, Permission.basic),
    testEmailConfiguration(ApiResource.testEmailConfig, HttpMethod.PUT, Permission.configureServer),
    updateEventAction(ApiResource.eventAction, HttpMethod.POST, Permission.configureServer),
    updateSubnets(ApiResource.subnets, HttpMethod.POST, Permission.configureServer),
    userChanged(ApiResource.user, HttpMethod.POST, Permission.editUsers),
    writeUserFile(ApiResource.userFile, HttpMethod.PUT, Permission.writeUserFile);
    
    /**
     * Assigned only in the constructor; registerRequest reads httpMethod and access when it builds
     * the resource maps.
     */
    private ApiResource resource;
    private HttpMethod httpMethod;
    private Permission access;
    
    private ApiOperation(ApiResource resource, HttpMethod httpMethod, Permission access) {
        this.resource = resource;
        this.access = access;
        this.httpMethod = httpMethod;
    }
    
    /**
     * The API name is the constant's name, such as runQueryGet, so renaming a constant changes the
     * API name.
     */
    public String getApiName() {
        return name();
    }

    public ApiResource getResource() {
        return resource;
    }

    public Permission getAccess() {
        return access;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }
    
    /**
     * The resources provided by the API.
     */
    public enum ApiResource {
        
        agents(true),
        connect(false),
        eventAction(true),
        help(true),
        hostInfo(true),
        ifTable(true),
        license(false),
        notifications(false),
        password(false),
        preferences(false),
        query(true),
        report(true),
        reportData(false),
        reportResult(true),
        reportRunSaveResult(false),
        sendingAgents(false),
        serverInfo(false),
        serverOptions(false),
        serverUpdate(false),
        /**
         * An explicit path replaces the constant name, so getPath returns "/sflowtrend.html" and
         * "/sflowtrend.js".
         */
        sFlowTrendHtml(false, "sflowtrend.html"),
        sFlowTrendJs(false, "sflowtrend.js"),
        subnets(false),
        tables(false),
        testEmailConfig(false),
        threshold(true),
        thresholdValues(true),
        userFile(true),
        user(true);
        
        /**
         * Null until initialize runs; then holds each method registered for this resource plus
         * OPTIONS, TRACE, and HEAD when a GET exists.
         */
        private Map<HttpMethod, Permission> methodHandlers = null;
        private boolean prefixed;
        private String path;
        
        private ApiResource(boolean prefixed) {
            this.prefixed = prefixed;
            this.path = name();
        }
        
        private ApiResource(boolean prefixed, String path) {
            this.prefixed = prefixed;
            this.path = path;
        }
        
        /**
         * Called once per operation during initialize. The first call for a resource seeds OPTIONS
         * and TRACE as unprotected, so an operation declaring either method would collide with the
         * seed and throw.
         */
        private void registerRequest(ApiOperation operation) throws IllegalArgumentException {
            if (methodHandlers == null) {
                methodHandlers = new EnumMap<HttpMethod, Permission>(HttpMethod.class);
                methodHandlers.put(HttpMethod.OPTIONS, Permission.unprotected);
                methodHandlers.put(HttpMethod.TRACE, Permission.unprotected);
            }
            // put returns the earlier permission when the method was already mapped, as a second
            // GET on report would; the new value is already in the map when the exception is
            // thrown.
            if (methodHandlers.put(operation.getHttpMethod(), operation.getAccess()) != null)
                throw new IllegalArgumentException("API.Path.addRequest: duplicate method " + 
                        operation.getHttpMethod() + " adding " + operation);
            // HEAD copies the GET permission with no duplicate check. For query this gives POST,
            // GET, HEAD and DELETE at basic, beside unprotected OPTIONS and TRACE.
            if (operation.getHttpMethod() == HttpMethod.GET)
                methodHandlers.put(HttpMethod.HEAD, operation.getAccess());
        }
        
        /**
         * The first call on any resource fills the tables for all resources. The null check only
         * guards this resource, so the lock is shared by all resources, and calls on two different
         * resources at once cannot both run the loop.
         */
        private void initialize() {
            synchronized (ApiResource.class) {
                // Each resource needs at least one operation: only this resource's map is tested,
                // so a resource left with a null map would rerun the loop on its next call, and
                // re-registering the others would hit the duplicate check.
                if (methodHandlers == null) {
                    for (ApiOperation operation : ApiOperation.values())
                        operation.getResource().registerRequest(operation);
                }
            }
        }
        
        /**
         * Get the handlers for HTTP methods for this resource.
         * @return map of HTTP method to permission required to exercise the method.
         */
        public Map<HttpMethod, Permission> getMethodHandlers() {
            // Forces the one-time build before reading; the returned view is read-only, so callers
            // cannot change the shared map.
            initialize();
            return Collections.unmodifiableMap(methodHandlers);
        }
        
        public String getPath() {
            if (prefixed)
                return '/' + path + "/*";
            else
                return '/' + path;
        }
        
        public String getBasePath() {
            return '/' + path;
        }
    }
}
