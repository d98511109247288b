package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.notification.Notification;
import com.elbenia.sflowtrend.core.FormattedMessage;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.support.License;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.ui.SFlowTrend;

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
 * Manages the software licence.
 *
 */
        
public class LicenseManager {
    
    private static final String LICENSE_PROPERTY = "com.elbenia.sflowtrend.license";
    private static final String JNLP_LICENSE_PROPERTY = "jnlp." + LICENSE_PROPERTY;

    private static final String LICENSE_ID_PROPERTY = "com.elbenia.sflowtrend.licenseID";
    
    private static final String JNLP_INSTALL_ID_PROPERTY = "jnlp.com.elbenia.sflowtrend.installID";
    private static final String JNLP_INSTALL_COMPLETE_PROPERTY = "jnlp.com.elbenia.sflowtrend.installComplete";

    
    final static String FREE_LICENSE_ID = "SFT-FREE";
    private static final long initialDelay = 10000;
    
    // the preferences key where the install ID is saved
    private final static String PREFERENCES_KEY = "this";
    
    /** the full production modulus */
    final private static String rsaModulus = "106489663427136234452989435228119050371400755833528151642711033591623076077047349703563520020239579179918023104860091911208243888944092473101851539164319624319553197010351341376332691981058182327030964903724694899597378125670011513633621885960387575196539716870789475999362290249896914582402248247411903773843";
    /** the production exponent */
    final private static String rsaExponent = "65537";
    
    // mask applied to the install ID stored in the preferences
    private static final int installIdMask = 0x1041A1B5;
    
    private static final String LICENSE_FILE_NAME = "license.prp";
    private static final String FREE_LICENSE_RESOURCE = "/resources/sft-free.prp";
    
    private static final String LICENSE_URL_TEMPLATE =
        "https://license-server.example/get_license_key.html?license_number={0}";
        
    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.server");
    
    private License license;
    
    private InvalidLicenseException
                            lastError = null;
    
    private LocalServer     config;
    
    private LicenseExpiryCheck updater;
    
    private String notificationHandle = null;
    
    /** the URL for retrieving a new license */
    private String licenseUrl;
    
    private List<LicenseListener> listeners = new ArrayList<>();
    
    /**
     * Interface for entities listening for license changes
     */
    public interface LicenseListener {
        void licenseChanged(License newLicense, InvalidLicenseException error);
    }
    
    LicenseManager(LocalServer configuration, Timer timer) {
        
        this.config = configuration;

        licenseUrl = Configuration2.licenseURL.g();
        // The value "_default" selects the built-in template. Any other value is used as a
        // MessageFormat pattern.
        if (licenseUrl.equals("_default")) {
            licenseUrl = LICENSE_URL_TEMPLATE;
        }
        
        updater = new LicenseExpiryCheck(this, timer);
        // add the task for periodically updating the license
        timer.schedule(new LicenseUpdateTask(), initialDelay, Configuration2.licenseUpdatePeriod.j());
    }
    
    void addListener(LicenseListener l) { synchronized(listeners) { listeners.add(l); } }
    
    /**
     * Listeners are called while holding the list lock, and usually the manager's lock as well, so
     * a listener must not wait on another thread that needs either lock.
     */
    private void notifyListeners(License newLicense, InvalidLicenseException lex) {
        synchronized(listeners) {
            for (LicenseListener l : listeners) {
                l.licenseChanged(newLicense, lex);
            }
        }
    }
    
    /** test if running in standalone application mode (vs JNLP) */
    static final boolean isStandalone() { return System.getProperty(JNLP_LICENSE_PROPERTY) == null; }
    
    /**
     * @return true if the current license is an evaluation license
     */
    final synchronized boolean isEvaluation() {
        
        boolean isEvaluation = false;
        if (license != null) {
            
            Object eval = license.get(License.LicenseField.evaluation);
            if (eval != null && eval.equals(Boolean.TRUE)) {
                isEvaluation = true;
            }
        }
        return isEvaluation;
    }
    
    /**
     * @return the current license
     */
    final synchronized License getLicense() { return license; }
    
    /**
     * @return the most recent license error
     */
    final synchronized InvalidLicenseException getLastError() { return lastError; }
    
    /**
     * access a URL, ignoring its content.
     * @param url to access
     * @return true if the URL could be read
     */
    private static boolean visitUrl(String url) {
        boolean success = true;
        try {
            URL visitUrl = new URL(url);
            // nb this can block waiting for the response
            visitUrl.getContent();

        } catch (MalformedURLException mex) {
            log.severe("SFlowTrend.visitURL: Exception visiting URL "+ url + ": " + mex.getLocalizedMessage());
            success = false;

        } catch (IOException ioex) {
            log.info("SFlowTrend.visitURL: Exception visiting URL "+ url + ": " + ioex.getLocalizedMessage());
            success = false;
        }
        
        return success;
    }
    
    private static int getInstallId() {
        
        String newIdString = System.getProperty(JNLP_INSTALL_ID_PROPERTY);
        String installCompleteUrl = System.getProperty(JNLP_INSTALL_COMPLETE_PROPERTY);
        
        int installId;
        
        Preferences prefs = Preferences.userRoot().node(SFlowTrend.PREFS_ROOT);
        
        // the install ID is stored masked
        installId = prefs.getInt(PREFERENCES_KEY, 0) ^ installIdMask;
        
        if (newIdString != null) {
            try {
                int newId = Integer.parseInt(newIdString);
                // The preference is written, and the completion URL visited, only when the
                // launch-supplied ID differs from the stored one. Repeated launches with the same
                // ID therefore report completion only once.
                if (newId != installId) {
                    prefs.putInt(PREFERENCES_KEY, newId ^ installIdMask);
                    installId = newId;
                    
                    if (installCompleteUrl != null) {
                        // report that the new install ID has been taken over
                        visitUrl(installCompleteUrl);
                    }
                }
                
            } catch (NumberFormatException ex) {
                // If the supplied ID does not parse, the previously stored ID is still returned.
                log.severe("LicenseManager.getInstallID: " +
                           "Could not parse install ID " + newIdString + ": " + ex.getMessage());
            }
        }
        
        return installId;
    }
    
    /**
     * Request a license key from the license service and put it into the properties
     * @param props the license properties, holding the license ID
     * @return true if a new license was retrieved
     */
    private boolean downloadLicenseKey(Properties props) throws FileNotFoundException {
        
        String serialNumber = props.getProperty(LICENSE_ID_PROPERTY);
        if (serialNumber != null) serialNumber = serialNumber.trim();
        
        if (serialNumber == null || serialNumber.isEmpty()) {
            
            // there's no serial number, so nothing to do
            return false;
            
        } else if (serialNumber.equals(FREE_LICENSE_ID)) {
            
            // don't download anything for the free license
            return false;
        }
        
        BufferedReader in = null;
        try {
            
            StringBuilder sb = new StringBuilder(512);
            // The serial number replaces placeholder {0} in the template. A configured URL must
            // use MessageFormat syntax, so literal quotes or braces in it need escaping.
            URL u = new URL(MessageFormat.format(licenseUrl, serialNumber));
            URLConnection conn = u.openConnection();
            
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            char cbuf[] = new char[512];
            int count;
            do {
                count = in.read(cbuf, 0, cbuf.length);
                if (count > 0) {
                    sb.append(cbuf, 0, count);
                }
            } while (count >= 0);

            String licenseString = sb.toString();
            // An empty response, or one identical to the key already held, counts as no change.
            // The caller then skips re-parsing and re-validating.
            if (licenseString.length() > 0 &&
                ! licenseString.equals(props.getProperty(LICENSE_PROPERTY))) {
                
                props.setProperty(LICENSE_PROPERTY, licenseString);
                return true;
            }

        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException and is rethrown before the
            // general catch below. Callers use it to tell an unknown license number apart from a
            // transient network failure, which only returns false.
            throw ex;
            
        } catch (IOException ioex) {
            log.warning("SFlowTrend.getLicenseKey: exception retrieving license: " + ioex);
            
        } finally {
            if (in != null) try { in.close(); } catch (IOException ex) { /* ignored */ }
        }

        return false;
    }
    
    private static void loadLicenseProperties(Properties props) {
        
        // A license supplied through the launch property overrides the file and is written back to
        // it, so a later standalone start finds the same license.
        String licenseString = System.getProperty(JNLP_LICENSE_PROPERTY);
        
        if (licenseString == null) {
            // read it from the file
            readLicenseFile(props);
            
        } else {
            props.setProperty(LICENSE_PROPERTY, licenseString);
            
            // write it out to the license file
            writeLicenseFile(props);
        }
    }
    
    private static void writeLicenseFile(Properties props) {
        
        File licenseFile = new File(SFlowTrend.getHomeDir(), LICENSE_FILE_NAME);
        try {
            try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
                props.store(fos, "sFlowTrend-Pro license file");
            }
            
        } catch (IOException ioex) {
            log.severe("LicenseManager.saveLicense: exception storing license: " + ioex);
        }
    }
    
    /**
     * Read the license from the license file. If a license could not be loaded,
     * the Properties will not have a value for LICENSE_PROPERTY
     */
    private static void readLicenseFile(Properties props) {
        
        File licenseFile = new File(SFlowTrend.getHomeDir(), LICENSE_FILE_NAME);
        try {
            try (FileInputStream fis = new FileInputStream(licenseFile)) {
                props.load(fis);
            } 
        } catch (IOException ioex) {
            log.warning("LicenseManager.loadLicense: exception loading license: " + ioex);
        }
    }
    
    private static License parseLicense(Properties props) throws InvalidLicenseException {
        
        License l = new License(
                    props.getProperty(LICENSE_PROPERTY),
                    rsaModulus, rsaExponent);

        String serial = l.getSerial();
        // The serial number from the parsed key is written back to the properties, so the saved
        // file records the ID that matches its key.
        if (serial != null) props.setProperty(LICENSE_ID_PROPERTY, serial);
        
        return l;
    }
    
    private static void validateLicense(License l) throws InvalidLicenseException {
        
        // this will throw an exception if there's something wrong
        l.verifyPrototype();
        
        // The install ID is read, and possibly updated from the launch property, even when the
        // host name check is used instead.
        int installId = getInstallId();
        
        // A license carrying a host name is bound to that host. Otherwise it is bound to the
        // install ID. Dates are checked last, after the binding checks.
        if (l.get(License.LicenseField.hostName) != null) {
            l.verifyHostname();
        } else {
            l.verifyInstallID(installId);
        }
        
        l.verifyDates();

    }
    
    /**
     * Called when a new valid license is available
     */
    private synchronized void licenseNowValid() {
        
        lastError = null;
        clearNotification();

        updater.restart();

        notifyListeners(license, null);
        Debugger.setLicenseId(license.getSerial());
        log.info("LicenseManager.licenseNowValid: loaded new license: " + license.getSerial());

    }
    
    /**
     * Load, parse and verify the license
     * @return false if there was a problem, true otherwise. If there was a problem,
     * get the error with getLastError().
     */
    synchronized boolean loadLicense() {
        
        boolean ok = false;
        Properties props = new Properties();
        try {

            loadLicenseProperties(props);
            
            // A missing key is reported as notConfigured. In reportError, this status is logged
            // and passed to listeners but shows no notification.
            if (props.getProperty(LICENSE_PROPERTY) == null) {
                
                throw new InvalidLicenseException("LicenseManager.loadLicense",
                            License.LicenseError.notConfigured, "License not configured",
                            props.getProperty(LICENSE_ID_PROPERTY));
            }

            // The field is assigned before validation. If validation fails, getLicense() returns
            // the rejected license, which reportError then uses for the evaluation check.
            license = parseLicense(props);
            validateLicense(license);
            
            ok = true;
            
            updater.restart();
            
        } catch (InvalidLicenseException lex) {
            reportError("LicenseManager.loadLicense", lex);
        }
        
        return ok;
    }
    
    /**
     * Set up a new license. This will throw an exception if the license is invalid
     * or cannot be loaded.
     *
     * @param licenseID a string defining the license. This may be "SFT-FREE".
     * @param licenseKey the license key. This may be null, in which case an attempt
     * will be made to download a key for the specified license ID.
     */
    synchronized void setLicense(String licenseID, String licenseKey) throws InvalidLicenseException {
        Properties props = new Properties();
        
        if (licenseID != null) {
            props.setProperty(LICENSE_ID_PROPERTY, licenseID);
        }
        
        if (licenseID != null && licenseID.equals(FREE_LICENSE_ID)) {
            
            loadFreeLicense(props);
            
        } else {
            
            // A supplied key is kept even if a download follows. The download replaces it only
            // when a different, non-empty key comes back.
            if (licenseKey != null) props.setProperty(LICENSE_PROPERTY, licenseKey);
            
            try {
                // The returned flag is ignored here. A key supplied by the caller, or a downloaded
                // one, is checked just below.
                downloadLicenseKey(props);
                
            } catch (FileNotFoundException ex) {
                log.warning("SFlowTrend.getLicenseKey: exception retrieving license: " + ex);
                
                throw new InvalidLicenseException("LicenseManager.setLicense",
                                License.LicenseError.invalidNumber, "Invalid license number " + licenseID,
                                licenseID, licenseID);
            }
        }
        
        try {
            
            if (props.getProperty(LICENSE_PROPERTY) == null ||
                props.getProperty(LICENSE_PROPERTY).length() == 0) {
                
                throw new InvalidLicenseException("LicenseManager.setLicense",
                            License.LicenseError.couldNotLoad, "Could not load license " + licenseID,
                            licenseID);
            }

            // parse and verify the new license
            License newLicense = parseLicense(props);
            validateLicense(newLicense);
            
            // license was valid
            license = newLicense;
            licenseNowValid();

            // save the license props
            writeLicenseFile(props);
            
        } catch (InvalidLicenseException ex) {
            log.severe("LicenseManager.setLicense: license exception: " +
                        ex.getLocalizedMessage() + " (" + ex.getMessage() + "), status = " + ex.getStatus());
            throw ex;
        }
    }

    private void loadFreeLicense(Properties props) {
        try (InputStream is = getClass().getResourceAsStream(FREE_LICENSE_RESOURCE)) {

            Properties freeProps = new Properties();
            if (is == null) {
                log.warning("LicenseManager.loadFreeLicense: could not open free license file " + FREE_LICENSE_RESOURCE);

            } else {
                freeProps.load(is);
                // Inside the free license resource, the key is stored under the free license ID.
                String freeLicense = freeProps.getProperty(FREE_LICENSE_ID);
                if (freeLicense != null) {
                    props.setProperty(LICENSE_PROPERTY, freeLicense);
                } else {
                    log.warning("LicenseManager.loadFreeLicense: could not load free license");
                }
            }

        } catch (IOException ioex) {
            log.warning("LicenseManager.loadFreeLicense: I/O exception: " + ioex);
        }
    }
    
    static boolean isFreeLicense(License license) {
        String value = license.getSerial();
        // A license without a serial number is treated as free.
        return value == null || value.equals(FREE_LICENSE_ID);
    }

    void reportError(String source, InvalidLicenseException lex) {
        
        log.severe(source + ": license exception: " +
                            lex.getLocalizedMessage() + " (" + lex.getValue() + "), status = " + lex.getStatus());
        
        lastError = lex;
        notifyListeners(license, lex);
        
        // Each shown notification replaces the previous one through notificationHandle.
        if (lex.getStatus() != License.LicenseError.notConfigured) {
            
            boolean isEvaluation = isEvaluation();
            if (lex.getStatus() == License.LicenseError.expired) {

                if (isEvaluation) {

                    showNotification(lex.getField(), lex.getDescription(),
                            null,
                            ServerResource.licenseBuyInstruction, ServerResource.licenseBuyURL);

                } else {

                    showNotification(lex.getField(), lex.getDescription(),
                            null,
                            ServerResource.licenseRenewInstruction, ServerResource.licenseRenewURL);
                }
            } else {

                LocalisedString errorMsg;
                if (isEvaluation) {
                    errorMsg = new LocalisedString(ServerResource.licenseEvalError);
                } else {
                    errorMsg = new LocalisedString(ServerResource.licenseError);
                }

                // The new key instructions are shown only for a host name mismatch on a loaded
                // license with a known field value. Every other error points to the license list
                // page.
                if (lex.getStatus() == License.LicenseError.hostname &&
                    license != null &&
                    lex.getField() != null) {

                    showNotification(lex.getField(), errorMsg, lex,
                            ServerResource.licenseRequestNewKeyInstruction, ServerResource.licenseRequestNewKeyURL);

                } else {

                    showNotification(lex.getField(), errorMsg, lex,
                            ServerResource.licenseMyLicensesInstruction, ServerResource.licenseMyLicensesURL);

                }

            }
        }
    }
    
    /**
     * Show a system notification indicating that there was a problem with the license
     * @param licenseId the offending license
     * @param msg1 the headline message, may be null
     * @param error the problem, may be null
     * @param linkMsgTemplate the instruction text
     * @param urlTemplate the URL for the instruction
     */
    synchronized void showNotification(
            String licenseId,
            LocalisedString msg1,
            InvalidLicenseException error,
            ServerResource linkMsgTemplate,
            ServerResource urlTemplate) {
        
        Object idStr = licenseId;
        LocalisedString urlStr;

        // When the license ID is unknown, the link falls back to the license list page and ignores
        // urlTemplate.
        if (idStr == null) {
            idStr = new LocalisedString(ServerResource.licenseUnknown);
            urlStr = new LocalisedString(ServerResource.licenseMyLicensesURL);

        } else {

            urlStr = new LocalisedString(urlTemplate, licenseId);
        }
        
        List<LocalisedString> args = new ArrayList<>();
        StringBuilder contentSB = new StringBuilder();
        
        if (msg1 != null) {
            args.add(msg1);
        }
        
        if (error != null) {
            args.add(error.getDescription());
        }

        LocalisedString msg2 = new LocalisedString(linkMsgTemplate, SFlowTrend.getProductName(), urlStr);
        args.add(msg2);
        
        LocalisedString msg3 = new LocalisedString(ServerResource.licenseId, idStr);
        args.add(msg3);
        
        // every bit of text goes into its own line
        for (int i=0; i<args.size(); i++) {
            // Only the headline, if present, becomes an h3 element. Each other argument becomes a
            // paragraph, numbered to match its index in args.
            if (i == 0 && msg1 != null) {
                contentSB.append("<h3>{").append(i).append("}</h3>\n");
            } else {
                contentSB.append("<p>{").append(i).append("}</p>\n");
            }
        }
        
        FormattedMessage formattedContent = new FormattedMessage(contentSB.toString(), args.toArray());
        Notification notification = new Notification(
                new LocalisedString(ServerResource.licenseNotificationTitle),
                config.getChannelId("system"),
                ClientNotification.NotificationType.system, new Date(), 1,
                true, null, formattedContent);

        // The previous handle is passed so the new notification replaces the old one rather than
        // adding a second. Posting null in clearNotification removes it.
        config.postEvent(notificationHandle, notification);

        notificationHandle = notification.getId();

    }
    
    synchronized void clearNotification() {
        
        // if there is already a notification, it means there was an error
        if (notificationHandle != null) {
            // clear the notification
            config.postEvent(notificationHandle, null);
            notificationHandle = null;
        }
    }
    
    /**
     * Task to check the license file (and get a new one if necessary)
     */
    private class LicenseUpdateTask extends TimerTask {
        
        @Override
        public void run() {
            // This check is outside the lock. Updates are attempted only after some license has
            // been set, even an invalid one.
            if (license != null) {
                
                synchronized(LicenseManager.this) {
                    
                    Properties props = new Properties();

                    // use the license ID from the file, in case the user entered a different license
                    readLicenseFile(props);
                    
                    String serialNumber = props.getProperty(LICENSE_ID_PROPERTY);
                    
                    if (serialNumber == null) {
                        // no serial number was saved in the file
                        serialNumber = license.getSerial();
                        if (serialNumber != null) {
                            props.setProperty(LICENSE_ID_PROPERTY, serialNumber);
                        }
                    }

                    if (serialNumber != null && !serialNumber.equals(FREE_LICENSE_ID)) {
                    
                        try {
                            if (downloadLicenseKey(props)) {
                                // this downloaded a new key
                                try {

                                    // parse the new license
                                    license = parseLicense(props);

                                    try {
                                        // save it
                                        writeLicenseFile(props);
                                        // verify it
                                        validateLicense(license);
                                        // ok, we have ourselves a new license
                                        licenseNowValid();

                                    } catch (InvalidLicenseException lex) {
                                        reportError("LicenseManager.LicenseUpdateTask.run", lex);
                                    }

                                } catch (InvalidLicenseException lex) {
                                    // Parse failures are only logged. No notification is shown and
                                    // listeners are not told, although the license field keeps its
                                    // previous value.
                                    log.severe("LicenseManager.LicenseUpdateTask.run: could not parse license: " +
                                                 lex.getLocalizedMessage() + " (" + lex.getMessage() + ')');
                                }
                            }
                            
                        } catch (IOException ioex) {
                            // ignore IOExceptions, since it could be temporary
                        }
                    }
                    
                }
            }
        }
    }
    
}
