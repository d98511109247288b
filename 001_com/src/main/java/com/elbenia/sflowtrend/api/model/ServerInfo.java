/*
 * A snapshot of server status and settings sent as JSON: identity, addresses, sFlow port, limits,
 * thresholds, times, update state, license and allowed proxy types. The public constructor takes
 * the license as loose fields, wraps them in a nested License and delegates to the private
 * constructor that Jackson uses, so both routes share one assignment sequence. That constructor
 * derives two strings with LocalServer.formatDate: one from serverTime and one from the clock at
 * construction. License derives a formatted expiry the same way. toString prints a chosen subset
 * of fields plus a license summary.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.ProxySettings;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ServerInfo {
	
	/* JSON keys */
	private static final String productNameKey = "productName";
	private static final String serverStateKey = "serverState";
	private static final String hostnameKey = "hostname";
	private static final String ipAddressesKey = "ipAddresses";
	private static final String sFlowPortKey = "sFlowPort";
	private static final String natReceiverAddressKey = "natReceiverAddress";
	private static final String maxAgentsKey = "maxAgents";
	private static final String databaseDurationKey = "databaseDuration";
	private static final String reportExceptionsKey = "reportExceptions";
	private static final String homeDirKey = "homeDir";
	private static final String marginalThresholdKey = "marginalThreshold";
	private static final String criticalThresholdKey = "criticalThreshold";
	private static final String serverTimeKey = "serverTime";
	private static final String serverISOTimeKey = "serverISOTime";
	private static final String serverRealTimeKey = "serverRealTime";
	private static final String lastServerUpdateKey = "lastServerUpdate";
	private static final String currentTickKey = "currentTick";
	private static final String licenseKey = "license";
	private static final String validProxyTypesKey = "validProxyTypes";

	
	/*		Java Members		*/
	@JsonProperty(productNameKey)
	private String productName;
	@JsonProperty(serverStateKey)
	private LocalServer.ServerState serverState;
	@JsonProperty(hostnameKey)
	private String hostname;
	@JsonProperty(ipAddressesKey)
	private List<InetAddress> ipAddresses;
	@JsonProperty(sFlowPortKey)
	private int sFlowPort;
	@JsonProperty(natReceiverAddressKey)
	private String natReceiverAddress;
	@JsonProperty(maxAgentsKey)
	private int maxAgents;
	@JsonProperty(databaseDurationKey)
	private int databaseDuration;
	@JsonProperty(reportExceptionsKey)
	boolean reportExceptions;
	@JsonProperty(homeDirKey)
	private String homeDir;
	/**
	 * The two thresholds are carried unchanged; no order between marginal and critical is checked
	 * here.
	 */
	@JsonProperty(marginalThresholdKey)
	private int marginalThreshold;
	@JsonProperty(criticalThresholdKey)
	private int criticalThreshold;
	@JsonProperty(serverTimeKey)
	private Date serverTime;
	/**
	 * Not a constructor parameter; the constructor sets it by formatting serverTime.
	 */
	@JsonProperty(serverISOTimeKey)
	private String serverISOTime;
	/**
	 * Set from the clock when the object is built, so it can differ from serverTime, which the
	 * caller supplies.
	 */
	@JsonProperty(serverRealTimeKey)
	private String serverRealTime;
	@JsonProperty(lastServerUpdateKey)
	private Date lastServerUpdate;
	/**
	 * Has no getter and reaches JSON only through the annotated field.
	 */
	@JsonProperty(currentTickKey)
	private int currentTick;
	@JsonProperty(licenseKey)
	private License license;
	@JsonProperty(validProxyTypesKey)
	private Set<ProxySettings.ProxyType> validProxyTypes;
	
	/**
	 * Builds the license object from its separate fields. Jackson uses the JsonCreator annotation on the constructor
	 * below to construct this POJO from JSON representation.
	 */
	public ServerInfo(String productName, LocalServer.ServerState serverState,
					  String hostname, List<InetAddress> ipAddresses,
					  int sFlowPort, String natReceiverAddress,
					  int maxAgents, int databaseDuration, boolean reportExceptions,
					  String homeDir,
					  int marginalThreshold, int criticalThreshold,
					  Date serverTime, Date lastServerUpdate, int currentTick, 
					  String licenseId, String freeLicenseId, String resellerId,
					  boolean licenseConfigurable, boolean licenseConfigured, Date licenseExpiry, LocalisedString licenseError,
					  Set<ProxySettings.ProxyType> validProxyTypes) {
		// The license fields are wrapped first, so the private constructor receives the same
		// nested shape Jackson builds from the license key.
		this(productName, serverState,
			 hostname, ipAddresses,
			 sFlowPort, natReceiverAddress,
			 maxAgents, databaseDuration, reportExceptions,
			 homeDir,
			 marginalThreshold, criticalThreshold,
			 serverTime, lastServerUpdate, currentTick, 
			 new License(licenseId, freeLicenseId, resellerId, licenseConfigurable, licenseConfigured, licenseExpiry, licenseError),
			 validProxyTypes);
	}


	/**
	 * Jackson reads the license key as a nested object through License's own creator.
	 * serverISOTime and serverRealTime are not parameters; the body computes them.
	 */
	@JsonCreator
	private ServerInfo(@JsonProperty(productNameKey) String productName, @JsonProperty(serverStateKey) LocalServer.ServerState serverState,
						@JsonProperty(hostnameKey) String hostname, @JsonProperty(ipAddressesKey) List<InetAddress> ipAddresses,
						@JsonProperty(sFlowPortKey) int sFlowPort, @JsonProperty(natReceiverAddressKey) String natReceiverAddress,
						@JsonProperty(maxAgentsKey) int maxAgents, @JsonProperty(databaseDurationKey) int databaseDuration,
						@JsonProperty(reportExceptionsKey) boolean reportExceptions,
						@JsonProperty(homeDirKey) String homeDir,
						@JsonProperty(marginalThresholdKey) int marginalThreshold, @JsonProperty(criticalThresholdKey) int criticalThreshold,
						@JsonProperty(serverTimeKey) Date serverTime, @JsonProperty(lastServerUpdateKey) Date lastServerUpdate,
                        @JsonProperty(currentTickKey) int currentTick,
						@JsonProperty(licenseKey) License license, @JsonProperty(validProxyTypesKey) Set<ProxySettings.ProxyType> validProxyTypes) {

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
		this.serverISOTime = LocalServer.formatDate(this.serverTime);
		// Uses the current clock at this call and not serverTime, so each construction stamps its
		// own moment.
		this.serverRealTime = LocalServer.formatDate(new Date());
		this.lastServerUpdate = lastServerUpdate;
        this.currentTick = currentTick;
		this.license = license;
		
		this.validProxyTypes = validProxyTypes;
	}

	public final String getProductName() { return productName; }
	
	public final List<InetAddress> getIpAddresses() { return ipAddresses; }

	public final String getNatReceiverAddress() { return natReceiverAddress; }

	public final LocalServer.ServerState getServerState() { return serverState; }

	public final String getHostname() { return hostname; }

	public final int getMaxAgents() { return maxAgents; }

	public final int getDatabaseDuration() { return databaseDuration; }

	public final Date getServerTime() { return serverTime; }
	
	public int getSFlowPort() { return sFlowPort; }

	public boolean isReportExceptions() { return reportExceptions; }

	public String getHomeDir() { return homeDir; }

	public Date getLastServerUpdate() { return lastServerUpdate; }

	public License getLicense() { return license; }

	public final Set<ProxySettings.ProxyType> getValidProxyTypes() { return validProxyTypes; }

	/**
	 * Prints serverTime through MinuteDate.formatUtc but lastServerUpdate through Date.toString.
	 * Thresholds, currentTick, the formatted strings and proxy types are left out. serverState and
	 * license are dereferenced, so both must be non-null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ServerInfo(product = ").append(productName)
			.append(", serverState = ").append(serverState.name())
			.append(", hostname = ").append(hostname)
			.append(", ipAddresses = ").append(ipAddresses)
			.append(", sFlow port = ").append(sFlowPort)
			.append(", NAT address = ").append(natReceiverAddress)
			.append(", maxAgents = ").append(maxAgents)
			.append(", databaseDuration = ").append(databaseDuration)
			.append(", reportExceptions = ").append(reportExceptions)
			.append(", homeDir = ").append(homeDir)
			.append(", serverTime = ").append(MinuteDate.formatUtc(serverTime))
			.append(", lastServerUpdate = ").append(lastServerUpdate)
			.append(", license = ");
			license.appendTo(sb).append(')');
		return sb.toString();
	}

	/* LICENSE object */
	public static class License {

		/* JSON keys */
		private static final String licenseIdKey = "licenseId";
		private static final String freeLicenseIdKey = "freeLicenseId";
		private static final String resellerIdKey = "resellerId";
		private static final String licenseConfigurableKey = "licenseConfigurable";
		private static final String licenseConfiguredKey = "licenseConfigured";
		private static final String licenseExpiryKey = "licenseExpiry";
		private static final String licenseISOExpiryKey = "licenseISOExpiry";
		private static final String licenseErrorKey = "licenseError";
		
		/* Members */
		@JsonProperty(licenseIdKey)
		private String licenseId;
		@JsonProperty(freeLicenseIdKey)
		private String freeLicenseId;
		@JsonProperty(resellerIdKey)
		private String resellerId;
		@JsonProperty(licenseConfigurableKey)
		private boolean licenseConfigurable;
		@JsonProperty(licenseConfiguredKey)
		private boolean licenseConfigured;
		@JsonProperty(licenseExpiryKey)
		private Date licenseExpiry;
		/**
		 * Stays null when licenseExpiry is null; otherwise it holds the LocalServer.formatDate
		 * text of the expiry.
		 */
		@JsonProperty(licenseISOExpiryKey)
		private String licenseISOExpiry;
		@JsonProperty(licenseErrorKey)
		private LocalisedString licenseError;
		
		/**
		 * Called both by the outer public constructor and, through the annotation, by Jackson for
		 * the nested license key.
		 */
		@JsonCreator
		License(@JsonProperty(licenseIdKey) String licenseId, @JsonProperty(freeLicenseIdKey) String freeLicenseId,
				@JsonProperty(resellerIdKey) String resellerId,
				@JsonProperty(licenseConfigurableKey) boolean licenseConfigurable, @JsonProperty(licenseConfiguredKey) boolean licenseConfigured, 
				@JsonProperty(licenseExpiryKey) Date licenseExpiry, @JsonProperty(licenseErrorKey) LocalisedString licenseError) {
			this.licenseId = licenseId;
			this.freeLicenseId = freeLicenseId;
			this.resellerId = resellerId;
			this.licenseConfigurable = licenseConfigurable;
			this.licenseConfigured = licenseConfigured;
			this.licenseExpiry = licenseExpiry;
			if (this.licenseExpiry != null) {
				this.licenseISOExpiry = LocalServer.formatDate(this.licenseExpiry);
			}
			this.licenseError = licenseError;
		}

		public final String getLicenseId() { return licenseId; }

		public final String getFreeLicenseId() { return freeLicenseId; }

		public final String getResellerId() { return resellerId; }

		public final boolean isLicenseConfigurable() { return licenseConfigurable; }

		public final boolean isLicenseConfigured() { return licenseConfigured; }

		public final Date getLicenseExpiry() { return licenseExpiry; }

		public final LocalisedString getLicenseError() { return licenseError; }

		/**
		 * Shared by this class's toString and the outer toString. It shows the localised error in
		 * the JVM default locale when one is set, otherwise the expiry, never both. freeLicenseId
		 * and licenseConfigurable are omitted.
		 */
		private StringBuilder appendTo(StringBuilder sb) {
			sb.append("License{licenseId = ").append(licenseId)
					.append(", resellerID = ").append(resellerId)
					.append(", licenseConfigured = ").append(licenseConfigured);
			 if (licenseError != null) {
				sb.append(", license error: ").append(licenseError.getLocalisedString(Locale.getDefault()));
			} else {
				sb.append(", expiry = ").append(licenseExpiry);
			}
			sb.append('}');
			
			return sb;
		}

		@Override
		public String toString() { return appendTo(new StringBuilder()).toString(); }

	}
}
