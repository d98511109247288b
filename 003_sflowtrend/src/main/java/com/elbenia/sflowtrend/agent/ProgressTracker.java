/*
 * Forwards the progress of one operation, identified by its UUID and target, to the owning
 * LocalServer and throttles how often updates are sent. It also records a terminated flag that
 * JSTerminator callers can poll through isTerminated.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.javascript.JSTerminator;

import java.util.UUID;

public class ProgressTracker implements JSTerminator  {
    private static final int REPORT_INTERVAL = 10;
    private LocalServer owner;
    private String name;
    private Object target;
    private UUID uuid;
    private int nextReport;
    private boolean terminated = false;
    private int lastValue = -1;
    
    public ProgressTracker(LocalServer owner, String name, UUID uuid, Object target) {
        this.owner = owner;
        this.name = name;
        this.uuid = uuid;
        this.target = target;
        this.nextReport = REPORT_INTERVAL;
    }
    
    /**
     * Sends when progress reaches nextReport or value differs from the last sent value; the
     * threshold then grows by 10 from its old value, not from progress. Example: nextReport 10,
     * progress 25 sends and sets it to 20, so progress 26 sends again. The initial lastValue of -1
     * makes the first call send unless value is -1.
     */
    public void report(int progress, int value) {
        if(progress >= nextReport || value != lastValue) {
            owner.sendProgress(uuid, target, progress, value);
            nextReport += REPORT_INTERVAL;
            lastValue = value;
        }
    }

    String getName() {
        return name;
    }

    public void end() {
        owner.sendComplete(uuid, target);
    }
            
    /**
     * Reports completion and marks the operation as terminated
     */
    public void terminate() {
        // The completion message is sent before the flag is set, so isTerminated turns true only
        // after sendComplete returns.
        end();
        terminated = true;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }
    
}
