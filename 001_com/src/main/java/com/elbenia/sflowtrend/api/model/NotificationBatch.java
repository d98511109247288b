/*
 * JSON container that pairs a list of client notifications with a complete flag. The constructor
 * stores the list reference as given, and the getter returns that same reference, so changes made
 * through either side are visible to the other.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.notification.ClientNotification;

import java.util.List;

public class NotificationBatch {

    private static final String NOTIFICATIONS_KEY = "notifications";
    private static final String COMPLETE_KEY = "complete";

    @JsonProperty(NOTIFICATIONS_KEY)
    private List<ClientNotification> notifications;

    @JsonProperty(COMPLETE_KEY)
    private boolean complete;

    @JsonCreator
    public NotificationBatch(@JsonProperty(NOTIFICATIONS_KEY) List<ClientNotification> notifications,
                             @JsonProperty(COMPLETE_KEY) boolean complete)
    {
        this.notifications = notifications;
        this.complete = complete;
    }

    public List<ClientNotification> getNotifications() {
        return notifications;
    }

    public boolean isComplete() {
        return complete;
    }
}
