package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Central store for application settings: defaults come from a bundled resource, values in
 * config.prp under the home directory override them, and every accessor goes through the lazily
 * created INSTANCE.
 */
public class AppProps {
    public static final String DEFAULT_SUFFIX = "_default";

    public static final String AUTO_ENABLE = "sflowtrend.autoEnable";

    /* number of items to show in Top Counters chart */
    public static final String CHART_TOP_N = "chart.topn";

    /* chart font size generally */
    public static final String CHART_FONT = "chart.font";
    /* chart legend font size generally */
    public static final String CHART_LEGEND_FONT = "chart.legend.font";
    /* chart title font size generally */
    public static final String CHART_TITLE_FONT = "chart.title.font";
    /* chart subtitle font size general */
    public static final String CHART_SUBTITLE_FONT = "chart.subtitle.font";

    /* number of items in Circles chart */
    public static final String CIRCLES_TOP_N = "circles.topn";

    /* maximum number of flows in Circles chart */
    public static final String CIRCLES_MAX_FLOWS = "circles.maxFlows";

    /* Circles font size */
    public static final String CIRCLES_FONT = "circles.font";
    /* Circles legend font size */
    public static final String CIRCLES_LEGEND_FONT = "circles.legend.font";
    /* Circles title font size */
    public static final String CIRCLES_TITLE_FONT = "circles.title.font";
    /* Circles subtitle font size */
    public static final String CIRCLES_SUBTITLE_FONT = "circles.subtitle.font";

    public static final String CLIENT_MAX_RETRIES = "client.maxRetries";

    public static final String CLIENT_HTTPS_KEY_STORE = "client.https.keyStore";

    public static final String CLIENT_HTTPS_PASSWORD = "client.https.password";

    public static final String DASHBOARD_TOP_N = "dashboard.topn";

    public static final String EVENT_THRESHOLD_EMAIL = "event.threshold.email";
    public static final String EVENT_THRESHOLD_SYSLOG = "event.threshold.syslog";

    /* hours of hi-res history to keep */
    public static final String DATABASE_HOURS_PERSISTENT = "database.hoursPersistent";
    public static final String DATABASE_HOURS_PERSISTENT_SNAKE = "database.hours_persistent";

    /* Appropriate locale for date/time formatting and number decimal places */
    public static final String LOCALE = "sflowtrend.locale";

    /* Name of Look and Feel class */
    public static final String CLIENT_LOOK_AND_FEEL = "client.lookAndFeel";

    /* minutes of data to keep in memory */
    public static final String DATABASE_MINS_MEMORY = "database.minsMemory";

    /* Time between polls of remote Agents, in seconds */
    public static final String POLLING_INTERVAL = "sflowtrend.pollingInterval";

    public static final String RECEIVER_TIMEOUT = "sflowtrend.receiverTimeout";

    /* Maximum receiving buffer needed to receive datagrams*/
    public static final String MAX_DATAGRAM_SIZE = "sflowtrend.maxDatagramSize";

    /* Maximum header size to cache during decoding */
    public static final String MAX_HEADER_SIZE = "sflowtrend.maxHeaderSize";
    
    /* Free memory threshold for receiving datagrams */
    public static final String MAX_FREE_MEMORY_THRESHOLD = "sflowtrend.maxFreeMemoryThreshold";

    /* time in hours to cache persistent logins */
    public static final String SERVER_PERSISTENT_SESSION_LIFETIME = "server.webserver.persistentSessionLifetime";
    
    /* Timeout for reverse DNS queries */
    public static final String REVERSE_DNS_TIMEOUT = "sflowtrend.reverseDNSTimeout";
    
    /* Max queue size for reverse DNS queries */
    public static final String REVERSE_DNS_MAX_QUEUE = "sflowtrend.reverseDNSMaxQueue";

    public static final String SAMPLING_RATE = "sflowtrend.samplingRate";
    
    /* Port for sending data to web server */
    public static final String CLIENT_SERVER_PORT = "client.serverPort";
    public static final String CLIENT_HTTPS_SERVER_PORT = "client.https.serverPort";

    /* when to check for abandoned (ie time since last check-in) sessions and reports */
    public static final String REPORT_PURGE_TIMEOUT = "server.report.purgeTimeout";
    public static final String UPDATE_PURGE_RETENTION = "server.update.purgeRetention";
    public static final String UPDATE_TIMEOUT = "server.update.timeout";

    /* ping interval for active view */
    public static final String PING_INTERVAL = "sflowtrend.pingInterval";

    /* SNMP polling interval, in seconds */
    public static final String SNMP_INTERVAL = "sflowtrend.snmpInterval";
    
    /* Maximum time to wait for SNMP polling to quit (secs) */
    public static final String SNMP_QUIT_TIMEOUT = "sflowtrend.snmpQuitTimeout";

    /* Maximum number of simultaneous SNMP polling jobs */
    public static final String SNMP_MAX_JOBS = "sflowtrend.snmp.maxJobs";

    /* SNMP response timeout (milliseconds) */
    public static final String SNMP_TIMEOUT = "sflowtrend.snmp.timeout";

    /* true if splash screen suppressed */
    public static final String SUPPRESS_SPLASH = "sflowtrend.suppressSplash";

    public static final String THRESHOLD_CRITICAL = "threshold.critical";

    public static final String THRESHOLD_MARGINAL = "threshold.marginal";

    /* use Force layout algorithm for Circles chart */
    public static final String USE_FORCE = "sflowtrend.useForce";

    /* amount by which to increment Valid Sample (UDP buffer) pool size */
    public static final String VALID_SAMPLE_POOL_INCREMENT = "sflowtrend.validSamplePoolIncrement";

    /* Resource path of the default properties */
    private static final String CONFIG_PATH = "/resources/config.prp";

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui");
    private static AppProps INSTANCE = null;

    /**
     * Initialise properties from the default resource file and the custom config file in the home directory
     */
    public static void load() {
        // Each call builds a new instance, so a later load() rereads both files and replaces all
        // earlier settings.
        INSTANCE = new AppProps(CONFIG_PATH, new File(SFlowTrend.getHomeDir(), "config.prp"));
    }

    /**
     * A load failure is only logged, so the caller keeps whatever was read before the error; the
     * stream is always closed here, including streams opened by the caller.
     */
    private static void loadProperties(Properties properties, InputStream stream) {
        try {
            properties.load(stream);
        } catch (Exception ex) {
            Debugger.logWarning(LOG, "AppProps.loadProperties",
                                   ServerResource.propertyFileLoad, ex.getLocalizedMessage());
        } finally {
            try { if (stream != null) stream.close(); } catch (Exception ex) {}
        }
    }

    /**
     * An undefined key is logged as severe and returns "" instead of null, so callers never see
     * null; a defined value is trimmed of surrounding whitespace.
     */
    public static String getProperty2(String key) {
        final String value = getProperties().getProperty(key);
        if (value == null) {
            LOG.severe("AppProps.getProperty: undefined property " + key);
            return "";
        }
        return value.trim();
    }

    /**
     * A missing or non-numeric value gives 0 rather than an exception, so 0 must be treated as
     * "not set" by callers.
     */
    public static int getInt(String key) {
        try {
            return Integer.parseInt(getProperty2(key));
        } catch (NumberFormatException e) {
            return 0;   /* default to 0;  application should check for > 0 */
        }
    }

    /**
     * Anything other than "true" (ignoring case), including a missing key, reads as false.
     */
    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getProperty2(key));
    }

    /**
     * The defaults are checked too, so a key that exists only in the resource file still counts as
     * present.
     */
    public static boolean hasProperty(String key) {
        return (getProperties().getProperty(key) != null);
    }
    
    /**
     * Loads on first use if load() was never called; that check-then-create has no locking.
     */
    private static Properties getProperties() {
        /* repository should be initialised by app prior to requesting parameters */
        if (INSTANCE == null) {
            AppProps.load();
        }
        return INSTANCE.properties;
    }

    private Properties properties;

    /**
     * Get all property names that start with prefix
     */
    public static Set<String> getPropertyNamesWithPrefix(String prefix) {
        Set<String> names = new HashSet<String>();
        Properties p = getProperties();
        // propertyNames() includes names inherited from the defaults, so both levels are searched
        // and an overridden key appears once.
        Enumeration<?> ports = p.propertyNames();
        while (ports.hasMoreElements()) {
            String name = (String) ports.nextElement();
            if (name.startsWith(prefix)) names.add(name);
        }
        return names;
    }

    /**
     * @param defaultPropsPath properties resource that MUST contain all default properties
     * @param customPropsPath properties file that may override a subset of the defaults
     */
    private AppProps(String defaultPropsPath, File customPropsPath) {
        // INSTANCE is assigned before loading finishes, so an accessor called during construction
        // gets this partly built object and not a recursive load.
        INSTANCE = this;

        Properties parent = new Properties();
        InputStream istream = this.getClass().getResourceAsStream(defaultPropsPath);
        if (istream != null) {
            loadProperties(parent, istream);
        } else {
            Debugger.reportInternalErrorMessage("AppProps.AppProps", "could not open default property file " + defaultPropsPath);
        }
        // The defaults become the parent table, so custom values shadow them per key without
        // replacing the table.
        properties = new Properties(parent);

        /* Now override defaults with custom values */
        if (customPropsPath.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(customPropsPath);
                loadProperties(properties, fis);
            } catch (Exception ex) {
                Debugger.logWarning(LOG, "AppProps.AppProps", ServerResource.propertyFileOpen,
                                     customPropsPath.getAbsolutePath(), ex.getLocalizedMessage());
            }
        } else {
            // A missing custom file is created empty so the user has one to edit; failing to
            // create it only logs a warning.
            try {
                customPropsPath.createNewFile();
            } catch (IOException e) {
                LOG.warning("AppProps.AppProps: could not create custom config file " + customPropsPath.toString() + ": " + e);
            }
        }
    }

}
