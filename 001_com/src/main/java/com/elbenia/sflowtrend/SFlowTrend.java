package com.elbenia.sflowtrend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.elbenia.sflowtrend.jpow.JPoWletMessage;
import com.elbenia.sflowtrend.server.jpow.JPoWletMessageDeserializer;
import com.elbenia.sflowtrend.report.ScheduleStatus;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.FileUtil;
import com.elbenia.sflowtrend.support.LocalisedDate;
import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.ResourceLocalizer;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query2.DisplayField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.jackson.core.StreamWriteFeature;
import tools.jackson.core.Version;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

public class SFlowTrend {

    private static final String bundleName = "resources/bundles/sFlowTrend-server";
    private static final Level logLevel = Level.INFO;

    /**
     * When this system property is set, its value replaces the default home directory of
     * user.home/sFlowTrend.
     */
    private final static String homeDirProperty = "com.elbenia.sflowtrend.homedir";

    private final static String versionFilePath = "/resources/version.prp";
    private final static String versionKey = "version";
    private final static String revisionKey = "revision";
    private final static String copyrightKey = "copyright";

    private final static String proProductName = "sFlowTrend-Pro";
    private final static String productNameDefault = "sFlowTrend";

    /**
     * Sentinel value of the locale settings meaning the locale is not overridden;
     * initialiseLocales compares against it before parsing.
     */
    private final static String defaultLocaleKey = "_defaultLocale";
    public static final String prefsNodeName = "/com/elbenia/sflowtrend-pro";

    private final static Logger logger = Logger.getLogger("com.elbenia.sflowtrend");

    /**
     * Stays null until createLocalisation runs.
     */
    public static ResourceLocalizer localisation;

    /**
     * Filled by initialiseHomeDir and loadVersion; if the version resource is missing, the empty
     * and zero defaults remain.
     */
    private static File homeDir = null;
    private static String version = "";
    private static int revision = 0;
    private static String copyright = "";
    private static String productName;
    /**
     * Remains null unless a client locale is configured, so getClientLocale can return null.
     */
    private static java.util.Locale clientLocale = null;

    private static SFlowTrend instance = null;

    private LocalServer core = null;



    /**
     * The hook is registered before core is assigned; shutdown checks core for null, so an exit
     * during construction does not fail in the hook.
     */
    public SFlowTrend () {
        Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
            @Override
            public void run() {
                                SFlowTrend.this.shutdown (); }
        });

        core = new LocalServer();
    }

    /**
     * Registers both a value and a map-key deserialiser, so the type can be read as a JSON value
     * or as a Map key.
     */
    @SuppressWarnings("unchecked")
    private static <T extends MetricDimension>
                void registerValueType (SimpleModule module, Class<T> baseClass) {
        module.addDeserializer(baseClass, new MetricDimension.ValueTypeDeserializer<>(baseClass));
        module.addKeyDeserializer(baseClass, new MetricDimension.ValueKeyDeserializer<> (baseClass));
    }

    /**
     * Each call builds a new mapper; locale drives the localised serialisers, debugLabelled picks
     * how LocalisedString is written and read, and lenient tolerates unknown JSON properties.
     */
    @SuppressWarnings("unchecked")
    public static ObjectMapper createObjectMapper (Locale locale, boolean debugLabelled, boolean lenient) {
        JsonMapper.Builder builder = JsonMapper.builder ();
        builder = builder.configure (StreamWriteFeature.AUTO_CLOSE_TARGET, false);
        // With default visibility NONE, no field or getter is auto-detected, so only explicitly
        // annotated members take part in JSON.
        builder = builder.changeDefaultVisibility (vc ->
                vc.with (JsonAutoDetect.Visibility.NONE));
        // A JSON null for a primitive field yields the type's default, such as 0 or false, instead
        // of an error.
        builder = builder.disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES);

		/* encode dates as timestamps */
        builder = builder.enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS);

        if (lenient) {
            builder = builder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        }

        SimpleModule module = new SimpleModule(new Version(1, 0, 0, null,"custom", "custom"));

        // SimpleModule deserialisers are keyed by exact class, so each MetricDimension subtype
        // read directly from JSON is registered on its own.
        registerValueType (module, MetricDimension.class);
        registerValueType (module, SFlowField.class);
        registerValueType (module, ValueField.class);
        registerValueType (module, FunctionArgument.class);
        registerValueType (module, ValueExpression.class);
        registerValueType (module, AbstractTimeFunction.class);

        module.addSerializer(MetricDimension.class, new MetricDimension.LocaleValueSerializer (locale));
        module.addKeySerializer(MetricDimension.class, new MetricDimension.LocaleNameSerializer (locale));
        module.addSerializer(DisplayField.class, new DisplayField.DisplayFieldSerializer (locale));
        module.addDeserializer(LocalisedDate.class, new LocalisedDate.LocalisedDateDeserializer());
        module.addSerializer(LocalisedDate.class, new LocalisedDate.LocalisedDateSerializer (locale));
        module.addDeserializer(LocalisedMessage.class, new LocalisedMessage.MessageDeserializer ());
        module.addSerializer(LocalisedMessage.class, new LocalisedMessage.MessageSerializer (locale));

        // When debugLabelled, strings are written and read with the given locale; otherwise they
        // are resolved against ServerResource and written without a locale.
        if (debugLabelled) {
            // serialise localised strings using the given locale
            module.addDeserializer(LocalisedString.class, new LocalisedString.Deserializer<> ());
            module.addSerializer(LocalisedString.class, new LocalisedString.Serializer (locale));
        } else {
            // deserialise localised strings against the server resources
            module.addDeserializer(LocalisedString.class,
                    new LocalisedString.Deserializer<> (ServerResource.class));
            module.addSerializer(LocalisedString.class, new LocalisedString.Serializer ());
        }

        module.addDeserializer(ScheduleStatus.class, new ScheduleStatus.ScheduleStatusDeserializer ());
        module.addSerializer(ScheduleStatus.class, new ScheduleStatus.ScheduleStatusSerializer (true));

        module.addDeserializer(JPoWletMessage.class, new JPoWletMessageDeserializer ());

        builder.addModule (module);

        return builder.build ();
    }

    public static File getHomeDir () { return homeDir; }

    public static final String getVersion () { return version; }

    public static final int getRevision () { return revision; }

    public static final String getCopyright () { return copyright; }

    public static void loadVersion() {
        try (InputStream is = SFlowTrend.class.getResourceAsStream(versionFilePath)) {
            Properties versionInfo = new Properties();
            if (is == null) logger.warning ("SFlowTrend.initialiseVersionIDs: could not open version file "
                    + versionFilePath);
            else {
                versionInfo.load (is);
                version = versionInfo.getProperty (versionKey);
                // Strips a keyword-style wrapper before parsing, for example "$Revision: 1234 $"
                // becomes "1234" and then 1234.
                revision = Integer.parseInt (versionInfo.getProperty (revisionKey)
                        .replace ("$Revision:", "").replace ("$", "").trim());
                copyright = versionInfo.getProperty (copyrightKey);
            }   // if version stream I/O not null
        } catch (IOException ioe) {
            logger.warning ("SFlowTrend.initialiseVersionIDs: I/O exception: " + ioe);
        } catch (NumberFormatException nfe) {
            logger.warning ("SFlowTrend.initialiseVersionIDs: exception: " + nfe);
        }
    }

    private static void configureFontThreshold () {
        // Set as a JVM-wide system property, so any component that reads it later sees the value
        // 6.
        System.setProperty ("xr.text.aa-fontsize-threshhold", "6");
    }

    public static void initialiseHomeDir () {
        // allow the home directory to be overridden by a system property
        String homeDirPath = System.getProperty (homeDirProperty);
        if (homeDirPath == null)
            homeDir = new File (System.getProperty ("user.home"), "sFlowTrend");
        else homeDir = new File (homeDirPath);

        // A failure is only logged; homeDir keeps its path even if the directory could not be
        // created.
        try { FileUtil.ensureDirectory(homeDir, "SFlowTrend.initialiseHomeDir"); }
        catch (IOException ioe) {
            logger.warning("SFlowTrend.initialiseHomeDir: could not create home directory: " + ioe.getLocalizedMessage());
        }
    }

    /**
     * productName is null until this is called; main calls it first with false.
     */
    public static void setProduct (boolean pro) {
        if (pro) productName = proProductName;
        else productName = productNameDefault;
    }

    public static String getProductName () {
        return productName;
    }

    private static final void initialiseLocales () {
        String defaultLocaleString = Configuration2.locale.getString ();
        // Only a value other than the sentinel changes the JVM default locale, which later
        // Locale.getDefault callers then see.
        if (!defaultLocaleKey.equals (defaultLocaleString))
            Locale.setDefault (parseLocale (defaultLocaleString));

        String clientLocaleString = Configuration2.clientLocale.getString ();
        if (!defaultLocaleKey.equals (clientLocaleString))
            clientLocale = parseLocale (clientLocaleString);
    }

    private static final Locale parseLocale (String localeString) {
        // The limit of 3 keeps extra underscores in the variant: "en_GB" gives en, GB and an empty
        // variant, and "de_DE_a_b" gives variant "a_b".
        String[] tokens = localeString.split ("_", 3);
        String language = tokens[0];
        String country = tokens.length > 1 ? tokens[1] : "";
        String variant = tokens.length > 2 ? tokens[2] : "";
        return new Locale (language, country, variant);
    }

    public static void terminate (String message) {
        if (message != null)
            logger.severe (() -> "SFlowTrend.terminate: terminating system: " + message);
        // Exits with status 0 whether or not a message was given, so callers cannot tell
        // termination from a normal exit by the exit code.
        System.exit (0);
    }

    public static final java.util.Locale getClientLocale () { return clientLocale; }

    public static void createLocalisation () {
        localisation = new ResourceLocalizer (bundleName);
    }

    /**
     * Runs on the "Shutdown" hook thread when the JVM exits, including exits from System.exit in
     * main and terminate.
     */
    private void shutdown() {
        if (core != null) core.terminate ();
    }

    /**
     * The main entry point of the system.
     *
     * It accepts following options:
     * <ul>
     * <li>-d<I>flags</I>            debugger flags, see {@link Debugger#applyDebugFlags(String)}
     * </ul>
     *
     * @param args <CODE>String[]</CODE> of command line arguments
     */
    public static void main(String[] args) {
        // Order matters: home directory and version first, then the debugger and locales, so that
        // createLocalisation loads the bundle under the locale initialiseLocales may have set as
        // default.
        setProduct (false);

        loadVersion();
        configureFontThreshold ();
        initialiseHomeDir ();

        Debugger.initialise (logLevel);
        initialiseLocales ();
        createLocalisation ();

        LocalServer.setServerHost ("sFlowTrend");
        // The instance, and with it the LocalServer and shutdown hook, is created before arguments
        // are checked, so a bad option exits through the hook, which terminates the core.
        instance = new SFlowTrend ();
        String debugFlags = null;

        // Only "-d" options are accepted and a later one replaces an earlier one; for example
        // "-dabc" leaves debugFlags as "abc".
        for (int l = 0; l < args.length; l++) {
            if (args[l].startsWith("-d"))         // debug flags
                debugFlags = args[l].substring(2);
            else {
                System.err.println("sFlowTrend: unknown option " + args[l]);
                System.exit(0);
            }   // if debug or unknown
        }   // for each command line argument

        if (debugFlags != null) {
            // Flags that applyDebugFlags rejects end the process with status 0 after printing both
            // messages.
            if (!Debugger.applyDebugFlags(debugFlags)) {
                System.err.println("sFlowTrend: error parsing debug flags \"" + debugFlags + "\"");
                System.err.println("sFlowTrend: unknown debug flag");
                System.exit(0);
            }   // if error parsing debug flags
        }   // if debug flags were not null

    }   // main ()
}
