/*
 * Runs the server side of the application. The constructor loads the config and state preferences,
 * moving any XML files over to JSON. It then sets up proxy, notification, e-mail, syslog and
 * license monitoring, opens the flow database, and wires the flow collector, sFlow receiver and
 * engine together. Last, it starts the embedded Jetty web server, whose servlets and WebSocket
 * handlers are handed this object and call back into it. Most public methods are thin entry points
 * that delegate to the engine, database, report engine, user manager or event dispatcher, and
 * client events flow through the shared EventDispatcher. Mutable state used across threads
 * includes the preference nodes, the current sFlow port and NAT flag, the collecting state and the
 * running-task map.
 */
package com.elbenia.sflowtrend.e;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.b.SFlowReceiver;
import com.elbenia.sflowtrend.b.b.Agent;
import com.elbenia.sflowtrend.b.b.HostTarget;
import com.elbenia.sflowtrend.b.b.InvalidHostException;
import com.elbenia.sflowtrend.c.ClientEvent;
import com.elbenia.sflowtrend.c.EventAction;
import com.elbenia.sflowtrend.c.EventActionManager;
import com.elbenia.sflowtrend.c.EventSeverity;
import com.elbenia.sflowtrend.c.LogEvent;
import com.elbenia.sflowtrend.d.AgentDetails;
import com.elbenia.sflowtrend.d.EngineConfig;
import com.elbenia.sflowtrend.d.ReceiverAddress;
import com.elbenia.sflowtrend.e.b.AgentConfig;
import com.elbenia.sflowtrend.e.b.AgentInfo;
import com.elbenia.sflowtrend.e.b.ClientSession;
import com.elbenia.sflowtrend.e.b.NotificationSnapshot;
import com.elbenia.sflowtrend.e.b.PasswordException;
import com.elbenia.sflowtrend.e.b.ResourceNames;
import com.elbenia.sflowtrend.e.b.Role;
import com.elbenia.sflowtrend.e.b.ServerOptions;
import com.elbenia.sflowtrend.e.b.ServerStatus;
import com.elbenia.sflowtrend.e.b.Subnet;
import com.elbenia.sflowtrend.e.b.UpdatePayload;
import com.elbenia.sflowtrend.e.b.UserInfo;
import com.elbenia.sflowtrend.e.b.VersionException;
import com.elbenia.sflowtrend.e.b.b.AgentEvent;
import com.elbenia.sflowtrend.e.b.b.AgentInfoEvent;
import com.elbenia.sflowtrend.e.b.b.LowMemoryEvent;
import com.elbenia.sflowtrend.e.b.b.MemoryEvent;
import com.elbenia.sflowtrend.e.b.b.PacketRateEvent;
import com.elbenia.sflowtrend.e.b.b.PageReleaseEvent;
import com.elbenia.sflowtrend.e.b.b.PageRequestEvent;
import com.elbenia.sflowtrend.e.b.b.RefreshEvent;
import com.elbenia.sflowtrend.e.b.b.ReloadEvent;
import com.elbenia.sflowtrend.e.b.b.ServerEvent;
import com.elbenia.sflowtrend.e.b.b.ServerStatusEvent;
import com.elbenia.sflowtrend.e.b.b.SubnetsEvent;
import com.elbenia.sflowtrend.e.b.b.TaskCancelledEvent;
import com.elbenia.sflowtrend.e.b.b.TimestampEvent;
import com.elbenia.sflowtrend.jpow.EventHandler;
import com.elbenia.sflowtrend.jpow.JPoWRouter;
import com.elbenia.sflowtrend.jpow.PingJPoWlet;
import com.elbenia.sflowtrend.jpow.SubscribeJPoWlet;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.notification.Notification;
import com.elbenia.sflowtrend.notification.NotificationQueue;
import com.elbenia.sflowtrend.auth.UserManager;
import com.elbenia.sflowtrend.servlet.AuthenticationFilter;
import com.elbenia.sflowtrend.servlet.PersistentAuthenticationFilter;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportEngine;
import com.elbenia.sflowtrend.report.ReportReference;
import com.elbenia.sflowtrend.report.ReportResult;
import com.elbenia.sflowtrend.report.ScheduleStatus;
import com.elbenia.sflowtrend.prefs.DirectoryUtil;
import com.elbenia.sflowtrend.prefs.EmailSettings;
import com.elbenia.sflowtrend.prefs.GeoIp;
import com.elbenia.sflowtrend.prefs.Hostname;
import com.elbenia.sflowtrend.prefs.HttpProxySelector;
import com.elbenia.sflowtrend.prefs.JsonPreferences;
import com.elbenia.sflowtrend.prefs.KeyStoreUtil;
import com.elbenia.sflowtrend.prefs.LicenseInfo;
import com.elbenia.sflowtrend.prefs.LicenseStatus;
import com.elbenia.sflowtrend.prefs.LocalisedMessage;
import com.elbenia.sflowtrend.prefs.LocalisedString;
import com.elbenia.sflowtrend.prefs.ProxySettings;
import com.elbenia.sflowtrend.prefs.RangeParser;
import com.elbenia.sflowtrend.prefs.SyslogSender;
import com.elbenia.sflowtrend.prefs.XmlPreferencesFactory;
import com.elbenia.sflowtrend.cache.FlowMgr;
import com.elbenia.sflowtrend.j.MimeType;
import com.elbenia.sflowtrend.j.ServerBean;
import com.elbenia.sflowtrend.k.DataContext;
import com.elbenia.sflowtrend.k.DataSource;
import com.elbenia.sflowtrend.k.SinkException;
import com.elbenia.sflowtrend.k.TimeStamp;
import com.elbenia.sflowtrend.k.UnknownAgentException;
import com.elbenia.sflowtrend.k.UnknownIfIndexException;
import com.elbenia.sflowtrend.k.b.DataListener;
import com.elbenia.sflowtrend.k.b.Sample;
import com.elbenia.sflowtrend.k.b.ThresholdSettings;
import com.elbenia.sflowtrend.k.b.TragetValue;
import com.elbenia.sflowtrend.k.d.Aggregator;
import com.elbenia.sflowtrend.k.d.HostInfo;
import com.elbenia.sflowtrend.k.d.HostQuery;
import com.elbenia.sflowtrend.k.d.QueryException;
import com.elbenia.sflowtrend.k.d.QueryFilter;
import com.elbenia.sflowtrend.k.d.QueryInterruptedException;
import com.elbenia.sflowtrend.k.d.QueryRange;
import com.elbenia.sflowtrend.k.d.QueryResult;
import com.elbenia.sflowtrend.k.d.QuerySpec;
import com.elbenia.sflowtrend.k.d.QueryTask;
import com.elbenia.sflowtrend.k.d.b.AgentColumn;
import com.elbenia.sflowtrend.k.d.b.DescriptionColumn;
import com.elbenia.sflowtrend.k.d.b.FieldColumn;
import com.elbenia.sflowtrend.k.d.b.NameColumn;
import com.elbenia.sflowtrend.k.d.b.NoteColumn;
import com.elbenia.sflowtrend.k.d.b.RateColumn;
import com.elbenia.sflowtrend.k.d.b.StateColumn;
import com.sun.mail.smtp.SMTPMessage;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.IDN;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.http.Cookie;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * The main server class responsible for loading and saving preferences,
 * creating and starting both the sFlow receiver and the web server
 * to which clients connect.
 */
public class LocalServer
implements AgentMonitor.StateListener {
    /**
     * Sizes scratchBuffer, a block of heap held in reserve so that onOutOfMemory can drop it and
     * free some memory before logging and shutting down.
     */
    private static final int MAX_PACKET_SIZE = 10000;
    /**
     * Also returned by getMaxAgents when a license exists but carries no maxAgents property.
     */
    private static final int DEFAULT_MAX_AGENTS = 5; // Limit if no license is available
    /**
     * Child node of the config preferences that holds the sFlow receiver settings read and written
     * by SflowSettings, updateSFlowPort and updateReceiverAddress.
     */
    private static final String SFLOW_PREFS_NODE = "sflow";
    private static final String PROXY_NODE = "proxy";
    private static final String EMAIL_NODE = "email";
    /**
     * Stored directly on the config root; isReportingExceptions treats a missing value as true, so
     * exception reporting is on until it is turned off.
     */
    private static final String REPORT_EXCEPTIONS_KEY = "reportExceptions";
    /**
     * Stored on the config root; a missing value reads as false, and applyServerOptions overwrites
     * it on every call.
     */
    private static final String REPORT_EXCEPTIONS_CONFIGURED_KEY = "reportExceptionsConfigured";
    /**
     * Name of the daemon Timer thread that the dispatcher, notifier, agent monitor, engine, user
     * manager and report engine all share.
     */
    private static final String TIMER_NAME = "ServerTaskTimer";
    private static final String HTTP_SERVER_THREAD_NAME = "httpserver";

    /**
     * Every servlet path, the report data URL and the user manager's cookie path sit under this
     * context path.
     */
    private static final String CONTEXT_PATH = "/sflowtrend";
    private static final String HOME_PAGE = "sflowtrend.html";
    private static final String INDEX_PAGE = "index.html";
    /**
     * Bundle path passed to the template servlets that render the client HTML page and globals
     * script.
     */
    private static final String CLIENT_BUNDLE_PATH = "resources/bundles/sFlowTrend-client";

    /**
     * Collecting state reported in ServerStatus; only setCollecting changes it, and only when a
     * receiver exists, so it stays stopped otherwise.
     */
    public static enum ServerState {
        collecting,
        stopped;

        private static final String KEY_PREFIX = "serverState.";

        /**
         * Builds a message key by prefixing the constant name, giving "serverState.collecting" or
         * "serverState.stopped".
         */
        public String getStateKey() { return KEY_PREFIX + toString(); }
    }

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.server");
    /**
     * The JSON and XML pairs below name the same preference tree in two formats; parsePreferences
     * copies an XML tree into JSON and then deletes the XML file.
     */
    private static final String CONFIG_JSON_FILE = "config.json";
    private static final String CONFIG_XML_FILE = "config.xml";
    private static final String STATE_JSON_FILE = "state.json";
    private static final String STATE_XML_FILE = "state.xml";
    private static final String PREFS_ROOT_NODE = "sflowtrend";
    private static final String ID_KEY = "id";
    /**
     * Directories and files below are resolved against the application home directory.
     */
    private static final String PREFERENCES_DIR = "preferences";
    private static final String USERS_DIR = "users";
    private static final String REPORTS_DIR = "reports";
    private static final String SCHEDULE_STATUS_FILE = "scheduleStatus.json";

    /**
     * Read once when the class loads; when the system property is set, buildServerStatus reports
     * this name instead of looking up the host name.
     */
    private static final String HOSTNAME_OVERRIDE = System.getProperty("com.elbenia.sflowtrend.hostname");

    /**
     * Gzipped GeoIP country database bundled on the class path; the constructor decompresses it
     * into GEOIP_FILE in the home directory on every start.
     */
    private static final String GEOIP_COUNTRY_RESOURCE = "/resources/GeoLite2-Country.mmdb.gz";
    private static final String GEOIP_FILE = "geoip.dat";
    /**
     * Legacy file name that the constructor deletes if it is still present.
     */
    private static final String GEOIP_V6_FILE = "geoipv6.dat";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms; getHostInfo uses it both as the query window and as the query
     * interval.
     */
    private static final long ONE_HOUR_MILLIS = 60L * 60L * 1000L;

    private static final String UTF8 = "UTF-8";

    /**
     * As with the preferences, both a JSON and an XML event-action file name are handed to
     * EventActionManager.
     */
    private static final String EVENT_ACTIONS_XML_FILE = "eventActions.xml";
    private static final String EVENT_ACTIONS_JSON_FILE = "eventActions.json";
    /**
     * Class-path key store that loadKeyStore falls back to when the configured key store file
     * cannot be read or loaded.
     */
    private static final String DEFAULT_KEY_STORE_RESOURCE = "/resources/defaultSSLKeyStore";
    /**
     * Jetty's RequestLogWriter replaces the yyyy_mm_dd part with the current date, giving one log
     * file per day in the debug log directory.
     */
    private static final String REQUEST_LOG_PATTERN = "http-request-yyyy_mm_dd.log";
    /**
     * Both thresholds are read once at class load, so a changed setting takes effect only after a
     * restart; every ServerStatus carries them to clients.
     */
    private static final int THRESHOLD_MARGINAL = ServerConfig.thresholdMarginal.getInt();
    private static final int THRESHOLD_CRITICAL = ServerConfig.thresholdCritical.getInt();

    /**
     * One formatter per thread because SimpleDateFormat keeps mutable state and is not
     * thread-safe; it uses the JVM default time zone and writes no zone offset.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT
    = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
    };

    /**
     * Accepts the same layout that DATE_FORMAT writes, with optional surrounding whitespace; it
     * checks only digit counts, so a month field of 99 still matches.
     */
    private static final Pattern TIMESTAMP_PATTERN
    = Pattern.compile("^\\s*\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\s*$");

    /**
     * Tasks started by runQuery and runReport, keyed by task UUID, so that completeTask, called
     * from another request thread, can find and stop them; synchronized for that cross-thread use.
     */
    private Map<UUID, TaskMonitor> runningTasks
    = Collections.synchronizedMap(new HashMap<UUID, TaskMonitor>());
    private Engine engine;
    private DataContext database;
    private FlowMgr collector;
    private SFlowReceiver receiver;
    private AgentMonitor agentMonitor;
    private UserManager userManager;
    /**
     * lastCounter and lastSample persist between computeRate calls, so each rate covers only the
     * interval since the previous call.
     */
    private int lastCounter = 0;
    private int lastSample = 0;
    /**
     * Only onOutOfMemory touches this buffer, setting it to null so the memory can be reclaimed.
     */
    private byte[] scratchBuffer = new byte[MAX_PACKET_SIZE];
    /**
     * Root of config.json; sflowPrefs and the proxy and email nodes are children of it, so
     * flushing it also persists them.
     */
    private Preferences configPrefs;
    /**
     * Root of state.json, shared with the notification queue, event-action manager and report
     * engine, and flushed during shutdown.
     */
    private Preferences statePrefs;
    private Preferences sflowPrefs;
    /**
     * Holds -1 when the constructor could not open the receiver port; ServerStatus reports this
     * value.
     */
    private int sflowPort;
    /**
     * True only when NAT was requested and NatAddress parsed a usable address; the constructor and
     * updateReceiverAddress clear or toggle it and persist the result.
     */
    private boolean useNatAddress;
    private Timer taskTimer;
    /**
     * Id of the current "bad port" notification; handleInvalidPort replaces it, and
     * updateSFlowPort removes it once a new port opens.
     */
    private String badPortMessageId = null;
    private ServerState serverState = ServerState.stopped;
    private ReportEngine reportManager;
    private PreferenceStore preferenceStore;
    private UserStore userStore;
    private ProxySettings proxySettings;
    private EmailSettings emailSettings;
    private SyslogSender syslogSender;
    private EventActionManager eventActionManager;
    /**
     * Buffers events that addEvent receives while eventActionManager is still null; the
     * constructor hands the list to the manager and then clears it.
     */
    private List<ClientEvent> pendingEvents = new ArrayList<ClientEvent>();
    /**
     * Created first in the constructor because almost every publish method and buildServerStatus
     * go through it.
     */
    private EventDispatcher eventDispatcher;
    private NotificationQueue clientNotifier;
    /**
     * Every proxy type except systemDefault when the OS name contains "linux"; loadProxySettings
     * and updateProxy replace a disallowed type with none.
     */
    private Set<ProxySettings.ProxyType> enabledProxyTypes;
    /**
     * Installed as the JVM-wide default ProxySelector in loadProxySettings, so later proxy changes
     * only need to update its settings.
     */
    private HttpProxySelector proxySelector = new HttpProxySelector();
    /**
     * Parsed once from configuration at construction; its address is null when no valid NAT
     * specification is configured.
     */
    private NatAddress natAddress;

    /*
     * Construct and start the sFlow receiver, and start the web server.
     */
    public LocalServer() {
        // Registered before anything else so that errors reported during the rest of construction
        // can reach this server.
        Debugger.setServer(this);
        // The true flag makes the timer thread a daemon, so it does not keep the JVM alive after
        // the other threads end.
        taskTimer = new Timer(TIMER_NAME, true);
        this.eventDispatcher = new EventDispatcher(taskTimer);

        // The JsonPreferences wrapper is kept because initDatabase and Engine need it as well as
        // its root node.
        JsonPreferences configRoot = parsePreferences(CONFIG_JSON_FILE, CONFIG_XML_FILE);
        this.configPrefs = configRoot.getRoot();
        this.statePrefs = parsePreferences(STATE_JSON_FILE, STATE_XML_FILE).getRoot();
        // Must follow loading configPrefs, since isReportingExceptions reads it.
        Debugger.setReportingEnabled(isReportingExceptions());

        enabledProxyTypes = EnumSet.allOf(ProxySettings.ProxyType.class);
        // Removing systemDefault before loadProxySettings runs means that a stored systemDefault
        // setting is replaced with none on Linux.
        if(System.getProperty("os.name").matches(".*[Ll]inux.*"))
            enabledProxyTypes.remove(ProxySettings.ProxyType.systemDefault);
        loadProxySettings(configPrefs);
        // Needs statePrefs, so it must be created after the state preferences are parsed.
        clientNotifier = new NotificationQueue(this, taskTimer, statePrefs);
        emailSettings = new EmailSettings(configPrefs.node(EMAIL_NODE));
        // On an IOException syslogSender stays null; sendSyslog checks for null and then skips
        // sending.
        try {
            syslogSender = new SyslogSender();
        } catch(IOException ioe) {
            Debugger.reportError(
                "LocalServer.LocalServer",
                ServerResource.eventActionSyslogSocketError,
                ioe.getLocalizedMessage()
            );
        }

        // Provides the installed license and the saved collecting flag that the rest of the
        // constructor depends on.
        agentMonitor = new AgentMonitor(this, this.taskTimer);
        boolean isCollecting = agentMonitor.isCollecting();
        LicenseInfo licenseInfo = agentMonitor.getLicense();

        // The paid product is selected only when a license exists and AgentMonitor does not
        // classify it as free.
        SFlowTrend.setProduct(licenseInfo != null && !AgentMonitor.isFreeLicense(licenseInfo));
        Debugger.logProductLicense(
            SFlowTrend.getProductName(),
            licenseInfo != null ? licenseInfo.getId() : null
        );

        // Register for changes to the server state
        agentMonitor.addListener(this);
        // Persistence needs both a license that allows it and the dbPersistent setting; see
        // isPersistent.
        initDatabase(isPersistent(licenseInfo), configRoot);

        // Events that addEvent queued in pendingEvents before this point are handed to the manager
        // through this list.
        eventActionManager = new EventActionManager(
            this,
            database,
            new File(SFlowTrend.getHomeDir(), EVENT_ACTIONS_JSON_FILE),
            new File(SFlowTrend.getHomeDir(), EVENT_ACTIONS_XML_FILE),
            statePrefs,
            pendingEvents
        );

        // Cleared after the hand-over so that the same events are not processed twice; from here
        // on addEvent goes straight to the manager.
        pendingEvents.clear();

        // A failure here is only reported; construction continues without the store that failed.
        try {
            preferenceStore
            = new PreferenceStore(new File(SFlowTrend.getHomeDir(), PREFERENCES_DIR));
            userStore
            = new UserStore(new File(SFlowTrend.getHomeDir(), USERS_DIR));
        } catch (IOException ioe) {
            Debugger.reportInternalError("LocalServer.LocalServer", ioe);
        }

        // Created after the database because both the collector and the database keep a reference
        // to each other.
        this.collector = new FlowMgr(this, database);
        database.setCollector(collector);
        // Created before the sFlow settings are applied because the NAT decision below needs its
        // parsed address.
        natAddress = new NatAddress();

        // Loaded from the config root rather than the sflow node.
        EngineConfig engineConfig = EngineConfig.load(configPrefs);
        sflowPrefs = configPrefs.node(SFLOW_PREFS_NODE);
        // Passing the current interface addresses makes load replace a saved local IP that no
        // longer belongs to this host with the first usable address.
        SflowSettings sflowSettings = SflowSettings.load(sflowPrefs, getLocalAddresses());
        sflowPort = sflowSettings.getSFlowPort();
        useNatAddress = sflowSettings.isNatEnabled();
        // If NAT is enabled but no NAT address was parsed, NAT is turned off, and the preference
        // is rewritten so the stored value matches.
        if(useNatAddress && natAddress.getAddress() == null) {
            useNatAddress = false;
            sflowSettings.setNatEnabled(useNatAddress);
            sflowPrefs.putBoolean(SflowSettings.USE_NAT_KEY, useNatAddress);
        }
        // The address given to the engine is the NAT address and port when NAT is on, otherwise
        // the chosen local address with the sFlow port.
        ReceiverAddress receiverAddress;
        if(useNatAddress)
            receiverAddress = new ReceiverAddress(natAddress.getAddress(), natAddress.getPort());
        else
            receiverAddress = new ReceiverAddress(sflowSettings.getLocalAddress(), sflowPort);
        // When the port cannot be opened, the port becomes -1 and NAT is turned off, and the
        // advertised address keeps its host but carries port -1.
        if(!initReceiver()) {
            sflowPort = -1;
            useNatAddress = false;
            receiverAddress = new ReceiverAddress(receiverAddress.getAddress(), -1);
        }
        // The engine takes the receiver, database, shared timer and the address computed above.
        engine = new Engine(this, receiver, database, taskTimer, configRoot, engineConfig, receiverAddress);
        // Derived from the license; 5 when there is no license or no maxAgents property.
        engine.setMaxAgents(getMaxAgents(licenseInfo));
        database.setEngine(engine);
        // The engine starts before the receiver begins delivering packets.
        if (receiver != null) {
            engine.start();
            receiver.start();
        }
        // Applies the agent monitor's saved collecting flag to the receiver and sets serverState
        // to match.
        setCollecting(isCollecting);

        try {
            // Must exist before startHttpServer, because every servlet is wrapped in an
            // authentication filter that holds it; failing to create it terminates the
            // application.
            userManager = UserManager.create(this, taskTimer, CONTEXT_PATH);
            LOG.info("LocalServer.LocalServer: server created");
        } catch(Exception ex) {
            LOG.severe("LocalServer: exception while creating user manager: "+ex.getMessage());
            SFlowTrend.terminate(ex.getMessage());
        }

        // Deletion failures caused by a SecurityException are logged and do not stop startup.
        try{
            // Remove the legacy IPv6 GeoIP database file
            File ipv6OldDatabaseFile = new File(SFlowTrend.getHomeDir(), GEOIP_V6_FILE);
            if(ipv6OldDatabaseFile.exists()) ipv6OldDatabaseFile.delete();
        } catch(SecurityException se){
            LOG.warning("LocalServer.LocalServer: could not delete legacy geopIP IPv6 database: "+se.getLocalizedMessage());
        }

        // Overwrites the country database from the bundled resource on each start; an IOException
        // is logged and the server runs without it.
        try {
            GeoIp.copy(
                new GZIPInputStream(getClass().getResourceAsStream(GEOIP_COUNTRY_RESOURCE)),
                new File(SFlowTrend.getHomeDir(), GEOIP_FILE)
            );
        } catch(IOException ioe) {
            LOG.severe("LocalServer.LocalServer: could not create geopIP database: "+ioe.getLocalizedMessage());
        }

        // The web server starts last, once all the components its servlets call into have been
        // created.
        startHttpServer();
    }

    /**
     * Reads every web setting from ServerConfig, builds the servlet context, handler chain and
     * report engine, then starts the server. The HTTP and HTTPS connectors are added and started
     * separately, each with its own error handling, and the resulting URLs are given to the report
     * engine.
     */
    private void startHttpServer() {
        // All of these values are read once here, so changes take effect only after a restart.
        int httpPort = ServerConfig.serverWebserverPort.getInt();
        int httpsPort = ServerConfig.serverWebserverHttpsPort.getInt();
        int outputBufferSize = ServerConfig.serverWebserverOutputBufferSize.getInt();
        int maxRequestHeaderSize = ServerConfig.serverWebserverMaxRequestHeaderSize.getInt();
        int maxResponseHeaderSize = ServerConfig.serverWebserverMaxResponseHeaderSize.getInt();
        long idleTimeout = ServerConfig.serverWebserverTimeout.getLong();
        boolean localOnly = ServerConfig.serverWebserverLocalOnly.getBoolean();
        boolean httpLocalOnly = ServerConfig.serverWebserverHttpLocalOnly.getBoolean();
        boolean forceHttps = ServerConfig.serverWebserverForceHttps.getBoolean();
        int hstsMaxAge = ServerConfig.serverWebserverHSTSMaxAge.getInt();

        // A loopback HTTP URL to the context root; the report manager receives it whether or not
        // the HTTP connector actually starts.
        URL localURL = null;
        try {
            localURL = new URL(
                "http",
                "127.0.0.1",
                httpPort,
                CONTEXT_PATH + "/"
            );
        } catch(MalformedURLException mue) {
            Debugger.reportInternalError("LocalServer.createHttpServer", mue);
        }

        // SESSIONS turns on HTTP session support for the servlets in this context.
        ServletContextHandler contextHandler
        = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath(CONTEXT_PATH);

        // The context may have no MimeTypes object yet; one is created so the explicit mappings
        // below have somewhere to go.
        MimeTypes mimeTypes = contextHandler.getMimeTypes();
        if(mimeTypes == null) {
            mimeTypes = new MimeTypes();
            contextHandler.setMimeTypes(mimeTypes);
        }
        registerMimeTypes(mimeTypes);

        // Classpath folder "/client" is the base resource that the DefaultServlet registered in
        // registerServlets serves from.
        contextHandler.setBaseResource(Resource.newClassPathResource("/client"));

        // A directory request tries sflowtrend.html first, then index.html.
        contextHandler.setWelcomeFiles(new String[] { HOME_PAGE, INDEX_PAGE });
        // Marks the session cookie HttpOnly, so page scripts cannot read it.
        contextHandler.getServletContext().getSessionCookieConfig().setHttpOnly(true);
        // The same router is handed to the WebSocket endpoint servlet and filled with handlers by
        // registerWebSocketHandlers.
        JPoWRouter router = new JPoWRouter();
        registerServlets(contextHandler, router);
        registerWebSocketHandlers(router);

        // The report data URL is formed by joining the context path and the reportData resource
        // path. On an IOException reportManager stays null, which the null check at the end of
        // this method allows for.
        try {
            reportManager = new ReportEngine(
                LocalServer.this,
                LocalServer.this.database,
                new File(SFlowTrend.getHomeDir(), REPORTS_DIR),
                new File(SFlowTrend.getHomeDir(), SCHEDULE_STATUS_FILE),
                CONTEXT_PATH+ResourceNames.ResourceName.reportData.getPath(),
                statePrefs,
                taskTimer
            );
        } catch(IOException ioe) {
            Debugger.reportInternalError("LocalServer.createHttpServer", ioe);
        }
        // Handlers run in list order: request log first, then the HTTPS redirect when forced, then
        // the servlet context, then static files, and finally DefaultHandler.
        HandlerList list = new HandlerList();
        // Null when request logging is disabled (retain days not positive), in which case nothing
        // is added.
        Handler loggingHandler = createRequestLogHandler();
        if(loggingHandler != null)
            list.addHandler(loggingHandler);
        // With forceHttps, plain HTTP requests are redirected to the secure port set on httpConfig
        // below.
        if(forceHttps) list.addHandler(new SecuredRedirectHandler());
        list.addHandler(contextHandler);
        // Serves user-supplied and bundled static pages for paths outside the servlet context.
        list.addHandler(createStaticHandler());
        list.addHandler(new DefaultHandler()); // Return 404 for anything that wasn't handled by an earlier handler

        Handler rootHandler = list;
        // When gzip is enabled the handler is wrapped around the whole list, so every handler's
        // responses can be compressed.
        if(ServerConfig.serverWebserverGzip.getBoolean()) {
            GzipHandler gzipHandler = new GzipHandler();
            gzipHandler.setHandler(list);
            rootHandler = gzipHandler;
        }
        // Naming the pool makes Jetty's request threads identifiable as "httpserver" in thread
        // dumps.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName(HTTP_SERVER_THREAD_NAME);
        Server server = new Server(threadPool);
        server.addBean(new ServerBean(server));
        server.setHandler(rootHandler);
        // The server starts before any connector exists; each connector is then started on its
        // own, so one port failing does not stop the other from serving.
        try {
            server.start();
        } catch(Exception ex) {
            LOG.severe("LocalServer.createHttpServer: could not start web server: "+ex.getLocalizedMessage());
        }

        // Base configuration shared by the HTTP connector and copied for HTTPS.
        HttpConfiguration httpConfig = new HttpConfiguration();
        // The secure port tells Jetty where to send redirects to HTTPS, including those from
        // SecuredRedirectHandler.
        httpConfig.setSecurePort(httpsPort);
        httpConfig.setOutputBufferSize(outputBufferSize);
        httpConfig.setRequestHeaderSize(maxRequestHeaderSize);
        httpConfig.setResponseHeaderSize(maxResponseHeaderSize);
        // Leaves the Jetty version out of response headers.
        httpConfig.setSendServerVersion(false);

        // With forceHttps, a SecureRequestCustomizer carrying the HSTS max age is added to the
        // plain HTTP configuration.
        if(forceHttps)
            httpConfig.addCustomizer(new SecureRequestCustomizer(false, hstsMaxAge, false));

        ServerConnector httpConnector
        = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        httpConnector.setPort(httpPort);
        httpConnector.setIdleTimeout(idleTimeout);
        // Binds to loopback only when either local-only flag is set; the HTTPS connector below
        // checks only localOnly.
        if(localOnly || httpLocalOnly) httpConnector.setHost("127.0.0.1");
        server.addConnector(httpConnector);
        // On failure the connector is removed again so the server does not keep a connector that
        // never started.
        try {
            httpConnector.start();
            LOG.info("LocalServer.createHttpServer: created http server on port "+httpPort);
        } catch(Exception ex) {
            server.removeConnector(httpConnector);
            LOG.severe(
                "LocalServer.createHttpServer: could not start http server on port "+
                httpPort+": "+ex.getLocalizedMessage()
            );
        }

        // Passwords come from configuration; an empty or whitespace-only key password falls back
        // to the key store password.
        String keyStorePassword = ServerConfig.serverWebserverHttpsPassword.getString();
        String keyPassword = ServerConfig.serverWebserverHttpsKeyPassword.getString();
        if(keyPassword.trim().isEmpty()) keyPassword = keyStorePassword;
        String keyAlias = ServerConfig.serverWebserverHttpsAlias.getString();
        // Null only when neither the configured key store nor the bundled default can be loaded.
        KeyStore keyStore = loadKeyStore(keyStorePassword);
        
        if(keyStore != null) {
            try {
                // Throws GeneralSecurityException when the alias or key password cannot be used,
                // which skips the whole HTTPS setup and logs that HTTPS is disabled.
                KeyStoreUtil.verifyKey(keyStore, keyAlias, keyPassword);
                SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
                sslContextFactory.setKeyStore(keyStore);
                sslContextFactory.setCertAlias(keyAlias);
                sslContextFactory.setKeyManagerPassword(keyPassword);
                // Applies the configured cipher and protocol include and exclude lists before the
                // factory is used.
                applySslSettings(sslContextFactory);
                // Copies the HTTP configuration and adds its own SecureRequestCustomizer; SNI host
                // checking is turned on or off by configuration.
                HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
                SecureRequestCustomizer customizer = new SecureRequestCustomizer();
                customizer.setSniHostCheck(ServerConfig.serverWebserverHttpsEnableSNI.getBoolean());
                httpsConfig.addCustomizer(customizer);

                // TLS is negotiated first, and the decrypted stream is handed to HTTP/1.1 through
                // the second factory.
                ServerConnector httpsConnector = new ServerConnector(server,
                    new SslConnectionFactory(sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(httpsConfig)
                );
                httpsConnector.setPort(httpsPort);
                httpsConnector.setIdleTimeout(idleTimeout);
                // Unlike the HTTP connector, this one follows only localOnly, so httpLocalOnly
                // restricts plain HTTP while HTTPS stays reachable from other hosts.
                if(localOnly) httpsConnector.setHost("127.0.0.1");
                server.addConnector(httpsConnector);
                try {
                    httpsConnector.start();
                    LOG.info(
                        "LocalServer.createHttpServer: created https server on port "+
                        httpsPort+(forceHttps ? " (HSTS enabled)" : "")
                    );
                } catch(Exception ex) {
                    server.removeConnector(httpsConnector);
                    LOG.severe(
                        "LocalServer.createHttpServer: could not start https server on port "+
                        httpsPort+": "+ex.getLocalizedMessage()
                    );
                }
            } catch(GeneralSecurityException gse) {
                LOG.severe(
                    "LocalServer.createHttpServer: could not access SSL key store: "+
                    gse.getLocalizedMessage()+
                    ": https server disabled"
                );
            }
        } else {
            LOG.warning("LocalServer.createHttpServer: could not create https server - no key store available");
        }

        // Get actual URL from the server
        URI uri = server.getURI();
        // Stays null when the server reports no URI, and the report manager then receives a null
        // public URL.
        URL httpURL = null;
        String hostname = ServerConfig.serverWebserverHostname.getString();
        if(uri != null) {
            // The value "_default" means the host from the server URI is used, turned into its
            // canonical name by a reverse lookup; a failed lookup keeps the URI host.
            if(hostname.equals("_default")) {
                hostname = uri.getHost();
                try {
                    InetAddress address = InetAddress.getByName(hostname);
                    hostname = address.getCanonicalHostName();
                } catch(UnknownHostException uhe) {
                }
            }
            // Rebuilds the public URL from the URI's scheme, port and path with the configured or
            // resolved host name and a trailing slash.
            try {
                httpURL = new URL(
                    uri.getScheme(),
                    hostname,
                    uri.getPort(),
                    uri.getPath()+"/"
                );
            } catch(MalformedURLException mue) {
                Debugger.reportInternalError("LocalServer.createHttpServer", mue);
            }
        }
        // Guarded because the ReportEngine constructor may have failed above.
        if(reportManager != null)
            reportManager.setServerUrls(localURL, httpURL);
    }

    /**
     * Each setting is a comma-separated list; the split pattern also strips whitespace around
     * commas, so "A , B" becomes ["A", "B"]. An empty setting leaves the factory's default
     * unchanged. Exclusions are added to the existing list, while inclusions replace it.
     */
    private static void applySslSettings(SslContextFactory factory) {
        String removeCiphers = ServerConfig.serverWebserverRemoveCiphers.getString();
        if(!removeCiphers.isEmpty()) {
            factory.addExcludeCipherSuites(removeCiphers.split("\\s*,\\s*"));
        }
        String includeCiphers = ServerConfig.serverWebserverIncludeCiphers.getString();
        if(!includeCiphers.isEmpty()) {
            factory.setIncludeCipherSuites(includeCiphers.split("\\s*,\\s*"));
        }
        String removeProtocols = ServerConfig.serverWebserverRemoveProtocols.getString();
        if(!removeProtocols.isEmpty()) {
            factory.addExcludeProtocols(removeProtocols.split("\\s*,\\s*"));
        }
        String includeProtocols = ServerConfig.serverWebserverIncludeProtocols.getString();
        if(!includeProtocols.isEmpty()) {
            factory.setIncludeProtocols(includeProtocols.split("\\s*,\\s*"));
        }
    }

    /**
     * Shared by the servlet context and the static handler so both serve these extensions with the
     * same content types.
     */
    private static final void registerMimeTypes(MimeTypes types) {
        // Register the supported mime types explicitly.
        addMimeType(types, MimeType.textHtml);
        addMimeType(types, MimeType.applicationJavaScript);
        addMimeType(types, MimeType.applicationJson);
        addMimeType(types, MimeType.textPlain);
        addMimeType(types, MimeType.applicationXml);
    }

    /**
     * Maps the MimeType's file extension to its content type string.
     */
    private static final void addMimeType(MimeTypes types, MimeType mimeType) {
        types.addMimeMapping(mimeType.getExtension(), mimeType.getType());
    }

    /**
     * Registers every servlet under its resource path, each behind an AuthenticationFilter for
     * that resource. The connect servlet also receives its own filter instance, and the report
     * result servlet uses a persistent filter that covers both the result and run-save-result
     * names. The WebSocket endpoint is added only when enabled. The DefaultServlet is mapped at
     * "/" last.
     */
    private void registerServlets(ServletContextHandler contextHandler, JPoWRouter router) {
        addServlet(contextHandler, ResourceNames.ResourceName.agents, new com.elbenia.sflowtrend.servlet.AgentsServlet(this));
        // Built here rather than inside addServlet because ConnectServlet needs a reference to the
        // same filter instance that guards it.
        AuthenticationFilter connectFilter
        = new AuthenticationFilter(userManager, ResourceNames.ResourceName.connect.getName());
        addFilteredServlet(
            contextHandler,
            ResourceNames.ResourceName.connect,
            new com.elbenia.sflowtrend.servlet.ConnectServlet(this, connectFilter),
            connectFilter
        );
        addServlet(contextHandler, ResourceNames.ResourceName.eventAction, new com.elbenia.sflowtrend.servlet.EventActionServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.hostInfo, new com.elbenia.sflowtrend.servlet.HostInfoServlet(this));
        // Redirects to a help path that includes the current revision number.
        addServlet(contextHandler, ResourceNames.ResourceName.help, new com.elbenia.sflowtrend.servlet.RedirectServlet("help-"+SFlowTrend.getRevision(), false));
        addServlet(contextHandler, ResourceNames.ResourceName.ifTable, new com.elbenia.sflowtrend.servlet.IfTableServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.license, new com.elbenia.sflowtrend.servlet.LicenseServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.notifications, new com.elbenia.sflowtrend.servlet.SummaryServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.password, new com.elbenia.sflowtrend.servlet.PasswordServlet(this));
        // Ping is also registered as a WebSocket route in registerWebSocketHandlers.
        addServlet(contextHandler, ResourceNames.ResourceName.ping, new com.elbenia.sflowtrend.servlet.EmptyGetServlet());
        addServlet(contextHandler, ResourceNames.ResourceName.preferences, new com.elbenia.sflowtrend.servlet.PreferencesServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.query, new com.elbenia.sflowtrend.servlet.QueryServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.reportData, new com.elbenia.sflowtrend.servlet.ReportDataServlet(this, userManager));
        addServlet(contextHandler, ResourceNames.ResourceName.report, new com.elbenia.sflowtrend.servlet.ReportServlet2(this));
        // One persistent filter is registered on the reportResult path but configured with two
        // resource names.
        PersistentAuthenticationFilter reportResultFilter
        = new PersistentAuthenticationFilter(
            userManager,
            ResourceNames.ResourceName.reportResult.getName(),
            ResourceNames.ResourceName.reportRunSaveResult.getName()
        );
        addFilteredServlet(
            contextHandler,
            ResourceNames.ResourceName.reportResult,
            new com.elbenia.sflowtrend.servlet.ReportResultServlet(this),
            reportResultFilter
        );
        addServlet(contextHandler, ResourceNames.ResourceName.reportSchedule, new com.elbenia.sflowtrend.servlet.ReportScheduleServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.sendingAgents, new com.elbenia.sflowtrend.servlet.StatusServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.serverInfo, new com.elbenia.sflowtrend.servlet.SystemInfoServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.serverOptions, new com.elbenia.sflowtrend.servlet.ServerOptionsServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.serverUpdate, new com.elbenia.sflowtrend.servlet.ServerUpdateServlet(this));
        // Both the endpoint servlet and Jetty's WebSocket container setup are skipped when
        // WebSockets are disabled in configuration.
        if(ServerConfig.serverWebserverWebSocketEnable.getBoolean()) {
            addServlet(contextHandler, ResourceNames.ResourceName.webSocket, new com.elbenia.sflowtrend.servlet.WebSocketEndpointServlet(router));
            JettyWebSocketServletContainerInitializer.configure(contextHandler, null);
        }

        addServlet(contextHandler, ResourceNames.ResourceName.subnets, new com.elbenia.sflowtrend.servlet.AgentListServlet(this));
        // The main page and the globals script are generated from templates with the client bundle
        // rather than served as static files.
        addServlet(contextHandler, ResourceNames.ResourceName.sFlowTrendHtml, new com.elbenia.sflowtrend.servlet.TemplateServlet(ResourceNames.ResourceName.sFlowTrendHtml, CLIENT_BUNDLE_PATH, contextHandler));
        addServlet(contextHandler, ResourceNames.ResourceName.globalsJs, new com.elbenia.sflowtrend.servlet.TemplateServlet(ResourceNames.ResourceName.globalsJs, CLIENT_BUNDLE_PATH, contextHandler));
        addServlet(contextHandler, ResourceNames.ResourceName.testEmailConfig, new com.elbenia.sflowtrend.servlet.TestEmailConfigServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.tables, new com.elbenia.sflowtrend.servlet.StatusServlet2(this));
        addServlet(contextHandler, ResourceNames.ResourceName.threshold, new com.elbenia.sflowtrend.servlet.ThresholdServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.thresholdValues, new com.elbenia.sflowtrend.servlet.ReportServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.userFile, new com.elbenia.sflowtrend.servlet.UserFileServlet(this));
        addServlet(contextHandler, ResourceNames.ResourceName.user, new com.elbenia.sflowtrend.servlet.UserServlet(this));

        // Serves the context's base resource ("/client" on the class path) for any path not
        // matched by a named servlet.
        ServletHolder defaultServlet = new ServletHolder(new DefaultServlet());
        // Blocks directory listings.
        defaultServlet.setInitParameter("dirAllowed", "false");
        // With "exact", a welcome file is dispatched to a servlet only when one is mapped exactly
        // to that path, which lets the sflowtrend.html template servlet render the home page.
        defaultServlet.setInitParameter("welcomeServlets", "exact");
        defaultServlet.setInitParameter("etags", "true");
        // Cache-Control header for static client files, taken from configuration.
        defaultServlet.setInitParameter("cacheControl", ServerConfig.serverWebserverCacheControlStatic.getString());
        contextHandler.addServlet(defaultServlet, "/");
    }

    /**
     * Creates a new AuthenticationFilter for this resource and delegates; use addFilteredServlet
     * directly when the servlet needs the filter instance.
     */
    private void addServlet(
        ServletContextHandler contextHandler,
        ResourceNames.ResourceName name,
        Servlet servlet
    ) {
        addFilteredServlet(
            contextHandler,
            name,
            servlet,
            new AuthenticationFilter(userManager, name.getName())
        );
    }

    /**
     * Filter and servlet share the resource's path spec.
     */
    private static void addFilteredServlet(
        ServletContextHandler contextHandler,
        ResourceNames.ResourceName name,
        Servlet servlet,
        AuthenticationFilter filter
    ) {
        String path = name.getPathSpec();
        // The filter runs only for requests arriving directly (REQUEST dispatch), not for internal
        // forwards or includes.
        contextHandler.addFilter(new FilterHolder(filter), path, EnumSet.of(DispatcherType.REQUEST));
        contextHandler.addServlet(new ServletHolder(servlet), path);
    }

    /**
     * Routes for messages arriving over the WebSocket endpoint; the router was handed to the
     * endpoint servlet in registerServlets.
     */
    private void registerWebSocketHandlers(JPoWRouter router) {
        router.register(ResourceNames.ResourceName.connectWebSocket, new SubscribeJPoWlet(this));
        router.register(ResourceNames.ResourceName.ping, new PingJPoWlet());
    }

    /**
     * Tries the configured key store file under the home directory, then the bundled default with
     * the same password, and returns null if both fail. The warning about using the default is
     * logged whether the file was unreadable or failed to load.
     */
    private KeyStore loadKeyStore(String keyStorePassword) {
        File keyStoreFile = new File(
            SFlowTrend.getHomeDir(),
            ServerConfig.serverWebserverHttpsKeyStore.getString()
        );
        // An unreadable or missing file goes straight to the fallback without an error from
        // KeyStoreUtil.
        if(keyStoreFile.canRead()) {
            try {
                return KeyStoreUtil.load(keyStoreFile, keyStorePassword);
            } catch(IOException | GeneralSecurityException ex) {
                LOG.warning("LocalServer.getKeyStore: could not load https key store: "+ex.getLocalizedMessage());
            }
        }
        try {
            LOG.warning(
                "LocalServer.getKeyStore: could not load https key store "+
                keyStoreFile+": using default"
            );
            return KeyStoreUtil.loadResource(
                getClass(),
                DEFAULT_KEY_STORE_RESOURCE,
                keyStorePassword
            );
        } catch(IOException | GeneralSecurityException ex) {
            LOG.warning("LocalServer.getKeyStore: could not load default https key store: "+ex.getLocalizedMessage());
        }
        
        // Null makes startHttpServer skip HTTPS.
        return null;
    }

    /**
     * Layers the configured user document root over the bundled "/resources/serverhtml" pages, so
     * a user file with the same name as a bundled one takes precedence.
     */
    private static Handler createStaticHandler() {
        Resource docRoot = Resource.newClassPathResource("/resources/serverhtml");
        File userRoot = new File(
            SFlowTrend.getHomeDir(),
            ServerConfig.serverWebserverRoot.getString()
        );
        Resource docResource;
        try {
            // Creates the user root if needed; if that fails, only the bundled pages are served.
            DirectoryUtil.createDirectory(userRoot, "LocalServer.createStaticHandler");
            ResourceCollection collection = new ResourceCollection();
            // Order in the collection decides precedence: the user directory is searched before
            // the bundled resources.
            collection.setResources(new Resource[] { new PathResource(userRoot), docRoot });
            docResource = collection;
        } catch(IOException ioe) {
            LOG.severe("LocalServer.createStaticHandler: could not create document root: "+ioe.getLocalizedMessage());
            docResource = docRoot;
        }
        // No directory listings, ETags on, Cache-Control from configuration, and index.html as the
        // welcome page.
        ResourceHandler statics = new ResourceHandler();
        statics.setDirectoriesListed(false);
        statics.setEtags(true);
        statics.setCacheControl(ServerConfig.serverWebserverCacheControlExternStatic.getString());
        statics.setWelcomeFiles(new String[] { INDEX_PAGE });
        statics.setBaseResource(docResource);
        MimeTypes mimeTypes = statics.getMimeTypes();
        if(mimeTypes == null) {
            mimeTypes = new MimeTypes();
            statics.setMimeTypes(mimeTypes);
        }
        registerMimeTypes(mimeTypes);
        return statics;
    }

    /**
     * Returns a handler that writes the combined log format (client address, user, time, request
     * line, status, bytes sent, referer, user agent) to daily UTC files kept for the configured
     * number of days.
     */
    private static Handler createRequestLogHandler() {
        int retainDays = ServerConfig.serverWebserverRequestLogDays.getInt();
        // A value of 0 or less turns request logging off.
        if(retainDays > 0) {
            RequestLogWriter writer
            = new RequestLogWriter(
                Debugger.logDir().getAbsolutePath()+
                File.separatorChar+REQUEST_LOG_PATTERN
            );
            writer.setRetainDays(retainDays);
            writer.setAppend(true);
            writer.setTimeZone("UTC");
            CustomRequestLog log = new CustomRequestLog(
                writer,
                "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\""
            );
            RequestLogHandler logHandler = new RequestLogHandler();
            logHandler.setRequestLog(log);
            return logHandler;
        }
        return null;
    }

    /**
     * Missing key reads as true.
     */
    private boolean isReportingExceptions() {
        return configPrefs.getBoolean(REPORT_EXCEPTIONS_KEY, true);
    }

    /**
     * Missing key reads as false.
     */
    private boolean isReportExceptionsConfigured() {
        return configPrefs.getBoolean(REPORT_EXCEPTIONS_CONFIGURED_KEY, false);
    }

    /**
     * Loads the proxy node when it exists; otherwise builds settings from the new, empty node and
     * saves them so the node exists next time. A stored type that is not enabled on this platform
     * is replaced with none and saved. A failed existence check counts as no node. The proxy
     * selector is then installed as the JVM default with the final settings.
     */
    private void loadProxySettings(Preferences prefs) {
        boolean hasProxy = false;
        try {
            hasProxy = prefs.nodeExists(PROXY_NODE);
        } catch(BackingStoreException bse) {
            LOG.warning("LocalServer.setProxy: exception loading proxy information: "+bse.getMessage());
        }
        // node() creates the child if absent, so this is safe whether or not it existed.
        Preferences node = prefs.node(PROXY_NODE);
        if(hasProxy) {
            proxySettings = new ProxySettings(prefs.node(PROXY_NODE));
            // For example, a systemDefault proxy saved on another OS and then loaded on Linux
            // becomes none.
            if(!enabledProxyTypes.contains(proxySettings.getType())) {
                proxySettings = new ProxySettings(ProxySettings.ProxyType.none);
                proxySettings.save(node);
                try {
                    node.flush();
                } catch(BackingStoreException bse) {
                    LOG.warning("LocalServer.setProxy: Exception flushing proxy preferences: "+bse.getMessage());
                }
            }
        } else {
            proxySettings = new ProxySettings(prefs.node(PROXY_NODE));
            proxySettings.save(node);
            try {
                node.flush();
            } catch(BackingStoreException bse) {
                LOG.warning("LocalServer.setProxy: Exception flushing proxy preferences: "+bse.getMessage());
            }
        }
        // After this every java.net connection that uses the default selector goes through these
        // settings.
        ProxySelector.setDefault(proxySelector);
        proxySelector.setProxySettings(proxySettings);
    }

    /**
     * Applies and saves new proxy settings, forcing a disallowed type to none, then flushes the
     * whole config tree.
     */
    private void updateProxy(ProxySettings newProxySettings) {
        if(enabledProxyTypes.contains(newProxySettings.getType()))
            this.proxySettings = newProxySettings;
        else
            this.proxySettings = new ProxySettings(ProxySettings.ProxyType.none);
        this.proxySettings.save(configPrefs.node(PROXY_NODE));
        proxySelector.setProxySettings(proxySettings);
        try {
            // Flushing the root also writes any other pending config changes, such as those made
            // earlier in applyServerOptions.
            configPrefs.flush();
        } catch(BackingStoreException bse) {
            LOG.warning("LocalServer.updateProxy: exception saving new proxy configuration: "+bse.getMessage());
        }
    }

    /**
     * Replaces the e-mail settings, saves them under the email node, and flushes the config tree.
     */
    private void updateEmailSettings(EmailSettings settings) {
        // sendEmail locks the settings object while reading the sender.
        synchronized(emailSettings) {
            emailSettings = settings;
            emailSettings.save(configPrefs.node(EMAIL_NODE));
        }
        try {
            configPrefs.flush();
        } catch(BackingStoreException bse) {
            LOG.warning("LocalServer.updateProxy: exception saving new proxy configuration: "+bse.getMessage());
        }
    }

    /**
     * Copies every key, skipping null values, then recurses into each child. Child names are
     * translated with the factory's mapName, so the JSON tree may use different node names from
     * the XML tree.
     */
    private static void copyPreferences(
        Preferences from,
        XmlPreferencesFactory fromFactory,
        Preferences to
    ) throws BackingStoreException {
        for(String key : from.keys()) {
            String value = from.get(key, null);
            if(value != null) to.put(key, value);
        }
        for(String fromChildName : from.childrenNames()) {
            String mappedName = fromFactory.mapName(fromChildName);
            copyPreferences(
                from.node(fromChildName),
                fromFactory,
                to.node(mappedName)
            );
        }
    }

    /**
     * Picks one of three cases. If the JSON file exists, any leftover XML file is deleted and the
     * JSON is opened. If only the XML exists, a new JSON file is opened, filled from the XML tree,
     * and the XML deleted. If neither exists, an empty JSON file is opened.
     */
    private static JsonPreferences parsePreferences(String jsonName, String xmlName) {
        JsonPreferences result = null;

        File homeDir = SFlowTrend.getHomeDir();
        File xmlFile = new File(homeDir, xmlName);
        File jsonFile = new File(homeDir, jsonName);
        // JSON wins when both files exist, and the XML copy is discarded.
        if(jsonFile.exists()) {
            if(xmlFile.exists()) {
                xmlFile.delete();
            }
            result = openJsonPreferences(jsonFile);
        } else if(xmlFile.exists()) {
            // The JSON file is opened, and thus created, before the copy, so a failed copy leaves
            // the XML file in place.
            result = openJsonPreferences(jsonFile);
            try {
                XmlPreferencesFactory xmlFactory
                = new XmlPreferencesFactory(xmlFile, PREFS_ROOT_NODE, ID_KEY);
                Preferences xmlPrefs = xmlFactory.getRoot();
                copyPreferences(xmlPrefs, xmlFactory, result.getRoot());
                // Deleted only after copyPreferences finishes without an exception.
                xmlFile.delete();
            } catch(IOException|BackingStoreException ex) {
                Debugger.reportInternalError("LocalServer.initialisePreferences", ex);
            }
        } else {
            result = openJsonPreferences(jsonFile);
        }
        return result;
    }

    /**
     * Any failure to open the file terminates the application with a message naming the file; null
     * is returned if terminate comes back.
     */
    private static JsonPreferences openJsonPreferences(File jsonFile) {
        JsonPreferences result = null;
        try {
            result = new JsonPreferences(jsonFile);
        } catch(Exception ex) {
            SFlowTrend.terminate(
                "LocalServer.initialiseJsonPreferences: unable to access configuration file "+
                jsonFile+": "+ex.getLocalizedMessage()
            );
        }
        return result;
    }

    /**
     * Set the local IP address from the specified address string.
     *
     * @param addrStr The address to use.
     */
    public static final void setLocalAddress(String addrStr) {
        // Passes the string together with the local host address, which stays null if the host
        // lookup fails.
        InetAddress localHost = null;
        try {
            localHost = InetAddress.getLocalHost();
        } catch(UnknownHostException uhe) {
            // Ignored
        }
        ReceiverAddress.setLocalAddress(addrStr, localHost);
    }

    /**
     * Reads the license's maxAgents property as an Integer, e.g. a property of 50 allows 50
     * agents. With no license or no property the limit is DEFAULT_MAX_AGENTS, 5.
     */
    private static int getMaxAgents(LicenseInfo license) {
        if(license == null) return (DEFAULT_MAX_AGENTS);
        Object maxAgentsObject = license.getProperty(LicenseInfo.Property.maxAgents);
        if(maxAgentsObject != null)
            return ((Integer)maxAgentsObject).intValue();
        else
            return (DEFAULT_MAX_AGENTS);
    }

    /**
     * Persistence needs both the license's persistent property equal to Boolean.TRUE and the
     * dbPersistent configuration flag; without a license it is false.
     */
    private static boolean isPersistent(LicenseInfo license) {
        if(license == null) return(false);
        Object persistentObject = license.getProperty(LicenseInfo.Property.persistent);
        if(persistentObject != null && persistentObject.equals(Boolean.TRUE))
            return ServerConfig.dbPersistent.getBoolean();
        else
            return false;
    }

    /**
     * Creates the DataContext and attaches a DataListener to its sample store. On an IOException
     * it reports the problem and tries again, re-reading the settings on each pass. The loop ends
     * only when construction succeeds.
     */
    private void initDatabase(boolean persistent, JsonPreferences configRoot) {
        boolean retry = true;
        while(retry) {
            File dbDir = new File(SFlowTrend.getHomeDir(), ServerConfig.dbLocation.getString());
            int minsInMemory = ServerConfig.minsInMemory.getInt();
            // The deprecated setting wins when non-zero; 0 means it is unset and the current
            // hoursInPersistent is used.
            int hoursInPersistent = ServerConfig.deprecatedHoursInPersistent.getInt();
            if(hoursInPersistent == 0) {
                hoursInPersistent = ServerConfig.hoursInPersistent.getInt();
            }
            boolean indexed = ServerConfig.dbIndexed.getBoolean();
            try {
                database = new DataContext(
                    this,
                    persistent,
                    dbDir,
                    indexed,
                    minsInMemory,
                    hoursInPersistent,
                    configRoot
                );
                // The listener is registered only once the context was created without error.
                database.getSampleStore().addListener(new DataListener(database, this));
                retry = false;
            } catch(IOException ioe) {
                handleInvalidDatabase();
            }
        }
    }

    /**
     * Reports the failure with the home directory path rather than the database subdirectory.
     */
    private static void handleInvalidDatabase() {
        File dbDir = SFlowTrend.getHomeDir();
        Debugger.reportError(
            "LocalServer.handleInvalidDatabase",
            ServerResource.exceptionOpenHomeDir,
            SFlowTrend.getProductName(),
            dbDir.getAbsolutePath()
        );
    }

    /**
     * Creates the receiver for the collector and opens the configured port. Returns false, after
     * posting a bad-port notification, when the port is -1 or cannot be opened. The receiver field
     * is assigned in either case.
     */
    private boolean initReceiver() {
        receiver = new SFlowReceiver(collector);

        try {
            if(sflowPort == -1) {
                handleInvalidPort(sflowPort);
                return false;
            }
            receiver.open(sflowPort);
            return true;
        } catch(SocketException se) {
            handleInvalidPort(sflowPort);
            return false;
        }
    }

    /**
     * Updates or replaces the client notification with this id; a null notification is used to
     * remove one.
     */
    void postMessage(String id, Notification notification) {
        clientNotifier.update(id, notification);
    }

    /**
     * Asks the notification queue for a fresh notification id, passing the given contents.
     */
    String localize(String contents) {
        return clientNotifier.nextId(contents);
    }

    /**
     * Reports the failure and posts a persistent system notification under a new id. It is posted
     * against the previous id, so a repeat failure replaces the earlier bad-port message instead
     * of adding a second one. On the first failure the previous id is null.
     */
    private void handleInvalidPort(int port) {
        Debugger.reportError(
            "LocalServer.handleInvalidPort",
            ServerResource.exceptionOpenPort, String.valueOf(port)
        );
        String oldId = badPortMessageId;
        badPortMessageId = localize("system");
        LocalisedMessage notificationContents = new LocalisedMessage(
            "<h3>{0}</h3><p>{1}</p>",
            new LocalisedString(ServerResource.serverBadPortHeading, port),
            new LocalisedString(ServerResource.serverBadPort)
        );
        postMessage(
            oldId,
            new Notification(
                new LocalisedString(ServerResource.serverBadPortTitle),
                badPortMessageId,
                ClientNotification.Type.system,
                new Date(),
                1,
                true, // Persist
                null,
                notificationContents
            )
        );
    }
    /**
     * Verify that the revision number of the client matches that of the server
     * and throw VersionException if it does not (i.e if the client is incompatible
     * with the server).
     *
     * @param clientRevision The revision number provided by the client.
     * @param clientVversion The version string provided by the client.
     */
    private static void verifyClientRevision(
        int clientRevision,
        String clientVversion
    ) throws VersionException {
        // Only the numeric revisions are compared, and they must be equal; the version strings
        // appear only in the log and exception messages.
        if(SFlowTrend.getRevision() != clientRevision) {
            String serverVersion = SFlowTrend.getVersion();
            LOG.severe(
                "LocalServer.verifyClientRevision: server version "+serverVersion+
                "("+SFlowTrend.getRevision()+") incompatible with client version "+
                clientVversion+"("+clientRevision+")"
            );
            throw new VersionException(
                "LocalServer.verifyClientRevision",
                serverVersion,
                clientVversion
            );
        }
    }

    /**
     * Connect a client to the server.
     * @param host The name of the connecting host.
     * @param userName The user that the client will be logged in as.
     * @param password The password for the user.
     * @param clientRevision The revision number of the client software.
     * @param clientVersion The release number of the client software.
     * @return ClientSession instance for the connected user
     * if the password is valid.
     * @throws VersionException If the client revision does not match the server.
     * @throws PasswordException If the user or password is invalid.
     */
    public ClientSession connect(
        String host,
        String userName,
        String password,
        int clientRevision,
        String clientVersion
    ) throws
        VersionException,
        PasswordException
    {
        // Role and user stay null until authentication succeeds. With authentication disabled the
        // user stays null and the role becomes administrator.
        Role role = null;
        String effectiveUser = null;

        // Credentials are checked before the revision, so bad credentials are reported ahead of a
        // version mismatch.
        if(userManager.authenticate(userName, password)) {
            verifyClientRevision(clientRevision, clientVersion);
            if(userManager.isAuthenticationEnabled()) {
                role = userManager.getRole(userName);
                // An authenticated user without a role is refused with the same login-failed
                // message as a bad password.
                if(role == null)
                    throw new PasswordException(
                        "LocalServer.connect",
                        ServerResource.userLoginFailed
                    );
                effectiveUser = userName;
            } else role = Role.administrator;
            // Logs a user-connected event when a user name is known, otherwise a client-connected
            // event carrying only the host.
            ClientSession session = new ClientSession(effectiveUser, role);
            LOG.info("LocalServer.connect: "+host+" connected as user: "+effectiveUser+" role: "+role.name());
            if(effectiveUser != null && !effectiveUser.isEmpty()) {
                logEvent(
                    EventSeverity.informational,
                    ServerResource.eventUserConnected,
                    host,
                    effectiveUser
                );
            } else {
                logEvent(
                    EventSeverity.informational,
                    ServerResource.eventClientConnected,
                    host
                );
            }

            return session;
        } else {
            throw new PasswordException(
                "LocalServer.connect",
                ServerResource.userLoginFailed
            );
        }
    }

    /**
     * Get cookies for the specified user.
     */
    public Cookie[] getCookies(String user) {
        return userManager.getCookies(user);
    }

    /**
     * Add an AgentInfoEvent initialised with the specified AgentInfo
     * instance to the client server event queue
     *
     * @param agentInfo The agent information.
     */
    public void queueClientEvent(AgentInfo agentInfo) {
        // Events go through the dispatcher, which delivers them to subscribed clients.
        eventDispatcher.publish(new AgentInfoEvent(agentInfo));
    }

    public void queueEvent(ServerEvent event) {
        eventDispatcher.publish(event);
    }

    public void queueAgentEvent(Agent agent) {
        eventDispatcher.publish(new AgentEvent(agent));
    }

    /**
     * Drops the reserve buffer first so the logging and shutdown steps that follow have some
     * memory to work with, then terminates, tells clients, and shuts the server down.
     */
    public void onOutOfMemory(OutOfMemoryError error) {
        scratchBuffer = null; // Release the reserved buffer
        Debugger.logMessage(
            LOG,
            "LocalServer.outOfMemory",
            ServerResource.exceptionOutOfMemory,
            error.getLocalizedMessage()
        );
        SFlowTrend.terminate(null);
        eventDispatcher.publish(new MemoryEvent());
        shutdown();
    }

    /**
     * Logs the memory figures, then tells clients only when the database could not release memory
     * itself.
     */
    public void onLowMemory(long freeBytes, long totalBytes) {
        Debugger.logMessage(
            LOG,
            "LocalServer.lowMemory",
            ServerResource.exceptionLowMemory,
            String.valueOf(freeBytes),
            String.valueOf(totalBytes)
        );
        if(!database.releaseMemory())
            eventDispatcher.publish(new LowMemoryEvent(freeBytes, totalBytes));
    }

    /**
     * Send a message to the clients defining the current packet rate.
     */
    public void publishPacketRate(int samples) {
        // Rate is computed from the receiver's packet counter before the event is published with
        // both values.
        float rate = computeRate(samples);
        eventDispatcher.publish(new PacketRateEvent(samples, rate));
    }

    /**
     * Compute the packet rate since the last call, from the receiver's
     * packet counter and the sample number.
     * @return A float representing the packet rate since the last call.
     */
    private float computeRate(int samples) {
        // Divides the packets counted since the last call by the elapsed time. Elapsed time comes
        // from the sample number, with each sample step counting as 0.6 s. Returns 0 when there is
        // no receiver.
        float result = 0;
        if(receiver == null)
            return result;

        int counter = receiver.getPacketCount();
        int count;
        // Handles counter wrap: lastCounter 2,147,483,600 and counter 100 give 2,147,483,647 −
        // 2,147,483,600 + 100 = 147 packets.
        if(counter >= lastCounter) count = counter-lastCounter;
        else count = Integer.MAX_VALUE-lastCounter+counter;
        float secs;
        // Sample number 0 is treated as 100: lastSample 90 and samples 0 give (100−90)×0.6 = 6 s.
        // Otherwise lastSample 30 and samples 40 also give 6 s, so 3000 packets yield 500
        // packets/s.
        if(samples == 0) secs = (100-lastSample)*6.0f/10.0f;
        else secs = (samples-lastSample)*6.0f/10.0f;
        // Saved for the next call, so each rate covers only the latest interval.
        lastCounter = counter;
        lastSample = samples;
        return count/secs;
    }

    /**
     * Send a timestamp notification to all clients.
     */
    public void publishTimestamp() {
        eventDispatcher.publish(new TimestampEvent(new TimeStamp()));
    }

    /**
     * Refresh the current report displayed by the client, if any.
     */
    public void publishRefresh() {
        eventDispatcher.publish(new RefreshEvent(new TimeStamp()));
    }

    /**
     * Tell clients that a task was cancelled
     * @param taskId The task UUID
     */
    public void publishTaskCancelled(UUID taskId) {
        eventDispatcher.publish(new TaskCancelledEvent(taskId));
    }

    /**
     * Without a receiver neither the receiver nor serverState changes.
     */
    private void setCollecting(boolean collecting) {
        if (receiver != null) {
            receiver.setCollecting(collecting);
            if(collecting)
                serverState = ServerState.collecting;
            else
                serverState = ServerState.stopped;
        }
    }

    /**
     * Shut the server down.
     */
    public void shutdown() {
        // Stops components in dependency order: first packet intake, then the engine and collector
        // consolidation, then event actions, the database and user sessions. The state preferences
        // are flushed last. Each component is null-checked.
        if(LOG != null && LOG.isLoggable(Level.FINER)) {
            LOG.finer("LocalServer.terminate: shutting server down");
        }
        if(receiver != null)
            receiver.close();
        if(engine != null)
            engine.stop();
        // Consolidation is locked before the database closes.
        if(collector != null)
            collector.lockConsolidation();
        if(eventActionManager != null)
            eventActionManager.stop();
        if(database != null)
            database.close();
        if(userManager != null)
            userManager.shutdown();
        try {
            statePrefs.flush();
        } catch(BackingStoreException bse) {
            LOG.severe("LocalServer.terminate: could not flush state: "+bse);
        }
    }

    /**
     * Disconnect the specified client.
     *
     * @param user The current user. May be null.
     * @param host The client host name (or IP address).
     */
    public void disconnect(String user, String host) {
        // A null user means the client connected with authentication off, so only the host is
        // logged.
        if(user != null) {
            LOG.info("LocalServer.disconnect: "+host+" connected as "+user+" disconnected");
            logEvent(
                EventSeverity.informational,
                ServerResource.eventUserDisconnected,
                host,
                user
            );
        } else {
            LOG.info("LocalServer.disconnect: "+host+" disconnected");
            logEvent(
                EventSeverity.informational,
                ServerResource.eventClientDisconnected,
                host
            );
        }
    }

    /**
     * Inform all clients that they must refresh their data.
     */
    public void publishRefreshAll() {
        eventDispatcher.publish(new ReloadEvent());
    }

    /**
     * Builds the status from the given license data and publishes it to clients.
     */
    private void notifyState(LicenseInfo license, LicenseStatus status) {
        ServerStatus serverStatus = buildServerStatus(license, status);
        // null is returned if the engine and database have not yet been created.
        if(serverStatus != null) eventDispatcher.publish(new ServerStatusEvent(serverStatus));
    }

    /**
     * Get the name of the active configuration.
     */
    public final String getActiveConfigName() {
        // The methods from here down to setSelectedAgents pass straight through to the engine or
        // database and assume the constructor finished creating them.
        return engine.getEngineConfig().getName();
    }

    public DataSource getDatabaseInfo() {
        return database.getDataSource();
    }

    public List<AgentInfo> getAgents() {
        return engine.getAgents();
    }

    public Set<Agent> getSelectedAgents() {
        return engine.getSelectedAgents();
    }

    public AgentDetails getAgentDetails(Agent agent) {
        return engine.getAgentDetails(agent);
    }

    public void setAgents(List<AgentConfig> agentConfigs) {
        engine.setAgents(agentConfigs);
    }

    public void setSelectedAgents(Set<Agent> agents) {
        engine.setSelectedAgents(agents);
    }

    /**
     * Only a configuration that differs from the current one is applied and saved to the config
     * preferences.
     */
    private void setActiveConfig(EngineConfig engineConfig) {
        if(!engineConfig.equals(engine.getEngineConfig())) {
            engine.setEngineConfig(engineConfig);
            engine.getEngineConfig().save(configPrefs);
        }
    }

    /**
     * Turning NAT on is ignored when no NAT address was parsed. Otherwise a change of flag is
     * applied and stored. The receiver address is then updated when the port changed, NAT changed,
     * or a different non-null local address was given. For example, switching NAT off moves the
     * receiver to the given local address and sflowPort.
     */
    private void updateReceiverAddress(InetAddress newAddr, boolean sflowPortChanged, boolean newUseNatAddress) {
        boolean natChanged = newUseNatAddress != useNatAddress;
        // Keeps natChanged false so neither the flag nor the receiver address changes for an
        // impossible NAT request.
        if(newUseNatAddress && !useNatAddress && natAddress.getAddress() == null) {
            natChanged = false;
        } else if(natChanged) {
            useNatAddress = !useNatAddress;
            sflowPrefs.putBoolean(SflowSettings.USE_NAT_KEY, useNatAddress);
        }

        // Force an address change if the sFlow port changed
        if(sflowPortChanged || natChanged
            || (newAddr != null && !newAddr.equals(engine.getReceiverAddress().getAddress()))) {
            // With NAT on, the NAT address and port are used; otherwise the new local address and
            // the current sFlow port.
            InetAddress receiverAddr = useNatAddress ? natAddress.getAddress() : newAddr;
            int receiverPort = useNatAddress ? natAddress.getPort() : sflowPort;
            // A null local address with NAT off leaves the engine's receiver address unchanged.
            if(receiverAddr != null) {
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.finer(
                        "LocalServer.updateReceiverAddr: "+
                        receiverAddr+":"+receiverPort
                    );
                }
                engine.setReceiverAddress(receiverAddr, receiverPort);
                // Local IP and port are stored only in non-NAT mode; the NAT endpoint comes from
                // configuration and is not stored here.
                if(!useNatAddress) {
                    sflowPrefs.put(SflowSettings.LOCAL_IP_KEY, receiverAddr.getHostAddress());
                    sflowPrefs.putInt(SflowSettings.SFLOW_PORT_KEY, sflowPort);
                }
            }
        }
    }

    /**
     * Rebinds the receiver when the port differs and returns true; an equal port returns false
     * with nothing touched.
     */
    private boolean updateSFlowPort(int newSFlowPort) throws SocketException {
        if(sflowPort != newSFlowPort){
            if(LOG.isLoggable(Level.FINER)) {
                LOG.finer("LocalServer.updateSFlowPort: new port: "+newSFlowPort);
            }
            // A SocketException here leaves sflowPort and the preference unchanged and aborts the
            // caller, applyServerOptions.
            receiver.setPort(newSFlowPort);
            // Removes the bad-port notification now that a different port has been opened.
            if(badPortMessageId != null) {
                postMessage(badPortMessageId, null);
                badPortMessageId = null;
            }
            sflowPort = newSFlowPort;
            sflowPrefs.putInt(SflowSettings.SFLOW_PORT_KEY, newSFlowPort);
            return true;
        }
        return false;
    }

    /**
     * Passing null addresses skips validation against the current interfaces, so the saved local
     * IP is returned as stored and not rewritten.
     */
    public ServerOptions getServerInfo() {
        SflowSettings sflowSettings = SflowSettings.load(sflowPrefs, null);
        return new ServerOptions(
            sflowSettings.getLocalAddress(),
            sflowSettings.sflowPort,
            sflowSettings.isNatEnabled(),
            engine.getEngineConfig(),
            proxySettings,
            emailSettings,
            isReportingExceptions(),
            isReportExceptionsConfigured()
        );
    }

    public NotificationSnapshot getNotificationSettings() {
        return clientNotifier.getSnapshot();
    }

    public List<Subnet> getSubnets() {
        return database.getSubnets();
    }

    /**
     * Clients are told the subnets changed after the database has been updated.
     */
    public void setSubnets(List<Subnet> subnets) {
        database.setSubnets(subnets);
        eventDispatcher.publish(new SubnetsEvent());
    }

    public List<UserInfo> getUserList() {
        return userManager.getUsers();
    }

    public void updateUser(UserInfo userInfo, String password) throws PasswordException {
        userManager.updateUser(
            userInfo.getName(),
            userInfo.getDescription(),
            password,
            userInfo.getRole()
        );
    }

    public void deleteUser(String userName) {
        userManager.deleteUser(userName);
    }

    /**
     * When authentication is disabled this does nothing and throws nothing.
     */
    public void changePassword(
        String userName, String oldPassword, String newPassword
    ) throws PasswordException {
        // The old password must authenticate before the new one is set.
        if(userManager.isAuthenticationEnabled()) {
            if(userManager.authenticate(userName, oldPassword))
                userManager.setPassword(userName, newPassword);
            else throw new PasswordException(
                "LocalServer.setPassword",
                ServerResource.userBadPassword
            );
        }
    }

    public Map<String, Object> getPreferences(String id) throws IOException {
        return preferenceStore.load(id);
    }

    public void setPreferences(
        String id,
        Map<String,Object> preferences
    ) throws IOException {
        preferenceStore.save(id, preferences);
    }

    public void writeUserFile(
        String id,
        String extension,
        MimeType mimeType,
        Writer writer
    ) throws IOException {
        userStore.write(id, extension, mimeType, writer);
    }

    public void readUserFile(
        String id,
        String extension,
        Reader reader
    ) throws IOException {
        userStore.read(id, extension, reader);
    }

    /**
     * Applies settings in a fixed order: sFlow port first, since a SocketException there aborts
     * everything else. Then the exception-reporting flags, engine configuration and receiver
     * address, which needs to know whether the port changed. Proxy and e-mail come last; their
     * flushes persist all the earlier config changes. Clients are notified only if the port or the
     * reporting flag changed.
     */
    public void applyServerOptions(ServerOptions serverOptions) throws SocketException {
        boolean sflowPortChanged = updateSFlowPort(serverOptions.getSFlowPort());
        boolean stateChanged = sflowPortChanged;
        if(isReportingExceptions() != serverOptions.isReportExceptions()) {
            configPrefs.putBoolean(REPORT_EXCEPTIONS_KEY, serverOptions.isReportExceptions());
            Debugger.setReportingEnabled(serverOptions.isReportExceptions());
            stateChanged = true;
        }
        // Written on every call, whether or not its value changed.
        configPrefs.putBoolean(REPORT_EXCEPTIONS_CONFIGURED_KEY, serverOptions.isReportExceptionsConfigured());
        setActiveConfig(serverOptions.getEngineConfig());
        updateReceiverAddress(serverOptions.getLocalAddress(), sflowPortChanged, serverOptions.isUseNatAddress());
        updateProxy(serverOptions.getProxySettings());
        updateEmailSettings(serverOptions.getEmailSettings());
        if(stateChanged)
            notifyState(agentMonitor.getLicense(), agentMonitor.getLicenseStatus());
    }

    /**
     * Sends a test message from the configured sender to itself, with the session's debug output
     * captured in a buffer. Returns an empty string on success. On failure it returns the error
     * message followed by the captured transcript.
     */
    public String testEmailConfig(EmailSettings settings) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try(PrintStream stream = new PrintStream(s)) {
            try {
                // The print stream receives the mail session's debug output so it can be logged or
                // returned.
                Session session = settings.createSession(stream);
                SMTPMessage message = new SMTPMessage(session);
                InternetAddress sender = new InternetAddress(
                    settings.getSenderAddress(),
                    settings.getSenderName(),
                    "UTF-8"
                );
                message.setFrom(sender);
                message.setRecipient(Message.RecipientType.TO, sender);
                message.setSubject(ServerResource.emailTestSubject.format(SFlowTrend.getProductName()));
                message.setText(ServerResource.emailTestMessage.format(SFlowTrend.getProductName()));
                Transport.send(message);
                stream.flush();
                if(LOG.isLoggable(Level.FINE)) {
                    try {
                        LOG.fine("LocalServer.testEmailConfig: email test complete:\n"+s.toString(UTF8));
                    } catch(UnsupportedEncodingException uee) {
                        Debugger.reportInternalError("LocalServer.testEmailConfig", uee);
                    }
                }
            } catch (UnsupportedEncodingException | MessagingException ex) {
                // The stream is flushed before reading the buffer so the transcript is complete.
                StringBuilder reason = new StringBuilder(ex.getLocalizedMessage());
                stream.flush();
                try {
                    reason.append('\n').append(s.toString(UTF8));
                } catch (UnsupportedEncodingException ex1) {
                    Debugger.reportInternalError("LocalServer.testEmailConfig", ex);
                }
                return reason.toString();
            }
        }
        return "";
    }

    /**
     * Builds a message from the current sender settings. With no attachments the text is the whole
     * body; otherwise a multipart is built with the text part first and the attachments in order.
     * An unsupported encoding is reported internally rather than thrown.
     */
    public void sendEmail(
        String subject,
        String to,
        String text,
        MimeBodyPart... attachments
    ) throws MessagingException {
        // No debug stream is given, unlike testEmailConfig.
        Session session = emailSettings.createSession(null);
        SMTPMessage message = new SMTPMessage(session);
        try {
            // Reads the sender under the same lock that updateEmailSettings holds while replacing
            // the settings.
            synchronized(emailSettings) {
                message.setFrom(
                    new InternetAddress(
                        emailSettings.getSenderAddress(),
                        emailSettings.getSenderName(),
                        "UTF-8"
                    )
                );
            }
            // The recipient string may hold several comma-separated addresses;
            // InternetAddress.parse splits it.
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            if(attachments.length == 0) {
                message.setText(text);
            } else {
                MimeMultipart mp = new MimeMultipart();
                MimeBodyPart contents = new MimeBodyPart();
                contents.setText(text);
                mp.addBodyPart(contents);
                for(MimeBodyPart attachment : attachments) {
                    mp.addBodyPart(attachment);
                }
                message.setContent(mp);
            }
            message.setSentDate(new Date());
            Transport.send(message);
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("LocalServer.sendEmail: email sent to "+to+", subject: "+subject);
            }
        } catch(UnsupportedEncodingException uee) {
            Debugger.reportInternalError("LocalServer.LocalServer", uee);
        }
    }

    public void sendSyslog(
        InetAddress hostName,
        int port,
        SyslogSender.Facility facility,
        SyslogSender.Severity severity,
        String messageText
    ) throws IOException {
        // When the syslog socket could not be created at startup, messages are silently dropped.
        if(syslogSender != null) {
            syslogSender.send(
                hostName,
                port,
                severity,
                facility,
                SFlowTrend.getProductName(),
                messageText
            );
        }
    }

    public void updateAgent(String version, String licenseId) throws LicenseStatus {
        agentMonitor.updateLicense(version, licenseId);
    }

    /**
     * Returns events newer than the given time for this subscription.
     */
    public UpdatePayload getEvents(Date time, Subscription subscription) {
        return eventDispatcher.getEvents(time, subscription, true);
    }

    /**
     * Request a notification from the specified component when events later
     * than the specified time are available.
     *
     * @param subscription The events subscription
     * @param time The most recent event time already seen by the client
     * @param handler The component to notify when events later than the specified time
     * are available.
     */
    public void postEventAt(
        Subscription subscription,
        Date time,
        EventHandler handler
    ) {
        eventDispatcher.requestNotification(subscription, time, handler);
    }

    /**
     * Cancel an event request for the specified subscription.
     *
     * @param subscription The events subscription
     */
    public void cancelEventRequest(Subscription subscription) {
        eventDispatcher.cancelRequest(subscription);
    }

    /**
     * Get the samples for the specified agent and interface.
     */
    public List<Sample> getSamples(
        Agent agent,
        long ifIndex,
        int sampleLimit,
        boolean poll
    ) {
        // Delegates to the database with the same arguments.
        return database.getSamples(
            agent,
            ifIndex,
            sampleLimit,
            poll
        );
    }

    public final TragetValue getThresholdValue(
        Agent agent,
        long ifIndex
    ) {
        // An unknown agent or interface index is logged and answered with a TragetValue holding
        // null and false instead of an exception.
        try {
            return database.getThresholdValue(agent, ifIndex);
        } catch(UnknownAgentException ex) {
            LOG.warning("LocalServer.getThresholdValue: unknown agent "+agent+": "+ex.getLocalizedMessage());
            return new TragetValue(null, false);
        } catch(UnknownIfIndexException ex) {
            LOG.warning("LocalServer.getThresholdValue: unknown ifIndex "+agent+":"+ifIndex+": "+ex.getLocalizedMessage());
            return new TragetValue(null, false);
        }
    }

    public final void setThresholdValue(
        Agent agent,
        long ifIndex,
        ThresholdSettings value
    ) {
        // An unknown agent or interface index is logged and the value is dropped.
        try {
            database.setThresholdValue(agent, ifIndex, value);
        } catch(UnknownAgentException ex) {
            LOG.warning("LocalServer.getThresholdValue: unknown agent "+agent+": "+ex.getLocalizedMessage());
        } catch(UnknownIfIndexException ex) {
            LOG.warning("LocalServer.getThresholdValue: unknown ifIndex "+agent+":"+ifIndex+": "+ex.getLocalizedMessage());
        }
    }

    /**
     * Tasks without a monitor (null) are not tracked, so completeTask cannot stop them.
     */
    private void registerTask(TaskMonitor task) {
        if(task != null)
            runningTasks.put(task.getId(), task);
    }

    private void unregisterTask(TaskMonitor task) {
        if(task != null)
            runningTasks.remove(task.getId());
    }

    /**
     * Tell the client to start processing a request
     * for paged data.
     */
    void publishPageRequest(
        UUID requestId,
        Subscription subscription,
        int firstRow,
        int rowCount
    ) {
        // Sent only to the given subscription, not to every client.
        eventDispatcher.publishTo(
            new PageRequestEvent(requestId, firstRow, rowCount),
            subscription
        );
    }

    /**
     * Tell the client to release paged data.
     */
    void publishPageRelease(
        UUID requestId,
        Subscription subscription
    ) {
        eventDispatcher.publishTo(new PageReleaseEvent(requestId), subscription);
    }

    /**
     * Runs a query, reserving the last part of the progress range for a second phase when there is
     * one. A query error becomes a result carrying the localized message and the query's columns.
     * The task is always removed from runningTasks.
     */
    public QueryResult runQuery(
        QuerySpec query,
        String queryForName,
        Subscription subscription,
        Locale locale
    ) throws QueryException {
        TaskMonitor task = null;
        // Created outside the try blocks, so an exception thrown while creating the task reaches
        // the caller.
        QueryTask<?> queryTask = query.createTask(
            this,
            queryForName,
            subscription,
            database,
            locale
        );
        try {
            try {
                // Progress runs 0–100; with a second phase the first phase reports 0–70 and
                // completion 70–100.
                int cutoff = 100;
                if(queryTask.hasSecondPhase()) cutoff = 70;
                task = queryTask.getTaskMonitor();
                registerTask(task);
                QueryResult result = queryTask.execute(0, cutoff)
                    .complete(task, cutoff, 100, query.getId());
                if(task != null) task.finish();
                return result;
            } catch(InterruptedException ie) {
                // An interruption becomes a QueryInterruptedException, which the outer catch turns
                // into an error result like any other QueryException.
                throw new QueryInterruptedException("LocalServer.runQuery");
            }
        } catch(QueryException qe) {
            return new QueryResult(
                ServerResource.servletQuery.formatLocalised(locale, qe.getLocalisedMessage(locale)),
                queryTask.getQuery().getColumns(),
                query.getId(),
                queryTask.getRange()
            );
        } finally {
            unregisterTask(task);
        }
    }

    /**
     * Stops a registered task and returns true, unless the task belongs to another user. An
     * unknown id returns false.
     */
    public boolean completeTask(UUID taskId, String user) {
        TaskMonitor task = runningTasks.get(taskId);
        if(task != null) {
            String taskUser = task.getUser();
            // A task with no user can be stopped by any caller; otherwise the user names must
            // match exactly.
            if(taskUser != null && !taskUser.equals(user)) {
                return false;
            }
            task.stop();
            return true;
        }
        return false;
    }

    /**
     * Queries the last hour of data for one host and returns the last result row as a HostInfo.
     * Rate bounds are parsed from the note column. An unparseable host or a failed query gives a
     * HostInfo holding only the host name. A query with no rows returns null.
     */
    public HostInfo getHostInfo(
        String hostName,
        QueryRange range,
        QueryFilter filter
    ) {
        // End is now and start is 3,600,000 ms earlier.
        Date endTime = new TimeStamp();
        TimeStamp startTime = new TimeStamp(endTime.getTime()-ONE_HOUR_MILLIS);
        try {
            // InvalidHostException jumps to the fallback below without reporting an error.
            HostTarget host = HostTarget.parse(hostName);
            AgentColumn agentCol = new AgentColumn(null, host);
            NameColumn nameCol = new NameColumn(null, host);
            RateColumn rateCol = new RateColumn(
                null, new FieldColumn(null, host), range, filter
            );
            DescriptionColumn descriptionCol = new DescriptionColumn(null, host);
            StateColumn stateCol = new StateColumn(null, host);
            NoteColumn noteCol = new NoteColumn(null, host);
            Aggregator aggregator = new Aggregator<>(null);
            HostQuery query = new HostQuery(
                database, aggregator, null, false, agentCol, nameCol,
                rateCol, descriptionCol, stateCol, noteCol
            );
            // A single one-hour interval, so normally one row per matching host.
            QueryResult result = new QueryTask<>(
                database.getQueryContext(),
                startTime,
                endTime,
                ONE_HOUR_MILLIS,
                null,
                aggregator,
                query,
                null,
                0,
                false,
                false,
                null,
                null
            ).execute(0, 0).getResult();
            HostInfo hostInfo = null;
            // Each row overwrites hostInfo, so the last row is returned.
            for(QueryResult.Row row : result) {
                Float rateMin = null;
                Float rateMax = null;
                String rangeString = row.getValue(noteCol);
                // Min and max come from the note text only when it is non-empty; otherwise both
                // stay null.
                if(rangeString != null && rangeString.length() > 0) {
                    rateMin = RangeParser.parseMinimum(rangeString);
                    rateMax = RangeParser.parseMaximum(rangeString);
                }
                // The second value is the host text only when the parsed target is an Agent,
                // otherwise an empty string.
                hostInfo = new HostInfo(
                    row.getValue(agentCol),
                    host instanceof Agent ? host.toString() : "",
                    row.getValue(nameCol),
                    row.getValue(rateCol),
                    row.getValue(descriptionCol),
                    row.getValue(stateCol),
                    rateMin,
                    rateMax
                );
            }
            return hostInfo;
        } catch (InvalidHostException ihe) {
            // Just return a null host info
        } catch(SinkException se) {
            Debugger.reportInternalError("LocalServer.getHostInfo", se);
        } catch (QueryException qe) {
            Debugger.reportInternalError("LocalServer.getHostInfo", qe);
        }
        return new HostInfo(null, null, hostName, null, null, null, null, null);
    }

    public Report buildReport(
        String id,
        String name,
        String baseId
    ) {
        return reportManager.createReport(id, name, baseId);
    }

    public Collection<Report> getReports(String id) {
        return reportManager.getReports(id);
    }

    /**
     * Creates and registers a TaskMonitor only when a task id is supplied, so that completeTask
     * can stop the report. The task is finished on success and always unregistered.
     */
    public ReportReference runReport(
        Report report,
        UUID taskId,
        String user,
        Subscription subscription,
        Locale locale,
        boolean background
    ) throws URISyntaxException {
        TaskMonitor task = null;
        ReportReference result;
        try {
            if(taskId != null) {
                task = new TaskMonitor(this, user, taskId, subscription);
                registerTask(task);
            }
            result = reportManager.runReport(report, task, locale, background);
            if(task != null) task.finish();
        } finally {
            unregisterTask(task);
        }
        return result;
    }

    public boolean removeReport(Report report) {
        return reportManager.removeReport(report);
    }

    public boolean isReportAvailable(String contextId) {
        return reportManager.isReportAvailable(contextId);
    }

    public Collection<ReportReference> getReportResults(
        String contextId,
        Locale locale
    ) throws URISyntaxException {
        return reportManager.getReportResults(contextId, locale);
    }

    public boolean rescheduleReport(String reportId, Date executionTime) {
        return reportManager.rescheduleReport(reportId, executionTime);
    }

    public ReportResult getReportStatus(
        String resultId, String user
    ) {
        return reportManager.getReportStatus(resultId, user);
    }

    public Map<UUID, ScheduleStatus> getReportFiles(UUID taskId) {
        return reportManager.getReportFiles(taskId);
    }

    public boolean isReportRunning(UUID taskId) {
        return reportManager.isReportRunning(taskId);
    }

// AgentMonitor.StateListener

    @Override
    public void onStateChanged(LicenseInfo license, LicenseStatus status) {
        // A null status means the license is fine, so collecting resumes; any status stops
        // collection. The product type, persistence and agent limit follow the new license, and
        // clients receive the new status.
        setCollecting(status == null);
        SFlowTrend.setProduct(!AgentMonitor.isFreeLicense(license));
        database.setPersistent(isPersistent(license));
        engine.setMaxAgents(getMaxAgents(license));
        notifyState(license, status);
    }

    /**
     * Get an indication of whether or not the server is properly configured - i.e. the
     * agent monitor is running properly.
     *
     * @return true if the server is correctly configured.
     */
    public boolean isConfigured() {
        // A null status counts as configured; without an agent monitor the server is not
        // configured.
        if(agentMonitor != null) {
            LicenseStatus status = agentMonitor.getLicenseStatus();
            return status == null
            || status.getState() != LicenseInfo.State.notConfigured;
        }
        return false;
    }

    public ServerStatus getServerStatus() {
        if(agentMonitor != null)
            return buildServerStatus(agentMonitor.getLicense(), agentMonitor.getLicenseStatus());
        else
            return null;
    }

    /**
     * Build an object describing the current server status.
     *
     * @param license Data from the currently installed license. May be null.
     * @param status Data describing the current license status. May be null.
     * @return A ServerStatus instance describing the current server status. May be null if
     * the engine or database has not yet been created.
     */
    public ServerStatus buildServerStatus(
        LicenseInfo license,
        LicenseStatus status
    ) {
        // Returns null until both the engine and the database exist.
        if(engine != null && database != null) {
            String hostname = HOSTNAME_OVERRIDE;
            // Without the override, the local host name is converted from its IDN ASCII form to
            // Unicode for display.
            if(hostname == null)
                hostname = IDN.toUnicode(Hostname.getHostname());
            String id = null;
            Date expiry = null;
            String resellerId = null;
            // License id, expiry and reseller id stay null without a license.
            if(license != null) {
                id = license.getId();
                expiry = (Date)license.getProperty(LicenseInfo.Property.endDate);
                resellerId = (String)license.getProperty(LicenseInfo.Property.resellerID);
            }
            LocalisedString licenseState = null;
            // Counts as configured unless the status says the license is not configured, which
            // matches isConfigured.
            boolean configured = true;
            if(status != null) {
                licenseState = status.getDescription();
                configured = status.getState() != LicenseInfo.State.notConfigured;
            }
            return new ServerStatus(
                SFlowTrend.getProductName(),
                serverState,
                hostname,
                getLocalAddresses(),
                sflowPort,
                natAddress.getFormattedAddress(),
                engine.getAgentCount(),
                database.getStatus(),
                isReportingExceptions(),
                SFlowTrend.getHomeDir().getAbsolutePath(),
                THRESHOLD_MARGINAL,
                THRESHOLD_CRITICAL,
                new TimeStamp(),
                eventDispatcher.getClientCount(),
                id,
                "SFT-FREE",
                resellerId,
                AgentMonitor.getRegistrationState(),
                configured,
                expiry,
                licenseState,
                enabledProxyTypes
            );
        }
        return null;
    }

    /**
     * Excludes multicast, loopback and link-local addresses.
     */
    private static boolean isUsableAddress(InetAddress address) {
        return !address.isMulticastAddress()
        && !address.isLoopbackAddress()
        && !address.isLinkLocalAddress();
    }

    /**
     * Collects every usable address from every interface, in enumeration order; SflowSettings.load
     * uses the first as the default receiver address. On a SocketException the addresses gathered
     * so far are returned.
     */
    private static List<InetAddress> getLocalAddresses() {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        try {
            for(Enumeration<?> interfaces = NetworkInterface.getNetworkInterfaces();
                interfaces.hasMoreElements();
            ) {
                NetworkInterface iface = (NetworkInterface)interfaces.nextElement();
                for(Enumeration<?> addrs = iface.getInetAddresses();
                    addrs.hasMoreElements();
                ) {
                    InetAddress addr = (InetAddress)addrs.nextElement();
                    if(isUsableAddress(addr)) {
                        addresses.add(addr);
                    }
                }
            }
        } catch (SocketException se) {
            Debugger.reportInternalError("LocalServer.getServerIPAddresses", se);
        }
        return addresses;
    }

    /**
     * Ignored when the event-action manager does not exist.
     */
    public void setEventActions(List<ClientEvent> events) {
        if(eventActionManager != null) {
            eventActionManager.addEvents(events);
        }
    }

    /**
     * Before the event-action manager exists, events are buffered in pendingEvents and handed over
     * when it is created; the persist flag is not kept for buffered events.
     */
    public void addEvent(ClientEvent event, boolean persist) {
        if(eventActionManager != null) {
            eventActionManager.addEvent(event, persist);
        } else {
            synchronized(pendingEvents) {
                pendingEvents.add(event);
            }
        }
    }

    public void logEvent(
        EventSeverity severity,
        com.elbenia.sflowtrend.Messages description,
        String ...args
    ) {
        // Always persisted; use addLogEvent to log without persisting.
        addLogEvent(true, severity, description, args);
    }

    public void addLogEvent(
        final boolean persist,
        final EventSeverity severity,
        final com.elbenia.sflowtrend.Messages description,
        final String... args
    ) {
        // Timestamped with the current time when it is logged.
        addEvent(
            new LogEvent(
                new Date(),
                severity,
                description,
                args
            ),
            persist
        );
    }

    public List<EventAction> getEventActionList() {
        return eventActionManager.getEventActions();
    }

    public void deleteEventAction(EventAction action) {
        eventActionManager.deleteEventAction(action);
    }

    public boolean deleteEventActionById(long id) {
        return eventActionManager.deleteEventActionById(id);
    }

    /**
     * Uses this thread's formatter, in the JVM default time zone.
     */
    public static String formatTimestamp(Date value) {
        return DATE_FORMAT.get().format(value);
    }

    /**
     * Checks only the layout; parseTimestamp can still reject or adjust values that match.
     */
    public static boolean isTimestamp(String value) {
        return TIMESTAMP_PATTERN.matcher(value).matches();
    }

    /**
     * Parses with this thread's formatter; a string that does not fit the layout throws
     * ParseException.
     */
    public static TimeStamp parseTimestamp(String value)
    throws ParseException {
        return new TimeStamp(
            DATE_FORMAT.get().parse(value)
        );
    }

    @Override
    public String toString() {
        return "LocalServer("+Hostname.getHostname()+")";
    }

    /**
     * Parses the configured NAT receiver endpoint, written as dotted IPv4 or a bracketed IPv6
     * literal followed by ":port". Any failure leaves the address null and the port 0 and logs a
     * warning. An empty or blank setting leaves them unset without a warning.
     */
    private static class NatAddress {
        /**
         * Group 1 captures an IPv4 host, group 2 a bracketed IPv6 host without the brackets, and
         * group 3 the port.
         */
        private static final Pattern NAT_ADDRESS_PATTERN
        = Pattern.compile("^(?:([0-9.]+)|\\[([0-9a-fA-F:]+)\\]):([0-9]+)$");

        /**
         * Null unless a valid specification was parsed; buildServerStatus passes it to clients as
         * is.
         */
        private String formattedAddress = null;
        private InetAddress address = null;
        private int port = 0;

        NatAddress() {
            String natAddressSpec = ServerConfig.natReceiverAddress.getString();
            if(natAddressSpec != null && natAddressSpec.trim().length() > 0) {
                Matcher matcher
                = NAT_ADDRESS_PATTERN.matcher(natAddressSpec.trim());
                // The pattern has exactly three groups, so the count test follows from the match
                // itself.
                if(matcher.matches() && matcher.groupCount() == 3) {
                    String hostName = matcher.group(1);
                    // Only one of the two host groups matches, so the IPv6 group is used when the
                    // IPv4 group is empty.
                    if(hostName == null) hostName = matcher.group(2);
                    try {
                        address = InetAddress.getByName(hostName);
                        port = Integer.parseInt(matcher.group(3));
                        // The port must be greater than 0 and less than 65535; any other value
                        // falls through to the reset below.
                        if(port > 0 && port < 65535){
                            // The display text uses a different message for IPv4 and IPv6, since
                            // the IPv6 form needs its own format.
                            if(address instanceof Inet4Address) {
                                formattedAddress
                                = ServerResource.natReceiverIPv4Address.format(
                                    address.getHostAddress(),
                                    port
                                );
                            } else {
                                formattedAddress = ServerResource.natReceiverIPv6Address.format(
                                    address.getHostAddress(),
                                    port
                                );
                            }
                        // Returning here skips the reset, which runs for every failure path.
                        return;
                        }
                    } catch(UnknownHostException|NumberFormatException nfe) {
                        LOG.warning(
                            "LocalServer.NatAddress: error parsing NAT address specification: "+
                            nfe.getLocalizedMessage()
                        );
                    }
                }
                // Reached on a non-matching string, an unresolvable host, a bad port number or an
                // out-of-range port.
                address = null;
                port = 0;
                LOG.warning("LocalServer.NatAddress: invalid NAT address specification: "+natAddressSpec);
            }
        }

        String getFormattedAddress() {
            return formattedAddress;
        }

        InetAddress getAddress() {
            return address;
        }

        int getPort() {
            return port;
        }
    }

    /**
     * Holds the sFlow receiver's local address, port and NAT flag as loaded from the sflow
     * preference node.
     */
    private static class SflowSettings {
        private static final String LOCAL_IP_KEY = "localIP";
        private static final String SFLOW_PORT_KEY = "sFlowPort";
        private static final String USE_NAT_KEY = "useNatAddress";
        /**
         * The standard sFlow collector port, used when no port has been saved.
         */
        private static final int DEFAULT_SFLOW_PORT = 6343;

        /**
         * Resolves the saved local IP, or "localhost" if none. When an address list is given, an
         * address not in the list is replaced by the list's first entry, and the preference is
         * rewritten to the result. It is removed when no address remains. With a null list the
         * resolved address is used unchecked.
         */
        static SflowSettings load(Preferences sflowPrefs, List<InetAddress> addresses) {
            InetAddress address = null;
            try {
                // A failed lookup is logged and leaves the address null, which the list check
                // below then replaces.
                address = InetAddress.getByName(
                    sflowPrefs.get(LOCAL_IP_KEY, "localhost")
                );
            } catch(UnknownHostException|IllegalArgumentException|SecurityException ex) {
                LOG.warning(
                    "LocalServer.getSavedSettings: error instantiating receiver address: "+
                    ex.getMessage()
                );
            }
            if(addresses != null) {
                // Because the list holds only non-loopback addresses, the "localhost" default is
                // never kept when a list is given.
                if(address == null || !addresses.contains(address))
                    address = addresses.size() > 0 ? addresses.get(0) : null;
                // Keeps the stored preference in line with the address actually used.
                if(address == null)
                    sflowPrefs.remove(LOCAL_IP_KEY);
                else
                    sflowPrefs.put(LOCAL_IP_KEY, address.getHostAddress());
            }

            return new SflowSettings(
                address,
                sflowPrefs.getInt(SFLOW_PORT_KEY, DEFAULT_SFLOW_PORT),
                sflowPrefs.getBoolean(USE_NAT_KEY, false)
            );
        }

        private InetAddress localAddress;
        /**
         * The constructor always overwrites these defaults.
         */
        private int sflowPort = DEFAULT_SFLOW_PORT;
        private boolean natEnabled = false;

        SflowSettings(
            InetAddress localAddress,
            int sflowPort,
            boolean useNat
        ) {
            this.localAddress = localAddress;
            this.sflowPort = sflowPort;
            this.natEnabled = useNat;
        }

        InetAddress getLocalAddress() {
            return localAddress;
        }

        int getSFlowPort() {
            return sflowPort;
        }

        boolean isNatEnabled() {
            return natEnabled;
        }

        /**
         * Changes only this object; the caller writes the preference separately.
         */
        void setNatEnabled(boolean natEnabled) {
            this.natEnabled = natEnabled;
        }
    }
}
