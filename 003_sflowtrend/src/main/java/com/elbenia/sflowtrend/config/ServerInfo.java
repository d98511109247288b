/*
 * Gathers server identity, network settings, limits, preference values, times and licence details
 * into one object that Jackson converts to and from JSON. Code creating it calls the public
 * constructor with the licence values spread out; that constructor wraps them in a LicenseInfo and
 * passes everything to the private creator, which Jackson also uses when reading, with the licence
 * as a nested object. Both ISO time strings are computed in the constructors from their Date
 * values rather than passed in. toString needs serverState and license to be non-null.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.query.MinuteDate;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Snapshot of server state and configuration sent to API clients as JSON; the key constants name
 * each JSON field, and the same constant is used on the field and on the creator parameter so that
 * serialization and deserialization agree.
 */
// The server also sends serverRealTime and currentTick, which this client does not use.
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInfo {
    
    private static final String PRODUCT_NAME_KEY = "productName";
    private static final String SERVER_STATE_KEY = "serverState";
    private static final String HOSTNAME_KEY = "hostname";
    private static final String IP_ADDRESSES_KEY = "ipAddresses";
    private static final String SFLOW_PORT_KEY = "sFlowPort";
    private static final String NAT_RECEIVER_ADDRESS_KEY = "natReceiverAddress";
    private static final String MAX_AGENTS_KEY = "maxAgents";
    private static final String DATABASE_DURATION_KEY = "databaseDuration";
    private static final String REPORT_EXCEPTIONS_KEY = "reportExceptions";
    private static final String HOME_DIR_KEY = "homeDir";
    private static final String MARGINAL_THRESHOLD_KEY = "marginalThreshold";
    private static final String CRITICAL_THRESHOLD_KEY = "criticalThreshold";
    private static final String SERVER_TIME_KEY = "serverTime";
    private static final String SERVER_ISO_TIME_KEY = "serverISOTime";
    private static final String LAST_SERVER_UPDATE_KEY = "lastServerUpdate";
    private static final String LICENSE_KEY = "license";
    private static final String VALID_PROXY_TYPES_KEY = "validProxyTypes";
    
    @JsonProperty(PRODUCT_NAME_KEY)
    private String productName;
    @JsonProperty(SERVER_STATE_KEY)
    private LocalServer.ServerState serverState;
    @JsonProperty(HOSTNAME_KEY)
    private String hostname;
    @JsonProperty(IP_ADDRESSES_KEY)
    private List<InetAddress> ipAddresses;
    @JsonProperty(SFLOW_PORT_KEY)
    private int sFlowPort;
    @JsonProperty(NAT_RECEIVER_ADDRESS_KEY)
    private String natReceiverAddress;
    @JsonProperty(MAX_AGENTS_KEY)
    private int maxAgents;
    @JsonProperty(DATABASE_DURATION_KEY)
    private int databaseDuration;
    /**
     * Package-private rather than private, unlike the other fields, so code in this package can
     * read it without isReportExceptions.
     */
    @JsonProperty(REPORT_EXCEPTIONS_KEY)
    boolean reportExceptions;
    @JsonProperty(HOME_DIR_KEY)
    private String homeDir;
    @JsonProperty(MARGINAL_THRESHOLD_KEY)
    private int marginalThreshold;
    @JsonProperty(CRITICAL_THRESHOLD_KEY)
    private int criticalThreshold;
    @JsonProperty(SERVER_TIME_KEY)
    private Date serverTime;
    /**
     * No creator parameter feeds this; the constructor fills it from serverTime, so it cannot be
     * supplied apart from that Date.
     */
    @JsonProperty(SERVER_ISO_TIME_KEY)
    private String serverISOTime;
    @JsonProperty(LAST_SERVER_UPDATE_KEY)
    private Date lastServerUpdate;
    @JsonProperty(LICENSE_KEY)
    private LicenseInfo license;
    @JsonProperty(VALID_PROXY_TYPES_KEY)
    private Set<ProxySettings.ProxyType> validProxyTypes;
    
    /**
     * The seven licence arguments, licenseId through licenseError, go into a new LicenseInfo in
     * the same order, and the rest pass through unchanged. A new field means changing this
     * signature, the creator and this delegation together.
     */
    public ServerInfo(String productName, LocalServer.ServerState serverState, String hostname, List<InetAddress> ipAddresses,
            int sFlowPort, String natReceiverAddress, int maxAgents, int databaseDuration, boolean reportExceptions,
            String homeDir, int marginalThreshold, int criticalThreshold, Date serverTime, Date lastServerUpdate,
            String licenseId, String freeLicenseId, String resellerId, boolean licenseConfigurable,
            boolean licenseConfigured, Date licenseExpiry, LocalisedString licenseError, Set<ProxySettings.ProxyType> validProxyTypes) {
        this(productName, serverState, hostname, ipAddresses, sFlowPort, natReceiverAddress, maxAgents,
                databaseDuration, reportExceptions, homeDir, marginalThreshold, criticalThreshold, serverTime,
                lastServerUpdate, new LicenseInfo(licenseId, freeLicenseId, resellerId, licenseConfigurable,
                        licenseConfigured, licenseExpiry, licenseError), validProxyTypes);
    }

    @JsonCreator
    private ServerInfo(
            @JsonProperty(PRODUCT_NAME_KEY) String productName,
            @JsonProperty(SERVER_STATE_KEY) LocalServer.ServerState serverState,
            @JsonProperty(HOSTNAME_KEY) String hostname,
            @JsonProperty(IP_ADDRESSES_KEY) List<InetAddress> ipAddresses,
            @JsonProperty(SFLOW_PORT_KEY) int sFlowPort,
            @JsonProperty(NAT_RECEIVER_ADDRESS_KEY) String natReceiverAddress,
            @JsonProperty(MAX_AGENTS_KEY) int maxAgents,
            @JsonProperty(DATABASE_DURATION_KEY) int databaseDuration,
            @JsonProperty(REPORT_EXCEPTIONS_KEY) boolean reportExceptions,
            @JsonProperty(HOME_DIR_KEY) String homeDir,
            @JsonProperty(MARGINAL_THRESHOLD_KEY) int marginalThreshold,
            @JsonProperty(CRITICAL_THRESHOLD_KEY) int criticalThreshold,
            @JsonProperty(SERVER_TIME_KEY) Date serverTime,
            @JsonProperty(LAST_SERVER_UPDATE_KEY) Date lastServerUpdate,
            @JsonProperty(LICENSE_KEY) LicenseInfo license,
            @JsonProperty(VALID_PROXY_TYPES_KEY) Set<ProxySettings.ProxyType> validProxyTypes) {
        this.productName = productName;
        this.serverState = serverState;
        this.hostname = hostname;
        this.ipAddresses = ipAddresses;
        this.sFlowPort = sFlowPort;
        this.natReceiverAddress = natReceiverAddress;
        this.maxAgents = maxAgents;
        this.databaseDuration = databaseDuration;
        this.reportExceptions = reportExceptions;
        this.homeDir = homeDir;
        this.marginalThreshold = marginalThreshold;
        this.criticalThreshold = criticalThreshold;
        this.serverTime = serverTime;
        // Computed from serverTime here, so the two time fields agree at construction.
        this.serverISOTime = LocalServer.formatDate(serverTime);
        this.lastServerUpdate = lastServerUpdate;
        this.license = license;
        this.validProxyTypes = validProxyTypes;
    }

    public final String getProductName() {
        return productName;
    }

    /**
     * The list is stored and returned as given, with no copy, so changes made through it show in
     * this object; validProxyTypes is handled the same way.
     */
    public final List<InetAddress> getIpAddresses() {
        return ipAddresses;
    }

    public final String getNatReceiverAddress() {
        return natReceiverAddress;
    }

    public final LocalServer.ServerState getServerState() {
        return serverState;
    }

    public final String getHostname() {
        return hostname;
    }

    public final int getMaxAgents() {
        return maxAgents;
    }
    /**
     * @return the sFlow port.
     */
    public int getSFlowPort() {
        return sFlowPort;
    }
    /**
     * @return report exceptions preference.
     */
    public boolean isReportExceptions() {
        return reportExceptions;
    }

    /**
     * @return home directory preference.
     */
    public String getHomeDir() {
        return homeDir;
    }

    public final int getDatabaseDuration() {
        return databaseDuration;
    }

    public final Date getServerTime() {
        return serverTime;
    }

    public Date getLastServerUpdate() {
        return lastServerUpdate;
    }
    
    public LicenseInfo getLicense() {
        return license;
    }

    public final Set<ProxySettings.ProxyType> getValidProxyTypes() {
        return validProxyTypes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ServerInfo(product = ").append(productName);
        // name() is called directly, so a null serverState throws NullPointerException here.
        sb.append(", serverState = ").append(serverState.name());
        sb.append(", hostname = ").append(hostname);
        sb.append(", ipAddresses = ").append(ipAddresses);
        sb.append(", sFlow port = ").append(sFlowPort);
        sb.append(", NAT address = ").append(natReceiverAddress);
        sb.append(", maxAgents = ").append(maxAgents);
        sb.append(", databaseDuration = ").append(databaseDuration);
        sb.append(", reportExceptions = ").append(reportExceptions);
        sb.append(", homeDir = ").append(homeDir);
        // serverTime goes through MinuteDate.formatUtc, while lastServerUpdate below uses
        // Date.toString, so the two times print in different formats.
        sb.append(", serverTime = ").append(MinuteDate.formatUtc(serverTime));
        sb.append(", lastServerUpdate = ").append(lastServerUpdate);
        sb.append(", license = ");
        // Writes the licence summary into the same builder; the enclosing class can reach
        // LicenseInfo's private appendTo, and a null license throws here.
        license.appendTo(sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Licence part of ServerInfo, nested under the license key. Its package-private creator is
     * called by the flat ServerInfo constructor and by Jackson.
     */
    public static class LicenseInfo {
        
        private static final String LICENSE_ID_KEY = "licenseId";
        private static final String FREE_LICENSE_ID_KEY = "freeLicenseId";
        private static final String RESELLER_ID_KEY = "resellerId";
        private static final String LICENSE_CONFIGURABLE_KEY = "licenseConfigurable";
        private static final String LICENSE_CONFIGURED_KEY = "licenseConfigured";
        private static final String LICENSE_EXPIRY_KEY = "licenseExpiry";
        private static final String LICENSE_ISO_EXPIRY_KEY = "licenseISOExpiry";
        private static final String LICENSE_ERROR_KEY = "licenseError";
        
        @JsonProperty(LICENSE_ID_KEY)
        private String licenseId;
        @JsonProperty(FREE_LICENSE_ID_KEY)
        private String freeLicenseId;
        @JsonProperty(RESELLER_ID_KEY)
        private String resellerId;
        @JsonProperty(LICENSE_CONFIGURABLE_KEY)
        private boolean licenseConfigurable;
        @JsonProperty(LICENSE_CONFIGURED_KEY)
        private boolean licenseConfigured;
        @JsonProperty(LICENSE_EXPIRY_KEY)
        private Date licenseExpiry;
        @JsonProperty(LICENSE_ISO_EXPIRY_KEY)
        private String licenseISOExpiry;
        @JsonProperty(LICENSE_ERROR_KEY)
        private LocalisedString licenseError;

        @JsonCreator
        LicenseInfo(
                @JsonProperty(LICENSE_ID_KEY) String licenseId,
                @JsonProperty(FREE_LICENSE_ID_KEY) String freeLicenseId,
                @JsonProperty(RESELLER_ID_KEY) String resellerId,
                @JsonProperty(LICENSE_CONFIGURABLE_KEY) boolean licenseConfigurable,
                @JsonProperty(LICENSE_CONFIGURED_KEY) boolean licenseConfigured,
                @JsonProperty(LICENSE_EXPIRY_KEY) Date licenseExpiry,
                @JsonProperty(LICENSE_ERROR_KEY) LocalisedString licenseError) {
            this.licenseId = licenseId;
            this.freeLicenseId = freeLicenseId;
            this.resellerId = resellerId;
            this.licenseConfigurable = licenseConfigurable;
            this.licenseConfigured = licenseConfigured;
            this.licenseExpiry = licenseExpiry;
            // Only a non-null expiry is formatted; without one, licenseISOExpiry stays null.
            if (licenseExpiry != null)
                licenseISOExpiry = LocalServer.formatDate(licenseExpiry);
            this.licenseError = licenseError;
        }

        public final String getLicenseId() {
            return licenseId;
        }

        public final String getFreeLicenseId() {
            return freeLicenseId;
        }

        public final String getResellerId() {
            return resellerId;
        }

        public final boolean isLicenseConfigurable() {
            return licenseConfigurable;
        }

        public final boolean isLicenseConfigured() {
            return licenseConfigured;
        }

        public final Date getLicenseExpiry() {
            return licenseExpiry;
        }

        public final LocalisedString getLicenseError() {
            return licenseError;
        }
        
        /**
         * Short licence summary for both toString methods: an error, when present, replaces the
         * expiry and is localised for the JVM default locale, so the text ends ", license error: "
         * plus that text and "}" with no expiry. freeLicenseId and licenseConfigurable are left
         * out.
         */
        private StringBuilder appendTo(StringBuilder sb) {
            sb.append("License{licenseId = ").append(licenseId);
            sb.append(", resellerID = ").append(resellerId);
            sb.append(", licenseConfigured = ").append(licenseConfigured);
            if (licenseError != null)
                sb.append(", license error: ").append(licenseError.localise(Locale.getDefault()));
            else
                sb.append(", expiry = ").append(licenseExpiry);
            sb.append('}');
            return sb;
        }

        @Override
        public String toString() {
            return appendTo(new StringBuilder()).toString();
        }
    }
}
