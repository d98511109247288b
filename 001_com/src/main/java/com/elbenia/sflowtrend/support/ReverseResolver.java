package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

/**
 * Resolve IP addresses into symbolic names.
 * <p>
 * This class runs a single-thread DNS reverse lookup using <code>InetAddress</code>. 
 * Resolved names and resolution failures are kept in a map with time-to-live, 
 * to prevent continuous renegotiation of names.
 * </p>
 */
public class ReverseResolver
{
	/** Initial cache capacity. */
	private static final int initialCapacity = 1024;
	
	/** Flush interval in milliseconds. */
	private static final long flushIntervalMillis = 60 * 60 * 1000;
	
	/** Entry TTL in milliseconds (an hour). */
	private static final long entryTtlMillis = 60 * 60 * 1000;
	
	/** Name of the resolver thread. */
	private static final String resolverThreadName = "Resolver";
	
	/** name of the flush timer thread. */
	private static final String flushTimerName = "DNSCacheFlushTimer";
	
	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger("com.elbenia/.sflowtrend.util");
	
	/** The unique instance. */
	private static ReverseResolver instance = null;
	
	/** Cache of resolved names. */
	private Map<NetworkAddress, CacheEntry> cache;
	
	/** Timer monitoring cached elements. */
	private Timer flushTimer;
	
	/** Lookup queue. */
	private LinkedBlockingQueue<NetworkAddress> pendingQueue;
	
	/** Permit taken by a caller that waits for the resolver; released when the queue empties. */
	private Semaphore resolverSemaphore;
	
	/** Object used by the queue for synchronization. */
	private Object queueMonitor;
	
	/** Maximum lookup timeout in milliseconds. */
	private long lookupTimeoutMillis;
	
	/** Maximum queue size -- enqueue requests are ignored when the queue exceeds this. */
	private int maxQueueSize;
	
	/** Initialize the resolver structures and start the resolver thread. */
	private ReverseResolver()
	{
		cache = new HashMap<NetworkAddress, CacheEntry>(ReverseResolver.initialCapacity);
		
		// A daemon timer does not keep the JVM running; the first eviction comes one interval
		// after construction.
		flushTimer = new Timer(flushTimerName, true); // daemon Timer
		flushTimer.scheduleAtFixedRate(new TimerTask()
		{ @Override public void run() { evictExpired(); } },
		flushIntervalMillis, flushIntervalMillis);
		
		pendingQueue = new LinkedBlockingQueue<NetworkAddress>();
		// A single permit means at most one caller waits for the resolver at a time; the others
		// enqueue and return at once.
		resolverSemaphore = new Semaphore(1);
		queueMonitor = new Object();
		lookupTimeoutMillis = Configuration2.reverseDNSTimeout.getInt();
		maxQueueSize = Configuration2.reverseDNSMaxQueue.getInt();
		Thread resolverThread = new Thread(resolverThreadName)
		{ @Override public void run() { runResolverLoop(); } };
		resolverThread.setDaemon(true);
		resolverThread.start();
	}
	
	/**
	 * Worker task looping to de-queue elements and perform DNS
	 * lookups.
	 * <p>
	 * This task is meant to be single-threaded, i.e. there is a single
	 * DNS resolver loop running.
	 * </p>
	 */
	private void runResolverLoop()
	{
		while (true)
			try {
				NetworkAddress host = pendingQueue.take();
				CacheEntry entry = null;
				synchronized (cache)
				{ entry = cache.get(host); } // is this a repeated resolver request?
				
				// Entries requested several times while queued are looked up only once, as long as
				// the cached result has not expired.
				if (entry == null || entry.getExpiry() < System.currentTimeMillis())
				{
					InetAddress ia = host.toInetAddress();
					String canName = ia.getCanonicalHostName();
					String uniName = "";
					// getCanonicalHostName gives back the literal address when the lookup fails;
					// that case is cached as "", so failures are also held for the TTL.
					if (!canName.equals(ia.getHostAddress()))
						uniName = IDN.toUnicode(canName);
					
					synchronized (cache)
					{ cache.put(host, new CacheEntry(uniName)); }
				}
				
				// The permit is released only when the queue is empty after a lookup, so a caller
				// holding it blocks later callers from waiting until the backlog drains.
				if (pendingQueue.isEmpty())
					// the queue is empty -- make the permit available again
					resolverSemaphore.release();
				
				// notify wakes at most one thread waiting in enqueue; a caller that has already
				// timed out misses the signal.
				synchronized (queueMonitor)
				// wake up a waiting enqueuing task
				{ queueMonitor.notify(); }
				
			} catch (InterruptedException e) {
				// Exceptions are logged and the loop goes on. An interrupt does not end the
				// thread, and an address that fails to resolve is not cached, so it is tried again
				// on the next request.
				logger.warning("ReverseResolver.resolverTask: interrupted: " + e);
			} catch (UnknownHostException e) {
				logger.warning("ReverseResolver.resolverTask: unknown host: " + e);
			} catch (IllegalArgumentException e) {
				logger.warning("ReverseResolver.resolverTask: illegal argument: " + e);
			}
		
	}
	
	/**
	 * Enqueue a request for later resolving.
	 * <p>
	 * Requests are dropped when the queue holds more than {@code maxQueueSize}
	 * entries. If the resolver permit can be taken, the caller waits for the 
	 * resolver's signal, but for no longer than {@code lookupTimeoutMillis};
	 * otherwise it returns at once.
	 * </p>
	 */
	void enqueue(NetworkAddress host)
	{
		// The size check and the add are not atomic, so the queue can grow slightly past
		// maxQueueSize under concurrency.
		if (pendingQueue.size() <= maxQueueSize)
		{
			pendingQueue.add(host);
			if (resolverSemaphore.tryAcquire())
			{
				synchronized (queueMonitor) // the resolver will wake the thread up
				{
					try {
						// The wait returns after at most lookupTimeoutMillis, or on any notify,
						// even one meant for a different address.
						queueMonitor.wait(lookupTimeoutMillis);
					} catch (InterruptedException e) { /* treat this as a non-fatal exception */ }
				}
			}
		}
	}
	
	/** Handle synchronously a reverse resolve request.
	 * 
	 * @param host      host to resolve
	 * @return          symbolic name looked up; empty if not available
	 */
	private String resolve(NetworkAddress host)
	{
		CacheEntry entry = null;
			
		// try to obtain an entry from the cache
		synchronized (cache)
		{
			entry = cache.get(host);
			// Expired entries are removed here so that the lookup below queues a fresh request
			// instead of returning stale data.
			if (entry != null && entry.getExpiry() < System.currentTimeMillis())
			{
				cache.remove(host);
				entry = null;
			}
		}
			
		// perform a lookup, if needed
		if (entry == null)
		{
			enqueue(host);
			// The cache is checked again after enqueue returns; if the lookup has not finished, ""
			// is returned now and the name appears on a later call.
			synchronized (cache)
			{ entry = cache.get(host); }
		}
			
		// optimistically return the full hostname
		if (entry != null)
			return entry.getHostname();
		else
			return "";
	}
	
	/** Purge from the cache all expired entries. */
	private void evictExpired()
	{
		long now = System.currentTimeMillis();
		synchronized (cache)
		{
			for (Iterator<Map.Entry<NetworkAddress, CacheEntry>> it = cache.entrySet().iterator(); it.hasNext(); )
				if (it.next().getValue().getExpiry() < now)
					it.remove();
		}
	}
	
	/** Cache entry. */
	private class CacheEntry
	{
		/** Resolved hostname. */
		private String hostname;
		/** Expiry timestamp in milliseconds. */
		private long expiry;
		
		/** Create the cache entry. */
		CacheEntry(String hostname)
		{
			this.hostname = hostname;
			// The expiry is fixed when the entry is created; repeated reads do not extend it.
			expiry = System.currentTimeMillis() + entryTtlMillis;
		}
		
		/** @return resolved hostname */
		final String getHostname() { return hostname; }
		/** @return expiry timestamp */
		final long getExpiry() { return expiry; }
	}
	
	/** Entry point for clients. */
	public static String getHostname(NetworkAddress host)
	{		
		// Lazy creation without synchronization can start more than one resolver thread and timer.
		if (instance == null)
			instance = new ReverseResolver();
		
		return instance.resolve(host);
	}
}
