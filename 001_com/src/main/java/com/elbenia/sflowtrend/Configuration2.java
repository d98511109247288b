package com.elbenia.sflowtrend;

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
 * Enumeration of all configuration values.
 *
 */
public enum Configuration2 {

    /**
     * URL for Atom notifications.
     */
    atomNotificationURL("sflowtrend.atomNotificationURL"),

    /**
     * Whether new agents are enabled automatically.
     */
    autoEnable("sflowtrend.autoEnable"),

    /**
     * Key for client configuration values.
     */
    client("client", true),

    /**
     * Default locale for the client.
     */
    clientLocale("sflowtrend.clientLocale"),

    /**
     * Database indexed setting.
     */
    dbIndexed("database.indexed"),

    /**
     * Location for the database.
     */
    dbLocation("database.directory"),

    /**
     * Database persistent setting.
     */
    dbPersistent("database.persistent"),

    /**
     * Database truncate setting.
     */
    dbTruncate("database.truncate"),

    /**
     * Event threshold for email.
     */
    eventThresholdEmail("event.threshold.email"),

    /**
     * Event threshold for syslog.
     */
    eventThresholdSyslog("event.threshold.syslog"),

    /**
     * Number of hours held in the persistent database.
     */
    hoursInPersistent("database.hoursPersistent"),

    /**
     * The previous name for the 'hoursPersistent' value.
     */
    deprecatedHoursInPersistent("database.hours_persistent"),

    /**
     * URL for exception reports.
     */
    exceptionReportURL("sflowtrend.exceptionURL"),

    /**
     * URL for JSON notifications.
     */
    jsonNotificationURL("sflowtrend.jsonNotificationURL"),

    /**
     * License update period.
     */
    licenseUpdatePeriod("sflowtrend.license.update"),

    /**
     * URL of the license server
     */
    licenseURL("sflowtrend.license.url"),

    /**
     * Default system locale.
     */
    locale("sflowtrend.locale"),

    /**
     * Key for logging configuration values.
     */
    logging("logging", true),

    /**
     * Minutes statistics will be held in memory
     */
    minsInMemory("database.minsMemory"),

    /**
     * Persistent session lifetime.
     */
    persistentSessionLifetime("server.webserver.persistentSessionLifetime"),

    /**
     * The polling interval.
     */
    pollingInterval("sflowtrend.pollingInterval"),

    /**
     * Receiver timeout.
     */
    receiverTimeout("sflowtrend.receiverTimeout"),

    /**
     * The maximum datagram size.
     */
    maxDatagramSize("sflowtrend.maxDatagramSize"),

    /**
     * The maximum header size.
     */
    maxHeaderSize("sflowtrend.maxHeaderSize"),

    /**
     * The free memory threshold.
     */
    maxFreeMemoryThreshold("sflowtrend.maxFreeMemoryThreshold"),

    /**
     * Address that receives NAT'd packets.
     */
    natReceiverAddress("sflowtrend.natReceiverAddress"),

    /**
     * Reverse DNS timeout.
     */
    reverseDNSTimeout("sflowtrend.reverseDNSTimeout"),

    /**
     * Maximum number of IP addresses queued for resolution
     */
    reverseDNSMaxQueue("sflowtrend.reverseDNSMaxQueue"),

    /**
     * Keyed sampling rate values.
     */
    samplingRate("sflowtrend.samplingRate", true),

    /**
     * Report purge timeout.
     */
    serverReportPurgeTimeout("server.report.purgeTimeout"),

    /**
     * Update purge retention.
     */
    serverUpdatePurgeRetention("server.update.purgeRetention"),

    /**
     * Update timeout.
     */
    serverUpdateTimeout("server.update.timeout"),

    /**
     * Cache control header for report pages.
     */
    serverWebserverCacheControlReport("server.webserver.cacheControl.report"),

    /**
     * Cache control header for servlet response pages.
     */
    serverWebserverCacheControlServlet("server.webserver.cacheControl.servlet"),

    /**
     * Expires header for servlet response pages.
     */
    serverWebserverCacheControlServletExpires("server.webserver.cacheControl.servlet.expires"),

    /**
     * Cache control for static files.
     */
    serverWebserverCacheControlStatic("server.webserver.cacheControl.static"),

    /**
     * Cache control for external static files.
     */
    serverWebserverCacheControlExternStatic("server.webserver.cacheControl.externStatic"),

    /**
     * Lifetime of the client version cookie.
     */
    serverWebserverClientVersionCookieLifetime("server.webserver.clientVersionCookieLifetime"),

    /**
     * Force connections to be HTTPS
     */
    serverWebserverForceHttps("server.webserver.forceHttps"),

    /**
     * Compression of served content.
     */
    serverWebserverCompression("server.webserver.compression"),

    /**
     * Web server hostname.
     */
    serverWebserverHostname("server.webserver.hostname"),

    /**
     * HSTS max age.
     */
    serverWebserverHSTSMaxAge("server.webserver.HSTSMaxAge"),

    /**
     * Only local addresses will be allowed to access the HTTP port.
     */
    serverWebserverHttpLocalOnly("server.webserver.httpLocalOnly"),

    /**
     * Only local addresses will be allowed to access the web server.
     */
    serverWebserverLocalOnly("server.webserver.localOnly"),

    /**
     * HTTPS port number.
     */
    serverWebserverHttpsPort("server.webserver.https.port"),

    /** HTTPS keystore. */
    serverWebserverHttpsKeyStore("server.webserver.https.keyStore"),

    /**
     * Alias of the HTTPS key.
     */
    serverWebserverHttpsAlias("server.webserver.https.alias"),

    /**
     * Whether SNI is enabled for HTTPS.
     */
    serverWebserverHttpsEnableSNI("server.webserver.https.enableSNI"),

    /** Keystore and key passwords. */
    serverWebserverHttpsPassword("server.webserver.https.password"),
    /**
     * Only the keystore password constant above has the comment; this one reads the key password.
     */
    serverWebserverHttpsKeyPassword("server.webserver.https.keyPassword"),

    /** Header and buffer sizes in bytes. */
    serverWebserverMaxRequestHeaderSize("server.webserver.maxRequestHeaderSize"),
    serverWebserverMaxResponseHeaderSize("server.webserver.maxResponseHeaderSize"),
    serverWebserverOutputBufferSize("server.webserver.outputBufferSize"),

    /**
     * This constant uses the same property name as persistentSessionLifetime, so both always
     * return the same value.
     */
    serverWebserverPersistentSessionLifetime("server.webserver.persistentSessionLifetime"),

    /**
     * HTTP port number.
     */
    serverWebserverPort("server.webserver.port"),

    /**
     * Ciphers and protocols to include.
     */
    serverWebserverIncludeCiphers("server.webserver.https.includeCiphers"),
    /**
     * Listed with the include-ciphers constant above; this one holds the protocols to include.
     */
    serverWebserverIncludeProtocols("server.webserver.https.includeProtocols"),

    /**
     * Ciphers and protocols to remove.
     */
    serverWebserverRemoveCiphers("server.webserver.https.removeCiphers"),
    /**
     * Listed with the remove-ciphers constant above; this one holds the protocols to remove.
     */
    serverWebserverRemoveProtocols("server.webserver.https.removeProtocols"),

    /**
     * Number of days to retain request logs.
     */
    serverWebserverRequestLogDays("server.webserver.requestLogDays"),

    /**
     * Document root for the Web server.
     */
    serverWebserverRoot("server.webserver.root"),

    /**
     * Web server session timeout.
     */
    serverWebserverSessionTimeout("server.webserver.sessionTimeout"),

    /**
     * Web server timeout.
     */
    serverWebserverTimeout("server.webserver.timeout"),

    /** Web socket on the server. */
    serverWebserverWebSocketEnable("server.webserver.webSocket.enable"),
    /**
     * Part of the web socket group named above.
     */
    serverWebserverWebSocketIdleTimeout("server.webserver.webSocket.idleTimeout"),
    serverWebserverWebSocketMaxTextMessageSize("server.webserver.webSocket.maxTextMessageSize"),

    /**
     * Ping interval.
     */
    sftPingInterval("sflowtrend.pingInterval"),

    /**
     * SNMP refresh interval.
     */
    snmpRefreshInterval("sflowtrend.snmp.refreshInterval"),

    /**
     * SNMP quit timeout.
     */
    snmpQuitTimeout("sflowtrend.snmp.quitTimeout"),

    /** Maximum number of SNMP jobs. */
    snmpMaxJobs("sflowtrend.snmp.maxJobs"),

    /**
     * SNMP timeout.
     */
    snmpTimeout("sflowtrend.snmp.timeout"),

    /**
     * Synthesised sampling rate setting.
     */
    synthesiseSampleRate("sflowtrend.synthesiseSamplingRate"),

    /**
     * Critical threshold.
     */
    thresholdCritical("threshold.critical"),

    /**
     * Marginal threshold.
     */
    thresholdMarginal("threshold.marginal"),

    /**
     * Use force setting.
     */
    useForce("sflowtrend.useForce"),

    /**
     * Valid sample pool increment.
     */
    validSamplePoolIncrement("sflowtrend.validSamplePoolIncrement");

    /** Key of the default keyed value. */
    public static final String defaultKey = "_default";

    /** Name of the default property resource file. */
    private static final String defaultResource = "/resources/config.prp";

    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend");

    /** Server configuration properties. */
    private static Properties properties = null;

    /** The property name corresponding to this enum constant. */
    private String propertyName;

    /** Whether a key (suffix) is required to read this property. */
    private boolean keyRequired;

    /**
     * Constructs an enum constant without a key requirement.
     */
    private Configuration2(String propertyName) {
        // Most constants take a single value and need no key.
        this(propertyName, false);
    }

    /**
     * Private enum constructor.
     */
    private Configuration2(String propertyName, boolean keyRequired) {
        // The property name doubles as the prefix for keyed lookups when keyRequired is set.
        this.propertyName = propertyName;
        this.keyRequired = keyRequired;
    }

    /**
     * Initialise the configuration from the default resource and an optional
     * configuration file, which is created if it does not exist.
     *
     * @param defaultResource a configuration resource that is used as default values
     * @param configFile      an optional configuration file
     */
    private static void initialise(String defaultResource, File configFile) {
        // Load default properties.
        Properties defaultProperties = new Properties();
        InputStream inputStream = Configuration2.class.getResourceAsStream(defaultResource);
        if (inputStream != null) {
            Configuration2.loadProperties(defaultProperties, inputStream);
        } else {
            Debugger.reportInternalErrorText(
                    "Configuration.initialise", "could not open default property file " + defaultResource);
        }
        // Lookups fall through to the bundled defaults, so the user file only needs the entries it
        // overrides. If the resource could not be opened, the defaults table is empty and every
        // unset value is reported as undefined by getString.
        properties = new Properties(defaultProperties);

        if (configFile != null) {
            if (configFile.exists()) {
                InputStream fileStream = null;
                try {
                    fileStream = new FileInputStream(configFile);
                    // A failure to open the file is logged here; a failure while parsing is logged
                    // inside loadProperties. Either way, any entries read before the error stay in
                    // effect.
                    Configuration2.loadProperties(properties, fileStream);
                } catch (Exception exception) {
                    Debugger.logWarning(
                            logger,
                            "Configuration.Configuration",
                            ServerResource.propertyFileOpen,
                            configFile.getAbsolutePath(),
                            exception.getLocalizedMessage());
                }
            } else {
                // A missing user file is created empty so there is a file to edit later. If
                // creation fails, a warning is logged and the defaults still apply.
                try {
                    configFile.createNewFile();
                } catch (IOException ioException) {
                    logger.warning(
                            "Configuration.Configuration: could not create custom config file "
                                    + configFile.toString()
                                    + ": "
                                    + ioException);
                }
            }
        }
    }

    /**
     * Loads into the given table and always closes the stream, even when loading fails. Errors are
     * logged, never thrown, so a bad file leaves defaults in place rather than stopping startup.
     */
    private static void loadProperties(Properties propertyValues, InputStream inputStream) {
        try {
            // Properties.load uses the ISO 8859-1 encoding for byte streams, so other characters
            // must be written as unicode escapes in the file.
            propertyValues.load(inputStream);
        } catch (Exception exception) {
            Debugger.logWarning(
                    logger, "Configuration.loadProperties", ServerResource.propertyFileLoad, exception.getLocalizedMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception logged) {
                // Deliberately empty.
            }
        }
    }

    /**
     * Get the configuration value as a string. This function will throw an
     * exception if the property key is not defined or if it should be used with
     * a particular key in the property group.
     *
     * @return a String representing the configuration value.
     */
    public String getString() {
        // getProperty also searches the defaults table, so a value set in either file is found
        // here.
        String value = getProperties().getProperty(propertyName);

        // Throw exception if this is not defined anywhere.
        if (value == null) {
            // The null check comes before the key check. A keyed group usually has no entry under
            // its bare name, so calling this on one normally reports "undefined" rather than
            // "without a required key".
            throw new IllegalArgumentException("Undefined configuration value for " + propertyName);
        } else if (keyRequired) {
            throw new IllegalArgumentException(
                    "Attempt to get configuration value for " + propertyName + " without a required key");
        } else {
            // Surrounding whitespace is removed, so trailing spaces in the file do not change the
            // value.
            return value.trim();
        }
    }

    /**
     * Same as {@link #getString()}.
     */
    public String getValue() {
        return getString();
    }

    /**
     * Get the configuration value as an int.
     *
     * @return an int representing the configuration value, or 0 if it is not a number.
     */
    public int getInt() throws IllegalArgumentException {
        try {
            // A value that is present but not a number, such as "10s" or "", yields 0 rather than
            // an exception. An undefined value still throws IllegalArgumentException from
            // getString. Values outside the int range also yield 0.
            return Integer.parseInt(getString());
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * Same as {@link #getInt()}.
     */
    public int getIntValue() {
        return getInt();
    }

    /**
     * Get the configuration value as a long.
     *
     * @return a long representing the configuration value, or 0 if it is not a number.
     */
    public long getLong() throws IllegalArgumentException {
        try {
            // Same rules as getInt, but with the long range.
            return Long.parseLong(getString());
        } catch (NumberFormatException ignore) {
            return 0L;
        }
    }

    /**
     * Get the configuration value as a boolean. A boolean value is true if the
     * property value is an upper or lower case string of "true".
     *
     * @return a boolean representing the configuration value.
     */
    public boolean getBoolean() throws IllegalArgumentException {
        // Any text other than "true" in any letter case, including "yes" or "1", gives false.
        return Boolean.parseBoolean(getString());
    }

    /**
     * Returns whether a property keyed value exists (is defined). Throws an
     * exception if the property does not require a key.
     *
     * @param key the key used to refer the property.
     * @return whether there is any value keyed with the key.
     */
    public boolean hasKey(String key) throws IllegalArgumentException {
        if (keyRequired) {
            // Keyed values are stored as "<propertyName>.<key>". For example, samplingRate with
            // key "_default" reads sflowtrend.samplingRate._default.
            return getProperties().getProperty(propertyName + "." + key) != null;
        } else {
            throw new IllegalArgumentException(
                    "Attempt to get configuration value for "
                            + propertyName
                            + " using key "
                            + key
                            + " when no key is required");
        }
    }

    /**
     * Get the keyed configuration value as a String. This function will throw an
     * exception if the keyed value is not defined or if the property does not
     * require a key.
     *
     * @param key the key used to refer the property.
     * @return a String representing the configuration value.
     */
    public String getStringForKey(String key) {
        if (keyRequired) {
            // The key is appended as given, so a key that itself contains dots addresses a deeper
            // property name.
            String value = getProperties().getProperty(propertyName + "." + key);

            // Throw exception if this is not defined.
            if (value == null) {
                throw new IllegalArgumentException(
                        "Undefined configuration value for " + propertyName + " with key " + key);
            }
            return value.trim();
        } else {
            throw new IllegalArgumentException(
                    "Attempt to get configuration value for "
                            + propertyName
                            + " using key "
                            + key
                            + " when no key is required");
        }
    }

    /**
     * Returns 0 when the keyed value is not a number. It throws IllegalArgumentException when the
     * value is undefined or the constant takes no key.
     */
    public int getIntForKey(String key) {
        try {
            return Integer.parseInt(getStringForKey(key));
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * Returns the current set of keys defined for this property.
     *
     * @return a set of defined keys for this property.
     */
    public Set<String> getKeys() throws IllegalArgumentException {
        if (keyRequired) {
            String prefix = propertyName + ".";
            Set<String> keySet = new HashSet<>();
            // propertyNames includes names from the defaults table, so keys defined only in the
            // bundled resource are returned too.
            Enumeration enumeration = getProperties().propertyNames();
            while (enumeration.hasMoreElements()) {
                String property = (String) enumeration.nextElement();
                if (property.startsWith(prefix)) {
                    keySet.add(property.substring(prefix.length()));
                }
            }
            return keySet;
        } else {
            throw new IllegalArgumentException(
                    "Attempt to get configuration keys for " + propertyName + " when no key is required");
        }
    }

    // ==================================================================
    // Private methods.

    // Returns the properties, initialising them on first use.
    private static Properties getProperties() {
        // Initialisation runs once, on the first read of any constant. The check is not
        // synchronised, so two threads arriving together may each build a table, and the last one
        // assigned wins. Values are never reloaded after that.
        if (properties == null) {
            // Without a home directory only the bundled defaults are used, and no user file is
            // read or created.
            if (SFlowTrend.getHomeDir() == null) {
                // The home directory is not set.
                initialise(defaultResource, null);
            } else {
                // The user file is always named config.prp directly inside the home directory.
                initialise(defaultResource, new File(SFlowTrend.getHomeDir(), "config.prp"));
            }
        }
        return properties;
    }
}
