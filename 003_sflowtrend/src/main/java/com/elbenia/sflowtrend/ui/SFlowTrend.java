/*
 * Starts the desktop application. main parses the command line and resolves version ids, home
 * directory, locale, localisation bundle and look and feel in that order, then creates the single
 * instance. The instance's initialise can start an in-process LocalServer, a LocalClient, or both,
 * and connects the client to a named host, to that server, or through saved settings. Static
 * fields are filled during main before the instance exists, and getInstance ends the process if
 * called before then. terminate shows an optional message and exits, and a shutdown hook then
 * stops the client and the server.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.RequestException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.chartcontrols.ChartLookAndFeel;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.FileUtil;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.util.FixGTKLAF;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

 public class SFlowTrend 
{
    /**
     * Classpath resource read by initialiseVersionIds; its revision value may be wrapped in
     * "$Revision:" and "$" markers.
     */
    private static final String VERSION_PRP_PATH = "/resources/version.prp";
    private static final String VERSION_PROPERTY = "version";
    private static final String REVISION_PROPERTY = "revision";
    /**
     * A locale setting with this value leaves the JVM's default locale unchanged.
     */
    private static final String DEFAULT_LOCALE_NAME = "_defaultLocale";

    static final String MAIN_TAG = "main";

    private static final Level LOG_LEVEL = Level.INFO;

    /**
     * When set, this system property fixes the home directory. main also sets it to the resolved
     * directory before the server side initialises its own.
     */
    private static final String HOME_DIR_PROPERTY = "com.elbenia.sflowtrend.homedir";
    private static final String HOME_DIR_KEY = "homeDirectory";

    private static final String PRO_APP_NAME = "sFlowTrend-Pro";
    private static final String APP_NAME = "sFlowTrend";

    private static final String BUNDLE_PATH = "resources/bundles/sFlowTrend";

    /**
     * main turns this off for headless runs, server-only runs, or when the suppressSplash property
     * is set.
     */
    private static boolean showSplash = true;
    private static int FRAME_WIDTH = 1500;
    
    private static Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.ui");

    private static File homeDir = null;
    private static boolean homeDirFromProperty;
    
    
    /**
     * Preference node under which setHomeDir stores the chosen home directory for later launches.
     */
    public static String PREFS_ROOT = "/com/elbenia/sflowtrend-pro";
    public static String PREFS_NODE = PREFS_ROOT + "/options";


    private static String productName;
    private static boolean appleLookAndFeelSet = false;

    /**
     * Set once in main before initialise; getInstance depends on it being non-null.
     */
    static SFlowTrend instance = null;

    /**
     * These keep their defaults when the version file is missing or its revision does not parse.
     */
    private static String versionString = "";
    private static int revision = 0;

    private MainFrame frame;
    private LocalServer reporter = null;
    private LocalClient controller = null;
    private Desktop desktop = null;
    private ServerResourceMapper context;

    /**
     * The hook makes shutdown run on every System.exit, including the ones in terminate and
     * getInstance.
     */
    private SFlowTrend() 
    {
        Debugger.initialise(LOG_LEVEL);
        context = new ServerResourceMapper();

        Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
            @Override
            public void run() {
                shutdown();
            }
        });
    }

    public static File getHomeDir() {
        return homeDir;
    }

    /**
     * Returns the flag initialiseHomeDir sets, which is true when the home directory system
     * property was absent.
     */
    public static boolean isHomeDirFromProperty() {
        return homeDirFromProperty;
    }

    /**
     * The home directory can be changed unless a system property names it (see initialiseHomeDir).
     */
    public static boolean canChangeHomeDir() {
        // Returns the same flag as isHomeDirFromProperty.
        return homeDirFromProperty;
    }

    /**
     * No option of this version starts the client in kiosk mode.
     */
    public static boolean isKiosk() {
        return false;
    }

    /**
     * Also saves the absolute path in preferences so the next launch reuses it; a null argument
     * throws NullPointerException.
     */
    public static void setHomeDir(File aHomeDir) {
        homeDir = aHomeDir;
        Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
        prefs.put(HOME_DIR_KEY, aHomeDir.getAbsolutePath());
    }

    public final LocalServer getReporter() {
        return reporter;
    }

    private void connect(String host) throws ConnectionException, RequestException 
    {
        boolean connected;
        // The client is told whether there is no in-process server.
        controller = new LocalClient(reporter == null);

        // A named host takes priority, then the in-process server, then whatever connection
        // settings were saved.
        if (host != null) {
            connected = controller.connectToServer(host, frame, false, APP_NAME);
        } else if (reporter != null) {
            connected = controller.connectWithServer(reporter, frame, APP_NAME);
        } else {
            connected = controller.connectUsingSavedSettings(frame, APP_NAME);
        }
        // terminate(null) exits without a message, so the lines below run only after a successful
        // connection.
        if (!connected) {
            terminate(null);
        }

		  ServerInfo serverInfo = controller.getServerInfo();
        // Debugger reporting follows the server's report-exceptions setting.
        Debugger.setReportingEnabled(serverInfo.isReportExceptions());

        controller.initialise(frame, serverInfo);
    }

    public final LocalClient getController() {
        return controller;
    }

    private void initialise(boolean client, String host, boolean server) 
    {
        // The server starts first so that reporter is set when connect chooses between a remote
        // host and the local server.
        if (server) {
            // The server's own start (com.elbenia.sflowtrend.SFlowTrend) readies what LocalServer reads.
            com.elbenia.sflowtrend.SFlowTrend.setProduct(false);
            com.elbenia.sflowtrend.SFlowTrend.loadVersion();
            com.elbenia.sflowtrend.SFlowTrend.createLocalisation();
            LocalServer.setServerHost(APP_NAME);
            reporter = new LocalServer();
        }
        if (client) {
            // desktop stays null when unsupported or when getDesktop fails, and browseUrl then
            // returns false.
            if (Desktop.isDesktopSupported()) {
                try {
                    desktop = Desktop.getDesktop();
                } catch (Exception ex) {
                }
            }

            if (showSplash) {
                try {
                    // Builds the frame on the event thread and waits, so it exists before connect
                    // uses it. Without a splash the frame stays null and connect receives null.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            frame = new MainFrame(APP_NAME, Icons.iconImages, Icons.splash, FRAME_WIDTH);
                        }
                    });
                } catch (Exception ex) {
                    Debugger.reportInternalError("SFlowTrend.<init>", ex);
                }
            }

            // Either failure is logged and turned into a localized message, and terminate ends the
            // process.
            try {
                connect(host);
            } 
				catch (ConnectionException connectionException) 
				{
                LOGGER.severe("SFlowTrend.initialise: error connecting to " + host + ": " + connectionException);
                terminate(Localisation.getText("sFlowTrend.connectionError", host) + connectionException.getLocalizedMessage());
            } 
				catch (RequestException requestException) 
				{
                LOGGER.severe("SFlowTrend.initialise: error connecting to " + host + ": " + requestException);
                terminate(Localisation.getText("sFlowTrend.connectionError", host) + requestException.getLocalizedMessage());
            }            
        }
    }

	 public static String getProductName() {
        return productName;
    }

	 static boolean isAppleLookAndFeelSet() {
        return appleLookAndFeelSet;
    }

	 private static void initialiseVersionIds() 
	 {
		  // try-with-resources accepts a null resource and skips closing it, so the null case
		  // below needs no extra handling.
		  try (InputStream is = SFlowTrend.class.getResourceAsStream(VERSION_PRP_PATH)) {
            Properties props = new Properties();
            if (is == null)
                LOGGER.warning("SFlowTrend.initialiseVersionIDs: could not open version file " + VERSION_PRP_PATH);
            else {
                props.load(is);
                versionString = props.getProperty(VERSION_PROPERTY);
                // For example, a revision value of "$Revision: 1234 $" loses its markers and trims
                // to "1234", giving 1234.
                revision = Integer.parseInt(props.getProperty(REVISION_PROPERTY)
                                            .replace("$Revision:", "").replace("$", "").trim());
            }
		  } catch (IOException ex) {
            LOGGER.warning("SFlowTrend.initialiseVersionIDs: I/O exception: " + ex);
        } catch (NumberFormatException ex) {
            LOGGER.warning("SFlowTrend.initialiseVersionIDs: exception: " + ex);
        }
    }

    public static final String getVersion() {
        return versionString;
    }

    public static final int getRevision() {
        return revision;
    }
    
    public static String getResellerPrefix(String reseller) {
        // A null reseller yields null; a reseller "x" yields "resellers.x.".
        if (reseller == null)
            return null;
        return "resellers." + reseller + '.';
    }

    public static SFlowTrend getInstance() 
    {
        // Prints a stack trace and exits with status -1, so in practice this never returns null.
        if (instance == null) {
            System.err.println("sFlowTrend: no service instantiated");
            new Exception().printStackTrace(System.err);
            System.exit(-1);
            return null;
        } else
            return instance;
    }

    MainFrame getFrame() {
        return frame;
    }

    /**
     * A malformed URL returns false without logging.
     */
    public boolean showUrl(String url) {
        try {
            return browseUrl(new URL(url));
        } catch (MalformedURLException ex) {
            return false;
        }
    }

    public boolean browseUrl(URL url) 
    {
        // Any failure to open the browser is logged and reported as false.
        if (desktop != null) {
            try {
                desktop.browse(url.toURI());
                return true;
            } catch (Exception ex) {
                LOGGER.warning("SFlowTrend.showURL: exception showing URL " + url + "+: " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Shows the message, if any, through the client's main window when a controller exists.
     * Otherwise it uses an error dialog over a visible frame, or else only logs it. It then hides
     * the splash and exits with status 0, which runs the shutdown hook.
     */
    public void terminate(final String message) 
    {
        if (message != null) {
            Runnable messageRunnable = new Runnable() {
                @Override public void run() {
                    String productName = SFlowTrendUI.getHomeName();
                    if (productName == null) productName = APP_NAME;

                        if (controller != null)
                            controller.getMainWindow().showMessage(message,
                                Localisation.getText("exception.title", productName),
                                JOptionPane.PLAIN_MESSAGE);
                        else if (frame != null && frame.isVisible())
                            JOptionPane.showMessageDialog(frame, message,
                                Localisation.getText("exception.title", productName),
                                JOptionPane.ERROR_MESSAGE);
                        else
                            LOGGER.severe("SFlowTrend.terminate: terminating system: " + message);
                    }
                };

            // invokeAndWait blocks until the runnable returns, so a modal dialog is dismissed
            // before the process exits; on the event thread the runnable runs directly instead.
            if (SwingUtilities.isEventDispatchThread())
                messageRunnable.run();
            else {
                try {
                    SwingUtilities.invokeAndWait(messageRunnable);
                } catch (Exception ex) {
                }
            }
        }

        // Called whether or not a message was given.
        if (frame != null)
            frame.hideSplash();
        System.exit(0);
    }

    /**
     * Stops the client before the server; either may be null depending on the options given.
     */
    private void shutdown() {
        if (controller != null) {
            controller.terminate();
        }
        if (reporter != null) {
            reporter.terminate();
        }
    }

    private static void printUsage(PrintStream out) {
        out.println("Usage: sflowtrend [-c host] [-s] [-d[debugFlags]]");
        out.println(" where:");
        out.println(" -c [host] - run as a remote client only, and connect to host");
        out.println("    if host is not specified, then connect to the local server");
        out.println(" -s - run as a server without starting a client");
        out.println(" -h print this usage message");
        Debugger.printUsage(out);
    }

    /**
     * main calls this before setLookAndFeel, so applyLookAndFeel sees a non-null productName for
     * the Apple about-menu name.
     */
    public static void setProProduct(boolean pro) {
        if (pro) {
            productName = PRO_APP_NAME;
        } else {
            productName = APP_NAME;
        }
    }

    /**
     * Takes the directory from the system property, else from saved preferences. With neither, it
     * uses APP_NAME under user.home and saves that choice. A failure to create the directory is
     * only logged.
     */
    private static void initialiseHomeDir() 
    {
        String homeDirPath = System.getProperty(HOME_DIR_PROPERTY);
        // True when the property is absent.
        homeDirFromProperty = (homeDirPath == null);
        if (homeDirPath == null) {
            Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
            homeDirPath = prefs.get(HOME_DIR_KEY, null);
            if (homeDirPath == null) {
                homeDir = new File(System.getProperty("user.home"), APP_NAME);
                setHomeDir(homeDir);
            } 
        }

        // homeDir is still null when the path came from the property or from preferences;
        // setHomeDir has already set it in the default case.
        if (homeDir == null) {
            homeDir = new File(homeDirPath);
        }

        try {
            FileUtil.ensureDirectory(homeDir, "SFlowTrend.initialiseHomeDir");
        } catch (IOException ex) {
            LOGGER.warning("SFlowTrend.initialiseHomeDir: could not create home directory: " + ex.getLocalizedMessage());
        }
    }

    private static final void initialiseLocale() 
    {
        // For example, "en_GB" gives language "en", country "GB" and an empty variant. The split
        // limit of 3 keeps extra underscores in the variant: "a_b_c_d" gives variant "c_d".
        String localeSpec = Configuration2.locale.getValue();

        if (!DEFAULT_LOCALE_NAME.equals(localeSpec)) {
            String[] parts = localeSpec.split("_", 3);

            String language = parts[0];
            String country = (parts.length > 1 ? parts[1] : "");
            String variant = (parts.length > 2 ? parts[2] : "");

            Locale locale = new Locale(language, country, variant);

            Locale.setDefault(locale);
        }
    }

    private static void setSystemProperties() 
    {
        // Set before any UI classes are created so they take effect.
        System.setProperty("xr.text.aa-fontsize-threshhold", "6");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
    }

    private static void setLookAndFeel() 
    {
        // "_default" keeps the system look and feel. Other values are matched against installed
        // look-and-feel display names, and with no match the system one is kept.
        String specifiedLookAndFeel = AppProps.getProperty2("client.lookAndFeel");
        String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
        if (!"_default".equals(specifiedLookAndFeel)) {
            for (UIManager.LookAndFeelInfo lafInfo : UIManager.getInstalledLookAndFeels()) {
                if (lafInfo.getName().equals(specifiedLookAndFeel)) {
                    lookAndFeel = lafInfo.getClassName();
                    break;
                }
            }
        }

        LOGGER.info("SFlowTrend.setLookAndFeel: specified lookAndFeel="
                    + specifiedLookAndFeel + " choosing lookAndFeel=" + lookAndFeel);

        applyLookAndFeel(lookAndFeel);
    }

    private static void applyLookAndFeel(String lookAndFeel) 
    {
        try {
            UIManager.setLookAndFeel(lookAndFeel);

            // Platform tweaks are chosen by substrings of the class name. Apple names set the
            // about-menu name and mark appleLookAndFeelSet, with extra table and border settings
            // for Aqua.
            if (lookAndFeel.contains("apple")) {
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", productName);

                if (lookAndFeel.indexOf("Aqua") >= 0) {
                    Border tb = UIManager.getBorder("TitledBorder.aquaVariant");
                    if (tb != null) {
                        UIManager.put("TitledBorder.border", tb);
                    }
                    UIManager.put("Table.gridColor", new Color(192, 192, 192));
                    ChartLookAndFeel.setAqua(true);
                }
                appleLookAndFeelSet = true;
            } 
				else if (lookAndFeel.contains("Metal")) 
				{
                // Metal's tabbed-pane content area takes the panel background when one is defined.
                Color background = UIManager.getColor("Panel.background");
                if (background != null)
                    UIManager.put("TabbedPane.contentAreaColor", background);
            } 
				else if (lookAndFeel.contains("GTK")) 
				{
                // GTK gets its installed fixes and sliders without printed values.
                FixGTKLAF.install();
                UIManager.put("Slider.paintValue", false);
            }
        } 
		  catch (Exception ex) 
		  {
            // Any failure is logged, and the steps after the failing one are skipped.
            LOGGER.severe("SFlowTrend.setSystemLookAndFeel: could not set system look and feel: " + ex);
        }
    }

    /**
     * The order matters: locale and localisation need the home directory, and the look and feel
     * must be set before the instance builds any frame.
     */
    public static void main(String[] args) 
    {
        initialiseVersionIds();
        setSystemProperties();

        String debugFlags = null;
        String host = null;
        boolean client = false;
        boolean server = false;

		  for (int i = 0; i < args.length; i++) 
		  {
            // Flags follow "-d" in the same argument: "-dxyz" gives "xyz". A bare "-d" gives an
            // empty string, which is still passed to setDebugFlags.
            if (args[i].startsWith("-d"))
                debugFlags = args[i].substring(2);
            else if ("-c".equals(args[i]))
                client = true;
            else if ("-s".equals(args[i])) {
                server = true;
            } else if ("-h".equals(args[i])) {
                printUsage(System.err);
                System.exit(0);
            } else {
                printUsage(System.err);
                System.exit(0);
            }

            // "-c" takes the next argument as the host unless it starts with '-': "-c example -s"
            // gives host "example" with both client and server set.
            if ("-c".equals(args[i])) {
                if (i < args.length - 1 && !args[i + 1].startsWith("-")) {
                    ++i;
                    host = args[i];
                }
            }
        }

        // With neither -c nor -s, both run and host is null, so connect attaches the client to the
        // in-process server.
        if (!(client || server)) {
            client = true;
            server = true;
            host = null;
        }

        setProProduct(false);

        // Must run before the next lines, which copy homeDir into the system property; homeDir is
        // non-null afterwards.
        initialiseHomeDir();
        // Configuration2 reads <home>/config.prp from the home directory of com.elbenia.sflowtrend.SFlowTrend,
        // on its first use (initialiseLocale): both ends of the process use the desktop's one.
        System.setProperty(HOME_DIR_PROPERTY, homeDir.getAbsolutePath());
        com.elbenia.sflowtrend.SFlowTrend.initialiseHomeDir();
        initialiseLocale();
        Localisation.init(BUNDLE_PATH);

        showSplash = !AppProps.getBoolean("sflowtrend.suppressSplash");
        // A headless client cannot run and exits with status -1; a server-only run skips the look
        // and feel.
        if (GraphicsEnvironment.isHeadless() || !client) {
            showSplash = false;
            if (client) {
                System.err.println("sFlowTrend: client cannot be started: headless environment");
                System.exit(-1);
            }
        } else {
            if (client) {
                setLookAndFeel();
            }
        }

        // Created before debug flags are parsed, so Debugger.initialise in the constructor runs
        // before setDebugFlags.
        instance = new SFlowTrend();
        if (debugFlags != null) {
            if (!Debugger.setDebugFlags(debugFlags)) {
                System.err.println("sFlowTrend: error parsing debug flags \"" + debugFlags + "\"");
                printUsage(System.err);
                System.exit(0);
            }
        }

        // initialise may itself end the process through terminate when the connection fails.
        instance.initialise(client, host, server);
        MainFrame frame = instance.getFrame();
        if (frame != null) {
            frame.hideSplash();
        }

        final LocalClient controller = instance.getController();
        if (controller != null) {
            try 
				{
                // Refreshes the display on the event thread and waits for it. Report-exceptions
                // settings are applied only if the user's role may configure the server, and then
                // notifications start.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        controller.refreshDisplay();
                    }
                });

                if (controller.getUserRole().hasPermission(Permission.configureServer)) {
                    controller.configureReportExceptions(controller.getServerOptions());
                }
                controller.startNotifications();
            } catch (ConnectionException ex) {
                controller.handleConnectionException("SFlowTrend.main", ex);
            } catch (OutOfMemoryError err) {
                // Out-of-memory is passed to the in-process server when one exists; otherwise it
                // is not reported further.
                LocalServer server2 = instance.getReporter();
                if (server2 != null) {
                    server2.handleOutOfMemory(err);
                }
            } catch (Exception ex) {
                Debugger.reportInternalError("SFlowTrend.main", ex);
            }
        }
    }
}
