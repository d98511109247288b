/*
 * Forwards one job's progress, keyed by its UUID and a listener ConnectionId, to a LocalServer and
 * throttles the updates. cancel and terminate both send a cancel request, and terminate also sets
 * the flag read through isTerminated.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.javascript.JSTerminator;

import java.util.UUID;

public class ReportJob implements JSTerminator {

    private static final int STEP = 10;

    private boolean terminated = false;

    private LocalServer reporter;
    private String name;
    private ConnectionId listener;
    private UUID jobId;
    private int nextThreshold;
    private int lastValue = -1;

    public ReportJob(LocalServer reporter, String name, UUID jobId, ConnectionId listener) {
        this.reporter = reporter;
        this.name = name;
        this.jobId = jobId;
        this.listener = listener;

        nextThreshold = STEP;
    }

    // Sends an update every STEP items or whenever the state changes
    public void report(int itemsProcessed, int updateState) {
        // lastValue starts at -1, so report(3,0) sends and moves the threshold to 20. The
        // threshold grows by one STEP per send, so report(35,0) sends and report(36,0) still
        // sends.
        if (reporter != null && (itemsProcessed >= nextThreshold || updateState != lastValue)) {
            reporter.sendEventUpdate(jobId,listener,itemsProcessed, updateState);
            nextThreshold += STEP;
            lastValue = updateState;
        }
    }

    String getName() {
        return name;
    }

    public void cancel() {
        // A null reporter turns report, cancel and terminate's request into no-ops.
        if (reporter != null) {
            reporter.sendCancelRequest(jobId, listener);
        }
    }

    public void terminate() {
        cancel();

        terminated = true;
    }

    public UUID getId() {
        return jobId;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    public ServerResource getCancelError() {
        return ServerResource.reportsErrorCancelled;
    }
}
