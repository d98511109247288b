/*
 * Declares every REST operation as a constant that ties one ApiPath and one HTTP method to the
 * Privilege needed to call it. On the first getRequestHandlers call, ApiPath builds a map per path
 * from HTTP method to privilege, walking all operations once under a class-wide lock. Each map
 * also allows OPTIONS and TRACE unprotected and gives HEAD the same privilege as GET. The nested
 * enum also yields each path's URI pattern and base path.
 */
package com.elbenia.sflowtrend.api.model;

import com.elbenia.sflowtrend.support.HttpMethod;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public enum ApiOperation {

	/**
	 * Each pair of path and method may appear in only one constant, or registration throws
	 * IllegalArgumentException. Declaring OPTIONS or TRACE counts as a repeat because those
	 * entries are pre-filled. So does HEAD declared after a GET on the same path.
	 */
	agentsChanged(ApiPath.agents, HttpMethod.POST, Privilege.configureSwitch),
	cancelRunningReportSchedule(ApiPath.reportSchedule, HttpMethod.DELETE, Privilege.cancelReportSchedule),
	connectToServer(ApiPath.connect, HttpMethod.POST, Privilege.unprotected),
	connectToWebSocket(ApiPath.connectWebSocket, HttpMethod.PUT, Privilege.basic),
	createReport(ApiPath.report, HttpMethod.POST, Privilege.editReport),
	deleteEventAction(ApiPath.eventAction, HttpMethod.DELETE, Privilege.configureServer),
	deleteReport(ApiPath.report, HttpMethod.DELETE, Privilege.editReport),
	deleteReportResult(ApiPath.reportResult, HttpMethod.DELETE, Privilege.deleteReportResult),
	deleteThreshold(ApiPath.threshold, HttpMethod.DELETE, Privilege.configureServer),
	disconnect(ApiPath.connect, HttpMethod.DELETE, Privilege.basic),
	getAgents(ApiPath.agents, HttpMethod.GET, Privilege.basic),
	getEventActions(ApiPath.eventAction, HttpMethod.GET, Privilege.configureServer),
	getGlobalsJs(ApiPath.globalsJs, HttpMethod.GET, Privilege.unprotected),
	getHostInfo(ApiPath.hostInfo, HttpMethod.GET, Privilege.basic),
	getIfTable(ApiPath.ifTable, HttpMethod.GET, Privilege.basic),
	getNotifications(ApiPath.notifications, HttpMethod.GET, Privilege.basic),
	getReportData(ApiPath.reportData, HttpMethod.GET, Privilege.basic),
	getReportResults(ApiPath.reportResult, HttpMethod.GET, Privilege.basic),
	getReports(ApiPath.report, HttpMethod.GET, Privilege.basic),
	getReportScheduleStatus(ApiPath.reportSchedule, HttpMethod.GET, Privilege.basic), 
	getSendingAgents(ApiPath.sendingAgents, HttpMethod.GET, Privilege.basic),
	getServerInfo(ApiPath.serverInfo, HttpMethod.GET, Privilege.basic),
	getServerOptions(ApiPath.serverOptions, HttpMethod.GET, Privilege.configureServer),
	getServerUpdates(ApiPath.serverUpdate, HttpMethod.GET, Privilege.basic),
	getSFlowTrendHtml(ApiPath.sFlowTrendHtml, HttpMethod.GET, Privilege.unprotected),
	getSubnets(ApiPath.subnets, HttpMethod.GET, Privilege.basic),
	getTableDefinitions(ApiPath.tables,HttpMethod.GET, Privilege.basic),
	getThreshold(ApiPath.threshold, HttpMethod.GET, Privilege.basic),
	getThresholdValues(ApiPath.thresholdValues, HttpMethod.GET, Privilege.basic),
	getUserFile(ApiPath.userFile, HttpMethod.GET, Privilege.basic),
	getUsers(ApiPath.user, HttpMethod.GET, Privilege.editUsers),
	openWebSocket(ApiPath.webSocket, HttpMethod.GET, Privilege.basic),
	pingServer(ApiPath.ping, HttpMethod.GET, Privilege.basic),
	redirectHelp(ApiPath.help, HttpMethod.GET, Privilege.unprotected),
	removeAgents(ApiPath.agents, HttpMethod.DELETE, Privilege.configureSwitch),
	removeUser(ApiPath.user, HttpMethod.DELETE, Privilege.editUsers),
	runQuery(ApiPath.query, HttpMethod.POST, Privilege.basic),
	runQueryGet(ApiPath.query, HttpMethod.GET, Privilege.basic),
	runReport(ApiPath.reportResult, HttpMethod.POST, Privilege.basic),
	runReportSaveResult(ApiPath.reportRunSaveResult, HttpMethod.POST, Privilege.runReportSaveResult), 
	saveReport(ApiPath.report, HttpMethod.PUT, Privilege.editReport),
	setLicense(ApiPath.license, HttpMethod.POST, Privilege.setLicense),
	setOwnPassword(ApiPath.password, HttpMethod.POST, Privilege.changeOwnPassword),
	setServerOptions(ApiPath.serverOptions, HttpMethod.PUT, Privilege.configureServer),
	setThreshold(ApiPath.threshold, HttpMethod.PUT, Privilege.configureServer),
	terminateQuery(ApiPath.query, HttpMethod.DELETE, Privilege.basic),
	testEmailConfiguration(ApiPath.testEmailConfig, HttpMethod.PUT, Privilege.configureServer),
	updateEventAction(ApiPath.eventAction, HttpMethod.POST, Privilege.configureServer),
	updateSubnets(ApiPath.subnets, HttpMethod.POST, Privilege.configureServer),
	userChanged(ApiPath.user, HttpMethod.POST, Privilege.editUsers),
	writeUserFile(ApiPath.userFile, HttpMethod.PUT, Privilege.writeUserFile);
	
	/*		PATHS			*/
	public enum ApiPath {
		agents(true),
		connect(false),
		connectWebSocket(false),
		eventAction(true),
		help(true),
		globalsJs(false, "globals.js"),
		hostInfo(true),
		ifTable(true),
		license(false),
		notifications(false),
		password(false),
		ping(false),
		query(true),
		report(true),
		reportData(false),
		reportResult(true),
		reportRunSaveResult(false), 
		reportSchedule(true),
	    sendingAgents(false),
		serverInfo(false),
		serverOptions(false),
		serverUpdate(false),
		sFlowTrendHtml(false, "sflowtrend.html"),
		subnets(false),
		tables(false),
		testEmailConfig(false),
		threshold(true),
		thresholdValues(true),
		userFile(true),
		user(true),
		webSocket(false);
		
		private boolean wildcard;
		private String pathSegment;
		/**
		 * Stays null until registration fills it, and the null check doubles as the marker that
		 * registration has run.
		 */
		private Map<HttpMethod, Privilege> requestHandlers = null;
		
		ApiPath(boolean wildcard) {
			this.wildcard = wildcard;
			this.pathSegment = this.name();
		}
		
		ApiPath(boolean wildcard, String pathSegment) {
			this.wildcard = wildcard;
			this.pathSegment = pathSegment;
		}
		
		/**
		 * Creates the map on first use with OPTIONS and TRACE unprotected, then adds this
		 * operation's method. EnumMap.put returns the previous privilege, so a non-null result
		 * means the method was already taken on this path.
		 */
		private void registerRequest(ApiOperation request) throws IllegalArgumentException {
			if (requestHandlers == null) {
				requestHandlers = new EnumMap<>(HttpMethod.class);
				requestHandlers.put(HttpMethod.OPTIONS, Privilege.unprotected);
				requestHandlers.put(HttpMethod.TRACE, Privilege.unprotected);
			}
			if (requestHandlers.put(request.getMethod(), request.getPermission()) != null) {
				throw new IllegalArgumentException("API.Path.addRequest: duplicate method " + request.getMethod()
					+ " adding " + request);
			}
			// Automatically set the permissions for HEAD requests to be the same as GET for each POJO and Path
			if (request.getMethod() == HttpMethod.GET) {
				requestHandlers.put(HttpMethod.HEAD, request.getPermission());
			}
		}
		
		/**
		 * Only the asked path's map is tested, but the loop registers every operation on every
		 * path. The first call therefore fills all maps, and later calls skip the loop. A path
		 * with no operation would keep a null map, rerun the loop on its first call and throw on
		 * the first duplicate.
		 */
		private void registerAllRequests() {
			synchronized (ApiPath.class) {
				if (requestHandlers == null) {
					// The first time any API.Path is used, ensure that all of them have registered their
					// REST calls
					for (ApiOperation operation : ApiOperation.values()) {
						operation.getPath().registerRequest(operation);
					}
				}
			}
		}
		
		/**
		 * Example: agents gives six entries. POST and DELETE need configureSwitch, GET and HEAD
		 * need basic, and OPTIONS and TRACE are unprotected. The caller gets a view it cannot
		 * change.
		 */
		public Map<HttpMethod, Privilege> getRequestHandlers() {
			registerAllRequests();
			return Collections.unmodifiableMap(requestHandlers);
		}
		
		public String getUriPattern() {
			if (wildcard) {
				return "/" + pathSegment + "/*";
			}
			else {
				return "/" + pathSegment;
			}
		}
		
		/**
		 * Same as getUriPattern but never with the wildcard suffix.
		 */
		public String getBasePath() {
			return "/" + pathSegment;
		}
	}
	
	private Privilege permission;
	private HttpMethod method;
	private ApiPath path;
	
	private ApiOperation(ApiPath path, HttpMethod method, Privilege permission) {
		this.path = path;
		this.permission = permission;
		this.method = method;
	}
	
	public String getOperationName() {
		return this.name();
	}
	
	public ApiPath getPath() {
		return path;
	}
	
	public Privilege getPermission() {
		return permission;
	}
	
	public HttpMethod getMethod() {
		return method;
	}
	
}
