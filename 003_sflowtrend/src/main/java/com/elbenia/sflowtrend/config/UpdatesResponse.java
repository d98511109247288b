/*
 * Pairs the connection events the server reports for a client's update request with the timestamp
 * of the latest change, as exchanged in JSON. Both values are set once by the constructor and
 * handed back unchanged by the getters.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.connection.event.ConnectionEvent;

import java.util.Date;
import java.util.List;

/**
 * The response when the client asks for updates.
 */
public class UpdatesResponse {
	private static final String UPDATES_KEY = "updates";
	private static final String LATEST_TIMESTAMP_KEY = "latestTimestamp";

	@JsonProperty(UPDATES_KEY)
	private List<ConnectionEvent> updates;
	@JsonProperty(LATEST_TIMESTAMP_KEY)
	Date latestTimestamp;

	@JsonCreator
	public UpdatesResponse(@JsonProperty(UPDATES_KEY)List<ConnectionEvent> events, @JsonProperty(LATEST_TIMESTAMP_KEY)Date timestamp) {
		updates = events;
		latestTimestamp = timestamp;
	}

	public Date getLatestTimestamp() {
		return latestTimestamp;
	}

	public List<ConnectionEvent> getUpdates() {
		return updates;
	}
}
