/*
 * Holds the part of a notification that clients see: title, id, type, update time, priority,
 * persistence, and either a link or formatted HTML. Jackson builds it through the annotated
 * constructor, and the field annotations name its JSON keys. Ordering and equality are defined so
 * NotificationQueue can sort its active list and tell whether it changed between refreshes.
 */
package com.elbenia.sflowtrend.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.core.FormattedMessage;
import com.elbenia.sflowtrend.core.LocalisedString;

import java.net.URL;
import java.util.Date;

/**
 * Immutable message for use by client
 */
public class ClientNotification implements Comparable<ClientNotification> {
    
    /**
     * NotificationQueue drops alert and update entries on each successful fetch but keeps system
     * ones.
     */
    public enum NotificationType {alert, update, system};
    
    private static final String TITLE_KEY = "title";
    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String UPDATED_KEY = "updated";
    private static final String PRIORITY_KEY = "priority";
    private static final String PERSISTENT_KEY = "persistent";
    private static final String URL_KEY = "url";
    private static final String HTML_KEY = "html";
    
    @JsonProperty(TITLE_KEY)
    private LocalisedString title;
    @JsonProperty(ID_KEY)
    private String id;
    @JsonProperty(TYPE_KEY)
    private NotificationType type;
    @JsonProperty(UPDATED_KEY)
    private Date updated;
    @JsonProperty(PRIORITY_KEY)
    private int priority;
    @JsonProperty(PERSISTENT_KEY)
    private boolean persistent;
    @JsonProperty(URL_KEY)
    private URL url;
    @JsonProperty(HTML_KEY)
    private FormattedMessage html;
    
    /**
     * Stores the references as given; no argument is checked here, and Notification does the null
     * checks.
     */
    @JsonCreator
    public ClientNotification(@JsonProperty(TITLE_KEY) LocalisedString title,
                              @JsonProperty(ID_KEY) String id,
                              @JsonProperty(TYPE_KEY) NotificationType type,
                              @JsonProperty(UPDATED_KEY) Date updated,
                              @JsonProperty(PRIORITY_KEY) int priority,
                              @JsonProperty(PERSISTENT_KEY) boolean persistent,
                              @JsonProperty(URL_KEY) URL url,
                              @JsonProperty(HTML_KEY) FormattedMessage html) {
        this.title = title;
        this.id = id;
        this.type = type;
        this.updated = updated;
        this.priority = priority;
        this.persistent = persistent;
        this.url = url;
        this.html = html;
    }
    
    @Override
    public int compareTo(ClientNotification notification) {
        int comparison = Integer.compare(priority, notification.priority);
        if (comparison == 0)
            comparison = id.compareTo(notification.id);
        return comparison;
    }
    
    public LocalisedString getTitle() {
        return title;
    }
    
    public String getId() {
        return id;
    }
    
    public NotificationType getType() {
        return type;
    }
    
    public boolean isPersistent() {
        return persistent;
    }
    
    public URL getUrl() {
        return url;
    }
    
    public FormattedMessage getHtml() {
        return html;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClientNotification) {
            ClientNotification that = (ClientNotification)obj;
            return this.id.equals(that.id) &&
                   this.type == that.type &&
                   (this.updated != null ? this.updated.equals(that.updated) : that.updated == null) &&
                   this.priority == that.priority;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode() ^ (updated != null ? updated.hashCode() : 0);
    }
    
    @Override
    public String toString() {
        return "ClientNotification(title = " + title +
               ", id = " + id +
               ", type = " + type +
               ", updated = " + updated +
               ", priority = " + priority +
               ", persistent = " + persistent + (url != null ? ", url = " + url : ", html = " + html) + ')';
    }
}
