/*
 * Loads, validates, refreshes and reports a signed license key for the server. A key comes from a
 * JVM system property or a saved properties file, from the bundled free-license resource, or from
 * a license portal fetch keyed by the license number. parseLicense builds a License from the key
 * with the embedded RSA modulus and exponent, and validateLicense checks prototype, host name or
 * install ID, and dates. Success clears the license notification and restarts the expiry check,
 * while failure is kept as lastException and turned into a localized system notification by
 * handleLicenseError. Registered listeners hear both outcomes, and a timer task periodically
 * refetches the key and reapplies it when its text changes.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.notification.Notification;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.support.License;
import com.elbenia.sflowtrend.support.License.LicenseError;
import com.elbenia.sflowtrend.support.License.LicenseField;
import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * The instance monitor guards license, lastException and notificationId, and the listeners list
 * has its own monitor. A first loadLicense or setLicense is needed before background refreshes do
 * anything, because LicenseUpdateTask returns early while license is null.
 */
public class LicenseManager {
    public interface LicenseListener {
        /**
         * On success the exception is null. On failure it is non-null, and licence is whatever is
         * current, which may be null or the license that just failed.
         */
        void onLicenseChanged(License licence, InvalidLicenseException exception);
    }

    private static final String licenseProperty = "com.elbenia.sflowtrend.license";
    private static final String licenseJnlpProperty = "jnlp." + licenseProperty;   // used when controlled by JavaWebStart
    private static final String licenseIdProperty = "com.elbenia.sflowtrend.licenseID";
    private static final String installIdProperty = "jnlp.com.elbenia.sflowtrend.installID";
    private static final String installCompleteProperty = "jnlp.com.elbenia.sflowtrend.installComplete";
    /**
     * Also the property name inside the bundled free-license resource, and a license number for
     * which no portal fetch is made.
     */
    static final String freeLicenseId = "SFT-FREE";
    private static final long initialDelay = 10 * 1000;         // initial license check delay (10 seconds)

    /**
     * Preferences key under which the install ID is stored, XORed with installIdXorKey on both
     * write and read.
     */
    private static final String installIdKey = "this";
    private static final String rsaModulus = "106489663427136234452989435228119050371400755833528151642711033591623076077047349703563520020239579179918023104860091911208243888944092473101851539164319624319553197010351341376332691981058182327030964903724694899597378125670011513633621885960387575196539716870789475999362290249896914582402248247411903773843";
    private static final String rsaExponent = "65537";
    private static final int installIdXorKey = 0x1041a1b5;
    private static final String licenseFileName = "license.prp";
    private static final String freeLicenseResource = "/resources/sft-free.prp";
    /**
     * MessageFormat replaces {0} with the trimmed license number in fetchLicenseKey.
     */
    private static final String licenseUrlTemplate = "https://license-portal.example/get_license_key.html?license_number={0}";

    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.server");

    private License license;
    private InvalidLicenseException lastException;
    private LocalServer configuration;
    private LicenseExpiryCheck licenseRefresher;
    private String notificationId;
    private String licenseUrl;
    private List<LicenseListener> listeners;

    /**
     * The refresh task first runs initialDelay ms after construction, then every
     * licenseUpdatePeriod ms on the shared timer.
     */
    LicenseManager(LocalServer configuration, Timer timer) {
        lastException = null;
        notificationId = null;

        listeners = new ArrayList<LicenseListener>();
        this.configuration = configuration;

        licenseUrl = Configuration2.licenseURL.getString();
        // "_default" is a sentinel meaning the built-in template is used instead of a configured
        // one.
        if (licenseUrl.equals("_default"))
            licenseUrl = licenseUrlTemplate;

        licenseRefresher = new LicenseExpiryCheck(this, timer);
        timer.schedule(new LicenseUpdateTask(), initialDelay, Configuration2.licenseUpdatePeriod.getInt());
    }
        
    void addListener(LicenseListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order, while the
     * listeners monitor is held.
     */
    private void notifyListeners(License license, InvalidLicenseException exception) {
        synchronized (listeners) {
            for (LicenseListener listener : listeners) {
                listener.onLicenseChanged(license, exception);
            }
        }
    }

    /**
     * Standalone means no key was passed through the JNLP system property.
     */
    static final boolean isStandalone() {
        return (System.getProperty(licenseJnlpProperty) == null);
    }
        
    /** return true if done in a "evaluation" license, false if done in a fully-licensed environment 
     * @return evaluation state
     */
    final synchronized boolean isEvaluation() {
        if (license == null) {
            return false;
        }
        
        Object o = license.getField(LicenseField.evaluation);
        // Only a field equal to Boolean.TRUE counts, so a missing field or any other value gives
        // false.
        return (o != null && o.equals(Boolean.TRUE)) ? true : false;        
    }
    
    /** return the current license. This will return null if a license has not
     * been loaded.
     * @return current loaded license
     */
    
    final synchronized License getLicense() {
        return license;
    }
    
    /** Return last exception seen when processing the license. This will
     * be null if no license error has been seen since the last valid license.
     * @return last license exception
     */
    final synchronized InvalidLicenseException getLastException() {
        return lastException;
    }

    /** visit a URL, ignoring its content. This is used solely for the side
     * effect of causing a web page to be invoked.
     * @param urlString to load
     * @return true if URL can be parsed and loaded. 
     */        
    private static boolean visitUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            // Fetches and discards the content; only the request matters. Both failure paths
            // return false, and getInstallId ignores the result.
            url.getContent();
            return true;
        } catch (MalformedURLException ex) {
            log.severe("SFlowTrend.visitURL: Exception visiting URL " + urlString + ": " + ex.getLocalizedMessage());
            return false;
        } catch (IOException ex) {
            log.info("SFlowTrend.visitURL: Exception visiting URL " + urlString + ": " + ex.getLocalizedMessage());
            return false;
        }
    }    
    
    /** 
     * Compute the install ID associated with this installation of sFlowTrend-Pro.
     * @return install ID
     */
    private static int getInstallId() {
        String installIdString = System.getProperty(installIdProperty);
        String installCompleteUrl = System.getProperty(installCompleteProperty);
        
        Preferences prefs = Preferences.userRoot().node("/com/elbenia/sflowtrend-pro");
        // An absent preferences entry reads as 0, so the default ID is 0 XOR the key, not 0.
        int installId = prefs.getInt(installIdKey, 0) ^ installIdXorKey;
        
        if (installIdString != null) {
            try {
                int newId = Integer.parseInt(installIdString);
                
                // The new ID is persisted and the install-complete URL visited only when the
                // supplied ID differs from the stored one, so later starts with the same ID do
                // neither.
                if (newId != installId) {
                    installId = newId;
                    prefs.putInt(installIdKey, installId ^ installIdXorKey);
                    
                    if (installCompleteUrl != null) {
                        visitUrl(installCompleteUrl);
                    }
                }
            } catch (NumberFormatException e) {
                // On a bad number the stored ID is kept and returned.
                log.severe("LicenseManager.getInstallID: Could not parse install ID " + installIdString + ": " + e.getMessage());
            }
        }
        
        return installId;
    }
    
    /** fetch a license via URL based on a content change
     * 
     * @param props properties (license number)
     * @return true if the license file changed.
     */
    private boolean fetchLicenseKey(Properties props) throws FileNotFoundException {
        // Returns true only when a non-empty response differs from the key already in props, and
        // then props holds the new key. A missing, blank or free license number skips the network
        // entirely.
        String lnum = props.getProperty(licenseIdProperty);
        if (lnum != null)
            lnum = lnum.trim();
        
        if (lnum != null && !lnum.isEmpty() && !lnum.equals(freeLicenseId)) {
            BufferedReader reader = null;
            
            try {
                StringBuilder buffer = new StringBuilder(512);
                char[] tempBuffer = new char[512];
                int count;
                // The number is substituted for {0}; for a number such as ABC-123 the query ends
                // in license_number=ABC-123.
                URL url = new URL(MessageFormat.format(licenseUrl, lnum));
                URLConnection connection = url.openConnection();
                
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // read returns -1 at end of stream, and zero-length reads append nothing. The
                // reader uses the platform default charset.
                while ((count = reader.read(tempBuffer, 0, tempBuffer.length)) >= 0) {
                    if (count > 0)
                        buffer.append(tempBuffer, 0, count);
                }
                
                String newLicense = buffer.toString();
                if (newLicense.length() > 0) {
                    String oldLicense = props.getProperty(licenseProperty);
                    if (!newLicense.equals(oldLicense)) {
                        props.setProperty(licenseProperty, newLicense);
                        return true;
                    }
                }
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                log.warning("SFlowTrend.getLicenseKey: exception retrieving license: " + e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        return false;
    }

    /** load the license file from standardised locations.
     * @param props properties to load
     */        
    private static void loadLicenseProperties(Properties props) {
        // A key passed through the JNLP property wins and is written to license.prp, so the
        // refresh task, which reads only the file, sees it as well.
        String licenseString = System.getProperty(licenseJnlpProperty);
        if (licenseString == null) {
            loadLicenseFile(props);
        } else {
            props.setProperty(licenseProperty, licenseString);
            saveLicense(props);
        }
    }
    
    /**
     * Overwrites license.prp in the home directory with every property held, including the license
     * ID that parseLicense copies in. Failures are only logged.
     */
    private static void saveLicense(Properties props) {
        File file = new File(SFlowTrend.getHomeDir(), licenseFileName);
        
        try (FileOutputStream os = new FileOutputStream(file)) {
            props.store(os, "sFlowTrend-Pro license file");
        } catch (IOException e) {
            log.severe("LicenseManager.saveLicense: exception storing license: " + e);
        }
    }
    
    /**
     * If the file is missing or unreadable, props stays as it was, so loadLicense then fails with
     * notConfigured.
     */
    private static void loadLicenseFile(Properties props) {
        File file = new File(SFlowTrend.getHomeDir(), licenseFileName);
       
        try (FileInputStream is = new FileInputStream(file)) {
            props.load(is);
        } catch (IOException e) {
            log.warning("LicenseManager.loadLicense: exception loading license: " + e);
            return;
        } 
    }

    /** parse the license key in the properties, if present
     * 
     * @param props properties to parse
     * @throws InvalidLicenseException license error
     */        
    private static License parseLicense(Properties props) throws InvalidLicenseException {
        // License's constructor can throw InvalidLicenseException. The serial is copied into the
        // license ID property so that the saved file and later portal fetches use it as the
        // license number.
        License license = new License(props.getProperty(licenseProperty),
                                      rsaModulus,
                                      rsaExponent);        
        // store the license's serial as the license ID
        if (license.getSerial() != null) {
            props.setProperty(licenseIdProperty, license.getSerial());
        }
        
        return license;
    }
    
    /** validate the licensing requirements in the license. Throws an InvalidLicenseException if license is bad
     * 
     * @param lobj Licence to validate
     * @throws InvalidLicenseException if license is invalid
     */        
    private static void validateLicense(License lobj) throws InvalidLicenseException {
        // Checks run in the order prototype, then host name when the license carries a hostName
        // field or install ID otherwise, then dates; the first failure throws. getInstallId runs
        // in both cases, so the install ID is persisted even for host-bound licenses.
        lobj.verifyPrototype();
        
        int installId = getInstallId();
        
        if (lobj.getField(LicenseField.hostName) != null)
            lobj.verifyHostname();
        else 
            lobj.verifyInstallId(installId);   
        
        lobj.verifyDates();
    }

    /**
     * Requires license to be non-null, because it calls getSerial. Listeners get a null exception
     * to signal a valid license.
     */
    private synchronized void applyLicense() {
        lastException = null;
        clearNotification();

        licenseRefresher.restart();
        
        notifyListeners(license, null);
        Debugger.setLicenseId(license.getSerial());
        log.info("LicenseManager.licenseNowValid: loaded new license: " + license.getSerial());
    }
    
    /**
     * Reads the key from the JNLP property or the saved file, never from the portal. Errors go to
     * handleLicenseError and give false instead of propagating.
     */
    synchronized boolean loadLicense() {
        Properties props = new Properties();
        
        try {
            loadLicenseProperties(props);
            
            // A missing key is reported as notConfigured, which reaches listeners but, per
            // handleLicenseError, shows no notification.
            if (props.getProperty(licenseProperty) == null) {
                throw new InvalidLicenseException("LicenseManager.loadLicense",
                                                  LicenseError.notConfigured,
                                                  "License not configured",
                                                  props.getProperty(licenseIdProperty));
            }
            
            // license is assigned before validation, so a key that parses but fails validation
            // stays current and handleLicenseError can read its evaluation flag.
            license = parseLicense(props);
            validateLicense(license);
            
            licenseRefresher.restart();
            return true;
        } catch (InvalidLicenseException e) {
	    handleLicenseError("LicenseManager.loadLicense", e);
        }

        return false;
    }

    /**
     * The free ID takes the bundled key. Any other ID starts with the supplied string, which a
     * successful portal fetch replaces. The new license is assigned, applied and saved only after
     * it validates, so on failure the previous license stays current.
     */
    synchronized void setLicense(String licenseID, String licenseString) throws InvalidLicenseException {
        Properties props = new Properties();
        
        if (licenseID != null) {
            props.setProperty(licenseIdProperty, licenseID);
        }

        if (licenseID != null && licenseID.equals(freeLicenseId)) {
            loadFreeLicense(props);
        } else {
            if (licenseString != null) {
                props.setProperty(licenseProperty, licenseString);
            }
            
            try {
                // The boolean result is not needed, because props already holds either the fetched
                // key or the supplied string.
                fetchLicenseKey(props);
            } catch (FileNotFoundException e) {
                log.warning("SFlowTrend.getLicenseKey: exception retrieving license: " + e);
                throw new InvalidLicenseException("LicenseManager.setLicense",
                        LicenseError.invalidNumber,
                        "Invalid license number " + licenseID,
                        licenseID, licenseID);
            }
        }
        
        // Errors here are logged and rethrown to the caller rather than passed to
        // handleLicenseError, so lastException and any notification are left unchanged.
        try {
            if (props.getProperty(licenseProperty) == null || props.getProperty(licenseProperty).length() == 0) {
                throw new InvalidLicenseException("LicenseManager.setLicense",
                                                  LicenseError.couldNotLoad,
                                                  "Could not load license " + licenseID,
                                                  licenseID);
            }

            License nl = parseLicense(props);
            validateLicense(nl);
            license = nl;
            
            applyLicense();
            saveLicense(props);
                        
        } catch (InvalidLicenseException e) {
            log.severe("LicenseManager.setLicense: license exception: " + e.getLocalizedMessage() + " (" +
                       e.getMessage() + "), status = " + e.getLicenseType());
            throw e;
        }                
    }
    
    /**
     * The resource is a properties file whose SFT-FREE entry holds the key. On any failure props
     * is left without a key, which setLicense then reports as couldNotLoad.
     */
    private void loadFreeLicense(Properties props) {
        try (InputStream is = getClass().getResourceAsStream(freeLicenseResource)) {
            Properties tempProps = new Properties();
            
            if (is == null) {
                log.warning("LicenseManager.loadFreeLicense: could not open free license file " + freeLicenseResource);
            } else {
                tempProps.load(is);

                String license = tempProps.getProperty(freeLicenseId);
                if (license != null) {
                    props.setProperty(licenseProperty, license);
                } else {
                    log.warning("LicenseManager.loadFreeLicense: could not load free license");
                }
            }
        } catch (IOException e) {
            log.warning("LicenseManager.loadFreeLicense: I/O exception: " + e);
        }
    }
    
    /**
     * A license with no serial is treated as free.
     */
    static boolean isFreeLicense(License license) {
        String licenseId = license.getSerial();
        return (licenseId == null || licenseId.equals(freeLicenseId));
    }
    
    /**
     * Writes lastException without taking the monitor itself; the callers shown already hold it.
     * Listeners are told before the error type is examined.
     */
    void handleLicenseError(String where, InvalidLicenseException e) {
        log.severe(where + ": license exception: " + e.getLocalizedMessage() + " (" +
                   e.getProduct() + "), status = " + e.getLicenseType());
        lastException = e;
	
        notifyListeners(license, e);

        if (e.getLicenseType() == LicenseError.notConfigured)
            return;

        boolean evaluation = isEvaluation();
        
        // An expired license reuses the exception's own message as the heading and points to
        // buying for evaluation licenses, or to renewal otherwise.
        if (e.getLicenseType() == LicenseError.expired) {
            if (evaluation) {
                showNotification(e.getFeature(), e.getMessageHolder(), null,
                                 ServerResource.licenseBuyInstruction, ServerResource.licenseBuyURL);
            } else {
                showNotification(e.getFeature(), e.getMessageHolder(), null,
                                 ServerResource.licenseRenewInstruction, ServerResource.licenseRenewURL);
            }
        } else {
            LocalisedString subject;
		
            if (evaluation) {
                subject = new LocalisedString(ServerResource.licenseEvalError);
            } else {
                subject = new LocalisedString(ServerResource.licenseError);
            }
		
            // A host-name mismatch on a loaded license with a known feature links to requesting a
            // new key; every other error links to the license list.
            if (e.getLicenseType() == LicenseError.hostname &&
                license != null &&
                e.getFeature() != null) {
                showNotification(e.getFeature(), subject, e,
                                 ServerResource.licenseRequestNewKeyInstruction,
                                 ServerResource.licenseRequestNewKeyURL);
            } else {
                showNotification(e.getFeature(), subject, e,
                                 ServerResource.licenseMyLicensesInstruction,
                                 ServerResource.licenseMyLicensesURL);
            }
        }
    }
    
    /**
     * The content is an optional subject, the optional exception message, an instruction with the
     * product name and link, and the license ID line. With subject and exception present the
     * format is "<h3>{0}</h3>" followed by "<p>{1}</p>", "<p>{2}</p>" and "<p>{3}</p>" lines. Each
     * call replaces notificationId with the new notification's ID.
     */
    synchronized void showNotification(String featureId, LocalisedString subject,
                                       InvalidLicenseException e,
                                       ServerResource instructionResource,
                                       ServerResource urlResource) {
        Object featureLabel = featureId;
        LocalisedString instruction;

        // Without a feature ID, an unknown-license label and the generic license-list link are
        // used, and urlResource is ignored.
        if (featureId == null) {
            featureLabel = new LocalisedString(ServerResource.licenseUnknown);
            instruction = new LocalisedString(ServerResource.licenseMyLicensesURL);
        } else {
            instruction = new LocalisedString(urlResource,
                                              featureId);
        }

        List<LocalisedString> content = new ArrayList<LocalisedString>();
        StringBuilder formatString = new StringBuilder();

        if (subject != null)
            content.add(subject);
        if (e != null)
            content.add(e.getMessageHolder());
        content.add(new LocalisedString(instructionResource,
                                        SFlowTrend.getProductName(),
                                        instruction));
        content.add(new LocalisedString(ServerResource.licenseId, featureLabel));
        
        for (int i = 0; i < content.size(); i++) {
            if (i == 0 && subject != null) {
                formatString.append("<h3>{").append(i).append("}</h3>\n");
            } else {
                formatString.append("<p>{").append(i).append("}</p>\n");
            }
        }

        LocalisedMessage message = new LocalisedMessage(formatString.toString(),
                                                        content.toArray());

        Notification notification = new Notification(new LocalisedString(ServerResource.licenseNotificationTitle),
                                                       configuration.loadSystemMessage("system"),
                                                       ClientNotification.Type.system,
                                                       new Date(),
                                                       1,
                                                       true,
                                                       null,
                                                       message);
        // The previous ID, null the first time, is passed along with the new notification.
        // clearNotification later passes the same ID with null to remove it.
        configuration.putSystemMessage(notificationId, notification);
        notificationId = notification.getId();
    }
    
    synchronized void clearNotification() {
        if (notificationId != null) {
            configuration.putSystemMessage(notificationId, null);
            
            notificationId = null;
        }
    }
        
    /**
     * Runs on the timer thread. It fetches a fresh key only for a non-free license number taken
     * from the saved file, or else from the current license's serial.
     */
    private class LicenseUpdateTask extends TimerTask {
        public void run() {
            // if a license isn't loaded right now - no point retrieving
            // one in the background
            if (license == null)
                return;
            
            synchronized (LicenseManager.this) {
                Properties props = new Properties();

                // Reads only the saved file, not the JNLP property, and loadLicenseProperties
                // keeps that file in step.
                loadLicenseFile(props);

                String licenseId = props.getProperty(licenseIdProperty);
                if (licenseId == null) {
                    licenseId = license.getSerial();
                    if (licenseId != null)
                        props.setProperty(licenseIdProperty, licenseId);
                }

                if (licenseId == null || licenseId.equals(freeLicenseId))
                    return;

                try {
                    // Stops when the portal has nothing new; on any change the code below runs.
                    if (!fetchLicenseKey(props)) {
                        // nothing new; ignore
                        return;
                    }

                    try {
                        // A parse failure keeps the old license. A key that parses replaces
                        // license before validation, so an invalid new key becomes current while
                        // the error is reported.
                        license = parseLicense(props);
                    } catch (InvalidLicenseException e) {
                        log.severe("LicenseManager.LicenseUpdateTask.run: could not parse license: " +
                                e.getLocalizedMessage() + " (" + e.getMessage() + ")");
                        return;
                    }            

                    try {
                        // Saved before validation, so a changed key persists even when it then
                        // fails validation.
                        saveLicense(props);
                        validateLicense(license);
                        applyLicense();
                    } catch (InvalidLicenseException e) {
                        handleLicenseError("LicenseManager.LicenseUpdateTask.run", e);
                    }
                } catch (IOException e) {
                    // ignore; what can you do?
                }
            }
        }
    }
}
