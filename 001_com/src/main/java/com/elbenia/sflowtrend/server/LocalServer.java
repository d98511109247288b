package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.cache.SampleReceiver;
import com.elbenia.sflowtrend.records.FlowCollector;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;
import com.elbenia.sflowtrend.query2.FilterByAgentSet;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.filter.HostInfo;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.query2.InterruptedQueryException;
import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QuerySpec;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.query2.Select;
import com.elbenia.sflowtrend.database.query.function.AddressFunction;
import com.elbenia.sflowtrend.database.query.function.CountryCodeFunction;
import com.elbenia.sflowtrend.database.query.function.CountryNameFunction;
import com.elbenia.sflowtrend.database.query.function.LocateFunction;
import com.elbenia.sflowtrend.database.query.function.MacAddressFunction;
import com.elbenia.sflowtrend.database.query.function.ResolveAgentInterface;
import com.elbenia.sflowtrend.database.query.function.ResolveFunction;
import com.elbenia.sflowtrend.database.query.function.VendorFunction;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdHandler;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.discovery.SFlowConfig;
import com.elbenia.sflowtrend.discovery.SnmpParams;
import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.event.EventManager;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.event.SystemEvent;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportInstance;
import com.elbenia.sflowtrend.report.ReportResult;
import com.elbenia.sflowtrend.report.ReportStore;
import com.elbenia.sflowtrend.report.ScheduleStatus;
import com.elbenia.sflowtrend.server.auth.UserManager;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.api.model.AgentInfo;
import com.elbenia.sflowtrend.api.model.ApiOperation.ApiPath;
import com.elbenia.sflowtrend.api.model.Connection;
import com.elbenia.sflowtrend.api.model.NotificationBatch;
import com.elbenia.sflowtrend.api.model.RemoteFailureException;
import com.elbenia.sflowtrend.api.model.ServerInfo;
import com.elbenia.sflowtrend.api.model.ServerOptions;
import com.elbenia.sflowtrend.api.model.SubnetInfo;
import com.elbenia.sflowtrend.api.model.UpdateBatch;
import com.elbenia.sflowtrend.api.model.UserException;
import com.elbenia.sflowtrend.api.model.UserInfo;
import com.elbenia.sflowtrend.api.model.UserRole;
import com.elbenia.sflowtrend.model.event.AgentChangedEvent;
import com.elbenia.sflowtrend.model.event.AgentStateChangedEvent;
import com.elbenia.sflowtrend.model.event.ChartDataAvailableEvent;
import com.elbenia.sflowtrend.model.event.LowMemoryEvent;
import com.elbenia.sflowtrend.model.event.NotificationAvailableEvent;
import com.elbenia.sflowtrend.model.event.OutOfMemoryEvent;
import com.elbenia.sflowtrend.model.event.QueryCompleteEvent;
import com.elbenia.sflowtrend.model.event.QueryProgressEvent;
import com.elbenia.sflowtrend.model.event.RemoveAgentEvent;
import com.elbenia.sflowtrend.model.event.ReportScheduleStatusChangedEvent;
import com.elbenia.sflowtrend.model.event.ServerInfoChangedEvent;
import com.elbenia.sflowtrend.model.event.ServerTimeEvent;
import com.elbenia.sflowtrend.model.event.SubnetsChangedEvent;
import com.elbenia.sflowtrend.model.event.TickEvent;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.notification.Notification;
import com.elbenia.sflowtrend.notification.NotificationQueue;
import com.elbenia.sflowtrend.jpow.EventStreamResponder;
import com.elbenia.sflowtrend.support.CountryCoordinates;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.GeoIp;
import com.elbenia.sflowtrend.support.Hostname;
import com.elbenia.sflowtrend.support.HttpProxySelector;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.support.JsonPreferencesFactory;
import com.elbenia.sflowtrend.support.License;
import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.support.SyslogSender;
import com.elbenia.sflowtrend.support.XmlPreferencesFactory;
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
import java.net.NetworkInterface;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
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

import org.eclipse.jetty.http.HttpCookie;

/**
 * The local sFlowTrend server. It owns the flow collector, the database, the
 * agent controller, reports, users and event handling, and serves requests
 * from clients.
 */
public class LocalServer implements LicenseManager.LicenseListener, com.elbenia.sflowtrend.config.SflowService {

   /** Servlet context path. */
   private static final String contextPath = "/sflowtrend";

   private static class ReceiverSettings {
      private static final String KEY_LOCAL_IP = "localIP";
      private static final String KEY_SFLOW_PORT = "sFlowPort";
      private static final String KEY_USE_NAT = "useNatAddress";
      private static final int DEFAULT_PORT = 6343;

      /**
       * Reads the saved receiver address, port and NAT flag. When addresses is non-null, the saved
       * address is checked against that list and the checked result is written back. When
       * addresses is null, the preferences are only read.
       */
      static ReceiverSettings load(Preferences prefs, List<InetAddress> addresses) {
         InetAddress address = null;
         try {
            // The default "localhost" is used when no address was saved. A lookup failure leaves
            // address null and logs a warning.
            address = InetAddress.getByName(prefs.get(KEY_LOCAL_IP, "localhost"));
         } catch (UnknownHostException | IllegalArgumentException | SecurityException ex) {
            log.warning("LocalServer.getSavedSettings: error instantiating receiver address: " + ex.getMessage());
         }

         if (addresses != null) {
            // A saved address that is no longer assigned to this host falls back to the first
            // usable address, or to null when the host has none.
            if (address == null || !addresses.contains(address)) {
               address = addresses.isEmpty() ? null : addresses.get(0);
            }

            // The key is removed when no address is usable, so a stale address is not read back on
            // the next load.
            if (address == null) {
               prefs.remove(KEY_LOCAL_IP);
            } else {
               prefs.put(KEY_LOCAL_IP, address.getHostAddress());
            }
         }

         // The port defaults to 6343 and NAT defaults to off when they are not saved.
         return new ReceiverSettings(address, prefs.getInt(KEY_SFLOW_PORT, DEFAULT_PORT), prefs.getBoolean(KEY_USE_NAT, false));
      }

      private InetAddress address = null;
      private int port = DEFAULT_PORT;
      private boolean useNat = false;

      ReceiverSettings(InetAddress address, int port, boolean useNat) {
         this.address = address;
         this.port = port;
         this.useNat = useNat;
      }

      InetAddress getAddress() {
         return address;
      }

      int getPort() {
         return port;
      }

      boolean isUseNat() {
         return useNat;
      }

      void setUseNat(boolean useNat) {
         this.useNat = useNat;
      }
   }

   /**
    * Collection state of the server.
    */
   public enum ServerState {
      collecting,
      stopped;

      /**
       * Prefix used to avoid clashes with other state keys.
       */
      private static final String STATE_PREFIX = "serverState.";

      /**
       * For example, collecting gives "serverState.collecting".
       */
      public String getKey() {
         return STATE_PREFIX + toString();
      }
   }

   private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.server");

   private static final String configJsonFile = "config.json";
   private static final String configXmlFile = "config.xml";
   private static final String stateJsonFile = "state.json";
   private static final String stateXmlFile = "state.xml";
   private static final String appNodeName = "sflowtrend";
   private static final String idAttribute = "id";
   private static final String usersDirName = "users";
   private static final String reportsDirName = "reports";
   private static final String scheduleStatusFile = "scheduleStatus.json";
   /* host name override taken from a system property */
   private static final String hostname = System.getProperty("com.elbenia.sflowtrend.hostname");
   /** Serialized GeoIP database for geographic lookups. */
   private static final String geoipResourcePath = "/resources/ipinfo_lite.mmdb.gz";
   private static final String geoipFile = "geoip.dat";
   /** Legacy serialized IPv6 GeoIP database for geographic lookups. */
   private static final String geoipV6File = "geoipv6.dat";

   private static final long hourMillis = 1000L * 60L * 60L;

   private static final String utf8Charset = "UTF-8";

   private static final String eventActionsXmlFile = "eventActions.xml";
   private static final String eventActionsJsonFile = "eventActions.json";

   private static final int thresholdMarginalLevel = Configuration2.thresholdMarginal.getInt();
   private static final int thresholdCriticalLevel = Configuration2.thresholdCritical.getInt();

   /**
    * Running query and report monitors keyed by task UUID, so stopTask can find them. The map is
    * synchronized because requests arrive on several threads.
    */
   private Map<UUID, ReportJob> clients = Collections.synchronizedMap(new HashMap<UUID, ReportJob>());

   // generate dates in ISO format
   private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
      @Override
      protected SimpleDateFormat initialValue() {
         return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      }
   };

   // matches dates in ISO format.
   private static final Pattern isoDatePattern = Pattern.compile("^\\s*\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\s*$");

   // controls overall collection
   private ServerAgentController collector = null;
   // controls storage and querying
   private AggregatorSpec database = null;
   // stores incoming samples and forwards to database
   private SampleReceiver receiver = null;
   // listens for incoming UDP sFlow datagrams
   private FlowCollector flowCollector = null;
   // manages software license
   private LicenseManager licenseManager = null;
   // keeps track of users
   private UserManager userManager = null;
   // for computing packet rate
   private int lastPacketCount = 0;
   // used to track memory
   private int memoryUsage = 0;
   // used to track collection rate
   private int lastPercent = 0;
   // memory reserve that is released when memory runs out
   private byte[] packetBuffer = new byte[10000];
   // user configuration settings
   private Preferences configPrefs = null;
   // server state information
   private Preferences statePrefs = null;
   // sFlow receiver settings
   private Preferences sflowPrefs = null;
   // sFlow UDP port receiver
   private int sFlowPort = 0;
   // NAT address configuration
   private boolean useNatAddress = false;
   // timer shared by server tasks
   private Timer taskTimer = null;
   // key used to store system message about invalid sFlow port
   private String badPortNoticeId = null;
   // keeps track of server state
   private ServerState serverState = ServerState.stopped;
   // handles scheduling and storage of reports
   private ReportStore reportScheduler = null;
   // stores per-user files
   private UserFileManager userStore;
   // manages proxy settings
   private ProxySettings proxySettings;
   // stores email settings
   private EmailConfig emailSettings;
   // sends Syslog messages
   private SyslogSender syslogClient;
   // handles event actions
   private EventManager eventLog;
   // holds list of pending messages
   private List<Event> pendingEvents = new ArrayList<>();
   // distributes updates to clients
   private ServerUpdates clientNotifier;
   // holds system messages.
   private NotificationQueue notificationManager;
   private Set<ProxySettings.ProxyType> supportedProxyTypes;
   // manages JVM proxy selection
   private HttpProxySelector proxySelector = new HttpProxySelector();
   // config node for sFlow settings
   private static final String sflowNodeName = "sflow";
   // config node for proxy settings
   private static final String proxyNodeName = "proxy";
   // config node for email settings
   private static final String emailNodeName = "email";
   // configuration key that controls error reporting
   private static final String reportExceptionsKey = "reportExceptions";
   // configuration key that controls if exception reporting prompt shown
   private static final String reportExceptionsConfiguredKey = "reportExceptionsConfigured";
   // name applied to timer instance
   private static final String timerName = "ServerTaskTimer";
   // NAT receiver address
   private NatAddress natAddress;
   // HTTP server configuration
   private HttpServer httpServerConfig;

   /**
    * Creates the sFlowTrend server object, which includes the ServerAgentController
    * as well as the FlowCollector object. Also loads saved SNMP settings from
    * Java preferences.
    */
   public LocalServer() {
      // register as the error sink
      Debugger.setErrorSink(this);
      // create timer to be used by server tasks including the server chart.
      taskTimer = new Timer(timerName, true);
      // create class that distributes messages to the client
      clientNotifier = new ServerUpdates(taskTimer);
      // create server settings manager
      JsonPreferencesFactory configFactory = initialisePreferences(configJsonFile, configXmlFile);
      // get saved settings
      configPrefs = configFactory.getRootNode();
      // get state settings
      statePrefs = initialisePreferences(stateJsonFile, stateXmlFile).getRootNode();
      // apply exception reporting setting
      Debugger.setReportingEnabled(isReportExceptions());

      // Start with all the supported proxy types
      supportedProxyTypes = EnumSet.allOf(ProxySettings.ProxyType.class);
      // Remove the one that's not supported on Linux
      if (System.getProperty("os.name").matches(".*[Ll]inux.*")) {
         supportedProxyTypes.remove(ProxySettings.ProxyType.systemDefault);
      }

      // configure proxy usage
      setProxy(configPrefs);
      // create system message manager
      notificationManager = new NotificationQueue(this, taskTimer, statePrefs);
      // load email settings
      emailSettings = new EmailConfig(configPrefs.node(emailNodeName));
      // create Syslog client
      try {
         syslogClient = new SyslogSender();
      } catch (IOException ex) {
         Debugger.reportError("LocalServer.LocalServer", ServerResource.eventActionSyslogSocketError, ex.getLocalizedMessage());
      }

      // manage the license file
      licenseManager = new LicenseManager(this, taskTimer);
      boolean collecting = licenseManager.loadLicense();
      License license = licenseManager.getLicense();

      SFlowTrend.setProduct(license != null && !LicenseManager.isFreeLicense(license));
      Debugger.setProductInfo(SFlowTrend.getProductName(),
              license != null ? license.getSerial() : null);

      // listen for license changes
      licenseManager.addListener(this);

      // create database after license is checked, so that the database type is known
      createDatabase(isPersistent(license), configFactory);

      // create the event log
      eventLog = new EventManager(this, database,
              new File(SFlowTrend.getHomeDir(), eventActionsJsonFile),
              new File(SFlowTrend.getHomeDir(), eventActionsXmlFile),
              statePrefs,
              pendingEvents);
      // ensure messages are not reported twice
      pendingEvents.clear();

      try {
         userStore = new UserFileManager(new File(SFlowTrend.getHomeDir(), usersDirName));
      } catch (IOException ex) {
         Debugger.reportInternalError("LocalServer.LocalServer", ex);
      }

      // create the sample receiver
      receiver = new SampleReceiver(this, database);
      database.addDateAware(receiver);
      // read the NAT receiver address
      natAddress = new NatAddress();
      // get saved SNMP settings
      SnmpParams snmpParams = SnmpParams.defaultParams(configPrefs);

      // get sFlow receiver settings
      sflowPrefs = configPrefs.node(sflowNodeName);

      // Passing the live address list makes load check the saved address against it, replacing an
      // unknown address with the first usable one, or removing the key when there are none.
      ReceiverSettings receiverSettings = ReceiverSettings.load(sflowPrefs, getServerIPAddresses());
      sFlowPort = receiverSettings.getPort();
      useNatAddress = receiverSettings.isUseNat();

      // NAT needs a valid NAT host from configuration. Otherwise the setting is turned off and the
      // off value is saved, so it is not applied again on the next start.
      if (useNatAddress && natAddress.getNatHost() == null) {
         // can't use NAT if default address is not specified.
         useNatAddress = false;
         receiverSettings.setUseNat(useNatAddress);
         sflowPrefs.putBoolean(ReceiverSettings.KEY_USE_NAT, useNatAddress);
      }

      // Agents are told to send sFlow either to the NAT host and port or to the local receiver
      // address and the configured port.
      SFlowConfig sflowConfig = useNatAddress
              ? new SFlowConfig(natAddress.getNatHost(), natAddress.getNatPort())
              : new SFlowConfig(receiverSettings.getAddress(), sFlowPort);

      // bind UDP receiver
      if (!bindSflowPort()) {
         sFlowPort = -1;
         useNatAddress = false;
         sflowConfig = new SFlowConfig(sflowConfig.getAddress(), sFlowPort);
      }

      // create the collector
      collector = new ServerAgentController(this, flowCollector, database, taskTimer, configFactory, snmpParams, sflowConfig);
      collector.setMaxAgents(getMaxAgents(license));
      // inject the collector dependency into the database (since we have all three objects now)
      database.setAgentSource(collector);

      // start read thread.
      if (flowCollector != null) {
         collector.loadSettings(); // load agent settings
         flowCollector.start();
      }
      // Collection is enabled only if the license loaded without error. setCollecting does nothing
      // while flowCollector is null.
      setCollecting(collecting);

      // Any failure to load the user manager stops the application, because authentication and the
      // HTTP server depend on it.
      try {
         userManager = UserManager.load(this, taskTimer, contextPath);
         log.info("LocalServer.LocalServer: server created");
      } catch (Exception ex) {
         log.severe("LocalServer: exception while creating user manager: " + ex.getMessage());
         SFlowTrend.terminate(ex.getMessage());
      }

      // remove legacy IPv6 GeoIP database.
      try {
         File oldv6 = new File(SFlowTrend.getHomeDir(), geoipV6File);
         if (oldv6.exists()) {
            oldv6.delete();
         }
      } catch (SecurityException ex) {
         log.warning("LocalServer.LocalServer: could not delete legacy geopIP IPv6 database: " + ex.getLocalizedMessage());
      }

      // create GeoIP database
      try {
         // The bundled gzip resource is unpacked into geoip.dat in the home directory. An
         // IOException only logs, so geographic lookups may be unavailable afterwards.
         GeoIp.initialize(new GZIPInputStream(getClass().getResourceAsStream(geoipResourcePath)),
                 new File(SFlowTrend.getHomeDir(), geoipFile));
      } catch (IOException ex) {
         log.severe("LocalServer.LocalServer: could not create geopIP database: " + ex.getLocalizedMessage());
      }

      // The HTTP configuration must exist before createHttpServer, which reads its servlet
      // contexts.
      httpServerConfig = new HttpServer(this, userManager);

      createHttpServer();
   }

   /**
    * Builds the report store under the home directory and gives it the local and remote servlet
    * contexts used to build result URLs. On an IOException reportScheduler keeps its previous
    * value, which is null during construction.
    */
   private void createHttpServer() {
      // create report store
      try {
         reportScheduler = new ReportStore(this, database,
                 new File(SFlowTrend.getHomeDir(), reportsDirName),
                 new File(SFlowTrend.getHomeDir(), scheduleStatusFile),
                 contextPath + ApiPath.reportData.getBasePath(),
                 statePrefs,
                 taskTimer);
      } catch (IOException ex) {
         Debugger.reportInternalError("LocalServer.createHttpServer", ex);
      }
      // pass the servlet contexts to the report store
      if (reportScheduler != null) {
         reportScheduler.setUrls(httpServerConfig.getLocalServletContext(), httpServerConfig.getRemoteServletContext());
      }
   }

   /**
    * Gets the indicator of whether server error reporting should be enabled.
    *
    * @return true if server error reporting should be enabled.
    */
   private boolean isReportExceptions() {
      return configPrefs.getBoolean(reportExceptionsKey, true);
   }

   /**
    * Returns the flag that indicates if the user was prompted about
    * exception/error reporting.
    *
    * @return true if the user was already prompted for permission to report
    * exceptions.
    */
   private boolean isReportExceptionsConfigured() {
      return configPrefs.getBoolean(reportExceptionsConfiguredKey, false);
   }

   /**
    * Configures server proxy usage. If proxy settings have not been stored,
    * then settings are created from the empty node and saved.
    *
    * @param preferences configuration preferences
    */
   private void setProxy(Preferences preferences) {
      boolean nodeExists = false;

      // see if proxy settings exist.
      try {
         // If the existence check fails, the node is treated as missing and the settings are
         // rebuilt and saved.
         nodeExists = preferences.nodeExists(proxyNodeName);
      } catch (BackingStoreException ex) {
         log.warning("LocalServer.setProxy: exception loading proxy information: " + ex.getMessage());
      }

      Preferences proxyNode = preferences.node(proxyNodeName);

      if (nodeExists) {
         // load the settings
         proxySettings = new ProxySettings(preferences.node(proxyNodeName));
         // ensure the proxy type is supported on this platform
         if (!supportedProxyTypes.contains(proxySettings.getType())) {
            // If not, store a blank (no proxy) configuration
            proxySettings = new ProxySettings(ProxySettings.ProxyType.none);
            proxySettings.save(proxyNode);

            try {
               proxyNode.flush();
            } catch (BackingStoreException ex) {
               log.warning("LocalServer.setProxy: Exception flushing proxy preferences: " + ex.getMessage());
            }
         }
      } else {
         proxySettings = new ProxySettings(preferences.node(proxyNodeName));
         proxySettings.save(proxyNode);

         try {
            proxyNode.flush();
         } catch (BackingStoreException ex) {
            log.warning("LocalServer.setProxy: Exception flushing proxy preferences: " + ex.getMessage());
         }
      }

      // Set the default Java proxy selector to the recommended proxy selector
      ProxySelector.setDefault(proxySelector);
      // configure the selector with the current proxy settings
      proxySelector.configure(proxySettings);
   }

   /**
    * Updates the server proxy settings, saves the configuration, and pushes the
    * new settings to the proxy selector.
    *
    * @param proxySettings proxy config info
    */
   private void updateProxy(ProxySettings proxySettings) {
      // Sanity-check the proxy type. If unsupported on this platform, store a blank (no proxy) configuration
      if (supportedProxyTypes.contains(proxySettings.getType())) {
         this.proxySettings = proxySettings;
      } else {
         this.proxySettings = new ProxySettings(ProxySettings.ProxyType.none);
      }

      // save the proxy settings
      this.proxySettings.save(configPrefs.node(proxyNodeName));
      // send the new proxy settings to the proxy selector
      proxySelector.configure(this.proxySettings);

      try {
         configPrefs.flush();
      } catch (BackingStoreException ex) {
         log.warning(() -> "LocalServer.updateProxy: exception saving new proxy configuration: " + ex.getMessage());
      }
   }

   /**
    * Updates the email settings.
    *
    * @param emailSettings settings for creating an email session
    */
   private void updateEmailSettings(EmailConfig emailSettings) {
      synchronized (this.emailSettings) {
         this.emailSettings = emailSettings;
         this.emailSettings.save(configPrefs.node(emailNodeName));
      }

      try {
         configPrefs.flush();
      } catch (BackingStoreException ex) {
         log.warning(() -> "LocalServer.updateProxy: exception saving new proxy configuration: " + ex.getMessage());
      }
   }

   /**
    * Recursively copy preferences from a source subtree to a target,
    * translating list elements along the way.  This is used during
    * initialisation to migrate from the legacy XML to JSON format.
    *
    * @param source root of source subtree.
    * @param sourceFactory the XML preferences factory on the source node.
    * @param target root of target substree.
    * @throws BackingStoreException if there's an error reading the source preferences.
    */
   private static void copyPreferences(Preferences source, XmlPreferencesFactory sourceFactory, Preferences target)
   throws BackingStoreException {
      // copy non-null keys
      for (String key: source.keys()) {
         String value = source.get(key, null);
         if (value != null) {
            target.put(key, value);
         }
      }
      // copy child nodes, removing any "array element" name mangling
      for (String childName : source.childrenNames()) {
         String oldChildName = sourceFactory.stripIdValue(childName);
         copyPreferences(source.node(childName), sourceFactory, target.node(oldChildName));
      }
   }

   /**
    * Configures server settings.
    *
    * @param jsonName name of JSON file
    * @param xmlName name of legacy XML file
    * @return server configuration
    */
   private static JsonPreferencesFactory initialisePreferences(String jsonName, String xmlName) {
      JsonPreferencesFactory factory = null;
      XmlPreferencesFactory legacyFactory = null;

      File homeDir = SFlowTrend.getHomeDir();
      File xmlPrefsFile = new File(homeDir, xmlName);
      File jsonPrefsFile = new File(homeDir, jsonName);

      if (jsonPrefsFile.exists()) {
         // if both XML and JSON files exist, delete the XML file.
         if (xmlPrefsFile.exists()) {
            xmlPrefsFile.delete();
         }
         // open new preferences
         factory = initialiseJsonPreferences(jsonPrefsFile);
      } else if (xmlPrefsFile.exists()) {
         // create JSON preferences for the migrated settings
         factory = initialiseJsonPreferences(jsonPrefsFile);
         try {
            legacyFactory = new XmlPreferencesFactory(xmlPrefsFile, appNodeName, idAttribute);
            // migrate legacy preferences to new format
            copyPreferences(legacyFactory.getRoot(), legacyFactory, factory.getRootNode());
            // only delete legacy file if no exception is thrown
            xmlPrefsFile.delete();
         } catch (IOException | BackingStoreException ex) {
            Debugger.reportInternalError("LocalServer.initialisePreferences", ex);
         }
      } else {
         factory = initialiseJsonPreferences(jsonPrefsFile);
      }
      return factory;
   }

   /**
    * Failing to open the configuration file stops the application, so callers never continue with
    * a null factory unless terminate returns.
    */
   private static JsonPreferencesFactory initialiseJsonPreferences(File prefsFile) {
      JsonPreferencesFactory factory = null;
      try {
         factory = new JsonPreferencesFactory(prefsFile);
      } catch (Exception ex) {
         SFlowTrend.terminate("LocalServer.initialiseJsonPreferences: unable to access configuration file "
                 + prefsFile + ": " + ex.getLocalizedMessage());
      }
      return factory;
   }

   /**
    * Overrides the agent name used for the local host.
    *
    * @param host name to use for the local host
    */
   public static final void setServerHost(String host) {
      InetAddress addr = null;
      try {
         addr = InetAddress.getLocalHost();
      } catch (UnknownHostException ex) {
      }
      SFlowConfig.setAgentName(host, addr);
   }

   private static final int defaultMaxAgents = 5;

   /**
    * Uses 5 agents when there is no license or the license has no maxAgents field. The field is
    * expected to hold an Integer.
    */
   private static int getMaxAgents(License license) {
      if (license == null) {
         return defaultMaxAgents;
      }
      Object maxAgentsObj = license.getField(License.LicenseField.maxAgents);
      if (maxAgentsObj != null) {
         return (Integer) maxAgentsObj;
      } else {
         return defaultMaxAgents;
      }
   }

   /**
    * Persistence needs both a license whose persistent field is TRUE and the dbPersistent
    * configuration setting. A missing license always means in-memory storage.
    */
   private static boolean isPersistent(License license) {
      if (license == null) {
         return false;
      } else {
         Object persistent = license.getField(License.LicenseField.persistent);
         if (persistent != null && persistent.equals(Boolean.TRUE)) {
            return Configuration2.dbPersistent.getBoolean();
         } else {
            return false;
         }
      }
   }

   private void createDatabase(boolean persistent, JsonPreferencesFactory factory) {
      // Loops until the database opens. Each failure reports the home directory error and tries
      // again, so the constructor blocks while the storage location stays unusable. Configuration
      // is read again on every pass.
      for (boolean tryAgain = true; tryAgain;) {
         File directory = new File(SFlowTrend.getHomeDir(), Configuration2.dbLocation.getString());
         int minsInMemory = Configuration2.minsInMemory.getInt();
         int deprecatedHoursInPersistent = Configuration2.deprecatedHoursInPersistent.getInt();
         // A non-zero value in the deprecated setting takes precedence over the current
         // hoursInPersistent setting.
         int hoursInPersistent = deprecatedHoursInPersistent == 0
                 ? Configuration2.hoursInPersistent.getInt() : deprecatedHoursInPersistent;
         boolean createIndexes = Configuration2.dbIndexed.getBoolean();
         // retry until the storage location can be used.
         try {
            database = new AggregatorSpec(this, persistent, directory,
                    createIndexes, minsInMemory, hoursInPersistent,
                    factory);
            // The threshold handler is attached only after the database is created, so it is never
            // registered on a database that failed to open.
            database.getListeners().add(new ThresholdHandler(database, this));
            // no need to repeat
            tryAgain = false;
         } catch (IOException ex) {
            handleInvalidDatabase();
         }
      }
   }

   private static void handleInvalidDatabase() {
      File directory = SFlowTrend.getHomeDir();
      Debugger.reportError("LocalServer.handleInvalidDatabase",
              ServerResource.exceptionOpenHomeDir, SFlowTrend.getProductName(), directory.getAbsolutePath());
   }

   /**
    * Binds the sFlow server port, which may be on the default port if
    * configuration information is not available.
    *
    * @return true if the port was bound
    */
   private boolean bindSflowPort() {
      flowCollector = new FlowCollector(receiver);
      try {
         if (sFlowPort == -1) {
            handleInvalidPort(sFlowPort);
            return false;
         }
         flowCollector.setPort(sFlowPort);
         return true;
      } catch (SocketException ex) {
         handleInvalidPort(sFlowPort);
      }
      return false;
   }

   // system state manager to track messages.
   void putSystemMessage(String id, Notification message) {
      notificationManager.update(id, message);
   }

   String loadSystemMessage(String id) {
      return notificationManager.nextId(id);
   }

   /**
    * Handles failure to bind sFlow socket.
    *
    * @param port incorrectly configured sFlow server port.
    */
   private void handleInvalidPort(int port) {
      // create descriptive message for event log
      Debugger.reportError("LocalServer.handleInvalidPort",
              ServerResource.exceptionOpenPort, String.valueOf(port));
      // save old message ID so it can be replaced
      String savedId = badPortNoticeId;
      // create situation unique identifier
      badPortNoticeId = loadSystemMessage("system");
      // create error message sent to the UI
      LocalisedMessage message = new LocalisedMessage("<h3>{0}</h3><p>{1}</p>",
              new LocalisedString(ServerResource.serverBadPortHeading, port),
              new LocalisedString(ServerResource.serverBadPort));
      // set system message on server for synching with client.
      putSystemMessage(savedId, new Notification(new LocalisedString(ServerResource.serverBadPortTitle),
              badPortNoticeId, ClientNotification.Type.system, new Date(), 1, true,
              null, message));
   }

   /**
    * The client and server revision numbers must match exactly. The version strings are used only
    * in the log and the exception.
    */
   private static void verifyClientRevision(int clientRevision, String clientVersion) throws RemoteFailureException {
      if (SFlowTrend.getRevision() != clientRevision) {
         String serverVersion = SFlowTrend.getVersion();
         log.severe(() -> "LocalServer.verifyClientRevision: server version "
                 + serverVersion + "(" + SFlowTrend.getRevision()
                 + ") incompatible with client version " + clientVersion + "(" + clientRevision + ")");
         throw new RemoteFailureException("LocalServer.verifyClientRevision", serverVersion, clientVersion);
      }
   }

   /**
    * Implements connect method to allow client to establish session on server.
    *
    * @param connectionId connection identifier
    * @param user user ID
    * @param password user info
    * @param clientRev client software revision
    * @param clientVersion display version
    * @return connection handle
    * @throws RemoteFailureException for invalid client version
    * @throws UserException for invalid login request
    */
   public Connection connect(String connectionId, String user, String password, int clientRev, String clientVersion)
           throws RemoteFailureException, UserException {
      String userName = null;
      // authenticate user
      if (userManager.validateUser(user, password)) {
         verifyClientRevision(clientRev, clientVersion);
         UserRole role;
         // is authentication enabled?
         if (userManager.isAuthEnabled()) {
            // yes, get user role
            role = userManager.getUserRole(user);
            if (role == null) {
               throw new UserException("LocalServer.connect", ServerResource.userLoginFailed);
            }
            userName = user;
         } else {
            // no, assign Administrator role
            role = UserRole.administrator;
         }
         Connection connection = new Connection(userName, role);
         log.info("LocalServer.connect: " + connectionId + " connected as user: " + userName + " role: " + role.name());
         // tell UI
         if (userName == null || userName.isEmpty()) {
            logEvent(Severity.informational, ServerResource.eventClientConnected, connectionId);
         } else {
            logEvent(Severity.informational, ServerResource.eventUserConnected, connectionId, userName);
         }
         return connection;
      } else {
         throw new UserException("LocalServer.connect", ServerResource.userLoginFailed);
      }
   }

   public List<HttpCookie> getCookies(String userName) {
      return userManager.getSessionCookies(userName);
   }

   //
   // The following methods handle events generated by the collector.
   // They are expected to launch notification tasks on the client.
   //
   public void sendEventNotification(AgentInfo status) {
      clientNotifier.publish(new AgentChangedEvent(status));
   }

   public void sendNotification(AgentStateChangedEvent status) {
      clientNotifier.publish(status);
   }

   public void notifyAgentStatus(NetworkAddress addr) {
      clientNotifier.publish(new RemoveAgentEvent(addr));
   }

   /**
    * The reserve buffer is dropped first so the logging and shutdown below have heap to work with.
    * Application termination is requested, clients are told, and then the server components are
    * shut down.
    */
   public void handleOutOfMemory(OutOfMemoryError err) {
      // release the memory reserve
      packetBuffer = null;

      // log the memory exception
      Debugger.logError(log, "LocalServer.outOfMemory",
              ServerResource.exceptionOutOfMemory, err.getLocalizedMessage());
      SFlowTrend.terminate(null);
      clientNotifier.publish(new OutOfMemoryEvent());
      terminate();
   }

   public void handleLowMemory(long minutesRemaining, long percentInUse) {
      // log the memory exception
      Debugger.logError(log, "LocalServer.lowMemory", ServerResource.exceptionLowMemory,
              String.valueOf(minutesRemaining),
              String.valueOf(percentInUse));
      // notify clients unless the database is already disposed
      if (!database.isDisposed()) {
         clientNotifier.publish(new LowMemoryEvent(minutesRemaining, percentInUse));
      }
   }

   public void updateMemory(int serverSeconds) {
      memoryUsage = serverSeconds;
      float packetRate = calculatePacketRate(serverSeconds);
      clientNotifier.publish(new TickEvent(serverSeconds, packetRate));
   }

   /**
    * Returns packets per elapsed interval using the counter value and percent figure saved on the
    * previous tick, then stores the current ones for the next call. Returns 0 when no flow
    * collector exists, which happens when the collector was never created.
    */
   private float calculatePacketRate(int memory) {
      // calculate rate
      if (flowCollector == null) {
         return 0;
      }

      int countThisPorcess = flowCollector.getPort();
      int pktsProcessed;
      // A counter below the last reading is taken as a wrap past Integer.MAX_VALUE. For example,
      // last 2147483640 and now 10 gives 2147483647 - 2147483640 + 10 = 17 packets.
      if (countThisPorcess >= lastPacketCount) {
         pktsProcessed = countThisPorcess - lastPacketCount;
      } else {
         pktsProcessed = Integer.MAX_VALUE - lastPacketCount + countThisPorcess;
      }

      // elapsed time since the last tick
      float elapsedMinutes = 0;
      // A reading of 0 is taken as the end of a 0..100 cycle, so the interval runs from the last
      // reading up to 100. For example, last 70 gives (100 - 70) * 6 / 10 = 18.
      if (memory == 0) {
         elapsedMinutes = (100 - lastPercent) * 6.0F / 10.0F;
      } else {
         // Each unit of difference counts as 0.6. For example, last 20 and now 45 gives 25 * 0.6 =
         // 15.
         elapsedMinutes = (memory - lastPercent) * 6.0F / 10.0F;
      }

      // Saved only after both differences are computed, because both need the previous values.
      lastPacketCount = countThisPorcess;
      lastPercent = memory;

      return (float) pktsProcessed / elapsedMinutes;

   }

   public void sendServerReady() {
      clientNotifier.publish(new ChartDataAvailableEvent(new MinuteDate()));
   }

   public void sendServerStatusChanged() {
      clientNotifier.publish(new ServerTimeEvent(new MinuteDate()));
   }

   public void sendClientDisconnect(UUID id) {
      clientNotifier.publish(new ReportScheduleStatusChangedEvent(id));
   }

   /**
    * Re-enables or disables the flow collector.
    *
    * @param mode true if flow data should be accepted.
    */
   private void setCollecting(boolean mode) {
      if (flowCollector != null) {
         flowCollector.setFlag(mode);
         if (mode) {
            serverState = ServerState.collecting;
         } else {
            serverState = ServerState.stopped;
         }
      }
   }

   /**
    * Shuts down the collector, the database and the user manager, and saves
    * the server state.
    */
   public void terminate() {
      // The shutdown order stops new input first: the UDP reader, then the collector and the
      // receiver. Pending events are flushed before the database they are written to is shut down.
      // State preferences are flushed last.
      if (log != null && log.isLoggable(Level.FINER)) {
         log.finer("LocalServer.terminate: shutting server down");
      }
      if (flowCollector != null) {
         flowCollector.stop();
      }
      if (collector != null) {
         collector.terminate();
      }
      if (receiver != null) {
         receiver.stop();
      }
      if (eventLog != null) {
         eventLog.flush();
      }
      if (database != null) {
         database.stop();
      }
      if (userManager != null) {
         userManager.terminate();
      }
      // statePrefs is assumed non-null here, since it is set early in the constructor.
      try {
         statePrefs.flush();
      } catch (BackingStoreException ex) {
         if (log != null) {
            log.severe(() -> "LocalServer.terminate: could not flush state: " + ex);
         }
      }
   }

   public void disconnect(String id, String uid) {
      if (id != null) {
         log.info(() -> "LocalServer.disconnect: " + uid + " connected as " + id + " disconnected");
         // tell UI
         logEvent(Severity.informational, ServerResource.eventUserDisconnected, uid, id);
      } else {
         log.info(() -> "LocalServer.disconnect: " + uid + " disconnected");
         // tell UI
         logEvent(Severity.informational, ServerResource.eventClientDisconnected, uid);
      }
   }

   public void sendRefresh() {
      clientNotifier.publish(new NotificationAvailableEvent());
   }

   private void notifyLicenseStatus(License lic, InvalidLicenseException ex) {
      ServerInfo srvStatus = createStatus(lic, ex);
      if (srvStatus != null) {
         clientNotifier.publish(new ServerInfoChangedEvent(srvStatus));
      }
   }

   //
   // The following methods implement the tasks requested by the remote invoker.
   //
   public final String getSnmpCommunity() {
      return collector.getSettings().getCommunity();
   }

   /**
    * Gets the table definitions of the storage system.
    *
    * @return storage schema
    */
   public TableDefinitions getStorage() {
      return database.getTableDefinitions();
   }

   /**
    * Returns the agent information held by the collector.
    *
    * @return information for agents.
    */
   public List<AgentInfo> getEvents() {
      return collector.getAgentSettings();
   }

   public Set<NetworkAddress> getAgents() {
      return collector.getAgentKeys();
   }

   public IfTable getAgentDetails(NetworkAddress agent) {
      return collector.getAgentStats(agent);
   }

   public void setAgentList(List<AgentConfigInfo> updates) {
      collector.updateAgents(updates);
   }

   public void setAgentSet(Set<NetworkAddress> agentSet) {
      collector.pollAgents(agentSet);
   }

   private void applyConfig(SnmpParams params) {
      if (!params.equals(collector.getSettings())) {
         // update collector discovery settings
         collector.setSettings(params);
         // update Java preferences with discovery settings
         collector.getSettings().save(configPrefs);
      }
   }

   /**
    * The NAT choice is applied first, because the effective target address and port depend on it.
    * The ping target is changed only when the port, the NAT choice or the address actually
    * changed.
    */
   private void updateReceiverAddress(InetAddress recvAddr, boolean portChanged, boolean useNat) {
      // has NAT usage changed?
      boolean addressChanged = useNat != useNatAddress;
      // can't switch to NAT without a configured NAT address
      if (useNat && !useNatAddress && natAddress.getNatHost() == null) {
         addressChanged = false;
      } else if (addressChanged) {
         // Flips the flag, because addressChanged means the requested value differs from the
         // current one.
         useNatAddress = !useNatAddress;
         // update NAT settings
         sflowPrefs.putBoolean(ReceiverSettings.KEY_USE_NAT, useNatAddress);
      }
      // apply the receiver address if anything has changed
      if (portChanged || addressChanged
              || (recvAddr != null && !recvAddr.equals(collector.getPingTarget().getAddress()))) {
         // use the NAT address/port if enabled; otherwise, use provided address.
         recvAddr = useNatAddress ? natAddress.getNatHost() : recvAddr;
         int port = useNatAddress ? natAddress.getNatPort() : sFlowPort;
         // A null address, meaning no address was supplied and NAT is off, leaves the target and
         // the preferences unchanged.
         if (recvAddr != null) {
            if (log.isLoggable(Level.FINER)) {
               log.finer("LocalServer.updateReceiverAddr: " + recvAddr + ":" + port);
            }
            collector.setPingTarget(recvAddr, port);
            // Only the local address and port are saved. The NAT values come from configuration
            // and are never written to the sFlow preferences.
            if (!useNatAddress) {
               sflowPrefs.put(ReceiverSettings.KEY_LOCAL_IP, recvAddr.getHostAddress());
               sflowPrefs.putInt(ReceiverSettings.KEY_SFLOW_PORT, sFlowPort);
            }
         }
      }
   }

   /**
    * Rebinds the UDP receiver only when the port differs. The SocketException from restart
    * propagates before any state changes, so sFlowPort and the preferences keep the old port on
    * failure.
    */
   private boolean updateSFlowPort(int port) throws SocketException {
      if (sFlowPort != port) {
         if (log.isLoggable(Level.FINER)) {
            log.finer("LocalServer.updateSFlowPort: new port: " + port);
         }
         // update the sFlow receiver port dynamically
         flowCollector.restart(port);
         // if there was invalid port setting, cancel system message about this situation
         if (badPortNoticeId != null) {
            putSystemMessage(badPortNoticeId, null);
            badPortNoticeId = null;
         }
         this.sFlowPort = port;
         // save new setting
         sflowPrefs.putInt(ReceiverSettings.KEY_SFLOW_PORT, port);
         return true;
      }
      return false;
   }

   public ServerOptions getSettings() {
      ReceiverSettings settings = ReceiverSettings.load(sflowPrefs, null);
      return new ServerOptions(settings.getAddress(), settings.port, settings.isUseNat(), collector.getSettings(),
              proxySettings, emailSettings, isReportExceptions(), isReportExceptionsConfigured());
   }

   public NotificationBatch getSystemMessages() {
      return notificationManager.snapshot();
   }

   public List<SubnetInfo> getStorageSettings() {
      return database.getSubnets();
   }

   public void setStorageSettings(List<SubnetInfo> subnets) {
      // update subnet table
      database.updateSubnets(subnets);
      // notify client
      clientNotifier.publish(new SubnetsChangedEvent());
   }

   /**
    * Returns the list of users.
    *
    * @return list of users.
    */
   public List<UserInfo> getUserList() {
      return userManager.getUsers();
   }

   /**
    * Adds or updates a user-role mapping.
    *
    * @param user username and role
    * @param password user password
    * @throws UserException for denied request
    */
   public void addUser(UserInfo user, String password) throws UserException {
      userManager.setUser(user.getName(), user.getLogin(), password, user.getRole());
   }

   /**
    * Removes a user.
    *
    * @param login user to remove
    */
   public void removeUser(String login) {
      userManager.removeUser(login);
   }

   /**
    * Sets the named user's password. Nothing is changed if user
    * authentication is disabled.
    *
    * @param login user login
    * @param previous current password
    * @param password new password
    * @throws UserException if the current password is wrong
    */
   public void setPassword(String login, String previous, String password) throws UserException {
      // passwords only apply when authentication is enabled
      if (userManager.isAuthEnabled()) {
         if (!userManager.validateUser(login, previous)) {
            throw new UserException("LocalServer.setPassword", ServerResource.userBadPassword);
         }
         userManager.setUserPassword(login, password);
      }
   }

   public void writeReport(String reportName, String reportDate, MimeType reportFormat, Writer writer)
           throws IOException {
      userStore.readFile(reportName, reportDate, reportFormat, writer);
   }

   public void readReport(String reportName, String reportDate, Reader reader) throws IOException {
      userStore.writeFile(reportName, reportDate, reader);
   }

   /**
    * Order matters here. The port is applied first because its change flag feeds
    * updateReceiverAddress. A SocketException from the port update aborts before any other setting
    * is applied.
    */
   public void applySettings(ServerOptions options) throws SocketException {
      boolean notifyStatus = false;
      boolean portChanged = updateSFlowPort(options.getSFlowPort());
      // Clients receive a new status only when something shown in ServerInfo changed: the port or
      // the reporting flag.
      notifyStatus = portChanged;
      // update exception reporting if changed.
      if (isReportExceptions() != options.isReportExceptions()) {
         configPrefs.putBoolean(reportExceptionsKey, options.isReportExceptions());
         Debugger.setReportingEnabled(options.isReportExceptions());
         notifyStatus = true;
      }
      // update exception reporting setting
      configPrefs.putBoolean(reportExceptionsConfiguredKey, options.isReportExceptionsConfigured());
      applyConfig(options.getGlobalSnmpParams());
      // update address if changed or port changed.
      updateReceiverAddress(options.getReceiverAddress(), portChanged, options.isUseNatAddress());
      updateProxy(options.getProxyConfig());
      updateEmailSettings(options.getEmailConfig());
      // The status is sent after all updates so clients see the final settings.
      if (notifyStatus) {
         notifyLicenseStatus(licenseManager.getLicense(), licenseManager.getLastException());
      }
   }

   /**
    * Sends a test message from the sender to itself and captures the mail session's debug output.
    * Returns "" on success, or the error message followed by the captured output.
    */
   public String testEmailConfig(EmailConfig config) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try (PrintStream ps = new PrintStream(os)) {
         try {
            Session session = config.createSession(ps);
            SMTPMessage message = new SMTPMessage(session);
            InternetAddress sender = new InternetAddress(config.getSenderAddress(), config.getSender(), utf8Charset);
            message.setFrom(sender);
            message.setRecipient(Message.RecipientType.TO, sender);
            message.setSubject(ServerResource.emailTestSubject.format(SFlowTrend.getProductName()));
            message.setText(ServerResource.emailTestMessage.format(SFlowTrend.getProductName()));
            Transport.send(message);
            ps.flush();
            if (log.isLoggable(Level.FINE)) {
               log.fine("LocalServer.testEmailConfig: email test complete:\n"
                       + os.toString(StandardCharsets.UTF_8));
            }
         } catch (UnsupportedEncodingException | MessagingException ex) {
            StringBuilder builder = new StringBuilder(ex.getLocalizedMessage());
            ps.flush();
            builder.append('\n').append(os.toString(StandardCharsets.UTF_8));
            return builder.toString();
         }
         return "";
      }
   }

   /**
    * Sends a notification email.
    *
    * @param subject email subject
    * @param recipient comma-separated recipient addresses
    * @param message message text
    * @param attachments optional attachments
    * @throws MessagingException for mail server errors
    */
   public void sendEmail(String subject, String recipient, String message, MimeBodyPart... attachments)
           throws MessagingException {
      Session session = emailSettings.createSession(null);
      SMTPMessage outMsg = new SMTPMessage(session);
      try {
         // Reads the sender fields under the same lock updateEmailSettings takes, so both fields
         // come from one settings object.
         synchronized (emailSettings) {
            outMsg.setFrom(new InternetAddress(emailSettings.getSenderAddress(), emailSettings.getSender(), utf8Charset));
         }
         // The recipient string may list several comma-separated addresses; parse throws for
         // malformed ones.
         outMsg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
         outMsg.setSubject(subject);
         // With no attachments the message is sent as plain text. Otherwise the text becomes the
         // first part of a multipart message, followed by the attachments in order.
         if (attachments.length == 0) {
            outMsg.setText(message);
         } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(message);
            multipart.addBodyPart(body);
            for (MimeBodyPart attachment : attachments) {
               multipart.addBodyPart(attachment);
            }
            outMsg.setContent(multipart);
         }
         outMsg.setSentDate(new Date());
         Transport.send(outMsg);
         if (log.isLoggable(Level.FINE)) {
            log.fine("LocalServer.sendEmail: email sent to " + recipient + ", subject: " + subject);
         }
      } catch (UnsupportedEncodingException ex) {
         // UTF-8 is always supported
         Debugger.reportInternalError("LocalServer.LocalServer", ex);
      }
   }

   /**
    * Sends a Syslog message to the indicated server
    *
    * @param server Syslog server to receive the message
    * @param port Syslog UDP port
    * @param severity Syslog severity
    * @param facility Syslog facility
    * @param message message
    * @throws IOException for network error.
    */
   public void sendSyslogMessage(InetAddress server, int port, SyslogSender.SyslogSeverity severity,
           SyslogSender.SyslogFacility facility, String message) throws IOException {
      // Messages are dropped when the Syslog socket could not be created in the constructor.
      if (syslogClient != null) {
         syslogClient.send(server, port, facility, severity, SFlowTrend.getProductName(), message);
      }
   }

   public void setLicense(String pubKeyText, String serial) throws InvalidLicenseException {
      // update license
      licenseManager.setLicense(pubKeyText, serial);
   }

   //
   // These method provide collated updates for streaming to client.
   //
   public UpdateBatch getUpdates(Date since, ConnectionId uid) {
      return clientNotifier.fetchUpdates(since, uid, true);
   }

   public void recordEvent(ConnectionId id, Date since, EventStreamResponder listener) {
      clientNotifier.subscribe(id, since, listener);
   }

   public void cancelEvent(ConnectionId id) {
      clientNotifier.unsubscribe(id);
   }

   /**
    * Retrieves historical agent data.
    *
    * @param agent count source
    * @param ifIndex interface ID
    * @param periods history to report
    * @param bucketResults if true, return a single value for period
    * @return list of dated values.
    */
   public List<ThresholdEntry> getSamples(NetworkAddress agent, long ifIndex, int periods, boolean bucketResults) {
      return database.getEntries(agent, ifIndex, periods, bucketResults);
   }

   /**
    * Retrieves the current agent interface threshold settings.
    *
    * @param agent agent ID.
    * @param ifIndex interface ID
    * @return threshold settings; empty settings for an unknown agent or interface.
    */
   public final ThresholdSetting getThresholdValue(NetworkAddress agent, long ifIndex) {
      try {
         return database.getThresholdSetting(agent, ifIndex);
      } catch (UnknownAgentException ex) {
         log.warning(() -> "LocalServer.getThresholdValue: unknown agent "
                 + agent + ": " + ex.getLocalizedMessage());
      } catch (UnknownIfIndexException ex) {
         log.warning(() -> "LocalServer.getThresholdValue: unknown ifIndex "
                 + agent + ":" + ifIndex + ": " + ex.getLocalizedMessage());
      }
      return new ThresholdSetting(null, false);
   }

   /**
    * Sets the current agent interface threshold settings.
    *
    * @param agent agent ID.
    * @param ifIndex interface ID
    * @param value threshold settings to persist
    */
   public final void setThresholdValue(NetworkAddress agent, long ifIndex, IfCountersThreshold value) {
      try {
         database.setThreshold(agent, ifIndex, value);
      } catch (UnknownAgentException ex) {
         log.warning("LocalServer.getThresholdValue: unknown agent "
                 + agent + ": " + ex.getLocalizedMessage());
      } catch (UnknownIfIndexException ex) {
         log.warning("LocalServer.getThresholdValue: unknown ifIndex "
                 + agent + ":" + ifIndex + ": " + ex.getLocalizedMessage());
      }
   }

   private void registerTask(ReportJob task) {
      if (task != null) {
         clients.put(task.getId(), task);
      }
   }

   private void unregisterTask(ReportJob task) {
      if (task != null) {
         clients.remove(task.getId());
      }
   }

   /**
    * Sends a query progress update to the named client.
    *
    * @param client notification ID
    * @param id client ID for distributing event update
    * @param processed records processed for query update
    * @param estimated estimated records to process
    */
   void sendEventUpdate(UUID client, ConnectionId id, int processed, int estimated) {
      QueryProgressEvent event = new QueryProgressEvent(client, processed, estimated);
      clientNotifier.enqueue(event, id);
   }

   /**
    * Sends a query completion update to the named client.
    *
    * @param query notification ID
    * @param id client ID
    */
   void sendCancelRequest(UUID query, ConnectionId id) {
      QueryCompleteEvent event = new QueryCompleteEvent(query);
      clientNotifier.enqueue(event, id);
   }

   /**
    * Runs a query and returns the results to the remote invoker.
    *
    * @param spec query specification
    * @param queryId client query identifier used for updates
    * @param clientId client ID
    * @param locale client locale, used for error messages
    * @return tabular results
    * @throws QueryException for query definition errors
    */
   public QueryResults runQuery(QuerySpec spec, String queryId, ConnectionId clientId, Locale locale) throws QueryException {
      ReportJob monitor = null;
      Query query = spec.getQuery(this, queryId, clientId, database, locale);
      // Progress runs 0..70 for execution and 70..100 for formatting when the query tracks
      // progress. Otherwise execution takes the whole 0..100 range.
      try {
         int formatPercent = 100;
         try {
            // reserve part of the progress range for formatting the results
            if (query.isTrackProgress()) {
               formatPercent = 70;
            }
            monitor = query.getMonitor();
            registerTask(monitor);
            QueryResults results = query.execute(0, formatPercent).run(monitor, formatPercent, 100, spec.getResult());
            // The monitor is cancelled before returning so no further progress updates are sent
            // for this query. The finally block always removes it from the task map.
            if (monitor != null) {
               monitor.cancel();
            }
            return results;
         } catch (InterruptedException ex) {
            throw new InterruptedQueryException("LocalServer.runQuery");
         }
      } catch (QueryException ex) {
         // return error as empty table
         return new QueryResults(ServerResource.servletQuery.formatFor(locale, ex.formatMessage(locale)),
                 query.getExecutor().getFields(),
                 spec.getResult(), query.createSpec());
      } finally {
         unregisterTask(monitor);
      }
   }

   /**
    * Stops a single query task, and guards against recycled UUIDs.
    *
    * @param id UUID of report or query task
    * @param jobName unique name of job, or null to not use.
    * @return true if the task is stopped
    */
   public boolean stopTask(UUID id, String jobName) {
      // A task with a name is stopped only when jobName matches that name, so a reused UUID cannot
      // stop a different job. A task without a name is stopped for any jobName.
      ReportJob task = clients.get(id);
      if (task != null) {
         String taskName = task.getName();
         if (taskName == null || taskName.equals(jobName)) {
            task.terminate();
            return true;
         }
      }
      return false;
   }

   /**
    * Looks up the host mapping for an IP.
    *
    * @param host host
    * @param idKind kind of name to stuff into the hostName property
    * @param interfaceType type of interface to stuff the in the intfName property
    * @return host information
    */
   public HostInfo getHostInfo(String host, HostIdentifierKind idKind, InterfaceAttribute interfaceType) {
      // Looks up the host over the last hour of data, using a single bucket of one hour.
      Date now = new MinuteDate();
      MinuteDate hourAgo = new MinuteDate(now.getTime() - hourMillis);

      try {
         AbstractAddress addr = AbstractAddress.fromString(host);
         ResolveFunction resolve = new ResolveFunction(null, addr);
         AddressFunction address = new MacAddressFunction(null, addr);
         ResolveAgentInterface agentInterface = new ResolveAgentInterface(null,
                 new LocateFunction(null, addr), idKind, interfaceType);
         VendorFunction vendor = new VendorFunction(null, addr);
         CountryNameFunction countryName = new CountryNameFunction(null, addr);
         CountryCodeFunction countryCode = new CountryCodeFunction(null, addr);
         FilterByAgentSet agentFilter = new FilterByAgentSet<>(null);
         Select select = new Select(database, agentFilter, null, false, resolve, address, agentInterface, vendor,
                 countryName, countryCode);
         QueryResults results = new Query<>(database.getFlowTable(), hourAgo, now, hourMillis, ReportFields.Aggregation.none,
                 null,
                 agentFilter,
                 select,
                 null,
                 0,
                 false,
                 false,
                 null,
                 null)
                 .execute(0, 0).build();
         HostInfo result = null;
         // If several rows come back, the last row wins. With no rows the method returns null.
         for (QueryResults.Row row : results) {
            Float latitude = null;
            Float longitude = null;
            String code = row.getString(countryCode);
            // Coordinates are filled in only when a country code was found.
            if (code != null && !code.isEmpty()) {
               latitude = CountryCoordinates.getLatitude(code);
               longitude = CountryCoordinates.getLongitude(code);
            }
            // HostInfo takes the layer 2 address first and the DNS name third
            result = new HostInfo(row.getString(address),
                    addr instanceof NetworkAddress ? addr.toString() : "",
                    row.getString(resolve),
                    row.getString(agentInterface),
                    row.getString(vendor),
                    row.getString(countryName),
                    latitude,
                    longitude);
         }
         return result;
      } catch (IllegalAddressException ex) {
         // send back a guess
      } catch (QueryUnknownFieldException | QueryException ex) {
         // no user to report this to!
         Debugger.reportInternalError("LocalServer.getHostInfo", ex);
      }
      // at least provide an intelligent guess
      return new HostInfo(null, null, host, null, null, null, null, null);
   }

   /**
    * Create a scheduled report.
    *
    * @param name the unique name of the report.
    * @param report the XML or JSON report descriptor
    * @param mimeType the MIME type of the provided report specification.
    * @return the created report.
    */
   public Report createReportJob(String name, String report, String mimeType) {
      return reportScheduler.createReport(name, report, mimeType);
   }

   /**
    * Return the scheduled reports with the supplied name.
    *
    * @param name the unique name of the requested report, or null.
    * @return zero or more matching reports.
    */
   public Collection<Report> getScheduledReports(String name) {
      return reportScheduler.loadReports(name);
   }

   /**
    * Run a one-off report.
    *
    * @param report the report to run
    * @param clientId client ID; if null, the run is not registered as a task
    * @param queryId name of the registered task
    * @param cid client connection
    * @param locale client locale, used for error messages and formatting result
    * data
    * @param truncate rendering flag passed to the report store
    * @return the result of running the requested report
    * @throws URISyntaxException for report definition errors
    */
   public ReportInstance runReport(Report report, UUID clientId, String queryId,
           ConnectionId cid, Locale locale, boolean truncate) throws URISyntaxException {
      // Without a client ID the report runs untracked and cannot be stopped through stopTask.
      ReportJob monitor = null;
      try {
         if (clientId != null) {
            monitor = new ReportJob(this, queryId, clientId, cid);
            registerTask(monitor);
         }
         ReportInstance instance = reportScheduler.renderReport(report, monitor, locale, truncate);
         if (monitor != null) {
            monitor.cancel();
         }
         return instance;
      } finally {
         unregisterTask(monitor);
      }
   }

   /**
    * Validates a scheduled report definition.
    *
    * @param report the report definition.
    * @return true if the report is valid.
    */
   public boolean isReportValid(Report report) {
      return reportScheduler.updateReport(report);
   }

   /**
    * Remove a previously-saved scheduled report and all its results.
    *
    * @param name the name of the scheduled report to remove.
    * @return true if the report was removed.
    */
   public boolean removeReportJob(String name) {
      return reportScheduler.deleteReport(name);
   }

   /** Returns all results produced for the specific report.
    *
    * @param name the name of the preset report.
    * @param timeFormat preferred time formatting
    * @return zero or more results.
    * @throws java.net.URISyntaxException for report definition errors
    */
   public Collection<ReportInstance> getReportResults(String name, Locale timeFormat)
           throws URISyntaxException {
      return reportScheduler.listResults(name, timeFormat);
   }

   /**
    * Removes the result at the specified date.
    *
    * @param parent the name of the scheduled report.
    * @param child the execution date of the specific result.
    * @return true if the result was removed.
    */
   public boolean isReportScheduledFor(String parent, Date child) {
      return reportScheduler.deleteResult(parent, child);
   }

   /**
    * Fetches the status for the named report.
    *
    * @param report the name of the scheduled report.
    * @param child the execution date string of the specific result.
    * @return the status of the named report.
    */
   public ReportResult getReportStatus(String report, String child) {
      return reportScheduler.getResult(report, child);
   }

   /**
    * Fetches the currently executing task status.
    *
    * @param parent the UUID of the scheduled report.
    * @return status of currently running tasks.
    */
   public Map<UUID, ScheduleStatus> getTaskProgress(UUID parent) {
      return reportScheduler.getScheduleStatuses(parent);
   }

   /**
    * Return an indicator of whether the specific report is running or not.
    *
    * @param report the UUID of the requested report.
    * @return true if the report is running.
    */
   public boolean hasTask(UUID report) {
      return reportScheduler.isRunning(report);
   }

   /**
    * Cancels the running report of a schedule.
    *
    * @param report the UUID of the requested report.
    * @return true if the report was running.
    */
   public boolean cancelTask(UUID report) {
      return reportScheduler.interrupt(report);
   }

   /*
    * License listener implementation
    */
   @Override
   public void onLicenseChanged(License license, InvalidLicenseException ex) {
      // enable or disable packet receiver
      setCollecting(ex == null);
      // update product description
      SFlowTrend.setProduct(!LicenseManager.isFreeLicense(license));
      // update server capabilities
      database.setPersistent(isPersistent(license));
      collector.setMaxAgents(getMaxAgents(license));

      notifyLicenseStatus(license, ex);
   }

   public boolean isConfigured() {
      if (licenseManager != null) {
         InvalidLicenseException ex = licenseManager.getLastException();
         // Only a missing license counts as unconfigured; other license errors still count as
         // configured.
         return ex == null || ex.getLicenseType() != License.LicenseError.notConfigured;
      } else {
         return false;
      }
   }

   /**
    * Returns the server status.
    *
    * @return server status, or null if it is not available
    */
   public ServerInfo getStatus() {
      if (licenseManager != null) {
         return createStatus(licenseManager.getLicense(), licenseManager.getLastException());
      } else {
         return null;
      }
   }

   /**
    * Returns null until both the collector and the database exist, so notifications sent during
    * construction are dropped. The hostname system property, when set, overrides the local host
    * name.
    */
   public ServerInfo createStatus(License license, InvalidLicenseException ex) {
      // return null if the server has not been fully initialised.
      if (collector == null || database == null) {
         return null;
      }

      // server
      String serverHost = hostname;
      if (serverHost == null) {
         serverHost = IDN.toUnicode(Hostname.getLocalHostname());
      }
      // license details, if any
      String serial = null;
      Date lastDay = null;
      String reseller = null;
      if (license != null) {
         serial = license.getSerial();
         lastDay = (Date) license.getField(License.LicenseField.endDate);
         reseller = (String) license.getField(License.LicenseField.resellerID);
      }
      LocalisedString licenseError = null;
      boolean licenseExists = true;
      if (ex != null) {
         licenseError = ex.getMessageHolder();
         // Any license error other than "not configured" still means a license file exists.
         licenseExists = ex.getLicenseType() != License.LicenseError.notConfigured;
      }

      return new ServerInfo(SFlowTrend.getProductName(),
              serverState, serverHost, getServerIPAddresses(), sFlowPort, natAddress.getNatAddressText(), collector.getMaxAgents(),
              database.getSyncInterval(), isReportExceptions(), SFlowTrend.getHomeDir().getAbsolutePath(),
              thresholdMarginalLevel, thresholdCriticalLevel, new MinuteDate(), clientNotifier.getLastUpdateTime(),
              memoryUsage,
              serial, "SFT-FREE", reseller,
              LicenseManager.isStandalone(), licenseExists, lastDay, licenseError, supportedProxyTypes);
   }

   /**
    * Checks whether an address is neither multicast, loopback nor link-local.
    *
    * @param addr address to check
    * @return true if the address is usable
    */
   private static boolean isUsableAddress(InetAddress addr) {
      return !addr.isMulticastAddress() && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress();
   }

   /**
    * Returns all assigned addresses of the server except multicast, loopback
    * and link-local ones.
    *
    * @return usable addresses of the server.
    */
   private static List<InetAddress> getServerIPAddresses() {
      // Interfaces are enumerated on every call, so the list follows current network changes. On a
      // SocketException a partial or empty list is returned.
      ArrayList<InetAddress> addrList = new ArrayList<>();
      try {
         for (Enumeration<NetworkInterface> netIfs = NetworkInterface.getNetworkInterfaces(); netIfs.hasMoreElements();) {
            NetworkInterface iface = netIfs.nextElement();
            // go through all the addresses for the interface; add every usable address.
            for (Enumeration<InetAddress> ifAddrs = iface.getInetAddresses(); ifAddrs.hasMoreElements();) {
               InetAddress ifAddr = ifAddrs.nextElement();
               if (isUsableAddress(ifAddr)) {
                  addrList.add(ifAddr);
               }
            }
         }
      } catch (SocketException ex) {
         Debugger.reportInternalError("LocalServer.getServerIPAddresses", ex);
      }
      return addrList;
   }

   public void flushEvents(List<Event> messages) {
      if (eventLog != null) {
         eventLog.postAll(messages);
      }
   }

   /**
    * Before the event log exists, events are queued in pendingEvents, and the constructor hands
    * that list to the EventManager.
    */
   public void addEvent(Event event, boolean includeAgent) {
      if (eventLog != null) {
         eventLog.post(event, includeAgent);
      } else {
         synchronized (pendingEvents) {
            pendingEvents.add(event);
         }
      }
   }

   public void logEvent(Severity level, ServerResource messageId, String... args) {
      logEventDetail(true, level, messageId, args);
   }

   public void logEventDetail(boolean details, Severity level, ServerResource messageId, String... args) {
      addEvent(new SystemEvent(new Date(), level, messageId, args),
              details);
   }

   public List<EventAction> getEventRecords() {
      return eventLog.getEventActions();
   }

   public void deleteEvent(EventAction spec) {
      eventLog.addEventAction(spec);
   }

   public boolean purgeEvents(long specUuid) {
      return eventLog.removeEventAction(specUuid);
   }

   /**
    * Each thread gets its own SimpleDateFormat because that class is not thread-safe. The format
    * has no zone, so the JVM's default time zone applies.
    */
   public static String formatDate(Date date) {
      return dateFormat.get().format(date);
   }

   /**
    * Surrounding whitespace is allowed, and there is no fraction or zone, matching formatDate's
    * output.
    */
   public static boolean isIsoTimestamp(String value) {
      return isoDatePattern.matcher(value).matches();
   }

   /**
    * The parsed date is passed to MinuteDate.
    */
   public static MinuteDate parseDate(String date) throws ParseException {
      return new MinuteDate(dateFormat.get().parse(date));
   }

   @Override
   public String toString() {
      return "LocalServer(" + Hostname.getLocalHostname() + ')';
   }

   /**
    * Encapsulates NAT address value in the configuration.
    */
   private static class NatAddress {
      // either an IPv4 address or an IPv6 address in square brackets, followed by a port.
      private static final Pattern NAT_PATTERN = Pattern.compile("^(?:([0-9.]+)|\\[([0-9a-fA-F:]+)\\]):(\\d+)$");

      private String natAddressText = null;
      private InetAddress natHost = null;
      private int natPort = 0;

      /**
       * Accepts "a.b.c.d:port" or "[v6]:port" from configuration. On any parse or range failure
       * natHost stays null and natPort 0, which turns NAT off elsewhere.
       */
      NatAddress() {
         String addrSpec = Configuration2.natReceiverAddress.getString();
         if (addrSpec != null && !addrSpec.trim().isEmpty()) {
            Matcher matcher = NAT_PATTERN.matcher(addrSpec.trim());
            if (matcher.matches() && matcher.groupCount() == 3) {
               // the address is in group 1 or 2; take the non-null group.
               String addrText = matcher.group(1);
               if (addrText == null) {
                  addrText = matcher.group(2);
               }
               try {
                  // this will return either v4 or v6 address
                  natHost = InetAddress.getByName(addrText);
                  natPort = Integer.parseInt(matcher.group(3));
                  // Only ports 1 through 65534 are accepted; 0 and 65535 fail.
                  if (natPort > 0 && natPort < 65535) {
                     // display the text version of the address in the UI, if valid
                     if (natHost instanceof Inet4Address) {
                        natAddressText = ServerResource.natReceiverIPv4Address.format(natHost.getHostAddress(), natPort);
                     } else {
                        // assume IPv6 for all other addresses
                        natAddressText = ServerResource.natReceiverIPv6Address.format(natHost.getHostAddress(), natPort);
                     }
                     // Returns early on success so the reset below runs only for invalid input.
                     return;
                  }
               } catch (UnknownHostException | NumberFormatException ex) {
                  log.warning("LocalServer.NatAddress: error parsing NAT address specification: " + ex.getLocalizedMessage());
               }
            }
            // invalid address
            natHost = null;
            natPort = 0;
            log.warning(() -> "LocalServer.NatAddress: invalid NAT address specification: " + addrSpec);
         }
      }

      String getNatAddressText() {
         return natAddressText;
      }

      InetAddress getNatHost() {
         return natHost;
      }

      int getNatPort() {
         return natPort;
      }
   }

   //
   // The desktop client in this process reaches the server through config.SflowService, as
   // agent.RemoteServer reaches a server on another host. Values cross as the same JSON that the
   // web API carries: written by the server's mapper, read by the client's, and back.
   //
   private static final tools.jackson.databind.ObjectMapper serverMapper = SFlowTrend.createObjectMapper(Locale.getDefault(), false, true);
   private static final com.fasterxml.jackson.databind.ObjectMapper clientMapper =
           com.elbenia.sflowtrend.ServerResourceMapper.createMapper(Locale.getDefault(), false);
   private ConnectionId localConnection;

   private static <T> T toClient(Object value, Class<?> type, Class<?>... elementType) {
      try {
         com.fasterxml.jackson.databind.type.TypeFactory tf = clientMapper.getTypeFactory();
         return clientMapper.readValue(serverMapper.writeValueAsString(value),
                 elementType.length == 0 ? tf.constructType(type) : tf.constructCollectionType(List.class, elementType[0]));
      } catch (IOException ex) {
         throw new java.io.UncheckedIOException(ex);
      }
   }

   private static <T> T toServer(Object value, Class<?> type, Class<?>... elementType) {
      try {
         tools.jackson.databind.type.TypeFactory tf = serverMapper.getTypeFactory();
         return serverMapper.readValue(clientMapper.writeValueAsString(value),
                 elementType.length == 0 ? tf.constructType(type) : tf.constructCollectionType(List.class, elementType[0]));
      } catch (IOException ex) {
         throw new java.io.UncheckedIOException(ex);
      }
   }

   private static com.elbenia.sflowtrend.config.UserException toClient(UserException ex) {
      return new com.elbenia.sflowtrend.config.UserException("LocalServer", ServerResource.remoteException, ex.getLocalizedMessage());
   }

   @Override
   public com.elbenia.sflowtrend.config.UserSession login(String clientId, String user, String password, int revision, String version)
           throws com.elbenia.sflowtrend.config.RequestException, com.elbenia.sflowtrend.config.UserException {
      try {
         com.elbenia.sflowtrend.config.UserSession session = toClient(connect(clientId, user, password, revision, version),
                 com.elbenia.sflowtrend.config.UserSession.class);
         localConnection = new ConnectionId(null, UUID.fromString(clientId));
         return session;
      } catch (UserException ex) {
         throw toClient(ex);
      } catch (RemoteFailureException ex) {
         throw new com.elbenia.sflowtrend.config.RequestException("LocalServer.login", SFlowTrend.getVersion(), version);
      }
   }

   @Override
   public void setOwnPassword(String login, String oldPassword, String newPassword) throws com.elbenia.sflowtrend.config.UserException {
      try {
         setPassword(login, oldPassword, newPassword);
      } catch (UserException ex) {
         throw toClient(ex);
      }
   }

   @Override
   public TableDefinitions getTableDefinitions() {
      return getStorage();
   }

   @Override
   public List<com.elbenia.sflowtrend.config.AgentInfo> getAgentConfigs() {
      return toClient(getEvents(), List.class, com.elbenia.sflowtrend.config.AgentInfo.class);
   }

   @Override
   public Set<NetworkAddress> getAgentAddresses() {
      return getAgents();
   }

   @Override
   public IfTable getIfTable(NetworkAddress key) {
      return getAgentDetails(key);
   }

   @Override
   public void agentChanged(com.elbenia.sflowtrend.config.AgentConfig config) {
      setAgentList(Collections.singletonList(toServer(config, AgentConfigInfo.class)));
   }

   @Override
   public void removeAgents(Set<NetworkAddress> deletedAddresses) {
      setAgentSet(deletedAddresses);
   }

   @Override
   public com.elbenia.sflowtrend.config.ServerOptions getServerOptions() {
      return toClient(getSettings(), com.elbenia.sflowtrend.config.ServerOptions.class);
   }

   @Override
   public void setServerOptions(com.elbenia.sflowtrend.config.ServerOptions serverOptions) throws IOException {
      applySettings(toServer(serverOptions, ServerOptions.class));
   }

   @Override
   public String testEmailConfiguration(EmailConfig emailConfig) {
      return testEmailConfig(emailConfig);
   }

   @Override
   public com.elbenia.sflowtrend.config.UpdatesResponse getServerUpdates(Date lastUpdated, Object whereFilter) {
      return toClient(getUpdates(lastUpdated, localConnection), com.elbenia.sflowtrend.config.UpdatesResponse.class);
   }

   @Override
   public List<com.elbenia.sflowtrend.config.SubnetInfo> getSubnets() {
      return toClient(getStorageSettings(), List.class, com.elbenia.sflowtrend.config.SubnetInfo.class);
   }

   @Override
   public void updateSubnets(List<com.elbenia.sflowtrend.config.SubnetInfo> subnets) {
      setStorageSettings(toServer(subnets, List.class, SubnetInfo.class));
   }

   @Override
   public com.elbenia.sflowtrend.config.NotificationsResponse getNotifications() {
      return toClient(getSystemMessages(), com.elbenia.sflowtrend.config.NotificationsResponse.class);
   }

   @Override
   public List<ThresholdEntry> getThresholdValues(NetworkAddress agent, long ifIndex, int depth, boolean customised) {
      return getSamples(agent, ifIndex, depth, customised);
   }

   @Override
   public ThresholdSetting getThreshold(NetworkAddress agent, long ifIndex) {
      return getThresholdValue(agent, ifIndex);
   }

   @Override
   public void setThreshold(NetworkAddress agent, long ifIndex, IfCountersThreshold threshold) {
      setThresholdValue(agent, ifIndex, threshold);
   }

   @Override
   public QueryResults runQuery(QuerySpec query, String user, Object label, Locale locale) throws QueryException {
      return runQuery(query, user, localConnection, locale);
   }

   @Override
   public boolean terminateQuery(UUID queryId, String user) {
      return stopTask(queryId, user);
   }

   @Override
   public Report createReport(String name, String path, String description) {
      return createReportJob(name, path, description);
   }

   @Override
   public Collection<Report> getReports(String name) {
      return getScheduledReports(name);
   }

   @Override
   public ReportInstance runReport(Report report, UUID queryId, String user, Object chartSize, Locale locale, boolean persist)
           throws URISyntaxException {
      return runReport(report, queryId, user, localConnection, locale, persist);
   }

   @Override
   public boolean saveReport(Report report) {
      return isReportValid(report);
   }

   @Override
   public boolean deleteReport(String reportId) {
      return removeReportJob(reportId);
   }

   @Override
   public boolean deleteReportResult(String reportId, Date runDate) {
      return isReportScheduledFor(reportId, runDate);
   }

   @Override
   public com.elbenia.sflowtrend.config.ServerInfo getServerInfo() {
      return toClient(getStatus(), com.elbenia.sflowtrend.config.ServerInfo.class);
   }

   @Override
   public List<com.elbenia.sflowtrend.config.UserInfo> getUsers() {
      return toClient(getUserList(), List.class, com.elbenia.sflowtrend.config.UserInfo.class);
   }

   @Override
   public void updateUser(com.elbenia.sflowtrend.config.UserInfo user, String clearPassword) throws com.elbenia.sflowtrend.config.UserException {
      try {
         addUser(toServer(user, UserInfo.class), clearPassword);
      } catch (UserException ex) {
         throw toClient(ex);
      }
   }

   @Override
   public void deleteUser(String login) {
      removeUser(login);
   }

   @Override
   public List<EventAction> getEventActions() {
      return getEventRecords();
   }

   @Override
   public void updateEventAction(EventAction eventAction) {
      deleteEvent(eventAction);
   }

   @Override
   public boolean deleteEventAction(long eventId) {
      return purgeEvents(eventId);
   }
}
