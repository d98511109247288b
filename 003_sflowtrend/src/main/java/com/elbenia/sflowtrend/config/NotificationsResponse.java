package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.notification.ClientNotification;

import java.util.List;

/**
 * A container for notifications being sent to a particular client.
 */
public class NotificationsResponse {
	/**
	 * Field names in the JSON exchanged with the client; renaming them breaks compatibility.
	 */
	private static final String NOTIFICATIONS_KEY = "notifications";
	private static final String COMPLETE_KEY = "complete";

	@JsonProperty(NOTIFICATIONS_KEY)
	private List<ClientNotification> notifications;
	@JsonProperty(COMPLETE_KEY)
	private boolean complete;

	/**
	 * Create a response.
	 * @param notifications the notifications for the given client
	 * @param complete indicates that all the known notifications were sent. When false there may be more notifications available.
	 */
	@JsonCreator
	public NotificationsResponse(@JsonProperty(NOTIFICATIONS_KEY)List<ClientNotification> notifications, @JsonProperty(COMPLETE_KEY)boolean complete) {
		// The list is stored as given rather than copied; complete being false tells the client
		// more notifications may be waiting.
		this.notifications = notifications;
		this.complete = complete;
	}

	public List<ClientNotification> getNotifications() {
		return notifications;
	}

	/**
	 * Indicates whether all the <code>ClientNotification</code> instances were retrieved.
	 * @return true when all the <code>ClientNotification</code> instances were retrieved.
	 */
	public boolean isComplete() {
		return complete;
	}
}
