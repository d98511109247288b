package com.elbenia.sflowtrend.support;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read-write locks keyed by value.
 * <p>
 * This class keeps one ReadWriteLock per key. Entries are created on demand
 * and removed when no references to them remain.
 * </p>
 * @param <KeyType>   type of key used for the HashMap
 */
public class ReadWriteLockMap<KeyType>
{
	/** Lock entries and counter. */
	private static class LockEntry
	{
		/** Read lock for this entry. */
		private Lock readLock;
		
		/** Write lock for this entry. */
		private Lock writeLock;
		
		/** Entry reference counter. */
		private int refCount = 0;
		
		/** Initialize the structures. */
		LockEntry()
		{
			// Each key has its own reentrant lock, so the read and write locks always come from
			// the same ReadWriteLock.
			ReadWriteLock lock = new ReentrantReadWriteLock();
			readLock = lock.readLock();
			writeLock = lock.writeLock();
		}
		
		/** Add a reference to the entry. */
		final void addReference() { refCount++; }
		
		/** 
		 * Delete a reference from the entry.
		 * 
		 * @return   <code>true</code> when no references remain; 
		 *           <code>false</code> if some remain
		 */
		final boolean releaseReference()
		{
			// The count is changed only while the lockEntries monitor is held, in acquire and
			// release.
			refCount--;
			return (refCount == 0);
		}
		
		/** 
		 * Lock a mode.
		 * 
		 * @param writeMode     <code>true</code> to put a write lock
		 */
		final void lockMode(boolean writeMode)
		{ 
			if (writeMode)
				writeLock.lock();
			else
				readLock.lock();
		}
		
		/**
		 * Try to acquire a lock.
		 * 
		 * @param writeMode     <code>true</code> for a write lock
		 * @return              <code>true</code> if the lock has been
		 *                      acquired
		 */
		final boolean tryLockMode(boolean writeMode)
		{
			if (writeMode)
				return writeLock.tryLock();
			else
				return readLock.tryLock();
		}
		
		/** 
		 * Unlock a mode.
		 * 
		 * @param writeMode     <code>true</code> to release a write lock
		 */
		final void unlockMode(boolean writeMode)
		{
			if (writeMode)
				writeLock.unlock();
			else
				readLock.unlock();
		}
	}
	
	/** Collection of lock items. */
	private Map<KeyType, LockEntry> lockEntries = 
		new HashMap<KeyType, LockEntry>();
	
	
	/**
	 * Obtain a lock entry for this key and add a reference to it.
	 * 
	 * @param key        key to match.
	 * @return           lock entry that was matched <b>or</b> that was created.
	 */
	private LockEntry acquire(KeyType key)
	{
		LockEntry entry;
		synchronized (lockEntries)
		{
			// The reference is taken inside the map monitor, so an entry cannot be removed between
			// the lookup and the count increment.
			entry = lockEntries.get(key);
			if (entry == null)
			{
				entry = new LockEntry();
				lockEntries.put(key, entry);
			}
			entry.addReference();
		}
		
		return entry;
	}
	
	/**
	 * Release a reference to the entry for the supplied key, removing
	 * the entry when no references remain.
	 * 
	 * @param key    entry key
	 * @return       returned entry 
	 */
	private LockEntry release(KeyType key)
	{
		LockEntry e;
		synchronized (lockEntries)
		{
			e = lockEntries.get(key);
			if (e == null)
				throw new NullPointerException("ReadWriteLockMap.releaseEntry: entry not found for " + key);
		
			// The entry is dropped only when no holder or waiter is left; a later lock on the same
			// key then creates a new lock object.
			if (e.releaseReference())
				lockEntries.remove(key);
		}
		
		// Unlocking happens after the map monitor has been released, on the entry that was held,
		// even if it has already been removed from the map.
		return e;
	}
	
	/** 
	 * Lock an entry.
	 * 
	 * @param key   key to lock
	 * @param mode  <code>true</code> locks in write mode; 
	 *              <code>false</code> locks in read mode
	 */
	public void lock(KeyType key, boolean mode)
	{ acquire(key).lockMode(mode); }
	
	/** 
	 * Try to lock an entry.
	 * 
	 * @param key   key to try and lock
	 * @param mode  <code>true</code> locks in write mode; 
	 *              <code>false</code> locks in read mode
	 * @return      <code>true</code> if the lock was obtained 
	 */
	public boolean tryLock(KeyType key, boolean mode)
	{
		boolean res = acquire(key).tryLockMode(mode);
		// A failed try gives back its reference at once, so every successful lock must be paired
		// with exactly one unlock.
		if (!res) // failed locking -- release/delete entry
			release(key);
		return res;
	}
	
	/** 
	 * Unlock an entry.
	 * 
	 * @param key   key to lock
	 * @param mode  <code>true</code> locks in write mode; 
	 *              <code>false</code> locks in read mode
	 */
	public void unlock(KeyType key, boolean mode)
	{ release(key).unlockMode(mode); }
}
