/*
 * Watches the one heap memory pool that supports usage thresholds and frees cache memory when
 * usage crosses that threshold. The constructor picks the pool, sets its threshold and registers
 * for MemoryMXBean notifications. Each threshold-exceeded notification starts a thread running
 * run, which repeatedly asks the DataContext to reclaim cache and requests garbage collection.
 * This continues until usage is back under the threshold or nothing more can be reclaimed. A
 * semaphore lets only one recovery loop run at a time, and the usage seen at its start is reported
 * to the LocalServer statistics.
 */
package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.store.DataContext;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Handles exceeded system memory pools.
 * <p/>
 */

class MemoryManager implements NotificationListener, Runnable {

    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.flowmgr");

    private DataContext cacheManager;
    private MemoryMXBean memoryBean;
    private MemoryPoolMXBean heapPool = null;
    /**
     * One permit: a notification that finds it taken returns at once instead of starting a second
     * recovery loop.
     */
    private Semaphore gcLock = new Semaphore(1);
    private LocalServer statistics;

    private static final double usageThreshold = 0.90;
    private static final String threadName = "MemoryRecovery";

    MemoryManager(DataContext cacheManager, LocalServer stats) {

        this.cacheManager = cacheManager;
        this.statistics = stats;
        memoryBean = ManagementFactory.getMemoryMXBean();

        for (MemoryPoolMXBean mxb : ManagementFactory.getMemoryPoolMXBeans()) {
            if (mxb.getType() == MemoryType.HEAP) {
                if (mxb.isUsageThresholdSupported()) {
                    // Finding a second eligible heap pool leaves heapPool null, so no threshold is
                    // set and no listener is registered.
                    if (heapPool != null) {
                        log.warning("MemoryMgr.MemoryMgr: too many heap pools to monitor");
                        // turn off monitoring entirely
                        heapPool = null;
                        break;
                    }
                    heapPool = mxb;
                }
            }
        }

        if (heapPool != null) {
            MemoryUsage usage = heapPool.getUsage();
            if (usage != null) {
                long max = usage.getMax();
                // set the threshold to the higher of a) 90% of the maximum or
                // b) the maximum less the configured free memory threshold
                long threshold = Math.max((long) (max * usageThreshold),
                        max - Configuration2.maxFreeMemoryThreshold.getLong());

                log.info("MemoryMgr.MemoryMgr: memory threshold set to " + threshold);
                heapPool.setUsageThreshold(threshold);
                ((NotificationEmitter) memoryBean).addNotificationListener(this, null, null);
            }
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        // Other notification types are ignored.
        if (notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
            // run in a new thread so we don't block the notification
            // delivery thread
            Thread t = new Thread(this, threadName);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    @Override
    public void run() {
        // An invalid pool is only logged, and no reclaim is attempted.
        if (!heapPool.isValid()) {
            log.warning("MemoryManager.run: memory threshold exceeded: memoryPool invalid - cannot recover space");
        } else if (gcLock.tryAcquire()) {
            boolean didReclaim = true;

            // usage snapshot for the low-memory statistics
            MemoryUsage memoryStats = heapPool.getUsage();

            try {
            // The loop ends once usage is under the threshold or reclaimCache returns false; in
            // the latter case the critical log is written once, on the failing pass.
            while (didReclaim && heapPool.isUsageThresholdExceeded()) {
                didReclaim = cacheManager.reclaimCache();
                if (!didReclaim) {
                    Debugger.logCritical(log, "MemoryManager.run", ServerResource.exceptionNoPunableCache);
                }

                System.gc();
            }
            } finally {
                // Released in finally so that an exception from reclaimCache cannot block every
                // later recovery.
                gcLock.release();
            }

            // statistics are an approximation only
            statistics.onLowMemory(memoryStats.getUsed(),
                    memoryStats.getMax() - memoryStats.getUsed());
        }
    }

}
