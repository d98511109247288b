/*
 * Watches the one heap pool that supports usage thresholds and, when use crosses the threshold,
 * runs a recovery loop on a separate thread. The constructor sets the threshold and registers for
 * memory notifications; handleNotification starts a thread per threshold notification, and run
 * lets only one recovery proceed at a time through a one-permit semaphore. Afterwards the usage
 * read at the start of recovery is passed to the LocalServer.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.server.LocalServer;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Monitors memory use and requests flushing of caches when memory gets low.
 */
class MemoryManager implements NotificationListener, Runnable {
    
    private static final Logger LOG =
        Logger.getLogger("com.elbenia.sflowtrend.flowmgr");
    private static final String THREAD_NAME = "MemoryRecovery";
    private static final double MEMORY_THRESHOLD_RATIO = .9;
    
    private MemoryPoolMXBean heapPool = null;
    private MemoryMXBean memoryBean;
    private AggregatorSpec reclaimer;
    private LocalServer counterSink;
    /**
     * One permit: a recovery thread that fails tryAcquire exits without doing anything.
     */
    private Semaphore recoveryLock = new Semaphore(1);
    
    MemoryManager(AggregatorSpec reclaimer, LocalServer counterSink) {
        this.reclaimer = reclaimer;
        this.counterSink = counterSink;
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        List<MemoryPoolMXBean> poolsList =
                ManagementFactory.getMemoryPoolMXBeans();
        // If more than one heap pool supports thresholds, none is watched and no listener is
        // registered.
        for (MemoryPoolMXBean pool : poolsList) {
            if (pool.getType() == MemoryType.HEAP
                        && pool.isUsageThresholdSupported()) {
                if (this.heapPool != null) {
                    LOG.warning("MemoryMgr.MemoryMgr: too many heap pools to monitor");
                    this.heapPool = null;
                    break;
                }
                else
                    this.heapPool = pool;
            }
        }
        if (this.heapPool != null) {
            MemoryUsage memUsage = this.heapPool.getUsage();
            if (memUsage != null) {
                long max = memUsage.getMax();
                // The threshold is the higher of 90% of max and max minus the configured free
                // amount: max 1,000,000 with a setting of 50,000 gives max(900,000, 950,000) =
                // 950,000.
                long memThreshold =
                        Math.max((long)(max * MEMORY_THRESHOLD_RATIO),
                        max - Configuration2.maxFreeMemoryThreshold.getInt());
                LOG.info("MemoryMgr.MemoryMgr: memory threshold set to "
                        + memThreshold);
                this.heapPool.setUsageThreshold(memThreshold);
                ((NotificationEmitter)memoryBean).addNotificationListener(this,
                        null, null);
            }
        }
        
    }
    
    @Override
    public void handleNotification(Notification notification,
            Object handback) {
        // Other notification types are ignored; the listener is only registered once heapPool is
        // set, so run always finds it non-null.
        if (notification.getType().equals(
                MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
            Thread recoveryThread = new Thread(this, THREAD_NAME);
            recoveryThread.setPriority(Thread.MAX_PRIORITY);
            recoveryThread.start();
        }
    }
    
    @Override
    public void run() {
        if (this.heapPool.isValid()) {
            if (recoveryLock.tryAcquire()) {
                boolean success = true;
                MemoryUsage usage = this.heapPool.getUsage();
                try {
                    // Loops while the pool stays over the threshold, requesting garbage collection
                    // each pass; it stops after a pass where the aggregator's hasPendingChanges
                    // returns false, which is logged as an error.
                    while (success && this.heapPool.isUsageThresholdExceeded()) {
                        success = this.reclaimer.hasPendingChanges();
                        if (!success)
                            Debugger.logError(LOG, "MemoryManager.run",
                                ServerResource.exceptionNoPunableCache);
                        System.gc();
                    }
                } finally {
                    recoveryLock.release();
                }
                // Reports used memory and max minus used as read before the loop, and only from
                // the thread that held the permit.
                this.counterSink.handleLowMemory(usage.getUsed(),
                        usage.getMax() - usage.getUsed());
            }
        }
        else {
            LOG.warning("MemoryManager.run: memory threshold exceeded:"
                    + " memoryPool invalid - cannot recover space");
        }
    }
}
