package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.DateAware;
import com.elbenia.sflowtrend.records.AbstractFlowData;
import com.elbenia.sflowtrend.records.AbstractFlowRecord;
import com.elbenia.sflowtrend.records.CountersEntry;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.records.SampleListener;
import com.elbenia.sflowtrend.server.LocalServer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Takes the decoded samples into the caches, and at each new minute of the database (LocalServer
 * adds it to the database's date-aware objects) rotates the caches, which emit their contents into
 * the database tables.
 */
public class SampleReceiver implements SampleListener, DateAware {
    private final LocalServer server;
    private final AggregatorSpec database;
    private final CacheManager cache = new CacheManager();
    private final Semaphore rotationLock = new Semaphore(1);

    public SampleReceiver(LocalServer server, AggregatorSpec database) {
        this.server = server;
        this.database = database;
        new MemoryManager(database, server);
    }

    /** FlowCollector calls this when an agent is removed: its cached samples are dropped. */
    @Override
    public void onAgentSeen(NetworkAddress agentAddress) {
        cache.remove(agentAddress);
    }

    @Override
    public void onCounters(NetworkAddress agentAddress, Datasrc parent, AbstractDatasrcDescriptor descriptor) {
        // Counter descriptors go straight to the database rather than through the caches.
        database.update(agentAddress, parent, descriptor);
    }

    @Override
    public void onFlowSample(Datasrc parent, AbstractFlowRecord flowRecord, AbstractFlowData flowSample,
            long samplingRate, long samplePool) {
        // Flow samples are held in the caches until the next rotation writes them out.
        cache.add(database, parent, flowRecord, flowSample, samplingRate, samplePool);
    }

    @Override
    public void onCounterRecords(NetworkAddress address, Datasrc datasrc, List<CountersEntry> counterRecords,
            Date recordDate) {
        // Counter records are cached too, and reach the tables only at the next rotation.
        cache.addCounters(database, address, datasrc, counterRecords, recordDate);
    }

    @Override
    public void onOutOfMemory(OutOfMemoryError error) {
        server.handleOutOfMemory(error);
    }

    /**
     * A new minute: the caches emit the interval into the database, one rotation at a time, and
     * the clients are told that new chart data is there.
     */
    @Override
    public void setDate(Date timestamp) {
        // A rotation already running, or a stopped receiver, makes this minute skip instead of
        // wait, so setDate never blocks the caller.
        if (rotationLock.tryAcquire()) {
            try {
                cache.rotate(timestamp, database);
            } finally {
                rotationLock.release();
            }
            // Sent only after a rotation ran, and after the lock is released, so clients are told
            // once the data is written.
            server.sendServerReady();
        }
    }

    /** Stops rotation for good, so nothing more is written while the server shuts down. */
    public void stop() {
        // Never released: every later tryAcquire fails. If a rotation is running, this waits for
        // it to finish first.
        rotationLock.acquireUninterruptibly();
    }

    @Override
    public String toString() {
        return cache.toString();
    }
}
