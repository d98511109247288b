/*
 * Pairs a ClientNotification with server-side scheduling data: an optional start date, an end date
 * and a delay in days. NotificationQueue uses that data to decide when the notification is
 * visible; only the ClientNotification is handed to clients.
 */
package com.elbenia.sflowtrend.notification;

import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.net.URL;
import java.util.Date;

public class Notification
{
    private ClientNotification clientNotification;

    private Date start;

    private Date end;

    private int delay;

    /**
     * For notifications visible at once: no start, no end and no delay.
     */
    public Notification(LocalisedString title, String id,
                        ClientNotification.Type type, Date updated, int priority,
                        boolean persistent, URL url, LocalisedMessage html)
        throws NullPointerException
    {
        this(title, id, type, null, null, 0, updated, priority, persistent, url, html);
    }

    /**
     * Throws NullPointerException unless title, id and type are set and at least one of url or
     * html is. The delay is not checked; rebuild only acts on a positive one.
     */
    Notification(LocalisedString title, String id,
                        ClientNotification.Type type, Date start, Date end,
                        int delay, Date updated, int priority,
                        boolean persistent, URL url, LocalisedMessage html)
        throws NullPointerException
    {
        if (title == null || id == null || type == null ||
                (url == null && html == null))
            throw new NullPointerException ("Notification: missing required parameter");

        this.start = start;
        this.end = end;
        this.delay = delay;
        this.clientNotification = new ClientNotification(title, id, type, updated,
                priority, persistent, url, html);
    }

    /**
     * Key under which NotificationQueue stores the notification and its saved start time.
     */
    public String getId () { return clientNotification.getId (); }

    Date getStart () { return start; }

    int getDelay () { return delay; } 

    Date getEnd () { return end; }
    
    ClientNotification getClientNotification () { return clientNotification; }

    @Override
    public String toString ()
    {
        return "Notification(" +
                "start = " + start +
                ", end = " + end +
                ", delay = " + delay +
                ", client notification = " + clientNotification + 
                ")";
    }
}
