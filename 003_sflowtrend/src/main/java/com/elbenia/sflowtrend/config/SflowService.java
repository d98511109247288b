package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.discovery.IfTable;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.filter.HostInfo;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QuerySpec;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportInstance;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;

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
	 * @param clientId the identifier of the connecting client
	 * @param user the user credential
	 * @param password the password to validate
	 * @param revision of the protocol
	 * @param version the expected protocol version
	 * @return the session
	 * @throws ConnectionException - thrown when the connection is broken
	 * @throws RequestException - thrown when the request fails
	 * @throws UserException - thrown when there is a problem with the user's credential
	 */
	UserSession login(String clientId, String user, String password, int revision, String version) throws ConnectionException, RequestException, UserException;

	/**
	 * Ends the session of the given user and client.
	 */
	void disconnect(String user, String clientId) throws ConnectionException;

	/**
	 * Change the password of the current user.
	 * @param login the current user
	 * @param oldPassword the current password
	 * @param newPassword the password to use going forward
	 */
	void setOwnPassword(String login, String oldPassword, String newPassword) throws ConnectionException, UserException;

	/**
	 * Returns the table definitions that the charts read from.
	 *
	 * @return the table definitions
	 */
	TableDefinitions getTableDefinitions() throws ConnectionException;

	/**
	 * Returns a <code>List</code> of agent configuration information.
	 * @return a <code>List</code> of AgentInfo
	 */
	List<AgentInfo> getAgentConfigs() throws ConnectionException;

	/**
	 * Addresses of the agents the server knows about.
	 */
	Set<NetworkAddress> getAgentAddresses() throws ConnectionException;

	IfTable getIfTable(NetworkAddress key) throws ConnectionException;

	/**
	 * Persists the configuration for an agent.
	 * @param config the agent configuration to save
	 */
	void agentChanged(AgentConfig config) throws ConnectionException;

	/**
	 * The parameter receives the addresses being removed, not the full set to keep.
	 */
	void removeAgents(Set<NetworkAddress> deletedAddresses) throws ConnectionException;

	/**
	 * Gets the server wide configuration options.
	 * @return the options.
	 */
	ServerOptions getServerOptions() throws ConnectionException;

	/**
	 * Persists the server-wide configuration options to the current settings file.
	 * @param serverOptions the server-wide options to save
	 */
	void setServerOptions(ServerOptions serverOptions) throws ConnectionException, IOException;

	/**
	 * Test the configuration and then store it on the server.
	 * @param emailConfig the settings to validate and store
	 */
	String testEmailConfiguration(EmailConfig emailConfig) throws ConnectionException;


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
	UpdatesResponse getServerUpdates(Date lastUpdated, Object whereFilter) throws ConnectionException;

	/**
	 * Returns the configured subnets.
	 * @return the subnets
	 */
	List<SubnetInfo> getSubnets() throws ConnectionException;

	/**
	 * Replaces the server's subnet list with the given list.
	 */
	void updateSubnets(List<SubnetInfo> subnets)  throws ConnectionException;

	/**
	 * Gets a list of notifications for the current client.
	 * @return the active and current notifications for the current client.
	 */
	NotificationsResponse getNotifications() throws ConnectionException;

	/**
	 * Threshold entries for one agent or for all, with ifIndex -1 for every interface, to the
	 * given depth, with the customised values when customised is true.
	 */
	List<ThresholdEntry> getThresholdValues(NetworkAddress agent, long ifIndex, int depth, boolean customised) throws ConnectionException;

	/**
	 * Returns details of a specific threshold setting for a switch port (identified by agent and ifIndex).
	 * @param agent the IP address for the agent with the given port defined
	 * @param ifIndex the index of the port with threshold settings
	 * @return the settings or null when none are found
	 */
	ThresholdSetting getThreshold(NetworkAddress agent, long ifIndex) throws ConnectionException;

	/**
	 * Sets or removes the threshold settings for a specific IfCounters entry.
	 * @param agent the address of the agent
	 * @param ifIndex the index for the port to measure
	 * @param threshold if null clear the settings otherwise use the setting
	 */
	void setThreshold(NetworkAddress agent, long ifIndex, IfCountersThreshold threshold) throws ConnectionException;

	/**
	 * Executes the given Query and returns the result.
	 *
	 * @param query the query to execute
	 * @param user the user running the query
	 * @param label the optional label to associate with the query
	 * @param locale if not null represents the locale to which numbers should be formatted to when returned as strings
	 * @return the results of the query
	 * @throws ConnectionException when the connection to the server fails
	 * @throws QueryException when there is a problem with the query
	 */
	QueryResults runQuery(QuerySpec query, String user, Object label, Locale locale) throws ConnectionException, QueryException;

    /**
     * Returns whether a running query was stopped.
     */
    boolean terminateQuery(UUID queryId, String user) throws ConnectionException;

    HostInfo getHostInfo(String name, HostIdentifierKind field, InterfaceAttribute resolution) throws ConnectionException;

    Report createReport(String name, String path, String description) throws ConnectionException;

    Collection<Report> getReports(String name) throws ConnectionException;

    /**
     * Runs the report now; may throw URISyntaxException if the resulting URI is malformed.
     */
    ReportInstance runReport(Report report, UUID queryId, String user, Object chartSize, Locale locale, boolean persist) throws ConnectionException, URISyntaxException;

    boolean saveReport(Report report) throws ConnectionException;

    boolean deleteReport(String reportId) throws ConnectionException;

    Collection<ReportInstance> getReportResults(String reportName, Locale locale) throws ConnectionException, URISyntaxException;

    boolean deleteReportResult(String reportId, Date runDate) throws ConnectionException;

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
	 * Returns the configured event actions.
	 * @return the event actions
	 */
	List<EventAction> getEventActions() throws ConnectionException;

	/**
	 * Stores the given event action.
	 */
	void updateEventAction(EventAction eventAction) throws ConnectionException;

	/**
	 * Removes the event action with the given id; false when there is none.
	 */
	boolean deleteEventAction(long eventId) throws ConnectionException;
}
