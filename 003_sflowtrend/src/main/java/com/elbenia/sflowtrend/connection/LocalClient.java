package com.elbenia.sflowtrend.connection;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.agent.RemoteServer;
import com.elbenia.sflowtrend.config.AgentConfig;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.config.ApiListener;
import com.elbenia.sflowtrend.config.ApiOperation;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.NotificationsResponse;
import com.elbenia.sflowtrend.config.RequestException;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.config.ServerOptions;
import com.elbenia.sflowtrend.config.SflowService;
import com.elbenia.sflowtrend.config.SubnetInfo;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.UserInfo;
import com.elbenia.sflowtrend.config.UserSession;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.HttpProxySelector;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.core.TextUtil;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.filter.HostInfo;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.query2.QuerySpec;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.query2.ThresholdFilter;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportInstance;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.ui.AppProps;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.ClientSubnetManager;
import com.elbenia.sflowtrend.ui.MainFrame;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.dialogs.ProgressDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * LocalClient implements the sFlowTrend API's client
 * @see LocalServer
**/
public class LocalClient implements ApiListener {

    /**
     * Name used for client timer used to run tasks
     */
    private static final String taskTimerName = "ClientTaskTimer";

    /**
     * Client's logger
     */
    private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.client");

	private URL serverUrl;

	private SflowService connection = null;

	private ClientAgentController agentModel;

	private ClientSubnetManager subnetManager;

	private SFlowTrendUI mainWindow;
	
	private UserSession session;

    /**
     * Latches after the first connection exception so that only the first one terminates the
     * client and prompts the user. Every connect attempt resets it to false.
     */
    private boolean exceptionReported = false;

    private Date lastDataTime;
    private java.util.Date lastActivity = new Date();

	/**
	 * Timer used to schedule tasks
	 */
	private Timer taskTimer = new Timer(taskTimerName, true);

	/**
	 * Progress dialog used to display connection progress
	 */
	private ProgressDialog connectDialog;

	private String clientId;

	/**
	 * Queries register here while they run, and listener callbacks look them up by query ID. The
	 * synchronized wrapper makes each put, get and remove atomic on its own; it does not lock
	 * across several calls.
	 */
	private Map<UUID, ClientQueryController> pendingQueries = 
        Collections.synchronizedMap(new HashMap<UUID, ClientQueryController>());

    private TableDefinitions serverModel;

	private ServerUpdateReceiver poller;
	private NotificationTask notifications;

	private HttpProxySelector proxySelector;

	/**
	 * Sets process-wide state: the proxy selector (when requested) and the default cookie handler
	 * apply to every connection the JVM opens, not only to this client's.
	 */
	public LocalClient(boolean useProxy)
	{
		Debugger.setClientActive();

		if (useProxy) {
			// Create and install HTTP proxy selector
			proxySelector = new HttpProxySelector();
			// Installed as the JVM default so that every URL connection, including those made by
			// the web-service connection, goes through this selector.
			ProxySelector.setDefault(proxySelector);
			// applyProxy dereferences proxySelector, so it can only be called on a client
			// constructed with useProxy true.
			applyProxy(Options.getInstance().getProxySettings());
		}

		// Create agent controller
		agentModel = new ClientAgentController(this);

		subnetManager = new ClientSubnetManager(this);

        // Get client ID
        clientId = UUID.randomUUID().toString();

        // A null store gives CookieManager its default in-memory store, so cookies last only for
        // the life of the process. ACCEPT_ALL keeps cookies from any server, which lets a server
        // session cookie be kept whichever host the user connects to.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/**
	 * Must be called after a successful connect: it reads connection and session, and both are
	 * null before login. It uses SwingUtilities.invokeAndWait, which cannot be called from the
	 * event dispatch thread.
	 */
	public void initialise(final MainFrame frame, final ServerInfo serverInfo)
	  throws ConnectionException
	{
        // Set license ID used when reporting errors
        Debugger.setLicenseId(serverInfo.getLicense().getLicenseId());

        // Set sFlow poll interval from server
        agentModel.setPollInterval(serverInfo.getSFlowPort());

        // Seeds the data and activity times from the server clock and the local clock, before any
        // update has arrived.
        lastDataTime = serverInfo.getServerTime();
        lastActivity.setTime(System.currentTimeMillis());

        // Update and show the frame if it is not ready yet
        if (frame != null && !frame.isReady()) {
            try {
                // Blocks until the frame is shown, so the main window built below comes up after
                // the frame. Failures are reported and initialisation carries on.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        frame.setLicenseName(serverInfo.getLicense().getLicenseId());
                        frame.display();
                    }
                });
            } catch (Exception ex) {
                Debugger.reportInternalError("LocalClient.initialise", ex);
            }
        }

        // Get the chart data source from the server connection
        serverModel = connection.getTableDefinitions();
        // Charts read from this shared static source, so it must be set before the main window and
        // its charts are created.
        ChartType.setDataSource(serverModel);

        // Create main window, before loading configuration from server    
        mainWindow = new SFlowTrendUI(this, serverInfo);

		// Update main window from server configuration
		try {
			// Runs on the event thread, because it changes Swing state through the main window.
			// session must be non-null here, and it is set by the connect that came before.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
                public void run() {
		            agentModel.setMaxActive(serverInfo.getMaxAgents());

                    mainWindow.onLicenseChanged(session.getUser(), session.getRole());
		            mainWindow.updateFromConfig(serverInfo, isLocal()); 
				}
			});
		} catch (Exception ex) {
            Debugger.reportInternalError("LocalClient.initialise", ex);
		}

		// Load agent descriptors from server
		agentModel.loadAgents();

		subnetManager.loadSubnets();

		// Display main window
		mainWindow.showWindow();

		// Start receiving updates from the server
		poller = new ServerUpdateReceiver(this, connection, serverInfo.getLastServerUpdate());
	}

	public void applyProxy(ProxySettings proxyConfig)
    {
		proxySelector.configure(proxyConfig);
	}
	
	public void refreshDisplay()
    {
        mainWindow.showWindow();
	}

    /**
     * Prompts only once: the copy sent back carries the user's choice and a final true, which
     * marks reporting as configured. The next call then skips the prompt.
     */
    public void configureReportExceptions(ServerOptions options) 
      throws ConnectionException, InvocationTargetException, InterruptedException
    {
        if (!options.isReportExceptionsConfigured()) {
		    boolean reportExceptions = mainWindow.reportExceptions(options);
			ServerOptions newOptions =
				new ServerOptions(options.getReceiverAddress(), options.getSFlowPort(),
								  options.isUseNatAddress(), options.getGlobalSnmpParams(),
								  options.getProxyConfig(), options.getEmailConfig(),
								  reportExceptions, true);
            // Failing to apply the options is only logged. The user's choice is then not kept, so
            // the prompt can appear again the next time this runs.
            try {
		        setServerOptions(newOptions);
			} catch(IOException ex) {
				log.warning("LocalClient.configureReportExceptions: sFlow port not open " +
							"when setting report exceptions: " + ex.getLocalizedMessage());
			}
        }
    }

	public void startNotifications() {
		notifications = new NotificationTask(serverUrl, this);
	}

	/**
	 * Get agent model
	 * 
	 * @return the agent model
	 */
	public final ClientAgentController getAgentModel() {
		return agentModel;
	}

	public final ClientSubnetManager getSubnetManager() {
		return subnetManager;
	}

	/**
	 * Get client's main window
	 * 
	 * @return the client's main window
	 */
	public final SFlowTrendUI getMainWindow() {
		return mainWindow;
	}

	/**
	 * Get timer used to schedule tasks on this client
	 * 
	 * @return the timer used to schedule tasks on this client
	 */
	public final Timer getTaskTimer() {
		return taskTimer;
	}

	/**
	 * Get server model.
	 * @return the server model
	 */
	public final TableDefinitions getServerModel() {
		return serverModel;
	}

	/**
	 * Shows a progress dialog while the client is busy logging in.
	 * 
	 * @param host
	 *            the host of the sFlowTrend server to which we are trying to
	 *            log in
	 * @param port
	 *            the port number of the sFlowTrend server to which we are
	 *            trying to log in
	 * @param title
	 *            the application title
	 */
	private void showConnectInProgressDialog(final String host, final int port, final String title)
	{
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
                public void run() {
					// Create progress dialog
					final String prefix = "init.connect.";
					// Assigned on the event thread but read afterwards by the connecting thread.
					// invokeAndWait returns only after the assignment, so the connecting thread
					// sees the new dialog.
					connectDialog = new ProgressDialog(null, Localisation.getText(prefix + "title", title),
							taskTimer, Localisation.getText(prefix + "message", host, String.valueOf(port)));

					connectDialog.showDelayed(new ProgressDialog.Callback() {
						@Override
						public void onCancel() {
							// Cancelling the dialog terminates the whole application, not only
							// this connection attempt.
							SFlowTrend.getInstance().terminate(null);
						}
					});
				}
			});
		} catch (InterruptedException ex) {
            Debugger.reportInternalError("LocalClient.showConnectInProgressDialog", ex);
		} catch (InvocationTargetException ex) {
            Debugger.reportInternalError("LocalClient.showConnectInProgressDialog", ex);
		}
	}

	/**
	 * Hides the connect progress dialog
	 */
	private void hideConnectInProgressDialog() {
		// Queued on the event thread, so it runs after the invokeAndWait that created the dialog.
		// The null check makes repeated calls harmless; connectRemote hides the dialog twice.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				if (connectDialog != null) {
					connectDialog.setVisible(false);
					connectDialog.dispose();
					connectDialog = null;
				}
			}
		});
	}

	/**
	 * Logs in to a remote sFlowTrend API server
	 *
	 * @param frame the frame to use as the parent to exception message dialogs
	 * @param server
	 *            the host name of the sFlowTrend server
	 * @param https
	 *            if true, then connect using HTTPS (protocol is forced to HTTP
	 *            if this is false)
	 * @param title
	 *            the application title
	 * @throws ConnectionException
	 *             if a URL is invalid (should never happen)
	 * @throws RequestException
	 *             if the request fails
	 */
	public boolean connectToServer(String server, JFrame frame, boolean https, final String title)
        throws ConnectionException, RequestException
	{
		int port;
		// Create URL from host and port
		if (https) {
			// The default port comes from application properties and differs for HTTPS and HTTP.
			port = AppProps.getInt("client.https.serverPort");
        } else {
			port = AppProps.getInt("client.serverPort");
        }

        String previousUser = null;
        boolean success = false;
        ConnectionDetails previousConnection;

        try {
			connectRemote(server, port, https, null, null, title);
            success = true;
		} catch (UserException ex) {
            // Prompt for user and password
            ConnectionHistory connectionHistory =
                new ConnectionHistory(SFlowTrend.PREFS_ROOT);

            // Get previous host loggged into
            previousConnection = connectionHistory.getCurrent();
            if (previousConnection != null) {
                previousUser = previousConnection.getUser();
            }

            success = retryRemoteConnect(frame, server, port, https, previousUser,
                                         false, connectionHistory, title);
        }

        return success;
	}

	/**
	 * Sets serverUrl and connection before logging in. If the login then fails, those fields keep
	 * the new server while session keeps its old value.
	 */
	private void connectRemote(String server, int port, boolean https, String user,
							   String password, final String title) 
        throws ConnectionException, RequestException, UserException
    {
		// Reset so that a connection exception in this new session is reported again.
		exceptionReported = false;

        log.info("LocalClient.connect: trying to connect to remote server " + server + " on port " + port);

		// Show progress dialog
		showConnectInProgressDialog(server, port, title);

		try {
			// Default to the local host
			if ((server == null) || server.trim().isEmpty()) {
				server = "localhost";
			}

			// Resolve the host name so that unknown hosts fail early
			InetAddress address = InetAddress.getByName(server);
			if (address != null) {
			}

			// Create and save server URL
			serverUrl = new URL((https) ? "https" : "http", server, port, "");

			// Create Web Service connection
			connection = new RemoteServer(https, server, port, connectDialog);

		} catch (MalformedURLException ex) {
			throw new ConnectionException("LocalClient", "connect",
					"connectionException.urlException", ex.getLocalizedMessage());
		} catch (UnknownHostException ex) {
			throw new ConnectionException("LocalClient", "connect",
					"connectionException.urlException", ex.getLocalizedMessage());
		} catch (IOException ex) {
            throw new ConnectionException("LocalClient", "connect",
                "connectionException.sslError", ex.getLocalizedMessage());
		} catch (GeneralSecurityException ex) {
			throw new ConnectionException("LocalClient", "connect",
					"connectionException.sslError", ex.getLocalizedMessage());
        } finally {
            // Hide progress dialog
            hideConnectInProgressDialog();
        }

        try {
            // Log in to the server
            session = connection.login(clientId, user, password, SFlowTrend.getRevision(),
									   SFlowTrend.getVersion());
        } finally {
            // Hide progress dialog
            hideConnectInProgressDialog();
        }

		if (log.isLoggable(Level.INFO)) {
	        log.info("LocalClient.connect: " + this + " connected to remote server "
                     + server + " on port " + port);
		}
	}

	/**
	 * Use a local sFlowTrend API server.
	 *
	 * @param connection
	 *            the local connection to the sFlowTrend server
	 * @param frame the frame to use as the parent to exception message dialogs
	 * @throws ConnectionException
	 *             if a URL is invalid (should never happen)
	 * @throws RequestException
	 *             if the request fails
	 */
	public boolean connectWithServer(SflowService connection, JFrame frame, String title)
        throws ConnectionException, RequestException
    {
        exceptionReported = false;

        boolean success = false;
        try {
            connectLocal(connection, null, null, title);
            success = true;
        } catch(UserException ex) {
            // Prompt for user and password
            String previousUser = null;
            ConnectionHistory connectionHistory =
                new ConnectionHistory(SFlowTrend.PREFS_ROOT);

            // Get previous host loggged into
            ConnectionDetails previousConnection = connectionHistory.getCurrent();
            if (previousConnection != null) {
                previousUser = previousConnection.getUser();
            }

            success = retryLocalConnect(frame, connection, previousUser,
                                        connectionHistory, title);
        }

		return success;
	}

	/**
	 * The parameter shadows the field. The field is assigned only after login succeeds, so a
	 * failed login leaves the previous connection in place.
	 */
	private void connectLocal(SflowService connection, String user, String password, String title)
        throws ConnectionException, RequestException, UserException 
    {
        // Create and save server URL
        try {
            // The local web server always listens on localhost, on the configured web server port.
            serverUrl = new URL("http", "localhost", Configuration2.serverWebserverPort.getInt(), "");
        } catch (MalformedURLException ex) {
            throw new ConnectionException("LocalClient", "connect",
                "connectionException.urlException", ex.getLocalizedMessage());
        }

        exceptionReported = false;

        // Login to server
        session = connection.login(clientId, user, password, SFlowTrend.getRevision(), SFlowTrend.getVersion());
        this.connection = connection;

        if (log.isLoggable(Level.INFO)) {
	        log.info("LocalClient.connect: " + this + " connected to local server");
        }
	}

	/**
	 * The connection check comes first because session is null when disconnected, and the role
	 * lookup would then fail. Both failures throw the same "connection invalid" exception, so
	 * callers cannot tell them apart.
	 */
	private void checkPermission(ApiOperation operation)
        throws ConnectionException
    {
        if (!isConnected()) {
            log.severe("LocalClient." + operation.getApiName() + ": client not connected");
            throw new ConnectionException("LocalClient", operation.getApiName(),
                                          "connectionException.serverConnectionInvalid");
        }
        Role userRole = session.getRole();
        if (!userRole.hasPermission(operation.getAccess())) {
            log.severe("LocalClient." + operation.getApiName()
                       + ": client does not have permission to execute request");
            throw new ConnectionException("LocalClient", operation.getApiName(),
                                          "connectionException.serverConnectionInvalid");
        }
    }

	/**
	 * Handles a API connection exception in the local client.
	 * <p>
	 * The server connection is assumed to have failed, this returns the client
	 * to its initial disconnected state, and prompts the user to reconnect to
	 * the server.
	 */
	public void handleConnectionException(String source, ConnectionException exception)
    {
	    if (!exceptionReported) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("LocalClient.handleConnectionException: connection exception in ")
					.append(source).append(": ").append(exception).append('\n');
			Debugger.appendStackTrace(buffer, exception, 0);
			log.severe(buffer.toString());

			exceptionReported = true;

			// Assume API connection was lost and reset client state, then
			// prompt the user to log back into the server
			SFlowTrend.getInstance().terminate(exception.getLocalizedMessage());
		}
	}

	/**
	 * Terminates this connection with a client connection to an sFlowTrend
	 * server
	 *
	 * @throws ConnectionException
	 *             if the client is not connected
	 */
	public void disconnect() throws ConnectionException
    {
        checkPermission(ApiOperation.disconnect);
        if (poller != null) {
			poller.stop();
        }
		if (notifications != null) {
			notifications.stopThread();
		}

		serverUrl = null;

        connection.disconnect(session.getUser(), clientId);

		log.info("LocalClient.disconnect: connection " + session + " disconnected");
		// Clearing session and connection makes isConnected false, so every API call after this
		// fails in checkPermission.
		session = null;
		connection = null;
	}

	/**
	 * Returns true if we are connected to an sFlowTrend server
	 *
	 * @return true if we are connected to an sFlowTrend server
	 */
	public boolean isConnected() {
		// Both are needed: a remote connect sets connection before login, so a connection alone
		// does not mean the client is logged in.
		return (session != null) && (connection != null);
	}

	/**
	 * Returns true if we are connected locally.
	 *
	 * @return true if we are logged in locally.
	 */
	public boolean isLocal() {
		return isConnected() && (connection instanceof LocalServer);
	}

	/**
	 * Gets the ID used by the server to reference the current session.
	 *
	 * @return the session ID, or an empty string if not logged into the server.
	 */
	public String getSessionId() {
        // Returns the session user, or "" when not connected. Callers never get null.
        return isConnected() ? session.getUser() : "";
    }

    public Role getUserRole() {
        // A disconnected client is treated as a guest.
        return isConnected() ? session.getRole() : Role.guest;
    }

	/**
	 * Retrieves the users configured in the sFlowTrend server
	 *
	 * @return the users configured in the sFlowTrend server
	 * @throws ConnectionException
	 *             if the client is not connected
	 */
	public List<UserInfo> getUsers() throws ConnectionException {
		checkPermission(ApiOperation.getUsers);
		return connection.getUsers();
	}

	public void updateUser(UserInfo users, String password)
        throws ConnectionException, UserException
    {
        checkPermission(ApiOperation.userChanged);
		connection.updateUser(users, password);
	}

    public void removeUser(String login) throws ConnectionException {
        checkPermission(ApiOperation.removeUser);
        connection.deleteUser(login);
    }

	/**
	 * Collects the dialog input on the event thread for a caller on another thread. The public
	 * fields are filled only when the dialog is accepted, so after a cancel they hold the values
	 * from the previous accepted prompt.
	 */
	private class ConnectionPrompt {
		private final JFrame frame;

		public String server;
		public int port;
		public boolean https;
		public String user;
		public String password;

		private boolean accepted = false;

		ConnectionPrompt(JFrame frame) {
			this.frame = frame;
		}

		boolean promptLogin(final String user, final Exception exception, final String title) {
			try {
				// Blocks the calling thread until the modal dialog closes. Because of
				// invokeAndWait, this must not be called from the event dispatch thread.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						com.elbenia.sflowtrend.ui.dialogs.ConnectDialog connectDialog =
                            new com.elbenia.sflowtrend.ui.dialogs.ConnectDialog(frame, title);

						accepted = connectDialog.promptLogin(user, exception);
						if (accepted) {
							ConnectionPrompt.this.user = connectDialog.getUser();
							ConnectionPrompt.this.password = connectDialog.getPassword();
						}
					}
				});
			} catch (Exception ex) {
				// Leave accepted as false on exception
			}
			return accepted;
		}

		boolean promptConnect(final String server, final int port, final boolean https,
                              final String user, final boolean remoteOnly, final Exception exception, final String title) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						final com.elbenia.sflowtrend.ui.dialogs.ConnectDialog connectDialog =
                            new com.elbenia.sflowtrend.ui.dialogs.ConnectDialog(frame, title);

						accepted = connectDialog.promptConnect(user, server, port,
                                                               https, remoteOnly, exception);
						if (accepted) {
							ConnectionPrompt.this.user = connectDialog.getUser();
							ConnectionPrompt.this.password = connectDialog.getPassword();
							ConnectionPrompt.this.server = connectDialog.getServer();
							ConnectionPrompt.this.port = connectDialog.getPort();
							ConnectionPrompt.this.https = connectDialog.isHttps();
						}
					}
				});
			} catch (Exception ex) {
                log.severe("LocalClient,getConnectionInfo: exception from connection dialog: " + ex);
				// Leave accepted as false on exception
			}
			return accepted;
		}
	}

	/**
	 * Loops until a login succeeds or the user cancels. Each failure is passed back to the dialog,
	 * so the next prompt shows why the last attempt failed.
	 */
	private boolean retryLocalConnect(JFrame frame, SflowService connection, 
                                      String previousUser, ConnectionHistory connectionHistory,
                                      String title) 
    {
        boolean retry = true;
        Exception previousException = null;

        ConnectionPrompt dialog = new ConnectionPrompt(frame);
        String user = previousUser;

        // Keep prompting for user and password until user cancels this
        // dialog, or until we have successfully logged into the server.
        while (retry) {
            if (dialog.promptLogin(user, previousException, title)) {
                user = dialog.user;
                try {
                    connectLocal(connection, user, dialog.password, title);
                    retry = false;

                    // Try to updated connection history
                    if (connectionHistory != null) {
                        try {
                            ConnectionDetails details =
                                new ConnectionDetails("localhost", AppProps.getInt("client.serverPort"), false, user);
                            connectionHistory.add(details);
                        } catch (InstantiationException ex) {
                            // Leave history unchanged on failure
                        }
                    }
                } catch (ConnectionException | RequestException | UserException ex2) {
                    retry = true;
                    previousException = ex2;
                }
            } else {
                // User cancelled out of dialog, abort connection attempt
                retry = false;
            }
        }

        // Returns true after a cancel if a session was already established before this loop, since
        // it only tests session.
        return session != null;
    }

    /**
     * The values the user typed become the defaults for the next prompt, so a failed attempt keeps
     * the host, port, protocol and user. Only the password is asked for afresh.
     */
    private boolean retryRemoteConnect(JFrame frame, String host, int port, boolean https,
                                       String previousUser, boolean remoteOnly,
                                       ConnectionHistory connectionHistory, String title) 
    {
        boolean retry = true;
        Exception previousException = null;

        ConnectionPrompt dialog = new ConnectionPrompt(frame);
        String server = host;
        int serverPort = port;
        boolean secure = https;
        String user = previousUser;

        // Keep prompting for host and user until user cancels this
        // dialog, or until we have successfully logged into the server.
        while (retry) {
            if (dialog.promptConnect(server, serverPort, secure, user, remoteOnly, previousException, title)) {
                server = dialog.server;
                serverPort = dialog.port;
                secure = dialog.https;
                user = dialog.user;

                try {
                    // A failure here leaves connection pointing at the failed server until the
                    // next attempt replaces it.
                    connectRemote(server, serverPort, secure, user, dialog.password, title);
                    retry = false;

                    // Try to updated connection history
                    if (connectionHistory != null) {
                        try {
                            ConnectionDetails details =
                                new ConnectionDetails(server, serverPort, secure, user);
                            // History is saved only after a successful login. A failure to build
                            // the entry leaves the history as it was.
                            connectionHistory.add(details);
                        } catch (InstantiationException ex) {
                            // Leave history unchanged on failure
                        }
                    }

                } catch (ConnectionException | RequestException | UserException ex2) {
                    retry = true;
                    previousException = ex2;
                }
            } else {
                // User cancelled out of dialog, abort connection attempt
                retry = false;
            }
        }

        return session != null;
    }

	/**
	 * With no saved history it prompts with an empty host, the default HTTP port, HTTP and no
	 * user. An empty host connects to localhost if accepted unchanged.
	 */
	public boolean connectUsingSavedSettings(JFrame frame, String title) {
        String host = "";
        int port = AppProps.getInt("client.serverPort");
        boolean https = false;
        String user = "";

        ConnectionHistory connectionHistory =
            new ConnectionHistory(SFlowTrend.PREFS_ROOT);

        ConnectionDetails details = connectionHistory.getCurrent();
        if (details != null) {
            host = details.getServer();
            port = details.getPort();
            https = details.isHttps();
            user = details.getUser();
        }

        // remoteOnly is true, so the dialog offers only remote servers here.
        return retryRemoteConnect(frame, host, port, https, user, true, connectionHistory, title);
	}

	/**
	 * Called to terminate a client.
	 * <p>
	 * This logs out of the sFlowTrend server and disconnects from the server.
	 */
	public void terminate() {
		// Without this guard, disconnect would throw when there is nothing to terminate.
		// Exceptions while disconnecting are only logged, so termination always finishes.
		if (isConnected()) {
			try {
				disconnect();
			} catch (ConnectionException ex) {
				log.warning("LocalClient.terminate: exception disconnecting client: " + ex);
			}
		}
	}

	public String getRemoteHost() {
		if ((connection != null) && (connection instanceof RemoteServer)) {
			RemoteServer remote = (RemoteServer) connection;
			return remote.getHost();
		} else {
			return null;
		}
	}

	/**
	 * Gets the URL of the connected sFlowTrend server.
	 *
	 * @return the URL of the connected sFlowTrend server. Returns null if the
	 *         client is not connected.
	 */
	public URL getServerUrl() {
		return serverUrl;
	}

	/**
	 * Gets the list of active agents. 
	 *
	 * @return the list of active agents. An active agent is agent that is has sent some
	 *         sFlow during the current database retention period. 
	 */
	public ArrayList<ClientSFlowAgent> getAgents() {
		return agentModel.getAgents();
	}

	/**
	 * Gets the number of active agents.
	 *
	 * @return the number of active agents. An active agent is agent that has sent some
	 *         sFlow during the current database retention period. 
	 */
	public int getAgentCount() {
		return agentModel.getAgentCount();
	}

	/**
	 * Counts agents that are both enabled and polled, so it is never larger than
	 * getOnlineAgentCount, which counts enabled agents alone.
	 */
	public int getActiveAgentCount() {
		int active = 0;
		ArrayList<ClientSFlowAgent> agents = getAgents();
		for (ClientSFlowAgent agent : agents) {
			if (agent.isEnabled() && agent.isPolled()) {
				active++;
			}
		}

        return active;
	}

	public int getOnlineAgentCount() {
		int active = 0;
		ArrayList<ClientSFlowAgent> agents = getAgents();
		for (ClientSFlowAgent agent : agents) {
			if (agent.isEnabled()) {
				active++;
			}
		}

        return active;
	}

	public int getTotalAgentCount() {
		return agentModel.getAgentCount();
	}

	public ClientSFlowAgent getAgentByAddress(NetworkAddress address) {
	    return agentModel.getAgent(address);
	}

	/**
	 * Gets an agent by address. 
	 *
	 * @return the agent matching the specified address, or null if the agent
	 *         does not exist.
	 */
	public ClientSFlowAgent getAgent(NetworkAddress address) {
		return agentModel.findAgent(address);
	}

	public List<AgentInfo> getAgentList() throws ConnectionException {
        checkPermission(ApiOperation.getAgents);
		return connection.getAgentConfigs();
	}

	public Set<NetworkAddress> getSendingAgents() throws ConnectionException {
        checkPermission(ApiOperation.getSendingAgents);
		return connection.getAgentAddresses();
	}

	public IfTable getIfTable(NetworkAddress address) throws ConnectionException
    {
        checkPermission(ApiOperation.getIfTable);
		return connection.getIfTable(address);
	}

	/**
	 * Sends a changed agent configuration to the server.
	 *
	 * @param agentConfig
	 *            the configuration of the agent that changed.
	 */
	public void updateAgent(AgentConfig agentConfig) throws ConnectionException {
        checkPermission(ApiOperation.agentsChanged);
		connection.agentChanged(agentConfig);
	}

	public void setAgentEnabled(ClientSFlowAgent agent, boolean enabled)
        throws ConnectionException
    {
        checkPermission(ApiOperation.agentsChanged);
        AgentConfig agentConfig = agent.toDescriptor();
        agentConfig.setEnabled(enabled);
		connection.agentChanged(agentConfig);
	}

	/**
	 * Permission is checked even for an empty list, but an empty list sends no request. The set
	 * drops duplicate agents before the server call.
	 */
	public void removeAgents(List<ClientSFlowAgent> agents)
        throws ConnectionException
	{
        checkPermission(ApiOperation.removeAgents);
		if (agents.size() > 0) {
			Set agentIds = new HashSet<>(agents.size());
			for (ClientSFlowAgent agent : agents) {
				agentIds.add(agent.getAgent());
			}
			connection.removeAgents(agentIds);
		}
	}

	/**
	 * Set the server options
	 * 
	 * @param options the new server options
	 * @throws ConnectionException if a connection exception occurs.
	 * @throws IOException if there is no sFlow socket open
	 */
	public void setServerOptions(ServerOptions options) 
        throws ConnectionException, IOException
    {
        checkPermission(ApiOperation.setServerOptions);
		connection.setServerOptions(options);
	}

	public String testEmailConfiguration(EmailConfig emailConfiguration) 
        throws ConnectionException
    {
        checkPermission(ApiOperation.testEmailConfiguration);
		return connection.testEmailConfiguration(emailConfiguration);
	}

	public void setOwnPassword(String login, String oldPassword, String newPassword)
	  throws ConnectionException, UserException
	{
        checkPermission(ApiOperation.setOwnPassword);		
        connection.setOwnPassword(login, oldPassword, newPassword);
	}
	

	/**
	 * Sets the license key.
	 *
	 * @param key
	 *            the key to set the server's license to.
	 * @param user
	 *            the user part of the key
	 * @throws ConnectionException
	 *             if we could not connect to the server or if an error occured
	 *             while retrieving the server options.
	 */
	public void setLicense(String key, String user) throws ConnectionException,
            InvalidLicenseException
    {
        checkPermission(ApiOperation.setLicense);
		connection.setLicense(key, user);
	}

	public ServerInfo getServerInfo() throws ConnectionException {
		checkPermission(ApiOperation.getServerInfo);
		return connection.getServerInfo();
	}

    public ServerOptions getServerOptions() throws ConnectionException {
        checkPermission(ApiOperation.getServerOptions);
		return connection.getServerOptions();    
    }
	
	public List<SubnetInfo> getSubnets() throws ConnectionException {
		checkPermission(ApiOperation.getSubnets);
        return connection.getSubnets();
	}

	public void updateSubnets(List<SubnetInfo> subnets) throws ConnectionException {
		checkPermission(ApiOperation.updateSubnets);
        connection.updateSubnets(subnets);
	}

	private void registerQuery(ClientQueryController controller) {
		if (controller != null) {
			pendingQueries.put(controller.getQueryId(), controller);
		}
	}

	private void unregisterQuery(ClientQueryController controller) {
		if (controller != null) {
			pendingQueries.remove(controller.getQueryId());
		}
	}

	/**
	 * Create a query source.
	 *
	 * @param queryType 
	 *		the query type that defines the query. 
	 * @param attributes
	 *      the attributes, used in customTopFlow queries only.
	 * @param field
	 *      the field key used to extract data from the databases
	 * @param aggregate
	 *      should the graph aggregate data by host
	 * @return a query source that represents the specified query 
	 */
	private static QuerySpec.FieldSpec createQueryFilter(ReportType queryType,
												  MetricDimension[] attributes,
												  Metric field, boolean aggregate)
	{
		// Only customTopFlows uses the attributes, joined by commas: attributes named a and b give
		// "a,b". An empty array gives "". For other report types the attributes are ignored and
		// may be null.
		if (queryType == ReportType.customTopFlows) {
			StringBuilder attrNames = new StringBuilder();
			boolean first = true;
			for (MetricDimension attr : attributes) {
				if(first) {
					first = false;
				} else {
					attrNames.append(',');
				}
				attrNames.append(attr.getName());
			}

			return new QuerySpec.PredefinedCustomFields(attrNames.toString(), field, aggregate);
		} else {
			return new QuerySpec.PredefinedFields(queryType, field, aggregate);
		}
	}

	private static final UUID getSessionUuid(ClientQueryController controller) {
		if(controller == null) {
			return null;
		} else {
			return controller.getQueryId();
		}
	}

	/**
	 * Sends both ends as epoch milliseconds, as the server's period parser reads them: 1000 and
	 * 2000 give "1000,2000". Both dates must be non-null.
	 */
	private static final String formatTimeRange(Date fromTime, Date toTime) {
		return fromTime.getTime() + "," + toTime.getTime();
	}

	/** Milliseconds as the query's interval in whole minutes; under a minute is no interval (null). */
	private static Integer toMinutes(int interval) {
		return interval < 60000 ? null : interval / 60000;
	}


	/**
	 * Run a query to get the data for a single interface query.
	 *
	 * @param queryType 
	 *		the query type that defines the query. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agent 
	 *		the agent address
	 * @param ifIndex
	 *      the ifIndex
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @param attributes
	 *      the attributes, used in customTopFlow queries only.
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runSingleInterfaceQuery(ReportType queryType, Date fromTime, Date toTime,
											 int sampleInterval, NetworkAddress agent, long ifIndex,
											 Metric field, int maxResults, String orderBy,
											 ClientQueryController controller, boolean aggregate,
											 MetricDimension[] attributes)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runQuery: running single interface query " + queryType);
		}		

		QuerySpec.FieldSpec source = createQueryFilter(queryType, attributes, field, aggregate);
		// The where clause is the agent string, then '>', then the ifIndex: ifIndex 3 gives
		// "<agent>>3". agent must be non-null.
		String agentAndPort = agent.toString() + '>' + ifIndex;

		// sampleInterval is in milliseconds and the query takes whole minutes: 300000 gives 5 and
		// any value under 60000 gives none (null). The same conversion is used by every query
		// builder below.
		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, agentAndPort,
								maxResults, orderBy, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}


	/**
	 * Run a query to get the data for a query involving all interfaces.
	 *
	 * @param queryType 
	 *		the query type that defines the query. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agent 
	 *		the agent address
	 * @param protocol
	 *      the service or protocol (can be none for all services)
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runAllInterfacesQuery(ReportType queryType, Date fromTime, Date toTime,
                                           int sampleInterval, NetworkAddress agent, AppProtocol protocol,
                                           Metric field, int maxResults, String orderBy,
                                           ClientQueryController controller, boolean aggregate,
                                           MetricDimension[] attributes)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runQuery: running all interface query " + queryType);
		}		

		QuerySpec.FieldSpec source = createQueryFilter(queryType, attributes, field, aggregate);

		StringBuilder whereClause = new StringBuilder();
		// With no service, the clause is the agent string alone, and agent must then be non-null.
		// With a service it becomes service(NAME) or service(NAME,agent), and the agent may then
		// be null.
		if((protocol == null) || (protocol == AppProtocol.none)) {
			whereClause.append(agent.toString());
		} else {
			whereClause.append("service(").append(protocol.name());
			if (agent != null) {
				whereClause.append(',').append(agent);
			}
			whereClause.append(')');
		}

		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, whereClause.toString(),
							    maxResults, orderBy, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}

	/**
	 * Run a query to get the data for a datasource query.
	 *
	 * @param queryType 
	 *		the query type that defines the query. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agent 
	 *		the agent address
	 * @param dataSource
	 *		the data source key for the NodeSummary record
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runDataSourceQuery(ReportType queryType, Date fromTime, Date toTime, 
                                        int sampleInterval, NetworkAddress agent, Datasrc dataSource,
                                        Metric field, int maxResults, String orderBy,
                                        ClientQueryController controller, boolean aggregate)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runQuery: running datasrc query " + queryType);
		}		

		QuerySpec.FieldSpec source = new QuerySpec.PredefinedFields(queryType, field, aggregate);

		StringBuilder whereClause = new StringBuilder();
		// Written as agent>dataSource. Both must be non-null.
		whereClause.append(agent.toString()).append('>').append(dataSource.toString());

		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, whereClause.toString(),
							    maxResults, orderBy, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}


	/**
	 * Run a query to get the data for a 'circles' query.
	 *
	 * @param level 
	 *		the circles query level. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agent 
	 *		the agent address
	 * @param ifIndex
	 *      the ifIndex
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @param nameField the field used to identify nodes
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runCirclesQuery(QuerySpec.TopFlowsFields.TopFlowsType level, Date fromTime, Date toTime,
									 int sampleInterval, NetworkAddress agent, long ifIndex,
									 Metric field, int maxResults, String orderBy,
									 ClientQueryController controller, boolean aggregate,
									 HostIdentifierKind nameField)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runCirclesQuery: running single interface query " + level);
		}		

		QuerySpec.FieldSpec source = new QuerySpec.TopFlowsFields(level, field, aggregate, nameField);

		String agentAndPort = agent.toString() + '>' + ifIndex;

		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, agentAndPort,
								maxResults, orderBy, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}


	/**
	 * Run a query to get the data for a 'circles' query involving all interfaces.
	 *
	 * @param level 
	 *		the circles query level. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agent the address of the agent.
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @param nameField the field used to identify nodes
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runAllCirclesQuery(QuerySpec.TopFlowsFields.TopFlowsType level, Date fromTime, Date toTime,
										int sampleInterval, NetworkAddress agent, Metric field,
										int maxResults, String orderBy,
										ClientQueryController controller, boolean aggregate,
										HostIdentifierKind nameField)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runCirclesQuery: running all interface query " + level);
		}		

		QuerySpec.FieldSpec source = new QuerySpec.TopFlowsFields(level, field, aggregate, nameField);

		// Only the agent is given, with no '>' part, so the query covers all of the agent's
		// interfaces.
		String agentAndPort = agent.toString();

		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, agentAndPort,
							    maxResults, orderBy, false, getSessionUuid(controller));

		return executeQuery(query, controller);
	}

	/**
	 * Run a query to get the data for a 'circles' query involving multiple agents.
	 *
	 * @param level 
	 *		the circles query level. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agents the addresses of the agents.
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @param nameField the field used to identify nodes
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runMultiAgentCirclesQuery(QuerySpec.TopFlowsFields.TopFlowsType level, Date fromTime, Date toTime,
											   int sampleInterval, Set<NetworkAddress> agents,
											   Metric field, int maxResults, String orderBy,
											   ClientQueryController controller, boolean aggregate,
											   HostIdentifierKind nameField)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runMultiAgentCirclesQuery: running multi-agent query " + level);
		}		

		QuerySpec.FieldSpec source = new QuerySpec.TopFlowsFields(level, field, aggregate, nameField);

		StringBuilder whereClause = new StringBuilder();
		TextUtil.appendJoined(agents, whereClause, ",");

		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, whereClause.toString(),
								maxResults, orderBy, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}

	/**
	 * Run a query to get the data for multi-agent query. 
	 * <p>
	 * The query can be for a single service, multiple services or all services
	 * from a set of agents.
	 *
	 * @param queryType 
	 *		the query type that defines the query. 
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agents the addresses of the agents.
	 * @param protocol the service or protocol (can be none for all services)
	 * @param maxResults
	 *      the maximum number of results to return. 
	 * @param orderBy
	 *      the field to order the results by
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @param attributes
	 *      the attributes, used in customTopFlow queries only.
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runMultiAgentQuery(ReportType queryType, Date fromTime, Date toTime,
										int sampleInterval, Set<NetworkAddress> agents,
										AppProtocol protocol, Metric field, int maxResults,
										String orderBy, ClientQueryController controller,
										boolean aggregate, MetricDimension[] attributes)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runQuery: running multi-agent query " + queryType);
		}		

		QuerySpec.FieldSpec source = 
            createQueryFilter(queryType, attributes, field, aggregate);

		StringBuilder whereClause = new StringBuilder();
		// The agents are comma-joined alone, or wrapped as service(NAME,a1,a2) when a service is
		// given. A null set is left out only in the service form.
		if ((protocol == null) || (protocol == AppProtocol.none)) {
			TextUtil.appendJoined(agents, whereClause, ",");
		} else {
			whereClause.append("service(").append(protocol.name());
			if (agents != null) {
				whereClause.append(',');
				TextUtil.appendJoined(agents, whereClause, ",");
			}
			whereClause.append(')');
		}

		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, whereClause.toString(),
							    maxResults, orderBy, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}

	/**
	 * Run a query to perform a root-cause analysis on a set of threshold violations.
	 *
	 * @param fromTime
	 *      the time to query from
	 * @param toTime
	 *      the time to query to
	 * @param sampleInterval 
	 *      the sample interval. 
	 * @param agents the addresses of the agents.
	 * @param controller	 
	 *		This controller returns a UUID to the server. The server periodically
	 *		calls the onReportResult(UUID) to update the progress of the 
	 *		query to the controller, allowing it to update a progress bar. 
	 * @param aggregate
	 *      should the graph aggregate data by host
	 * @param type the ThresholdType to query.
	 * @param fullReport should the full report be generated.
	 * @return a QueryResults object containing the result of the query.
	 * @throws QueryException if the query failed
	 */
	public QueryResults runRootCauseQuery(Date fromTime, Date toTime, int sampleInterval,
									   Set<NetworkAddress> agents, ClientQueryController controller,
                                       boolean aggregate, ThresholdFilter.ThresholdMetric type, boolean fullReport)
        throws QueryException, ConnectionException
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runQuery: running root cause query");
		}		

		QuerySpec.FieldSpec source = new QuerySpec.RootCauseFields(type, fullReport, aggregate);

		StringBuilder whereClause = new StringBuilder();
		TextUtil.appendJoined(agents, whereClause, ",");

		// Root-cause queries pass 0 for the result count and no ordering, leaving both to the
		// server.
		QuerySpec query = new QuerySpec(source, formatTimeRange(fromTime, toTime),
								toMinutes(sampleInterval), null, whereClause.toString(),

								0, null, false, getSessionUuid(controller));
		return executeQuery(query, controller);
	}


	/**
	 * Run a query to get the data for a report type. 
	 * 
	 * @param reportType the type of report to run
	 * @param from       the query start date (in client's time)
	 * @param to         the query end date (in client's time)
	 * @param interval   the sampling interval
	 * @param hosts      the UUIDs of the hosts to report on
	 * @param count      the number of results to get
	 * @param controller the query controller to display progress on, can be null
	 * @param aggregate  should average values data be aggregated
	 * 
	 * @return a QueryResults object containing the result of the report.
	 * @throws QueryException if the report failed to run
	 */
	public QueryResults runHostQuery(ReportType reportType, Date from, Date to, int interval,
								  Set<UUID> hosts, Metric field, int count,
								  ClientQueryController controller, boolean aggregate)
        throws ConnectionException, QueryException
    {
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runQuery: running host query " + reportType);
		}		

        QuerySpec.FieldSpec source = new QuerySpec.PredefinedFields(reportType, field, aggregate);
		StringBuilder whereClause = new StringBuilder();
		// Host UUIDs are sent as hosts(id1,id2). The interval is converted from milliseconds to
		// whole minutes, as in the other queries. A physical host has no parent key, so rows with
		// null keys are kept.
		whereClause.append("hosts(");
		TextUtil.appendJoined(hosts, whereClause, ",");
		whereClause.append(')');

        QuerySpec query = new QuerySpec(source, formatTimeRange(from, to), toMinutes(interval),
                                null, whereClause.toString(),
								count, null, true, getSessionUuid(controller));
		return executeQuery(query, controller);
    }

    public QueryResults runCustomQuery(Date from, Date to, ClientQueryController controller,
                                    HostIdentifierKind nameField, InterfaceAttribute ifResolution)
        throws ConnectionException, QueryException
    {
        QuerySpec.FieldSpec source = new QuerySpec.EventFields(nameField, ifResolution);

        // Interval, where clause, count and order are all left empty. Only the time range, the
        // name source and the progress ID are sent. Each event leaves some keys empty (a system
        // event has no agent, a threshold event no report), so rows with null keys are kept.
        QuerySpec query = new QuerySpec(source, formatTimeRange(from, to), null,
                                null, null, 0, null, true, getSessionUuid(controller));
        return executeQuery(query, controller);
    }

	/**
	 * The controller is registered before the request, so progress callbacks that arrive during
	 * the query can find it. The finally block always unregisters it, on success, on error, and
	 * when the server reports a failure. A null controller is simply skipped.
	 */
	private QueryResults executeQuery(QuerySpec query, ClientQueryController controller) 
      throws QueryException, ConnectionException 
    {
        checkPermission(ApiOperation.runQuery);
        try {
		    registerQuery(controller);
		    QueryResults result = connection.runQuery(query, session.getUser(), null,
                                                   Locale.getDefault());
        	// A server-side failure comes back as an error string inside the result rather than as
        	// an exception. It is turned into a QueryException here.
        	String exception = result.getError();
	        if(exception != null) {
		        throw new QueryException("LocalClient.runQuery", 
			        ServerResource.remoteException, exception);
        	}
        	return result;
        } finally {
	        unregisterQuery(controller);
        }	
	}

	public void terminateQuery(UUID sessionId) throws ConnectionException {
        checkPermission(ApiOperation.terminateQuery);
		connection.terminateQuery(sessionId, session.getUser());
	}

	/**
     * Get DNS information for a host
     *
     * @param ipAddress the IP address of the host to query 
     * @return the host information
     * @exception ConnectionException if a connection exception occurs
     */
    public HostInfo getHostInfo(String ipAddress) throws ConnectionException {
        checkPermission(ApiOperation.getHostInfo);
        if (log.isLoggable(Level.FINER)) {
            log.finer("LocalClient.getHostInfo: request for host info for " + ipAddress);
        }
        Options options = Options.getInstance();
        // Sends the user's current naming policies, so names are resolved as the options in effect
        // at the time of the call say.
        return connection.getHostInfo(ipAddress, options.getAgentNamePolicy().getMibField(),
                                                  options.getPortNamePolicy().getMibVariable());
    }

    NotificationsResponse getNotifications() throws ConnectionException {
        checkPermission(ApiOperation.getNotifications);
		return connection.getNotifications();
    }

    /**
     * @param name         the report name
     * @param description  the report description (can be null or empty)
     * @param query        the query capturing the report parameters in XML
     * @exception ConnectionException thrown if the report could not be saved.
     */
    public Report createReport(String name, String description, String query) 
      throws ConnectionException
	{
        checkPermission(ApiOperation.createReport);
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.createReport: creating report " + name);
		}
		return connection.createReport(name, description, query);
	}
	
	/**
	 * Get the reports saved by the sFlowTrend user.
	 * @return the user's reports
	 */
	public Collection<Report> getReports() throws ConnectionException {
        checkPermission(ApiOperation.getReports);
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.getReports: getting reports");
		}
		return connection.getReports(null);
	}

	public ReportInstance runReport(Report report, ClientQueryController controller, boolean ipPortSort)
        throws ConnectionException
	{
        checkPermission(ApiOperation.runReport);
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.runReport: running report " + report);
		}
        try {
            // With no controller, the owner ID stays null and nothing is registered. The
            // unregister in finally then does nothing.
            UUID ownerId = null;
            if (controller != null) {
                registerQuery(controller);
                ownerId = controller.getQueryId();
            }

            ReportInstance reportLink = connection.runReport(report, ownerId, session.getUser(),
                                                         null, Locale.getDefault(), ipPortSort);
            return reportLink;
        } catch (URISyntaxException ex) {
            throw new ConnectionException("LocalClient", "connect",
                "connectionException.urlException", ex.getLocalizedMessage());
        } finally {
	        unregisterQuery(controller);
        }
	}

	public boolean saveReport(Report report) throws ConnectionException {
        checkPermission(ApiOperation.saveReport);
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.saveReport: saving report " + report);
		}
		return connection.saveReport(report);
	}

	public boolean deleteReport(String name) throws ConnectionException {
        checkPermission(ApiOperation.deleteReport);
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.deleteReport: deleting report " + name);
		}
		return connection.deleteReport(name);
	}

    /**
     * Get the dates and times at which a report was run.
     *
     * @param reportName the name of the report
     * @return the report results
     * @exception ConnectionException thrown if a connection exception occurs
     */
	public Collection<ReportInstance> getReportResults(String reportName) 
      throws ConnectionException
	{
        checkPermission(ApiOperation.getReportResults);
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.getReportResults: getting results of report " + reportName);
		}
        try {
		    return connection.getReportResults(reportName, Locale.getDefault());
        } catch (URISyntaxException ex) {
            throw new ConnectionException("LocalClient", "connect",
                "connectionException.urlException", ex.getLocalizedMessage());
        }
	}

	public boolean deleteReportResults(String name, Date timeStamp)
        throws ConnectionException
	{
        checkPermission(ApiOperation.deleteReportResult);
		if (log.isLoggable(Level.FINER)) {
			// A null timestamp deletes every stored result of the report; a non-null one deletes
			// only that run.
			if (timeStamp != null) {
				log.finer("LocalClient.deleteReportResults: deleting results of report "
					      + name + ", timestamp = " + timeStamp.getTime());
			} else {
				log.finer("LocalClient.deleteReportResults: deleting all results of report "
					      + name);
			}
		}
		return connection.deleteReportResult(name, timeStamp);
	}

	/**
	 * Get the threshold settings from the server for a given IfCounters
	 * object.
	 *
	 * @param agent the address of the agent
	 * @param ifIndex the ifIndex
	 * @return the threshold settings from the server, or null if this 
	 * IfCounters does not have any defined thresholds.
	 * @throws ConnectionException if a connection exception occurred.
	 */
    public final MagnitudeSet getThresholdValue(NetworkAddress agent, long ifIndex)
        throws ConnectionException
    {
        // Asks without averages, with bucket interval 0. Returns a threshold only when exactly one
        // entry comes back; zero entries, or more than one, give null.
        List<ThresholdEntry> entries = getThresholdValues(agent, ifIndex, 0, false);
        if (entries.size() == 1) {
            return entries.get(0).getThresholdValue();
        } else {
            return null;
        }
    }

	/**
	 * Get the threshold settings from the server for a given IfCounters
	 * object.
	 *
	 * @param agent the address of the agent
	 * @param ifIndex the ifIndex
	 * @param bucketInterval the bucket interval for actual averages
	 * @param getAverages if true, then the actual average values over the last 
	 * 'bucketInterval' seconds will be sent to the client
	 * @return the threshold settings from the server, or null if this 
	 * IfCounters does not have any defined thresholds.
	 * @throws ConnectionException if a connection exception occurred.
	 */
	public final List<ThresholdEntry>
        getThresholdValues(NetworkAddress agent, long ifIndex, int bucketInterval, boolean getAverages)
          throws ConnectionException
    {
        checkPermission(ApiOperation.getThresholdValues);
		return connection.getThresholdValues(agent, ifIndex, bucketInterval, getAverages);
	}

	/**
	 * Gets the threshold configurations from the server for an interface.
	 *
	 * @param agent the agent address
	 * @param ifIndex the interface index
	 * @return the configured thresholds
	 */
	public final ThresholdSetting getThreshold(NetworkAddress agent, long ifIndex)
        throws ConnectionException
    {
        checkPermission(ApiOperation.getThreshold);
		return connection.getThreshold(agent, ifIndex);
	}

	/**
	 * Sets the inbound and outboud thresholds for an IfCounters object.
	 *
	 * @param agent the agent
	 * @param ifIndex the ifIndex
	 * @param thresh the thresholds to set, can be null if the threshold is to
	 *        be cleared.
	 * @throws ConnectionException if a connection error occurs
	 */
	public final void setThreshold(NetworkAddress agent, long ifIndex, IfCountersThreshold thresh)
        throws ConnectionException
    {
        checkPermission(ApiOperation.setThreshold);
		connection.setThreshold(agent, ifIndex, thresh);
	}

    /**
     * Get the configured event actions
     *
     * @return the configured event actions
     * @exception ConnectionException if a RPC exception occurs
     */
    public List<EventAction> getEventActions() throws ConnectionException {
        checkPermission(ApiOperation.getEventActions);
        return connection.getEventActions();
    }

    /**
     * Update a configured event action
     *
     * @param action the current configuration for the action
     * @exception ConnectionException if a remote procecure call fails
     */
    public void updateEventAction(EventAction action) throws ConnectionException {
        checkPermission(ApiOperation.updateEventAction);
        connection.updateEventAction(action);
    }

    public void deleteEventAction(long id) throws ConnectionException {
        checkPermission(ApiOperation.deleteEventAction);
        connection.deleteEventAction(id);
    }

	/**
	 * Called to handle agent changes from the counter updater.
	 *
	 * @param agent
	 *            the details of the agent that changed.
	 */
    @Override
	public void onAgentChanged(AgentInfo agent) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.agentChanged: " + agent);
		}

		agentModel.updateAgent(agent);
	}

    @Override
	public void onAgentStateChanged(NetworkAddress address, AgentState state) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.agentStateChanged: agent = " + address
					  + ", state = " + state);
		}

		agentModel.setAgentState(address, state);
	}

    @Override
	public void onAgentRemoved(NetworkAddress address) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("LocalClient.removeAgent: removing " + address);
		}
		agentModel.removeAgent(address);
	}

    @Override
	public void onDisconnect() {
        try {
			// The notification task queues a fetch of new notifications. A connection failure goes
			// through the single-report handler.
			if (notifications != null) {
				notifications.queueNewNotifications();
			}
        } catch(ConnectionException ex) {
            handleConnectionException("LocalClient.notificationsAvailable", ex);
        }
    }

    @Override
	public void onServerInfo(ServerInfo serverInfo) {
		// Update client configuration
        mainWindow.updateConfigLater(serverInfo, isLocal());

        // Set license ID used when reporting errors
        Debugger.setLicenseId(serverInfo.getLicense().getLicenseId());

        // Enable or disable exception reporting
        Debugger.setReportingEnabled(serverInfo.isReportExceptions());

        // Tabs are refreshed only when the value actually changes, so repeated server info updates
        // with the same value do not cause a refetch.
        if (agentModel.getPollInterval() != serverInfo.getSFlowPort()) {
            // Update sFlow poll interval in agent model
            agentModel.setPollInterval(serverInfo.getSFlowPort());

            // Allow tabs to refetch data when poll interval changes
            mainWindow.refreshTabsAndStatus(serverInfo.getSFlowPort());
        }
	}

    @Override
	public void onReportClosed() {
        try { 
		    subnetManager.loadSubnets();
        } catch (ConnectionException ex) {
            handleConnectionException("LocalClient.subnetsChanged", ex);
        }
	}

    @Override
    public void onRefreshDone() {
        if (log.isLoggable(Level.FINER)) {
            log.finer("LocalClient.outOfMemory");
        }
        mainWindow.showOutOfMemory();
    }

    @Override
    public void onRange(long used, long free) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("LocalClient.lowMemory: " + used + " bytes used, " + free + " bytes free");
        }
        mainWindow.showLowMemory(used, free);
    }

    @Override
    public void onValue(int threadCount, double rate) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("LocalClient.tick: " + threadCount + " progress, sampleRate = " + rate);
        }
        mainWindow.showLoad(threadCount, rate);
    }

	@Override
	public void onDateChanged(Date date)
    {
        if (log.isLoggable(Level.FINER)) {
            log.finer("LocalClient.chartDataAvailable");
        }

        // Both the data time and the local activity time move forward here. onLastUpdate below
        // moves only the data time.
        lastDataTime = date;
        lastActivity.setTime(System.currentTimeMillis());
        mainWindow.refreshSelectedTab();
	}

    @Override
	public void onLastUpdate(Date date) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("LocalClient.eventsAvailable");
        }

        lastDataTime = date;
        mainWindow.resetSelectedTab();
	}

    @Override
	public void onReportResult(UUID queryId, int row, int rowCount) {
        // The lookup tolerates unknown IDs, such as a query that has already finished and been
        // unregistered; those updates are dropped.
        ClientQueryController controller = pendingQueries.get(queryId);
        if (controller != null) {
            controller.updateProgress(row, rowCount);
        }
	}

	@Override
	public void onReportRemoved(UUID queryId) {
        ClientQueryController controller = pendingQueries.get(queryId);
        if (controller != null) {
			controller.hideView();
        }
	}

    public final Date getLastDataTime() {
        return lastDataTime;
    }

    public final Date getLastActivity() {
        return lastActivity;
    }

    @Override
    public String getId() {
        return clientId;
    }

    @Override
	public String toString() {
		// Identified by client ID, which is generated once per client instance and appears in the
		// connect log lines.
		return "LocalClient(" + clientId + ')';
	}
}
