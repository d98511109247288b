/*
 * Gives each key its own reentrant lock, creating it on first acquire and discarding it once every
 * holder has released. A map, guarded by synchronizing on itself, counts holders per key, and each
 * acquire must be paired with a release on the same key by the thread that took the lock.
 */
package com.elbenia.sflowtrend.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockMap<KeyType> {
	/** Lock entries, by key */
	private Map<KeyType,LockEntry> locks = new HashMap<KeyType,LockEntry>();
	
	public void acquire(KeyType key) {
		LockEntry entry;
		synchronized (locks) {
			entry = locks.get(key);
			if (entry == null) {
				entry = new LockEntry();
				locks.put(key, entry);
			}
			entry.retain();
		}
		// Blocking happens outside the map monitor so a wait on one key does not stall other keys,
		// while the count taken above keeps this entry in the map.
		entry.lockEntry();
	}
	
	public void release(KeyType key) {
		synchronized (locks) {
			LockEntry entry = locks.get(key);
			if (entry == null) {
				throw new NullPointerException("LockMap.release: entry not found for " + key);
			} else {
				// At zero holders the entry leaves the map, so the next acquire creates a fresh
				// lock.
				if (entry.decrementUsage()) {
					locks.remove(key);
				}
				entry.unlockEntry();
			}
		}
	}
	
	private static class LockEntry {
		/** Lock for this entry */
		private Lock lock = new ReentrantLock();
		/** Number of holders of this lock */
		private int holders = 0;
		
		final void retain() {
			++holders;
		}

		final boolean decrementUsage() {
			return --holders == 0;
		}

		final void lockEntry() {
			lock.lock();
		}

		final void unlockEntry() {
			lock.unlock();
		}
	};
}
