package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.config.UpdatesResponse;
import com.elbenia.sflowtrend.connection.event.ConnectionEvent;
import com.elbenia.sflowtrend.ui.AppProps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/** maintains recent list of updates */
public class ServerUpdates {
    
    private static final long timeoutMillis = AppProps.getInt("server.update.timeout");
    private static final long sweepIntervalMillis = 60000;
    
    private static final long purgeRetentionMillis =
            AppProps.getInt("server.update.purgeRetention");
    
    private ArrayDeque<UpdateEntry> updates = new ArrayDeque<>();
    
    private static class UpdateEntry {
        
        private ConnectionEvent     update;
        private Date timestamp;
        private Object              tag;
        
        UpdateEntry(ConnectionEvent update, Date timestamp, Object tag) {
            this.update = update;
            this.timestamp = timestamp;
            this.tag = tag;
        }
        
        ConnectionEvent getUpdate() { return update; }
        
        final Date getTimestamp() { return timestamp; }
        
        final boolean matchesTag(Object tag) {
            // An entry published without a tag matches every waiter. A tagged entry matches only
            // an equal tag, so a null waiter tag receives only untagged entries.
            return this.tag == null || this.tag.equals(tag);
        }
    }
    
    ServerUpdates(Timer timer) {
        // The first purge runs one sweep interval after construction and then repeats at that same
        // interval.
        timer.schedule(new PurgeTask(), sweepIntervalMillis, sweepIntervalMillis);
    }
    
    /**
     * Publish the specified update event to any listeners
     */
    synchronized void publish(ConnectionEvent update) {
        publishTagged(update, null);
    }
    
    /**
     * Publish, with an associated tag.
     *
     * If the tag is not null, it will be matched against any tag supplied with waitForUpdates()
     *
     */
    synchronized void publishTagged(ConnectionEvent update, Object tag) {
        
        Date now = new Date();
        UpdateEntry lastEntry = updates.peekLast();
        // Timestamps must be strictly increasing so that a client resuming from the last timestamp
        // it was given never misses or repeats an entry. If the clock has not moved past the last
        // entry, or has gone backwards, the new entry gets the last timestamp plus one
        // millisecond. For example, two publishes in the same millisecond at 1000 are stamped 1000
        // and 1001.
        if (lastEntry != null && ! now.after(lastEntry.getTimestamp())) {
            now.setTime(lastEntry.getTimestamp().getTime() + 1);
        }

        updates.add(new UpdateEntry(update, now, tag));
        
        // wake everyone up so that they can check to find out if their update is ready
        notifyAll();
    }
    
    /**
     * @return the time of the most recently published update. If no update
     * has ever been published, it will return a Date set to the current time
     */
    synchronized Date getLastUpdateTime() {
        
        UpdateEntry entry = updates.peekLast();
        if (entry != null) {
            return entry.getTimestamp();
        }
        // An empty list yields the current time. A client that starts from this value then
        // receives only updates published afterwards.
        return new Date();
    }
    
    /**
     * Wait for one or more updates more recent than the specified timestamp.
     * 
     * @param since the timestamp after which updates are wanted
     * @param tag the tag to match against the tags of the updates
     * @return an UpdatesResponse object including the new timestamp.
     */
    synchronized UpdatesResponse waitForUpdates(Date since, Object tag) {
        
        long maxWait = timeoutMillis;
        ValidIterator it = new ValidIterator(since, tag);
        // check if we already have any valid updates
        // note: hasNext() actually loops back over all valid updates so,
        // in theory, it could take more than maxWait millis on a large list
        while (maxWait > 0 && !it.hasNext()) {

            // increase the real lower bound, so that we don't lose any updates
            // in between the hasNext() check and the wait()
            UpdateEntry latestEntry = updates.peekLast();
            // The lower bound moves up to the newest entry before waiting. After waking, only
            // entries published during the wait are considered, so entries that were already
            // present and filtered out by tag are not checked again.
            if (latestEntry != null) {
                // reset it to be from the very latest entry
                since = latestEntry.getTimestamp();
            }
            
            // wait for a notification from publish()
            try {
                long startMillis = System.currentTimeMillis();
                this.wait(maxWait);
                long endMillis = System.currentTimeMillis();
                
                // Only the time actually spent waiting is subtracted. A wake-up caused by a
                // publish for another tag keeps the remaining budget. For example, with a 30000 ms
                // timeout and a wake-up after 12000 ms, the next wait is at most 18000 ms.
                maxWait -= (endMillis - startMillis);
                
            } catch (InterruptedException iex) {
                // interrupted: return an empty response
                return new UpdatesResponse(Collections.<Object>emptyList(), since);
            }
            
            // update the iterator so that it looks for any more recent events
            it = new ValidIterator(since, tag);
        }
        
        // This is read while the lock is still held, so the returned timestamp covers every entry
        // collected in the response.
        UpdateEntry latestEntry = updates.peekLast();
        
        // When hasNext() finds a match it holds that entry as pending, so the do/while loop below
        // always has at least one entry to take.
        if (it.hasNext()) {
            // build the list of all updates from "it" to the beginning
            List<Object> response = new ArrayList<>();
            do {
                UpdateEntry entry = it.next();
                response.add(entry.getUpdate());
            } while (it.hasNext());
            
            // the list is now in reverse time order,
            // so reverse the response list so that they go in ascending order
            Collections.reverse(response);
            
            // return the list and the new timestamp
            return new UpdatesResponse(response, latestEntry.getTimestamp());
        }
        
        // timed out
        return new UpdatesResponse(Collections.<Object>emptyList(),
                latestEntry != null ? latestEntry.getTimestamp() : since);
    }
    
    /**
     * a periodic task to clear any old entries
     */
    private class PurgeTask extends TimerTask {
        
        @Override
        public void run() {
            // The cutoff is computed before taking the lock, so time spent waiting for the lock
            // does not shift it.
            Date minTime = new Date(System.currentTimeMillis() - purgeRetentionMillis);
            
            synchronized(ServerUpdates.this) {
                UpdateEntry ue = updates.peek();
                // Removal is only from the oldest end. This relies on the ascending timestamp
                // order enforced in publishTagged, and stops at the first entry still inside the
                // retention window.
                while (ue != null && ue.getTimestamp().before(minTime)) {
                    // this entry is too old
                    updates.remove();
                    ue = updates.peek();
                }
            }
        }
        
    }
    
    /**
     * iterates through the list in reverse, ignoring any update
     * less recent than the specified Date or not matching the tag filter
     */
    private class ValidIterator implements Iterator<UpdateEntry> {
        
        private Date since;
        private Object      tagFilter;
        
        private Iterator<UpdateEntry>
                            descendingIterator = updates.descendingIterator();
        
        private UpdateEntry
                            pending = null;
        
        ValidIterator(Date since, Object tagFilter) {
            this.since = since;
            this.tagFilter = tagFilter;
        }
        
        @Override
        public boolean hasNext() {
            
            // A matching entry found by hasNext() is held here so that the following next()
            // returns it without advancing the underlying iterator again.
            if (pending != null) return true;
            
            // look through the list in reverse and take the first valid entry
            while (descendingIterator.hasNext()) {
                UpdateEntry ue = descendingIterator.next();
                
                // The deque is in ascending timestamp order and is walked from the newest end. The
                // first entry that is not after since ends the search, because every remaining
                // entry is older.
                if (! ue.getTimestamp().after(since)) {
                    
                    // this entry is too old and all others after will be too old as well
                    return false;
                    
                } else if (ue.matchesTag(tagFilter)) {
                    
                    pending = ue;
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public UpdateEntry next() throws NoSuchElementException {
            
            if (pending != null) {
                UpdateEntry res = pending;
                pending = null;
                return res;
            }
            
            while (true) {
                // With no pending entry, this consumes directly from the deque. It throws
                // NoSuchElementException when the deque is exhausted or the next entry is too old.
                UpdateEntry ue = descendingIterator.next();
                if (! ue.getTimestamp().after(since)) {
                    // this entry is too old and all others after will be too old as well
                    throw new NoSuchElementException(
                            "ServerUpdates.ValidIterator.next: no valid entrty available");
                }
                
                if (ue.matchesTag(tagFilter)) {
                    
                    return ue;
                }
            }
        }
        
        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("ServerUpdates.ValidIterator." +
                                                    "remove: remove not supported");
        }
    }
}
