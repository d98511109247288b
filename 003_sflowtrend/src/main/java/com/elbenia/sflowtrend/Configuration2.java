package com.elbenia.sflowtrend;

import com.elbenia.sflowtrend.ui.SFlowTrend;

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
 * This enum reads in the application configuration.
 * Defaults are loaded from a resource, overridden by an optional
 *  custom config file in the home directory.
 */
public enum Configuration2 {
	/**
	 * Each constant maps to a property key, looked up in the custom file first and then in the
	 * bundled defaults.
	 */
	atomNotificationURL("sflowtrend.atomNotificationURL"),

	/** Property being used to determine if sFlowTrend will autoEnable. */
	autoEnable("sflowtrend.autoEnable"),

	/** Property being used to determine how to store the data in the database. */
	dbIndexed("database.indexed"),

	/** Property being user to determine where to put database files. */
	dbLocation("database.directory"),

	/** Property being used to determine if the database is persistent. */
	dbPersistent("database.persistent"),

	/**
	 * Property being user to determine if the database should be
	 *  truncated on startup.
	 */
	dbTruncate("database.truncate"),

	eventThresholdEmail("event.threshold.email"),

	eventThresholdSyslog("event.threshold.syslog"),

	/** Property being used for how many hours to keep on disk. */
	hoursInPersistent("database.hoursPersistent"),

	/**
	 * Previous property being used for how many hours to keep on disk.
	 *  Substituted with {@link #hoursInPersistent}.
	 */
	deprecatedHoursInPersistent("database.hours_persistent"),

	exceptionReportURL("sflowtrend.exceptionURL"),

	jsonNotificationURL("sflowtrend.jsonNotificationURL"),

	/** Property being used for minimum update period for license information. */
	licenseUpdatePeriod("sflowtrend.license.update"),

	licenseURL("sflowtrend.license.url"),

	/** Property being used to determine the site's locale. */
	locale("sflowtrend.locale"),

	/**
	 * Keyed group: entries are logging.<name>. Only getKeys, hasKeyedValue and getKeyedValue work
	 * on it; getValue throws.
	 */
	logging("logging", true),

	/** Property being used for how many mins to maintain in memory. */
	minsInMemory("database.minsMemory"),

	/** The time period to poll the database for new samples. */
	pollingInterval("sflowtrend.pollingInterval"),

	/** The datagram receive timeout. */
	receiverTimeout("sflowtrend.receiverTimeout"),

	maxDatagramSize("sflowtrend.maxDatagramSize"),

	maxHeaderSize("sflowtrend.maxHeaderSize"),

	maxFreeMemoryThreshold("sflowtrend.maxFreeMemoryThreshold"),

	natReceiverAddress("sflowtrend.natReceiverAddress"),

	/** The reverse DNS lookup timeout period. */
	reverseDNSTimeout("sflowtrend.reverseDNSTimeout"),

	/** Maximum size of the reverse DNS queue. */
	reverseDNSMaxQueue("sflowtrend.reverseDNSMaxQueue"),

	samplingRate("sflowtrend.samplingRate"),

	/** Property specifying the port that the client will use. */
	serverPort("client.serverPort"),

	serverHttpsPort("client.https.serverPort"),

	serverReportPurgeTimeout("server.report.purgeTimeout"),

	serverUpdatePurgeRetention("server.update.purgeRetention"),

	serverUpdateTimeout("server.update.timeout"),

	serverWebserverCacheControlReport("server.webserver.cacheControl.report"),

	serverWebserverCacheControlServlet("server.webserver.cacheControl.servlet"),

	serverWebserverCacheControlServletExpires("server.webserver.cacheControl.servlet.expires"),

	serverWebserverCacheControlStatic("server.webserver.cacheControl.static"),

	serverWebserverCacheControlExternStatic("server.webserver.cacheControl.externStatic"),

	serverWebserverGzip("server.webserver.gzip"),

	serverWebserverHttpLocalOnly("server.webserver.httpLocalOnly"),

	serverWebserverLocalOnly("server.webserver.localOnly"),
	serverWebserverHttpsPort("server.webserver.https.port"),
	serverWebserverHttpsKeyStore("server.webserver.https.keyStore"),
	serverWebserverHttpsAlias("server.webserver.https.alias"),
	serverWebserverHttpsPassword("server.webserver.https.password"),
	serverWebserverHttpsKeyPassword("server.webserver.https.keyPassword"),

	/** Maximum header size of the request. */
	serverWebserverMaxRequestHeaderSize("server.webserver.maxRequestHeaderSize"),

	/** Maximum header size of the response. */
	serverWebserverMaxResponseHeaderSize("server.webserver.maxResponseHeaderSize"),

	serverWebserverOutputBufferSize("server.webserver.outputBufferSize"),

	/** Port to attach webserver to. */
	serverWebserverPort("server.webserver.port"),

	serverWebserverIncludeCiphers("server.webserver.https.includeCiphers"),

	serverWebserverIncludeProtocols("server.webserver.https.includeProtocols"),

	serverWebserverRemoveCiphers("server.webserver.https.removeCiphers"),

	serverWebserverRemoveProtocols("server.webserver.https.removeProtocols"),

	/** Number of days to store web server request logs. */
	serverWebserverRequestLogDays("server.webserver.requestLogDays"),

	/** The root URI where the webserver should serve files. */
	serverWebserverRoot("server.webserver.root"),

	serverWebserverSessionTimeout("server.webserver.sessionTimeout"),

	serverWebserverTimeout("server.webserver.timeout"),

	sftPingInterval("sflowtrend.pingInterval"),

	sftSingleton("sflowtrend.singleton"),

	/** Property being used for snmp refresh interval. */
	sftSnmpRefreshInterval("sflowtrend.snmpInterval"),

	sftSnmpQuitTimeout("sflowtrend.snmpQuitTimeout"),

	sftSnmpMaxJobs("sflowtrend.snmp.maxJobs"),

	sftSnmpTimeout("sflowtrend.snmp.timeout"),

	thresholdCritical("threshold.critical"),

	thresholdMarginal("threshold.marginal"),

	useForce("sflowtrend.useForce"),

	validSamplePoolIncrement("sflowtrend.validSamplePoolIncrement");

	/**
	 * This is a public suffix. Nothing in this class uses it.
	 */
	public static final String DEFAULT_SUFFIX = "_default";

	private static final String CONFIG_RESOURCE = "/resources/config.prp";

	/**
	 * Same logger name as Debugger's rootLogger.
	 */
	private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend");

	private static Properties properties;

	/**
	 * This is the full property key, or the prefix when required is true.
	 */
	private String key;
	/**
	 * When true, the constant is a keyed group and must be read via a suffix instead of getValue.
	 */
	private boolean required;

	private Configuration2(String key) {
		this(key, false);
	}

	private Configuration2(String key, boolean required) {
		this.key = key;
		this.required = required;
	}

	/**
	 * Load configuration from resources and the specified modified config.
	 *
	 * @param defaultFilename Filename of the default properties file.
	 * @param customFile The file containing configuration changes from the defaults, if null
	 *  then only the default configuration is used.
	 */
	private static void loadConfiguration(String defaultFilename, File customFile)
	{
		// Read the defaults from a resource file.
		Properties defaultProperties = new Properties();
		// Errors while loading are reported through Debugger, which must already be initialised,
		// or the static calls dereference a null instance.
		InputStream ds = Configuration2.class.getResourceAsStream(defaultFilename);
		if(ds != null)
			loadProperties(defaultProperties, ds);
		else
			Debugger.reportInternalErrorMessage("Configuration.initialise", "could not open default property file " + defaultFilename);

		// Store changes in this Properties class.
		properties = new Properties(defaultProperties);

		// Read changes to the configuration from the specified custom config file.
		if( customFile != null )
		{
			// A missing custom file is created empty so users have one to edit, and the defaults
			// apply for now.
			if( customFile.exists() )
			{
				InputStream is = null;
				try
				{
					is = new FileInputStream(customFile);
					loadProperties(properties, is);
				}
				catch(Exception e)
				{
					// Just log a warning message, use the default configuration.
					Debugger.logWarning(LOGGER, "Configuration.Configuration", Message2.propertyFileOpen, customFile.getAbsolutePath(), e.getLocalizedMessage());
				}
			}
			else
			{
				// Attempt to create the empty config
				try
				{
					customFile.createNewFile();
				}
				catch(IOException ie)
				{
					LOGGER.warning("Configuration.Configuration: could not create custom config file " + customFile.toString() + ": " + ie);
				}
			}
		}
	}

	/**
	 * Always closes the stream, even when loading fails. A load failure leaves whatever was read
	 * before the error.
	 */
	private static void loadProperties(Properties props, InputStream is)
	{
		try
		{
			// Read in the local or system configuration.
			props.load(is);
		}
		catch(Exception e)
		{
			// Just log a warning message, use default config values.
			Debugger.logWarning(LOGGER, "Configuration.loadProperties", Message2.propertyFileLoad, e.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if(is != null)
					is.close();
			}
			catch(Exception e)
			{
				// Ignore.
			}
		}
	}

	public String getValue() {
		// The value is checked for null before required. A keyed constant with no bare key
		// therefore reports an undefined value, not misuse.
		String value = loadedProperties().getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException("Undefined configuration value for " + key);
		}
		if (required) {
			throw new IllegalArgumentException("Attempt to get configuration value for " 
					+ key + " without a required key");
		}
		// Trimmed, so trailing spaces in the file do not change the value.
		return value.trim();
	}

	public int getInt() throws IllegalArgumentException {
		try {
			return Integer.parseInt(getValue());
		} catch (NumberFormatException e) {
			// Non-numeric text gives 0 rather than an error; an undefined key still throws.
			return 0;
		}
	}

	public boolean getBoolean() throws IllegalArgumentException {
		// Anything except "true" (case-insensitive) gives false.
		return Boolean.parseBoolean(getValue());
	}

	public boolean hasKeyedValue(String suffix) throws IllegalArgumentException {
		if (required) {
			return loadedProperties().getProperty(key + '.' + suffix) != null;
		} else {
			throw new IllegalArgumentException("Attempt to get configuration value for " 
					+ key + " using key " + suffix + " when no key is required");
		}
	}

	public String getKeyedValue(String suffix) {
		if (required) {
			String val = loadedProperties().getProperty(key + '.' + suffix);
			if (val == null) {
				throw new IllegalArgumentException("Undefined configuration value for " + key + " with key " + suffix);
			}
			return val.trim();
		} else {
			throw new IllegalArgumentException("Attempt to get configuration value for " 
					+ key + " using key " + suffix + " when no key is required");
		}
	}

	public Set<String> getKeys() throws IllegalArgumentException {
		if(required) {
			String prefix = key + '.';
			// Build up a HashSet of the strings in the property range found.
			Set<String> keys = new HashSet<>();
			// propertyNames also lists default keys, so defaults and overrides both count. For
			// example logging.org.x=FINE yields "org.x".
			for(Enumeration<?> names = loadedProperties().propertyNames(); names.hasMoreElements();) {
				String property = (String) names.nextElement();
				if(property.startsWith(prefix))
					keys.add(property.substring(prefix.length()));
			}
			return keys;
		} else {
			throw new IllegalArgumentException("Attempt to get configuration keys for " 
					+ key + " when no key is required");
		}
	}

	private static Properties loadedProperties() {
		// Loaded lazily on first access and never reloaded. This is not synchronised, so
		// concurrent first access may load twice.
		if(properties == null) {
			// Without a home directory only the bundled defaults are used.
			if (SFlowTrend.getHomeDir() == null) {
				loadConfiguration(CONFIG_RESOURCE, null);
			} else {
				loadConfiguration(CONFIG_RESOURCE, new File(SFlowTrend.getHomeDir(), "config.prp"));
			}
		}
		return properties;
	}
}
