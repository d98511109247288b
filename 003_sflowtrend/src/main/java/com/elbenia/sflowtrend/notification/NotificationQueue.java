/*
 * Keeps the set of client notifications that are currently active and republishes them when they
 * change. As a TimerTask it runs five seconds after construction and then daily, each time
 * starting a daemon thread that fetches the JSON index, falls back to ATOM, replaces all alert and
 * update entries and recomputes. Local code adds or removes notifications through update, which
 * also recomputes. Activation times derived from delays are kept in a preferences node, keyed by
 * notification id, so a delay counts from the first sighting across restarts. All access to the
 * pending map and the refresh happens under the pendingByKey lock.
 */
package com.elbenia.sflowtrend.notification;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.NotificationsResponse;
import com.elbenia.sflowtrend.notification.ClientNotification.NotificationType;
import com.elbenia.sflowtrend.ui.SFlowTrend;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom2.JDOMException;

/**
 * Client notifications
 */
public class NotificationQueue extends TimerTask {
    
    private static final String THREAD_NAME = "Notifications";
    private static final String PREFS_NODE = "notifications";
    
    /**
     * First fetch five seconds after scheduling, then once every 24 hours.
     */
    private static final long INITIAL_DELAY_MS = 1000 * 5;  // 5 seconds
    private static final long PERIOD_MS = 1000 * 60 * 60 * 24;  // 24 hours
    
    /**
     * Shared across instances, so the date arithmetic in refresh locks it.
     */
    private static final Calendar calendar = Calendar.getInstance();
    
    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.server.notification");
    
    private LocalServer localServer;
    
    private URL jsonUrl;
    private URL atomUrl;
    
    private Preferences preferences;
    /**
     * Replaced by a new unmodifiable list on change, never mutated, so snapshot can return it
     * directly.
     */
    private List<ClientNotification> notifications = Collections.unmodifiableList(new ArrayList<>());
    /**
     * Every known notification, active or not, keyed by id; guarded by its own monitor.
     */
    private Map<String,Notification> pendingByKey = new HashMap<>();
    /**
     * Per-key counters for nextId, held only in memory.
     */
    private Map<String,Long> sequenceByKey = new HashMap<>();
    /**
     * Set true after a successful fetch and false after both formats fail.
     */
    private boolean loaded = false;
    
    public NotificationQueue(LocalServer localServer, Timer timer, Preferences preferences) {
        this.localServer = localServer;
        this.preferences = preferences.node(PREFS_NODE);
        // The value "_default" selects the URL built into the server resources.
        String jsonUrlString = Configuration2.jsonNotificationURL.getValue();
        if (jsonUrlString.equals("_default"))
            jsonUrlString = ServerResource.notificationJsonUrl.getText();
        String atomUrlString = Configuration2.atomNotificationURL.getValue();
        if (atomUrlString.equals("_default"))
            atomUrlString = ServerResource.notificationAtomUrl.getText();
        try {
            jsonUrl = new URL(jsonUrlString);
            atomUrl = new URL(atomUrlString);
            // The task is scheduled only when both URLs parse; otherwise no fetch ever runs.
            timer.scheduleAtFixedRate(this, INITIAL_DELAY_MS, PERIOD_MS);
        } catch (MalformedURLException exception) {
            LOGGER.warning("NotificationQueue: Malformed URL: " + exception);
        }
    }
    
    //
    // Client API
    //
    
    public synchronized NotificationsResponse snapshot() {
        // Returns the current list and whether the last fetch succeeded, read under this object's
        // monitor.
        return new NotificationsResponse(notifications, loaded);
    }
    
    public void add(Notification notification) {
        update(null, notification);
    }
    
    public void remove(String id) {
        update(id, null);
    }
    
    public void update(String id, Notification notification) {
        // Removal runs before insertion, so passing an existing id with its replacement swaps the
        // entry.
        synchronized (pendingByKey) {
            if (id != null)
                pendingByKey.remove(id);
            if (notification != null)
                pendingByKey.put(notification.getId(), notification);
            refresh();
        }
    }
    
    //
    // Internal
    //
    
    private void putAll(List<Notification> notifications) {
        synchronized (pendingByKey) {
            for (Notification notification : notifications)
                pendingByKey.put(notification.getId(), notification);
            refresh();
        }
    }
    
    /**
     * Callers must hold the pendingByKey lock, since this iterates the map and prunes preferences
     * against it.
     */
    private void refresh() {
        Date now = new Date();
        List<ClientNotification> active = new ArrayList<>();
        for (Notification notification : pendingByKey.values()) {
            Date activation;
            // Zero means no stored activation time for this id.
            long activationTime = preferences.getLong(notification.getId(), 0);
            if (activationTime > 0)
                activation = new Date(activationTime);
            else {
                activation = notification.getStart();
                if (activation == null)
                    activation = now;
                int delay = notification.getDelay();
                // Only delayed notifications get their activation stored: with no start, delay 3
                // and first sighting on day D, activation becomes D+3 and later refreshes reuse it
                // instead of pushing it forward.
                if (delay > 0) {
                    synchronized (calendar) {
                        calendar.setTime(activation);
                        calendar.add(Calendar.DAY_OF_YEAR, delay);
                        activation = calendar.getTime();
                    }
                    preferences.putLong(notification.getId(), activation.getTime());
                }
            }
            // Active when activation is now or earlier and the end, if any, is not yet past.
            if (!activation.after(now)) {
                Date end = notification.getEnd();
                if (end == null || !end.before(now))
                    active.add(notification.getClientNotification());
            }
        }
        Collections.sort(active);
        // Relies on ClientNotification.equals, so sessions are notified only when id, type, update
        // time or priority of the sorted list differs.
        if (!active.equals(notifications)) {
            notifications = Collections.unmodifiableList(active);
            localServer.onSessionsChanged();
        }
        try {
            // Remove activation time preferences for notifications which no longer
            // exist
            for (String key : preferences.keys()) {
                if (!pendingByKey.containsKey(key))
                    preferences.remove(key);
            }
            preferences.flush();
        } catch (BackingStoreException exception) {
            LOGGER.warning("Error flushing notification start times: " + exception.getLocalizedMessage());
        }
    }
    
    @Override
    public void run() {
        // Fetching runs on its own daemon thread so the timer thread returns at once and the fetch
        // cannot keep the JVM alive.
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                String productFilter = null;
                // Without configuration the product filter stays null, which excludes
                // product-specific alerts.
                if (localServer.isConfigured())
                    productFilter = SFlowTrend.getProductName();
                String versionFilter = SFlowTrend.getVersion();
                int revision = SFlowTrend.getRevision();
                List<Notification> index = null;
                try {
                    index = AlertIndex.parseJson(jsonUrl, productFilter, versionFilter, revision);
                } catch (IOException | NullPointerException exception) {
                    LOGGER.warning("Exception loading JSON notifications: " + exception.getMessage());
                    try {
                        index = AlertIndex.parseAtom(atomUrl, productFilter, versionFilter, revision);
                    } catch (IOException | JDOMException | ParseException | IllegalNodeException | NullPointerException exception2) {
                        LOGGER.warning("Exception loading ATOM notification index: " + exception2.getMessage());
                        // The pending map is left untouched when both fetches fail.
                        loaded = false;
                    }
                }
                if (index != null) {
                    synchronized (pendingByKey) {
                        // Remove existing alert and update notifications
                        Iterator<String> iterator = pendingByKey.keySet().iterator();
                        while (iterator.hasNext()) {
                            NotificationType type = pendingByKey.get(iterator.next())
                                                                .getClientNotification()
                                                                .getType();
                            if (type == NotificationType.alert || type == NotificationType.update)
                                iterator.remove();
                        }
                        // Takes pendingByKey first, then this object's monitor, so snapshot sees
                        // the new list and loaded together.
                        synchronized (NotificationQueue.this) {
                            putAll(index);
                            loaded = true;
                        }
                    }
                    if (LOGGER.isLoggable(Level.FINE))
                        LOGGER.fine("NotificationQueue.run: alert index = " + index);
                }
            }
        }, THREAD_NAME);
        thread.setDaemon(true);
        thread.start();
    }
    
    //
    // Identifier generation
    //
    
    public String nextId(String key) {
        // Counts from 1 per key, so successive calls with "scan" give "scan-1" and then "scan-2".
        String id;
        synchronized (sequenceByKey) {
            Long sequence = sequenceByKey.get(key);
            if (sequence == null)
                sequence = 1L;
            else
                sequence++;
            sequenceByKey.put(key, sequence);
            id = key + '-' + sequence;
        }
        return id;
    }
}
