package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.core.EmailConfiguration;
import com.elbenia.sflowtrend.core.InvalidLicenseException;
import com.elbenia.sflowtrend.database.CounterReader;
import com.elbenia.sflowtrend.collector.decode.AgentAddress;
import com.elbenia.sflowtrend.filter.AgentNameField;
import com.elbenia.sflowtrend.filter.DataQuery;
import com.elbenia.sflowtrend.filter.HostInfo;
import com.elbenia.sflowtrend.filter.InterfaceResolution;
import com.elbenia.sflowtrend.filter.Query;
import com.elbenia.sflowtrend.filter.QueryException;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThreshold;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThresholdEntry;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThresholdSetting;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportLink;
import com.elbenia.sflowtrend.snmp.IfTable;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * API implemented by a service offering the interactions with the server.
 */
public interface SflowService {
	/**
	 * The main call to authenticate with the server.
	 *
	 * @param user the user credential
	 * @param password the password to validate
	 * @param version the expected protocol version
	 * @param revision of the protocol
	 * @param protocol encoding
	 * @return the session
	 * @throws ConnectionException - thrown when the connection is broken
	 * @throws RequestException - thrown when the request fails
	 * @throws UserException - thrown when there is a problem with the user's credential
	 */
	UserSession login(String user, String password, String version, int revision, String protocol) throws ConnectionException, RequestException, UserException;

	/**
	 * Change the password of the current user.
	 * @param oldPassword the current password
	 * @param newPassword the password to use going forward
	 */
	void changePassword(String oldPassword, String newPassword) throws ConnectionException;

	/**
	 * Returns the counter reader.
	 *
	 * @return the counter reader
	 */
	CounterReader getServerSettings() throws ConnectionException;

	/**
	 * Returns a <code>List</code> of agent configuration information.
	 * @return a <code>List</code> of AgentInfo
	 */
	List<AgentInfo> getAgentConfigs() throws ConnectionException;

	/**
	 * Addresses of the agents the server knows about.
	 */
	Set<AgentAddress> getAgentAddresses() throws ConnectionException;

	IfTable getIfTable(AgentAddress key) throws ConnectionException;

	/**
	 * Persists the configuration for an agent.
	 * @param config the agent configuration to save
	 */
	void saveAgentConfig(AgentConfig config) throws ConnectionException;

	/**
	 * The parameter receives the addresses being removed, not the full set to keep.
	 */
	void setAgentAddresses(Set<AgentAddress> deletedAddresses) throws ConnectionException;

	/**
	 * Gets the server wide configuration options.
	 * @return the options.
	 */
	ServerOptions getServerOptions() throws ConnectionException;

	/**
	 * Persists the server-wide configuration options to the current settings file.
	 * @param serverOptions the server-wide options to save
	 */
	void saveServerOptions(ServerOptions serverOptions) throws ConnectionException, IOException;

	/**
	 * Test the configuration and then store it on the server.
	 * @param emailConfig the settings to validate and store
	 */
	String storeEmailConfig(EmailConfiguration emailConfig) throws ConnectionException;


	/**
	 * Sets the licence and cause the server to reload it.
	 * @param licenseKey the licence key to use
	 * @param licenseText the licence text to use
	 */
	void setLicense(String licenseKey, String licenseText) throws ConnectionException, InvalidLicenseException;

	/**
	 * Returns the changes to DataSources and metrics that have occurred since the provided date.
	 * @param lastUpdated which date to use as a reference point for the requested changes
	 * @param whereFilter a filter that defines the metrics before dumping them to the client
	 * @return the updates and the timestamp that matches the last set of changes seen
	 */
	UpdatesResponse getUpdates(Date lastUpdated, Object whereFilter) throws ConnectionException;

	/**
	 * Returns the configured subnets.
	 * @return the subnets
	 */
	List<SubnetInfo> getSubnets() throws ConnectionException;

	/**
	 * Replaces the server's subnet list with the given list.
	 */
	void setSubnets(List<SubnetInfo> subnets)  throws ConnectionException;

	/**
	 * Gets a list of notifications for the current client.
	 * @return the active and current notifications for the current client.
	 */
	NotificationsResponse getNotifications() throws ConnectionException;

	/**
	 * Threshold entries for one agent, starting at the start value, filtered by the metrics
	 * argument, and limited to changed entries when onlyChanges is true.
	 */
	List<IfCountersThresholdEntry> getThresholdEntries(AgentAddress agent, long start, int metrics, boolean onlyChanges) throws ConnectionException;

	/**
	 * Returns details of a specific threshold setting for a switch port (identified by agent and ifIndex).
	 * @param agent the IP address for the agent with the given port defined
	 * @param ifIndex the index of the port with threshold settings
	 * @return the settings or null when none are found
	 */
	IfCountersThresholdSetting getThresholdSetting(AgentAddress agent, long ifIndex) throws ConnectionException;

	/**
	 * Sets or removes the threshold settings for a specific IfCounters entry.
	 * @param agent the address of the agent
	 * @param ifIndex the index for the port to measure
	 * @param threshold if null clear the settings otherwise use the setting
	 */
	void setThreshold(AgentAddress agent, long ifIndex, IfCountersThreshold threshold) throws ConnectionException;

	/**
	 * Executes the given Query and returns the result.
	 *
	 * @param query the query to execute
	 * @param type the optional type of the query
	 * @param label the optional label to associate with the query
	 * @param locale if not null represents the locale to which numbers should be formatted to when returned as strings
	 * @return DataQuery instances for each request in the Query
	 * @throws ConnectionException when the connection to the server fails
	 * @throws QueryException when there is a problem with the query
	 */
	DataQuery runQuery(Query query, String type, Object label, Locale locale) throws ConnectionException, QueryException;

    /**
     * Returns whether the rename took effect.
     */
    boolean renameReport(UUID id, String newTitle) throws ConnectionException;


    HostInfo getHostInfo(String name, AgentNameField field, InterfaceResolution resolution) throws ConnectionException;

    Report createReport(String id, String reportMode, String reportTitle) throws ConnectionException;

    Collection<Report> getReports(String name) throws ConnectionException;

    /**
     * Builds a link to run the report over the given period and locale; may throw
     * URISyntaxException if the resulting URI is malformed.
     */
    ReportLink generateReportLink(Report report, UUID baseId, String name, Object period, Locale locale, boolean enabled) throws ConnectionException, URISyntaxException;

    boolean canRun(Report report) throws ConnectionException;

    boolean isValidReportName(String name) throws ConnectionException;

    Collection<ReportLink> getReportLinks(String reportName, Locale locale) throws ConnectionException, URISyntaxException;

	/**
	 * Returns true when changes have been made to a report definition.
	 *
	 * @param reportId the report ID to check
	 * @param lastChanged the last time the report link was read
	 * @return true when the report has been changed since the last access
     */
	boolean hasReportChanged(String reportId, Date lastChanged) throws ConnectionException;

	/**
	 * Returns an instance of ServerInfo that represents the server.
	 *
	 * @return the instance
	 */
	ServerInfo getServerInfo() throws ConnectionException;

	/**
	 * Returns the configured users.
	 *
	 * @return the users
	 */
	List<UserInfo> getUsers() throws ConnectionException;


	/**
	 * Either updates the fields of an existing user or adds a new user.
	 * @param user the details to add
	 * @param clearPassword the password in plain text.
	 */
	void updateUser(UserInfo user, String clearPassword) throws ConnectionException, UserException;

	/**
	 * Remove the user identified by their login from the configuration.
	 * @param login the user to delete.
	 */
	void deleteUser(String login) throws ConnectionException;

	/**
	 * Add a new user to the configuration.
	 * @param name human readable name
	 * @param login the user login
	 * @param password the clear text password
	 */
	void createUser(String name, String login, String password) throws ConnectionException, UserException;

	/**
	 * Returns the list of functional permissions used to control security in the server.
	 * @return the permissions
	 */
	List<EventAction> getPermissions() throws ConnectionException;

	/**
	 * Sets the role for the given permission.
	 */
	void setPermission(EventAction permission) throws ConnectionException;

	/**
	 * Decides expiry from the timestamp of the most recent sFlow sample.
	 */
	boolean isExpired(long latestSFlowSample) throws ConnectionException;
}
