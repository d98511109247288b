/*
 * Pairs a ClientNotification with its activation window: an optional start date, an optional end
 * date and a delay in days. NotificationQueue reads the window to decide when the wrapped client
 * notification becomes visible and when it expires, and keys it by getId.
 */
package com.elbenia.sflowtrend.notification;

import com.elbenia.sflowtrend.core.FormattedMessage;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.notification.ClientNotification.NotificationType;

import java.net.URL;
import java.util.Date;

/**
 * Notification with its activation window
 */
public class Notification {
    
    private ClientNotification notification;
    private Date start;
    private Date end;
    /**
     * Days added to the start, or to the first time it is seen, before showing.
     */
    private int delay;
    
    /**
     * Without a window the notification is active as soon as it is queued and never expires.
     */
    public Notification(LocalisedString title,
                        String id,
                        NotificationType type,
                        Date updated,
                        int priority,
                        boolean persistent,
                        URL url,
                        FormattedMessage message) throws NullPointerException {
        this(title, id, type, null, null, 0, updated, priority, persistent, url, message);
    }
    
    Notification(LocalisedString title,
                 String id,
                 NotificationType type,
                 Date start,
                 Date end,
                 int delay,
                 Date updated,
                 int priority,
                 boolean persistent,
                 URL url,
                 FormattedMessage message) throws NullPointerException {
        // Title, id and type are required, plus at least one of url or message; otherwise
        // NullPointerException is thrown before anything is stored.
        if (title == null || id == null || type == null || (url == null && message == null))
            throw new NullPointerException("Notification: missing required parameter");
        this.start = start;
        this.end = end;
        this.delay = delay;
        notification = new ClientNotification(title, id, type, updated, priority, persistent, url, message);
    }
    public String getId() {
        return notification.getId();
    }
    
    Date getStart() {
        return start;
    }
    
    int getDelay() {
        return delay;
    }
    
    Date getEnd() {
        return end;
    }
    
    ClientNotification getClientNotification() {
        return notification;
    }
    
    @Override
    public String toString() {
        return "Notification(start = " + start +
                   ", end = " + end +
                   ", delay = " + delay +
                   ", client notification = " + notification + ')';
    }
}
