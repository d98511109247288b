package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.Date;
import java.util.UUID;

/**
 * Callbacks through which changes are passed on to an API client.
 */
public interface ApiListener {
    
    /**
     * Called when an agent's state changes.
     * @param agentState the new agent state.
     */
    void onAgentStateChanged(NetworkAddress agentAddr, AgentState agentState);
    
    /**
     * Called when an agent changes from enabled to disabled.
     * @param agentAddr the agent that changes.
     */
    void onAgentRemoved(NetworkAddress agentAddr);
    
    /**
     * Notify clients that server is going down with no warning.
     */
    void onDisconnect();

    /**
     * Called to update information about the server.
     * @param serverInfo the server information.
     */
    void onServerInfo(ServerInfo serverInfo);

    /**
     * Called when a report execution ends.
     */
    void onReportClosed();

    /**
     * Called when information needed to respond to a get has been retrieved.
     */
    void onRefreshDone();

    /**
     * Called for the date range of requested data.
     * @param firstTime time of the earliest item.
     * @param lastTime times of latest item.
     */
    void onRange(long firstTime, long lastTime);

    /**
     * Called for each data table value.
     * @param recordSize number of items in a row.
     * @param value the value.
     */
    void onValue(int recordSize, double value);

    /**
     * Called to update the date shown on each page.
     * @param databaseTime time of the latest item in the database.
     */
    void onDateChanged(Date databaseTime);

    /**
     * Called to let the web client know when dashboard data was last updated.
     * @param date the date and time of the last update.
     */
    void onLastUpdate(Date date);

    /**
     * Called with data for a report displayed on the rest target.
     * @param reportId report result ID.
     * @param page the page of the report being displayed.
     * @param records the number of records used to fill the page.
     */
    void onReportResult(UUID reportId, int page, int records);

    /**
     * Called when a report has been removed.
     * @param reportId ID of the removed report.
     */
    void onReportRemoved(UUID reportId);

    /**
     * Called when an agent changes.
     * @param datasources the agent's information.
     */
    void onAgentChanged(AgentInfo datasources);

    /**
     * Called to get the unique ID of the client.
     * @return the unique ID of the client.
     */
    String getId();
}
