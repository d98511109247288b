/*
 * Queues server events with strictly increasing timestamps and delivers them to subscribed
 * event-stream responders, either pushed by a background thread or pulled by polling. publish and
 * enqueue append under the instance monitor and call notifyAll. The daemon UpdateQueueRunner
 * blocks in waitForUpdates and fans each new batch out to subscribers, filtering out events
 * addressed to other connections. fetchUpdates serves a caller-supplied cursor with an optional
 * bounded wait, and a timer task drops entries older than the retention period. Timestamps act as
 * cursors: each batch carries a tail timestamp that the client passes back as its next lastUpdate.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.api.model.UpdateBatch;
import com.elbenia.sflowtrend.model.event.Event;
import com.elbenia.sflowtrend.jpow.EventStreamResponder;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage event updates for servers.
 */
public class ServerUpdates {
    /**
     * Configuration values are read once when the class loads; timeout and retention are in
     * milliseconds.
     */
    private static final long serverUpdateTimeout = Configuration2.serverUpdateTimeout.getInt();
    private static final long purgeInterval = 60 * 1000;
    private static final long updateRetention = Configuration2.serverUpdatePurgeRetention.getInt();
    private static final String queueRunnerName = "JPoWUpdatesQueueRunner";
    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.server");
    
    /**
     * Oldest first, with strictly increasing timestamps; guarded by this object's monitor.
     * subscribers is guarded by its own monitor.
     */
    private ArrayDeque<ServerUpdate> queue;
    private Map<ConnectionId, EventStreamResponder> subscribers;
    
    ServerUpdates(Timer timer) {
        queue = new ArrayDeque<ServerUpdate>();
        subscribers = new HashMap<ConnectionId, EventStreamResponder>();
        
        timer.schedule(new PurgeTask(), purgeInterval, purgeInterval);
        new UpdateQueueRunner().start();
    }

    /**
     * Registers the responder, then sends at once, without waiting, any queued events after
     * lastUpdate meant for this connection. Holding this monitor blocks enqueue while the catch-up
     * is sent.
     */
    public synchronized void subscribe(ConnectionId connection, Date lastUpdate, EventStreamResponder responder) {
        synchronized (subscribers) {
            subscribers.put(connection, responder);
        }

        UpdateBatch updates = fetchUpdates(lastUpdate, connection, false);
        try {
            if (!updates.getUpdates().isEmpty())
                responder.sendEvent(updates);
        } catch (IOException e) {
            log.log(Level.WARNING, () -> "IO Exception sending update to webSocket: " + e.getLocalizedMessage());
        }
    }

    public void unsubscribe(ConnectionId connection) {
        synchronized (subscribers) {
            subscribers.remove(connection);
        }
    }
        
    synchronized void publish(Event u) {
        enqueue(u, null);
    }
    
    /**
     * A null id broadcasts the event; otherwise it is meant only for that connection.
     */
    synchronized void enqueue(Event u, ConnectionId id) {
        Date when = new Date();
        
        ServerUpdate tailUpdate = queue.peekLast();
        // Keeps timestamps unique and increasing; if the tail is stamped 1000 and now is also
        // 1000, the new entry gets 1001, so "after cutoff" comparisons never skip or repeat an
        // event.
        if (tailUpdate != null && when.after(tailUpdate.getTimestamp()) == false) {
            when.setTime(tailUpdate.getTimestamp().getTime() + 1);
        }

        queue.add(new ServerUpdate(u, when, id));
        
        // Wakes both the queue runner in waitForUpdates and any poller waiting in fetchUpdates.
        notifyAll();
    }
    
    /**
     * With an empty queue the current time serves as the cursor.
     */
    synchronized Date getLastUpdateTime() {
        ServerUpdate tail = queue.peekLast();
        if (tail != null)
            return tail.getTimestamp();
        else
            return new Date();  // latest
    }

    /**
     * Collects events after lastTail meant for id, newest first, then reverses them. With
     * forceWait it waits up to serverUpdateTimeout in total. A timeout of 30000 with a wake-up
     * after 12000 by another client's event waits again for at most 18000.
     */
    synchronized UpdateBatch fetchUpdates(Date lastTail, ConnectionId id, boolean forceWait) {
        long waitTime = serverUpdateTimeout;
        Date tail = lastTail;
        ValidUpdateIterator validUpdates = new ValidUpdateIterator(tail, id);

        while (forceWait && waitTime > 0 && !validUpdates.hasNext()) {
            ServerUpdate arrayLast = queue.peekLast();
            // When nothing for this id lies after the cursor, moving the cursor to the newest
            // entry loses nothing and skips other clients' events on the next scan.
            if (arrayLast != null)
                tail = arrayLast.getTimestamp();

            // avoid long blocking
            long startTime = System.currentTimeMillis();
            try {
                wait(waitTime);
                waitTime -= (System.currentTimeMillis() - startTime);
            } catch (InterruptedException e) {
                // give up when interrupted
                return new UpdateBatch(Collections.emptyList(), tail);
            }

            // Rebuilt after each wait, because the deque may have changed while the monitor was
            // released.
            validUpdates = new ValidUpdateIterator(tail, id);
        }
        
        // recompute tail (in case it changed while waiting)
        ServerUpdate last = queue.peekLast();

        // Events found are returned even when the timeout has used up waitTime; otherwise the
        // batch tail still advances to the last queued event.
        if (validUpdates.hasNext()) {
            List<Event> updateArray = new ArrayList<Event>();

            do {
                updateArray.add(validUpdates.next().getUpdate());
            } while (validUpdates.hasNext());

            // The iterator walks newest to oldest, so reversing gives chronological order.
            Collections.reverse(updateArray);

            return new UpdateBatch(updateArray, last.getTimestamp());
        }

        return new UpdateBatch(Collections.emptyList(),
                (last != null) ? last.getTimestamp() : tail);
    }
    
    /* return valid updates SINCE lastUpdate, if available. Block if none
     * available */
	synchronized List<ServerUpdate> waitForUpdates(Date lastUpdate) {
        List<ServerUpdate> updates = new ArrayList<ServerUpdate>();
        
        do {
            ServerUpdate tail = queue.peekLast();
        
            // before(...) == false means the tail is at or before lastUpdate, so there is nothing
            // new yet.
            if (tail == null || lastUpdate.before(tail.getTimestamp()) == false) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // interrupted - keep waiting
                }
            } else {
        
                Iterator<ServerUpdate> iterator = queue.descendingIterator();
        
                for (;;) {
                    ServerUpdate su = iterator.next();
            
                    if (su.getTimestamp().after(lastUpdate))
                        updates.add(su);
            
                    // Stops at the oldest entry or at the first entry no newer than lastUpdate;
                    // because timestamps increase, everything older is also old.
                    if (iterator.hasNext() == false || (lastUpdate.before(su.getTimestamp()) == false))
                        break;
                }

                Collections.reverse(updates);
            }
        } while (updates.isEmpty());
        
        return updates;
    }
    
    private static class ServerUpdate {
        private Event update;
        private Date timestamp;
        private ConnectionId client;
        
        ServerUpdate(Event update, Date timestamp, ConnectionId client) {
            this.update = update;
            this.timestamp = timestamp;
            this.client = client;
        }
        
        Event getUpdate() {
            return update;
        }
        
        final Date getTimestamp() {
            return timestamp;
        }

        final ConnectionId getClient() {
            return client;
        }
        
        /**
         * True for broadcasts, where client is null, and for entries addressed to id.
         */
        final boolean isFor(ConnectionId id) {
            return (client != null && client.equals(id) == false) ? false : true;
        }
        
        public String toString() {
            return "ServerUpdate: " + timestamp.getTime() + ": " + client + " = " + update.getClass();
        }
    }

    private class PurgeTask extends TimerTask {
        public void run() {
            // Because timestamps increase from the head, removal stops at the first entry inside
            // the retention window. A client whose cursor is older than purged entries simply
            // misses them.
            Date discardLimit = new Date(System.currentTimeMillis() - updateRetention);
            
            synchronized (ServerUpdates.this) {
                ServerUpdate torch = queue.peek();
                
                while (torch != null && torch.getTimestamp().before(discardLimit)) {
                    queue.remove();
                    torch = queue.peek();
                }
            }
        }
    }
    
    private class UpdateQueueRunner extends Thread {
        UpdateQueueRunner() {
            super(queueRunnerName);
            // Daemon, so this thread does not keep the JVM alive.
            setDaemon(true);
        }

        public void run() {
            // Starting at the epoch makes the first call return every queued entry.
            Date lastUpdate = new Date(0);
            
            for (;;) {
                List<ServerUpdate> updates = waitForUpdates(lastUpdate);
                // waitForUpdates never returns an empty list, so indexing the last element is
                // valid.
                lastUpdate = updates.get(updates.size() - 1).getTimestamp();

		// isGlobal becomes true as soon as any entry names a connection, which selects the
		// per-subscriber filtering path. When it stays false every entry is a broadcast, and one
		// shared batch goes to all subscribers.
		boolean isGlobal = false;
		for (Iterator<ServerUpdate> iter = updates.iterator(); !isGlobal && iter.hasNext(); ) {
		    ServerUpdate su = iter.next();
		    if (su.getClient() != null)
			isGlobal = true;
		}

                if (isGlobal == false) {
                    List<Event> universalUpdates = new ArrayList<Event>(updates.size());
                    for (ServerUpdate su : updates) {
                        universalUpdates.add(su.getUpdate());
                    }
                    UpdateBatch batch = new UpdateBatch(universalUpdates, lastUpdate);

                    synchronized (subscribers) {
                        // Sends happen while holding the subscribers monitor, so subscribe and
                        // unsubscribe wait for them to finish. A failing responder is logged or
                        // reported and the loop moves on.
                        for (EventStreamResponder responder : subscribers.values()) {
                            try {
                                responder.sendEvent(batch);
                            } catch (IOException e) {
                                log.log(Level.WARNING, () -> "IO Exception sending update to webSocket: " + e.getLocalizedMessage());
                            } catch (IllegalStateException e) {
                                Debugger.reportInternalError("JPoW update queue runner", e);
                            }
                        }
                    }
                } else {
                    synchronized (subscribers) {
                        for (Map.Entry<ConnectionId, EventStreamResponder> sub : subscribers.entrySet()) {
                            List<Event> updateBatch = new ArrayList<Event>(updates.size());
                            ConnectionId subId = sub.getKey();

                            for (ServerUpdate su : updates) {
                                ConnectionId updateId = su.getClient();

                                // Entries addressed to other connections are skipped, and a
                                // subscriber left with nothing receives no batch.
                                if (updateId != null && updateId.equals(subId) == false)
                                    continue;

                                updateBatch.add(su.getUpdate());
                            }

                            if (updateBatch.isEmpty() == false) {
                                try {
                                    sub.getValue().sendEvent(new UpdateBatch(updateBatch, lastUpdate));
                                } catch (IOException e) {
                                    log.log(Level.WARNING, () -> "IO Exception sending update to webSocket: " + e.getLocalizedMessage());
                                } catch (IllegalStateException e) {
                                    Debugger.reportInternalError("JPoW update queue runner", e);
                                }
                            }
                        }
                    }
                }
            } // for (;;)
        }
    }
    
    /**
     * Walks the queue newest to oldest, yielding entries after cutoff that are meant for client,
     * and ends at the first entry at or before cutoff. pending holds the entry found by hasNext
     * for the following next. It must be used under the ServerUpdates monitor, because it iterates
     * the deque directly.
     */
    private class ValidUpdateIterator implements Iterator<ServerUpdate> {
        private Date cutoff;
        private ConnectionId client;
        private Iterator<ServerUpdate> iterator;
        private ServerUpdate pending;
        
        ValidUpdateIterator(Date cutoff, ConnectionId client) {
            iterator = queue.descendingIterator();
            pending = null;
            
            this.cutoff = cutoff;
            this.client = client;
        }
        
        public boolean hasNext() {
            if (pending != null) {
                return true;
            }
            
            while (iterator.hasNext()) {
                ServerUpdate update = iterator.next();
                
                if (update.getTimestamp().after(cutoff) == false) {
                    return false;
                } else if (update.isFor(client)) {
                    pending = update;
                    return true;
                }
            }            
            
            return false;
        }
        
        public ServerUpdate next() throws NoSuchElementException {
            if (pending != null) {
                ServerUpdate ret = pending;
                pending = null;
                
                return ret;
            }
            
            for (;;) {
                ServerUpdate update = iterator.next();
                
                if (update.getTimestamp().after(cutoff) == false) {
                    // Running past the cutoff throws, as does iterator.next when the deque is
                    // exhausted.
                    throw new NoSuchElementException("ServerUpdates.ValidIterator.next: no valid entry available");
                } else if (update.isFor(client)) {
                    return update;
                }
            }
        }
        
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("ServerUpdates.ValidIterator.remove: remove not supported");
        }
    }
}
