/*
 * Keeps the set of notifications shown to clients and refreshes it from the remote alert index
 * once a day on a shared Timer. Notifications live in byId keyed by id. Every change takes the
 * byId lock and ends in rebuild, which works out each start time, keeps those inside their window,
 * sorts them and swaps in a new unmodifiable list, calling sendRefresh only when that list
 * differs. Fetches run on a separate daemon thread, so network I/O does not hold the timer thread.
 * nextId hands out per-prefix sequence ids for locally added notifications.
 */
package com.elbenia.sflowtrend.notification;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.api.model.NotificationBatch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom2.JDOMException;

public class NotificationQueue extends TimerTask
{
    private static final String THREAD_NAME = "Notifications";

    private static final String PREFS_NODE = "notifications";
    // Delay of first update.
    private static final long INITIAL_DELAY_MS = 5 * 1000;
    // Interval between updates.
    private static final long PERIOD_MS = 24 * 60 * 60 * 1000;

    /**
     * Shared Calendar, used only while holding its own monitor.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();

    private static final Logger LOGGER =
            Logger.getLogger("com.elbenia.sflowtrend.server.notification");

    private LocalServer context;

    private URL jsonUrl;
    private URL atomUrl;

    private Preferences prefs;

    /**
     * Replaced wholesale and never changed in place, so snapshot can hand it out directly.
     */
    private List<ClientNotification> notifications =
            Collections.unmodifiableList(new ArrayList<ClientNotification>());
    
    private Map<String, Notification> byId = new HashMap<>();

    private Map<String, Long> idCounters = new HashMap<>();

    /**
     * Set true once a remote fetch has been merged, and false when both the JSON and Atom loads
     * fail.
     */
    private boolean loaded = false;

    /**
     * A configured value of "_default" selects the built-in resource URL. If either URL is
     * malformed the timer is not scheduled, so no remote fetch ever runs, but add and remove still
     * work.
     */
    public NotificationQueue (LocalServer context, Timer timer,
            Preferences parentPrefs)
    {
        this.context = context;
        prefs = parentPrefs.node(PREFS_NODE);
        
        String url = Configuration2.jsonNotificationURL.getValue();
        if (url.equals("_default"))
        {
            url = ServerResource.notificationJsonUrl.getText();
        }
        
        String atomUrl = Configuration2.atomNotificationURL.getValue();
        if (atomUrl.equals("_default"))
        {
            atomUrl = ServerResource.notificationAtomUrl.getText();
        }
        
        try
        {
            jsonUrl = new URL (url);
            this.atomUrl = new URL (atomUrl);
            timer.scheduleAtFixedRate(this, INITIAL_DELAY_MS, PERIOD_MS);
        }
        catch (MalformedURLException e)
        {
            LOGGER.warning("NotificationQueue: Malformed URL: " + e);
        }
    }

    /**
     * The fetch thread merges its results and sets loaded together under this same lock, so a
     * snapshot never pairs loaded true with the list from before that merge.
     */
    public synchronized NotificationBatch snapshot ()
    {
        return new NotificationBatch (notifications, loaded);
    }

    public void add (Notification notification)
    {
        update(null, notification);
    }

    public void remove (String id)
    {
        update (id, null);
    }

    /**
     * Removal happens before addition, so update(id, replacement) with the same id leaves the
     * replacement. Each call triggers exactly one rebuild.
     */
    public void update (String remove, Notification add)
    {
        synchronized (byId)
        {
            if (remove != null)
                byId.remove(remove);
            
            if (add != null)
                byId.put(add.getId(), add);

            rebuild();
        }
    }

    private void putAll (List<Notification> notifications)
    {
        synchronized (byId)
        {
            for (Notification notification : notifications)
                byId.put(notification.getId(), notification);

            rebuild();
        }
    }

    /**
     * Callers hold the byId lock.
     */
    private void rebuild ()
    {
        Date now = new Date ();
        List<ClientNotification> notes = new ArrayList<> ();
        for (Notification notification : byId.values())
        {
            // When a notification has a delay, its computed start time is saved
            // the first time it's seen by this client.  By doing this, the
            // event is seen days_delay days after its start date or, without
            // one, after the first time it appears on this client.
            long startTs = prefs.getLong(notification.getId(), 0);
            Date start = null;
            // A stored start is reused so the delay is not pushed forward on every rebuild.
            // Example: no start date, delay 3, first seen on day 10 at 10:00 gives a stored start
            // of day 13 at 10:00. Without a delay nothing is stored, and start becomes now, so the
            // notification shows at once.
            if (startTs > 0)
            {
                start = new Date (startTs);
            }
            else
            {
                start = notification.getStart();
                if (start == null)
                    start = now;
                
                int days = notification.getDelay();
                if (days > 0)
                {
                    synchronized (CALENDAR)
                    {
                        CALENDAR.setTime(start);
                        CALENDAR.add(Calendar.DAY_OF_YEAR, days);
                        start = CALENDAR.getTime();
                    }
                    prefs.putLong(notification.getId(), start.getTime());
                }
            }
            
            // Visible when start is at or before now and end is absent or not yet passed.
            if (!start.after(now))
            {
                Date end = notification.getEnd();
                if (end == null || !end.before(now))
                    notes.add(notification.getClientNotification());
            }
        }

        // Sorting first makes the list comparison order-stable; equals compares element by element
        // using ClientNotification.equals.
        Collections.sort(notes);
        if (!notes.equals(notifications))
        {
            notifications = Collections.unmodifiableList(notes);
            context.sendRefresh();
        }
        
        // Drops saved start times for ids no longer present, so a delayed notification that
        // disappears and comes back starts its delay again. flush writes the changes to the
        // backing store.
        try
        {
            for (String id : prefs.keys())
            {
                if (!byId.containsKey(id))
                    prefs.remove(id);
            }
            prefs.flush();
        }
        catch (BackingStoreException e)
        {
            LOGGER.warning("Error flushing notification start times: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Timer callback: starts a new daemon thread for each fetch.
     */
    @Override
    public void run ()
    {
        Thread notThread = new Thread (new Runnable ()
        {
            @Override
            public void run ()
            {
                // Product is sent only once the server is configured; a null product matches only
                // alerts without a product pattern.
                String product = null;
                if (context.isConfigured ())
                    product = SFlowTrend.getProductName();
                String version = SFlowTrend.getVersion();
                int build = SFlowTrend.getRevision();
                List<Notification> notifications = null;
                try
                {
                    notifications = AlertIndex.loadJson (jsonUrl, product,
                            version, build);
                }
                catch (IOException | NullPointerException e)
                {
                    LOGGER.warning ("Exception loading JSON notifications: " + e.getMessage());
                    try
                    {
                        notifications = AlertIndex.loadAtom (atomUrl, product,
                                version, build);
                    }
                    catch (IOException | JDOMException | ParseException 
                            | IllegalNodeException | NullPointerException e1)
                    {
                        LOGGER.warning ("Exception loading ATOM notification index: "+ e1.getMessage ());
                        loaded = false;
                    }
                }

                // If both loads fail, byId is left as it was, so earlier alerts stay visible.
                if (notifications != null)
                {
                    synchronized (byId)
                    {
                        // Only alert and update entries are removed before merging; system entries
                        // added locally survive. Removal does not rebuild; putAll rebuilds once.
                        // Locks are taken byId first, then this.
                        Set<String> ids = byId.keySet();
                        for (Iterator<String> i = ids.iterator(); i.hasNext();)
                        {
                            String id = i.next();
                            Notification note = byId.get(id);
                            ClientNotification.Type type = note.getClientNotification().getType();
                            if (type == ClientNotification.Type.alert ||
                                    type == ClientNotification.Type.update)
                                i.remove();
                        }
                        synchronized (NotificationQueue.this)
                        {
                            putAll(notifications);
                            loaded = true;
                        }
                    }
                    
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.fine("NotificationQueue.run: alert index = " + notifications);
                    }
                }
            }
        }, THREAD_NAME);
        notThread.setDaemon(true);
        notThread.start();
    }

    /**
     * Example: "sys" gives "sys-1", then "sys-2". Counters are kept only in memory, so a restart
     * begins again at 1.
     */
    public String nextId (String prefix)
    {
        String result;
        synchronized (idCounters)
        {
            Long prev = idCounters.get (prefix);
            Long nextAsLong;
            if (prev == null)
                nextAsLong = 1L;
            else
                nextAsLong = prev + 1;
            idCounters.put (prefix, nextAsLong);
           
            result = prefix + "-" + nextAsLong;
        }
        
        return result;
    }
}
