package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.DebugFlags;
import com.elbenia.sflowtrend.LocaleOptions;
import com.elbenia.sflowtrend.Settings;
import com.elbenia.sflowtrend.session.SessionStore;
import com.elbenia.sflowtrend.collector.Collector;
import com.elbenia.sflowtrend.util.BundleLoader;
import com.elbenia.sflowtrend.util.FileUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * sFlowTrend. This class is main class for the sFlowTrend.
 *
 */
public class SFlowTrend {
    
    /**
   * Pathname of version resource.
   */
  private static final String versionResourcePath = "/resources/version.prp";
  
  /**
   * Key in version resource for the version string.
   */
  private static final String versionKey = "version";
  
  /**
   * Key in version resource for the revision level.
   */
  private static final String revisionKey = "revision";
  
  /**
   * Locale option value meaning that the default locale is used.
   */
  private static final String defaultLocaleName = "_defaultLocale";

  /**
   * Name of main service.
   */
  static final String mainName = "main";

  /**
   * Level for the logger.
   */
  private static final Level logLevel = Level.INFO;

  /**
   * Name of system property for specifying the home directory.
   */
  private static final String homeDirProperty = "com.elbenia.sflowtrend.homedir";

  /**
   * Key in Java preferences for the home directory.
   */
  private static final String homeDirectoryKey = "homeDirectory";


  /**
   * Product name for the PRO edition.
   */
  private static final String proProductName = "sFlowTrend-Pro";

  /**
   * Product name for the open source edition.
   */
  private static final String productName = "sFlowTrend";

  /**
   * Path to the resource bundles for localization.
   */
  private static final String bundlePath = "resources/bundles/sFlowTrend";

  /*
   * Logger.
   */
  private static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.ui");

  /**
   * Home directory.
   */
  private static File homeDir = null;
  
  /**
   * True if the home directory was not specified by the system property.
   */
  private static boolean defaultHomeDir;

  /**
   * Java preferences node.
   */
  public static String prefsPath = "/com/elbenia/sflowtrend-pro";

  /**
   * Java preferences subpath for configurable options.
   */
  public static String optionsPrefsPath = prefsPath + "/options";

  /**
   * Application name.
   */
  private static String appName;
  
  /**
   * Flag to indicate whether this is PRO edition.
   */
  private static boolean proEdition = false;

  /**
   * Singleton instance.
   */
  static SFlowTrend instance = null;

  /**
   * Version string.
   */
  private static String versionString = "";

  /**
   * Revision number.
   */
  private static int revisionNumber = 0;

  /**
   * Locale for client (browser) content.
   */
  private static Locale clientLocale = null;

  /**
   * Service handle.
   */
  private ServiceHandle serviceHandle;
  
  /**
   * Collector.
   */
  private Collector collector = null;
  
  
  /**
   * Session store.
   */
  private SessionStore sessionStore = null;

  /**
   * Desktop for calling out to third-party applications.
   */
  private Desktop desktop = null;

  /**
   * System settings.
   */
  private Settings settings;

  /**
   * Initializes the singleton instance.
   */
  private SFlowTrend() {
    // initialize the debugging system
    DebugFlags.setLevel(logLevel);

    settings = new Settings();

    if(Desktop.isDesktopSupported()) {
      desktop = Desktop.getDesktop();
    }

    // install a shutdown handler to release resources
    Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
      public void run() {
        releaseResources();
      }
    });

    // The collector is created last, after the hook is installed. A hook that fires earlier sees a
    // null collector, which releaseResources checks for.
    collector = new Collector();
  }

  /**
   * Gets the home directory.
   *
   * @return the home directory
   */
  public static File getHomeDir() {
    return homeDir;
  }

  /**
   * Determines whether the home directory is the default path, (which it will
   * be if it has not been set by the system property).
   *
   * @return true if the home directory is the default
   */
  public static boolean isDefaultHomeDir() {
    return defaultHomeDir;
  }

  /**
   * Sets and persists the home directory.
   *
   * @param d the new home directory
   */
  public static void setHomeDir(File d) {
    SFlowTrend.homeDir = d;
    // Must be called with a non-null directory, since the absolute path is read to persist it. The
    // value is stored in user preferences, so it outlasts this run.
    Preferences.userRoot().node(optionsPrefsPath).put(
                             homeDirectoryKey,
                             homeDir.getAbsolutePath());
  }

  /**
   * Gets the collector.
   *
   * @return the Collector
   */
  public final Collector getCollector() {
    return collector;
  }
    
  /**
   * Gets the session store.
   *
   * @return the SessionStore
   */
  public final SessionStore getSessionStore() {
    return sessionStore;
  }

  /**
   * Gets the application name.
   */
  public static String getAppName(){
    return appName;
  }

  /**
   * Determine whether this is the PRO edition.
   *
   * @return true if this is PRO, else false
   */
  static boolean isProEdition() {
    return proEdition;
  }

  private static void loadVersionInfo() {
    try (InputStream stream =
          SFlowTrend.class.getResourceAsStream(versionResourcePath)) {
      Properties props = new Properties();
      // A missing resource is only logged; version stays "" and revision stays 0.
      if(stream == null) {
        logger.warning("SFlowTrend.initialiseVersionIDs: could not open version file "+
                         versionResourcePath);
      } else {
        props.load(stream);
        versionString = props.getProperty(versionKey);
        // Strips version-control keyword markers, so "$Revision: 1234 $" becomes 1234. A missing
        // revision key throws NullPointerException, which the catch clauses below do not handle.
        revisionNumber =
            Integer.parseInt(props.getProperty(revisionKey).
                             replace("$Revision:","").
                             replace("$","").
                             trim());
      }
    } catch(IOException ex){
      logger.warning("SFlowTrend.initialiseVersionIDs: I/O exception: "+
                       ex);
    } catch(NumberFormatException ex){
      logger.warning("SFlowTrend.initialiseVersionIDs: exception: "+ex);
    }
  }

  /**
   * Gets the current version ID string.
   *
   * @return a version name string
   */
  public final static String getVersion() {
    return versionString;
  }

  /**
   * Gets the current revision number.
   *
   * @return a revision number
   */
  public final static int getRevision() {
    return revisionNumber;
  }

  /**
   * Converts a reseller name (e.g., "examplereseller") into a prefix string for
   * properties (e.g., "resellers.examplereseller.").
   *
   * @param reseller a reseller name
   * @return a prefixed string, or null if the name is null
   */
  public static String resellerPrefix(String reseller) {
    if(reseller == null) return null;
    return "resellers."+reseller+'.';
  }

  /**
   * Gets the current instance of SFlowTrend.
   *
   * @return the singleton instance of SFlowTrend
   */
  public static SFlowTrend getInstance() {
    // Calling this before main has built the instance ends the JVM with status -1 after printing a
    // stack trace; the return is reached only to satisfy the compiler.
    if(instance == null) {
      System.err.println("sFlowTrend: no service instantiated");
      new Exception().printStackTrace(System.err);
      System.exit(-1);
      return null;
    }
    return instance;
  }

  /**
   * Gets the service handle.
   *
   * @return a ServiceHandle
   */
  ServiceHandle getServiceHandle() {
    return serviceHandle;
  }

  
  /**
   * Opens a specified URL in a browser.
   *
   * @param url a URL string
   * @return true if the URL was successfully handled, else false
   */
  public boolean showUrlString(String url) {
    try {
      return showUrl(new URL(url));
    } catch(MalformedURLException ex){
      return false;
    }
  }

  /**
   * Opens a specified URL in a browser.
   *
   * @param url a URL
   * @return true if the URL was successfully handled, else false
   */
  public boolean showUrl(URL url) {
    // Without a Desktop every call returns false; failures to browse are logged rather than
    // thrown.
    if(desktop != null){
      try {
        desktop.browse(url.toURI());
        return true;
      } catch(Exception ex){
        logger.warning("SFlowTrend.showURL: exception showing URL "+
                         url+"+: "+ex.getLocalizedMessage());
      }
    }
    return false;
  }

  /**
   * Terminates the application, logging an error if one is given.
   *
   * @param err an error indicator, or null
   */
  public void terminate(String err) {
    if(err != null) logger.severe("SFlowTrend.terminate: terminating system: "+
                                    err);
    System.exit(0);
  }

  /**
   * Performs shutdown operations.
   */
  private void releaseResources() {

    // Both fields may still be null if shutdown happens before they were set, so each is checked
    // before use.
    if(sessionStore != null) {
      sessionStore.close();
    }

    if(collector != null){
      collector.stop();
    }
  }

  /**
   * Sets the application name for the PRO edition, if argument is true.
   *
   * @param b true if this is the PRO edition, else false
   */
  public static void setProEdition(boolean b) {
    if(b){
      appName = proProductName;
    } else {
      appName = productName;
    }
  }

  
  /**
   * Determines and creates the home directory.
   */
  private static void initialiseHomeDir() {
    // The system property wins over the stored preference; defaultHomeDir records which source was
    // used so callers can tell whether the path may be changed.
    String s = System.getProperty(homeDirProperty);
    if(s != null) {
      defaultHomeDir = false;
    } else {
      defaultHomeDir = true;
      s = Preferences.userRoot().node(optionsPrefsPath).get(homeDirectoryKey,
                                                            null);
      // First run with no stored preference: the default under user.home is built and also
      // persisted, so later runs take the preference branch and keep the same directory even if
      // user.home changes.
      if(s == null) {
        homeDir = new File(System.getProperty("user.home"),
                           "sFlowTrend");
        setHomeDir(homeDir);
      }
    }

    // The preference or property path is only wrapped here when the default was not just built
    // above, so a fresh default is never replaced by a second File object.
    if(homeDir == null) homeDir = new File(s);

    try {
      FileUtil.createDirectory(homeDir,"SFlowTrend.initialiseHomeDir");
    } catch(IOException ex){
      logger.warning("SFlowTrend.initialiseHomeDir: could not create home directory: "+
                       ex.getLocalizedMessage());
    }
  }

  /**
   * Sets the default locale and the client locale.
   */
  private static final void initialiseLocales(){
    String name = LocaleOptions.locale.getValue();
    // The option value "_defaultLocale" leaves the JVM default untouched; any other value replaces
    // it for the whole process.
    if(!defaultLocaleName.equals(name)) {
        Locale.setDefault(parseLocale(name));
    }
    name = LocaleOptions.clientLocale.getValue();
    // clientLocale stays null when the default is chosen, which getClientLocale reports to callers
    // as "use the default".
    if(!defaultLocaleName.equals(name)) {
        clientLocale = parseLocale(name);
    }
  }

  /**
   * Gets the Locale to be used for client-side (browser) content.
   *
   * @return a Locale object, or null if the default locale is to be used
   */
  public static final Locale getClientLocale(){
    return clientLocale;
  }

  /**
   * Constructs a Locale instance from a string of the form, e.g.,
   * "en_us_FOO". Any of the country or variant tags may be omitted.
   *
   * @param name the locale tag in the form <language><country><variant>,
   * with underbars (_) separating the tags
   * @return a Locale instance for the tag
   */
  private static final Locale parseLocale(String name){
      // The split is limited to 3 parts so a variant may itself contain underbars; "en_US_A_B"
      // gives language en, country US and variant A_B. Missing parts become empty strings.
      String[] els = name.split("_",3);
      String language = els[0];
      String country = (els.length > 1)?els[1]:"";
      String variant = (els.length > 2)?els[2]:"";
      return new Locale(language,country,variant);
  }

  /**
   * Configure system properties for UI behavior.
   */
  private static void configureSystemProperties(){
    System.setProperty("xr.text.aa-fontsize-threshhold","6");
    System.setProperty("apple.laf.useScreenMenuBar","true");
  }

  /**
   * Main method.
   *
   * @param args command-line arguments
   */
  public static void main(String []args) {
    loadVersionInfo();
    configureSystemProperties();

    String debugFlags = null;
    // get command-line arguments (so far, just debugging flags)
    for(int i = 0; i < args.length; i++){
      // Only "-d" options are accepted; the text after "-d" is kept, and a later "-d" replaces an
      // earlier one. Any other argument ends the program with status 0.
      if(args[i].startsWith("-d")) {
        debugFlags = args[i].substring(2);
      } else {
        System.err.println("sFlowTrend: unknown option "+args[i]);
        System.exit(0);
      }
    }
    
    // Order matters: the home directory is set before locales are read from options, and locales
    // before bundles are loaded so the bundles match the chosen default locale.
    setProEdition(false);
    initialiseHomeDir();
    initialiseLocales();
    BundleLoader.load(bundlePath);
    // The constructor resets the debug level, so command-line flags are parsed only after it runs,
    // letting them take effect on top of that level.
    instance = new SFlowTrend();

    // parse debugging flags (if any) specified on command-line
    if(debugFlags != null && !DebugFlags.parse(debugFlags)){
      System.err.println("sFlowTrend: error parsing debug flags \""+
                         debugFlags+
                         "\"");
      System.err.println("sFlowTrend: unknown debug flag");
      System.exit(0);
    }

    Collector.start("sFlowTrend");
  }

}
