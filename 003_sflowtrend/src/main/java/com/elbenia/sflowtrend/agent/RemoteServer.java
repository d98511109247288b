/*
 * Implements the service interface as a client that turns each call into one HTTP or HTTPS request
 * to a remote server, sending and receiving JSON under the /sflowtrend path. Public methods build
 * path keys, query parameters and an optional body, then go through requestResponse. It calls
 * sendRequest to open and write the connection, checks the status and, on success, decodes the
 * possibly gzipped body with the shared ObjectMapper. Callers either switch on the returned status
 * themselves or use requestValue, which accepts only 200 and 204. In HTTPS mode the constructor
 * installs JVM-wide TLS defaults, so it must run before any request is opened.
 */
package com.elbenia.sflowtrend.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.config.SubnetInfo;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.config.PasswordChange;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.LicenseCredentials;
import com.elbenia.sflowtrend.config.UserSession;
import com.elbenia.sflowtrend.config.SflowService;
import com.elbenia.sflowtrend.config.ServerOptions;
import com.elbenia.sflowtrend.config.UserInfo;
import com.elbenia.sflowtrend.config.UpdatesResponse;
import com.elbenia.sflowtrend.config.NotificationsResponse;
import com.elbenia.sflowtrend.config.ApiOperation;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.RequestException;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.ConnectionRequest;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.config.UserChangeRequest;
import com.elbenia.sflowtrend.report.ReportInstance;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.core.ssl.CertificateManager;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.HttpMethod;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.TextUtil;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.filter.HostInfo;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QuerySpec;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.AppProps;
import com.elbenia.sflowtrend.ui.dialogs.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.swing.SwingUtilities;

@SuppressWarnings("unused")
public class RemoteServer
implements SflowService {

	public static final String basePath = "/sflowtrend";
	
	/**
	 * Localisation key used by readErrorMessage when the server sends no readable error body.
	 */
	private static final String unknownErrorKey = "exception.unknown";
	
	private static final String jsonType = "application/json";
	
	private static final String utf8Name = "UTF-8";
	/**
	 * Content-Type for request bodies, which objectMapper writes as JSON in UTF-8.
	 */
	private static final String jsonUtf8Type = jsonType + ";charset=" + utf8Name;
	
	/** set true while debugging to report remote requests made on the event dispatch thread */
	private static boolean debugEdtCalls = false;
	
	/**
	 * Charset used to decode error bodies in readErrorMessageOr.
	 */
	private static final Charset utf8 = Charset.forName(utf8Name);
	
	/**
	 * Charset used to turn passwords into bytes before Base64 encoding in login, updateUser and
	 * setOwnPassword.
	 */
	private static final Charset utf8Charset = Charset.forName(utf8Name);
	
	/**
	 * Separator used by joinAgents to put several agent addresses into one path key.
	 */
	private static final char listSeparator = ',';
	
    /**
     * Sent in Accept-Encoding and compared, ignoring case, with the response's Content-Encoding to
     * decide whether to wrap the stream in a GZIPInputStream.
     */
    private static final String gzipEncoding = "gzip";
	
	/**
	 * Each TypeReference is an anonymous subclass, so the full generic type, such as
	 * List<AgentInfo>, is kept at runtime for objectMapper.readValue; one instance per response
	 * type is shared by all calls.
	 */
	private static final TypeReference<UserSession> connectResultRef = new TypeReference<UserSession>(){};
	
	private static final TypeReference<TableDefinitions> tableDefinitionsRef = new TypeReference<TableDefinitions>(){};
	
	private static final TypeReference<List<AgentInfo>> agentsRef = new TypeReference<List<AgentInfo>>(){};
	
	private static final TypeReference<Set<NetworkAddress>> sendingAgentsRef = new TypeReference<Set<NetworkAddress>>(){};
	
	private static final TypeReference<ServerInfo> serverInfoRef = new TypeReference<ServerInfo>(){};
	
	private static final TypeReference<ServerOptions> serverOptionsRef = new TypeReference<ServerOptions>(){};
	
	private static final TypeReference<IfTable> ifTableRef = new TypeReference<IfTable>(){};
	
	private static final TypeReference<List<ThresholdEntry>> thresholdValuesRef = new TypeReference<List<ThresholdEntry>>(){};
	
	private static final TypeReference<ThresholdSetting> thresholdRef = new TypeReference<ThresholdSetting>(){};
	
	
	private static final TypeReference<List<UserInfo>> usersRef = new TypeReference<List<UserInfo>>(){};
	
	private static final TypeReference<UpdatesResponse> serverUpdatesRef = new TypeReference<UpdatesResponse>(){};
	
	private static final TypeReference<QueryResults> queryResultRef = new TypeReference<QueryResults>(){};
	
	private static final TypeReference<HostInfo> hostInfoRef = new TypeReference<HostInfo>(){};
	
	private static final TypeReference<NotificationsResponse> notificationsRef = new TypeReference<NotificationsResponse>(){};
	
	private static final TypeReference<List<SubnetInfo>> subnetsRef = new TypeReference<List<SubnetInfo>>(){};
	
	private static final TypeReference<List<EventAction>> eventActionsRef = new TypeReference<List<EventAction>>(){};
	
	private static final TypeReference<Collection<Report>> reportsRef = new TypeReference<Collection<Report>>(){};
	
	private static final TypeReference<Report> reportRef = new TypeReference<Report>(){};
	
	private static final TypeReference<ReportInstance> reportResultRef = new TypeReference<ReportInstance>(){};
	
	private static final TypeReference<Collection<ReportInstance>> reportResultsRef = new TypeReference<Collection<ReportInstance>>(){};
	
	
	/**
	 * Single mapper shared by every request, both to write request bodies and to read response
	 * bodies.
	 */
	private static final ObjectMapper objectMapper = ServerResourceMapper.createMapper(Locale.getDefault(), true);
	
	/**
	 * Computed once when the class loads and sent as Accept-language, so a later change of the
	 * default locale does not reach the server.
	 */
	private static final String languageTag = Locale.getDefault().toLanguageTag();

	/**
	 * Host, port and scheme are set only in the constructor and combined with the path in
	 * sendRequest for every request.
	 */
	private String host;
	private int port;
	private String scheme;
	
	/**
	 * Picks the scheme, and for HTTPS sets up certificate handling before any connection is
	 * opened.
	 */
	public RemoteServer(boolean useHttps, String host, int port, ProgressDialog progressDialog)
			throws GeneralSecurityException, IOException {
		
		this.host = host;
		this.port = port;
		
		if (useHttps){
			scheme = "https";
			// The keystore file is resolved under the application home directory, and it and its
			// password are named by application properties.
			final File file = new File(SFlowTrend.getHomeDir(), AppProps.getProperty2("client.https.keyStore"));
			final CertificateManager certificateManager = new CertificateManager(file, AppProps.getProperty2("client.https.password"), host, progressDialog);
			SSLContext context = null;
			// Asks for a "TLS" context first and falls back to "SSL" only if that algorithm is not
			// available.
			try {
				context = SSLContext.getInstance("TLS");
			} catch (NoSuchAlgorithmException e1) {
				context = SSLContext.getInstance("SSL");
			}
			// Only the CertificateManager's trust manager is given, so server certificates are
			// judged by it; null key managers mean no client certificate is offered.
			context.init(null, new TrustManager[] {certificateManager.getTrustManager()}, null);
			// These are static defaults of HttpsURLConnection, so every HTTPS connection opened
			// later in this JVM uses this trust manager and hostname verifier, not just this
			// instance's.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new AnyHostVerifier(certificateManager));
		} else {
			scheme = "http";
		}
	}
	
	/**
	 * Returns the server's error text, or the localised unknown-error text when there is none.
	 */
	private static String readErrorMessage(HttpURLConnection connection){
		return readErrorMessageOr(connection, unknownErrorKey);
	}
	
	/**
	 * Reads the error stream as UTF-8 text, unwrapping gzip when the response says so. A null
	 * error stream skips the body: try-with-resources does not close a null resource. On either
	 * that or an IOException the localised text for keyOrElse is returned. The stream is consumed,
	 * so calling twice on one connection does not give the body again.
	 */
	private static String readErrorMessageOr(HttpURLConnection connection, String keyOrElse){
		try (InputStream input = connection.getErrorStream();){
			if (input != null){
				String encoding = connection.getContentEncoding();
				InputStream stream = input;
				if (encoding != null && encoding.equalsIgnoreCase(gzipEncoding)) {
				    stream = new GZIPInputStream(input);
				}
				return TextUtil.readStream(stream, utf8);
			}
		} catch (IOException e) {
			// fall back to the localised message
		}
		return Localisation.getText(keyOrElse);
	}
	
	/**
	 * Builds the URL from the scheme, host, port, base path and keys, sets the JSON, charset, gzip
	 * and language headers, and for body methods writes value as JSON. The response is not read
	 * here, so the caller decides when the request is actually completed by asking for the status.
	 * On a URISyntaxException the error is reported and null is returned.
	 */
	private HttpURLConnection sendRequest(ApiOperation request, Object value, Map<String, String> params, Object... keys)
	throws IOException, IllegalArgumentException {
		
		if (debugEdtCalls && SwingUtilities.isEventDispatchThread()){
			System.err.println("**Remote request on EVT: " + request.getApiName());
			System.err.println(Debugger.appendStackTrace(new StringBuilder(), new Exception(), 0));
		}
		
		final HttpMethod method = request.getHttpMethod();
		
		// A body is written exactly when the HTTP method takes one, so value must be null for
		// body-less methods and non-null for the others; for example a null value with a body
		// method throws IllegalArgumentException.
		if ((value != null) != method.hasBody()){
			throw new IllegalArgumentException("RemoteServer.executeRequest: mismatch of value and method request " + request + ", method: " + method);
		}

		StringBuilder sb = new StringBuilder(basePath).append(request.getResource().getBasePath());
		// Each key becomes one path segment by toString; the multi-argument URI constructor below
		// quotes characters not legal in a path, but a '/' inside a key still adds segments.
		for (Object key: keys){
			sb.append('/').append(key.toString());
		}
		String query = null;
		// Keys and values are joined as "k=v&k2=v2" in HashMap iteration order; the URI
		// constructor quotes only characters illegal in a query, so '&' or '=' inside a value are
		// sent as they are.
		if (params != null && params.size() > 0){
			StringBuilder qb = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, String> entry: params.entrySet()){
				if (first) first = false; else qb.append('&');
				qb.append(entry.getKey()).append('=').append(entry.getValue());
			}
			query = qb.toString();
		}
		HttpURLConnection connection = null;
		try {
    		URI uri = new URI(scheme, null, host, port, sb.toString(), query, null);
    		URL url = uri.toURL();
    		connection = (HttpURLConnection)url.openConnection();
    		
    		connection.setRequestProperty("Accept", jsonType);
    		connection.setRequestProperty("Accept-Charset", utf8Name);
    		connection.setRequestProperty("Accept-Encoding", gzipEncoding);
    		connection.setRequestProperty("Accept-language", languageTag);
    		
    		// Method and doOutput must be set before getOutputStream is called, since opening the
    		// output stream starts the request.
    		connection.setRequestMethod(method.name());
    		connection.setDoOutput(method.hasBody());
    		if (method.hasBody()){
			connection.setRequestProperty("Content-Type", jsonUtf8Type);
			try (OutputStream output = connection.getOutputStream();){
				objectMapper.writeValue(output, value);
			}   		
    		}
		} catch (URISyntaxException e) {
			Debugger.reportInternalError("RemoteServer.executeRemoteRequest", e);
		}
		return connection;
	}
	
	/**
	 * Reads a successful response body, unwrapping gzip when Content-Encoding says gzip, and maps
	 * it to the referenced type; the input stream is closed afterwards.
	 */
	private static <T> T readResponseBody(HttpURLConnection connection, TypeReference<T> ref) throws IOException {
		try (InputStream input = connection.getInputStream();){
			String encoding = connection.getContentEncoding();
			InputStream stream = input;
			if (encoding != null && encoding.equalsIgnoreCase(gzipEncoding)) {
			    stream = new GZIPInputStream(input);
			}
			return objectMapper.readValue(stream, ref);
		} 
	}
	
	/**
	 * Sends the request and sorts the status. 200 must come with a non-null ref and 204 with a
	 * null ref, otherwise a ConnectionException is thrown; 401 and any IOException become a
	 * lost-connection ConnectionException. Every other status, such as 400, 404 or 409, is
	 * returned with a null value so that the caller can give it its own meaning.
	 */
	private <T> Response<T> requestResponse(ApiOperation request, Object value, Map<String, String> params, TypeReference<T> ref, Object... keys)
	throws ConnectionException {

		try {
			final HttpURLConnection connection = this.sendRequest(request, value, params, keys);
       		switch(connection.getResponseCode()){
    		case HttpURLConnection.HTTP_OK:
    			if (ref != null){
    				// Only this branch reads the body; every other path leaves the body unread so
    				// that the Response helpers can still read the error stream.
    				return new Response<T>(connection, readResponseBody(connection, ref));
    			} else {
        	   		throw new ConnectionException("RemoteServer", request, "connectionException.httpResponse", host, connection.getResponseCode(), readErrorMessage(connection));
    			}
    		case HttpURLConnection.HTTP_NO_CONTENT:
    			if (ref == null){
    				return new Response<T>(connection, null);
    			} else {
        	   		throw new ConnectionException("RemoteServer", request, "connectionException.httpResponse", host, connection.getResponseCode(), readErrorMessage(connection));
    			}
    		case HttpURLConnection.HTTP_UNAUTHORIZED:
     			throw new ConnectionException("RemoteServer", request, true, 
     					"response " + connection.getResponseCode() + readErrorMessage(connection), "connectionException.lostConnection", host);
    		default:
    			return new Response<T>(connection, null);
       		}
		} catch (IOException e) {
			throw new ConnectionException("RemoteServer", request, true, e.getLocalizedMessage(), "connectionException.lostConnection", host);
       	}
	}
	
	/**
	 * Returns the decoded value for 200, or null for 204, and turns any other status returned by
	 * requestResponse into a ConnectionException carrying the HTTP status and message.
	 */
	private <T> T requestValue(ApiOperation request, Object value, Map<String, String> params, TypeReference<T> ref, Object... keys)
	throws ConnectionException {
		Response<T> response = this.requestResponse(request, value, params, ref, keys);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_OK: 
		case HttpURLConnection.HTTP_NO_CONTENT:
			return response.getValue();
		default:
   			throw new ConnectionException("RemoteServer", request, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
		}
	}
	
	/**
	 * Shorthand for requests without a body or query parameters; a null ref means success is
	 * expected as 204.
	 */
	private <T> T fetchValue(ApiOperation request, TypeReference<T> ref, Object... keys)
	throws ConnectionException {
		return requestValue(request, null, null, ref, keys);
	}
	
	/**
	 * Uses sendRequest directly instead of requestResponse, because here 401 means bad credentials
	 * (UserException) and 403 a refused request (RequestException), not a lost connection. The
	 * password is Base64 encoded from its UTF-8 bytes; other statuses give a ConnectionException
	 * with the response message and IOException gives an I/O error.
	 */
	@Override
	public UserSession login(String ignored, String login, String password, int revision, String version)
	throws ConnectionException, RequestException, UserException {
		try {
			ConnectionRequest connectRequest = new ConnectionRequest(
					login, (password != null? Base64Codec.encodeBase64(password, utf8Charset): null), revision, version, false); 
			final HttpURLConnection connection = this.sendRequest(ApiOperation.connectToServer, connectRequest, null);
			switch(connection.getResponseCode()){
    		case HttpURLConnection.HTTP_OK: 
    			return readResponseBody(connection, connectResultRef);
       		case HttpURLConnection.HTTP_UNAUTHORIZED:
     			throw new UserException("RemoteServer.runQuery", ServerResource.remoteException, readErrorMessage(connection));
       		case HttpURLConnection.HTTP_FORBIDDEN:
       			throw new RequestException("RemoteServer.connect", readErrorMessage(connection));
    		default:
    		}
 			// Reached by 401 and 403 never, since they throw, but by every status other than 200;
 			// the default label is empty so control falls out of the switch.
 			throw new ConnectionException("RemoteServer", ApiOperation.connectToServer, "connectionException.httpResponse", host, connection.getResponseCode(), connection.getResponseMessage());
		} catch (IOException e) {
			throw new ConnectionException("RemoteServer", ApiOperation.connectToServer, "connectionException.ioError", host, e.getLocalizedMessage());
		}
	}

	/**
	 * Sends a body-less request with no keys and expects 204.
	 */
	@Override
	public void disconnect(String sessionKey, String password)
	throws ConnectionException {
		this.fetchValue(ApiOperation.disconnect, null);		
	}

	public String getHost() {
		return host;
	}

	@Override
	public TableDefinitions getTableDefinitions()
	throws ConnectionException {
		return fetchValue(ApiOperation.getTableDefinitions, tableDefinitionsRef);
	}

	@Override
	public List<AgentInfo> getAgentConfigs()
	throws ConnectionException {
		return fetchValue(ApiOperation.getAgents, agentsRef);
	}

	@Override
	public Set<NetworkAddress> getAgentAddresses()
	throws ConnectionException {
		return fetchValue(ApiOperation.getSendingAgents, sendingAgentsRef);
	}

	/**
	 * The server address becomes the single path key.
	 */
	@Override
	public IfTable getIfTable(NetworkAddress server)
	throws ConnectionException {
		return fetchValue(ApiOperation.getIfTable, ifTableRef, server);
	}
	
	@Override
	public void agentChanged(AgentConfig agentConfig)
	throws ConnectionException {
    	// the server's agents resource takes a list of agent configurations
    	requestValue(ApiOperation.agentsChanged, java.util.Collections.singletonList(agentConfig), null, null);
	}
	
	/**
	 * All addresses go into one path key separated by commas; expects 204.
	 */
	@Override
	public void removeAgents(Set<NetworkAddress> ips)
	throws ConnectionException {
		fetchValue(ApiOperation.removeAgents, null, joinAgents(ips));
	}
	
	@Override
	public ServerOptions getServerOptions()
	throws ConnectionException {
		return fetchValue(ApiOperation.getServerOptions, serverOptionsRef);
	}
	
	/**
	 * 204 means the options were applied; 409 is reported as an IOException naming the sFlow port
	 * from the options, and any other status as a ConnectionException.
	 */
	@Override
	public void setServerOptions(ServerOptions so)
	throws ConnectionException, IOException {
		Response<?> response = this.requestResponse(ApiOperation.setServerOptions, so, null, null);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			break;
		case HttpURLConnection.HTTP_CONFLICT:
			throw new IOException("RemoteServer.setServerOptions: could not open sFlow port " + so.getSFlowPort());
		default:
   			throw new ConnectionException("RemoteServer", ApiOperation.setServerOptions, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
		}
	}
	
	/**
	 * Returns an empty string when the server answers 204. For 400 it returns the server's error
	 * text, or the localised "options.email.test.failed" text when there is none.
	 */
	@Override
	public String testEmailConfiguration(EmailConfig configuration)
	throws ConnectionException {
		Response<?> response = this.requestResponse(ApiOperation.testEmailConfiguration, configuration, null, null);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			return "";
		case HttpURLConnection.HTTP_BAD_REQUEST:
			return response.readErrorOr("options.email.test.failed");
		default:
   			throw new ConnectionException("RemoteServer", ApiOperation.testEmailConfiguration, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
		}
	}
	
	/**
	 * 204 means the license was accepted; 400 raises InvalidLicenseException carrying the server's
	 * error text.
	 */
	@Override
	public void setLicense(String email, String licenseId)
	throws ConnectionException, InvalidLicenseException {
		LicenseCredentials credentials = new LicenseCredentials(email, licenseId);
		Response<?> response = this.requestResponse(ApiOperation.setLicense, credentials, null, null);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			break;
		case HttpURLConnection.HTTP_BAD_REQUEST:
			throw new InvalidLicenseException("RemoteServer.setLicense", response.readError());
		default:
   			throw new ConnectionException("RemoteServer", ApiOperation.setLicense, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
		}
	}

	/**
	 * Sends the last fetch time as milliseconds since the epoch in the "lastTimestamp" query
	 * parameter, so lastGetTime must not be null.
	 */
	@Override
	public UpdatesResponse getServerUpdates(Date lastGetTime, Object tableName)
	throws ConnectionException {
		Map<String, String> params = new HashMap<String, String>();
    	params.put("lastTimestamp", Long.toString(lastGetTime.getTime()));
		return requestValue(ApiOperation.getServerUpdates, null, params, serverUpdatesRef);
	}
	
	@Override
	public List<SubnetInfo> getSubnets()
	throws ConnectionException {
		return fetchValue(ApiOperation.getSubnets, subnetsRef);
	}

	/**
	 * The whole list is sent as the body; success is 204.
	 */
	@Override
	public void updateSubnets(List<SubnetInfo> subnets)
	throws ConnectionException {
    	requestValue(ApiOperation.updateSubnets, subnets, null, null);
	}

	@Override
	public List<UserInfo> getUsers()
	throws ConnectionException {
		return fetchValue(ApiOperation.getUsers, usersRef);
	}

	/**
	 * A null password is sent as null, otherwise Base64 of its UTF-8 bytes; 400 becomes a
	 * UserException with the server's error text.
	 */
	@Override
	public void updateUser(UserInfo user, String password)
	throws ConnectionException, UserException {
    	UserChangeRequest changeRequest = new UserChangeRequest (user, (password != null? Base64Codec.encodeBase64(password, utf8Charset): null));
		Response<?> response = this.requestResponse(ApiOperation.userChanged, changeRequest, null, null);
    	
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			break;
    	case HttpURLConnection.HTTP_BAD_REQUEST:
			throw new UserException("RemoteServer.userChanged", ServerResource.remoteException, response.readError());
		default:
   			throw new ConnectionException("RemoteServer", ApiOperation.userChanged, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
		}
	}

	/**
	 * The user name is the single path key; success is 204.
	 */
	@Override
	public void deleteUser(String name)
	throws ConnectionException {
    	this.fetchValue(ApiOperation.removeUser, null, name);
	}
	
	/**
	 * Both passwords are Base64 encoded from UTF-8 bytes; 204 means the change was made and 400
	 * becomes a UserException with the server's text.
	 */
	@Override
	public void setOwnPassword(String sessionKey, String oldPassword, String newPassword)
	throws ConnectionException, UserException {
     	PasswordChange passwordChange = new PasswordChange(
     			Base64Codec.encodeBase64(oldPassword, utf8Charset), Base64Codec.encodeBase64(newPassword, utf8Charset));
     	Response<?> response = this.requestResponse(ApiOperation.setOwnPassword, passwordChange, null, null);
   		switch (response.getStatus()){
   		case HttpURLConnection.HTTP_NO_CONTENT:
   			break;
        case HttpURLConnection.HTTP_BAD_REQUEST:
     		throw new UserException("RemoteServer.setPassword", ServerResource.remoteException, response.readError());
    	default:
   			throw new ConnectionException("RemoteServer", ApiOperation.setOwnPassword, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
    	}
    }
	
	@Override
	public NotificationsResponse getNotifications()
	throws ConnectionException {
		return fetchValue(ApiOperation.getNotifications, notificationsRef);
		
	}

	/**
	 * Builds the path from the scope: with no agent, depth "ALL" segments (0 to 2); with an agent,
	 * the agent and then either the ifIndex or, for ifIndex -1 and depth 1, "ALL". For example
	 * null/2 gives ALL/ALL, agent X with -1 and depth 1 gives X/ALL, and X with ifIndex 5 and
	 * depth 0 gives X/5.
	 */
	@Override
	public List<ThresholdEntry> getThresholdValues(NetworkAddress agentId, long ifIndex, int depth, boolean customised)
	throws ConnectionException {
		// && binds tighter than ||, so this rejects depth below 0, depth above 2 without an agent,
		// and with an agent either depth above 1 or a real ifIndex with depth above 0.
		if (depth < 0 || agentId == null && depth > 2 || agentId != null && (depth > 1 || ifIndex != -1 && depth > 0)){
			throw new IllegalArgumentException("RemoteServer.getThresholdValues: illegal arguments: agent = " + agentId + ", ifIndex = " + ifIndex + ", depth = " + depth);
		}
		ArrayList<Object> list = new ArrayList<Object>(2);
		if (agentId == null){
			for (int i = 0; i < depth; i++){
				list.add("ALL");
			}
		}
		else{
			list.add(agentId);
			if (ifIndex == -1){
				if (depth > 0) list.add("ALL");
			} else {
				list.add(ifIndex);
			}
		}
		// The "customised" parameter is sent only when true; otherwise no query string is added.
		Map<String, String> params = null;
		if (customised){
			params = new HashMap<String, String>();
			params.put("customised", String.valueOf(customised));			
		}
		return requestValue(ApiOperation.getThresholdValues, null, params, thresholdValuesRef, list.toArray(new Object[list.size()]));
	}
	
	/**
	 * Turns a threshold scope into path keys: none for a null agent (ifIndex is then ignored),
	 * [agent] for ifIndex -1, and [agent, ifIndex] otherwise.
	 */
	private static Object[] thresholdArgs(NetworkAddress agentId, long ifIndex){
		Object[] keys;
		if (agentId == null){
			keys = new Object[0];
		} else if (ifIndex == -1){
			keys = new Object[1];
		} else {
			keys = new Object[2];
			keys[1] = ifIndex;
		}
		if (keys.length > 0) keys[0] = agentId;
		return keys;
	}
	
	/**
	 * Joins the addresses with commas in the set's iteration order; an empty set gives an empty
	 * key, so the path ends with a trailing '/'.
	 */
	private static final String joinAgents(Set<NetworkAddress> collection){
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		for (NetworkAddress agent: collection){
			if (first) first = false; else sb.append(listSeparator);
			sb.append(agent.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns the decoded setting for 200 and null for 404; other statuses become a
	 * ConnectionException.
	 */
	@Override
	public ThresholdSetting getThreshold(NetworkAddress agentId, long ifIndex)
	throws ConnectionException {
		Object[] keys = thresholdArgs(agentId, ifIndex);
		@SuppressWarnings("unchecked")
		Response<ThresholdSetting> response = requestResponse(ApiOperation.getThreshold, null, null, thresholdRef, keys);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_OK:
			return response.getValue();
		case HttpURLConnection.HTTP_NOT_FOUND:
			return null;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.getThreshold, "connectionException.httpResponse", host, response.getStatus(), response.getMessage());
		}
	}

	/**
	 * A null threshold selects the delete operation with no body; otherwise the threshold is sent
	 * as the body; both expect 204.
	 */
	@Override
	public void setThreshold(NetworkAddress agentId, long ifIndex, IfCountersThreshold threshold)
	throws ConnectionException {
		Object[] keys = thresholdArgs(agentId, ifIndex);
		if (threshold == null){
        	requestValue(ApiOperation.deleteThreshold, threshold, null, null, keys);
		} else {
        	requestValue(ApiOperation.setThreshold, threshold, null, null, keys);
		}
	}
	
	/**
	 * Sends the query spec as the body; 200 returns the results and 400 becomes a QueryException
	 * carrying the server's error text.
	 */
	@Override
	public QueryResults runQuery(QuerySpec query, String sessionKey, Object largeScreen, Locale locale)
	throws ConnectionException, QueryException {
		@SuppressWarnings("unchecked")
		Response<QueryResults> response = requestResponse(ApiOperation.runQuery, query, null, queryResultRef);

		switch(response.getStatus()){
		case HttpURLConnection.HTTP_OK:
			return response.getValue();
		case HttpURLConnection.HTTP_BAD_REQUEST:
			throw new QueryException("RemoteServer.runQuery", ServerResource.remoteException, response.readError());
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.runQuery, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}
	
	/**
	 * The query id is the single path key; 204 returns true, and 404 returns false.
	 */
	@Override
	public boolean terminateQuery(UUID queryId, String ignore)
	throws ConnectionException {
		Response<?> response = this.requestResponse(ApiOperation.terminateQuery, null, null, null, queryId);
		switch(response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			return true;
		case HttpURLConnection.HTTP_NOT_FOUND:
			return false;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.terminateQuery, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}

	/**
	 * The agent address is the path key and both resolution kinds are sent by their enum names as
	 * query parameters, so neither may be null.
	 */
	@Override
	public HostInfo getHostInfo(String agentIp, HostIdentifierKind agentLocatorType, InterfaceAttribute interfaceLocatorType)
	throws ConnectionException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("agentResolution", agentLocatorType.name());
		params.put("interfaceResolution", interfaceLocatorType.name());
		return requestValue(ApiOperation.getHostInfo, null, params, hostInfoRef, agentIp);
	}
	
	/**
	 * 200 returns the report sent back by the server; 409 returns null instead of throwing.
	 */
	@Override
	public Report createReport(String id, String name, String description)
	throws ConnectionException {
		Report reqReport = new Report(id, name, description);
		final Response<Report> response = requestResponse(ApiOperation.createReport, reqReport, null, reportRef);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_OK:
			return response.getValue();
		case HttpURLConnection.HTTP_CONFLICT:
			return null;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.createReport, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}

	@Override
	public Collection<Report> getReports(String id)
	throws ConnectionException {
		// A null id is sent as the key "ALL"; 404 returns null.
		Response<Collection<Report>> response = requestResponse(ApiOperation.getReports, null, null, reportsRef, id != null? id: "ALL");
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_OK:
			return response.getValue();
		case HttpURLConnection.HTTP_NOT_FOUND:
			return null;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.getReports, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}
	
	/**
	 * "persistent" is always sent and "queryId" only when given; the report is the body.
	 */
	@Override
	public ReportInstance runReport(Report report, UUID queryId, String authenticator, Object chartSize, Locale locale, boolean persist)
	throws ConnectionException {
		Map<String, String> params = new HashMap<String, String>();
		if (queryId != null) params.put("queryId", queryId.toString());
		params.put("persistent", Boolean.toString(persist));
		return requestValue(ApiOperation.runReport, report, params, reportResultRef);
	}

	/**
	 * The report id is the path key and the report the body; 204 returns true and 409 false.
	 */
	@Override
	public boolean saveReport(Report report)
	throws ConnectionException {
		final Response<?> response = requestResponse(ApiOperation.saveReport, report, null, null, report.getId());
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			return true;
		case HttpURLConnection.HTTP_CONFLICT:
			return false;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.saveReport, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}

	/**
	 * 204 returns true and 409 false; other statuses throw.
	 */
	@Override
	public boolean deleteReport(String reportId)
	throws ConnectionException {
		final Response<?> response = requestResponse(ApiOperation.deleteReport, null, null, null, reportId);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			return true;
        case HttpURLConnection.HTTP_CONFLICT:
			return false;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.deleteReport, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}

	@Override
	public Collection<ReportInstance> getReportResults(String reportId, Locale locale)
	throws ConnectionException {
		return fetchValue(ApiOperation.getReportResults, reportResultsRef, reportId);
	}
	
	/**
	 * Keys are the report id and, when runDate is given, its time in milliseconds. A String[] is
	 * already an Object[], so it is passed as the varargs array itself, giving one path segment
	 * per element.
	 */
	@Override
	public boolean deleteReportResult(String reportId, Date runDate)
	throws ConnectionException {
		String[] keys = runDate != null? new String[2]: new String[1];
		keys[0] = reportId;
		if (runDate != null) keys[1] = String.valueOf(runDate.getTime());
		final Response<?> response = requestResponse(ApiOperation.deleteReportResult, null, null, null, keys);
		switch (response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			return true;
        case HttpURLConnection.HTTP_CONFLICT:
			return false;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.deleteReportResult, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}
	
	@Override
	public ServerInfo getServerInfo()
	throws ConnectionException {
		return fetchValue(ApiOperation.getServerInfo, serverInfoRef);
	}
	
	@Override
	public List<EventAction> getEventActions()
	throws ConnectionException {
		return fetchValue(ApiOperation.getEventActions, eventActionsRef);
	}
	
	@Override
	public void updateEventAction(EventAction eventAction)
	throws ConnectionException {
    	requestValue(ApiOperation.updateEventAction, eventAction, null, null);
	}

	/**
	 * The numeric id is the path key; 204 returns true and 404 false.
	 */
	@Override
	public boolean deleteEventAction(long eventId) throws ConnectionException {
		Response<?> response = this.requestResponse(ApiOperation.deleteEventAction, null, null, null, eventId);
		switch(response.getStatus()){
		case HttpURLConnection.HTTP_NO_CONTENT:
			return true;
		case HttpURLConnection.HTTP_NOT_FOUND:
			return false;
		default:
			throw new ConnectionException("RemoteServer", ApiOperation.deleteEventAction, "connectionException.httpResponse",
					host, response.getStatus(), response.getMessage());
		}
	}
	
	/**
	 * Wraps a finished connection with its decoded value, so callers can read the status, message
	 * or error body after requestResponse returns. The value is null for every status except a 200
	 * with a type reference.
	 */
	private static class Response<T>{
		
		private HttpURLConnection connection;
		private T value;
		
		Response(HttpURLConnection connection, T value){
			this.connection = connection;
			this.value = value;
		}
		
		final T getValue(){
			return value;
		}
		
		/**
		 * Returns -1 if the status cannot be read; none of the callers' switch cases handle -1, so
		 * it ends in their default branch.
		 */
		final int getStatus(){
			try {
				return connection.getResponseCode();
			} catch (IOException e) {
				return -1;
			}
		}
		
		/**
		 * Returns an empty string if the status line cannot be read.
		 */
		final String getMessage(){
			try {
				return connection.getResponseMessage();
			} catch (IOException e) {
				return "";
			}
		}

		/**
		 * Reads the error body; it can be read only once per connection.
		 */
		String readError(){
			return RemoteServer.readErrorMessage(connection);
		}
		
		String readErrorOr(String keyOrElse){
			return RemoteServer.readErrorMessageOr(connection, keyOrElse);
		}
	}
	
	/**
	 * Hostname verifier installed as the JVM-wide default for HTTPS; the decision is left entirely
	 * to the CertificateManager.
	 */
	private static class AnyHostVerifier implements javax.net.ssl.HostnameVerifier{
		
		private final CertificateManager certificateManager;
		
		AnyHostVerifier(CertificateManager certificateManager) {
			this.certificateManager = certificateManager;
		}
		
		/**
		 * Called only for a certificate that does not name the host: it passes only if the user
		 * accepted that certificate.
		 */
		@Override
		public boolean verify(String host, SSLSession session) {
			try {
				// Only the first certificate of the peer's chain, the server's own, is checked;
				// any certificate or peer-verification error rejects the host.
				return certificateManager.isAccepted(session.getPeerCertificates()[0]);
			} catch (GeneralSecurityException | javax.net.ssl.SSLPeerUnverifiedException e) {
				return false;
			}
		}
	}
}
