package com.elbenia.sflowtrend;

import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.severity.EventSeverity;
import com.elbenia.sflowtrend.core.XmlUtil;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.ThreadCheckingRepaintManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * This class implements a central debug logging handler for the application.
 * It provides methods to enable component logging, log errors and send details
 * of uncaught exceptions to a report server.
 *
 * The primary handler for sending error report messages is a
 * {@link Thread.UncaughtExceptionHandler}, this is set as the system-wide default
 * uncaught exception handler.
 */
public class Debugger implements Thread.UncaughtExceptionHandler
{
	/**
	 * Package loggers whose level is set by initialise; the first entry is also used as the root
	 * logger for all sFlowTrend output.
	 */
	private static final String[]	LOGGED_PACKAGES = { "com.elbenia.sflowtrend",
		"com.elbenia.sflowtrend.chart",
		"com.elbenia.sflowtrend.client",
		"com.elbenia.sflowtrend.database",
		"com.elbenia.sflowtrend.database.query",
		"com.elbenia.sflowtrend.database.query.function",
		"com.elbenia.sflowtrend.event",
		"com.elbenia.sflowtrend.flowmgr",
		"com.elbenia.sflowtrend.report",
		"com.elbenia.sflowtrend.server",
		"com.elbenia.sflowtrend.server.notification",
		"com.elbenia.sflowtrend.server.servlet",
		"com.elbenia.sflowtrend.sflow",
		"com.elbenia.sflowtrend.sflowError",
		"com.elbenia.sflowtrend.snmp",
		"com.elbenia.sflowtrend.ui",
		"com.elbenia.sflowtrend.ui.history",
		"com.elbenia.sflowtrend.ui.reports",
		"com.elbenia.sflowtrend.ui.reports.settings",
		"com.elbenia.sflowtrend.util",
		"com.elbenia.sflowtrend.util.ssl",
		"com.elbenia.sflowtrend.webserver",
		"com.elbenia.sflowtrend.widgets",
		"org.eclipse.jetty",
		"freemarker.runtime"
	};

	/** Name of the logging directory within the sFlowTrend home directory. */
	private static final String					LOG_DIR_NAME = "log";

	/** Pattern for naming log files. */
	private static final String					LOG_FILE_PATTERN = "sflowtrend-%g.log";

	/** Log file size limit in bytes when creating a rolling set of logs. */
	private static final int					LOG_FILE_LIMIT = 1000000;

	/**
	 * Logger for the first package; file and console handlers are attached here so every
	 * com.elbenia.sflowtrend.* logger inherits them.
	 */
	private static final Logger					rootLogger = Logger.getLogger(LOGGED_PACKAGES[0]);
	/**
	 * Jetty does not sit under the root package, so it gets its own copies of the file and console
	 * handlers.
	 */
	private static final Logger					jettyLogger = Logger.getLogger("org.eclipse.jetty");
	private static final Logger					freemarkerLogger = Logger.getLogger("freemarker.runtime");
	/**
	 * Filled by initialiseLoggers. This holds strong references, which keeps the level settings
	 * from being lost when the loggers would otherwise be garbage collected.
	 */
	private static final Logger[]				packageLoggers = new Logger[ LOGGED_PACKAGES.length ];


	/**
	 * The namespace for the exception report data.
	 */
	private static final Namespace				NAMESPACE
		= Namespace.getNamespace("http://www.product.example/sflowtrend");

	/** Response to an exception report indicating it was handled successfully. */
	private static final String					RESPONSE_OK = "ok";

	/** Response to an exception report indicating it should not be repeated for a period of time. */
	private static final String					RESPONSE_DELAY = "delay";

	/** Response to an exception report indicating it should not be repeated until a specific time. */
	private static final String					RESPONSE_WAIT = "wait";

	/** Response to an exception report indicating that no further reports should be sent. */
	private static final String					RESPONSE_STOP = "stop";

	/**
	 * The single instance. Static setters dereference it, so they must only be called after
	 * initialise.
	 */
	private static Debugger			instance;

	/** The license ID used by this instance - included in exception reports. */
	private String					licenseId = null;

	/** Whether exception reports are sent. */
	private boolean					reportingEnabled = true;

	/** Set true if the client is active and should be included in reported exceptions. */
	private boolean					clientActive = false;

	/**
	 * The next time an exception report may be sent.
	 *
	 * Used to limit the number of times an exception is reported, as
	 *  instructed by the report server.
	 */
	private Date					suppressReportUntil = null;

	/** The console handler for sFlowTrend. */
	private Handler					consoleHandler = new ConsoleHandler();

	/** Set true to enable AWT repaint debugging; this also switches off some debugging. */
	private boolean					awtRepaintLogging = false;

	/** The URL to send exception reports to. */
	private URL						reportURL;

	/** Used to convert XML data into a String. */
	private XMLOutputter			xmlOutputter = new XMLOutputter();

	/** Used to parse responses from the webserver. */
	private SAXBuilder				saxBuilder = new SAXBuilder();

	/**
	 * Set to UTC in the constructor. SimpleDateFormat is not thread safe; it is only used under
	 * sendExceptionReport's lock.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");

	/**
	 * When non-null, warnings and severe messages are also raised as events, and reports carry a
	 * server element.
	 */
	private LocalServer errorSink;

	/**
	 * This class represents an exception report that will be sent to
	 * the report server.
	 */
	private class ExceptionReport
	{
		/** XML tag names. */
		private static final String				ELEM_EXCEPTION = "Exception";
		/**
		 * Element names for the report document sent to the report server.
		 */
		private static final String				ELEM_CONFIG = "config";
		private static final String				ELEM_VERSION = "version";
		private static final String				ELEM_LICENSE_ID	= "licenseID";
		private static final String				ELEM_CLIENT = "client";
		private static final String				ELEM_SERVER = "server";
		private static final String				ELEM_ERROR = "error";
		private static final String				ELEM_THREAD = "thread";
		private static final String				ELEM_METHOD = "method";
		private static final String				ELEM_TIME = "time";

		/** Time of the error. */
		private Date							time = new Date();

		/** The licenseID or null if not set. */
		private String							licenseId;

		/** The name of the thread where the exception was reported. */
		private String							threadName;

		/** Text description of the error. */
		private String							errorText;

		/** Name of the method where the error occurred, if known. */
		private String							methodName;

		/** Description of the system configuration. */
		private String							configText;

		/**
		 * Initialise the report with the version and configuration information
		 *  that will be used in all reports.
		 */
		private ExceptionReport()
		{
			// Taken once per report, so the memory figures show the state when the error happened.
			Runtime runtime = Runtime.getRuntime();
			configText = "Java: " + System.getProperty("java.vendor") + ' ' + System.getProperty("java.version") + ", OS: " + System.getProperty("os.name") + ' ' + System.getProperty("os.version") + ' ' + System.getProperty("os.arch")
				+ ", Free mem: " + runtime.freeMemory() + ", max mem: " + runtime.maxMemory();
			// Copied when the report is built, so a later setLicenseId does not change a report
			// already created.
			licenseId = Debugger.this.licenseId;
		}

		/**
		 * Constructs an exception report based on details from an uncaught
		 *  exception.
		 *
		 * @param thread The thread when exception occurred.
		 * @param exception The exception.
		 */
		ExceptionReport(Thread thread, Throwable exception)
		{
			// Runs the shared initialisation first, so config and licence are always present.
			this();

			// Thread name is set and method name is left null, so toElement emits a thread element
			// and no method element.
			this.threadName = thread.toString();
			this.errorText = describeException(exception, 0);
		}

		/**
		 * Constructs an exception report based on details from an
		 *  exception reported in a known method.
		 *
		 * @param methodName The method name where the exception was reported.
		 * @param exception The exception.
		 */
		ExceptionReport(String methodName, Throwable exception)
		{
			this();

			// Method name is set and thread name is left null, which is the reverse of the
			// uncaught-exception case.
			this.methodName = methodName;
			this.errorText = describeException(exception, 0);
		}

		/**
		 * Constructs an exception report based on a caught exception.
		 *
		 * Here the method name where the exception occurred is known as well
		 *  as a description of the error.
		 *
		 * @param methodName The method name where the exception, or error was reported.
		 * @param errorText Text description of the error.
		 */
		ExceptionReport(String methodName, String errorText)
		{
			this();

			this.methodName = methodName;
			this.errorText = errorText;
		}

		/**
		 * Creates an XML element from an error report.
		 *
		 * @param ns The XML namespace that all elements of the report should be in.
		 * @return XML element ready to be added to the exception report document.
		 */
		Element toElement(Namespace ns)
		{
			// Optional elements are added only when their value is known. Time, config, version
			// and error are always present.
			Element exceptionElem = new Element(ELEM_EXCEPTION, ns);

			// Error time formatted in UTC.
			exceptionElem.addContent(
				new Element(ELEM_TIME, ns)
				.setText(dateFormat.format(time.getTime()))
			);

			// Configuration description.
			exceptionElem.addContent(
				new Element(ELEM_CONFIG, ns)
				.setText(configText)
			);

			// Add version information.
			exceptionElem.addContent(
				new Element(ELEM_VERSION, ns)
				.setText(SFlowTrend.getProductName() + " v" + SFlowTrend.getVersion())
			);

			if(licenseId != null)
			{
				exceptionElem.addContent(
					new Element(ELEM_LICENSE_ID, ns)
					.setText(licenseId)
				);
			}

			// This is an empty marker element; its presence alone signals that a server error sink
			// is set.
			if(errorSink != null)
				exceptionElem.addContent(new Element(ELEM_SERVER, ns));

			// Another empty marker, added only after setClientActive.
			if(clientActive)
				exceptionElem.addContent(new Element(ELEM_CLIENT, ns));

			// If the thread is known then add a 'thread' element.
			if(threadName != null)
			{
				exceptionElem.addContent(
					new Element(ELEM_THREAD, ns)
					.setText(threadName)
				);
			}

			// If the method is known then add a 'method' element.
			if(methodName != null)
			{
				exceptionElem.addContent(
					new Element(ELEM_METHOD, ns)
					.setText(methodName)
				);
			}

			// Add the error description.
			exceptionElem.addContent(
				new Element(ELEM_ERROR, ns)
				.setText(errorText)
			);

			return exceptionElem;
		}
	}

	/**
	 * Initialise the debugger and set its initial logging level.
	 *
	 * @param level Level for package loggers and default level for all others.
	 */
	private Debugger(Level level)
	{
		// Register as the system-wide uncaught exception handler.
		Thread.setDefaultUncaughtExceptionHandler(this);

		// Create the loggers and set logging levels.
		initialiseLoggers(level);

		// getValue throws IllegalArgumentException if the key is undefined, and that aborts
		// initialisation before reportURL is set.
		String url = Configuration2.exceptionReportURL.getValue();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Refuse DOCTYPE declarations in server responses.
		saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// A malformed URL leaves reportURL null. Any later report then fails with a
		// NullPointerException in sendExceptionReport.
		try
		{
			this.reportURL = new URL(url);
		}
		catch(MalformedURLException mue)
		{
			rootLogger.severe("Debugger.Debugger: could not create exception URL " + url + ": " + mue);
		}
	}

	/**
	 * Initialise the debugger - see {@link Debugger} for details.
	 *
	 * @param level Level for package loggers and default level for all others.
	 */
	public static void initialise(Level level)
	{
		// This guards a second call. Without it a new instance would re-register handlers and
		// replace the state.
		if(instance != null)
		{
			rootLogger.severe("Debugger.initialise: attempt to create a debugger after initialisation");
			return;
		}

		instance = new Debugger(level);
	}

	/**
	 * Prints out the command line options for logging.
	 *
	 * @param stream The stream to print to.
	 */
	public static void printUsage(PrintStream stream)
	{
		// Print out the details of the command line debugging options.
		stream.println(" -d[cflqQstw] - set debugging, flags are:");
		// These letters must match the cases in setDebugFlags.
		stream.println("    c: log all messages to the console as well as the log file");
		stream.println("    f: log incoming samples to the flow manager");
		stream.println("    l: log client communications");
		stream.println("    q: log database queries and results");
		stream.println("    Q: log more database query detail");
		stream.println("    s: log server communications");
		stream.println("    t: log AWT repaints that are done off the EVT");
		stream.println("    w: log web server transactions");
	}

	/**
	 * Gets the logging directory or create the dir if it does not exist.
	 *
	 * @return The log directory.
	 */
	public static File logDirectory()
	{
		// Log files go under the application home directory.
		File logDir = new File(SFlowTrend.getHomeDir(), LOG_DIR_NAME);

		// Create the logging directory if it does not already exist.
		if(! logDir.exists())
			logDir.mkdirs();

		return logDir;
	}

	/**
	 * Initialises the loggers used by sFlowTrend.
	 *
	 * @param level Level for package loggers and default level for all others.
	 */
	private void initialiseLoggers(Level level)
	{
		// Remove existing handlers.
		for(Handler handler: rootLogger.getHandlers())
			rootLogger.removeHandler(handler);

		// Create a file handler.
		FileHandler fileHandler = null;
		// Logs roll over 10 files of about 1 MB each, numbered by %g: sflowtrend-0.log up to
		// sflowtrend-9.log.
		try
		{
			// First attempt to place log file in sFlowTrend directory.
			fileHandler = new FileHandler(logDirectory().getAbsolutePath() + File.separatorChar
					+ LOG_FILE_PATTERN, LOG_FILE_LIMIT, 10);
		}
		catch(Exception e1)
		{
			// Failed to place log files in sFlowTrend directory.
			try
			{
				// Use the standard temp directory.
				fileHandler = new FileHandler("%t" + File.separatorChar
						+ LOG_FILE_PATTERN, LOG_FILE_LIMIT, 10);
			}
			catch(Exception e2)
			{
				// If both locations fail, the method returns before levels, handlers or config
				// overrides are applied.
				System.err.println("Debugger.initialiseLoggers: Exception initialising logging" + '\n' + e2);
				return;
			}
		}

		// Set logging levels for all known package logger.
		for(int i = 0; i<LOGGED_PACKAGES.length; ++i)
		{
			// Each package logger is set to the requested level; rootLogger itself is overridden
			// to ALL below.
			packageLoggers[ i ] = Logger.getLogger(LOGGED_PACKAGES[ i ]);
			packageLoggers[ i ].setLevel(level);
		}

		// The file handler accepts everything, so only logger levels filter output to the file.
		fileHandler.setLevel(Level.ALL);

		// Stops root package records from reaching the global console handler a second time.
		rootLogger.setUseParentHandlers(false);

		// Runs after the loop, so the top package passes everything while its subpackages keep the
		// requested level.
		rootLogger.setLevel(Level.ALL);
		rootLogger.addHandler(fileHandler);
		rootLogger.addHandler(consoleHandler);

		jettyLogger.setUseParentHandlers(false);
		jettyLogger.addHandler(fileHandler);
		jettyLogger.addHandler(consoleHandler);

		// Switch off freemarker runtime logging.
		freemarkerLogger.setLevel(Level.OFF);

		// This is emitted at CONFIG. The config overrides are applied after it, so these lines are
		// logged under the levels set above.
		rootLogger.config("sFlowTrend version " + SFlowTrend.getVersion() + ", revision " + SFlowTrend.getRevision());
		Runtime runtime = Runtime.getRuntime();
		rootLogger.config("Java: " + System.getProperty("java.vendor") + ' ' + System.getProperty("java.version")
			+ '\n' + "OS: " + System.getProperty("os.name") + ' ' + System.getProperty("os.version") + ' ' + System.getProperty("os.arch")
			+ '\n' + "Free mem: " + runtime.freeMemory() + ", max mem: " + runtime.maxMemory());

		// Config file overrides run last, so they win over the level passed in.
		setLoggersFromConfig();
	}

	/**
	 * Reads logging.<loggerName>=<LEVEL> entries. An unknown logger name or an invalid level is
	 * only warned about.
	 */
	private static void setLoggersFromConfig() {
		for(String logger: Configuration2.logging.getKeys()) {
			try {
				Level level = Level.parse(Configuration2.logging.getKeyedValue(logger).toUpperCase());				

				// Only loggers that already exist are changed; getLogger would otherwise create a
				// fresh one.
				if(LogManager.getLogManager().getLogger(logger) == null)
				{
					rootLogger.warning("Debugger.setLoggersFromConfig: unknown logger " + logger);
				}
				else
				{
					Logger.getLogger(logger).setLevel(level);
					rootLogger.info("Debugger.setLoggersFromConfig: setting " + logger + " to " + level);
				}
			} catch (NullPointerException | IllegalArgumentException e) {
				rootLogger.warning("Debugger.setLoggersFromConfig: exception setting logger " + logger + ": " + e);
			}
		}
	}

	/**
	 * Set the debugging level from a simple code as described in
	 *  {@link Debugger#printUsage(PrintStream)}.
	 *
	 * @param s The debugging code.
	 * @return true If a valid debugging code was set.
	 */
	public static boolean setDebugFlags(String s)
	{
		// Flags apply in order. An unknown character returns false, but flags earlier in the
		// string stay applied. For example "fx" sets flowmgr to FINE and then returns false.
		for(int i = 0; i<s.length(); ++i)
			switch (s.charAt(i))
			{
				case 'c':
					// ConsoleHandler defaults to INFO, so this lets finer messages reach the
					// console as well.
					instance.consoleHandler.setLevel(Level.ALL);
					break;

				case 'f':
					setLoggerLevel("com.elbenia.sflowtrend.flowmgr", Level.FINE);
					break;

				case 'l':
					setLoggerLevel("com.elbenia.sflowtrend.client", Level.FINER);
					break;

				case 'q':
					setLoggerLevel("com.elbenia.sflowtrend.database", Level.FINE);
					break;

				case 'Q':
					setLoggerLevel("com.elbenia.sflowtrend.database", Level.FINER);
					break;

				case 's':
					setLoggerLevel("com.elbenia.sflowtrend.server", Level.FINER);
					break;

				case 't':
					// Enable AWT repaint logging.
					instance.awtRepaintLogging = true;

					// Drop extraneous debug levels.
					setLoggerLevel("com.elbenia.sflowtrend.ui", Level.WARNING);
					break;

				case 'w':
					setLoggerLevel("com.elbenia.sflowtrend.webserver", Level.FINE);
					break;

				default:
					return false;
			}

		return true;
	}

	private static void setLoggerLevel(String pkg, Level level) {
		Logger packageLogger = Logger.getLogger(pkg);
		// Only makes logging more verbose, never less. getLevel must be non-null, which holds for
		// the package loggers set up in initialiseLoggers.
		if(packageLogger.getLevel().intValue() > level.intValue())
			packageLogger.setLevel(level);		
	}

	public static void setProduct(String product, String licenseID)
	{
		rootLogger.config("Product: " + product + (licenseID != null ? ", licenseID: " + licenseID : ""));

		setLicenseId(licenseID);
	}

	public static void setLicenseId(String id)
	{
		// The licence ID is read when a report is built, so it affects later reports only.
		instance.licenseId = id;
	}

	public static void setClientActive()
	{
		instance.clientActive = true;
	}

	public static void setErrorSink(LocalServer server) {
		instance.errorSink = server;
	}

	public static void disablePaintLogging()
	{
		// This only acts if the 't' flag enabled repaint logging.
		if( instance.awtRepaintLogging )
			ThreadCheckingRepaintManager.install(false);
	}

	/**
	 * Converts a method stack trace into a String.
	 *
	 * @param buffer String builder to append stack trace to.
	 * @param t The throwable to extract stack trace from.
	 * @param level The level on indentation, used when called recursively.
	 * @return The updated error message buffer.
	 */
	public static StringBuilder appendStackTrace(StringBuilder buffer, Throwable t, int level)
	{
		// Get an array of stack frames.
		StackTraceElement[] stack = t.getStackTrace();

		// Frames are indented one level deeper than their exception header.
		for( int i = 0 ; i<stack.length ; ++i )
			indent(buffer, level + 1).append(stack[ i ]).append('\n');

		return buffer;
	}

	/**
	 * Reports an error in a particular method.  The exception message is logged
	 *  at the SEVERE level and a report is sent to the report server.
	 *
	 * @param method Description of the method where the exception occurred.
	 * @param t The exception that has occurred.
	 */
	public static void reportInternalError(String method, Throwable t)
	{
		// Logged before sending, so the details are kept even when reporting is disabled or fails.
		rootLogger.severe("sFlowTrend internal error in: " + method + ":\n" + describeException(t, 0));

		// Create an error report for this exception.
		ExceptionReport report = instance.new ExceptionReport(method, t);

		instance.sendExceptionReport(report);
	}

	/**
	 * Reports an error in a particular method.  The error message is logged
	 *  at the SEVERE level and a report is sent to the report server.
	 *
	 * @param method Description of the method where the exception occurred.
	 * @param error Text description of the error.
	 */
	public static void reportInternalErrorMessage(String method, String error)
	{
		rootLogger.severe("sFlowTrend internal error in: " + method + "\n" + "error: " + error);

		// Create an error report for this exception.
		ExceptionReport report = instance.new ExceptionReport(method, error);

		instance.sendExceptionReport(report);
	}

	public static void reportError(String method,  Message2 messageId,  String... vars) {
		logSevere(rootLogger, method,  messageId,  vars);
	}

	public static void logWarning(Logger log, String method,  Message2 messageId,  String... vars) {
		// The message is localised for the log, while the raw vars are forwarded to the event
		// sink.
		log.warning(method + ": " + messageId.localise((Object[]) vars));
		if(instance.errorSink != null)
			instance.errorSink.raiseEvent(EventSeverity.warning, messageId, vars);
	}

	public static void logSevere(Logger log, String method,  Message2 messageId,  String... vars) {
		log.severe(method + ": " + messageId.localise((Object[]) vars));
		if(instance.errorSink != null)
			instance.errorSink.raiseEvent(EventSeverity.critical, messageId, vars);
	}

	/**
	 * Determines whether an exception should be reported.
	 *
	 * @param t The exception to be reported.
	 * @return true if the exception is reportable.
	 */
	private static boolean isReportable(Throwable t)
	{
		// No need to report ThreadDeath exceptions.
		if(t instanceof ThreadDeath)
			return false;

		// Check for exception report that should be ignored.
		StackTraceElement[] stack = t.getStackTrace();
		// Only the innermost frame is checked. An empty stack trace is treated as reportable.
		if(stack.length > 0)
		{
			String className = stack[ 0 ].getClassName();

			// Ignore exceptions thrown from the XP look and feel style code.
			if( className.contains("XPStyle") )
				return false;
		}

		return true;
	}

	/**
	 * Method for handling uncaught exceptions.
	 *
	 * @param thread The thread where exception occurred.
	 * @param t The uncaught exception.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable t)
	{
		// Out-of-memory errors go to the sink instead of being reported. Without a sink, they fall
		// through to normal reporting.
		if(t instanceof OutOfMemoryError && errorSink != null)
			errorSink.onOutOfMemory((OutOfMemoryError) t);
		else if(isReportable(t) ) {
			// Log out the details of the exception.
			rootLogger.severe("sFlowTrend internal error: uncaught exception in thread " + thread + ":\n" + describeException(t, 0));

			// Create an error report for this exception.
			ExceptionReport report = new ExceptionReport(thread, t);

			sendExceptionReport(report);
		}
	}

	/**
	 * Attempt to send an error report from this thread.
	 *
	 * @param report The report to send.
	 */
	private synchronized void sendExceptionReport(ExceptionReport report)
	{
		// Synchronized so concurrent errors serialise network sends and share suppression state.
		Date now = new Date();

		// Only send an exception report if reporting is enabled and we are not currently suppressing reports.
		if(reportingEnabled && (suppressReportUntil == null || now.after(suppressReportUntil)))
		{
			// Clear any suppression; the server response may set a new one.
			suppressReportUntil = null;

			OutputStreamWriter outputWriter = null;
			InputStream response = null;
			try
			{
				// Attempt to send the error report to the report server.
				URLConnection connection = reportURL.openConnection();
				connection.setDoOutput(true);

				// Prepare the message content under the one label.
				outputWriter = new OutputStreamWriter(connection.getOutputStream());
				// Sent as a single form field; the XML is URL-encoded as UTF-8.
				outputWriter.append("exception=")
					.append(URLEncoder.encode(xmlOutputter.outputString(report.toElement(NAMESPACE)), "UTF-8"))
					.append('\n');
				outputWriter.flush();

				response = connection.getInputStream();
				// DOCTYPE declarations are refused by the feature set in the constructor, so a
				// response carrying one fails as a JDOMException.
				Element result = saxBuilder.build(response).getRootElement();

				// Check for instructions to delay sending exception reports.
				if(XmlUtil.isElement(result, RESPONSE_DELAY, NAMESPACE))
				{
					try
					{
						// For a delay response the text is milliseconds from now; for example
						// 60000 suppresses reports for one minute.
						long delayInterval = Long.parseLong(result.getText());
						this.suppressReportUntil = new Date(System.currentTimeMillis() + delayInterval);
					}
					catch(NumberFormatException nfe)
					{
						rootLogger.severe("Debugger.reportException: illegal delay specified: " + result.getText());
					}
				}
				else if(XmlUtil.isElement(result, RESPONSE_WAIT, NAMESPACE))
				{
					try
					{
						// For a wait response the text is an absolute epoch time in milliseconds.
						long suppressReportUntil = Long.parseLong(result.getText());
						this.suppressReportUntil = new Date(suppressReportUntil);
					}
					catch(NumberFormatException nfe)
					{
						rootLogger.severe("Debugger.reportException: illegal wait time specified: " + result.getText());
					}
				}
				else if(! XmlUtil.isElement(result, RESPONSE_OK, NAMESPACE))
				{
					// Any response other than ok, delay or wait disables reporting for the rest of
					// the run. Only stop does this without being logged.
					reportingEnabled = false;

					if( ! XmlUtil.isElement(result, RESPONSE_STOP, NAMESPACE))
						rootLogger.severe("Debugger.reportException: unknown response when reporting exception: " + xmlOutputter.outputString(result));
				}
			}
			catch(IOException ie)
			{
				// Network and parse failures leave reporting enabled and unsuppressed, so the next
				// error will try again.
				rootLogger.severe("Debugger.reportException: I/O error reporting exception: " + ie);
			}
			catch(JDOMException je)
			{
				rootLogger.severe("Debugger.reportException: exception parsing server response: " + je);
			}
			finally
			{
				// Both streams are closed in one try block, so a failure closing the writer skips
				// closing the response.
				try
				{
					if(outputWriter != null)
						outputWriter.close();

					if(response != null)
						response.close();
				}
				catch(IOException e)
				{
					// Ignore.
				}
			}
		}
	}

	/**
	 * Method to enable or disable the reporting of errors.
	 *
	 * If error reporting is not enabled then no reports will be sent,
	 *  only logging according to the setting of debug flags.
	 *
	 * @param enabled true to enable reporting, false to disable.
	 */
	public static void setReportingEnabled(boolean enabled)
	{
		instance.reportingEnabled = enabled;
	}

	/**
	 * Describe an exception for logging purposes.
	 * @param t The exception.
	 * @param level The indentation level.
	 * @return A description of the exception.
	 */
	public static String describeException(Throwable t, int level)
	{
		StringBuilder buffer = new StringBuilder();

		// The header shows toString followed by the localized message in brackets; the message may
		// appear twice.
		indent(buffer, level).append("Exception: ").append(t).append('(').append(t.getLocalizedMessage()).append(")\n");

		appendStackTrace(buffer, t, level);

		// Check for a cause.
		Throwable cause = t.getCause();
		// Causes recurse one level deeper. A cyclic cause chain would never terminate.
		if(cause != null)
			indent(buffer, level).append("Cause:\n").append(describeException(cause, level + 1));

		return buffer.toString();
	}

	/**
	 * Add space indentation to a String buffer.
	 *
	 * @param buffer The buffer to add the indentation to.
	 * @param level The level of indentation to add, each level is 4 spaces.
	 * @return The buffer after the indentation has been added.
	 */
	private static StringBuilder indent(StringBuilder buffer, int level)
	{
		// Each level adds four spaces, so level 2 gives eight.
		for(int i = 0; i<level; ++i)
			buffer.append("    ");

		return buffer;
	}
}
