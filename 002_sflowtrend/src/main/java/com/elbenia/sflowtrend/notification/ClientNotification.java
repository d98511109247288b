/*
 * Client-facing view of a notification that Jackson writes and reads under the listed keys,
 * rebuilding it through the annotated constructor. Instances sort by priority then id. Equality
 * covers id, type, updated and priority, and NotificationQueue.rebuild relies on it to decide
 * whether the visible list changed and clients must refresh.
 */
package com.elbenia.sflowtrend.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.net.URL;
import java.util.Date;

public class ClientNotification implements Comparable<ClientNotification>
{
    private static final String TITLE_KEY = "title";
    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String UPDATED_KEY = "updated";
    private static final String PRIORITY_KEY = "priority";
    private static final String PERSISTENT_KEY = "persistent";
    private static final String URL_KEY = "url";
    private static final String HTML_KEY = "html";
    
    /**
     * On each remote fetch, NotificationQueue replaces alert and update entries and keeps system
     * entries.
     */
    public enum Type
    {
        alert,
        update,
        system
    }

    @JsonProperty(TITLE_KEY)
    private LocalisedString title;

    @JsonProperty(ID_KEY)
    private String id;
    
    @JsonProperty(TYPE_KEY)
    private Type type;
    
    @JsonProperty(UPDATED_KEY)
    private Date updated;
    
    @JsonProperty(PRIORITY_KEY)
    private int priority;
    
    @JsonProperty(PERSISTENT_KEY)
    private boolean persistent;
    
    @JsonProperty(URL_KEY)
    private URL url;
    
    @JsonProperty(HTML_KEY)
    private LocalisedMessage html;
    
    /**
     * No argument checks happen here; Notification.validates them before calling this.
     */
    @JsonCreator
    public ClientNotification(

            @JsonProperty(TITLE_KEY)
            LocalisedString title,

            @JsonProperty(ID_KEY)
            String id,
            
            @JsonProperty(TYPE_KEY)
            Type type,
            
            @JsonProperty(UPDATED_KEY)
            Date updated,
            
            @JsonProperty(PRIORITY_KEY)
            int priority,
            
            @JsonProperty(PERSISTENT_KEY)
            boolean persistent,
            
            @JsonProperty(URL_KEY)
            URL url,
            
            @JsonProperty(HTML_KEY)
            LocalisedMessage html)
    {
        this.title = title;
        this.id = id;
        this.type = type;
        this.updated = updated;
        this.priority = priority;
        this.persistent = persistent;
        this.url = url;
        this.html = html;
    }
    
    /**
     * Ascending priority, so priority 1 sorts before 5; ties go by id in String order, so "a-2"
     * before "b-1". id must be non-null.
     */
    @Override
    public int compareTo(ClientNotification that)
    {
        int c = Integer.compare(priority, that.priority);
        if (c == 0)
            c = id.compareTo(that.id);
        
        return c;
    }
    
    public LocalisedString getTitle() { return title; }

    public String getId() { return id; }

    public Type getType() { return type; }

    public boolean isPersistent() { return persistent; }

    public URL getUrl() { return url; }

    public LocalisedMessage getHtml() { return html; }
    
    /**
     * Title, persistence, url and html are ignored, so a change to only those does not count as a
     * change in rebuild.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ClientNotification)
        {
            ClientNotification that = (ClientNotification)o;
            return id.equals(that.id) &&
                    type == that.type &&
                    (updated != null ? updated.equals(that.updated) : that.updated == null) &&
                    priority == that.priority;
        }
        
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses id and updated, both compared in equals, so equal objects get equal hashes.
        return id.hashCode() ^ (updated != null ? updated.hashCode() : 0);
    }

    @Override
    public String toString()
    {
        return "ClientNotification(" +
                "title = " + title +
                ", id = " + id +
                ", type = " + type +
                ", updated = " + updated +
                ", priority = " + priority +
                ", persistent = " + persistent +
                (url != null ? ", url = " + url : ", html = " + html ) +
                ")";
    }
}
