/*
 * Sets up process-wide java.util.logging output and reports internal failures: initialise builds
 * the single instance, which installs itself as the default uncaught-exception handler, attaches a
 * rotating file handler and a console handler, and applies per-package levels from the start
 * level, the configuration and later debug flags. The static report and log methods write to the
 * main logger and can pass errors on to an optional LocalServer sink or post an XML exception
 * report to a configured URL. The server's reply to each report can pause or stop further
 * reporting. Most static methods read the instance, so initialise must run before them.
 */
package com.elbenia.sflowtrend;

import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.ui.ThreadCheckingRepaintManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.slf4j.jul.JULServiceProvider;

/**
 * Global debug logging, provides a common location for
 * debug messages, formatting, and switching various debugging
 * messages on and off.
 */
public class Debugger implements Thread.UncaughtExceptionHandler {

    /**
     * Packages given the start-up logging level; index i here matches index i in the loggers
     * array.
     */
    private static final String[] loggerPackages = {
            "com.elbenia.sflowtrend",
            "com.elbenia.sflowtrend.database",
            "com.elbenia.sflowtrend.database.query",
            "com.elbenia.sflowtrend.database.query.function",
            "com.elbenia.sflowtrend.event",
            "com.elbenia.sflowtrend.flowmgr",
            "com.elbenia.sflowtrend.report",
            "com.elbenia.sflowtrend.server",
            "com.elbenia.sflowtrend.server.jpow",
            "com.elbenia.sflowtrend.server.notification",
            "com.elbenia.sflowtrend.server.servlet",
            "com.elbenia.sflowtrend.sflow",
            "com.elbenia.sflowtrend.sflowError",
            "com.elbenia.sflowtrend.snmp",
            "com.elbenia.sflowtrend.util",
            "com.elbenia.sflowtrend.util.ssl",
            "com.elbenia.sflowtrend.webserver",
            "org.eclipse.jetty",
            "freemarker.runtime",
    };


    private static final String logDirName = "log";
    private static final String logFileName = "sflowtrend-%g.log";
    /**
     * Size limit in bytes for each rotated log file; with the count of 10 passed to FileHandler,
     * at most ten files of about 1 MB are kept, numbered through %g.
     */
    private static final int logFileLimit = 1000000;
    private static final Logger mainLogger = Logger.getLogger("com.elbenia.sflowtrend");
    private static final Logger jettyLogger = Logger.getLogger("org.eclipse.jetty");
    private static final Logger freemarkerLogger = Logger.getLogger("freemarker.runtime");
    /**
     * Holds strong references to the configured loggers, since LogManager keeps only weak ones and
     * a dropped logger would lose the level set on it.
     */
    private static final Logger[] loggers = new Logger[loggerPackages.length];

    /**
     * Namespace for both the outgoing report XML and the expected reply root elements.
     */
    private static final Namespace namespace = Namespace.getNamespace("http://www.elbenia.com/sflowtrend");

    private static final String responseOk = "ok";
    private static final String responseDelay = "delay";
    private static final String responseWait = "wait";
    private static final String responseStop = "stop";

    /**
     * Set once by initialise; the static setters and report methods dereference it without a null
     * check.
     */
    private static Debugger instance;

    private String licenseId = null;
    /**
     * Off until setReportingEnabled(true); an unknown or stop reply from the server turns it off
     * again.
     */
    private boolean reportingEnabled = false;
    private boolean clientActive = false;
    private boolean awtRepaintLogging = false;

    /**
     * When set, reports created before this time are dropped, not queued; cleared as soon as a
     * send is attempted after it.
     */
    private Date retryAfter = null;
    private Handler consoleHandler = new ConsoleHandler();
    private URL exceptionReportUrl;

    private XMLOutputter outputter = new XMLOutputter();
    private SAXBuilder saxBuilder = new SAXBuilder();

    /**
     * Formats the report time field; set to UTC in the constructor, so report times do not depend
     * on the host zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");

    /**
     * Optional LocalServer; when set, warnings and errors become events on it, out-of-memory
     * errors go to it, and reports carry a server element.
     */
    private LocalServer errorSink;

    private Debugger(Level loggingLevel)
    {
        // Installed before anything else so that failures during the rest of start-up already
        // reach uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
        initialiseLoggers(loggingLevel);

        String url = Configuration2.exceptionReportURL.getString();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Do not process DTDs or external entities in server responses
        saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        saxBuilder.setExpandEntities(false);

        try {
            // On a malformed URL this field stays null and the error goes to the log set up just
            // above.
            exceptionReportUrl = new URL(url);

        } catch (MalformedURLException mue) {
            mainLogger.severe("Debugger.Debugger: could not create exception URL " + url + ": " + mue);
        }

        // Route slf4j logging through java.util.logging
        System.setProperty("slf4j.provider", JULServiceProvider.class.getName());
        System.setProperty("slf4j.internal.verbosity","WARN");
    }

    public static void initialise(Level loggingLevel) {
        // A second call only logs a severe message; the existing instance and its levels stay as
        // they are.
        if (instance != null) {
            mainLogger.severe("Debugger.initialise: attempt to create a debugger after initialisation");

        } else {
            instance = new Debugger(loggingLevel);
        }
    }

    public static void printUsage(PrintStream cout) {
        cout.println(" -d[cflqQstw] - set debugging, flags are:");
        cout.println("    c: log all messages to the console as well as the log file");
        cout.println("    f: log incoming samples to the flow manager");
        cout.println("    q: log database queries and results");
        cout.println("    Q: log more database query detail");
        cout.println("    s: log server communications");
        cout.println("    t: log AWT repaints off the event thread (desktop client)");
        cout.println("    w: log web server transactions");
    }

    public static File getLogDir() {
        File logDir = new File(SFlowTrend.getHomeDir(), logDirName);

        // Creates the directory under the home directory on first use; a failed mkdirs is not
        // detected here, so a later FileHandler failure falls back to the temporary directory.
        if (!logDir.exists()) logDir.mkdirs();

        return logDir;
    }

    private void initialiseLoggers(Level loggingLevel) {

        // Clears handlers left on the main logger so that messages are not written twice.
        for (Handler handler : mainLogger.getHandlers()) {
            mainLogger.removeHandler(handler);
        }

        FileHandler fileHandler = null;

        try {
            File logDir = getLogDir();

            String logFile = logDir.getAbsolutePath() + File.separatorChar + logFileName;
            fileHandler = new FileHandler(logFile, logFileLimit, 10);

        } catch (Exception ex) {
            // fall back to the temporary directory
            try {
                // %t is the java.util.logging token for the system temporary directory, used when
                // the log directory cannot be opened.
                String logFile = "%t" + File.separatorChar + logFileName;
                fileHandler = new FileHandler(logFile, logFileLimit, 10);

            } catch (Exception ex2) {
                System.err.println("Debugger.initialiseLoggers: Exception initialising logging\n" + ex2);
                // When both locations fail, no handlers are attached, no levels are set and the
                // configuration levels are not applied.
                return;
            }
        }

        fileHandler.setFormatter(new LogFormatter());

        for (int i=0; i<loggerPackages.length; i++) {

            // Loggers are created or fetched by name here even for packages that have not logged
            // yet, so the level is in place before their first message.
            loggers[i] = Logger.getLogger(loggerPackages[i]);

            loggers[i].setLevel(loggingLevel);
        }

        // The handler passes everything; filtering is done only by logger levels.
        fileHandler.setLevel(Level.ALL);

        // ConsoleHandler keeps its own default level threshold until the 'c' flag sets it to ALL,
        // so the console normally shows less than the file.
        consoleHandler.setFormatter(new LogFormatter());

        // Turning off parent handlers keeps records from also going to the root logger's default
        // console output.
        mainLogger.setUseParentHandlers(false);
        // Overrides the start level that the loop gave this first listed package; listed
        // subpackages keep their own level, while unlisted ones below it inherit ALL.
        mainLogger.setLevel(Level.ALL);
        mainLogger.addHandler(fileHandler);
        mainLogger.addHandler(consoleHandler);

        jettyLogger.setUseParentHandlers(false);
        jettyLogger.addHandler(fileHandler);
        jettyLogger.addHandler(consoleHandler);


        // Silence freemarker logging
        freemarkerLogger.setLevel(Level.OFF);

        mainLogger.config(
                "sFlowTrend version " + SFlowTrend.getVersion() + ", revision " + SFlowTrend.getRevision());

        Runtime runtime = Runtime.getRuntime();

        mainLogger.config(
                () -> "Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n" +
                        "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n" +
                        "Free mem: " + runtime.freeMemory() + ", max mem: " + runtime.maxMemory());

        // Runs last, so configured levels replace the start level for any logger they name.
        setLoggersFromConfig();
    }

    private static void setLoggersFromConfig() {
        for (String loggerName : Configuration2.logging.getKeys()) {
            try {
                // Upper-casing lets a value such as fine match Level.parse, which also accepts
                // numeric levels; a null value or unknown name throws and is caught below.
                Level level = Level.parse(Configuration2.logging.getStringForKey(loggerName).toUpperCase());

                // A name LogManager does not yet know is only warned about; getLogger on the next
                // line still creates it and sets the level.
                if (LogManager.getLogManager().getLogger(loggerName) == null) {
                    mainLogger.warning(
                            () -> "Debugger.setLoggersFromConfig: unknown logger " + loggerName);
                }

                Logger.getLogger(loggerName).setLevel(level);

                mainLogger.info(
                        () -> "Debugger.setLoggersFromConfig: setting " + loggerName + " to " + level);

            } catch (NullPointerException | IllegalArgumentException e) {
                // A bad entry is skipped and the remaining keys are still processed.
                mainLogger.warning("Debugger.setLoggersFromConfig: exception setting logger " + loggerName + ": " + e);
            }
        }
    }

    public static boolean applyDebugFlags(String flags) {
        // Flags are applied in order, and the first unknown character returns false with the
        // earlier flags already applied; an empty string returns true. Example: "qx" sets database
        // to FINE, then returns false on x.
        for (int i=0; i<flags.length(); i++) {
            switch(flags.charAt(i)) {
                case 'Q':
                    setLoggerLevel("com.elbenia.sflowtrend.database",Level.FINER);
                    break;

                case 'c':
                    // Uses instance, so the 'c' and 't' flags need initialise to have run.
                    instance.consoleHandler.setLevel(Level.ALL);
                    break;

                case 'f':
                    setLoggerLevel("com.elbenia.sflowtrend.flowmgr",Level.FINE);
                    break;

                case 'q':
                    setLoggerLevel("com.elbenia.sflowtrend.database",Level.FINE);
                    break;

                case 's':
                    setLoggerLevel("com.elbenia.sflowtrend.server",Level.FINER);
                    break;

                case 't':
                    // Enable AWT repaint logging (desktop client).
                    instance.awtRepaintLogging = true;
                    // Also sets the ui logger, which the start-up loop does not list, to WARNING.
                    setLoggerLevel("com.elbenia.sflowtrend.ui", Level.WARNING);
                    break;

                case 'w':
                    setLoggerLevel("com.elbenia.sflowtrend.webserver",Level.FINE);
                    break;

                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Only lowers the threshold, never raises it, so q after Q keeps the FINER detail. A logger
     * with no explicit level is given the requested level.
     */
    private static void setLoggerLevel(String name, Level level) {
        Logger logger  = Logger.getLogger(name);

        // Lower intValue means more detail: FINER is 400 and FINE 500, so q after Q leaves 400 in
        // place while Q after q lowers 500 to 400.
        if (logger.getLevel() == null || logger.getLevel().intValue() > level.intValue()) {
            logger.setLevel(level);
        }
    }

    public static void setProductInfo(String productName, String licenseId) {
        mainLogger.config(
                () -> "Product: " + productName + (licenseId != null ? ", licenseID: " + licenseId : ""));

        setLicenseId(licenseId);
    }

    public static void setLicenseId(String licenseId) {
        instance.licenseId = licenseId;
    }

    public static void setErrorSink(LocalServer server) {
        instance.errorSink = server;
    }

    /** Marks exception reports as coming from a process that runs the desktop client. */
    public static void setClientActive() {
        instance.clientActive = true;
    }

    /** Installs the repaint manager's thread check for the desktop client if the 't' flag enabled it. */
    public static void disablePaintLogging() {
        // Only acts when the 't' flag set awtRepaintLogging; otherwise nothing is installed.
        if (instance.awtRepaintLogging)
            ThreadCheckingRepaintManager.install(false);
    }

    /** Same as {@link #applyDebugFlags(String)}. */
    public static boolean setDebugFlags(String flags) {
        return applyDebugFlags(flags);
    }


    public static StringBuilder appendStackTrace(StringBuilder sb, Throwable thrown, int indent) {

        StackTraceElement[] stackTrace = thrown.getStackTrace();

        for (int i=0; i<stackTrace.length; i++) {
            // Each frame is indented one level deeper than the exception header it belongs to.
            indent(sb, indent+1)
                    .append(stackTrace[i])
                    .append('\n');
        }

        return sb;
    }


    public static void reportInternalError(String method, Throwable thrown) {
        mainLogger.severe(
                () ->
                        "sFlowTrend internal error in: " + method + ":\n" +
                        formatException(thrown, 0));

        // The log message is built lazily, but the report is always built, because
        // sendExceptionReport decides for itself whether to send.
        instance.sendExceptionReport(instance.new ExceptionReport(method, thrown));
    }

    public static void reportInternalErrorText(String method, String error) {
        mainLogger.severe(
                () ->
                        "sFlowTrend internal error in: " + method + "\n" +
                        "error: " + error);

        instance.sendExceptionReport(instance.new ExceptionReport(method, error));
    }

    /** Same as {@link #reportInternalErrorText(String, String)}. */
    public static void reportInternalErrorMessage(String method, String error) {
        reportInternalErrorText(method, error);
    }

    /** Logs an exception that was handled, as a warning; nothing is reported. */
    public static void logException(String method, Throwable thrown) {
        // Unlike reportInternalError, this neither sends a report nor goes to the error sink.
        mainLogger.warning(() -> method + ": " + formatException(thrown, 0));
    }

    public static void reportError(String msg, ServerResource resource, String... args) {
        logError(mainLogger, msg, resource, args);
    }

    public static void logWarning(Logger logger, String msg, ServerResource resource, String... args) {
        logger.warning(
                () -> msg + ": " + resource.format((Object[]) args));

        // Checked each call because the sink can be set after start-up.
        if (instance.errorSink != null) {
            instance.errorSink.logEvent(Severity.warning, resource, args);
        }

    }

    public static void logError(Logger logger, String msg, ServerResource resource, String... args) {
        logger.severe(
                () -> msg + ": " + resource.format((Object[]) args));

        if (instance.errorSink != null) {
            instance.errorSink.logEvent(Severity.critical, resource, args);
        }

    }

    private static boolean isReportable(Throwable thrown) {
        // ThreadDeath marks a thread stopped on purpose, so it is not logged or reported.
        return !(thrown instanceof ThreadDeath);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable thrown) {
        // With a sink, an out-of-memory error goes only to the sink, with no log line or report,
        // because building them needs memory; without a sink it is handled like any other error.
        if ((thrown instanceof OutOfMemoryError) && (errorSink != null)) {
            errorSink.handleOutOfMemory((OutOfMemoryError)thrown);

        } else {
            if (isReportable(thrown)) {
                mainLogger.severe(
                        () ->
                                "sFlowTrend internal error: uncaught exception in thread " + thread + ":\n" +
                                formatException(thrown, 0));

                sendExceptionReport(new ExceptionReport(thread, thrown));
            }
        }
    }

    /**
     * Synchronized so that concurrent failures send one at a time and read and update retryAfter
     * consistently.
     */
    private synchronized void sendExceptionReport(ExceptionReport exceptionReport) {
        Date now = new Date();

        // A report arriving while disabled or before retryAfter is dropped; nothing is saved to
        // send later.
        if (reportingEnabled && ((retryAfter == null) || now.after(retryAfter))) {

            retryAfter = null;

            OutputStreamWriter writer = null;
            InputStream response = null;

            try {
                URLConnection connection = exceptionReportUrl.openConnection();

                connection.setDoOutput(true);

                writer = new OutputStreamWriter(connection.getOutputStream());

                // Sent as one form field: exception= followed by the URL-encoded UTF-8 XML of the
                // report.
                writer
                        .append("exception=")
                        .append(URLEncoder.encode(outputter.outputString(exceptionReport.toElement(namespace)), "UTF-8"))
                        .append('\n');

                writer.flush();

                // Reading the reply is what completes the request; its root element controls
                // further reporting.
                response = connection.getInputStream();

                Element replyElement = saxBuilder.build(response).getRootElement();

                if (XmlUtil.isNamed(replyElement, responseDelay, namespace)) {
                    // retry later
                    try {
                        // A delay reply holds milliseconds from now: text 60000 blocks reports for
                        // the next sixty seconds.
                        long retryDelay = Long.parseLong(replyElement.getText());
                        retryAfter = new Date(System.currentTimeMillis() + retryDelay);

                    } catch (NumberFormatException nfe) {
                        mainLogger.severe("Debugger.reportException: illegal delay specified: " + replyElement.getText());
                    }

                } else if (XmlUtil.isNamed(replyElement, responseWait, namespace)) {
                    // retry later
                    try {
                        // A wait reply holds an absolute time in epoch milliseconds, not a
                        // duration.
                        long retryAfterDate = Long.parseLong(replyElement.getText());
                        retryAfter = new Date(retryAfterDate);

                    } catch (NumberFormatException nfe) {
                        mainLogger.severe("Debugger.reportException: illegal wait time specified: " + replyElement.getText());
                    }

                } else if (!XmlUtil.isNamed(replyElement, responseOk, namespace)) {
                    // Any reply other than ok, delay or wait turns reporting off until
                    // setReportingEnabled is called again; only an unexpected name is logged, stop
                    // is silent.
                    reportingEnabled = false;

                    if (!XmlUtil.isNamed(replyElement, responseStop, namespace)) {
                        mainLogger.severe(
                                () -> "Debugger.reportException: unknown response when reporting exception: " + outputter.outputString(replyElement));
                    }
                } // else normal OK response, continue

            } catch (IOException ioe) {
                mainLogger.severe("Debugger.reportException: I/O error reporting exception: " + ioe);

            } catch (JDOMException e) {
                mainLogger.severe("Debugger.reportException: exception parsing server response: " + e);

            } finally {
                try {
                    // Close failures are ignored, since the report outcome is already settled at
                    // this point.
                    if (writer != null) writer.close();
                    if (response != null) response.close();

                } catch (IOException closeIOE) {
                }
            }
        }
    }

    public static void setReportingEnabled(boolean enabled) {
        instance.reportingEnabled = enabled;
    }

    /**
     * Output is a header line, the indented frames, then for each cause a Cause line and the cause
     * formatted one level deeper. At indent 0 the header has no indent, frames get 4 spaces, the
     * cause header 4 and its frames 8.
     */
    public static String formatException(Throwable thrown, int indent) {
        StringBuilder sb = new StringBuilder();

        indent(sb, indent)
                .append("Exception: ")
                .append(thrown)
                .append('(')
                .append(thrown.getLocalizedMessage())
                .append(")\n");

        appendStackTrace(sb, thrown, indent);

        Throwable cause = thrown.getCause();

        if (cause != null) {
            indent(sb, indent)
                    .append("Cause:\n")
                    .append(formatException(cause, indent + 1));
        }

        return sb.toString();
    }

    private static StringBuilder indent(StringBuilder sb, int level) {

        for (int i=0; i<level; i++) {
            // Four spaces per level.
            sb.append("    ");
        }

        return sb;
    }

    /**
     * Non-static so it can read the enclosing debugger's licenseId, errorSink, clientActive and
     * dateFormat.
     */
    private class ExceptionReport {

        private static final String exceptionTag = "Exception";

        private static final String configTag = "config";
        private static final String versionTag = "version";
        private static final String licenseTag = "licenseID";

        private static final String serverTag = "server";
        private static final String clientTag = "client";
        private static final String errorTag  = "error";
        private static final String threadTag = "thread";
        private static final String methodTag = "method";
        private static final String timeTag   = "time";

        /**
         * Taken when the report is built, not when it is sent.
         */
        private Date created = new Date();

        private String licenseId;
        private String threadName;
        private String errorMessage;
        private String methodName;
        private String configInfo;

        /**
         * Shared by every public constructor through this(), so each report carries the runtime
         * details and the license ID current at creation time.
         */
        private ExceptionReport() {
            Runtime runtime = Runtime.getRuntime();

            configInfo =
                    "Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + ", " +
                            "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", " +
                            "Free mem: " + runtime.freeMemory() + ", max mem: " + runtime.maxMemory();

            // Copied now, so a later setLicenseId does not change an existing report.
            licenseId = Debugger.this.licenseId;
        }

        ExceptionReport(Thread thread, Throwable thrown) {
            this();

            threadName = thread.toString();

            errorMessage = formatException(thrown, 0);
        }

        ExceptionReport(String method, Throwable thrown) {
            this();

            methodName = method;

            errorMessage = formatException(thrown, 0);
        }

        ExceptionReport(String method, String error) {
            this();

            methodName = method;

            errorMessage = error;
        }

        /**
         * Children are added in a fixed order: time, config, version, then the optional licenseID,
         * server, client, thread and method, and last error. errorSink and clientActive are read
         * now, at send time, not at creation.
         */
        Element toElement(Namespace namespace) {

            Element element = new Element(exceptionTag, namespace);

            element.addContent(
                    new Element(timeTag, namespace).setText(dateFormat.format(created.getTime()))
            );

            element.addContent(
                    new Element(configTag, namespace).setText(configInfo)
            );

            element.addContent(
                    new Element(versionTag, namespace).setText(SFlowTrend.getProductName() + " v" + SFlowTrend.getVersion())
            );

            if (licenseId != null) {
                element.addContent(
                        new Element(licenseTag, namespace).setText(licenseId)
                );
            }

            if (errorSink != null) {
                // An empty element used only as a marker.
                element.addContent(new Element(serverTag, namespace));
            }

            if (clientActive) {
                element.addContent(new Element(clientTag, namespace));
            }

            if (threadName != null) {
                element.addContent(
                        new Element(threadTag, namespace).setText(threadName));
            }

            if (methodName != null) {
                element.addContent(
                        new Element(methodTag, namespace).setText(methodName)
                );
            }

            element.addContent(
                    new Element(errorTag, namespace).setText(errorMessage)
            );

            return element;
        }
    }

    private static class LogFormatter extends Formatter {

        private Date date = new Date();

        /**
         * Two lines per record: first the date in ISO form, a literal T, the time with
         * milliseconds and the source; then, indented four spaces, the level name, the message and
         * any stack trace. Argument 3, the logger name, is passed but not used by this pattern.
         */
        private static final String logFormat = "%1$tFT%1$tT.%1$tL %2$s%n" +
                                                "    %4$s: %5$s%6$s%n";

        @Override
        public synchronized String format(LogRecord record) {

            date.setTime(record.getMillis());

            String source;

            if (record.getSourceClassName() != null) {
                source = record.getSourceClassName();

                if (record.getSourceMethodName() != null) {
                    source += "." + record.getSourceMethodName();
                }
            } else {
                // Without a source class, the logger name is the only clue to the origin of the
                // message.
                source = record.getLoggerName();
            }

            // formatMessage applies the record's parameters and any resource bundle localisation.
            String message = formatMessage(record);

            String throwable = "";

            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    // The leading newline puts the stack trace on its own lines below the message
                    // line.
                    pw.println();
                    record.getThrown().printStackTrace(pw);
                }

                throwable = sw.toString();
            }

            return String.format(logFormat,
                    date,
                    source,
                    record.getLoggerName(),
                    record.getLevel().getLocalizedName(),
                    message,
                    throwable
            );
        }
    }
}
