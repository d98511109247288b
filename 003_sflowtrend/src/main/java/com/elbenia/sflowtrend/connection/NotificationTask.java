/*
 * Shows server notifications in the main window at most once each. queueNewNotifications fetches
 * the list and queues ids that are neither seen this session nor marked displayed in preferences.
 * A daemon thread running run() takes them one at a time, shows each on the Swing thread, and
 * records a successful display in preferences. refreshEnabled starts or stops that thread to
 * follow the alerts option, and it runs again whenever the main window reports enabled flags.
 */
package com.elbenia.sflowtrend.connection;

import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.NotificationsResponse;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Queues client notifications and shows each one in the main window,
 * unless it has already been displayed. Displayed notifications are
 * remembered in preferences. Runs only while alerts are enabled in the
 * options.
 */

class NotificationTask implements Runnable, FlagsListener {
    private static final String DISPLAYED_KEY = "displayed";
    private static final Preferences messagesNode =
	Preferences.userRoot().node(SFlowTrend.PREFS_ROOT + "/messages");
    private static final String NOTIFICATIONS_NAME = "Notifications";
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.client");

    private URL url;
    private LocalClient controller;
    private Thread thread;
    /**
     * Read by the worker loop; it is set true before the thread starts and false before the thread
     * is interrupted.
     */
    boolean running = false;

    private LinkedBlockingQueue<ClientNotification> queue =
	new LinkedBlockingQueue<ClientNotification>();
    private Set<String> seen = new HashSet<String>();

    NotificationTask(URL url, LocalClient controller) {
	this.url = url;
	this.controller = controller;

	controller.getMainWindow().addRefreshListener(this);
	refreshEnabled();
    }

    private synchronized void refreshEnabled() {
	boolean showAlerts = Options.getInstance().isShowAlerts();

	if (showAlerts && !running) startThread();
	else if (!showAlerts && running) stopThread();
    }

    private synchronized void startThread() {
	if (thread == null) {
	    running = true;
	    thread = new Thread(this, NOTIFICATIONS_NAME);
	    thread.setDaemon(true);
	    thread.start();

	    // The list is fetched right after starting, so notifications already pending on the server
	    // are queued as soon as alerts turn on.
	    try { queueNewNotifications(); } catch (ConnectionException ex) {
		controller.handleConnectionException("NotificationTask.start", ex);
	    }
	}
	else {
	    LOG.severe("NotificationTask: attempt to start already running notification thread");
	}
    }

    synchronized void stopThread() {
	if (thread != null) {
	    running = false;
	    // Interrupting wakes the worker from queue.take so it sees running is false and leaves its
	    // loop.
	    thread.interrupt();
	    thread = null;
	}
    }

    @Override
    public void onFlagsChanged(FlagsEvent flagsEvent) {
	if (flagsEvent.getEnabled()) refreshEnabled();
    }

    synchronized void queueNewNotifications() throws ConnectionException {
	NotificationsResponse response = controller.getNotifications();
	Set<String> ids = new HashSet<String>();

	for (ClientNotification n : response.getNotifications()) {
	    String id = n.getId();

	    // seen stops a notification returned by repeated fetches from being queued twice in one
	    // session; the displayed flag in preferences covers earlier sessions.
	    if (!seen.contains(id)) {
		seen.add(id);

		boolean displayed = false;
		try {
		    if (messagesNode.nodeExists(id)) {
			Preferences node = messagesNode.node(id);
			displayed = node.getBoolean(DISPLAYED_KEY, false);
		    }
		}
		catch (BackingStoreException ex) {}

		if (!displayed) queue.offer(n);
	    }

	    ids.add(id);
	}

	// Only a complete list proves that a stored id is gone from the server, so stored entries are
	// pruned only then. For example, stored ids a and b with a complete list holding only b
	// removes a.
	if (response.isComplete()) {
	    try {
		for (String name : messagesNode.childrenNames()) {
		    if (!ids.contains(name)) {
			messagesNode.node(name).removeNode();
		    }
		}
	    }
	    catch (BackingStoreException ex) {
		LOG.warning("NotificationTask: error removing redundant notifications: " +
			    ex.getMessage());
	    }
	}
    }

    @Override
    public void run() {
	while (running) {
	    try {
		final ClientNotification n = queue.take();
		final AtomicReference result = new AtomicReference(false);

		try {
		    // invokeAndWait blocks until the window returns its answer, so result is set before it
		    // is checked. If showing throws, result stays false and the notification is not marked
		    // displayed.
		    SwingUtilities.invokeAndWait(new Runnable() {
			    @Override
			    public void run() {
				result.set(controller.getMainWindow().showNotification(url, n));
			    }
			});
		}
		catch (InvocationTargetException ex) {
		    LOG.warning("NotificationTask: error displaying notification: " + ex.getMessage());
		    ex.printStackTrace(System.err);
		}

		if ((Boolean)result.get()) {
		    messagesNode.node(n.getId()).putBoolean(DISPLAYED_KEY, true);
		}
	    }
	    catch (InterruptedException ex) {}
	}
    }
}
